/*
 * Helpers that drive the chat pane of the running program as a user would, and read back what it
 * shows. Node lookups walk the scene graphs of the shown windows on the FX thread. Actions that
 * may open a modal popup are posted with runLater and followed by an empty fx call, so the caller
 * goes on while the popup's nested loop runs. Several helpers wait for asynchronous state, such as
 * a chat announced by the server, a chat list rebuild or a picker filling up, and callers use them
 * before asserting on the chat. Messages can be read from the list the pane shows or from a
 * connector's own sessions.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.holders.viewerholders.HeaderViewHolder;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Drives the chat pane of the started program the way a user does: keys, presses, menus. */
final class ChatDriver {

    private ChatDriver() {
    }

    static ChatPaneWithFlowListController chat() {
        return get(mainView(), "chatPaneController");
    }

    static ClientConnector me() {
        return ClientSingleton.getInstance().getClientConnector().get();
    }

    /** All nodes of the type under the root (the root included). */
    static <T> List<T> nodes(Node root, Class<T> type) {
        // Depth-first, parents before their children; the live node tree is read, so it is called
        // on the FX thread, as shown and popup do.
        List<T> res = new ArrayList<>();
        if (type.isInstance(root))
            res.add(type.cast(root));
        if (root instanceof Parent)
            for (Node n : ((Parent) root).getChildrenUnmodifiable())
                res.addAll(nodes(n, type));
        return res;
    }

