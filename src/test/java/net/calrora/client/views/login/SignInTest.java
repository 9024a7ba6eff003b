/*
 * Drives the login scene end to end. A fresh settings folder is seeded with a saved login, an
 * empty password and "Remember me" off, and the program is started once. Ordered tests then check
 * the Remember-me box, a refused sign-in and a good one. All three share that one running program,
 * so order matters: the toggle test leaves the box unticked and the refusal leaves the login pane
 * showing. Only then does the last test tick the box and sign alice in.
 */
package net.calrora.client.views.login;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.model.MainViewModel;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** The login scene signs in against the server, or shows the server's refusal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    @BeforeAll
    static void startProgram() throws Exception {
        // started again after a sign-in with "Remember me" off: the login is kept without its password
        System.setProperty(ClientConnector.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("calrora-test").toString());
        ClientConnector saved = ClientConnector.getInstance(ClientSingleton.getInstance().getPackageName(), null);
        saved.setProperty("login", "carol");
        saved.setProperty("password", new char[0]);
        saved.setProperty("savepass", false);
        start();
    }

    /** Job 5: the box shows the saved choice, the fields stay empty; one click on the box, or on its label, turns it over once. */
    @Test
    @Order(0)
    void rememberMeBoxAndLabelEachToggleOnce() throws Exception {
        // Joining both fields' text lets one assert prove both are empty: the saved login "carol"
        // is not put back while savepass is false.
        assertEquals("", fx(() -> ((TextField) get(login(), "fx_etLogin")).getText() + ((TextField) get(login(), "fx_etPass")).getText()));
        assertTrue(rememberMeShown(false), "the box unticked");
        clickOnScreen(get(login(), "fx_imgRememberMe"));
        // Both the isSaveParams flag and the image must change, so a flag that flips without its
        // picture, or the reverse, keeps the wait going until it fails.
        waitUntil("the box ticked", () -> fx(() -> (boolean) get(login(), "isSaveParams")) && rememberMeShown(true));
        clickOnScreen(login().fx_lRememberMe);
        // Ending unticked after two clicks shows that each click turned the box over once; a click
        // that toggled twice would already have failed the wait above.
        waitUntil("the label unticked it", () -> !fx(() -> (boolean) get(login(), "isSaveParams")) && rememberMeShown(false));
    }

    /**
     * The box's state is read from the image URL's file name, ic_login_check_on.png or
     * ic_login_check_off.png, so a true result means the picture itself matches.
     */
    private static boolean rememberMeShown(boolean on) {
        return fx(() -> ((ImageView) get(login(), "fx_imgRememberMe")).getImage().getUrl())
                .endsWith(on ? "ic_login_check_on.png" : "ic_login_check_off.png");
    }

    @Test
    @Order(1)
    void wrongPasswordKeepsLoginAndShowsForbiddenAlert() throws Exception {
        signIn("alice", "not-her-password");
        String expected = ClientSingleton.getInstance().getString("connect_forbidden_warning");
        // The alert is compared with the program's own string for connect_forbidden_warning, so
        // the check does not depend on the text's language.
        waitUntil("forbidden alert", () -> expected.equals(shownAlertText()));
        assertTrue(fx(() -> login().fx_LoginPane.isVisible()), "login pane shown again");
        // The splash must be gone and no main view made, so a switch to the main window that
        // stopped half way still fails.
        assertFalse(fx(() -> login().fx_vbCenterPane.getChildren().contains(login().fx_Splash)), "splash removed");
        assertNull(mainView(), "no main view after a refused sign-in");
    }

    @Test
    @Order(2)
    void signInShowsMainViewAndContactsTabListsOtherUsers() throws Exception {
        // Ticking the box first is what makes the program keep the password; the two property
        // asserts below depend on this click.
        clickOnScreen(get(login(), "fx_imgRememberMe"));
        waitUntil("the box ticked", () -> rememberMeShown(true));
        signIn("alice", "alice123");
        MainViewSceneController main = waitForMainView();
        assertEquals("alice", ClientSingleton.getInstance().getClientConnector().get().getUserId());
        // the ticked box keeps login and password for the next start
        assertEquals("alice", ClientSingleton.getInstance().getStringProperty("login").orElseThrow());
        // The saved password is a char array, so String.valueOf turns it into text before it is
        // compared.
        assertEquals("alice123", String.valueOf(ClientSingleton.getInstance().getCharArrProperty("password").orElseThrow()));

        press(main.fx_imgTabContact); // the contacts tab button, the one lit while tab 1 (users) is shown
        // Waiting for the tab number to leave 3, its value before the press, ensures the contents
        // check below reads the newly shown list.
        waitUntil("another list shown", () -> main.getCurrentTab() != 3);
        try {
            waitUntil("bob, carol and dave in the contacts tab", () -> ids(shown(main)).containsAll(List.of("bob", "carol", "dave")));
        } catch (AssertionError e) {
            // On timeout every row is gathered, with header rows marked "header:", together with
            // the connector's own contacts. The failure message then tells an empty list apart
            // from one that lacks these users.
            List<String> rows = fx(() -> ((List<ContactInfo>) get(shown(main), "dataInfoList")).stream()
                    .map(c -> (c instanceof ContactInfoHeader ? "header:" : "") + c).collect(Collectors.toList()));
            fail("tab " + main.getCurrentTab() + " shown, rows: " + rows + "; connector contacts: "
                    + ClientSingleton.getInstance().getClientConnector().get().getContacts());
        }
        assertEquals(MainViewModel.TAB_CONTACT, main.getCurrentTab());
        assertFalse(ids(shown(main)).contains("alice"), "the signed-in user is not listed");
    }

    /**
     * The list on show is taken to be the first child of fx_vbLists.
     */
    private static TabBaseView<ContactInfo> shown(MainViewSceneController main) {
        return fx(() -> (TabBaseView<ContactInfo>) main.fx_vbLists.getChildren().get(0));
    }

    /**
     * ContactInfoHeader rows are dropped so that section headers never count as listed users.
     */
    private static List<String> ids(TabBaseView<ContactInfo> tab) {
        return fx(() -> ((List<ContactInfo>) get(tab, "dataInfoList")).stream()
                .filter(c -> !(c instanceof ContactInfoHeader)).map(ContactInfo::getId).collect(Collectors.toList()));
    }
}
