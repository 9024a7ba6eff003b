/*
 * Drives the speed-dial tab and its picker popup with synthetic JavaFX events, then checks each
 * result against the server through ClientConnector objects. The shared setup signs alice into the
 * running app, keeps the main view and her connector, and signs bob in on a separate connector;
 * every test uses these static fields. Helpers find nodes by type, id or label text through scene
 * lookups and read private fields through get. Results arrive asynchronously, so each outcome is
 * awaited with waitUntil. Signing alice in again on a fresh connector shows whether a change was
 * stored by the server and not only held in the client.
 */
package net.calrora.client.views.speeddial;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.profiles.profileedit.EditDataPaneBase;
import net.calrora.client.views.tabs.speeddial.flow.utils.AvatarViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.BlfViewHolder;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/** Jobs 71-72: speed dials added, used and deleted in the running program; lamps of other users. */
class SpeedDialJobsTest {

    /**
     * Main view of the signed-in app, set once in signedIn and shared by every test.
     */
    private static MainViewSceneController main;
    /**
     * Alice's connector inside the app; its contacts are what dial searches in most checks.
     */
    private static ClientConnector connector;
    /**
     * Bob's own session, used to see his line ring and to drop that call.
     */
    private static ClientConnector bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        // Read only after the main view is up, so the singleton already holds the signed-in
        // connector.
        connector = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    /** The user's own speed dial of this name (the lamps the server gives are not). */
    static ContactInfo dial(ClientConnector cc, String name) {
        // Requires isCustomSpeedDial as well as the name, so a lamp entry with the same name is
        // never returned; null when nothing matches, which the waits treat as "not yet".
        return cc.getContacts().stream().filter(c -> c.isCustomSpeedDial() && name.equals(c.getName())).findFirst().orElse(null);
    }

    /** The "+" menu's speed-dial entry: the picker popup, once shown. */
    static Parent openPicker() throws Exception {
        // createCSListMenu is only queued on the FX thread, so the popup appears later and the
        // method waits for picker to find it.
        Platform.runLater(() -> ClientSingleton.getInstance().createCSListMenu(null));
        waitUntil("speed-dial picker", () -> fx(() -> picker()) != null);
        return fx(SpeedDialJobsTest::picker);
    }

