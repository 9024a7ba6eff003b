/*
 * Checks the call log, call details and history panes of the running client against a fixed
 * history built once before all tests. The history comes from calls placed by the bob, carol and
 * dave connectors and one number alice dials. The tests run in a set order because they share that
 * history. The first reads it, the next two add one answered call and save details on the recorded
 * one, and the last deletes every entry. Rows are reached through the calls tab and context menus,
 * and results are confirmed both on screen and through the connector's server-side data.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.fxmisc.flowless.VirtualFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerHolder;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/** Jobs 54-56: call details and a saved record, the history and activity panes, deleting call log entries. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallLogJobsTest {

    /**
     * The main view of alice's client, reused by every test to reach its tabs and the profiles
     * area.
     */
    private static MainViewSceneController main;
    /**
     * alice is the client under test; bob, carol and dave are extra sign-ins used only to build
     * the call history.
     */
    private static ClientConnector alice, bob, carol, dave;

    @BeforeAll
    static void signedInWithHistory() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        dave = secondConnector("dave", "dave123");
        // the other parties' calls: bob's declined, then answered and recorded, carol and dave missed, one number failed
        bob.makeCall("101");
        // The history calls run one after another, so alice's first line is always the one that
        // rings.
        waitUntil("ringing", () -> alice.getLines().get(0).getState() == 2);
        // Dropping on alice's side while it rings declines bob's first call.
        alice.dropCall(alice.getLines().get(0));
        waitUntil("declined", () -> alice.getLines().get(0).getState() == 0 && bob.getLines().get(0).getState() == 0);
        bob.makeCall("101");
        waitUntil("ringing", () -> alice.getLines().get(0).getState() == 2);
        alice.answerCall(alice.getLines().get(0), false);
        waitUntil("connected", () -> alice.getLines().get(0).getState() == 3);
        // Recording is switched on for the connected call, which gives bob's later call a file
        // that job55 looks for.
        alice.setRecordingState(true);
        // The call is kept connected for just over a second before bob drops it; the first ordered
        // test then expects bob's row to show a bracketed duration.
        Thread.sleep(1100);
        bob.dropCall(bob.getLines().get(0));
        for (ClientConnector c : new ClientConnector[]{carol, dave}) {
            c.makeCall("101");
            waitUntil("ringing", () -> alice.getLines().get(0).getState() == 2);
            // The callers hang up while alice's line still rings, leaving her missed calls from
            // carol and dave.
            c.dropCall(c.getLines().get(0));
            waitUntil("idle", () -> alice.getLines().get(0).getState() == 0);
        }
        // The number is not a known party; this call only has to leave its own session in the log.
        alice.makeCall("5550123");
        // Five calls are placed but the wait is for four sessions, one per party, so both of bob's
        // calls share a single session.
        waitUntil("four call sessions", () -> alice.getCalls("").size() == 4);
    }

    private static SessionInfo callSession(String who) {
        // A session matches when its text contains the name, or when its last call went to exactly
        // that number; no match throws from orElseThrow.
        return alice.getCalls("").stream().filter(s -> s.toString().contains(who) || who.equals(s.getLastCall().getCallPartyNumber()))
                .findFirst().orElseThrow();
    }

    @Test
    @Order(0)
    void callLogRowOfTheRecordedCallShowsItsDuration() throws Exception {
        TabBaseViewWithRemoveCells<?> tab = callsTab();
        String bobId = callSession("Bob").getSessionId();
        // The row may not be built yet when the tab opens, so the cell is polled until it exists.
        waitUntil("bob's row", () -> fx(() -> tab.getItemCell(bobId)) != null);
        Label duration = get(fx(() -> tab.getItemCell(bobId)), "fx_lbDuration");
        // The duration label must be in the scene (it has a parent) and read as text in
        // parentheses; the label text is used as the failure message.
        assertTrue(fx(() -> duration.getParent() != null && duration.getText().matches("\\(.+\\)")), fx(duration::getText));
    }

    @Test
    @Order(2)
    void job55CallDetailsSavedWithSubjectAndComment() throws Exception {
        fx(() -> {
            // Opens bob's chat on the FX thread; the recorded call then appears as a cell in the
            // chat flow.
            ClientSingleton.getInstance().createUsersForChat(List.of(alice.getContact("bob")), false);
            return null;
        });
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        String details = ClientSingleton.getInstance().getString("chat_call_view_details");
        // the details link of the recorded call
        Predicate<Node> recorded = n -> n instanceof CallViewerHolder
                && ((smile.cti.client.MessageInfo) get(n, "messageInfo")).getActivity().getFile() != null;
        waitUntil("recorded call cell", () -> findNode(chat.fx_RootPane, recorded) != null);
        // an answered call reads as answered, with no "No answer" cause under it
        String noAnswer = ClientSingleton.getInstance().getString("NoAnswer");
        // Searching under a null node returns null, so this would also pass if the cell were gone;
        // the earlier wait makes it present.
        assertNull(findNode(findNode(chat.fx_RootPane, recorded), n -> n instanceof Label
                && noAnswer.equals(((Label) n).getText())));
        // the cell may be rebuilt while the chat loads: the link is pressed again until the pane shows
        for (int i = 0; i < 10 && fx(() -> main.fx_ProfilesView.lookup("#fx_SaveButton")) == null; i++) {
            press(findNode(findNode(chat.fx_RootPane, recorded), n -> n instanceof Text && details.equals(((Text) n).getText())));
            Thread.sleep(1000);
        }
        waitUntil("details pane", () -> fx(() -> main.fx_ProfilesView.lookup("#fx_SaveButton")) != null);
        Parent pane = (Parent) fx(() -> main.fx_ProfilesView.getChildren().get(0));
        Node save = fx(() -> pane.lookup("#fx_SaveButton"));
        // the recording of the call is offered for saving
        waitUntil("recording row", () -> fx(() -> !((Parent) pane.lookup("#fx_RecordViewPane")).getChildrenUnmodifiable().isEmpty()));

        // nothing typed: save changes nothing
        press(save);
        Thread.sleep(300);
        // Saving with nothing entered must leave the server's comment empty; the short sleep gives
        // a changed save time to arrive.
        assertEquals("", activityAtServer().getComment());

        // a subject from the list and a comment
        ContextMenuImageButton themes = (ContextMenuImageButton) fx(() -> pane.lookup("#fx_ThemeList"));
        // More than one item is required because the second item, index 1, is the subject picked
        // below.
        waitUntil("subjects listed", () -> fx(() -> themes.getMyContextMenu().getItems().size()) > 1);
        clickOnScreen(themes);
        waitUntil("subjects shown", () -> fx(() -> themes.getMyContextMenu().isShowing()));
        MenuItem second = fx(() -> themes.getMyContextMenu().getItems().get(1));
        fx(() -> {
            // Picking the item and typing the comment in one FX-thread block keeps the pane from
            // being rebuilt between them.
            second.fire();
            ((MyTextArea) findNode(pane, n -> n instanceof MyTextArea)).setText("called back about the invoice");
            return null;
        });
        // Firing a subject item copies its text into the subject field.
        assertEquals(second.getText(), fx(() -> ((TextField) pane.lookup("#fx_CallTheme")).getText()));
        press(save);
        // Both the comment and the subject are read back from the server's activity, not from the
        // pane.
        waitUntil("saved at the server", () -> "called back about the invoice".equals(activityAtServer().getComment())
                && second.getText().equals(activityAtServer().getSubject()));
    }

    private static Activity activityAtServer() {
        // The return value is ignored; the call is made so the contact's activity list is filled
        // in before it is read below.
        alice.getActivities(alice.getContact("bob"));
        // The recorded activity is the only one with a file; none found throws.
        return alice.getContact("bob").getActivities().stream().filter(a -> a.getFile() != null).findFirst().orElseThrow();
    }

    @Test
    @Order(1) // before bob's chat is opened: a call from him then shows in the chat, not in the call window
    void job56HistoryAndActivityPanes() throws Exception {
        // the history button of the in-call window lists the earlier calls with bob
        bob.makeCall("101");
        waitUntil("incoming call window", () -> incoming() != null);
        // The ringing line is taken before answering, so its state can be polled through to
        // connected.
        LineInfo line = alice.getLines().stream().filter(l -> l.getState() == 2).findFirst().orElseThrow();
        press(button(incoming(), "fx_hbButtonPane1"));
        waitUntil("in-call window", () -> line.getState() == 3 && inCall(line) != null);
        // fx_CallActivity in the in-call window opens the call history with this caller in the
        // profiles area.
        press(button(inCall(line), "fx_CallActivity"));
        String missed = ClientSingleton.getInstance().getString("call_missed");
        // Exactly two visible rows are expected, the missed and the answered call, plus a
        // missed-call label.
        waitUntil("history pane with the missed and the answered call", () -> fx(() -> !main.fx_ProfilesView.getChildren().isEmpty()
                && find(main.fx_ProfilesView, VirtualFlow.class) != null
                && ((VirtualFlow<?, ?>) find(main.fx_ProfilesView, VirtualFlow.class)).visibleCells().size() == 2
                && findNode(main.fx_ProfilesView, n -> n instanceof Label && missed.equals(((Label) n).getText())) != null));
        bob.dropCall(bob.getLines().get(0));
        waitUntil("ended", () -> line.getState() == 0);

        // a number's profile menu opens its activities, with the failed call
        fx(() -> {
            // Opens the profile of the dialled number's session.
            main.openProfile(callSession("5550123"));
            return null;
        });
        // The profile controller and its menu button are read from private fields by reflection.
        Object profile = get(main, "profileViewController");
        ContextMenuImageButton menu = get(profile, "fx_MenuImage");
        String history = ClientSingleton.getInstance().getString("call_history_contact");
        MenuItem item = fx(() -> menu.getMyContextMenu().getItems().stream().filter(i -> history.equals(i.getText())).findFirst().orElseThrow());
        fx(() -> {
            // Firing the history item replaces the profile in the profiles area with the number's
            // activities.
            item.fire();
            return null;
        });
        // The number's one failed call must be its only activity, and the first child of the
        // profiles area must no longer be the profile's node.
        waitUntil("activities of the number", () -> callSession("5550123").getParties().get(0).getActivities() != null
                && callSession("5550123").getParties().get(0).getActivities().size() == 1
                && fx(() -> !main.fx_ProfilesView.getChildren().isEmpty() && main.fx_ProfilesView.getChildren().get(0) != ((net.calrora.client.views.profiles.profilviewer.ProfileViewController) profile).getNode()));
    }

    @Test
    @Order(3)
    void job54DeleteOneSeveralAndAllCallLogEntries() throws Exception {
        // Runs last because it removes every entry the other tests read.
        TabBaseViewWithRemoveCells<?> tab = callsTab();

        // one entry, from its menu; cancelling the question keeps it
        String carolId = callSession("Carol").getSessionId();
        menuItem(tab, carolId, "cell_menu_delete_call");
        // The confirmation question is answered through its labelled button, found in whichever
        // window shows it.
        press(labelButton(ClientSingleton.getInstance().getString("cancel")));
        Thread.sleep(300);
        // Four sessions are still expected here: the call added in job56 joins bob's existing
        // session.
        assertEquals(4, alice.getCalls("").size());
        menuItem(tab, carolId, "cell_menu_delete_call");
        press(labelButton(ClientSingleton.getInstance().getString("delete")));
        // The entry must be gone both from the connector's list and from the tab.
        waitUntil("carol's calls removed", () -> alice.getCalls("").size() == 3 && fx(() -> tab.getItemCell(carolId)) == null);

        // several, in the multiple selection
        String daveId = callSession("Dave").getSessionId();
        String numberId = callSession("5550123").getSessionId();
        menuItem(tab, daveId, "cell_menu_multiple");
        waitUntil("multiple selection", tab::isMultiSelectionMode);
        fx(() -> {
            // Selection is set directly on the tab rather than by clicking each row's mark.
            tab.selectCallCell(true, daveId);
            tab.selectCallCell(true, numberId);
            return null;
        });
        Node footer = get(tab, "deleteFooter");
        // The delete button in the footer opens a question that waits, so it is pressed later on
        // the FX thread and the dialog's delete is pressed from here.
        pressLater(fx(() -> find(footer, net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton.class)));
        press(labelButton(ClientSingleton.getInstance().getString("delete")));
        waitUntil("two removed", () -> alice.getCalls("").size() == 1);

        // all, with the select-all mark
        String bobId = callSession("Bob").getSessionId();
        menuItem(tab, bobId, "cell_menu_multiple");
        waitUntil("multiple selection", tab::isMultiSelectionMode);
        Parent header = get(tab, "deleteHeader");
        // The first child of the delete header is the select-all mark, which selects every
        // remaining row.
        click(fx(() -> header.getChildrenUnmodifiable().get(0)));
        pressLater(fx(() -> find(footer, net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton.class)));
        press(labelButton(ClientSingleton.getInstance().getString("delete")));
        waitUntil("log empty", () -> alice.getCalls("").isEmpty());
    }

    private static TabBaseViewWithRemoveCells<?> callsTab() throws Exception {
        press(main.fx_imgTabCall);
        // Tab index 4 is what the main view reports for the calls tab.
        waitUntil("calls tab", () -> main.getCurrentTab() == 4);
        return get(main, "tabCallsController");
    }

    /** Opens the context menu of a row of the tab and picks an item (its question is not waited for). */
    private static void menuItem(TabBaseView<?> tab, String id, String key) throws Exception {
        waitUntil("row " + id, () -> fx(() -> tab.getItemCell(id)) != null);
        BaseCell cell = fx(() -> tab.getItemCell(id));
        fx(() -> {
            // A right-button press at (100, 100) stands in for the user's click; showContextMenu
            // uses it to place the tab's menu.
            tab.showContextMenu(cell, new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 100, 100, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            return null;
        });
        String text = ClientSingleton.getInstance().getString(key);
        // The menu item is matched by its localised text for the key given.
        MenuItem item = fx(() -> ((javafx.scene.control.ContextMenu) get(tab, "myContextMenu")).getItems().stream()
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
        // Fired later on the FX thread so this method returns even when the item opens a dialog
        // that waits.
        Platform.runLater(item::fire);
    }

    private static boolean ancestor(Node n, Class<?> type) {
        for (Node p = n; p != null; p = p.getParent())
            if (type.isInstance(p))
                return true;
        return false;
    }

    private static Node findNode(Node n, Predicate<Node> test) {
        // Runs the walk on the FX thread; a null start node yields null.
        return fx(() -> findIn(n, test));
    }

    /**
     * Depth-first in child order, testing a node before its children, and returns the first match,
     * possibly the start node itself.
     */
    private static Node findIn(Node n, Predicate<Node> test) {
        if (test.test(n))
            return n;
        if (n instanceof Parent)
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                Node f = findIn(c, test);
                if (f != null)
                    return f;
            }
        return null;
    }
}
