/*
 * Signs alice in, connects bob and drives the main window's controls in order: the update check,
 * the search field and its call button, the "+" menu, the Ctrl+L layout switch and the window
 * buttons. All tests act on the one Stage. Each call is dropped and waited out, and the search
 * tests leave an empty field and the contacts tab, so the next test starts from a known state.
 */
package net.calrora.client.views.mainview;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/** Jobs 6 (no update), 9, 10, 11, 12: the main window's search, "+" menu, view mode and window buttons, as Alice with Bob. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainViewJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;
    private static Stage window;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
        window = (Stage) model().getParentWindow();
    }

    private static void fire(Node node, Event event) {
        // The event is only posted to the FX thread and not awaited, so callers follow with a
        // waitUntil.
        Platform.runLater(() -> node.fireEvent(event));
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type) {
        // A primary-button event with click count 1 at point (1, 1), used for clicks on nodes
        // without going through screen coordinates.
        return new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null);
    }

    private static List<String> listed() {
        // The ids of the list on show, with ContactInfoHeader rows left out so headers never count
        // as users.
        return fx(() -> ((List<ContactInfo>) get(main.fx_vbLists.getChildren().get(0), "dataInfoList")).stream()
                .filter(c -> !(c instanceof ContactInfoHeader)).map(ContactInfo::getId).collect(Collectors.toList()));
    }

    private static void type(String text) {
        fx(() -> {
            // The whole text is set in one step on the FX thread, so the search only ever sees the
            // final string.
            main.fx_tfSearch.setText(text);
            return null;
        });
    }

    @Test
    @Order(1)
    void noUpdateOfferedNoPrompt() throws Exception {
        ClientSingleton.getInstance().checkUpdates();
        // This empty fx round trip lets work that checkUpdates queued on the FX thread run before
        // the alert is read.
        fx(() -> null);
        assertNull(shownAlertText(), "no prompt when the server offers nothing");
    }

    @Test
    @Order(2)
    void searchFiltersTheListAndTheCallButtonCallsWhoWasTyped() throws Exception {
        press(main.fx_imgTabContact);
        waitUntil("users listed", () -> listed().containsAll(List.of("bob", "carol", "dave")));
        type("Bo");
        waitUntil("only bob listed", () -> listed().equals(List.of("bob")));
        // With text in the field, the call button fx_ivSearchPhone must be part of fx_spSearch.
        assertTrue(fx(() -> main.fx_spSearch.getChildren().contains(main.fx_ivSearchPhone)), "call button shown");

        type("Bob Baker");
        // The full name "Bob Baker" plus a click on the call button must ring bob's first line
        // (state 2) and empty the field.
        fire(main.fx_ivSearchPhone, mouse(MouseEvent.MOUSE_CLICKED));
        LineInfo bobLine = bob.getLines().get(0);
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        assertEquals("", fx(main.fx_tfSearch::getText), "field emptied");
        AudioCaller.dropCall(AudioCaller.getActiveLine());
        waitUntil("call ended", () -> bobLine.getState() == 0 && AudioCaller.getWorkingLinesCount() == 0);
    }

    @Test
    @Order(3)
    void emptiedSearchRestoresTheListAndEnterCallsWhoWasTyped() throws Exception {
        type("Car");
        waitUntil("only carol listed", () -> listed().equals(List.of("carol")));
        type("");
        waitUntil("full list back", () -> listed().containsAll(List.of("bob", "carol", "dave")));
        // Clearing the field must bring the full list back and remove the call button.
        assertFalse(fx(() -> main.fx_spSearch.getChildren().contains(main.fx_ivSearchPhone)), "no call button on an empty field");

        type("Bob Baker");
        // Enter pressed in the field must have the same effect as the call button: bob rings and
        // the field empties.
        fire(main.fx_tfSearch, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        LineInfo bobLine = bob.getLines().get(0);
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        assertEquals("", fx(main.fx_tfSearch::getText), "field emptied");
        AudioCaller.dropCall(AudioCaller.getActiveLine());
        waitUntil("call ended", () -> bobLine.getState() == 0 && AudioCaller.getWorkingLinesCount() == 0);

        // on the speed-dial tab the search filters the speed dials
        press(main.fx_imgTabSpeedDial);
        List<Pair<ContactInfo, ContactInfo>> dials = get(get(main, "tabSpeedDialController"), "contactInfoPairList");
        // The speed dials are checked through the pair list's toString, which must show "Carol
        // Clark" before filtering and only "Bob Baker" after.
        waitUntil("bob's and carol's speed dials", () -> fx(() -> dials.toString()).contains("Carol Clark"));
        type("Bob");
        waitUntil("only bob's speed dial", () -> fx(() -> dials.toString().contains("Bob Baker") && !dials.toString().contains("Carol Clark")));
        type("");
        press(main.fx_imgTabContact);
    }

    @Test
    @Order(4)
    void createMenuItemsOpenTheirWindows() throws Exception {
        press(main.fx_ivCreateMenu);
        waitUntil("menu shown", () -> fx(() -> main.fx_ivCreateMenu.getMyContextMenu().isShowing()));
        List<String> titles = fx(() -> main.fx_ivCreateMenu.getMyContextMenu().getItems().stream().map(MenuItem::getText).collect(Collectors.toList()));
        // The menu items must appear exactly in this order with these titles.
        assertEquals(List.of("New group", "Create contact", "New chat", "Speed dial"), titles);

        for (String title : titles) {
            Set<Window> before = fx(() -> new HashSet<>(Window.getWindows()));
            MenuItem item = fx(() -> main.fx_ivCreateMenu.getMyContextMenu().getItems().stream().filter(i -> title.equals(i.getText())).findFirst().get());
            Platform.runLater(item::fire);
            // Any newly shown window other than a ContextMenu counts. All new windows, the menu
            // included, are then hidden so the next item starts from the same set.
            waitUntil(title + " opens a window", () -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && !before.contains(w) && !(w instanceof javafx.scene.control.ContextMenu))));
            fx(() -> {
                Window.getWindows().stream().filter(w -> w.isShowing() && !before.contains(w)).collect(Collectors.toList()).forEach(Window::hide);
                return null;
            });
        }
    }

    @Test
    @Order(5)
    void ctrlLSwitchesToTheDialerLayoutAndBackAndStoresIt() throws Exception {
        // The Ctrl+L action is taken from the scene's accelerators and run on the FX thread, not
        // through a key event.
        Runnable ctrlL = fx(() -> window.getScene().getAccelerators().get(new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN)));
        double wide = fx(window::getWidth);
        fx(() -> {
            ctrlL.run();
            return null;
        });
        // The dialer layout must make the window narrower and store view mode 1; the second run
        // must widen it again and store 0.
        waitUntil("dialer layout", () -> fx(window::getWidth) < wide && Integer.valueOf(1).equals(alice.getProperty(Constants.CURRENT_VIEW_MODE)));
        double compact = fx(window::getWidth);
        fx(() -> {
            ctrlL.run();
            return null;
        });
        waitUntil("chat layout", () -> fx(window::getWidth) > compact && Integer.valueOf(0).equals(alice.getProperty(Constants.CURRENT_VIEW_MODE)));
    }

    @Test
    @Order(6)
    void fullScreenMinimiseAndCloseOnlyHides() throws Exception {
        Node max = get(main, "fx_MaxButton"), min = get(main, "fx_MinButton"), close = get(main, "fx_CloseButton");
        Rectangle2D before = fx(() -> new Rectangle2D(window.getX(), window.getY(), window.getWidth(), window.getHeight()));
        press(max);
        waitUntil("full screen", () -> ClientSingleton.getInstance().isFullScreenMode());
        Rectangle2D screen = fx(() -> javafx.stage.Screen.getPrimary().getVisualBounds());
        // Full screen means the width is within one pixel of the primary screen's visual bounds.
        waitUntil("fills the screen", () -> Math.abs(screen.getWidth() - fx(window::getWidth)) < 1);
        press(max);
        // After leaving full screen the width must equal exactly the width captured before.
        waitUntil("former bounds", () -> !ClientSingleton.getInstance().isFullScreenMode() && fx(window::getWidth) == before.getWidth());

        press(min);
        waitUntil("minimised", () -> fx(window::isIconified));
        ClientSingleton.getInstance().showWindow();

        press(close);
        waitUntil("hidden", () -> !fx(window::isShowing));
        ContactInfo aliceAtBob = bob.getContact("alice");
        // After close the window is hidden, but bob must still see alice with a state other than
        // -1, so closing does not sign her out.
        assertNotEquals(-1, aliceAtBob.getState(), "bob still sees alice signed in");
        ClientSingleton.getInstance().showWindow();
        waitUntil("shown again", () -> fx(window::isShowing));
    }
}