    /**
     * Treats any showing window other than the app's parent window whose scene contains a
     * ContactInfoPane as the picker, and returns the first such root, or null while none is
     * showing.
     */
    private static Parent picker() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w != model().getParentWindow() && w.getScene() != null
                    && w.getScene().getRoot().lookupAll("*").stream().anyMatch(n -> n instanceof ContactInfoPane))
                return w.getScene().getRoot();
        return null;
    }

    static void click(Node node) {
        fx(() -> {
            // A synthesized single primary click at (1,1) is dispatched straight to the node, so
            // no hit testing decides the target.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** Picker: types a number, chooses "new number", fills the name and confirms. */
    static void addNumber(String name, String number) throws Exception {
        Parent p = openPicker();
        fx(() -> {
            ((TextFieldWithSearch) p.lookupAll("*").stream().filter(n -> n instanceof TextFieldWithSearch).findFirst().orElseThrow()).setText(number);
            return null;
        });
        // The node with id text is clicked as the "new number" choice.
        click(fx(() -> p.lookup("#text")));
        // The form counts as open at exactly two EditDataPaneBase fields; index 0 is then used as
        // the name and index 1 as the number, so their order in the scene must hold.
        waitUntil("name and number form", () -> fx(() -> p.lookupAll("*").stream().filter(n -> n instanceof EditDataPaneBase).count()) == 2);
        List<EditDataPaneBase> fields = fx(() -> p.lookupAll("*").stream().filter(n -> n instanceof EditDataPaneBase).map(n -> (EditDataPaneBase) n).collect(Collectors.toList()));
        assertEquals(number, fx(() -> fields.get(1).getText()), "the typed number is kept");
        // Labels are compared with the app's own localized strings, so the test follows whatever
        // language is loaded.
        String label = ClientSingleton.getInstance().getString("speed_dial_phone_number");
        assertTrue(fx(() -> p.lookupAll("*").stream().anyMatch(n -> n instanceof MyLabel && label.equals(((MyLabel) n).getText()))), "fields are labelled");
        fx(() -> {
            fields.get(0).setTextToEditField(name);
            return null;
        });
        String ok = ClientSingleton.getInstance().getString("alert_dialog_title3");
        // The confirm button is matched by the alert_dialog_title3 string; orElseThrow fails the
        // test when it is absent.
        MyLabelButton confirm = fx(() -> (MyLabelButton) p.lookupAll("*").stream()
                .filter(n -> n instanceof MyLabelButton && ok.equals(((MyLabelButton) n).getButtonLabelText())).findFirst().orElseThrow());
        // Queued without waiting, so addNumber returns before the server answers; callers await
        // dial for the outcome.
        Platform.runLater(() -> press(confirm));
    }

    @Test
    void job71AddSpeedDialsKeptByTheServer() throws Exception {
        // a user from the list: his one number is taken
        Parent p = openPicker();
        // Bob's row is found by node id; clicking it adds his one number, which must be 102 on the
        // stored contact.
        ContactInfoPane bobsRow = fx(() -> (ContactInfoPane) p.lookupAll("*").stream()
                .filter(n -> n instanceof ContactInfoPane && "bob".equals(n.getId())).findFirst().orElseThrow());
        click(bobsRow);
        waitUntil("bob's speed dial", () -> dial(connector, "Bob Baker") != null);
        assertEquals("102", dial(connector, "Bob Baker").getSpeedDialNumber());

        // a new number with its own name
        addNumber("Pizza", "+15550999");
        waitUntil("pizza's speed dial", () -> dial(connector, "Pizza") != null);
        // a known number under another name: the contact's name wins
        addNumber("Boss", "103");
        // Number 103 entered under the name Boss yields a dial named Carol Clark and none named
        // Boss.
        waitUntil("carol's speed dial", () -> dial(connector, "Carol Clark") != null);
        assertNull(dial(connector, "Boss"));

        // A fresh sign-in loads contacts from the server, so both entries must have been stored
        // there.
        ClientConnector again = secondConnector("alice", "alice123");
        assertEquals("+15550999", dial(again, "Pizza").getSpeedDialNumber());
        assertNotNull(dial(again, "Bob Baker"));
    }

    static List<Node> holders(Class<?> type) {
        Parent tab = get(main, "tabSpeedDialController");
        // The lookup set is copied into a list before streaming; every node of the given type
        // inside the speed-dial tab is returned.
        return fx(() -> new ArrayList<>(tab.lookupAll("*")).stream().filter(type::isInstance).collect(Collectors.toList()));
    }

    static Node holder(Class<?> type, String name) {
        // Matches on the name in each holder's private contactInfo field; null when no holder of
        // that type shows it, so waits can poll this.
        return holders(type).stream().filter(n -> name.equals(((ContactInfo) get(n, "contactInfo")).getName())).findFirst().orElse(null);
    }

    static String lamp(String name) {
        Node h = holder(BlfViewHolder.class, name);
        // Reads lbState inside the holder's blfTogglePane; the tests expect "on", "off" or "n/a",
        // and null means no lamp holder for that name yet.
        return h == null ? null : fx(() -> ((Label) get(get(h, "blfTogglePane"), "lbState")).getText());
    }

    static void pressHolder(Node h, MouseButton button) {
        fx(() -> {
            // A synthesized MOUSE_PRESSED, not a click; only the button and its matching down flag
            // follow the argument, and the popup-trigger flag stays false.
            h.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, button, 1,
                    false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, false, null));
            return null;
        });
    }

    @Test
    void job72UseDeleteAndLamps() throws Exception {
        // Dials are set through the connector rather than the picker; the returned contact is kept
        // so the final check uses the name it carries.
        ContactInfo bobs = connector.setSpeedDialContact("Bob Baker", "102");
        connector.setSpeedDialContact("Taxi", "+15550888");
        press(main.fx_imgTabSpeedDial);
        // Both holders must be listed before any lamp is read or any holder pressed.
        waitUntil("speed dials listed", () -> holder(AvatarViewHolder.class, "Taxi") != null && holder(AvatarViewHolder.class, "Bob Baker") != null);

        // lamps: bob signed in and free, carol not signed in
        waitUntil("bob's lamp off", () -> "off".equals(lamp("Bob Baker")));
        assertEquals("n/a", lamp("Carol Clark"));

        // a click dials: bob's phone rings, his lamp goes on
        pressHolder(holder(AvatarViewHolder.class, "Bob Baker"), MouseButton.PRIMARY);
        // Bob's lines are polled for state 2, the state the wait names as ringing; that same line
        // is dropped below so the lamp returns to off.
        waitUntil("bob's phone rings", () -> bob.getLines().stream().anyMatch(l -> l.getState() == 2));
        waitUntil("bob's lamp on", () -> "on".equals(lamp("Bob Baker")));
        LineInfo ringing = bob.getLines().stream().filter(l -> l.getState() == 2).findFirst().orElseThrow();
        bob.dropCall(ringing);
        waitUntil("bob's lamp off again", () -> "off".equals(lamp("Bob Baker")));

        // the menu deletes one; the server forgets it
        pressHolder(holder(AvatarViewHolder.class, "Taxi"), MouseButton.SECONDARY);
        String delete = ClientSingleton.getInstance().getString("speed_dial_delete");
        // The secondary press opens a ContextMenu window; the delete item is found by the
        // localized speed_dial_delete text across all showing context menus.
        MenuItem item = fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> delete.equals(i.getText())).findFirst().orElseThrow());
        Platform.runLater(item::fire);
        // Both the server's contact list and the tab must lose Taxi before the wait ends.
        waitUntil("taxi gone from the tab", () -> dial(connector, "Taxi") == null && holder(AvatarViewHolder.class, "Taxi") == null);
        // Deleting one entry must leave the other holder in place.
        assertNotNull(holder(AvatarViewHolder.class, "Bob Baker"));
        ClientConnector again = secondConnector("alice", "alice123");
        assertNull(dial(again, "Taxi"));
        assertNotNull(dial(again, bobs.getName()));
    }

    @Test
    void lampsAreNotDeletableAndFollowSignOut() throws Exception {
        // Carol signs in on her own connector so her lamp turns from n/a to off.
        ClientConnector carol = secondConnector("carol", "carol123");
        press(main.fx_imgTabSpeedDial);
        waitUntil("carol's lamp off", () -> "off".equals(lamp("Carol Clark")));
        // No contact flagged isBlf may carry isCustomSpeedDial, the flag dial requires, so a lamp
        // can never be taken for a speed dial.
        assertTrue(connector.getContacts().stream().filter(ContactInfo::isBlf).noneMatch(ContactInfo::isCustomSpeedDial),
                "lamps come from the server, the user cannot delete them");
        // onExit(true) signs carol out; her lamp must fall back to n/a.
        carol.onExit(true);
        waitUntil("carol's lamp n/a", () -> "n/a".equals(lamp("Carol Clark")));
    }
}
