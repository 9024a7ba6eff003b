/*
 * Drives the running program, signed in as alice, to check the contact profile viewer. Each test
 * opens a profile through the same OPEN_PROFILE notification a chat header sends, then reads or
 * clicks the viewer's nodes, which get fetches by field name. A second connector signed in as bob
 * shows the far end of the call. Every test uses the one viewer that main holds, so it keeps
 * showing whichever contact was opened last.
 */
package net.calrora.client.views.profiles.profilviewer;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/** Jobs 61-63: the profile viewer of a contact, opened in the running program. */
class ProfileJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector connector;
    /**
     * A separate sign-in as bob, used only to watch the call placed to him and to drop it.
     */
    private static ClientConnector bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        connector = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    /** Opens the profile the way a chat header does (OPEN_PROFILE) and returns the viewer. */
    static ProfileViewController openProfile(String id) throws Exception {
        // The same ContactInfo object is sent and later compared by identity, so the wait below
        // passes only once the viewer holds this very object.
        ContactInfo c = connector.getContact(id);
        Map<String, Object> data = new HashMap<>();
        data.put("contactInfo", c);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
        // Three things must hold at once: the controller exists, it shows this contact, and its
        // node sits inside fx_ProfilesView.
        waitUntil("profile of " + id + " shown", () -> {
            ProfileViewController p = get(main, "profileViewController");
            return p != null && get(p, "contactInfo") == c && fx(() -> main.fx_ProfilesView.getChildren().contains(p.getNode()));
        });
        return get(main, "profileViewController");
    }

    static List<String> texts(Pane pane) {
        // The type selector Text matches every Text node under the pane, nested ones included, so
        // the list holds every string in tree order.
        return fx(() -> pane.lookupAll("Text").stream().map(n -> ((Text) n).getText()).collect(Collectors.toList()));
    }

    static Text valueText(Pane pane, String text) {
        // Returns the first Text whose string equals text exactly; if there is none, orElseThrow
        // fails the test with NoSuchElementException.
        return fx(() -> (Text) pane.lookupAll("Text").stream().filter(n -> text.equals(((Text) n).getText())).findFirst().orElseThrow());
    }

    static void click(Node node, javafx.event.EventType<MouseEvent> type) {
        fx(() -> {
            // A synthetic single primary-button event at (1, 1) with no modifier keys; the caller
            // picks the type, because some handlers here listen for presses and others for clicks.
            node.fireEvent(new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    static void chooseMenuItem(MyContextMenu menu, String title) {
        Pane items = get(menu, "itemsBox");
        // Every child of itemsBox is cast to Label, and the first one whose text equals the title
        // is clicked.
        Label item = fx(() -> (Label) items.getChildren().stream().filter(n -> title.equals(((Label) n).getText())).findFirst().orElseThrow());
        click(item, MouseEvent.MOUSE_CLICKED);
    }

    @Test
    void job61ProfileShowsNumbersAndEmails() throws Exception {
        ProfileViewController p = openProfile("bob");
        assertTrue(texts(get(p, "fx_PhoneData")).contains("102"), "extension listed");
        assertTrue(texts(get(p, "fx_EmailData")).contains("bob@example.test"), "e-mail listed");
        assertTrue(fx(() -> ((javafx.scene.control.Label) get(p, "fx_ContactName")).getText()).contains("Bob"));
        // prefWidth(-1) asks for the width with no height given, which yields the pane's own
        // preferred width.
        assertTrue(fx(() -> p.getNode().prefWidth(-1)) >= 250, "side pane wide enough to read");
        // Waited for rather than asserted, because the link pane may fill after the other data.
        waitUntil("the server's link on bob", () -> texts(get(p, "fx_LinksViewPane")).contains("CRM"));

        // another contact replaces the first in the same pane
        ProfileViewController q = openProfile("carol");
        // Opening a second contact creates no new viewer; the same controller is refilled, so the
        // checks below also prove that bob's data was cleared.
        assertSame(p, q);
        assertTrue(texts(get(q, "fx_PhoneData")).contains("103"));
        assertFalse(texts(get(q, "fx_EmailData")).contains("bob@example.test"));
        assertFalse(texts(get(q, "fx_LinksViewPane")).contains("CRM"), "carol has no links");
    }

    @Test
    void job62FavouriteStarIsKeptAndListed() throws Exception {
        ProfileViewController p = openProfile("dave");
        ClientConnector again = secondConnector("alice", "alice123");
        // Precondition: dave starts as not a favourite, so the first click must set the flag and
        // the second must clear it.
        assertFalse(connector.getContact("dave").isFavorite());
        click(get(p, "fx_ivFavorite"), MouseEvent.MOUSE_CLICKED);
        assertTrue(connector.getContact("dave").isFavorite());

        // the server keeps it: the same user signed in elsewhere sees the star
        waitUntil("favourite kept by the server", () -> again.getContact("dave").isFavorite());
        // favourites come first in the users tab
        press(main.fx_imgTabContact);
        // The list object is read once, so the wait below sees the new order only if the
        // controller changes this same list.
        List<ContactInfo> list = get(get(main, "tabAutorizedContactsController"), "dataInfoList");
        waitUntil("dave listed among favourites", () -> {
            List<String> ids = fx(() -> list.stream().map(ContactInfo::getId).collect(Collectors.toList()));
            // dave must be present and ahead of bob, e.g. dave at 0 and bob at 3 passes; a missing
            // bob gives indexOf -1, and the check fails.
            return ids.indexOf("dave") >= 0 && ids.indexOf("dave") < ids.indexOf("bob");
        });

        // pressed again: no longer a favourite
        click(get(p, "fx_ivFavorite"), MouseEvent.MOUSE_CLICKED);
        // Checked through the second sign-in, so the cleared flag is known to have reached the
        // server.
        waitUntil("favourite cleared on the server", () -> !again.getContact("dave").isFavorite());
    }

    @Test
    void job63NumberDialsAndEmailOpensMail() throws Exception {
        ProfileViewController p = openProfile("bob");
        // A press on the number, not a click, brings up the viewer's context menu, which the next
        // line reads.
        click(valueText(get(p, "fx_PhoneData"), "102"), MouseEvent.MOUSE_PRESSED);
        chooseMenuItem(get(p, "myContextMenu"), ClientSingleton.getInstance().getString("call_menu_dial"));
        // Waits until one of bob's lines is in state 2; the first of bob's lines not in state 0 is
        // then the one he drops.
        waitUntil("bob's phone rings", () -> bob.getLines().stream().anyMatch(l -> l.getState() == 2));
        LineInfo ringing = bob.getLines().stream().filter(l -> l.getState() != 0).findFirst().orElseThrow();
        bob.dropCall(ringing);
        waitUntil("call ended", () -> connector.getLines().stream().allMatch(l -> l.getState() == 0));

        // The observer lambda cannot assign a local variable, so it hands the serviceAction value
        // to the wait through this holder.
        AtomicReference<Object> mail = new AtomicReference<>();
        IGUIObservable watcher = (action, data) -> mail.set(data.get("serviceAction"));
        ClientSingleton.getInstance().addObserver(watcher, Constants.OPEN_EMAIL_APP);
        click(valueText(get(p, "fx_EmailData"), "bob@example.test"), MouseEvent.MOUSE_PRESSED);
        chooseMenuItem(get(p, "myContextMenu"), ClientSingleton.getInstance().getString("cell_menu_email"));
        waitUntil("mail address handed to the program", () -> "bob@example.test".equals(mail.get()));
        // Removed afterwards, so OPEN_EMAIL_APP notifications sent by later tests never reach this
        // watcher.
        ClientSingleton.getInstance().removeObserver(watcher, new String[]{Constants.OPEN_EMAIL_APP});
    }
}
