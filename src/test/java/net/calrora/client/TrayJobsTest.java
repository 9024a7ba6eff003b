/*
 * Signs in through the real login scene, then watches the main window's icon list. It first
 * expects the app icon, then only the new-message icon once a second user's connector sends a
 * message, then the app icon again when the close button is pressed. The same press hides the
 * window, and ClientSingleton.showWindow must show it again with the user still registered. It
 * runs on the program launched by AppTestSupport.start, which is shared with the other tests in
 * the JVM.
 */
package net.calrora.client;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.image.Image;
import javafx.stage.Stage;
import org.junit.jupiter.api.*;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.mainview.MainViewSceneController;
import smile.cti.client.ClientConnector;

/**
 * Job 90 on Linux: the window's taskbar icon set at start (UserClient.setTrayIcon) and switched to
 * the new-message icon while something is unread; the window the close button hides comes back
 * through ClientSingleton.showWindow, which the tray's Open item and click call.
 */
class TrayJobsTest {

    private static List<String> icons(Stage window) {
        // Keeps the part of each icon URL after the last "/png/"; for example,
        // .../png/taskbar/logo_tray_mac.png gives taskbar/logo_tray_mac.png.
        return fx(() -> window.getIcons().stream().map(Image::getUrl).map(url -> url.substring(url.lastIndexOf("/png/") + 5))
                .collect(Collectors.toList()));
    }

    @Test
    void taskbarIconShowsUnreadMessagesAndTheHiddenWindowComesBack() throws Exception {
        start();
        signIn("alice", "alice123");
        MainViewSceneController main = waitForMainView();
        // The icon names asserted below belong to the Linux branch, so the test requires that OS.
        assertEquals(ClientUtil.OS.LINUX, ClientUtil.getOS());
        Stage window = model().getParentWindow();
        // Uses contains, since the start-up list may hold more than this icon. The later checks
        // use equals, so the new icon must replace the whole list.
        waitUntil("the app icon", () -> icons(window).contains("taskbar/logo_tray_mac.png"));

        ClientConnector bob = secondConnector("bob", "bob123");
        // The second user messages the first user's session, which leaves something unread in the
        // program.
        bob.sendMessage("are you there?", bob.getSession(bob.getContact("alice")));
        waitUntil("the new-message icon", () -> icons(window).equals(List.of("taskbar/notification_mac.png")));

        ImageButton close = get(main, "fx_CloseButton");
        press(close);
        // The icon reset is checked before waiting for the hide, because it must follow the press
        // at once.
        waitUntil("the icon reset at once", () -> icons(window).equals(List.of("taskbar/logo_tray_mac.png")));
        waitUntil("the window hidden", () -> !fx(window::isShowing));
        ClientSingleton.getInstance().showWindow();
        waitUntil("the window shown again", () -> fx(window::isShowing));
        assertTrue(ClientSingleton.getInstance().isRegistered());
    }
}
