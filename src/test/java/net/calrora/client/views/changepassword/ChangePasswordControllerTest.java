/*
 * Drives the change-password popup, opened from the menu tab while alice is signed in. One test
 * saves a new password and checks it against both the server and the connector's saved property.
 * The other checks that a mismatched confirmation and a wrong old password are both refused.
 * Clicks are posted without waiting, because a refusal alert holds the FX thread, so each outcome
 * is seen by polling the shown windows.
 */
package net.calrora.client.views.changepassword;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.MyAlert;

/** Job 79: the change-password popup opened from the menu tab of the running program. */
class ChangePasswordControllerTest {

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        waitForMainView();
    }

    @Test
    void theNewPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        Parent popup = openChangePassword();
        fill(popup, "alice123", "alice456", "alice456");
        click(popup.lookup("#fx_btnSave"));
        waitUntil("popup closed", () -> shownRootWith("#fx_btnSave") == null);
        // Retried until a fresh connector signs in with the new password, since the change takes
        // effect on the server asynchronously.
        waitUntil("new password accepted", () -> {
            try {
                secondConnector("alice", "alice456");
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The old password must now be refused, with 403 in the message.
        Exception refused = assertThrows(Exception.class, () -> secondConnector("alice", "alice123"));
        assertTrue(refused.getMessage().contains("403"));
        // a restarted program signs in with the password it saved
        assertArrayEquals("alice456".toCharArray(), (char[]) ClientSingleton.getInstance().getClientConnector().get().getProperty("password"));
    }

    @Test
    void aMismatchedConfirmationOrAWrongOldPasswordIsRefused() throws Exception {
        Parent popup = openChangePassword();
        // The confirmation differs from the new password, so the alert must show exactly the
        // cp_prompt_conf_error string, and the popup stays open.
        fill(popup, "alice123", "one", "two");
        click(popup.lookup("#fx_btnSave"));
        waitUntil("alert shown", () -> shownAlertText() != null);
        assertEquals(ClientSingleton.getInstance().getString("cp_prompt_conf_error"), shownAlertText());
        assertNotNull(shownRootWith("#fx_btnSave"), "the popup stays open");
        closeAlert();

        // The confirmation matches but the old password is wrong, so the refusal comes from the
        // server and carries 403.
        fill(popup, "not-mine", "three", "three");
        click(popup.lookup("#fx_btnSave"));
        waitUntil("server's refusal shown", () -> shownAlertText() != null);
        assertTrue(shownAlertText().contains("403"));
        closeAlert();
        // The saved password is used rather than alice123, so this check holds whether or not the
        // other test ran first.
        secondConnector("alice", currentPassword()); // unchanged
    }

    private static String currentPassword() {
        // The connector keeps the password as a char array; it is turned into a String to sign in
        // with.
        return new String((char[]) ClientSingleton.getInstance().getClientConnector().get().getProperty("password"));
    }

    private static Parent openChangePassword() throws Exception {
        openMenuItem("tab_menu_password");
        waitUntil("change password shown", () -> shownRootWith("#fx_btnSave") != null);
        Parent popup = shownRootWith("#fx_btnSave");
        // A window taller than 300 is taken to mean the popup has been given its size.
        assertTrue(fx(() -> popup.getScene().getWindow().getHeight() > 300), "popup has its size");
        return popup;
    }

    private static void fill(Parent popup, String old, String neu, String confirm) {
        fx(() -> {
            ((TextField) popup.lookup("#fx_etOldPass")).setText(old);
            ((TextField) popup.lookup("#fx_etNewPass")).setText(neu);
            ((TextField) popup.lookup("#fx_etConfirmPass")).setText(confirm);
            return null;
        });
    }

    private static void closeAlert() throws Exception {
        fx(() -> {
            // A copy of the window list is walked, since closing an alert changes the list.
            for (Window w : new java.util.ArrayList<>(Window.getWindows()))
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert)
                    ((MyAlert) w.getScene().getRoot()).close();
            return null;
        });
        waitUntil("alert closed", () -> shownAlertText() == null);
    }

    /** Not waited for: a refusal is shown in an alert that holds the FX thread until closed. */
    private static void click(Node node) {
        // A single primary-button click event, fired straight at the node instead of passing
        // through hit testing.
        Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }
}
