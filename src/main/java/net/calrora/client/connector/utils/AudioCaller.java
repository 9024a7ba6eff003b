/*
 * Static helpers that run call and message actions through the optional ClientConnector held by
 * ClientSingleton: muting, placing, answering, holding, dropping, transferring and conferencing
 * calls, and sending SMS or MMS. Most actions first ask ClientSingleton for the connector and do
 * nothing when none is present. Many connector calls are handed to TimerExecutor or
 * MyThreadPoolManager rather than run inline. Outgoing calls pass through a chain of makeCall
 * overloads. These pick a number with MyPhonesMenu, look up trunks with getPBXTrunks or the
 * connector, and defer a MyTrunksMenu through runLater when more than one trunk fits. Line lookups
 * scan clientConnector.getLines() by numeric state, and the static outboundTrunk records the trunk
 * named by the last explicit trunk call.
 */
package net.calrora.client.connector.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyActionWithParameter;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.phonesmenu.MyPhonesMenu;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Holds no instance state; every member is static, so outboundTrunk is shared by all callers.
 */
public class AudioCaller {

	private static final String TAG = "AudioCaller";
	/**
	 * Set only by makeCall(String, String), and reset to null at the start of the other dialling
	 * paths and transferCall(ContactInfo). The single-trunk routes call the private trunk overload
	 * directly, so outboundTrunk stays null there even though a trunk is used.
	 */
	private static String outboundTrunk;

	public static String getOutboundTrunk() {
		return outboundTrunk;
	}

	// Controls

