/*
 * Covers the toast popup for messages and device events, its quick-reply row, the unread badge on
 * the window icon, and avatars in toasts. Toasts are found by reading Notification's private
 * static singleton, casting its children to NotificationPane, and matching the text from their
 * labels and text areas. Alice is the signed-in app, and bob is a second connector that sends
 * messages and takes calls. @Order runs the tests in sequence because each leaves state the next
 * one expects, such as closed toasts, the same chat with bob, and alice back online.
 */
package net.calrora.client.views.notification;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 80, 81, 84: message, device and desk-phone toasts with quick reply, the unread badge, avatars. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationJobsTest {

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

    private static Notification notification() throws Exception {
        // The static field is read by reflection. It is null until the popup exists, and panes
        // turns that into an empty list so waits can poll before any toast exists.
        Field f = Notification.class.getDeclaredField("singleton");
        f.setAccessible(true);
        return (Notification) f.get(null);
    }

    private static List<NotificationPane> panes() {
        return fx(() -> {
            Notification n = notification();
            return n == null ? List.<NotificationPane>of() : n.getChildren().stream().map(c -> (NotificationPane) c).collect(Collectors.toList());
        });
    }

    private static NotificationPane paneFor(String text) {
        // The match is on the exact message content, so device toasts, which carry no MessageInfo,
        // are never returned; null means no such toast is showing now.
        return panes().stream().filter(p -> p.getMessageInfo() != null && text.equals(p.getMessageInfo().getContent())).findAny().orElse(null);
    }

    /** Texts shown in a pane's labels and text areas. */
    private static String shown(NotificationPane pane) {
        // lookupAll("*") walks the pane and its descendants. Nodes other than MyLabel and
        // MyStyledTextArea give null and are dropped, and the texts are joined with | so a
        // contains check can match any one of them.
        return fx(() -> pane.lookupAll("*").stream().map(n -> n instanceof MyLabel ? ((MyLabel) n).getText()
                : n instanceof MyStyledTextArea ? ((MyStyledTextArea) n).getText() : null)
                .filter(t -> t != null).collect(Collectors.joining("|")));
    }

    private static SessionInfo bobChat() {
        // This is bob's side of the chat with alice, used both for bob's sends and for counting
        // what bob has received.
        return bob.getSession(bob.getContact("alice"));
    }

    @Test
    @Order(1)
    void messagesShowToastsAndQuickReplyAnswersAndMarksRead() throws Exception {
        bob.sendMessage("first from bob", bobChat());
        bob.sendMessage("second from bob", bobChat());
        // Both messages go to the same chat, and both toasts must exist at the same time before
        // the second one is examined.
        waitUntil("two toasts", () -> paneFor("first from bob") != null && paneFor("second from bob") != null);
        NotificationPane pane = paneFor("second from bob");
        String texts = shown(pane);
        // The toast must show bob's display name, not the user id bob.
        assertTrue(texts.contains("Bob Baker") && texts.contains("second from bob"), texts);
        assertTrue(texts.contains(ClientSingleton.getInstance().getString("personal_message")), texts);
        assertTrue(texts.contains(ClientSingleton.getInstance().getString("reply")), texts);

        // the reply row under the toast: Enter on an empty field sends nothing, then a text goes to bob
        HBox replyArrow = get(pane, "replyArrowBox");
        fx(() -> {
            // Pressing the arrow box opens the reply row. The field is created only then, which is
            // why the test waits for replySyledTextArea.
            replyArrow.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitUntil("reply field", () -> get(pane, "replySyledTextArea") != null);
        MyStyledTextArea field = get(pane, "replySyledTextArea");
        fx(() -> { // the user clicks into the field
            // The toast window gets focus before the field, as a click into it would give; the
            // wait below confirms that the field's focus took.
            field.getScene().getWindow().requestFocus();
            field.requestFocus();
            return null;
        });
        waitUntil("field focused", () -> fx(field::isFocused));
        // The count is taken before Enter, so an empty reply that was sent would show up as one
        // more message in bob's chat; the sleep gives it time to arrive.
        int before = bobChat().getMessages().size();
        enter(field);
        Thread.sleep(500);
        assertEquals(before, bobChat().getMessages().size(), "an empty reply is not sent");
        fx(() -> {
            field.replaceText("quick answer");
            return null;
        });
        enter(field);
        waitUntil("bob gets the answer", () -> bobChat().getMessages().stream().anyMatch(m -> "quick answer".equals(m.getContent())));
        // A reply also marks bob's message as read. The test expects status 4 on it, and after
        // that the answered toast must go away.
        waitUntil("bob's messages read by alice", () -> bobChat().getMessages().stream()
                .filter(m -> "second from bob".equals(m.getContent())).allMatch(m -> m.getStatus() == 4));
        waitUntil("the answered toast closes", () -> paneFor("second from bob") == null);
    }

    private static void enter(Node node) {
        fx(() -> {
            // The Enter press carries no modifiers and is fired straight at the node on the FX
            // thread.
            node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }

    private static boolean toast(String text) {
        // The text can match anywhere in any pane's joined texts, which is how toasts without a
        // MessageInfo, such as device toasts, are found.
        return panes().stream().anyMatch(p -> shown(p).contains(text));
    }

    private static String text(String key) {
        // Expected texts come from the running app's own strings, so they follow its language.
        return ClientSingleton.getInstance().getString(key);
    }

    /** The desk-phone row's title, null while there is no row. */
    private static String deskPhoneRow() {
        // The assistant-line box holds the desk-phone row as its first child, and the row's title
        // is read from its private lbContactTitle label.
        return fx(() -> main.fx_vbAssistantLine.getChildren().isEmpty() ? null
                : ((Label) get(main.fx_vbAssistantLine.getChildren().get(0), "lbContactTitle")).getText());
    }

    /** Clicks an entry of the menu tab's state menu. */
    private static void pickState(String name) throws Exception {
        // The state menu lives on tab 0, the menu tab. Its controller is waited for because it is
        // used only after the tab has been shown.
        press(main.fx_imgTabMenu);
        waitUntil("menu tab", () -> main.getCurrentTab() == 0 && get(main, "tabTabMenuController") != null);
        // The path runs through private fields: the menu tab's controller, its state control, that
        // control's context menu, and the box holding the items. The item is the Label whose text
        // equals the name.
        Parent items = get(get(get(get(main, "tabTabMenuController"), "fx_cbState"), "myContextMenu"), "itemsBox");
        Node item = fx(() -> items.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Label && name.equals(((Label) n).getText())).findFirst().orElseThrow());
        fx(() -> {
            item.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    @Test
    @Order(2)
    void deviceAndDeskPhoneToasts() throws Exception {
        // Toasts from the first test must all be gone and the popup hidden, so the device toasts
        // below are the only ones and the popup shows because of them.
        waitUntil("earlier toasts closed", () -> panes().isEmpty() && !fx(() -> notification().isShowing()));
        // a headset plugged in, as the phone device reports it to the connector's listener
        ClientListenersModel listeners = get(ClientSingleton.getInstance(), "clientListenersModel");
        // deviceEvent is called directly on a listener, and the expected toast text is the device
        // name followed by the localised "added" text.
        listeners.initClientListener().deviceEvent(Constants.PHONE_DEVICE_ADDED, "USB Headset");
        waitUntil("device toast", () -> toast("USB Headset " + text("audio_device_was_added")));
        // a desk phone's long name is cut to 30 characters
        listeners.initClientListener().deviceEvent(Constants.ASSISTANT_STATUS_REGISTERED, "Desk phone in the second floor meeting room");
        waitUntil("cut name", () -> toast("Desk phone in the second floor... " + text("audio_device_was_added")));

        // picking the desk phone in the state menu registers it; both toasts at once: the popup shows them
        String desk = alice.getSIPDevice();
        pickState(desk);
        waitUntil("desk phone toast", () -> toast(desk + " " + text("audio_device_was_added")));
        waitUntil("popup shown", () -> fx(() -> notification().isShowing()));

        // a call placed now goes through the desk phone: its row while connecting, then the connected toast
        AudioCaller.makeCall("102", false);
        waitUntil("connecting row", () -> (text("connecting_via") + " " + desk).equals(deskPhoneRow())
                && fx(() -> main.fx_vbAssistantLine.lookup("#hbAnswerCall")) == null);
        LineInfo bobLine = bob.getLines().get(0);
        // Bob answers only after his first line reaches state 2.
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        bob.answerCall(bobLine, false);
        waitUntil("connected toast", () -> toast(text("assistant_state_connected")));
        assertTrue(alice.getLines().stream().allMatch(l -> l.getState() == 0), "the call is on the desk phone");
        // its end closes the toast (well before the toast's own 8 s)
        long ended = System.currentTimeMillis();
        bob.dropCall(bobLine);
        waitUntil("toast closed", () -> !toast(text("assistant_state_connected")));
        assertTrue(System.currentTimeMillis() - ended < 5000);

        // bob declines the next: no answer, and the row goes
        AudioCaller.makeCall("102", false);
        // The row must exist while bob rings. After bob drops without answering, the no-answer
        // toast must appear and the row must be gone.
        waitUntil("bob rings", () -> bobLine.getState() == 2 && deskPhoneRow() != null);
        bob.dropCall(bobLine);
        waitUntil("no answer", () -> toast(text("assistant_state_no_answered")) && deskPhoneRow() == null);

        // back to Online: the desk phone is removed
        pickState(text("state_online"));
        waitUntil("removed toast", () -> toast(desk + " " + text("audio_device_was_removed")));
    }

    @Test
    @Order(3)
    void typingDoNotDisturbAndBusyRules() throws Exception {
        // typing never notifies; a chat marked "do not disturb" stays silent
        int count = panes().size();
        // An empty message sent with 14 is the kind this test expects never to notify.
        bob.sendMessage("", bobChat(), 14, null);
        SessionInfo chat = ClientSingleton.getInstance().getExistSessionInfoByUserId("bob");
        // The nodisturb property is set on alice's session with bob. It is set back to false
        // afterwards, so later tests get toasts from this chat again.
        chat.setProperty("nodisturb", true);
        bob.sendMessage("while muted", bobChat());
        // The test waits until the message is in alice's chat before checking for silence, and the
        // sleep then gives a toast time to appear.
        waitUntil("message arrived", () -> chat.getMessages().stream().anyMatch(m -> "while muted".equals(m.getContent())));
        Thread.sleep(500);
        assertNull(paneFor("while muted"));
        chat.setProperty("nodisturb", false);

        // while alice is busy (state 3) no toast is made
        alice.setState(3, "");
        waitUntil("alice busy", () -> alice.getUserInfo(false).getState() == 3);
        bob.sendMessage("while busy", bobChat());
        waitUntil("message arrived", () -> chat.getMessages().stream().anyMatch(m -> "while busy".equals(m.getContent())));
        Thread.sleep(500);
        assertNull(paneFor("while busy"));
        // Alice is set back to state 1, and the wait confirms it before the count check and the
        // next test.
        alice.setState(1, "");
        waitUntil("alice online", () -> alice.getUserInfo(false).getState() == 1);
        assertTrue(panes().size() <= count, "no new toast");
    }

    @Test
    @Order(4)
    void unreadMessagesPutTheBadgeOnTheWindowIcon() throws Exception {
        // Both icons come from the app's resources. With nothing unread, the window must show
        // exactly the plain icon; while something is unread, the icons must include the badge.
        Image badge = ClientSingleton.getInstance().getImageFromResources("taskbar/notification_mac.png").get();
        Image plain = ClientSingleton.getInstance().getImageFromResources("taskbar/logo_tray_mac.png").get();
        SessionInfo chat = ClientSingleton.getInstance().getExistSessionInfoByUserId("bob");
        // sendRead first clears anything left unread by earlier tests, so the test starts from a
        // known state.
        alice.sendRead(chat);
        waitUntil("no badge while all is read", () -> fx(() -> model().getParentWindow().getIcons().equals(List.of(plain))));
        bob.sendMessage("unread one", bobChat());
        bob.sendMessage("unread two", bobChat());
        waitUntil("badge on", () -> fx(() -> model().getParentWindow().getIcons().contains(badge)));
        alice.sendRead(chat);
        waitUntil("badge off once all is read", () -> fx(() -> model().getParentWindow().getIcons().equals(List.of(plain))));
    }

    /**
     * This returns null both for a missing file and for a read failure, so the comparison below
     * keeps waiting instead of throwing.
     */
    private static byte[] bytes(File f) {
        try {
            return f == null ? null : Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    @Order(5)
    void avatarSetByBobIsLoadedFromTheServerIntoTheToast() throws Exception {
        // A blank 16 by 16 RGB image written as PNG to a temp file gives bob a real picture to
        // upload.
        File png = File.createTempFile("bob", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        bob.setAvatar(bob.getUserInfo(false), png);
        waitUntil("alice knows bob has a picture", () -> alice.getContact("bob").hasAvatar());
        byte[] picture = Files.readAllBytes(png.toPath());
        // The uploaded bytes are compared with the file that alice's connector returns for bob, so
        // the wait passes only once the same picture has come back from the server.
        waitUntil("bob's picture loaded", () -> java.util.Arrays.equals(picture, bytes(alice.getAvatar(alice.getContact("bob")))));

        bob.sendMessage("with picture", bobChat());
        waitUntil("toast", () -> paneFor("with picture") != null);
        NotificationPane pane = paneFor("with picture");
        // The picture counts as shown when some ImageView whose grandparent is an AvatarPane holds
        // an image.
        waitUntil("the toast shows bob's picture", () -> fx(() -> pane.lookupAll("*").stream()
                .anyMatch(n -> n instanceof ImageView && n.getParent() != null && n.getParent().getParent() instanceof AvatarPane
                        && ((ImageView) n).getImage() != null)));

        // a contact without a picture keeps its initials and loads nothing
        assertNull(alice.getAvatar(alice.getContact("carol")));
    }
}
