/*
 * Exercises contact handling in the running client, signed in once as a test account, by driving
 * its JavaFX windows and checking what a second sign-in of that account gets back from the server.
 * Helpers read private fields through get, run code on the FX thread with fx, and use later for
 * any action that opens a popup, because such a popup holds the FX thread until it closes and a
 * waiting call would never return. The tests create contacts from the form and the "+" menu, edit
 * contacts and save a caller from outside, delete a contact only after confirming, and list the
 * service directories the server returns. Each test makes its own contacts with new names, so the
 * tests do not depend on each other's order.
 */
package net.calrora.client.views.profiles;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.profileedit.EditDataPaneBase;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/** Jobs 64-67: own contacts and service contacts in the running program. */
@SuppressWarnings("unchecked")
class ContactJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector connector;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        connector = ClientSingleton.getInstance().getClientConnector().get();
    }

    /** Runs on the FX thread without waiting (the popups the program opens there wait until closed). */
    static void later(Runnable r) {
        javafx.application.Platform.runLater(r);
    }

    /**
     * Reads the private "textField" of an edit row through get.
     */
    static TextField field(Node pane) {
        return get(pane, "textField");
    }

    static List<String> values(ContactInfo c) {
        return c.getCustomDetails().stream().map(d -> String.valueOf(d.getValue())).collect(Collectors.toList());
    }

    /** The shown popup window whose scene holds a node with this id. */
    static Parent popupWith(String id) throws Exception {
        waitUntil("popup with " + id, () -> fx(() -> findPopup(id)) != null);
        return fx(() -> findPopup(id));
    }

    /**
     * Copies the window list first, because showing or hiding windows can change it during the
     * loop.
     */
    private static Parent findPopup(String id) {
        for (Window w : new java.util.ArrayList<>(Window.getWindows()))
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup("#" + id) != null)
                return w.getScene().getRoot();
        return null;
    }

    /**
     * Finds the visible MyLabelButton with exactly this label in any shown MyAlert and presses it
     * later. If the alert holds no such button, the AssertionError thrown inside fx fails the
     * test.
     */
    static void clickAlertButton(String title) throws Exception {
        waitUntil("alert shown", () -> shownAlertText() != null);
        fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert) {
                    for (Node n : w.getScene().getRoot().lookupAll("*"))
                        if (n instanceof MyLabelButton && n.isVisible() && title.equals(((MyLabelButton) n).getButtonLabelText())) {
                            // The press can close the alert and run its action, which may open
                            // another popup, so it is queued rather than run in place.
                            later(() -> press(n));
                            return null;
                        }
                }
            }
            throw new AssertionError("no alert button " + title);
        });
    }

    /**
     * Hides every shown MyAlert without pressing a button, so no button action runs.
     */
    static void closeAlert() throws Exception {
        fx(() -> {
            for (Window w : new java.util.ArrayList<>(Window.getWindows()))
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert)
                    w.hide();
            return null;
        });
    }

    /**
     * The server must keep a contact created from the Ctrl+O form and one created through the "+"
     * menu, with the details typed in; a second sign-in proves they are stored on the server.
     */
    @Test
    void job64CreateContactIsKeptByTheServer() throws Exception {
        // Ctrl+O opens the form
        later(() -> model().getParentWindow().getScene().getAccelerators().entrySet().stream()
                .filter(e -> ((KeyCodeCombination) e.getKey()).getCode() == KeyCode.O).findFirst().orElseThrow().getValue().run());
        Parent form = popupWith("fx_edpUserName");
        MyLabelButton save = fx(() -> (MyLabelButton) form.lookup("#fx_SaveButton"));
        // The form window must be at least 400 high.
        assertTrue(fx(() -> form.getScene().getWindow().getHeight()) >= 400, "the form is shown at its size");

        // an empty name is refused with a warning, the form stays
        later(() -> press(save));
        // Saving with no name shows the "profile_warning" text, and the form stays open for
        // correction.
        waitUntil("warning shown", () -> ClientSingleton.getInstance().getString("profile_warning").equals(shownAlertText()));
        closeAlert();
        assertTrue(fx(() -> form.getScene().getWindow().isShowing()));

        // The rows of fx_DataPane are filled by position: row 0 gets the address and row 1 gets
        // the number.
        fx(() -> {
            ((EditDataPaneBase) form.lookup("#fx_edpUserName")).setTextToEditField("Zoe Zimmer");
            List<Node> details = ((Pane) form.lookup("#fx_DataPane")).getChildren();
            field(details.get(0)).setText("zoe@example.test");
            field(details.get(1)).setText("+15550777");
            ((EditDataPaneBase) form.lookup("#fx_edCompanyTitle")).setTextToEditField("Zed Ltd");
            return null;
        });
        later(() -> press(save));
        // The test's own connector sees the contact first; the checks that follow need all three
        // typed values among its custom details.
        waitUntil("contact added", () -> byName(connector, "Zoe Zimmer") != null);
        ContactInfo zoe = byName(connector, "Zoe Zimmer");
        assertTrue(values(zoe).containsAll(List.of("zoe@example.test", "+15550777", "Zed Ltd")), values(zoe).toString());

        // a second one through the "+" menu, kept by the server for the user's other sign-ins
        ClientConnector again = secondConnector("alice", "alice123");
        // An empty string opens the same form through the "+" menu.
        later(() -> ClientSingleton.getInstance().createContactMenu(""));
        Parent form2 = popupWith("fx_edpUserName");
        fx(() -> {
            ((EditDataPaneBase) form2.lookup("#fx_edpUserName")).setTextToEditField("Yan Young");
            field(((Pane) form2.lookup("#fx_DataPane")).getChildren().get(1)).setText("+15550778");
            return null;
        });
        Node save2 = fx(() -> form2.lookup("#fx_SaveButton"));
        later(() -> press(save2));
        // A separate sign-in of the same account must list both contacts, so both were stored by
        // the server.
        waitUntil("both kept by the server", () -> byName(again, "Zoe Zimmer") != null && byName(again, "Yan Young") != null);
        assertTrue(values(byName(again, "Yan Young")).contains("+15550778"));
    }

    /** Right-clicks the contact's cell in the contacts tab and chooses the menu item. */
    static void chooseCellMenuItem(ContactInfo c, String title) throws Exception {
        press(main.fx_imgTabContact_NA);
        TabBaseView<?> tab = get(main, "tabNotAutorizedContactsController");
        waitUntil(c.getName() + " listed", () -> fx(() -> ((List<?>) get(tab, "dataInfoList")).contains(c)));
        // The private getContactCell_New lookup by user ID is called through reflection, and it
        // returns null until the cell has been built.
        java.lang.reflect.Method m = tab.getClass().getDeclaredMethod("getContactCell_New", String.class);
        m.setAccessible(true);
        waitUntil("cell of " + c.getName(), () -> fx(() -> m.invoke(tab, c.getUserID())) != null);
        fx(() -> {
            BaseCell cell = (BaseCell) m.invoke(tab, c.getUserID());
            tab.showContextMenu(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            javafx.scene.control.ContextMenu menu = get(tab, "myContextMenu");
            MenuItem item = menu.getItems().stream().filter(i -> title.equals(i.getText())).findFirst().orElseThrow();
            // Fired later because items such as delete open a confirming alert that waits.
            later(item::fire);
            return null;
        });
    }

    /**
     * Clicks the button on screen to open its own context menu, then fires the item whose text or
     * id equals the title.
     */
    static void chooseImageMenuItem(Node button, String title) throws Exception {
        javafx.scene.control.ContextMenu menu = get(button, "myContextMenu");
        clickOnScreen(button);
        waitUntil("its menu shown", () -> fx(menu::isShowing));
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> title.equals(i.getText()) || title.equals(i.getId())).findFirst().orElseThrow());
        later(item::fire);
    }

    /**
     * The editor is taken to be the first child of fx_ProfilesView once that child holds
     * fx_tfContactName.
     */
    static Pane shownEditor() throws Exception {
        waitUntil("profile editor shown", () -> fx(() -> !main.fx_ProfilesView.getChildren().isEmpty()
                && main.fx_ProfilesView.getChildren().get(0).lookup("#fx_tfContactName") != null));
        return fx(() -> (Pane) main.fx_ProfilesView.getChildren().get(0));
    }

    static void saveEditor(Pane editor) {
        // Takes the last MyLabelButton that lookupAll finds in the editor as its save button.
        Node save = fx(() -> editor.lookupAll("*").stream().filter(n -> n instanceof MyLabelButton).reduce((a, b) -> b).orElseThrow());
        later(() -> press(save));
    }

    /**
     * Editing keeps the number and replaces the old name on the server, an outside caller can be
     * saved as a contact with its number, and editing a colleague's directory card is refused with
     * a message.
     */
    @Test
    void job65EditContactAndAddACaller() throws Exception {
        ContactInfo c = created("Walt Weber", "+15550801");
        ClientConnector again = secondConnector("alice", "alice123");
        chooseCellMenuItem(c, ClientSingleton.getInstance().getString("edit_contact"));
        Pane editor = shownEditor();
        TextField name = fx(() -> (TextField) editor.lookup("#fx_tfContactName"));
        assertEquals("Walt Weber", fx(name::getText));

        // an empty name is refused
        fx(() -> {
            name.setText("");
            return null;
        });
        saveEditor(editor);
        // An empty name is refused with the "enter_contact_name" alert before anything reaches the
        // server.
        waitUntil("name asked for", () -> ClientSingleton.getInstance().getString("enter_contact_name").equals(shownAlertText()));
        closeAlert();

        fx(() -> {
            name.setText("Walter Weber");
            ((TextField) editor.lookup("#fx_tfCompany")).setText("Weber GmbH");
            return null;
        });
        saveEditor(editor);
        waitUntil("edit kept by the server", () -> byName(again, "Walter Weber") != null
                && values(byName(again, "Walter Weber")).containsAll(List.of("+15550801", "Weber GmbH")));
        // After saving, the profile view must show the same ContactInfo object again (==), not a
        // copy, and its group label then holds the company.
        waitUntil("the saved profile is shown again", () -> get(main, "profileViewController") != null
                && get(get(main, "profileViewController"), "contactInfo") == c);
        assertEquals("Weber GmbH", fx(() -> ((javafx.scene.control.Label) get(get(main, "profileViewController"), "fx_GroupName")).getText()));
        // The old name must be gone, so the save replaced the contact instead of adding a second
        // one.
        assertNull(byName(again, "Walt Weber"));

        // a caller from outside: its profile offers "add contact", which saves it with its number
        SessionInfo s = connector.getSession("+15550802");
        ContactInfo caller = ClientSingleton.getInstance().getContactInfoFromSession(s).orElseThrow();
        Map<String, Object> data = new HashMap<>();
        data.put("contactInfo", caller);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
        waitUntil("caller's profile", () -> get(main, "profileViewController") != null
                && get(get(main, "profileViewController"), "contactInfo") == caller);
        Node menu = get(get(main, "profileViewController"), "fx_MenuImage");
        chooseImageMenuItem(menu, ClientSingleton.getInstance().getString("add_contact"));
        Pane editor2 = shownEditor();
        fx(() -> {
            ((TextField) editor2.lookup("#fx_tfContactName")).setText("Vera Vance");
            return null;
        });
        saveEditor(editor2);
        waitUntil("caller kept as a contact", () -> byName(again, "Vera Vance") != null);
        // The saved contact keeps the caller's number even though only its name was typed.
        assertEquals("+15550802", byName(again, "Vera Vance").getNumber());

        // a colleague's card is the directory's: the server refuses the save, and the user is told
        ContactInfo bob = connector.getContact("bob");
        data.put("contactInfo", bob);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
        waitUntil("bob's profile", () -> get(main, "profileViewController") != null
                && get(get(main, "profileViewController"), "contactInfo") == bob);
        chooseImageMenuItem(get(get(main, "profileViewController"), "fx_MenuImage"), ClientSingleton.getInstance().getString("edit_contact"));
        Pane editor3 = shownEditor();
        fx(() -> {
            ((TextField) editor3.lookup("#fx_tfCompany")).setText("Acme");
            return null;
        });
        saveEditor(editor3);
        // The server's refusal must reach the user as alert text that contains 403.
        waitUntil("the refusal shown", () -> shownAlertText() != null && shownAlertText().contains("403"));
        closeAlert();
    }

    /**
     * Deleting from the cell menu needs a confirmation: cancelling keeps the contact, while
     * confirming removes it from the server and the list and leaves other contacts alone.
     */
    @Test
    void job66DeleteContactAfterConfirming() throws Exception {
        ContactInfo c = created("Uma Ulrich", "+15550901");
        created("Tom Tate", "+15550902");
        String delete = ClientSingleton.getInstance().getString("contact_menu_delete");

        // cancelled: stays
        chooseCellMenuItem(c, delete);
        clickAlertButton(ClientSingleton.getInstance().getString("cancel"));
        // After cancelling nothing changes that could be waited for, so the test gives the client
        // half a second before checking that the contact is still there.
        Thread.sleep(500);
        assertNotNull(byName(connector, "Uma Ulrich"));

        chooseCellMenuItem(c, delete);
        clickAlertButton(ClientSingleton.getInstance().getString("delete"));
        waitUntil("removed", () -> byName(connector, "Uma Ulrich") == null);
        TabBaseView<?> tab = get(main, "tabNotAutorizedContactsController");
        waitUntil("gone from the list", () -> fx(() -> ((List<ContactInfo>) get(tab, "dataInfoList")).stream().noneMatch(x -> "Uma Ulrich".equals(x.getName()))));
        // A fresh sign-in must no longer list the deleted contact and must still list the second
        // one.
        ClientConnector again = secondConnector("alice", "alice123");
        assertNull(byName(again, "Uma Ulrich"));
        assertNotNull(byName(again, "Tom Tate"));
    }

    /**
     * The contacts tab must show exactly two headers of type 4, one for each service the server
     * returns, and expanding a header must list its people right below it in the server's order.
     * An unknown directory returns false and keeps its failure.
     */
    @Test
    void job67ServiceContactsComeFromTheServer() throws Exception {
        press(main.fx_imgTabContact_NA);
        TabBaseView<ContactInfo> tab = get(main, "tabNotAutorizedContactsController");
        waitUntil("service headers", () -> fx(() -> ((List<ContactInfo>) get(tab, "dataInfoList")).stream()
                .filter(x -> x instanceof ContactInfoHeader && ((ContactInfoHeader) x).getType() == 4).count()) == 2);
        // Each row holds a header name followed by the people expected right below it.
        for (String[] svc : new String[][]{{"Support desk", "Erin Ellis", "Frank Fisher"}, {"Sales team", "Grace Gray"}}) {
            ContactInfoHeader header = fx(() -> (ContactInfoHeader) ((List<ContactInfo>) get(tab, "dataInfoList")).stream()
                    .filter(x -> x instanceof ContactInfoHeader && svc[0].equals(x.toString())).findFirst().orElseThrow());
            fx(() -> {
                ((net.calrora.client.views.tabs.contacts.flow.TabContactsController) tab).addCells(header);
                return null;
            });
            waitUntil(svc[0] + " lists its people", () -> {
                List<String> names = fx(() -> ((List<ContactInfo>) get(tab, "dataInfoList")).stream().map(ContactInfo::toString).collect(Collectors.toList()));
                int at = names.indexOf(svc[0]);
                // For a row of length 3 whose header is at index k, the list from k+1 up to k+3
                // must equal the two names. Math.min keeps the end inside the list while it is
                // still filling.
                return at >= 0 && names.subList(at + 1, Math.min(names.size(), at + svc.length)).equals(List.of(svc).subList(1, svc.length));
            });
        }
        // a directory the server does not know: nothing listed, the failure kept for the next try
        assertFalse(ClientSingleton.getInstance().getServiceContactsFromServer("nosuch"));
        // The failure of the last attempt for this name is kept and can be read back.
        assertNotNull(ClientSingleton.getInstance().getLastServiceContastsException("nosuch"));
    }
}
