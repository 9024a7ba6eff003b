/*
 * Static helpers that turn a MessageInfo into what a chat cell shows: label text, sender name, CSS
 * fragments for background and text colors, arrow icon paths, and flags such as lost call, link
 * and own message. Each choice hangs on the numeric type, status and code values. JSON content is
 * read with org.json and JsonMessageParser, and names are resolved against the contact stream and
 * client connector held by ClientSingleton. The label and sender paths share getSender(String),
 * which maps a user id to the first matching contact's toString. Most color and icon helpers use
 * isISendTheMessage to tell outgoing from incoming.
 */
package net.calrora.client.views.chat.messageutil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

public class MessageInfoCellLabels {
	private static final String CONFERENCE = "conference";

	/**
	 * List-cell form: isMessageBody is false, so the trunk-specific call wording may apply.
	 */
	public static String setContentLabel(MessageInfo messageInfo) {
		return setContentLabel(messageInfo, false);
	}


	/**
	 * Builds the visible text by type. Type 8 gets caller-based wording. Types 2 and 20 with a
	 * content tag get their text with a sender prefix stripped. Other content with number and text
	 * tags gives its text, and types 10, 3 and 4 get localized prefixes. Any other type returns
	 * its content unchanged.
	 */
	public static String setContentLabel(MessageInfo messageInfo, boolean isMessageBody) {
		String label = null;
		if (messageInfo.getType() == 8) {

			String caller = "";
			try {
				caller = JsonMessageParser.getCaller(messageInfo.getContent(), messageInfo.getStatus());
				// A caller equal to conference, ignoring case, is returned as is. Otherwise a
				// matching contact's name replaces the raw caller, which stays when no contact
				// matches. On a parse error the caller stays empty, so the non-trunk call labels
				// below come out empty.
				if (caller != null && CONFERENCE.equalsIgnoreCase(caller))
					return caller;
				String name = getSender(caller);
				if (name != null)
					caller = name;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (messageInfo.getContent().contains("cause")) {
				JSONObject json = null;
				try {
					json = new JSONObject(messageInfo.getContent());
					// A missing cause counts as 0 here; only cause 26 selects the
					// AnsweredElsewhere text, which then takes priority over every other call
					// wording.
					int callCause = json.has("cause") ? json.getInt("cause") : 0;

					if (callCause == 26) {
						label = ClientSingleton.getInstance().getString("AnsweredElsewhere");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (label == null) {
				// Trunk wording applies only to list labels (isMessageBody false). It names the
				// called party, the pair's value, resolved to a contact name when one matches. It
				// falls back to getCallTypeLabel when no caller/called pair is parsed.
				if (ClientSingleton.getInstance().isChatWithTrunks() && !isMessageBody) {
					Pair<String, String> callerCalled = null;
					try {
						callerCalled = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (callerCalled == null){
						label = getCallTypeLabel(messageInfo, caller);
					}else {
						String name = getSender(callerCalled.getValue());
						if (name != null) {
							caller = name;
						} else
							caller = callerCalled.getValue();

						label = caller != null && !caller.isEmpty() ? ClientSingleton.getInstance().getString("call_to_with_trunk") + " " + caller : "";

					}
				} else {
					label = getCallTypeLabel(messageInfo, caller);
				}
			}
		} else if (messageInfo.getType() == 2 ||
				(messageInfo.getType() == 20 && messageInfo.getContent().contains("content\":\""))) {
			// The AtomicReference lets the lambdas below rewrite the captured text. For type 20
			// the JSON content field is used, with getJsonContent as the fallback when the JSON
			// does not parse.
			AtomicReference<String> aString = new AtomicReference<>(messageInfo.getContent());
			if (messageInfo.getType() == 20) {
				try {
					JSONObject json = new JSONObject(messageInfo.getContent());
					if (json.has("content"))
						aString.set(json.getString("content"));
				} catch (JSONException e) {
					e.printStackTrace();
					aString.set(JsonMessageParser.getJsonContent(messageInfo.getContent()));
				}
			}

				StringBuilder stringBuilder = new StringBuilder();
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
					// If the text contains the current user's id or name, only the user's own
					// prefix is tried, name first and then id. Otherwise every contact is tried in
					// turn, so more than one prefix can be removed. With no connector nothing is
					// stripped.
					if ((clientConnector.getUserId() != null && aString.get().contains(clientConnector.getUserId())) ||
							aString.get().contains(clientConnector.getUserInfo(false).toString())) {
						//try replace by user name
						if (!checkFileContent(stringBuilder, aString, clientConnector.getUserInfo(false), true))

							//try replace by user id
							checkFileContent(stringBuilder, aString, clientConnector.getUserInfo(false), false);

					} else {
						ClientSingleton.getInstance().getContactInfoStream().forEach(contactInfo -> {
							//try replace by user name
							if (!checkFileContent(stringBuilder, aString, contactInfo, true))

								//try replace by user id
								checkFileContent(stringBuilder, aString, contactInfo, false);

						});
					}
				});

			label = aString.get();
		} else {
			label = messageInfo.getContent();
			// && binds tighter than ||, so the test is (number and text tags) or (type 20 without
			// a content tag). The text comes from getJsonText when the tag is present, else from a
			// parsed text field, else, after logging, from getJsonText again.
			if (label.contains("number\":\"") && label.contains("text\":\"") ||
					messageInfo.getType() == 20 && !label.contains("content\":\"")) {
				String text = "";
				if (JsonMessageParser.hasTag(label, "text\":\"")) {
					text = JsonMessageParser.getJsonText(label);

				} else {
					try {
						JSONObject content = new JSONObject(label);
						text = content.getString("text");
					} catch (JSONException e) {
						ClientSingleton.toLog("MessageInfoCellLabels", "ERROR: message id " +
								messageInfo.getId() + " message : " + e.getLocalizedMessage());
						text = JsonMessageParser.getJsonText(label);
					}
				}
				label = text;
			} else if (messageInfo.getType() == 10) {
				// Everything from the first < onward is cut and the rest trimmed, so "Name <123>"
				// becomes "Name".
				if (label.contains("<")) {
					label = label.substring(0, label.indexOf("<")).trim();
				}

				// With status 9 the inner test is always false, so the key is chat_contact_phone_.
				// For other statuses, 1 and 2 choose chat_contact_info and the rest
				// chat_contact_info_.
				if (messageInfo.getStatus() == 9) {
					label = ClientSingleton.getInstance().
							getString(messageInfo.getStatus() == 1
									|| messageInfo.getStatus() == 2
									? "chat_contact_phone" : "chat_contact_phone_") + ": " + label;
				} else {
					label = ClientSingleton.getInstance().
							getString(messageInfo.getStatus() == 1
									|| messageInfo.getStatus() == 2
									? "chat_contact_info" : "chat_contact_info_") + ": " + label;
				}
			} else if (messageInfo.getType() == 3 ||
					messageInfo.getType() == 4) {
				if (messageInfo.getType() == 3) {
					label = ClientSingleton.getInstance().getString("chat_user_added") + " " + label;
				} else if (messageInfo.getType() == 4) {
					// An empty type-4 content gives the left wording; otherwise the content is
					// appended to the removed wording.
					if (label.isEmpty()) {
						label = ClientSingleton.getInstance().getString("chat_user_left");
					} else {
						label = ClientSingleton.getInstance().getString("chat_user_removed") + " " + label;
					}
				}
			}
		}
		return label;
	}

	/**
	 * Call cell label
	 *
	 * @param messageInfo info
	 * @param caller      caller
	 * @return Call cell label
	 */
	private static String getCallTypeLabel(MessageInfo messageInfo, String caller) {
		String label;
		// Statuses 5 and 12 read as incoming: "call_missed sms_from <caller>" when isLostCall
		// holds, else "call_from <caller>". All other statuses give "call_to <caller>", and a null
		// or empty caller gives an empty label.
		if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 12) {
			boolean isLost = messageInfo.getType() == 8 && isLostCall(messageInfo);
			label = caller != null && !caller.isEmpty() ? (isLost ? ClientSingleton.getInstance().getString("call_missed") + " " + ClientSingleton.getInstance().getString("sms_from") : ClientSingleton.getInstance().getString("call_from")) + " " + caller : "";
		} else {
			label = caller != null && !caller.isEmpty() ? ClientSingleton.getInstance().getString("call_to") + " " + caller : "";
		}
		return label;
	}

	/**
	 * Removes a "<name or id>-" prefix from the referenced text and returns true when something
	 * was removed. Contacts without a user id return false at once. Failing the prefix match, a
	 * first segment before '-' of 20 or more characters that parses as a float is cut:
	 * "12345678901234567890-hi" becomes "hi".
	 */
	private static boolean checkFileContent(StringBuilder stringBuilder, AtomicReference<String> atomicReference,
											ContactInfo contactInfo, boolean isCheckName) {
		if (ClientSingleton.getInstance().getUserID(contactInfo) == null)
			return false;
		// The shared builder is emptied so the prefix built for the previous contact or check does
		// not carry over.
		if (stringBuilder.length() > 0)
			stringBuilder.replace(0, stringBuilder.length(), "");
		stringBuilder.append(isCheckName ? contactInfo.toString() :
				ClientSingleton.getInstance().getUserID(contactInfo)).append("-");
		if (atomicReference.get().contains(stringBuilder.toString())) {
			atomicReference.set(atomicReference.get().replace(stringBuilder.toString(), ""));
			return true;
		}

		int index = -1;
		if ((index = atomicReference.get().indexOf("-")) != -1) {
			String uuid = atomicReference.get().substring(0, index);

			if (uuid.length() >= 20) {
				try {
					Float.parseFloat(uuid);
					atomicReference.set(atomicReference.get().substring(index + 1));
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Type 8 yields the call text and duration from getCallPair, which can be null when parsing
	 * fails and no override applies. Other types yield the sender with 0.
	 */
	public static Pair<String, Integer> getSenderName(MessageInfo messageInfo) {
		Pair<String, Integer> senderNameInfo;
		if (messageInfo.getType() == 8) {
			senderNameInfo = getCallPair(messageInfo);
		} else {
			senderNameInfo = new Pair<>(getSender(messageInfo), 0);
		}
		return senderNameInfo;
	}


	/**
	 * Own messages map to the my_message string. Other messages resolve the sender id to a contact
	 * name: null when no contact matches, an empty string when there is no connector.
	 */
	public static String getSender(MessageInfo messageInfo) {
		String senderName = "";
		if (isISendTheMessage(messageInfo)) {
			senderName = ClientSingleton.getInstance().getString("my_message");
		} else {
			Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
			if (clientConnector.isPresent()) {
				senderName = getSender(messageInfo.getSenderId());
			}
		}

		return senderName;
	}

	/**
	 * Returns the toString of the first contact whose user id equals senderId, or null when
	 * senderId is null, nothing matches or no connector is present.
	 */
	private static String getSender(String senderId) {
		AtomicReference<String> senderName = new AtomicReference<>();

		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			List<ContactInfo> contactInfos = ClientSingleton.getInstance().getContactInfoStream().
					filter(contactInfo -> senderId != null && senderId.equals(ClientSingleton.getInstance().getUserID(contactInfo))).collect(Collectors.toList());
			if (!contactInfos.isEmpty()) {
				senderName.set(contactInfos.get(0).toString());
			}
		});

		return senderName.get();
	}


	private static Pair<String, Integer> getCallPair(MessageInfo messageInfo) {
		Pair<String, Integer> callPair = null;
		int callDuration = 0;

		try {
			// On failure callDuration stays 0 and callPair may stay null; the NullPointerException
			// catch covers getValue on a null pair.
			callPair = JsonMessageParser.getMessageString(messageInfo.getContent(), messageInfo.getStatus(), true);
			callDuration = callPair.getValue();
		} catch (NullPointerException | JSONException e) {
			e.printStackTrace();
		}

		if (!ClientSingleton.getInstance().isChatWithTrunks()) {
			// By precedence this is status 5, or status 6 with a non-zero duration. Those get the
			// generic incoming or outgoing text, while other statuses keep the parsed pair.
			if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 6 && callDuration != 0) {
				callPair = new Pair<>(ClientSingleton.getInstance().getString(
						messageInfo.getStatus() == 5 ? "call_incoming" : "call_outgoing"), callDuration);
			}
		} else {
			try {
				Pair<String, String> callerCalled = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
				// With trunks, a missing caller/called pair gives the generic wording, incoming
				// only for status 5. Otherwise the caller key is shown, as a contact name when one
				// matches.
				if (callerCalled == null) {
					callPair = new Pair<>(ClientSingleton.getInstance().getString(
							messageInfo.getStatus() == 5 ? "call_incoming" : "call_outgoing"), callDuration);
				} else {
					String callerName = getSender(callerCalled.getKey());
					callPair = new Pair<>(ClientSingleton.getInstance().getString("call_from_with_trunk") + " " +
							(callerName == null ? callerCalled.getKey() : callerName), callDuration);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return callPair;
	}

	public static String getBaseBackgroundColor(MessageInfo messageInfo) {
		// The returned colors end in ';', so they close a CSS declaration when concatenated.
		return isISendTheMessage(messageInfo) || messageInfo.getStatus() == 6 ?
				"#dce0ec;" :
				"white;";
	}

	public static String getCellBackground(MessageInfo messageInfo, boolean isLostCall) {
		return getCellBackground(messageInfo, isLostCall, false);
	}

	public static String getCellBackground(MessageInfo messageInfo, boolean isLostCall, boolean isComment) {
		//email
		boolean isEmail = ((messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0);

		// Email means bit 0x20 set and bit 0x10 clear: code 32 qualifies, 48 does not. Such
		// messages skip the lost-call and type styling below.
		if (isEmail) {
			return getEmailBackground(messageInfo);
		}

		String color;
		String style = "";
		if (isLostCall) {
			String lostCallColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_MISSED_CALL_BACKGROUND);
			style = Theme.getInstance().formatedString("-fx-background-color: %s;" +
					"-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;", lostCallColor);
		} else {
			// myMessageColor holds the CHAT_INCOMING_MESSAGE_BACKGROUND value and incomingColor
			// the CHAT_OUTGOING_MESSAGE_BACKGROUND value. The latter goes to own messages and to
			// type 8 with status 6; the former goes to all other non-comment messages.
			String myMessageColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_INCOMING_MESSAGE_BACKGROUND);
			String incomingColor = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_OUTGOING_MESSAGE_BACKGROUND);

			if (messageInfo.getType() == 8) {
				color = messageInfo.getStatus() == 6 ? incomingColor : myMessageColor;
			} else {
				if (isComment) {
					// Comments get a fixed yellow tone, darker under the dark theme.
					color = Theme.getInstance().isDarkTheme() ? "#a8a285" : "#fff3bd";
				} else
					color = isISendTheMessage(messageInfo) ? incomingColor : myMessageColor;
			}

			// Every branch uses radii 0 10 10 10, leaving the top-left corner square.
			style = "-fx-background-color: " + color + ";-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
		}

		return style;
	}

	public static boolean isLostCall(MessageInfo messageInfo) {
		// Lost means type 8 with status 12, or status 5 with zero duration unless the cause is 26,
		// the cause setContentLabel labels as answered elsewhere.
		return messageInfo.getType() == 8 && (messageInfo.getStatus() == 12 ||
				(messageInfo.getStatus() == 5 && messageInfo.getCallDuration() == 0 && messageInfo.getCallCauseCode() != 26));
	}

	private static String getEmailBackground(MessageInfo messageInfo) {
		String style = "";
		// The condition reduces to code 32 or status 1; those get the pink background, other
		// emails the grey-blue one.
		if (messageInfo.getCode() == 32 ||
				messageInfo.getStatus() == 1 && messageInfo.getCode() != 32) {
			style = "-fx-background-color: #ffb0b0;" +
					"-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
		} else {
			style = "-fx-background-color: #dce0ec;" +
					"-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
		}
		return style;
	}

	public static String getCellBackgroundColor(MessageInfo messageInfo, boolean isLost) {
		return isLost ? "#ffb0b0" : isISendTheMessage(messageInfo) || messageInfo.getStatus() == 6 ? "#dce0ec" : "white";
	}

	public static String getCellTextFill(boolean isLostCall) {
		return isLostCall ? "-fx-text-fill: #e65d5d;" : "-fx-text-fill: #252b40;";
	}

	public static Color getCellTextColor(MessageInfo messageInfo, boolean isLostCall) {
		return isLostCall ? Color.valueOf("#656a7c") : isISendTheMessage(messageInfo) || messageInfo.getStatus() == 6 ?
				Color.valueOf("#242b42") :
				Color.valueOf("#656a7c");
	}

	public static String getCellTextFill(MessageInfo messageInfo, boolean isLostCall) {
		return isLostCall ? "#656a7c" : isISendTheMessage(messageInfo) || messageInfo.getStatus() == 6 ?
				"#242b42" : "#656a7c";
	}

	public static String getArrowPngPath(MessageInfo messageInfo, boolean isLostCall) {
		String pngPath = "";
		if (messageInfo.getType() == 8) {
			// For type 8, status 12 or a lost call shows the missed arrow, status 5 the incoming
			// arrow, and anything else the outgoing arrow. Other types go by isISendTheMessage.
			if (messageInfo.getStatus() == 12 || isLostCall) {
				pngPath = "arrow_missed.png";
			} else {
				pngPath = messageInfo.getStatus() == 5 ?
						"arrow_inc.png" : "arrow_out.png";
			}
		} else {
			pngPath = isISendTheMessage(messageInfo) ? "arrow_out.png" : "arrow_inc.png";
		}

		return "tab/calls/" + pngPath;
	}

	public static String getArrowPngPath(LineInfo lineInfo) {
		String pngPath = "";
		// A null line gives an empty path with no tab/calls/ prefix.
		if (lineInfo != null) {
			pngPath = "tab/calls/" + (lineInfo.isInbound() ? "arrow_inc.png" : "arrow_out.png");
		}
		return pngPath;
	}

	public static boolean hasRecordFile(MessageInfo messageInfo){
		JSONObject contentJson = null;
		String callRecordFile = null;
		// True only when the content parses as JSON and its file field is read; unparseable
		// content gives false.
		try {
			contentJson = new JSONObject(messageInfo.getContent());
			if (contentJson.has("file")) {
				callRecordFile = contentJson.getString("file");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return callRecordFile != null;
	}

	public static int getCallCause(MessageInfo messageInfo) {
		// -1 means no cause or unparseable content, unlike setContentLabel, which treats a missing
		// cause as 0.
		int callCause = -1;
		JSONObject json;

		try {
			json = new JSONObject(messageInfo.getContent());
			if (json.has("cause")) {
				callCause = json.getInt("cause");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return callCause;
	}

	public static boolean isLink(MessageInfo messageInfo) {
		// File messages never count as links, whatever their content.
		if (messageInfo instanceof FileInfo)
			return false;
		String messageText = messageInfo.getContent();

		return isLink(messageText);
	}

	public static boolean isLink(String messageText) {
		return (!messageText.startsWith("{\"number\":") &&
					(messageText.contains("http://") || messageText.contains("https://") || (messageText.contains("www.") && !messageText.contains("=www.") && !messageText.contains("-www.")))
		);
	}

	public static boolean isMyMessage(MessageInfo messageInfo) {
		// Own means status -1, 0, 3 or 4, or the user's own sender id, and only within 30000 ms of
		// getTime measured against System.currentTimeMillis. Optional.get requires a connector
		// whenever the status checks fall through.
		return (messageInfo.getStatus() == -1 ||
				messageInfo.getStatus() == 0 ||
				messageInfo.getStatus() == 3 ||
				messageInfo.getStatus() == 4 ||
				messageInfo.getSenderId().equals(ClientSingleton.getInstance().getClientConnector().get().getUserId()))
				&& System.currentTimeMillis() - messageInfo.getTime() < 30000;
	}

	public static boolean isISendTheMessage(MessageInfo messageInfo) {
		// Unlike isMyMessage, status -3 also counts and there is no time limit. Without a
		// connector the id is compared with null, which fails.
		return messageInfo.getStatus() == -1 ||
				messageInfo.getStatus() == -3 ||
				messageInfo.getStatus() == 0 ||
				messageInfo.getStatus() == 3 ||
				messageInfo.getStatus() == 4 ||
				messageInfo.getSenderId().equals(ClientSingleton.getInstance().getClientConnector().map(ClientConnector::getUserId).orElse(null));
	}
}
