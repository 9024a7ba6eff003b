/*
 * Drives alice's in-call controls against calls placed by bob's connector: recording with its
 * indicator and the saved WAV file, the DTMF keypad checked through the client's debug log, and
 * the audio-device dialog opened from a line's menu. The tests run in a fixed order because
 * recording leaves bob's chat open, which changes where a later call is shown. Helpers walk the
 * scene graph to find keypad keys in any open window, the call cell with a player, and the line
 * pane's menu, and they read private fields by reflection. After each test, bob drops his live
 * lines and alice's lines must all become idle.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.views.calls.audiocontrolls.SimpleCallLinePane;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.phone.PhoneDevice;

/** Jobs 48-50: recording a call, the DTMF keypad and the audio devices, from the call windows. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InCallJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    @AfterEach
    void allIdle() throws Exception {
        // States 0 and 18 are both left alone and accepted as idle; bob's lines in any other state
        // are dropped.
        for (LineInfo l : bob.getLines())
            if (l.getState() != 0 && l.getState() != 18)
                bob.dropCall(l);
        waitUntil("all lines idle", () -> alice.getLines().stream().allMatch(l -> l.getState() == 0 || l.getState() == 18));
    }

    private static LineInfo bobConnected() throws Exception {
        bob.makeCall("101");
        waitUntil("incoming call window", () -> incoming() != null);
        LineInfo line = alice.getLines().stream().filter(l -> l.getState() == 2).findFirst().orElseThrow();
        press(button(incoming(), "fx_hbButtonPane1"));
        // Unlike the transfer tests, being connected here also requires the in-call window to
        // show.
        waitUntil("connected", () -> line.getState() == 3 && inCall(line) != null);
        return line;
    }

    @Test
    @Order(2) // it leaves bob's chat open, where his next call is shown in the chat instead
    void job48RecordACall() throws Exception {
        LineInfo line = bobConnected();
        LineInfo bobLine = bob.getLines().get(0);
        Node record = button(inCall(line), "fx_hbConnectButtonPane11");
        press(record);
        waitUntil("recording, at both ends, indicator on", () -> line.isRecording() && bobLine.isRecording()
                && image(button(inCall(line), "fx_hbConnectButtonPane11")).endsWith("record_on.png"));
        // The second press stops the recording and the third starts it again, so the call ends
        // while it is recording.
        press(button(inCall(line), "fx_hbConnectButtonPane11"));
        waitUntil("stopped, indicator off", () -> !line.isRecording()
                && image(button(inCall(line), "fx_hbConnectButtonPane11")).endsWith("record_off.png"));
        press(button(inCall(line), "fx_hbConnectButtonPane11"));
        waitUntil("recording again", line::isRecording);
        // Gives the restarted recording a moment before bob hangs up; the file is later required
        // to exceed 44 bytes.
        Thread.sleep(300);
        bob.dropCall(bobLine);
        waitUntil("ended", () -> line.getState() == 0);

        // the server kept the recording: the call's record in bob's chat plays it
        waitUntil("record has a file", () -> lastCallWithBob().getActivity().getFile() != null);
        fx(() -> {
            // Opens the chat with bob on the FX thread, where the call record is shown.
            ClientSingleton.getInstance().createUsersForChat(List.of(alice.getContact("bob")), false);
            return null;
        });
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        waitUntil("recorded call with a player in the chat", () -> player(chat) != null);
        CallViewerBase viewer = player(chat);
        // The player's private fileInfo field is set later, so it is polled before the file is
        // fetched.
        waitUntil("recording loaded", () -> get(viewer, "fileInfo") != null);
        File file = alice.getFile((FileInfo) get(viewer, "fileInfo"));
        // 44 bytes is the size of a plain WAV header, so a longer file also carries sound data.
        assertTrue(file.length() > 44, "a WAV file with sound data");
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4));
    }

    @Test
    @Order(1)
    void job49DtmfKeypad() throws Exception {
        LineInfo line = bobConnected();
        // Queued, since the keypad opens in a window of its own that keypadKey searches for
        // afterwards.
        pressLater(button(inCall(line), "fx_hbConnectButtonPane10"));
        Node five = keypadKey("5");
        // The digits are verified through log/debug.log relative to the working directory; its
        // current length marks where this test's output begins.
        File log = new File("log", "debug.log");
        long before = log.length();
        // the keypad sends the last key of a quick burst, so the keys are pressed apart
        press(five);
        Thread.sleep(300);
        press(keypadKey("#"));
        // tail reads only what was appended after the saved offset.
        waitUntil("digits sent", () -> {
            String tail = tail(log, before);
            return tail.contains("send digit : 5") && tail.contains("send digit : #");
        });
        // with the call on hold no tone goes out
        press(button(inCall(line), "fx_hbConnectButtonPane13"));
        waitUntil("held", () -> line.getState() == 4);
        // A fresh offset taken after the hold, so only the press of 7 is inspected.
        long held = log.length();
        press(keypadKey("7"));
        // A fixed pause, because the check is that nothing appears in the log.
        Thread.sleep(500);
        assertFalse(tail(log, held).contains("send digit : 7"));
    }

    @Test
    @Order(3)
    void job50InCallAudioDevices() throws Exception {
        bob.makeCall("101");
        // The call lands on alice's first line and is answered from the line pane in the main
        // window, not from the incoming window.
        LineInfo line = alice.getLines().get(0);
        waitUntil("line pane rings", () -> line.getState() == 2 && fx(() -> main.fx_vbActiveLines.lookup("#hbAnswerCall")) != null);
        click(fx(() -> main.fx_vbActiveLines.lookup("#hbAnswerCall")));
        waitUntil("connected", () -> line.getState() == 3);
        // the line's menu offers the audio devices of the phone device
        Node menuButton = fx(() -> (Node) get(findNode(main.fx_vbActiveLines, n -> n instanceof SimpleCallLinePane), "fx_ivCallTopMenu"));
        // The button must be attached to the scene before it is pressed.
        waitUntil("menu button shown", () -> fx(() -> menuButton.getParent() != null));
        press(menuButton);
        javafx.scene.control.ContextMenu menu = get(findNode(main.fx_vbActiveLines, n -> n instanceof SimpleCallLinePane), "myContextMenu");
        String devices = ClientSingleton.getInstance().getString("chat_call_line_menu5");
        javafx.scene.control.MenuItem item = fx(() -> menu.getItems().stream().filter(i -> devices.equals(i.getText())).findFirst().orElseThrow());
        // The devices item fires on the FX thread; the dialog is then found through its save
        // button.
        javafx.application.Platform.runLater(item::fire);
        Node save = labelButton(ClientSingleton.getInstance().getString("save"));
        PhoneDevice device = alice.getPhoneDevice();
        // The device's audio source lines arrive as a raw Enumeration and are cast and copied into
        // a list of strings.
        List<String> speakers = java.util.Collections.list((java.util.Enumeration<String>) device.getAudioSourceLines());
        // The dialog counts as ready when its first MyComboBox shows one of these lines, or, when
        // none are listed, a null or empty selection.
        waitUntil("speakers listed", () -> fx(() -> {
            MyComboBox box = (MyComboBox) findNode(save.getScene().getRoot(), n -> n instanceof MyComboBox);
            return box != null && (speakers.isEmpty() ? box.getSelectedItem() == null || "".equals(box.getSelectedItem()) : speakers.contains(box.getSelectedItem()));
        }));
        // nothing changed: save keeps the device lines and the settings as they were
        String speaker = device.getAudioSourceLine();
        press(save);
        // Closed means either the save button has left its scene or its window is no longer
        // showing.
        waitUntil("closed", () -> fx(() -> save.getScene() == null || !save.getScene().getWindow().isShowing()));
        assertEquals(speaker, device.getAudioSourceLine());
        // Saving an unchanged choice must not write the Speaker device property.
        assertNull(alice.getProperty("Speaker device"));
    }

    /** The call cell in the chat that shows a player for its recording. */
    private static CallViewerBase player(ChatPaneWithFlowListController chat) {
        // A call cell counts as a player only while its fx_hbPlayingContainer is one of its direct
        // children.
        return (CallViewerBase) fx(() -> findNode(chat.fx_RootPane, n -> n instanceof CallViewerBase && get(n, "fx_hbPlayingContainer") != null
                && ((CallViewerBase) n).getChildren().contains(get(n, "fx_hbPlayingContainer"))));
    }

    /**
     * Preorder search: the node itself is tested first, then its children in order, returning the
     * first match or null.
     */
    private static Node findNode(Node n, java.util.function.Predicate<Node> test) {
        if (test.test(n))
            return n;
        if (n instanceof javafx.scene.Parent)
            for (Node c : ((javafx.scene.Parent) n).getChildrenUnmodifiable()) {
                Node f = findNode(c, test);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static MessageInfo lastCallWithBob() {
        try {
            // Any exception, including one from a missing session, is rethrown unchecked so the
            // call can sit inside waitUntil conditions.
            return ClientSingleton.getInstance().getExistSessionInfoByUserId("bob").getLastCall();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tail(File f, long from) {
        try {
            byte[] all = Files.readAllBytes(f.toPath());
            // Both offset and length are clamped: an offset of 100 on a 60-byte file gives offset
            // 60 and length 0, an empty string; a failed read also returns an empty string.
            return new String(all, (int) Math.min(from, all.length), (int) Math.max(0, all.length - from));
        } catch (Exception e) {
            return "";
        }
    }

    /** A key of the keypad window opened from the in-call window. */
    private static Node keypadKey(String id) throws Exception {
        // Polls until the key shows, then looks it up once more to return it.
        waitUntil("keypad key " + id, () -> findKey(id) != null);
        return findKey(id);
    }

    private static Node findKey(String id) {
        return fx(() -> {
            // Searches every showing window, since the keypad has its own; a match needs the given
            // id and a class whose name contains KeyPadPane.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null) {
                    Node n = findNode(w.getScene().getRoot(), k -> id.equals(k.getId()) && k.getClass().getName().contains("KeyPadPane"));
                    if (n != null)
                        return n;
                }
            return null;
        });
    }
}