    /** Nodes of the type in every shown window. */
    static <T> List<T> shown(Class<T> type) {
        return fx(() -> {
            List<T> res = new ArrayList<>();
            // A copy of the window list is walked, since windows may open or close meanwhile.
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w.isShowing() && w.getScene() != null)
                    res.addAll(nodes(w.getScene().getRoot(), type));
            return res;
        });
    }

    /** The shortcut as the main scene's accelerators run it. */
    static void shortcut(KeyCode key) {
        // posted, not waited for: the popups it opens wait in a nested event loop
        javafx.application.Platform.runLater(() ->
                model().getParentWindow().getScene().getAccelerators().get(new KeyCodeCombination(key, KeyCombination.CONTROL_DOWN)).run());
    }

    static void click(Node node) {
        fx(() -> {
            // A single synthesized primary click, fired and waited for; pressOpening is for a
            // press that opens a popup.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** A press that opens a popup waiting in a nested event loop: posted, then the queue is flushed. */
    static void pressOpening(Node node) {
        javafx.application.Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        fx(() -> null);
    }

    /** Picks a contact by name in the shown contact picker. */
    static void pick(String name) throws Exception {
        // Contacts are matched by their toString, and the wait covers the picker filling in
        // asynchronously.
        waitUntil("picker lists " + name, () -> popup(ContactInfoPane.class).stream()
                .anyMatch(p -> p.getContactInfo() != null && name.equals(p.getContactInfo().toString())));
        click(popup(ContactInfoPane.class).stream().filter(p -> p.getContactInfo() != null && name.equals(p.getContactInfo().toString())).findFirst().get());
    }

    /** Types into the search field of the shown contact picker (a popup, not the main window). */
    static void search(String text) throws Exception {
        waitUntil("picker shown", () -> !popup(TextFieldWithSearch.class).isEmpty());
        fx(() -> {
            popup(TextFieldWithSearch.class).get(0).setText(text);
            return null;
        });
    }

    /** Nodes of the type in shown windows other than the main one. */
    static <T> List<T> popup(Class<T> type) {
        return fx(() -> {
            List<T> res = new ArrayList<>();
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w.isShowing() && w.getScene() != null && w != model().getParentWindow())
                    res.addAll(nodes(w.getScene().getRoot(), type));
            return res;
        });
    }

    /** Ctrl+N, the contact picked: the chat with that contact shown. */
    static SessionInfo openChat(String name) throws Exception {
        if (chat() != null && chat().getSessionInfo() != null && name.equals(chat().getSessionInfo().toString()))
            return chat().getSessionInfo(); // a pick of the chat already shown would only reopen it later, over the next test's chat
        shortcut(KeyCode.N);
        pick(name);
        // The chat counts as shown only once its session's toString equals the picked name.
        waitUntil("chat with " + name + " shown", () -> chat().getSessionInfo() != null && name.equals(chat().getSessionInfo().toString()));
        return chat().getSessionInfo();
    }

    /** A chat new to the server is opened again when the server announces it; this waits for that. */
    static void announced() throws Exception {
        // An empty last action is taken to mean the announcement has been handled.
        waitUntil("new chat announced", () -> "".equals(ClientSingleton.getInstance().getLastAction()));
        fx(() -> null);
    }

    /** Opens the chat as a click on its cell does. */
    static void show(SessionInfo session) throws Exception {
        fx(() -> {
            // Sends the same OPEN_SESSION notification a cell click sends, with the session under
            // the key sessionInfo.
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, Map.of("sessionInfo", session));
            return null;
        });
        // Compared by identity: the chat must hold this exact SessionInfo object.
        waitUntil("chat shown", () -> chat().getSessionInfo() == session);
    }

    /**
     * A chat new to the server after a pick in a contact picker: the program opens it by itself when the server
     * announces it and selects it again 200 ms later; once that is over, it is opened as a click on its cell does.
     */
    static void showAnnounced(SessionInfo session) throws Exception {
        announced();
        // 400 ms outlasts the program's own reselection 200 ms after the announcement, so show
        // runs last.
        Thread.sleep(400);
        show(session);
    }

    /** Waits until the chat list is not being rebuilt (updates that come during a rebuild are left to it). */
    static void settled() throws Exception {
        // Checked twice with a pause between, so a rebuild that starts just after the first check
        // is also waited out.
        waitUntil("chat list settled", () -> !(Boolean) get(chat(), "isRefreshingList"));
        Thread.sleep(300);
        waitUntil("chat list settled", () -> !(Boolean) get(chat(), "isRefreshingList"));
    }

    static MyStyledTextArea area() {
        return get(chat(), "myStyledTextArea");
    }

    /** Types the text into the message area. */
    static void type(String text) {
        fx(() -> {
            area().requestFocus();
            // appendText adds to any text already in the area rather than replacing it.
            area().appendText(text);
            return null;
        });
    }

    /** A key press; posted, then the queue is flushed (a popup it opens may wait in a nested loop). */
    static void key(Node node, KeyCode code) {
        // Only a KEY_PRESSED event, with empty character and text and no modifier keys.
        javafx.application.Platform.runLater(() -> node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
        fx(() -> null);
    }

    /** Types the text and presses Enter. */
    static void send(String text) {
        type(text);
        key(area(), KeyCode.ENTER);
    }

    /** Messages shown in the chat list now. */
    static List<MessageInfo> listed() {
        // Copied on the FX thread, so callers can read it while the list changes.
        return fx(() -> new ArrayList<MessageInfo>(get(chat(), "messageInfos")));
    }

    static List<String> listedContents() {
        return listed().stream().map(MessageInfo::getContent).collect(Collectors.toList());
    }

    /** The header of a shown message cell. */
    static HeaderViewHolder header(String messageId) {
        // Matches by the message id read from each header's messageInfo; null when that cell is
        // not in any shown window.
        return shown(HeaderViewHolder.class).stream()
                .filter(h -> messageId.equals(((MessageInfo) get(h, "messageInfo")).getId())).findFirst().orElse(null);
    }

    /** The texts of a header's message menu. */
    static List<String> menu(HeaderViewHolder h) {
        // Item texts in menu order.
        return fx(() -> ((ContextMenuImageButton) get(h, "fx_ivMenu")).getMyContextMenu().getItems().stream()
                .map(MenuItem::getText).collect(Collectors.toList()));
    }

    /** Fires the item of a message menu named by its string key. */
    static void menu(HeaderViewHolder h, String key) {
        // The key is turned into text with getString, so the item is matched in the program's
        // language.
        fireItem(((ContextMenuImageButton) get(h, "fx_ivMenu")).getMyContextMenu(), ClientSingleton.getInstance().getString(key));
    }

    /** Fires the menu item; posted, then the queue is flushed (a popup it opens may wait in a nested loop). */
    static void fireItem(ContextMenu menu, String text) {
        // Throws an AssertionError listing the menu's items when no item has the text.
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + text + " in " + menu.getItems())));
        javafx.application.Platform.runLater(item::fire);
        fx(() -> null);
    }

    /** The last message of the session with the content, as the connector holds it. */
    static MessageInfo find(ClientConnector cc, String content) {
        List<MessageInfo> found = new ArrayList<>();
        // Walks every session's messages, copying each list first; the last match in iteration
        // order is returned, or null when there is none.
        cc.getSessionInfos().forEachRemaining(s -> new ArrayList<>(s.getMessages()).stream()
                .filter(m -> content.equals(m.getContent())).forEach(found::add));
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
