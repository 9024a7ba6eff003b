/*
 * Presses the in-app shortcuts on the main window's scene and checks what each one does, then
 * checks the Settings hotkeys list against the accelerators the scene has bound. The tests share
 * one sign-in as alice and a second connector as bob. @Order runs the call test first, so the
 * second test starts with its call already hung up. keys fires a Ctrl key press at the focused
 * node, and opens waits for the new window it causes and closes it. Every check polls state with
 * waitUntil rather than asserting at once.
 */
package net.calrora.client.views.mainview.model;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.*;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.settings.SettingsController;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Job 88: the in-app shortcuts MainViewModel.initHotKey binds, and their list in Settings › Hotkeys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShortcutsJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().orElseThrow();
        bob = secondConnector("bob", "bob123");
    }

    /** The key pressed in the main window, as the toolkit delivers it (a dialog it opens may wait). */
    private static void keys(KeyCode code, boolean shift) {
        Platform.runLater(() -> {
            Scene scene = model().getParentWindow().getScene();
            Node owner = scene.getFocusOwner();
            Event.fireEvent(owner != null && owner.getScene() == scene ? owner : scene.getRoot(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, true, false, false));
        });
        // An empty fx call lets the queued press be processed before keys returns.
        fx(() -> null);
    }

    private static List<Window> shownWindows() {
        // The window list is read on the FX thread and copied, so the size and contains checks in
        // opens work on a snapshot.
        return fx(() -> {
            List<Window> shown = new ArrayList<>();
            Window.getWindows().stream().filter(Window::isShowing).forEach(shown::add);
            return shown;
        });
    }

    /** Runs the keys and waits for the window they open, which is then closed as its close button does. */
    private static void opens(KeyCode code, boolean shift) throws Exception {
        List<Window> before = shownWindows();
        keys(code, shift);
        // The count is compared with the snapshot taken before the keys, so any window the
        // shortcut adds will do; the new window is then picked as a showing window that is not in
        // that snapshot.
        waitUntil(code + " opens a window", () -> shownWindows().size() > before.size());
        Window opened = shownWindows().stream().filter(w -> !before.contains(w)).findAny().orElseThrow();
        fx(() -> {
            ((ClientUtil) get(ClientSingleton.getInstance(), "clientUtil")).closeContactListView();
            opened.hide();
            return null;
        });
    }

    @Test
    @Order(1)
    void shortcutsDriveTheCallAndTheViews() throws Exception {
        // The view mode is read from the controller's private property, and each L press is
        // checked only against the start value, so the test passes from either mode.
        SimpleIntegerProperty viewMode = get(main, "currentViewMode");
        int mode = viewMode.get();
        keys(KeyCode.L, false);
        waitUntil("view mode switched", () -> viewMode.get() != mode);
        keys(KeyCode.L, false);
        waitUntil("view mode back", () -> viewMode.get() == mode);
        keys(KeyCode.K, false);
        // K shows tab 6, and a second K goes back to tab 3, the sessions tab.
        waitUntil("numpad shown", () -> main.getCurrentTab() == 6);
        keys(KeyCode.K, false);
        waitUntil("list back", () -> main.getCurrentTab() == 3);
        opens(KeyCode.N, false);
        opens(KeyCode.G, false);
        opens(KeyCode.O, false);

        // Bob calls 101 so that alice's line rings. Alice's incoming line and bob's first line are
        // captured once, so every later wait follows the same LineInfo objects.
        bob.makeCall("101");
        waitUntil("alice rings", () -> AudioCaller.getIncomingCallLine() != null);
        LineInfo line = AudioCaller.getIncomingCallLine();
        LineInfo bobLine = bob.getLines().get(0);
        keys(KeyCode.UP, false);
        // Each wait checks both alice's line and bob's line: 3 on both after Up, 4 and 16 while
        // held, and 0 on both after Down.
        waitUntil("answered", () -> line.getState() == 3 && bobLine.getState() == 3);
        keys(KeyCode.M, true);
        // Shift+M toggles mute, which is read directly from alice's connector.
        waitUntil("muted", alice::getMute);
        keys(KeyCode.M, true);
        waitUntil("unmuted", () -> !alice.getMute());
        keys(KeyCode.H, true);
        waitUntil("held", () -> line.getState() == 4 && bobLine.getState() == 16);
        keys(KeyCode.H, true);
        waitUntil("resumed", () -> line.getState() == 3 && bobLine.getState() == 3);
        // Shift+T and Shift+A each open a window during the call, and each window is closed again
        // before Down hangs up.
        opens(KeyCode.T, true);
        opens(KeyCode.A, true);
        keys(KeyCode.DOWN, false);
        waitUntil("hung up", () -> line.getState() == 0 && bobLine.getState() == 0);
    }

    @Test
    @Order(2)
    void hotkeysListNamesTheBoundKeysAndCallKeysNeedACall() throws Exception {
        // as the menu's Settings item opens it (the popup may wait for its close), then its Hotkeys tab
        AtomicReference<SettingsController> opened = new AtomicReference<>();
        // Settings is created and shown inside runLater because show may wait for the popup to
        // close. The reference is set before show, so the wait below sees it.
        Platform.runLater(() -> {
            opened.set(new SettingsController());
            opened.get().show();
        });
        waitUntil("settings shown", () -> opened.get() != null);
        SettingsController settings = opened.get();
        fx(() -> {
            MyLabel tab = get(settings, "fx_lbHotkeys");
            // A synthetic primary click on the Hotkeys label switches the dialog to that tab.
            tab.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        List<String> keys = new ArrayList<>();
        // The twelve rows mlHotkey1 to mlHotkey12 are read. Each must start with Ctrl+ and parse
        // with KeyCombination.valueOf to a key that the main scene's accelerators contain.
        for (int i = 1; i <= 12; i++) {
            String row = "mlHotkey" + i;
            keys.add(fx(() -> ((MyLabel) get(settings, row)).getText()));
        }
        Scene scene = model().getParentWindow().getScene();
        for (String key : keys) {
            assertTrue(key.startsWith("Ctrl+"), key);
            assertTrue(scene.getAccelerators().containsKey(KeyCombination.valueOf(key)), key + " is bound");
        }
        // A distinct count of 12 means no combination is listed twice.
        assertEquals(12, keys.stream().distinct().count(), "each listed once");

        // with no call, the call keys change nothing
        keys(KeyCode.UP, false);
        keys(KeyCode.DOWN, false);
        Thread.sleep(500);
        assertEquals(0, AudioCaller.getWorkingLinesCount());
    }
}
