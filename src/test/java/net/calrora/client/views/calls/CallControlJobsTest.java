/*
 * Drives the call windows through the running client, signed in as alice, while the bob and carol
 * connectors act as the other parties. The tests use the CallPanes helpers to find the
 * incoming-call and in-call panes and press their buttons. They then poll both the connectors'
 * line states and the on-screen panes until the expected result shows. The shared connectors live
 * for the whole class. After every test the AfterEach method drops any call still open, so each
 * test starts with all lines idle.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.audiocallnotification.CallBigNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.audiocallnotification.inoutcall.CallInOutNotificationPane;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Jobs 41-44: answer, hang up, mute, hold and switch lines in the call windows of the running program. */
class CallControlJobsTest {

    /**
     * The main view of the signed-in client, kept across tests so line panes in its active-lines
     * box can be inspected.
     */
    private static MainViewSceneController main;
    /**
     * alice is the connector of the client under test; bob and carol are separate sign-ins used
     * only to place, drop or hold calls from the far end.
     */
    private static ClientConnector alice, bob, carol;

    @BeforeAll
    static void signedIn() throws Exception {
        // The client must be started and signed in before its connector can be read from the
        // singleton; the second connectors are opened after that.
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
    }

    @AfterEach
    void allIdle() throws Exception {
        // Idles the other parties first and alice last, so a call dropped by a caller also ends on
        // alice's side before her own lines are checked.
        CallPanes.allIdle(bob, carol, alice);
    }

    private static LineInfo ringing() throws Exception {
        // State 2 is what the code treats as ringing; the wait returns as soon as any of alice's
        // lines reaches it.
        waitUntil("a line rings", () -> alice.getLines().stream().anyMatch(l -> l.getState() == 2));
        // The tests go on polling getState() on the returned object, so it must be the live line
        // that keeps changing as the call proceeds.
        return alice.getLines().stream().filter(l -> l.getState() == 2).findFirst().get();
    }

    private static CallInOutNotificationPane incomingShown() throws Exception {
        // The window is looked up again after the wait, so the returned pane is the one shown at
        // return time.
        waitUntil("incoming call window", () -> incoming() != null);
        return incoming();
    }

    private static CallBigNotificationPane inCallShown(LineInfo line) throws Exception {
        waitUntil("in-call window of the line", () -> inCall(line) != null);
        return inCall(line);
    }

    @Test
    void job41AnswerAnswerWithVideoAndDecline() throws Exception {
        // answer from the incoming-call window
        bob.makeCall("101");
        // Calls to "101" arrive on alice's side, so the line that starts ringing there belongs to
        // this call.
        LineInfo line = ringing();
        CallInOutNotificationPane in = incomingShown();
        assertEquals("Bob Baker", fx(() -> ((javafx.scene.control.Label) in.lookup("#fx_lbCallingName")).getText()));
        // it rings until the ring is muted in the window
        waitUntil("ringing", () -> get(alice.getPhoneDevice(), "paging") != null);
        press(button(in, "fx_MutePane"));
        waitUntil("ring silenced", () -> get(alice.getPhoneDevice(), "paging") == null);
        // Slot fx_hbButtonPane1 holds the plain answer button; slot 3 declines and slot 2 answers
        // with video.
        press(button(in, "fx_hbButtonPane1"));
        // State 3 is connected; both ends are checked because the far end may lag behind the local
        // line.
        waitUntil("connected at both ends", () -> line.getState() == 3 && bob.getLines().get(0).getState() == 3);
        inCallShown(line);
        waitUntil("incoming window gone", () -> incoming() == null);
        bob.dropCall(bob.getLines().get(0));
        waitUntil("ended", () -> line.getState() == 0);

        // decline from the incoming-call window: the caller's call ends, alice keeps a missed call
        carol.makeCall("101");
        LineInfo second = ringing();
        press(button(incomingShown(), "fx_hbButtonPane3"));
        waitUntil("caller's line ends", () -> carol.getLines().get(0).getState() == 0 && second.getState() == 0);

        // a video call offers the video answer, which takes the video path
        bob.makeCall(bob.getSession(bob.getContact("alice")), true);
        LineInfo video = ringing();
        Node videoAnswer = button(incomingShown(), "fx_hbButtonPane2");
        // The button's parent slot is checked because the slot, not the button, is hidden when
        // video is not offered.
        assertTrue(fx(() -> videoAnswer.getParent().isVisible()), "video answer offered");
        press(videoAnswer);
        waitUntil("connected with video", () -> video.getState() == 3 && video.isVideoEnabled());
        // Besides the line being video-enabled, the client must also have recorded that its own
        // camera is on for this line.
        assertTrue(ClientSingleton.getInstance().isMyVideoEnabledFlag(video));
    }

