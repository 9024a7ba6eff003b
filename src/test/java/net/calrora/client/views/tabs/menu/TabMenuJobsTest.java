/*
 * Runs three ordered checks on the menu tab as alice, while bob, signed in on his own connector,
 * shows what the server passes on. The shared setup opens the menu tab and keeps its controller.
 * Each test finds menu items, state labels or editor fields by label text or private field name,
 * fires queued synthetic mouse events at them, and waits for bob's view or the UI to change. The
 * Order values fix the run order, and each test leaves its changes in place for the next.
 */
package net.calrora.client.views.tabs.menu;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.userprofile.UserProfileEditorController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** Jobs 13, 15, 17: the menu tab's PBX pages, state picker and own profile, as Alice, with Bob watching. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TabMenuJobsTest {

    private static MainViewSceneController main;
    private static TabMenuController menu;
    private static ClientConnector bob;

    @BeforeAll
    static void menuShown() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        bob = secondConnector("bob", "bob123");
        press(main.fx_imgTabMenu);
        // Tab index 0 together with a set controller field is what the wait takes as the menu tab
        // being shown.
        waitUntil("menu tab shown", () -> main.getCurrentTab() == 0 && get(main, "tabTabMenuController") != null);
        menu = get(main, "tabTabMenuController");
    }

    private static Node item(VBox pane, String title) {
        // A menu item is an HBox child of the pane holding a Label with that title; null when
        // absent, which click asserts against.
        return fx(() -> pane.getChildren().stream().filter(n -> n instanceof HBox && ((HBox) n).getChildren().stream()
                .anyMatch(c -> c instanceof Label && title.equals(((Label) c).getText()))).findFirst().orElse(null));
    }

    /** A click, queued: a handler may open a window and wait in it (showAndWait). */
    private static void click(Node node) {
        // Fails at once on a missing node, before anything is queued.
        assertNotNull(node);
        Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    private static void pressLater(Node node) {
        // Same queued synthetic event as click, but MOUSE_PRESSED; used on the editor's save
        // button.
        Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    private static Node label(VBox box, String text) {
        return fx(() -> box.getChildren().stream().filter(n -> n instanceof Label && text.equals(((Label) n).getText())).findFirst().orElse(null));
    }

    private static String shownPage() {
        return fx(() -> {
            WebView browser = get(main, "browser");
            // A page counts as shown only while the browser field is set and the browser is a
            // child of fx_spWithWebView; otherwise null.
            return browser == null || !main.fx_spWithWebView.getChildren().contains(browser) ? null : browser.getEngine().getLocation();
        });
    }

    @Test
    @Order(1)
    void pbxPagesFromTheServerOpenByMenuItemAndByCtrlShiftDigit() throws Exception {
        assertNotNull(item(menu.fx_MenuPane, "Call queues"), "first page listed");
        assertNotNull(item(menu.fx_MenuPane, "Wallboard"), "second page listed");
        click(item(menu.fx_MenuPane, "Call queues"));
        waitUntil("first page in the window", () -> shownPage() != null && shownPage().contains("Call queues"));

        fx(() -> {
            // The Ctrl+Shift+2 accelerator is taken from the scene's map and run directly, with no
            // key event; a missing entry would throw NullPointerException here.
            main.fx_RootPane.getScene().getAccelerators().get(new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN)).run();
            return null;
        });
        waitUntil("second page by Ctrl+Shift+2", () -> shownPage() != null && shownPage().contains("Wallboard"));
        // With only two pages listed, nothing is mapped to Ctrl+Shift+3.
        assertNull(fx(() -> main.fx_RootPane.getScene().getAccelerators().get(
                new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN))), "no third page, no key");
    }

    @Test
    @Order(2)
    void stateChosenInTheMenuIsSeenByTheSecondUser() throws Exception {
        MyComboBox states = menu.fx_cbState;
        // The state choices are Labels in a VBox inside the combo box's private context menu and
        // are clicked by their text.
        VBox items = get(get(states, "myContextMenu"), "itemsBox");
        // Bob's copy of alice; its state changes as the server relays each choice.
        ContactInfo aliceAtBob = bob.getContact("alice");

        click(label(items, "Busy"));
        // Each choice is checked on bob's side by the state number its wait names: 3, then 5, then
        // 1.
        waitUntil("bob sees alice busy", () -> aliceAtBob.getState() == 3);
        click(label(items, "Desk phone 101"));
        waitUntil("bob sees alice on her desk phone", () -> aliceAtBob.getState() == 5);
        click(label(items, "Online"));
        waitUntil("bob sees alice online", () -> aliceAtBob.getState() == 1);
        // The last choice must also be the combo box's selected item.
        assertEquals("Online", fx(() -> String.valueOf(states.getSelectedItem())));
    }

    @Test
    @Order(3)
    void ownProfileIsSavedToTheServerAndAnEmptyNameIsRefused() throws Exception {
        click(item(menu.fx_MenuPane, "My profile"));
        // The editor controller exists only after the item is clicked, and its window must be
        // showing too.
        waitUntil("editor open", () -> get(menu, "userProfileEditorController") != null && editorShowing());
        UserProfileEditorController editor = get(menu, "userProfileEditorController");
        TextField name = get(editor, "fx_tfName");
        assertEquals("Alice Archer", fx(name::getText));

        fx(() -> {
            // A name of only spaces must be refused like an empty one.
            name.setText("  ");
            return null;
        });
        pressLater(get(editor, "fx_SaveButton"));
        String warning = ClientSingleton.getInstance().getString("profile_warning");
        waitUntil("empty name refused", () -> warning.equals(shownAlertText()));
        closeAlerts();
        assertTrue(editorShowing(), "editor stays open");
        // Bob still seeing the old name shows nothing reached the server.
        assertEquals("Alice Archer", bob.getContact("alice").getName(), "nothing saved");

        fx(() -> {
            name.setText("Alice Archer-Smith");
            ((TextField) get(editor, "fx_tfJobTitle")).setText("Sales lead");
            ((TextArea) get(editor, "fx_taAbout")).setText("Ask me about quotes");
            return null;
        });
        pressLater(get(editor, "fx_SaveButton"));
        waitUntil("bob sees the new name", () -> "Alice Archer-Smith".equals(bob.getContact("alice").getName()));
        ContactInfo.Detail job = bob.getContact("alice").getUserDetail("JobTitle");
        // The detail value is accepted either as a map holding the text under "value" or as the
        // plain value.
        Object value = job.getValue() instanceof Map ? ((Map<?, ?>) job.getValue()).get("value") : job.getValue();
        assertEquals("Sales lead", value);
        waitUntil("menu shows the new name", () -> "Alice Archer-Smith".equals(fx(() -> menu.fx_lbUserName.getText())));
        assertFalse(editorShowing(), "editor closed");
    }

    private static boolean editorShowing() {
        return fx(() -> {
            UserProfileEditorController editor = get(menu, "userProfileEditorController");
            Node pane = get(editor, "fx_MainPane");
            // True only while the editor's main pane sits in a scene whose window is showing.
            return pane.getScene() != null && pane.getScene().getWindow() != null && pane.getScene().getWindow().isShowing();
        });
    }

    private static void closeAlerts() {
        fx(() -> {
            // Windows are copied to an array first, because hiding one changes Window.getWindows()
            // during the loop.
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert)
                    w.hide();
            return null;
        });
    }
}
