/*
 * Drives the signed-in main view through its tab buttons and its view-mode switch, and checks what
 * it shows and what it stores on the connector. One sign-in in signedIn fills the shared static
 * controller and connector, so both tests act on the same window and see the same stored
 * properties. The tab test expects the sessions tab, 3, at the start, and the view-mode test
 * expects mode 0. Private controllers are read with get, and node reads go through fx.
 */
package net.calrora.client.views.mainview;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** The main view controller, loaded from mainview.fxml in the running program. */
class MainViewSceneControllerTest {

    private static MainViewSceneController main;
    private static ClientConnector connector;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        connector = ClientSingleton.getInstance().getClientConnector().get();
    }

    @Test
    void tabButtonsSwitchTheListShown() throws Exception {
        assertEquals(3, main.getCurrentTab(), "starts on the sessions tab");
        // The list box holds the shown tab's controller as its first child, which is how every tab
        // check here identifies the tab.
        assertSame(get(main, "tabSessionsController"), fx(() -> main.fx_vbLists.getChildren().get(0)));

        // each button shows its own tab, whichever tab is showing
        showTab(main.fx_imgTabContact, 1, "tabAutorizedContactsController");
        assertEquals(ClientSingleton.getInstance().getString("contacts_users"), fx(() -> main.fx_lbTitle.getText()));
        // This is a wait rather than an assert because the contact list fills after the tab is
        // shown; containsAll lets other users be listed too.
        waitUntil("users listed", () -> fx(() -> ((List<ContactInfo>) get(get(main, "tabAutorizedContactsController"), "dataInfoList"))
                .stream().map(ContactInfo::getId).collect(Collectors.toList())).containsAll(List.of("bob", "carol", "dave")));
        showTab(main.fx_imgTabContact_NA, 2, "tabNotAutorizedContactsController");
        showTab(main.fx_imgTabContact, 1, "tabAutorizedContactsController");
        showTab(main.fx_imgTabSession, 3, "tabSessionsController");
        showTab(main.fx_imgTabCall, 4, "tabCallsController");
        // The last tab pressed, 4, is the value the connector must keep as the last visible tab.
        assertEquals(4, connector.getProperty(Constants.LAST_VISIBLE_TAB));
    }

    private static void showTab(javafx.scene.Node button, int tab, String controller) throws Exception {
        press(button);
        // The test polls for the tab number before it checks the list box, so the press has taken
        // effect before the controller is compared.
        waitUntil("tab " + tab + " shown", () -> main.getCurrentTab() == tab);
        assertSame(get(main, controller), fx(() -> main.fx_vbLists.getChildren().get(0)));
    }

    @Test
    void switchViewModeStoresTheMode() throws Exception {
        // Mode 0 must be stored before the first switch, so each toggle is checked from a known
        // value: 0 to 1, then back to 0.
        waitUntil("start mode stored", () -> Integer.valueOf(0).equals(mode()));
        // switchViewMode is called inside fx so that it runs on the FX thread; the null return
        // only satisfies fx's value-returning form.
        fx(() -> {
            main.switchViewMode();
            return null;
        });
        waitUntil("compact mode stored", () -> Integer.valueOf(1).equals(mode()));
        fx(() -> {
            main.switchViewMode();
            return null;
        });
        waitUntil("chat mode stored again", () -> Integer.valueOf(0).equals(mode()));
    }

    private static Integer mode() {
        Object v = connector.getProperty(Constants.CURRENT_VIEW_MODE);
        // Anything that is not a Number, including null while nothing is stored, maps to null, so
        // the Integer.valueOf(..).equals checks keep waiting instead of failing.
        return v instanceof Number ? ((Number) v).intValue() : null;
    }
}
