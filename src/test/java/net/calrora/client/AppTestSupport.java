/*
 * Brings the whole client up once per JVM against a StandInServer and gives tests the moves a user
 * makes: filling the login form, pressing and clicking nodes, opening menu items and reading
 * alerts. Nearly every helper reads FX state, so reads go through fx, which runs a task on the FX
 * thread and blocks for its result. Waits go through waitUntil, which polls every 100 ms for up to
 * TIMEOUT. Private controller fields are reached by name through get. start must come before
 * signIn, and signIn before waitForMainView or any helper that uses mainView.
 */
package net.calrora.client;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.views.login.LoginSceneControllerNew;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import standin.server.StandInServer;

/**
 * Starts the stand-in server and the program (as UserClient.main does) once per test JVM, and
 * drives the login scene the way a user does.
 */
public final class AppTestSupport {

    /**
     * The limit in milliseconds for both fx's wait for a result and waitUntil's polling, 30
     * seconds each.
     */
    public static final long TIMEOUT = 30_000;
    /**
     * Zero until start has run, so a later start returns at once and the program is launched only
     * once.
     */
    private static int port;

    private AppTestSupport() {
    }

    /** Temp settings (unless a test set its own), server on a free port, program launched; returns when the login pane waits for input. */
    public static synchronized void start() throws Exception {
        if (port != 0)
            return;
        // A settings folder set before the first call is kept, otherwise a new temp folder is
        // used. user.home is moved there as well, so files the program puts under the home folder
        // go to the same place.
        String dir = System.getProperty(ClientConnector.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("calrora-test").toString());
        System.setProperty(ClientConnector.SETTINGS_DIR_PROPERTY, dir);
        System.setProperty("user.home", dir);
        // Port 0 lets the server choose a free port, which it returns; serverAddress builds the
        // login address from it.
        port = StandInServer.start(0);
        System.setProperty("prism.lcdtext", "false");
        // Without this the toolkit would exit when the last window closes, for example when the
        // close button hides the main window.
        Platform.setImplicitExit(false);
        // Application.launch blocks until the program exits, so it runs on its own daemon thread,
        // which does not keep the JVM alive after the tests.
        Thread launcher = new Thread(() -> Application.launch(UserClient.class), "test-launcher");
        launcher.setDaemon(true);
        launcher.start();
        // Any part can throw while the program is still building its model: login() dereferences a
        // null model, and get may find no field yet. waitUntil counts such a throw as "not yet".
        waitUntil("login pane shown", () -> ClientSingleton.getInstance().getMainViewModel() != null
                && ClientSingleton.getInstance().getClientConnector().isPresent()
                && login() != null && fx(() -> login().fx_LoginPane.isVisible()));
    }

    public static String serverAddress() {
        return "127.0.0.1:" + port;
    }

    public static MainViewModel model() {
        return ClientSingleton.getInstance().getMainViewModel();
    }

    public static LoginSceneControllerNew login() {
        return get(model(), "loginSceneControllerNew");
    }

    public static MainViewSceneController mainView() {
        // Unlike login, this checks for a missing model, so waitForMainView's condition turns
        // false instead of throwing.
        return model() == null ? null : get(model(), "mainViewSceneController");
    }

    /** Fills login, password and server address into the login scene and presses its button. */
    public static void signIn(String user, String password) throws Exception {
        LoginSceneControllerNew c = login();
        // All steps run in one FX task, so the button fires with every field already set; the
        // private fields are read through get.
        fx(() -> {
            ((TextField) get(c, "fx_etLogin")).setText(user);
            ((TextField) get(c, "fx_etPass")).setText(password);
            c.fx_etDomain.setText(serverAddress());
            ((Button) get(c, "fx_btnLogin")).fire();
            return null;
        });
    }

    /** Waits until the main scene from mainview.fxml is the shown window's scene. */
    public static MainViewSceneController waitForMainView() throws Exception {
        // All parts must hold at once, because a non-null mainView alone does not show that its
        // root is in the window's current scene.
        waitUntil("main view shown", () -> mainView() != null && fx(() -> model().getParentWindow().isShowing()
                && model().getParentWindow().getScene() != null && mainView().fx_RootPane.getScene() == model().getParentWindow().getScene()));
        fx(() -> null); // let queued runLater work finish
        return mainView();
    }