	public static void setMute(boolean isMute) {
		// Without a connector nothing is set, logged or notified. With one, the new state is
		// applied, read back for the log, and LINE_INFO_MUTE_LINE is sent through doNotify after
		// the change.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->{
			clientConnector.setMute(isMute);
			ClientSingleton.toLog(TAG, " isMute=" + isMute +
									   " clientConnector.getMute()=" + clientConnector.getMute());
			ClientSingleton.getInstance().doNotify(IntentConstants.LINE_INFO_MUTE_LINE);
		});
	}
	public static void setMute(){
		// Toggles by passing the negation of the connector's current mute state to
		// setMute(boolean), so the notification is sent on every toggle.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> setMute(!clientConnector.getMute()));
	}
	public static boolean isMute() {
		// The AtomicBoolean is a holder the lambda can write to; it starts false, so the result is
		// false when no connector is present.
		AtomicBoolean isMute = new AtomicBoolean();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> isMute.set(clientConnector.getMute()));
		return isMute.get();
	}

	public static void unMute(){
		// Calls setMute(false) only when currently muted, so no mute notification is sent for a
		// line that is already unmuted.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> { if (clientConnector.getMute()) setMute(false);});
	}

	public static void dropCall(LineInfo lineInfo) {
		if (lineInfo == null) {
			return;
		}
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// The other line at state 3 is captured before anything changes, so it can be
			// reactivated after the hang-up.
			LineInfo connectedLine = getConnectedLine(lineInfo);
			// State 4 is what this method names wasInHold. Such a line is first made active
			// through setActiveLine, which also clears the USB hold flag, before it is dropped.
			boolean wasInHold = lineInfo.getState() == 4;
			if (wasInHold){
				setActiveLine(clientConnector, lineInfo);
			}
			// Video counts as on if either the line reports it or ClientSingleton holds the flag
			// that answerCall stores through setMyVideoEnabledFlag.
			boolean isVideo = lineInfo.isVideoEnabled() ||  ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo);
			ClientSingleton.toLog("CallLineUtil", "getHangupCallImageButton LineInfo = " + lineInfo + " isVideo=" + isVideo);
			if (isVideo){
				// stop video capturing before disconnection
				ClientSingleton.getInstance().getMainViewModel().getVideoProcessor().setCapturing(false);
				clientConnector.stopVideo();
			}
			// The drop itself runs later on TimerExecutor, with a delay of 1500 for a video call
			// on macOS and 500 otherwise, so the video shutdown above is issued before the line is
			// dropped.
			TimerExecutor.getInstance().setMyAction(() -> {
				ClientSingleton.toLog("CallLineUtil", "getHangupCallImageButton LineInfo = " + lineInfo + " dropCall. connectedLine = " + connectedLine + " state = " + (connectedLine != null ? connectedLine.getState() : -1));
				clientConnector.dropCall(lineInfo);
				// The captured line is reactivated after a further delay of 1000 only if the
				// dropped line was at state 4 and the captured line now reports a state other than
				// 3. For example, dropping a state-4 line while the other line stays at state 3
				// leaves that line untouched.
				if (wasInHold && connectedLine != null && connectedLine.getState() != 3) {
					TimerExecutor.getInstance().setMyAction(() -> setActiveLine(clientConnector, connectedLine)).startWithDelay(1000);
				}
			}).startWithDelay((isVideo && (ClientUtil.getOS() == ClientUtil.OS.MAC))? 1500 : 500);
		});
	}

	public static void makeCall(SessionInfo sessionInfo, boolean isVideoEnabled) {
		outboundTrunk = null;
		ClientSingleton.toLog(TAG, "makeCall sessionInfo=" + sessionInfo +
										   " isVideoEnabled=" + isVideoEnabled +
										   " sessionInfo.getParties().size()=" + sessionInfo.getParties().size());
		// An audio call to a single party that ClientSingleton approves is routed to
		// makeCall(ContactInfo). Groups, video calls and unapproved contacts fall through to the
		// connector's session call. A single party must be a ContactInfo or the cast fails.
		if (!isVideoEnabled && sessionInfo.getParties().size()==1) {
			ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
			ClientSingleton.toLog(TAG, "makeCall contactInfo=" + contactInfo +
											   " isContactInfoApproved=" + ClientSingleton.getInstance().isContactInfoApproved(contactInfo));
			if (ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
				makeCall(contactInfo);
				return;
			}
		}
		// The session call is handed to TimerExecutor.start rather than run inline.
		ClientSingleton.getInstance().getClientConnector()
				.ifPresent(clientConnector -> TimerExecutor.getInstance().start(()-> clientConnector.makeCall(sessionInfo, isVideoEnabled)));
	}

	public static void makeCall(ContactInfo contactInfo) {
		outboundTrunk = null;
		// An unapproved contact is first resolved to a number. With several numbers, the user
		// picks one and makeCall(String, true) handles trunks. With exactly one number and two or
		// more matching PBX trunks, MyTrunksMenu opens. In every other case, including no numbers
		// or at most one trunk, the contact itself is passed to the connector.
		if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
			List<String> numbers =  ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
			ClientSingleton.toLog(TAG, "makeCall numbers=" + numbers);
			if (!numbers.isEmpty()) {
				if (numbers.size() != 1){
					// Whatever showAndWait returns is passed on; makeCall(String, boolean) returns
					// without dialling on a null or empty value.
					String number = MyPhonesMenu.getInstance().showAndWait(numbers);
					ClientSingleton.toLog(TAG, "makeCall number=" + number);
					makeCall(number, true);
					return;
				} else {
					String number = numbers.get(0);
					List<String> trunks =  getPBXTrunks(Collections.singletonList(number));
					// The menu is deferred through runLater. Choosing a trunk re-enters
					// makeCall(String, String), which records that trunk in outboundTrunk.
					if (!trunks.isEmpty() && (trunks.size() > 1)){
						// show trunks menu
						ClientSingleton.getInstance().runLater(() ->{
							MyTrunksMenu myTrunksMenu = new MyTrunksMenu(ClientSingleton.getInstance().getString("action_call_action"));
							myTrunksMenu.showAndWait(number, trunks,
									(trunk) -> makeCall(number, trunk));
						});
						return;
					}
				}
			}
		}
		ClientSingleton.getInstance().getClientConnector()
				.ifPresent(clientConnector -> TimerExecutor.getInstance().start(()-> clientConnector.makeCall(contactInfo)));
	}

	public static void transferCall(ContactInfo contactInfo) {
		outboundTrunk = null;
		// Follows the same branching as makeCall(ContactInfo), but transfers. Approved and
		// single-number contacts are transferred as the contact, and several numbers let the user
		// pick one that is transferred as a plain number. An unapproved contact with no numbers is
		// not transferred at all.
		if (!ClientSingleton.getInstance().isContactInfoApproved(contactInfo)) {
			List<String> numbers =  ClientSingleton.getInstance().getPhonesListForMenu(contactInfo);
			ClientSingleton.toLog(TAG, "makeCall numbers=" + numbers);
			if (!numbers.isEmpty()) {
				if (numbers.size()==1) {
					ClientSingleton.getInstance().getClientConnector()
							.ifPresent(clientConnector -> clientConnector.transferCall(contactInfo));
				} else {
					String number = MyPhonesMenu.getInstance().showAndWait(numbers);
					ClientSingleton.toLog(TAG, "makeCall number=" + number);
					// Trunks are looked up only for the picked number; two or more of them make
					// the transfer wait for a choice in MyTrunksMenu.
					List<String> trunks =  getPBXTrunks(Collections.singletonList(number));
					ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
					if (trunks.size() > 1) {
						// show trunks menu
						ClientSingleton.getInstance().runLater(() ->{
							MyTrunksMenu myTrunksMenu =
									new MyTrunksMenu(ClientSingleton.getInstance().getString("action_transfer_action"));
							myTrunksMenu.showAndWait(number, trunks, (trunk) ->
									ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.transferCall(number)));
						});
					} else {
						ClientSingleton.getInstance().getClientConnector()
								.ifPresent(clientConnector -> clientConnector.transferCall(number));
					}
				}
			}
		} else {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.transferCall(contactInfo));
		}
	}

	public static void setHoldLine(LineInfo lineInfo) {
		// The USB hold flag is set before the hold request, even without a connector;
		// setActiveLine(ClientConnector, LineInfo) clears it again.
		ClientSingleton.getInstance().setUsbHold(true);
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.holdCall(lineInfo));
	}

	public static void setActiveLine(LineInfo lineInfo) {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> setActiveLine(clientConnector, lineInfo));
	}

	/**
	 * Used by dropCall and setActiveLine(LineInfo). joinToConference and transferCallTo call the
	 * connector's setActiveLine directly and leave the USB hold flag unchanged.
	 */
	public static void setActiveLine(ClientConnector clientConnector, LineInfo lineInfo) {
		ClientSingleton.getInstance().setUsbHold(false);
		clientConnector.setActiveLine(lineInfo);
	}

	public static void makeAudioCallToExternal(SessionInfo sessionInfo, boolean withAllNumbersAndTrunks){
		// Group sessions go straight to makeCall(SessionInfo, false) as audio calls.
		if (sessionInfo.isGroup()) {
			makeCall(sessionInfo, false);
		} else {
			List<String> numbers = new ArrayList<>();
			// Without the flag, the session's own first party number is dialled through
			// makeCall(String, false), which uses the first trunk found, if any, without a menu.
			if (!withAllNumbersAndTrunks) {
				numbers.addAll(sessionInfo.getPartyNumbers());
				if (!numbers.isEmpty()) {
					makeCall(numbers.get(0), withAllNumbersAndTrunks);
					return;
				}
			}
			// Otherwise the first party's phone list is used. The party must be a ContactInfo and
			// the list must be non-empty, since numbers.get(0) is read before the size check.
			ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
			numbers.addAll(ClientSingleton.getInstance().getPhonesListForMenu(contactInfo));
			AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));
			if (numbers.size() > 1) {
				// With two or more numbers, the menu's choice replaces the default. For example,
				// [a, b] yields whatever the user picks, while [a] dials a directly.
				atomicReference.set(MyPhonesMenu.getInstance().setTitle(sessionInfo.toString()).showAndWait(numbers));
			} else {
				atomicReference.set(numbers.get(0));
			}
			ClientSingleton.toLog(TAG, "makeAudioCallToExternal number=" + atomicReference);
			// A null or empty choice ends here with no call.
			if (atomicReference.get()!=null && !atomicReference.get().isEmpty()) {
				makeCall(atomicReference.get(), withAllNumbersAndTrunks);
			}
		}
	}

	public static void makeAudioCallToExternal(String title, List<String> numbers, List<String> trunks){
		// Picks a number the same way as the SessionInfo overload but from caller-supplied lists.
		// numbers must be non-empty, and the chosen number goes to makeCall(String, List), where
		// the given trunks decide whether a menu appears.
		AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));
		if (numbers.size()>1) {
			atomicReference.set(MyPhonesMenu.getInstance().setTitle(title).showAndWait(numbers));
		} else {
			atomicReference.set(numbers.get(0));
		}
		ClientSingleton.toLog(TAG, "makeAudioCallToExternal number=" + atomicReference);
		if (atomicReference.get()!=null && !atomicReference.get().isEmpty()) {
			makeCall(atomicReference.get(), trunks);
		}
	}

	public static void makeCall(String number, List<String> trunks) {
		outboundTrunk = null;
		if (number==null || number.isEmpty()) {
			return;
		}

		ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
		// The trunk count picks the route: two or more open MyTrunksMenu, exactly one dials
		// through it, and none dials the bare number. trunks must not be null, since its size is
		// read.
		if (trunks.size()>1) {
			// show trunks menu
			ClientSingleton.getInstance().runLater(() ->{
				MyTrunksMenu myTrunksMenu = new MyTrunksMenu(ClientSingleton.getInstance().getString("action_call_action"));
				myTrunksMenu.showAndWait(number, trunks,
						(trunk)->makeCall(number, trunk));
			});
		} else if (trunks.size()==1) {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number, trunks.get(0)));
		} else {
			ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number));
		}
	}

	public static void makeCall(String number){
		outboundTrunk = null;
		if (number==null || number.isEmpty()) {
			return;
		}
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// Trunks are fetched with a null number rather than per number as in getPBXTrunks, and
			// the result decides the route in makeCall(String, List).
			List<String> trunks = clientConnector.getTrunks(null);
			makeCall(number, trunks);
		});
	}

	public static void makeCall(String number, boolean isWithTrunks) {
		outboundTrunk = null;
		if (number==null || number.isEmpty()) {
			return;
		}
		// Trunks come from getPBXTrunks for this one number, so a missing connector yields an
		// empty list and a bare-number route.
		List<String> trunks =  getPBXTrunks(List.of(number));
		ClientSingleton.toLog(TAG, "makeCall number=" + number + " trunks=" + trunks);
		// With isWithTrunks, the user chooses among several trunks; without it, the first trunk is
		// used silently. For example, trunks [T1, T2] with true show the menu, and with false dial
		// through T1.
		if (isWithTrunks) {
			if (trunks.size()>1) {
				// show trunks menu
				ClientSingleton.getInstance().runLater(() ->{
					MyTrunksMenu myTrunksMenu = new MyTrunksMenu(ClientSingleton.getInstance().getString("action_call_action"));
					myTrunksMenu.showAndWait(number, trunks,
							(trunk)->makeCall(number, trunk));
				});
			} else if (trunks.size()==1) {
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number, trunks.get(0)));
			} else {
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number));
			}
		} else {
			if (!trunks.isEmpty()) {
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number, trunks.get(0)));
			} else {
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> makeCall(clientConnector, number));
			}
		}
	}

	/**
	 * Both number-based dial routes end in this overload or the trunk overload below, each queuing
	 * the connector call on TimerExecutor with a delay of 200.
	 */
	private static void makeCall(ClientConnector clientConnector, String number) {
		TimerExecutor.getInstance()
				.setMyAction(() -> clientConnector.makeCall(number))
				.startWithDelay(200);
	}

	private static void makeCall(ClientConnector clientConnector, String number, String trunk) {
		TimerExecutor.getInstance()
				.setMyAction(() -> clientConnector.makeCall(number, trunk))
				.startWithDelay(200);
	}

	/**
	 * Used as the trunk-menu callback by every call path in this class, which is how a chosen
	 * trunk reaches outboundTrunk.
	 */
	public static void makeCall(String number, String trunk) {
		outboundTrunk = trunk;
		ClientSingleton.getInstance().getClientConnector()
				.ifPresent(clientConnector -> makeCall(clientConnector, number, trunk));
	}

	public static void sendSmsMms(SessionInfo sessionInfo, Object value, boolean isWithAllTrunkList){
		// The first party must be a ContactInfo. Numbers come from the session's party numbers
		// unless isWithAllTrunkList is set or those numbers are empty, in which case the contact's
		// phone list is used.
		ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
		List<String> numbers = new ArrayList<>();
		if (!isWithAllTrunkList){
			numbers.addAll(sessionInfo.getPartyNumbers());
		}
		if (isWithAllTrunkList || numbers.isEmpty()){
			numbers.addAll(ClientSingleton.getInstance().getPhonesListForMenu(contactInfo));
		}
		ClientSingleton.toLog(TAG, "sendSmsMms numbers = " + numbers);
		if (numbers.isEmpty()) {
			return;
		}
		// value decides the kind throughout: a String is sent as SMS text, and anything else is
		// cast to File and sent as MMS, so value must be one of the two.
		String title = ClientSingleton.getInstance().getString((value instanceof String) ? "action_sms_to_action" : "action_mms_to_action");
		AtomicReference<String> atomicReference = new AtomicReference<>(numbers.get(0));
		if (numbers.size()>1) {
			atomicReference.set(MyPhonesMenu.getInstance().setTitle(title).showAndWait(numbers));
		}
		ClientSingleton.toLog(TAG, "sendSmsMms number=" + atomicReference);
		if (atomicReference.get()!=null && !atomicReference.get().isEmpty()) {
			Optional<ClientConnector> oClientConnector = ClientSingleton.getInstance().getClientConnector();
			if (oClientConnector.isPresent()) {
				ClientSingleton.toLog(TAG, "sendSmsMms oClientConnector.get().getSIPTrunksForSMS()=" + oClientConnector.get().getSIPTrunksForSMS());
				ClientSingleton.toLog(TAG, "sendSmsMms oClientConnector.get().getSIPTrunksForMMS()=" + oClientConnector.get().getSIPTrunksForMMS());
				List<String> trunks = new ArrayList<>();
				// With isWithAllTrunkList, every SMS or MMS trunk the connector lists is offered;
				// otherwise only the trunks it returns for this session.
				if (isWithAllTrunkList) {
					trunks.addAll((value instanceof String)
							? oClientConnector.get().getSIPTrunksForSMS()
							: oClientConnector.get().getSIPTrunksForMMS());
				} else {
					trunks.addAll((value instanceof String)
							? oClientConnector.get().getSIPTrunksForSMS(sessionInfo)
							: oClientConnector.get().getSIPTrunksForMMS(sessionInfo));

				}
				ClientSingleton.toLog(TAG, "sendSmsMms trunks=" + trunks);
				// The action is built once and run either directly or from the trunk menu. It
				// clears the chat message pane, then queues sendSMS or sendMMS with the already
				// chosen number and the trunk it receives.
				MyActionWithParameter<String> myActionWithParameter;
				if (value instanceof String) {
					myActionWithParameter = (trunk) -> {
						clearChatMessagePane();
						TimerExecutor.getInstance().start(() ->
								oClientConnector.get().sendSMS(sessionInfo, atomicReference.get(), (String) value, trunk));
					};
				} else {
					myActionWithParameter = (trunk) -> {
						clearChatMessagePane();
						TimerExecutor.getInstance().start(() ->
								oClientConnector.get().sendMMS(sessionInfo, atomicReference.get(), (File) value, trunk));
					};
				}
				// title is reused for the trunk menu, now with the from-wording instead of the
				// to-wording used for the number menu.
				title = ClientSingleton.getInstance().getString((value instanceof String) ? "action_sms_from_action" : "action_mms_from_action");
				sendSmsMms(title, atomicReference.get(), trunks, myActionWithParameter);
			}
		}
	}

	private static void clearChatMessagePane(){
		ClientSingleton.getInstance().getMainViewModel().clearChatMessagePane();
	}

	/**
	 * With no trunk, nothing is sent and the pane is not cleared. One trunk runs the action at
	 * once, and several defer MyTrunksMenu through runLater, which runs the action with the chosen
	 * trunk.
	 */
	private static void sendSmsMms(String title, String number, List<String> trunks, MyActionWithParameter<String> myActionWithParameter) {
		if (trunks.isEmpty()) {
			return;
		}
		if (trunks.size()>1) {
			// show trunks menu
			ClientSingleton.getInstance().runLater(() ->{
				MyTrunksMenu myTrunksMenu = new MyTrunksMenu(title);
				myTrunksMenu.showAndWait(number, trunks, myActionWithParameter);
			});
		} else {
			myActionWithParameter.execute(trunks.get(0));
		}
	}
	
	public static void answerCall() {
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// Answers, as audio only, just the first line in state 2 found in getLines order; with
			// none, nothing happens.
			for (LineInfo li : clientConnector.getLines()) {
				if (li.getState() == 2) {
					answerCall(li, false);
					break;
	            }
			}
		});
	}

	public static void answerCall(LineInfo lineInfo) {
		answerCall(lineInfo, false);
	}

	public static void answerCall(LineInfo lineInfo, boolean isVideo) {
		// The video choice is stored before answering, so dropCall later stops capture for this
		// line even if the line itself does not report video.
		ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, isVideo);
		// The answer runs through TimerExecutor.start, and any exception it throws is caught and
		// discarded without logging.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> TimerExecutor.getInstance().start(() -> {
			try {
				clientConnector.answerCall(lineInfo, isVideo);
			}catch (Exception ignore){}
		}));
	}

	public static LineInfo getLineInfo(String sessionId) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// Matches by session id while skipping states 0, 18, 8 and 5. A null sessionId, a
			// missing connector or no match yields null.
			clientConnector.getLines().stream().filter(lineInfo ->
					lineInfo.getState() != 0 &&
							lineInfo.getState() != 18 &&
							lineInfo.getState() != 8 &&
							lineInfo.getState() != 5 &&
							sessionId != null &&
							lineInfo.getSessionInfo() != null &&
							lineInfo.getSessionInfo().getSessionId() != null &&
							sessionId.equals(lineInfo.getSessionInfo().getSessionId())
			).findAny().ifPresent(atomicReference::set);
		});
		return atomicReference.get();
	}

	public static LineInfo getActiveLine() {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			// With more than one working line, a line in state 2 or 1 is preferred. For example,
			// one line at state 3 and another at state 2 returns the state-2 line.
			if (AudioCaller.getWorkingLinesCount() > 1) {
				clientConnector.getLines().stream().filter(lineInfo ->
						lineInfo.getState() == 2 ||
								lineInfo.getState() == 1).
								findAny().
								ifPresent(atomicReference::set);
			}
			// Otherwise, or when none matches, any line not in state 0, 18 or 8 is returned; these
			// are the states getWorkingLinesCount ignores. The result is null when no such line
			// exists.
			if (atomicReference.get() == null) {
				clientConnector.getLines().stream().filter(lineInfo ->
								lineInfo.getState() != 0 &&
								lineInfo.getState() != 18 &&
								lineInfo.getState() != 8).
						findAny().
						ifPresent(atomicReference::set);
			}
		});
		return atomicReference.get();
	}

	public static LineInfo getIncomingCallLine() {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
				// Returns any line in state 2, the same state answerCall() looks for, or null.
				clientConnector.getLines().stream().filter(lineInfo ->
						lineInfo.getState() == 2).
						findAny().
						ifPresent(atomicReference::set);
		});
		return atomicReference.get();
	}

	public static void joinToConference(LineInfo lineInfo) {
		MyThreadPoolManager.getInstance().execute(() ->
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
					// If another line is at state 3, lineInfo is joined at once. Otherwise the
					// first other working line is taken, and that line must exist because it is
					// read without a null check. If it is at state 4, it is made active and the
					// join with it follows after a delay of 250; otherwise lineInfo is joined at
					// once.
					LineInfo otherLine = getConnectedLine(lineInfo);
					if (otherLine == null){
						otherLine = getFirstActiveLine(lineInfo);
						if (otherLine.getState() == 4) {
							clientConnector.setActiveLine(otherLine);
							// li copies otherLine because otherLine is reassigned above, and the
							// lambda needs an effectively final variable.
							LineInfo li = otherLine;
							TimerExecutor.getInstance()
									.setMyAction(() -> clientConnector.joinToConference(li))
									.startWithDelay(250);

						} else {
							clientConnector.joinToConference(lineInfo);
						}
					} else {
						clientConnector.joinToConference(lineInfo);
					}
				}));
	}

	public static void transferCallTo(LineInfo lineInfo) {
		MyThreadPoolManager.getInstance().execute(() ->
				ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
					// With exactly two working lines, the partner is the first other working line.
					// Otherwise it must be another line at state 3, and nothing happens when none
					// exists.
					if (getWorkingLinesCount() == 2) {
						LineInfo otherLine = getFirstActiveLine(lineInfo);
						// When both lines are at state 4, the partner is made active first and the
						// transfer follows after a delay of 250, so lineInfo's state is read again
						// when it runs.
						if (otherLine.getState() == 4 && lineInfo.getState() == 4) {
							clientConnector.setActiveLine(otherLine);
							// In all three calls, the line not at state 4 goes first and the
							// state-4 line second. For example, lineInfo at 4 with partner at 3
							// gives transferCall(partner, lineInfo), and lineInfo at 3 gives
							// transferCall(lineInfo, partner).
							TimerExecutor.getInstance()
									.setMyAction(() -> clientConnector.transferCall(lineInfo.getState() != 4 ? lineInfo : otherLine,
											lineInfo.getState() == 4 ? lineInfo : otherLine))
									.startWithDelay(250);
						} else {
							clientConnector.transferCall(lineInfo.getState() != 4 ? lineInfo : otherLine,
									lineInfo.getState() == 4 ? lineInfo : otherLine);
						}
					} else {
						LineInfo otherLine = getConnectedLine(lineInfo);
						if (otherLine != null) {
							clientConnector.transferCall(lineInfo.getState() != 4 ? lineInfo : otherLine,
									lineInfo.getState() == 4 ? lineInfo : otherLine);
						}
					}
				}));
	}

	public static LineInfo getFirstActiveLine(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			for (LineInfo lineInfo : clientConnector.getLines()) {
				// Lines are compared to curLineInfo by name, and curLineInfo must be non-null. The
				// first line in getLines order with another name and a state other than 0, 18 or 8
				// is returned, or null.
				if ((!curLineInfo.getName().equals(lineInfo.getName())) &&
						((lineInfo.getState() != 0) &&
								(lineInfo.getState() != 18) &&
								(lineInfo.getState() != 8))) {
					atomicReference.set(lineInfo);
					break;
				}
			}
		});
		return atomicReference.get();
	}

	public static LineInfo getConnectedLine(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			for (LineInfo lineInfo : clientConnector.getLines()) {
				// Lines are compared here by hashCode rather than by name. The first line with a
				// different hash and state 3 is returned, or null.
				if ((curLineInfo.hashCode() != lineInfo.hashCode()) && ((lineInfo.getState() == 3))) {
					atomicReference.set(lineInfo);
					break;
				}
			}
		});
		return atomicReference.get();
	}

	public static boolean hasConnectedLine() {
		AtomicBoolean atomicBoolean = new AtomicBoolean();
		// Counts state 10 as well as state 3, unlike getConnectedLine, which looks only for 3; the
		// result is false without a connector.
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
				atomicBoolean.set(clientConnector.getLines()
						.stream().
						anyMatch(lineInfo ->
								lineInfo.getState() == 3 ||
										lineInfo.getState() == 10)));

		return atomicBoolean.get();
	}

	public static LineInfo getLineOnHold(LineInfo curLineInfo) {
		AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			for (LineInfo li : clientConnector.getLines()) {
				// Returns the first other line, compared by name, at state 4, the state dropCall
				// names wasInHold, or null.
				if ((!curLineInfo.getName().equals(li.getName())) && (li.getState() == 4)) {
					atomicReference.set(li);
					break;
				}
			}
		});
		return atomicReference.get();
	}

	public static int getWorkingLinesCount(){
		AtomicInteger count = new AtomicInteger(0);
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			for (LineInfo li : clientConnector.getLines()) {
				// A line counts unless its state is 0, 18 or 8, the same three states
				// getActiveLine and getFirstActiveLine skip. The count is zero without a
				// connector.
				if ((li.getState() != 0) &&
						(li.getState() != 18) &&
						(li.getState() != 8)) {
					count.incrementAndGet();
				}
			}
		});
		return count.get();
	}

	public static List<String> getPBXTrunks(List<String> numbers) {
		AtomicReference<List<String>> atomicReference = new AtomicReference<>(new ArrayList<>());
		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
			List<String> trunks = new ArrayList<>();
			// Trunks for every number are concatenated in order without removing duplicates, and
			// null or empty results are skipped. For example, numbers [a, b] with trunks [T1] and
			// [T1, T2] give [T1, T1, T2].
			for (String number: numbers){
				List<String> trs = clientConnector.getTrunks(number);
				if (trs !=null && !trs.isEmpty()) {
					trunks.addAll(trs);
				}
			}
			atomicReference.set(trunks);
		});
		return atomicReference.get();
	}

	public static void addTrunkLabel(LineInfo lineInfo, Label label, Pane parent){
		// A null line removes label from parent and stops there.
		if (lineInfo == null) {
			parent.getChildren().remove(label);
			return;
		}
		String trunk = getTrunkLabel(lineInfo);
		// Non-empty trunk text is set on label, which is added to parent only if not already
		// present. Empty text removes label from parent.
		if (!trunk.isEmpty()){
			if (label != null) {
				label.setText(trunk);
				if (!parent.getChildren().contains(label)) {
					parent.getChildren().add(label);
				}
			}
		} else {
			parent.getChildren().remove(label);
		}
	}

	public static String getTrunkLabel(LineInfo lineInfo){
		if (lineInfo == null || lineInfo.getCalledName() == null){
			return "";
		}
		// Unlike the other helpers, this reads the connector with Optional.get, so a connector
		// must be present.
		String trunk = ClientSingleton.getInstance().getClientConnector().get().getTrunkName(lineInfo.getCalledName(), true);
		ClientSingleton.toLog(TAG, "getTrunkLabel getCalledName = " + lineInfo.getCalledName() + " trunk=" + trunk);
		// An empty trunk name, or one equal to the party name, yields "". Otherwise a direction
		// prefix is added: call_from_with_trunk for outbound lines and call_to_with_trunk for
		// inbound ones. For example, an outbound call through trunk T, whose party is not named T,
		// shows that string, a space, then T.
		if (trunk != null && !trunk.isEmpty() && !trunk.equals(lineInfo.getPartyName())){
			if (!lineInfo.isInbound()){
				trunk = ClientSingleton.getInstance().getString("call_from_with_trunk") + " " + trunk;
			} else {
				trunk = ClientSingleton.getInstance().getString("call_to_with_trunk") + " " + trunk;
			}
		} else {
			trunk = "";
		}
		return trunk;
	}

}
