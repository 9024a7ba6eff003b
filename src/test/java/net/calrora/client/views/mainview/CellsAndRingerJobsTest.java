/*
 * Signs alice in, connects bob as a second client and opens the contacts tab. The tests then find
 * cells among those the list's VirtualFlow shows, click them and read which chat and side pane the
 * main view ends up with. Test 1 opens chats from cell clicks and from the cell editor. Test 2 has
 * bob call alice, mutes the ringer from the incoming line pane, answers, opens the call's activity
 * and drops the call. Both tests share main and bob.
 */
package net.calrora.client.views.mainview;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.fxmisc.flowless.VirtualFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/** Jobs 14 and 16: chats, editor and activity opened from cells and line panes; the ringer of a ringing call muted. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CellsAndRingerJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        bob = secondConnector("bob", "bob123");
        press(main.fx_imgTabContact);
        // cell returns null until the list has drawn the contact, so waiting here for bob's cell
        // makes the later lookups meaningful.
        waitUntil("bob's cell shown", () -> cell("bob") != null);
    }

    /**
     * Only the cells the VirtualFlow currently shows are searched. A contact scrolled out of view,
     * or a cell without contact info, gives null.
     */
    private static BaseCell cell(String id) {
        return fx(() -> {
            VirtualFlow<?, ?> flow = get(main.fx_vbLists.getChildren().get(0), "virtualFlow");
            for (Object c : flow.visibleCells()) {
                Node n = ((org.fxmisc.flowless.Cell<?, ?>) c).getNode();
                if (n instanceof BaseCell && ((BaseCell) n).getContactInfo() != null && id.equals(((BaseCell) n).getContactInfo().getId()))
                    return (BaseCell) n;
            }
            return null;
        });
    }

    /** A click once the list is not being rebuilt (the list ignores clicks meanwhile). */
    private static void click(BaseCell cell) throws Exception {
        // Clicks wait until the list's isItemListUpdating flag is false, because the list ignores
        // clicks while it is rebuilt.
        waitUntil("list settled", () -> !fx(() -> ((javafx.beans.property.SimpleBooleanProperty) get(main.fx_vbLists.getChildren().get(0), "isItemListUpdating")).get()));
        Thread.sleep(200);
        Node container = get(cell, "viewContainer");
        // The click is a synthetic primary MOUSE_CLICKED with count 1, fired on the FX thread
        // straight at the cell's viewContainer, so the cell's place on screen does not matter.
        Platform.runLater(() -> container.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    private static String chatWith() {
        return fx(() -> {
            ChatPaneWithFlowListController chat = get(main, "chatPaneController");
            SessionInfo s = chat == null ? null : chat.getSessionInfo();
            // The chat partner is the first party of the open chat's session. Null comes back when
            // there is no chat pane, no session or no party, so the waits keep polling.
            return s == null || s.getParties().isEmpty() ? null : s.getParties().get(0).getId();
        });
    }

    private static Node sidePane() {
        return fx(() -> main.fx_ProfilesView.getChildren().isEmpty() ? null : main.fx_ProfilesView.getChildren().get(0));
    }

    @Test
    @Order(1)
    void cellClickOpensTheChatAndTheCellEditorOpensChatWithEditor() throws Exception {
        click(cell("bob"));
        waitUntil("chat with bob", () -> "bob".equals(chatWith()));
        // Opening carol after bob proves a second click switches the open chat rather than only
        // opening the first one.
        click(cell("carol"));
        waitUntil("chat with carol", () -> "carol".equals(chatWith()));

        BaseCell dave = cell("dave");
        fx(() -> {
            main.openSessionEditor(dave);
            return null;
        });
        waitUntil("chat with dave", () -> "dave".equals(chatWith()));
        Node profileViewer = fx(() -> {
            Object viewer = get(main, "profileViewController");
            return viewer == null ? null : (Node) viewer.getClass().getMethod("getNode").invoke(viewer);
        });
        // The side pane must differ from the profile viewer's node, fetched through getNode by
        // reflection, so that the editor is told apart from the profile shown beside a chat.
        waitUntil("editor beside the chat", () -> sidePane() != null && sidePane() != profileViewer);
    }

    @Test
    @Order(2)
    void ringerOfARingingCallIsMutedTheCallStaysOfferedAndItsActivityOpens() throws Exception {
        bob.makeCall(bob.getContact("alice"));
        LineInfo bobLine = bob.getLines().get(0);
        // The test's own labels call state 2 "ringing"; the wait needs an active line in that
        // state at alice.
        waitUntil("alice rings", () -> AudioCaller.getActiveLine() != null && AudioCaller.getActiveLine().getState() == 2);
        LineInfo line = AudioCaller.getActiveLine();
        LineInfoPane pane = fx(() -> ClientSingleton.getInstance().getLineInfoPanes().stream()
                .filter(p -> p.getLineInfo() == line).findFirst().orElse(null));
        assertNotNull(pane, "a line pane for the ringing call");
        // The mute control is hbIncomingMuteButton inside the pane's simpleLineViewPane and is
        // clicked with the same synthetic event as the cells.
        Node mute = fx(() -> get(get(pane, "simpleLineViewPane"), "hbIncomingMuteButton"));
        Platform.runLater(() -> mute.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitUntil("ringer muted", main::isRingtoneMuted);
        // After the pause the call must still be ringing at alice (2) and calling at bob (1), so
        // muting silences only the ringer and does not end or reject the call.
        Thread.sleep(300);
        assertEquals(2, line.getState(), "still ringing at alice");
        assertEquals(1, bobLine.getState(), "bob still calling");

        AudioCaller.answerCall(line, false);
        waitUntil("connected", () -> line.getState() == 3 && bobLine.getState() == 3);
        // Once both sides reach 3, the muted flag must clear without any further action.
        waitUntil("mute cleared once the call leaves ringing", () -> !main.isRingtoneMuted());

        Node before = sidePane();
        fx(() -> {
            pane.openCallActivityViewer();
            return null;
        });
        // The side pane is compared with the one captured before, so only a newly opened activity
        // pane beside bob's chat passes.
        waitUntil("chat with bob and the call's activity beside it", () -> "bob".equals(chatWith()) && sidePane() != null && sidePane() != before);
        AudioCaller.dropCall(line);
        // Waiting until bob's line is back at 0 and alice has no working lines leaves both clients
        // idle after the test.
        waitUntil("ended", () -> bobLine.getState() == 0 && AudioCaller.getWorkingLinesCount() == 0);
    }
}
