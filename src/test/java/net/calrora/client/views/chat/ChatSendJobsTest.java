/*
 * Covers opening chats from the Ctrl+N picker, loading older history by scrolling, read marks,
 * mentions with comments and emoji, SMS through a chosen trunk, and the input's Paste item. Setup
 * writes 25 messages from bob before alice signs in and creates a saved contact, so the first test
 * finds a history longer than one page and the picker list it expects. The ordered tests share the
 * program and bob's connector, and later tests reuse the chat or group shown by earlier ones.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.chat.ChatDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.ScrollEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 18-21 and 38: create and open a chat, send, SMS to a number, read marks; Alice in the program, Bob on a connector. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatSendJobsTest {

    /**
     * The only helper connector; bob writes the history and receives the group message.
     */
    private static ClientConnector bob;

    @BeforeAll
    static void signInWithHistory() throws Exception {
        start();
        bob = secondConnector("bob", "bob123");
        // a history longer than one page, written before Alice signs in
        SessionInfo toAlice = bob.getSession(bob.getContact("alice"));
        // "old 1" is the oldest and "old 25" the newest; the first test checks that only the
        // newest page is loaded at first.
        for (int i = 1; i <= 25; i++)
            bob.sendMessage("old " + i, toAlice);
        signIn("alice", "alice123");
        waitForMainView();
        // This saved entry is the last name that the Ctrl+N picker is expected to list.
        created("Zoe Zimmer", "5550777");
    }

    /** Job 18 and 19: Ctrl+N lists what the two contacts tabs list, once each; pick Bob: the chat opens with the last page; scrolling up loads the rest, in time order. */
    @Test
    @Order(1)
    void newChatOpensAndOlderMessagesLoadOnScrollUp() throws Exception {
        // The exact list is asserted, so a missing or duplicated entry fails, and so does a
        // speed-dial entry.
        shortcut(KeyCode.N);
        waitUntil("picker", () -> !popup(ContactInfoPane.class).isEmpty());
        // the users, then the PBX contacts tab's park slots and saved contact; no speed-dial entries (alice has bob's and carol's)
        assertEquals(List.of("Bob Baker", "Carol Clark", "Dave Dorsey", "Park 701", "Park 702", "Zoe Zimmer"), popup(ContactInfoPane.class).stream()
                .map(p -> p.getContactInfo().toString()).collect(java.util.stream.Collectors.toList()));
        pick("Bob Baker");
        waitUntil("chat with bob shown", () -> chat().getSessionInfo() != null && "Bob Baker".equals(chat().getSessionInfo().toString()));
        SessionInfo chat = chat().getSessionInfo();
        // "old 25" must be shown while "old 1" is not, showing that only the last page was loaded
        // on opening.
        waitUntil("last page shown", () -> listedContents().contains("old 25"));
        assertFalse(listedContents().contains("old 1"), "older messages are not loaded yet");

        // the wheel turned to the bottom and back up to the top, until the older page comes
        waitUntil("older messages loaded", () -> {
            // Repeated inside the wait because the older page arrives some time after the scroll
            // that asks for it.
            scroll(-10_000);
            scroll(10_000);
            return listedContents().contains("old 1");
        });
        // After loading, the session holds all 25 messages.
        assertEquals(25, chat.getMessages().size());
        // in time order, the loaded page above the rest
        List<String> old = listedContents().stream().filter(c -> c != null && c.startsWith("old ")).collect(java.util.stream.Collectors.toList());
        assertEquals(java.util.stream.IntStream.rangeClosed(1, 25).mapToObj(i -> "old " + i).collect(java.util.stream.Collectors.toList()), old);
    }

    private static void scroll(double deltaY) {
        fx(() -> {
            javafx.scene.Node flow = get(chat(), "virtualFlow");
            // The deltaY value is used both as the scroll delta and as the total delta; the event
            // is fired at the chat's virtual flow.
            flow.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false,
                    0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            return null;
        });
    }

    /** Job 38: opening the chat marks Bob's messages read; Bob sees the read mark, Alice's counter clears. */
    @Test
    @Order(2)
    void openedChatIsMarkedReadOnBothSides() throws Exception {
        SessionInfo chat = openChat("Bob Baker");
        waitUntil("alice's unread count cleared", () -> ClientSingleton.getInstance().getNewMessagesCount(chat) == 0);
        // Waits for bob's copy of the newest message to reach status 4, the value this test takes
        // as read.
        waitUntil("bob sees his message read", () -> find(bob, "old 25").getStatus() == 4);
    }

    /** Job 20: in a group, an @mention picked from the menu, the comment kind and an emoji; Bob gets all of it. */
    @Test
    @Order(3)
    void mentionCommentAndEmojiReachTheOtherUser() throws Exception {
        ClientConnector alice = me();
        // A new group with bob and carol, shown through showAnnounced before anything is typed.
        SessionInfo group = alice.createSession(List.of(alice.getContact("bob"), alice.getContact("carol")), "Team");
        showAnnounced(group);

        // The comment control is pressed before typing; bit 0x400 on bob's message later confirms
        // the comment kind.
        press(get(chat(), "fx_Comment"));
        type("see @");
        // Typing "@" must bring up the mention menu; its entry is then fired by its text.
        waitUntil("mention menu", () -> get(chat(), "mentionMenu") != null
                && fx(() -> ((javafx.scene.control.ContextMenu) get(chat(), "mentionMenu")).isShowing()));
        fireItem(get(chat(), "mentionMenu"), "@Bob Baker");
        type("now ");
        press(get(chat(), "fx_ivEmojiPane"));
        waitUntil("emoji pane", () -> get(chat(), "emojiController") != null);
        javafx.scene.layout.Pane emojis = get(get(chat(), "emojiController"), "emojisPane");
        // The first emoji label is clicked and its text kept, so the received content can be
        // checked for that same character.
        String emoji = fx(() -> {
            javafx.scene.control.Label first = (javafx.scene.control.Label) emojis.getChildren().get(0);
            click(first);
            return first.getText();
        });
        key(area(), KeyCode.ENTER);
        waitUntil("bob receives the comment", () -> received(bob, "now") != null);
        MessageInfo got = received(bob, "now");
        assertTrue(got.getContent().contains(emoji), got.getContent());
        assertEquals(0x400, got.getCode() & 0x400, "comment kind");
        // The mention's display name must be the only value in the mentions parsed from the
        // received content.
        assertEquals(List.of("Bob Baker"), MentionLinkedText.getMentions(got.getContent()).values().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
        assertEquals("", fx(area()::getTextString), "area cleared");
        // Enter on the empty area sends nothing more
        int count = group.getMessages().size();
        key(area(), KeyCode.ENTER);
        Thread.sleep(300);
        assertEquals(count, group.getMessages().size());
    }

    private static MessageInfo received(ClientConnector cc, String part) {
        java.util.List<MessageInfo> found = new java.util.ArrayList<>();
        cc.getSessionInfos().forEachRemaining(s -> new java.util.ArrayList<>(s.getMessages()).stream()
                .filter(m -> m.getContent() != null && m.getContent().contains(part)).forEach(found::add));
        // Returns the last match in iteration order across all sessions, or null while nothing
        // matches.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Job 21: Ctrl+N, a typed number, text sent: the trunk picker offers both SMS trunks, the SMS goes over the chosen one. */
    @Test
    @Order(4)
    void smsToANumberIsSentOverThePickedTrunk() throws Exception {
        // the number row pressed with the search field still empty: the picker closes, no chat opens
        SessionInfo before = chat().getSessionInfo();
        // The first part presses the number row with the search field empty; the chat must stay
        // the same object.
        shortcut(KeyCode.N);
        waitUntil("picker", () -> popup(MyLabel.class).stream().anyMatch(l -> "text".equals(l.getId())));
        press(popup(MyLabel.class).stream().filter(l -> "text".equals(l.getId())).findFirst().get());
        waitUntil("picker closed", () -> popup(MyLabel.class).stream().noneMatch(l -> "text".equals(l.getId())));
        assertSame(before, chat().getSessionInfo());

        shortcut(KeyCode.N);
        // The number row must be visible and show the typed number before it is pressed.
        search("+15550777");
        waitUntil("number row", () -> popup(MyLabel.class).stream().anyMatch(l -> "text".equals(l.getId()) && l.isVisible() && "+15550777".equals(l.getText())));
        press(popup(MyLabel.class).stream().filter(l -> "text".equals(l.getId())).findFirst().get());
        waitUntil("sms chat shown", () -> chat().getSessionInfo() != null && chat().getSessionInfo().getPartyNumbers().contains("+15550777"));
        send("hello by sms");
        waitUntil("trunk picker", () -> !popup(MyTrunksMenu.class).isEmpty());
        List<String> offered = fx(() -> nodes(popup(MyTrunksMenu.class).get(0), MyLabelButton.class).stream()
                .map(MyLabelButton::getButtonLabelText).collect(java.util.stream.Collectors.toList()));
        // Two trunk buttons then cancel, in that order; index 1 below chooses the second trunk.
        assertEquals(List.of("Main line", "Backup line", ClientSingleton.getInstance().getString("cancel")), offered);
        press(fx(() -> nodes(popup(MyTrunksMenu.class).get(0), MyLabelButton.class).get(1)));
        SessionInfo sms = chat().getSessionInfo();
        waitUntil("sms in the chat", () -> listedContents().contains("hello by sms"));
        // The assertion labels status -3 as a number's chat.
        assertEquals(-3, sms.getStatus(), "a number's chat");
        assertEquals("", fx(area()::getTextString));

        // a second SMS, cancelled in the picker, is not sent
        send("not this one");
        waitUntil("trunk picker again", () -> !popup(MyTrunksMenu.class).isEmpty());
        // Index 2 is the cancel button; the message must then be absent from the SMS session.
        press(fx(() -> nodes(popup(MyTrunksMenu.class).get(0), MyLabelButton.class).get(2)));
        Thread.sleep(300);
        assertFalse(sms.getMessages().stream().anyMatch(m -> "not this one".equals(m.getContent())));
    }

    /** Job 20: while the clipboard holds text, the input's menu offers Paste each time it opens. */
    @Test
    @Order(5)
    void pasteIsOfferedEachTimeTheInputMenuOpens() throws Exception {
        String paste = ClientSingleton.getInstance().getString("context_menu_past");
        // The clipboard is given plain text inside fx(...) before the menu opens.
        fx(() -> Clipboard.getSystemClipboard().setContent(java.util.Map.of(DataFormat.PLAIN_TEXT, "copied")));
        // The menu is shown and hidden twice; Paste must be offered both times, not only on the
        // first opening.
        for (int opening = 1; opening <= 2; opening++) {
            assertTrue(fx(() -> {
                ContextMenu menu = area().getContextMenu();
                menu.show(area(), Side.BOTTOM, 0, 0);
                boolean offered = menu.getItems().stream().anyMatch(item -> paste.equals(item.getText()));
                menu.hide();
                return offered;
            }), "Paste on opening " + opening);
        }
    }
}