    /** Bob calls alice and she answers in the incoming-call window; returns alice's line. */
    private static LineInfo connectedWith(ClientConnector caller) throws Exception {
        // Any caller's "101" reaches alice; the first ringing line found is taken, so only one
        // call should be ringing when this runs.
        caller.makeCall("101");
        LineInfo line = ringing();
        press(button(incomingShown(), "fx_hbButtonPane1"));
        waitUntil("connected", () -> line.getState() == 3);
        return line;
    }

    private static boolean linePaneShown(LineInfo line) {
        // Matches by identity: a line pane counts only if it wraps this exact LineInfo object.
        return fx(() -> main.fx_vbActiveLines.getChildren().stream()
                .anyMatch(n -> n instanceof LineInfoPane && ((LineInfoPane) n).getLineInfo() == line));
    }

    @Test
    void job42HangUp() throws Exception {
        // from the in-call window
        LineInfo line = connectedWith(bob);
        assertTrue(linePaneShown(line));
        // Slot fx_hbConnectButtonPane16 of the in-call window holds the hang-up button.
        Node hangup = button(inCallShown(line), "fx_hbConnectButtonPane16");
        press(hangup);
        waitUntil("call ended at both ends", () -> line.getState() == 0 && bob.getLines().get(0).getState() == 0);
        // Closing the line pane in the main window may follow the call's end, so it is waited for
        // separately.
        waitUntil("line pane closed", () -> !linePaneShown(line));

        // from the line pane in the main window, and with Ctrl+Down in the incoming window
        LineInfo second = connectedWith(carol);
        // lookup returns the first #hbHangupCall in the box, which is carol's because her call is
        // the only one left.
        click(fx(() -> main.fx_vbActiveLines.lookup("#hbHangupCall")));
        waitUntil("carol's call ended", () -> second.getState() == 0 && carol.getLines().get(0).getState() == 0);
        bob.makeCall("101");
        ringing();
        CallInOutNotificationPane in = incomingShown();
        // Ctrl+Down on the incoming window declines the ringing call; success is seen as the
        // caller's line ending.
        key(in, KeyCode.DOWN, true, false);
        waitUntil("declined by key", () -> bob.getLines().get(0).getState() == 0);
    }

    @Test
    void job43MuteTheMicrophone() throws Exception {
        LineInfo line = connectedWith(bob);
        // Slot fx_hbConnectButtonPane14 is the microphone button; its shown image tracks the mute
        // state.
        CallViewButton mute = (CallViewButton) button(inCallShown(line), "fx_hbConnectButtonPane14");
        press(mute);
        waitUntil("muted, icon on", () -> alice.getMute() && image(mute).endsWith("mute_on.png"));
        // Ctrl+Shift+M is sent to the main window's root, showing the shortcut works from there
        // and not only inside the call window.
        key(model().getParentWindow().getScene().getRoot(), KeyCode.M, true, true);
        waitUntil("unmuted by key, icon off", () -> !alice.getMute() && image(mute).endsWith("mute_off.png"));
        press(mute);
        waitUntil("muted again", alice::getMute);
        // the end of the last call leaves the microphone on for the next one
        bob.dropCall(bob.getLines().get(0));
        // Mute is reset when the call ends, so after the drop both idle and unmuted are expected
        // together.
        waitUntil("unmuted after the call", () -> line.getState() == 0 && !alice.getMute());
    }

    @Test
    void job44HoldResumeAndSwitchLines() throws Exception {
        LineInfo first = connectedWith(bob);
        LineInfo bobLine = bob.getLines().get(0);
        // Slot fx_hbConnectButtonPane13 is the hold button; the same button resumes.
        Node hold = button(inCallShown(first), "fx_hbConnectButtonPane13");
        press(hold);
        // The held side reads state 4 while the far end reads 16, so each side is checked against
        // its own value.
        waitUntil("on hold at both ends", () -> first.getState() == 4 && bobLine.getState() == 16);
        waitUntil("hold icon on", () -> image(hold).endsWith("hold_on.png"));
        press(hold);
        waitUntil("resumed", () -> first.getState() == 3 && bobLine.getState() == 3);

        // a second call answered puts the first on hold; hold on the second switches back
        LineInfo second = connectedWith(carol);
        // Answering carol's call holds bob's line without any press.
        waitUntil("first held", () -> first.getState() == 4);
        press(button(inCallShown(second), "fx_hbConnectButtonPane13"));
        // Holding the active second line resumes the first, so the two states swap.
        waitUntil("switched to the first line", () -> first.getState() == 3 && second.getState() == 4);
        // Ctrl+Shift+H toggles the active line
        key(model().getParentWindow().getScene().getRoot(), KeyCode.H, true, true);
        waitUntil("first held by key", () -> first.getState() == 4);
    }

    private static void key(Node target, KeyCode code, boolean ctrl, boolean shift) {
        fx(() -> {
            // KeyEvent takes shift before control, so the ctrl and shift arguments are passed in
            // swapped order on purpose. The event is fired on the FX thread through fx().
            target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, false, false));
            return null;
        });
    }
}