    /** Text of a shown alert (MyAlert popup), or null. */
    public static String shownAlertText() {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert) {
                    MyTextArea text = get(w.getScene().getRoot(), "myTextArea");
                    // Returns an empty string rather than null when the alert has no text area, so
                    // null means only that no alert is shown.
                    return text == null ? "" : text.getText();
                }
            }
            return null;
        });
    }

    /** A primary-button press, which is what the program's ImageButtons listen to. */
    public static void press(Node node) {
        fx(() -> {
            // Click count 1, no modifier keys, primary button down, marked as synthesized. The
            // event is sent straight to the node, so nothing drawn over it can catch it, unlike
            // with clickOnScreen.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /**
     * A real click (a Robot's) at the node's centre on screen, once the node has a size there and stands still (a pane
     * just added is laid out in a later pulse): it reaches what a user's click reaches.
     */
    public static void clickOnScreen(Node node) throws InterruptedException {
        // Holds the bounds seen by the previous poll; it is a one-element array because a lambda
        // cannot assign to a local variable.
        javafx.geometry.Bounds[] last = new javafx.geometry.Bounds[1];
        waitUntil(node.getId() + " clicked where it is shown", () -> fx(() -> {
            javafx.geometry.Bounds b = node.localToScreen(node.getBoundsInLocal()), before = last[0];
            last[0] = b;
            // Clicks only when two polls 100 ms apart see the same non-empty bounds; a pane still
            // moving gives unequal bounds and is polled again. Null bounds mean the node is not in
            // a shown window.
            if (b == null || b.getWidth() < 1 || b.getHeight() < 1 || !b.equals(before))
                return false;
            // The Robot is made and used inside the FX task because JavaFX requires Robot calls on
            // the FX thread.
            javafx.scene.robot.Robot robot = new javafx.scene.robot.Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
            return true;
        }));
    }

    /** A second connector in this JVM (the connector is a singleton), signed in to the server. */
    public static ClientConnector secondConnector(String user, String password) throws Exception {
        return Rig.second(port, user, password);
    }

    public static ContactInfo byName(ClientConnector cc, String name) {
        // The first contact with exactly this name wins, and the result is null when none matches,
        // which the polling in created relies on.
        return cc.getContacts().stream().filter(c -> name.equals(c.getName())).findFirst().orElse(null);
    }

    /** A contact of the signed-in user's own, with a phone, saved through the program's connector as the contact editor saves it. */
    public static ContactInfo created(String name, String phone) throws Exception {
        ClientConnector connector = ClientSingleton.getInstance().getClientConnector().get();
        ContactInfo c = ContactInfo.createContact(null);
        c.setName(name);
        c.addCustomDetail("Phone", phone);
        connector.setContactInfo(c, false);
        // The contact shows up in getContacts only after the server answers, so it is polled for
        // before being read back.
        waitUntil(name + " known", () -> byName(connector, name) != null);
        return byName(connector, name);
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T fx(Callable<T> task) {
        try {
            // On the FX thread the task runs at once, because queuing it with runLater and then
            // waiting would block the very thread that must run it.
            if (Platform.isFxApplicationThread())
                return task.call();
            CompletableFuture<T> f = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    f.complete(task.call());
                } catch (Throwable e) {
                    f.completeExceptionally(e);
                }
            });
            // A task failure arrives here inside an ExecutionException and a timeout as a
            // TimeoutException. Both are wrapped in IllegalStateException below, so only a task
            // run directly on the FX thread passes its RuntimeException through unchanged.
            return f.get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean())
                    return;
            } catch (RuntimeException ignored) {
                // state still being built on other threads
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    /** Reads a field, private or inherited. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        // Searches from the runtime class up to Object, so a field in a subclass hides a field of
        // the same name higher up.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // This is a RuntimeException, so inside waitUntil a field that does not exist yet just
        // means trying again.
        throw new IllegalArgumentException("No field " + name + " in " + target.getClass());
    }

    /**
     * Clicks an item of the menu tab by its title key. The item is clicked without waiting, since
     * its handler may hold the FX thread in a nested loop (a popup shown with showAndWait).
     */
    public static void openMenuItem(String titleKey) throws Exception {
        // The press opens the menu tab; its labels can appear in a later pulse, hence the polling
        // below.
        press(mainView().fx_imgTabMenu);
        String title = ClientSingleton.getInstance().getString(titleKey);
        // The first label in scene order whose text equals the localized title is found, and its
        // parent is taken as the clickable item.
        java.util.function.Supplier<Node> item = () -> mainView().fx_RootPane.lookupAll(".label").stream()
                .filter(n -> n instanceof javafx.scene.control.Label && title.equals(((javafx.scene.control.Label) n).getText()))
                .map(Node::getParent).findFirst().orElse(null);
        waitUntil("menu item " + titleKey, () -> fx(item::get) != null);
        Node node = fx(item::get);
        // Fired through runLater without waiting; waiting through fx would time out while a
        // showAndWait popup holds the thread.
        Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Root of a shown window that holds a node matching the CSS selector (fx:id gives the id), or null. */
    public static javafx.scene.Parent shownRootWith(String selector) {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                // lookup searches the root itself and everything under it, and the first showing
                // window in Window.getWindows order wins.
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(selector) != null)
                    return w.getScene().getRoot();
            }
            return null;
        });
    }
}
