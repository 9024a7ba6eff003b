package net.calrora.client.views.notification;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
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
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Issue 17, jobs 80, 81, 84: message and device toasts with quick reply, the unread badge, avatars. */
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
        return panes().stream().filter(p -> p.getMessageInfo() != null && text.equals(p.getMessageInfo().getContent())).findAny().orElse(null);
    }

    /** Texts shown in a pane's labels and text areas. */
    private static String shown(NotificationPane pane) {
        return fx(() -> pane.lookupAll("*").stream().map(n -> n instanceof MyLabel ? ((MyLabel) n).getText()
                : n instanceof MyStyledTextArea ? ((MyStyledTextArea) n).getText() : null)
                .filter(t -> t != null).collect(Collectors.joining("|")));
    }

    private static SessionInfo bobChat() {
        return bob.getSession(bob.getContact("alice"));
    }

    @Test
    @Order(1)
    void messagesShowToastsAndQuickReplyAnswersAndMarksRead() throws Exception {
        bob.sendMessage("first from bob", bobChat());
        bob.sendMessage("second from bob", bobChat());
        waitUntil("two toasts", () -> paneFor("first from bob") != null && paneFor("second from bob") != null);
        NotificationPane pane = paneFor("second from bob");
        String texts = shown(pane);
        assertTrue(texts.contains("Bob Baker") && texts.contains("second from bob"), texts);
        assertTrue(texts.contains(ClientSingleton.getInstance().getString("personal_message")), texts);
        assertTrue(texts.contains(ClientSingleton.getInstance().getString("reply")), texts);

        // the reply row under the toast: Enter on an empty field sends nothing, then a text goes to bob
        HBox replyArrow = get(pane, "replyArrowBox");
        fx(() -> {
            replyArrow.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitUntil("reply field", () -> get(pane, "replySyledTextArea") != null);
        MyStyledTextArea field = get(pane, "replySyledTextArea");
        fx(() -> { // the user clicks into the field
            field.getScene().getWindow().requestFocus();
            field.requestFocus();
            return null;
        });
        waitUntil("field focused", () -> fx(field::isFocused));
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
        waitUntil("bob's messages read by alice", () -> bobChat().getMessages().stream()
                .filter(m -> "second from bob".equals(m.getContent())).allMatch(m -> m.getStatus() == 4));
        waitUntil("the answered toast closes", () -> paneFor("second from bob") == null);
    }

    private static void enter(Node node) {
        fx(() -> {
            node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }

    @Test
    @Order(2)
    void deviceTypingDoNotDisturbAndBusyRules() throws Exception {
        waitUntil("earlier toasts closed", () -> panes().isEmpty() && !fx(() -> notification().isShowing()));
        // a headset plugged in, as the device watcher reports it
        ClientSingleton.getInstance().doNotify(Constants.PHONE_DEVICE_ADDED, Map.of(Constants.DEVICE_INFO, "USB Headset"));
        waitUntil("device toast", () -> panes().stream().anyMatch(p -> shown(p).contains("USB Headset "
                + ClientSingleton.getInstance().getString("audio_device_was_added"))));

        // the desk phone (assistant) registering: a long name is cut to 30 characters
        ClientSingleton.getInstance().doNotify(Constants.ASSISTANT_STATUS_REGISTERED, Map.of(Constants.DEVICE_INFO, "Desk phone in the second floor meeting room"));
        waitUntil("assistant toast", () -> panes().stream().anyMatch(p -> shown(p).contains("Desk phone in the second floor... "
                + ClientSingleton.getInstance().getString("audio_device_was_added"))));
        // both came at once: the popup shows them (and is hidden again once they are closed)
        waitUntil("popup shown", () -> fx(() -> notification().isShowing()));

        // typing never notifies; a chat marked "do not disturb" stays silent
        int count = panes().size();
        bob.sendMessage("", bobChat(), 14, null);
        SessionInfo chat = ClientSingleton.getInstance().getExistSessionInfoByUserId("bob");
        chat.setProperty("nodisturb", true);
        bob.sendMessage("while muted", bobChat());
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
        alice.setState(1, "");
        waitUntil("alice online", () -> alice.getUserInfo(false).getState() == 1);
        assertTrue(panes().size() <= count, "no new toast");
    }

    @Test
    @Order(3)
    void unreadMessagesPutTheBadgeOnTheWindowIcon() throws Exception {
        Image badge = ClientSingleton.getInstance().getImageFromResources("taskbar/notification_mac.png").get();
        Image plain = ClientSingleton.getInstance().getImageFromResources("taskbar/logo_tray_mac.png").get();
        SessionInfo chat = ClientSingleton.getInstance().getExistSessionInfoByUserId("bob");
        alice.sendRead(chat);
        waitUntil("no badge while all is read", () -> fx(() -> model().getParentWindow().getIcons().equals(List.of(plain))));
        bob.sendMessage("unread one", bobChat());
        bob.sendMessage("unread two", bobChat());
        waitUntil("badge on", () -> fx(() -> model().getParentWindow().getIcons().contains(badge)));
        alice.sendRead(chat);
        waitUntil("badge off once all is read", () -> fx(() -> model().getParentWindow().getIcons().equals(List.of(plain))));
    }

    private static byte[] bytes(File f) {
        try {
            return f == null ? null : Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    @Order(4)
    void avatarSetByBobIsLoadedFromTheServerIntoTheToast() throws Exception {
        File png = File.createTempFile("bob", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        bob.setAvatar(bob.getUserInfo(false), png);
        waitUntil("alice knows bob has a picture", () -> alice.getContact("bob").hasAvatar());
        byte[] picture = Files.readAllBytes(png.toPath());
        waitUntil("bob's picture loaded", () -> java.util.Arrays.equals(picture, bytes(alice.getAvatar(alice.getContact("bob")))));

        bob.sendMessage("with picture", bobChat());
        waitUntil("toast", () -> paneFor("with picture") != null);
        NotificationPane pane = paneFor("with picture");
        waitUntil("the toast shows bob's picture", () -> fx(() -> pane.lookupAll("*").stream()
                .anyMatch(n -> n instanceof ImageView && n.getParent() != null && n.getParent().getParent() instanceof AvatarPane
                        && ((ImageView) n).getImage() != null)));

        // a contact without a picture keeps its initials and loads nothing
        assertNull(alice.getAvatar(alice.getContact("carol")));
    }
}
