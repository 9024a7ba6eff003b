/*
 * Builds the call-panel buttons (hold, mute, hang up, video, transfer, record) and works out the
 * number and name text shown for a call line. Each click handler reads its line from a supplier
 * only when clicked, so a button acts on whatever line the supplier returns at that moment. The
 * handlers only send commands through AudioCaller or ClientSingleton and do not redraw themselves.
 * Views call the onHold, onRecord and onMute methods afterwards to set an existing button's icon
 * and tooltip from the current line or connector state.
 */
package net.calrora.client.views.calls.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallLineUtils {

	/**
	 * Same hold button, shown with the "off" icon.
	 */
	public static CallViewButton getHoldCallImageButton(Supplier<LineInfo> lineInfo) {
		return getHoldCallImageButton(lineInfo,"call_notification/callpanel_hold_off.png");
	}

	/**
	 * Same hold button, shown with the "on" icon; the click behaviour is identical.
	 */
	public static CallViewButton getHoldOnCallImageButton(Supplier<LineInfo> lineInfo) {
		return getHoldCallImageButton(lineInfo,"call_notification/callpanel_hold_on.png");
	}

	/**
	 * When exactly two lines are working and this line is not held, a click first asks AudioCaller
	 * for a held line paired with it and makes that line active. Only if none is returned does it
	 * fall back to toggling this line. A null line makes the click do nothing, but the event is
	 * still consumed.
	 */
	public static CallViewButton getHoldCallImageButton(Supplier<LineInfo> lineInfoSupplier, String iconName){
		CallViewButton holdCallImageButton = new CallViewButton(iconName, (MouseEvent event) -> {
			if(lineInfoSupplier.get()!= null) {
				LineInfo lineInfo = lineInfoSupplier.get();
				// state 4: line is on hold
				if((AudioCaller.getWorkingLinesCount() == 2) && lineInfo.getState() != 4){
					LineInfo li = AudioCaller.getLineOnHold(lineInfo);
					if( li != null) {
						AudioCaller.setActiveLine(li);
					}else{
						onHoldAction(lineInfo);
					}
				}else{
					onHoldAction(lineInfo);
				}
			}
			event.consume();
		});
		holdCallImageButton.setTooltip("tooltip_hold");
		return holdCallImageButton;
	}

	/**
	 * Toggles one line: a held line is made active again, and any other line is put on hold.
	 */
	private static void onHoldAction(LineInfo lineInfo){
		if(lineInfo.getState() == 4) {
			AudioCaller.setActiveLine(lineInfo);
		}else{
			AudioCaller.setHoldLine(lineInfo);
		}
	}

	/**
	 * Only sends the mute toggle; the icon and tooltip change only when onMute is called.
	 */
	public static CallViewButton getMuteCallImageButton() {
		CallViewButton muteCallImageButton = new CallViewButton("call_notification/callpanel_mute_off.png", (MouseEvent event) -> {
			AudioCaller.setMute();
			event.consume();
		});
		muteCallImageButton.setTooltip("tooltip_mute");
		return muteCallImageButton;
	}

	public static CallViewButton getHangupCallImageButton(Supplier<LineInfo> lineInfo) {
		return getHangupCallImageButton(null, lineInfo);
	}

	/**
	 * A null imagePath picks the white-label hangup icon or the default one. The drop is sent only
	 * while canPress() allows it, which is tied to the delay set up by setEnableDelay.
	 */
	public static CallViewButton getHangupCallImageButton(String imagePath, Supplier<LineInfo> lineInfo) {
		if (imagePath == null) {
			imagePath = WhiteLabels.isCustomHangupButton() ? "hangup_button/callpanel_hangup.png" : "call_notification/callpanel_hangup.png";
		}
		CallViewButton hangupCallImageButton = new CallViewButton();
		hangupCallImageButton.init(false, imagePath, (MouseEvent event) -> {

			if (hangupCallImageButton.canPress()) {
				ClientSingleton.toLog("HangupCallImageButton", "Pressed hangup button");
				LineInfo line = lineInfo.get();
				AudioCaller.dropCall(line);
			}

		});
		hangupCallImageButton.setTooltip("tooltip_hang_up");
		hangupCallImageButton.setEnableDelay();
		return hangupCallImageButton;
	}

	/**
	 * Does not start video itself: it posts START_VIDEO with the current line under the key
	 * "lineInfo" for whichever listener handles that notification.
	 */
	public static CallViewButton getVideoCallImageButton(Supplier<LineInfo> lineInfo) {
		CallViewButton callViewButton = new CallViewButton("notification/call/callpanel_video_off.png", (MouseEvent event) -> {
			ClientSingleton.toLog("VideoCallImageButton", "Pressed video button");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("lineInfo", lineInfo.get());
			ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
			event.consume();
		});

		callViewButton.setTooltip("tooltip_video");

		return callViewButton;
	}

	public static CallViewButton getTransferCallImageButton(Supplier<LineInfo> lineInfo) {
		CallViewButton transferButton = new CallViewButton("notification/call/callpanel_transfer.png", (MouseEvent event) -> {
			ClientSingleton.toLog("TransferButton", "Pressed transfer button");

			if(lineInfo.get()!= null){
				ClientSingleton.getInstance().transferCallTo(lineInfo.get(), false, true);
			}

			event.consume();
		});

		transferButton.setTooltip("tooltip_transfer");

		return transferButton;
	}

	/**
	 * Returns null when no client connector is present, so callers must handle a missing button.
	 * The first icon comes from the line's recording state when the button is built, which needs a
	 * non-null line at that point. A click asks for the opposite of the line's current recording
	 * state, and onRecordCall later redraws the icon.
	 */
	public static CallViewButton getRecordCallImageButton(Supplier<LineInfo> lineInfo) {
		CallViewButton recordCallImageButton = null;
		Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
		if(optionalClientConnector.isPresent()){
			boolean isSelected = lineInfo.get().isRecording();
			recordCallImageButton = new CallViewButton(isSelected ?
					"call_notification/callpanel_record_on.png" : "call_notification/callpanel_record_off.png",
					(MouseEvent event) -> {
						if(lineInfo.get()!= null){
							ClientSingleton.getInstance().setRecordingState(!lineInfo.get().isRecording());
						}
						event.consume();
					});
			recordCallImageButton.setTooltip("tooltip_recording");
		}
		return recordCallImageButton;
	}

	/**
	 * An empty number takes the label out of the panel rather than showing a blank. The contains
	 * check is needed because JavaFX rejects adding the same child twice.
	 */
	public static void getNumber(LineInfo lineInfo, final Label number, final Pane phoneNumberPanel, boolean joined) {
		String phoneNumber = getNumber(lineInfo, joined);
		if (phoneNumber.isEmpty()) {
			phoneNumberPanel.getChildren().remove(number);
		} else {
			number.setText(phoneNumber);
			if (!phoneNumberPanel.getChildren().contains(number)) {
				phoneNumberPanel.getChildren().add(number);
			}
		}
	}

	public static String getNumber(LineInfo lineInfo) {
		return getNumber(lineInfo, false);
	}

	/**
	 * Conference lines show the session text only for group sessions. Otherwise the party number
	 * is shown, but it is blanked when it equals the user ID of the line's first contact. Whatever
	 * comes out empty is replaced by a localized "incoming" or "outgoing" string depending on the
	 * state. For example, a null party number on a state-2 line yields the "call_incoming" string;
	 * the same on a state-4 line stays "".
	 */
	public static String getNumber(LineInfo lineInfo, boolean joined) {
		String phoneNumber;
		if (isConference(lineInfo)) {
			if (lineInfo.getSessionInfo() == null || !lineInfo.getSessionInfo().isGroup()) {
				phoneNumber = "";
			} else {
			phoneNumber = lineInfo.getSessionInfo().toString();
			}
		} else {
			phoneNumber = lineInfo.getPartyNumber();
			if (phoneNumber == null) {
				phoneNumber = "";
			}
			else if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
				ContactInfo contactInfo = lineInfo.getContacts().iterator().next();
				if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(phoneNumber)) {
					phoneNumber = "";
				}
			}

		}
		if (phoneNumber.isEmpty()) {
			// state 2: incoming ring; states 1 and 15: outgoing (dialing / transferring)
			if (lineInfo.getState() == 2) {
				phoneNumber = ClientSingleton.getInstance().getString("call_incoming");
			}
			else if (lineInfo.getState() == 1 || lineInfo.getState() == 15) {
				phoneNumber = ClientSingleton.getInstance().getString("call_outgoing");
			}
		}

		return phoneNumber;
	}

	/**
	 * A non-null caller name sends the code straight to getPartyName(). Only when it is null is a
	 * label chosen: transferring, conference, or the trimmed party name. That trimmed name is
	 * swapped for the local user's info when it equals the connector's user ID. This path calls
	 * trim() on the party name and get() on the connector Optional, so both must be available.
	 */
	public static String getName(LineInfo lineInfo) {
		String name = lineInfo.getCallerName();

		if (name == null) {
			if (lineInfo.getState() == 15) {
				name = ClientSingleton.getInstance().getString("call_line_transferring");
			}
			else {
				if (lineInfo.isConference() || lineInfo.getState() == 5) {
					name = ClientSingleton.getInstance().getString("call_conference");
				}
				else {
					name = lineInfo.getPartyName().trim();
					if (name.equals(ClientSingleton.getInstance().getClientConnector().get().getUserId())) {
						name = ClientSingleton.getInstance().getUserInfo().toString();
					}
				}
			}
		}
		else {
			name = lineInfo.getPartyName();
		}

		return name;
	}

	// state 5: conference line
	public static boolean isConference(LineInfo lineInfo) {
		return lineInfo.isConference() || lineInfo.getState() == 5;
	}

	/**
	 * A null line leaves the button unchanged; otherwise the icon follows whether the line is on
	 * hold.
	 */
	public static void onHoldCall(CallViewButton holdCallButton, LineInfo li) {
		if (li == null) return;
		holdCallButton.setImageView(li.getState() == 4 ? "call_notification/callpanel_hold_on.png" : "call_notification/callpanel_hold_off.png");
	}

	/**
	 * Same as onHoldCall but with the smaller call-screen icons.
	 */
	public static void onHoldCallSmallIcons(CallViewButton holdCallButton, LineInfo li) {
		if (li == null) return;
		holdCallButton.setImageView(li.getState() == 4? "line/callscreen_hold_on.png" : "line/callscreen_hold_off.png");
	}

	/**
	 * The icon and tooltip both follow the recording flag, so the tooltip offers the opposite
	 * action.
	 */
	public static void onRecordCall(CallViewButton recordCallButton, LineInfo li) {
		if (li == null) {
			return;
		}

		recordCallButton.setImageView(li.isRecording() ? "call_notification/callpanel_record_on.png" : "call_notification/callpanel_record_off.png");
		recordCallButton.setTooltip(li.isRecording() ? "tooltip_disable_recording" : "tooltip_recording");

	}


	/**
	 * Without a connector the button keeps its current icon and tooltip.
	 */
	public static void onMute(CallViewButton muteCallButton) {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			muteCallButton.setImageView(clientConnector.getMute() ? "call_notification/callpanel_mute_on.png" : "call_notification/callpanel_mute_off.png");
			muteCallButton.setTooltip(clientConnector.getMute() ? "tooltip_unmute" : "tooltip_mute");
		});
	}

}
