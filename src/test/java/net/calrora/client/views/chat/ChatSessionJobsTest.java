/*
 * Drives the signed-in program as alice through the actions of a chat's top menu: pin, mute, share
 * a contact card, clear and delete, a meeting in a group, and leaving it. Bob and carol act
 * through their own connectors, and a second alice connector, opened on first use, reads back what
 * the server stored. Setup sends one message from bob, then one from carol, before alice signs in.
 * The tests run in @Order and share state: tests 1 and 2 undo what they set, test 4 deletes bob's
 * chat until his next message brings it back, and test 5 opens that chat again. Menu items and
 * buttons are matched by their localized text through s(key).
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.chat.ChatDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.holders.viewerholders.MeetingViewerHolder;
import net.calrora.client.views.notification.NotificationPane;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 30-34: pin, mute, delete/clear/leave/close, contact card, meeting; Alice in the program, Bob and Carol on connectors. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatSessionJobsTest {

    /**
     * Bob and carol stay signed in for the whole class; the tests send from these connectors and
     * read their copies of the sessions.
     */
    private static ClientConnector bob, carol;
    /**
     * Bob's own copy of his direct chat with alice; later tests send into it and read it to check
     * that bob's side is untouched.
     */
    private static SessionInfo bobChat;

    @BeforeAll
    static void signInWithTwoChats() throws Exception {
        // The program starts first, and both messages are sent before alice signs in, so her list
        // already holds both chats.
        start();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        bobChat = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hi from bob", bobChat);
        // Pause between the two sends so carol's message is strictly later; test 1 expects carol's
        // chat above bob's because of it.
        Thread.sleep(20);
        carol.sendMessage("hi from carol", carol.getSession(carol.getContact("alice")));
        signIn("alice", "alice123");
        waitForMainView();
    }

    /**
     * Resolves a localized text by key, so menu items and buttons are found by what they show in
     * the loaded language.
     */
    private static String s(String key) {
        return ClientSingleton.getInstance().getString(key);
    }

    private static ContextMenu topMenu() {
        // The chat pane's top menu button, read by field name through get; its context menu holds
        // the pin, mute, share, delete and leave items.
        return ((ContextMenuImageButton) get(chat(), "fx_ivTopMenu")).getMyContextMenu();
    }

    private static List<String> topMenuItems() {
        // Reads the item texts on the FX thread, so a check such as "reads Unpin chat" sees the
        // current items.
        return fx(() -> {
            List<String> res = new ArrayList<>();
            for (MenuItem i : topMenu().getItems())
                res.add(i.getText());
            return res;
        });
    }

    /** The direct chats as the chat list shows them, top down. */
    private static List<String> directChats() {
        return fx(() -> {
            List<String> res = new ArrayList<>();
            // The sessions tab's backing list, read by field name; it mixes header rows with
            // session rows.
            List<?> items = get(get(mainView(), "tabSessionsController"), "dataInfoList");
            // Header rows, a SessionInfo subtype, and group chats are skipped; direct chats are
            // listed by toString, which names the other party, as the check on bobChat in test 1
            // shows.
            for (Object o : items)
                if (o instanceof SessionInfo && !(o instanceof SessionInfoHeader) && !((SessionInfo) o).isGroup())
                    res.add(o.toString());
            return res;
        });
    }

    /** Presses the button of the shown confirmation. */
    private static void confirm(String key) throws Exception {
        // Polls until a popup button carries the key's text, then looks the buttons up again and
        // presses the first match.
        waitUntil("confirmation", () -> popup(MyLabelButton.class).stream().anyMatch(b -> s(key).equals(b.getButtonLabelText())));
        press(popup(MyLabelButton.class).stream().filter(b -> s(key).equals(b.getButtonLabelText())).findFirst().get());
    }

    /** Job 30: "Pin chat" puts Bob's older chat above Carol's and the item reads "Unpin chat", Bob's still named Alice's; unpinning puts it back. */
    @Test
    @Order(1)
    void pinnedChatStaysOnTop() throws Exception {
        // The starting order comes from setup: carol's message was sent later, so her chat comes
        // first.
        waitUntil("carol's newer chat first", () -> directChats().equals(List.of("Carol Clark", "Bob Baker")));
        SessionInfo chat = openChat("Bob Baker");
        fireItem(topMenu(), s("chat_pin"));
        waitUntil("bob pinned on top", () -> directChats().equals(List.of("Bob Baker", "Carol Clark")));
        assertTrue(topMenuItems().contains(s("chat_unpin")));
        // The PinChat property is read through the second alice connector, so the check covers
        // what the server kept and not only the program's local state.
        waitUntil("kept by the server", () -> Boolean.TRUE.equals(alice2().getSessionInfo(chat.getSessionId()).getProperty("PinChat")));
        assertEquals("Alice Archer", bobChat.toString(), "bob's side still names the other party");

        // Unpinning restores time order, so the next test starts from the same list.
        fireItem(topMenu(), s("chat_unpin"));
        waitUntil("order by time again", () -> directChats().equals(List.of("Carol Clark", "Bob Baker")));
    }

    /**
     * Shared by tests 1, 2 and 5, and created on first use by alice2().
     */
    private static ClientConnector alice2;

    /** Alice's second device, to see what the server kept. */
    private static ClientConnector alice2() {
        // The checked exception from secondConnector is rethrown unchecked, so this can be called
        // inside the waitUntil lambdas.
        try {
            if (alice2 == null)
                alice2 = secondConnector("alice", "alice123");
            return alice2;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Job 31: "Mute" shows the mute row and the item reads "Unmute"; the server keeps it; "Unmute" clears it. */
    @Test
    @Order(2)
    void mutedChatShowsTheMuteRow() throws Exception {
        SessionInfo chat = openChat("Bob Baker");
        fireItem(topMenu(), s("group_mute"));
        // The mute row counts as shown when fx_hbMutePane is one of the title box's children, so
        // the check tests that membership rather than visibility.
        waitUntil("mute row", () -> fx(() -> ((javafx.scene.layout.VBox) get(chat(), "fx_vbTitle")).getChildren().contains(get(chat(), "fx_hbMutePane"))));
        assertTrue(topMenuItems().contains(s("group_unmute")));
        // The stored flag is the session property "nodisturb", again read through the second alice
        // device.
        waitUntil("kept by the server", () -> Boolean.TRUE.equals(alice2().getSessionInfo(chat.getSessionId()).getProperty("nodisturb")));
        fireItem(topMenu(), s("group_unmute"));
        waitUntil("mute row gone", () -> fx(() -> !((javafx.scene.layout.VBox) get(chat(), "fx_vbTitle")).getChildren().contains(get(chat(), "fx_hbMutePane"))));
    }

    /** Job 33: in a number's chat, "Share contact" sends its card to each picked contact's chat: Carol's, Dave's, which it opens, and the number's own. */
    @Test
    @Order(3)
    void contactCardIsSharedToAPickedChat() throws Exception {
        // The shortcut and the search show the number in a popup as a MyLabel with id "text".
        shortcut(KeyCode.N);
        search("+15550888");
        waitUntil("number row", () -> popup(net.calrora.client.utils.viewers.label.MyLabel.class).stream().anyMatch(l -> "text".equals(l.getId()) && l.isVisible() && "+15550888".equals(l.getText())));
        // Presses the first "text" label, which the wait above has seen visible and showing the
        // number.
        press(popup(net.calrora.client.utils.viewers.label.MyLabel.class).stream().filter(l -> "text".equals(l.getId())).findFirst().get());
        announced();
        settled();
        // Ready once the chat pane holds a session whose party numbers include the searched
        // number; that session is kept to check its messages later.
        waitUntil("number's chat", () -> chat().getSessionInfo() != null && chat().getSessionInfo().getPartyNumbers().contains("+15550888"));
        SessionInfo number = chat().getSessionInfo();
        // Per the test's comment, this is the "Share contact" item.
        fireItem(topMenu(), s("cell_menu_item6"));
        pick("Carol Clark");
        pick("Dave Dorsey");
        waitUntil("share button", () -> popup(MyLabelButton.class).stream().anyMatch(b -> s("message_menu_share").equals(b.getButtonLabelText())));
        press(popup(MyLabelButton.class).stream().filter(b -> s("message_menu_share").equals(b.getButtonLabelText())).findFirst().get());
        // Carol's copy of her chat with alice must get a message of type 10 whose content holds
        // the number.
        waitUntil("carol gets the card", () -> carol.getSession(carol.getContact("alice")).getMessages().stream()
                .anyMatch(m -> m.getType() == 10 && m.getContent().contains("+15550888")));
        waitUntil("the number's chat has it", () -> number.getMessages().stream().anyMatch(m -> m.getType() == 10));
        // Dave had no chat with alice before, so sharing to him adds a new direct chat to her
        // list.
        waitUntil("dave's new chat listed", () -> directChats().contains("Dave Dorsey"));
        // Dave's connector opens only now, and the card is asserted at once without polling.
        ClientConnector dave = secondConnector("dave", "dave123");
        assertTrue(dave.getSession(dave.getContact("alice")).getMessages().stream()
                .anyMatch(m -> m.getType() == 10 && m.getContent().contains("+15550888")), "dave gets the card");
    }

    /** Job 32: "Delete messages" clears Alice's side only; "Delete chat" removes the chat from her list, till Bob's next message (job 80). */
    @Test
    @Order(4)
    void chatIsClearedThenDeleted() throws Exception {
        SessionInfo chat = openChat("Bob Baker");
        // Waits for bob's setup message to be listed before clearing, so the later absence shows a
        // change and not a slow load.
        waitUntil("history shown", () -> listedContents().contains("hi from bob"));
        settled();
        fireItem(topMenu(), s("chat_delete_messages"));
        confirm("delete");
        // Both the session object and the shown list must be empty of bob's message in the same
        // poll.
        waitUntil("cleared at alice", () -> chat.getMessages().isEmpty() && !listedContents().contains("hi from bob"));
        // Bob's copy still holds his message: clearing acts on alice's side only.
        assertTrue(bobChat.getMessages().stream().anyMatch(m -> "hi from bob".equals(m.getContent())), "bob keeps his messages");

        fireItem(topMenu(), s("chat_delete"));
        confirm("delete");
        waitUntil("chat gone from the list", () -> !directChats().contains("Bob Baker"));
        // Deleting removes the session from alice's connector entirely, not just from the list.
        waitUntil("and from the connector", () -> me().getSessionInfo(chat.getSessionId()) == null);
        // A new message from bob into the deleted chat must bring back the row and show a
        // notification toast with that content, both seen in one poll.
        bob.sendMessage("back again", bobChat);
        waitUntil("toast and row at once", () -> directChats().contains("Bob Baker")
                && shown(NotificationPane.class).stream().anyMatch(p -> "back again".equals(p.getMessageInfo().getContent())));
    }

    /** Jobs 30, 34, 32: in Bob's group a member's pin is kept; a meeting's link cell for Alice and Carol; Alice leaves, and Bob's chat still gets his messages live. */
    @Test
    @Order(5)
    void meetingInAGroupThenLeave() throws Exception {
        // Bob makes the group with alice and carol in it, so alice is only a member.
        SessionInfo bobGroup = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Planning");
        waitUntil("group at alice", () -> me().getSessionInfo(bobGroup.getSessionId()) != null);
        SessionInfo group = me().getSessionInfo(bobGroup.getSessionId());
        showAnnounced(group);
        // The assertion's message reads status 2 as a member, not an admin.
        assertEquals(2, group.getStatus(), "a member, not an admin");
        fireItem(topMenu(), s("chat_pin"));
        // Pinning is a personal setting, so a member may set it, and the server keeps it for her.
        waitUntil("a member's pin kept", () -> Boolean.TRUE.equals(alice2().getSessionInfo(group.getSessionId()).getProperty("PinChat")));

        // The video call button asks first; the confirming button's text is the key
        // alert_dialog_title3.
        pressOpening(get(chat(), "fx_ivVideoCall"));
        confirm("alert_dialog_title3");
        waitUntil("meeting cell", () -> !shown(MeetingViewerHolder.class).isEmpty());
        // The meeting is the group's first message of type 23; its content is the link that is
        // checked and compared with carol's copy.
        MessageInfo meeting = group.getMessages().stream().filter(m -> m.getType() == 23).findFirst().get();
        assertTrue(meeting.getContent().startsWith("https://meet.example.test/room/"), meeting.getContent());
        // Carol may not hold the session yet, so it is null-checked before her messages are
        // searched.
        waitUntil("carol gets the link", () -> carol.getSessionInfo(group.getSessionId()) != null
                && carol.getSessionInfo(group.getSessionId()).getMessages().stream().anyMatch(m -> m.getType() == 23 && m.getContent().equals(meeting.getContent())));

        // A member's menu must offer leaving; on failure the message lists the items that were
        // present.
        assertTrue(topMenuItems().contains(s("group_leave_")), topMenuItems().toString());
        fireItem(topMenu(), s("group_leave_"));
        confirm("yes");
        // Bob's own group object drops alice's party live, which shows that the server applied the
        // leave.
        waitUntil("alice left", () -> !bobGroup.getParties().stream().anyMatch(p -> "alice".equals(p.getId())));
        // the removal closes the chat pane
        waitUntil("the group closed at alice", () -> me().getSessionInfo(group.getSessionId()) == null
                && fx(() -> ((javafx.scene.layout.Pane) get(mainView(), "fx_hbChatPane")).getChildren().isEmpty()));
        Thread.sleep(500); // the program's own removal notice, sent once the leave returns, clears the selection again
        // Bob's direct chat is opened afresh after the removal has settled.
        openChat("Bob Baker");
        settled();
        // The group id makes the text unique, so only this run's message can satisfy the wait.
        bob.sendMessage("after leaving " + group.getSessionId(), bobChat);
        waitUntil("bob's message arrives live", () -> listedContents().contains("after leaving " + group.getSessionId()));
    }
}
