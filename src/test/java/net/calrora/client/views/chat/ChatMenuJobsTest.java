/*
 * Exercises the chat message menu, forwarding through the contact picker, stars and the chat
 * header's filters, with the program signed in and three helper connectors. The ordered tests
 * build on each other: the link message from the first, the report file from the second and the
 * forwarded minutes from the third are the very messages that the filter test expects to see.
 * shownHeader waits until a message with the given text exists and its header cell is built, then
 * hands that cell to menu(...), which either lists the item texts or picks an item by key.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.chat.ChatDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.holders.viewerholders.HeaderViewHolder;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 26-29: the message menu, forwarding, stars and the chat filters; Alice in the program, Bob, Carol and Dave on connectors. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatMenuJobsTest {

    /**
     * bob writes into the chat; carol and dave only receive the forwarded copies.
     */
    private static ClientConnector bob, carol, dave;
    private static SessionInfo bobChat;

    @BeforeAll
    static void openChatWithBob() throws Exception {
        start();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        dave = secondConnector("dave", "dave123");
        signIn("alice", "alice123");
        waitForMainView();
        openChat("Bob Baker");
        announced();
        // bob's side of the same chat, used to send into it and to check what bob received or
        // lost.
        bobChat = bob.getSession(bob.getContact("alice"));
    }

    /**
     * Finds the message twice, once in the wait and once after it; the text has to be unique for
     * the right cell to come back.
     */
    private static HeaderViewHolder shownHeader(String content) throws Exception {
        waitUntil("cell of " + content, () -> find(me(), content) != null && header(find(me(), content).getId()) != null);
        return header(find(me(), content).getId());
    }

    /**
     * Read inside fx(...) on each call, so it returns what the last menu action put on the system
     * clipboard.
     */
    private static String clipboard() {
        return fx(() -> Clipboard.getSystemClipboard().getString());
    }

    /**
     * Menu items are compared by their localized text, so every key is turned into the string the
     * menus show.
     */
    private static String s(String key) {
        return ClientSingleton.getInstance().getString(key);
    }

    /** Job 26: copy and copy link put the text and the link on the clipboard; delete removes an own message on both sides, and Bob's message offers no delete. */
    @Test
    @Order(1)
    void messageMenuCopiesAndDeletes() throws Exception {
        bob.sendMessage("the plan is at https://docs.example.test/plan", bobChat);
        HeaderViewHolder link = shownHeader("the plan is at https://docs.example.test/plan");
        // The delete item is looked up by its translated text in the menu of the other user's
        // message.
        assertFalse(menu(link).contains(s("message_menu_delete")), "Bob's message can't be deleted by Alice");
        menu(link, "message_menu_link");
        // The link item copies only the URL found inside the text.
        assertEquals("https://docs.example.test/plan", clipboard());
        menu(link, "message_menu_copy");
        // Copy puts the sender's display name in brackets, then " : ", then the content in double
        // quotes.
        assertEquals("[Bob Baker] : \"the plan is at https://docs.example.test/plan\"", clipboard());

        send("typo mesage");
        HeaderViewHolder mine = shownHeader("typo mesage");
        MessageInfo typo = find(me(), "typo mesage");
        // Waits until bob holds the same id before deleting, so the later "gone at bob" proves the
        // deletion rather than a message that never arrived.
        waitUntil("bob has it", () -> bobChat.getMessages().stream().anyMatch(m -> m.getId().equals(typo.getId())));
        // A message without a URL gets no link item.
        assertFalse(menu(mine).contains(s("message_menu_link")), "no link item without a link");
        menu(mine, "message_menu_delete");
        // Alice's list is checked by content and bob's by id; both must lose the message.
        waitUntil("gone at alice", () -> !listedContents().contains("typo mesage"));
        waitUntil("gone at bob", () -> bobChat.getMessages().stream().noneMatch(m -> m.getId().equals(typo.getId())));
    }

    /** Job 26: a file message's menu offers open, save and share instead of copy and edit. */
    @Test
    @Order(2)
    void fileMenuOffersOpenAndSave() throws Exception {
        File report = File.createTempFile("report", ".txt");
        Files.writeString(report.toPath(), "q3 numbers");
        bob.sendFile(report, bobChat, 0);
        HeaderViewHolder h = shownHeader(report.getName());
        // The menu for a file message is built only once the file cell is ready, so it is awaited
        // before comparing.
        waitUntil("menu built", () -> !menu(h).isEmpty());
        // The exact list and its order are asserted, so a copy or edit item appearing would fail
        // the test.
        assertEquals(List.of(s("message_menu_open"), s("message_menu_save"), s("message_menu_share")), menu(h));
    }

    /** Job 27: "share" opens the picker; the share button with no pick sends nothing; Carol and Dave, picked, both get the message. */
    @Test
    @Order(3)
    void messageIsForwardedToPickedContacts() throws Exception {
        send("minutes: ship on friday");
        HeaderViewHolder h = shownHeader("minutes: ship on friday");
        menu(h, "message_menu_share");
        // Pressing share with nothing picked must close the picker; the wait on a null button
        // proves that it closed.
        press(shareButton());
        waitUntil("picker closed", () -> shareButton() == null);
        menu(h, "message_menu_share");
        pick("Carol Clark");
        pick("Dave Dorsey");
        press(shareButton());
        waitUntil("carol gets it", () -> find(carol, "minutes: ship on friday") != null);
        waitUntil("dave gets it", () -> find(dave, "minutes: ship on friday") != null);
        List<MessageInfo> got = new ArrayList<>();
        // Collects every copy of the text across all of carol's sessions; exactly one shows that
        // the empty share sent nothing.
        carol.getSessionInfos().forEachRemaining(x -> x.getMessages().stream().filter(m -> "minutes: ship on friday".equals(m.getContent())).forEach(got::add));
        assertEquals(1, got.size(), "sent once: the empty share sent nothing");
    }

    private static MyLabelButton shareButton() {
        // Returns null when no popup holds a button labelled with the share text, which is how the
        // picker's closing is detected.
        return popup(MyLabelButton.class).stream().filter(b -> s("message_menu_share").equals(b.getButtonLabelText())).findFirst().orElse(null);
    }

    /** Job 28 and 29: a star marks the message; the starred, links and files filters and a text search show only their messages. */
    @Test
    @Order(4)
    void starAndFiltersShowTheirMessages() throws Exception {
        bob.sendMessage("remember the keys", bobChat);
        HeaderViewHolder h = shownHeader("remember the keys");
        MessageInfo keys = find(me(), "remember the keys");
        press(get(h, "fx_ivStar"));
        // Bit 1 of the message code is the one this test waits on for the star, and on its
        // clearing at the end.
        waitUntil("starred", () -> (keys.getCode() & 1) == 1);

        // The filter bar is reached through the header's context menu: open it, click the filter
        // item, and wait for the menu to hide before using the filter controls.
        net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton menu = get(chat(), "fx_ivTopMenu");
        clickOnScreen(menu);
        waitUntil("the header menu shown", () -> fx(() -> menu.getMyContextMenu().isShowing()));
        clickOnScreen(fx(() -> menu.getMyContextMenu().getItems().stream().filter(i -> s("filter").equals(i.getText())).findFirst().get().getStyleableNode()));
        waitUntil("the header menu hidden", () -> fx(() -> !menu.getMyContextMenu().isShowing()));
        // The star filter is clicked on screen while the other filters are pressed; each filter
        // replaces the previous one instead of narrowing it further.
        clickOnScreen(get(chat(), "fx_FilterStar"));
        waitUntil("only the starred one", () -> texts().equals(List.of("remember the keys")));
        press(get(chat(), "fx_FilterLinks"));
        waitUntil("only the link", () -> texts().equals(List.of("the plan is at https://docs.example.test/plan")));
        press(get(chat(), "fx_FilterFiles"));
        // createTempFile adds characters after the prefix, so only the start of the file name is
        // known.
        waitUntil("only files", () -> texts().size() == 1 && texts().get(0).startsWith("report"));
        // The search field's setText is found by reflection and called with "FRIDAY"; matching the
        // lower-case message shows that the search ignores case.
        fx(() -> {
            get(chat(), "fx_FilterSearch").getClass().getMethod("setText", String.class).invoke(get(chat(), "fx_FilterSearch"), "FRIDAY");
            return null;
        });
        // The search is applied on Enter, not while typing.
        key(get(chat(), "fx_FilterSearch"), KeyCode.ENTER);
        waitUntil("only the match", () -> texts().equals(List.of("minutes: ship on friday")));
        press(get(chat(), "fx_FilterAll"));
        waitUntil("all again", () -> texts().contains("remember the keys") && texts().contains("minutes: ship on friday"));

        // the star again takes it off
        press(get(shownHeader("remember the keys"), "fx_ivStar"));
        // The header is looked up again because the filters rebuilt the list and the earlier cell
        // may no longer be the shown one.
        waitUntil("unstarred", () -> (keys.getCode() & 1) == 0);
    }

    /** Message texts listed now (date rows left out). */
    private static List<String> texts() {
        // Skips rows with a null id or null content and date rows, which are recognised by their
        // simple class name, keeping the list order.
        List<String> res = new ArrayList<>();
        for (MessageInfo m : listed())
            if (m.getId() != null && m.getContent() != null && !(m.getClass().getSimpleName().equals("MessageInfoDate")))
                res.add(m.getContent());
        return res;
    }
}
