/*
 * Builds what tests need without the program's start-up: temp settings and home folders, the
 * English bundle, a recording view model in ClientSingleton, StandInServer instances from edited
 * account data, and connectors signed in by the test. Reflection helpers set private fields and
 * create objects without running constructors. init must come before signInSingleton, because
 * signInSingleton reads clientListenersModel, which exists only after init adds the first
 * observer. startFx starts the toolkit once per JVM.
 */
package net.calrora.client.connector;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javafx.application.Platform;
import org.json.JSONObject;
import net.calrora.client.views.mainview.model.RecordingViewModel;
import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import standin.server.StandInServer;

/**
 * Test set-up: temp settings, the stand-in server, ClientSingleton's connector signed in the way
 * ClientSingleton.signIn does it, a second user's connector, and the JavaFX toolkit.
 */
public final class Rig {

    /** Stands in for the main view model (see RecordingViewModel). */
    public static RecordingViewModel viewModel;
    /**
     * Guards startFx, because Platform.startup throws if the toolkit is already running.
     */
    private static boolean fxStarted;

    /** Settings, saved objects and terminal-id files go to temp folders; the strings bundle is set. */
    public static void init() throws Exception {
        // Each init makes a new temp folder, so settings written after an earlier call are not
        // seen.
        File dir = Files.createTempDirectory("calrora-test").toFile();
        System.setProperty(ClientConnector.SETTINGS_DIR_PROPERTY, new File(dir, "settings").getPath());
        System.setProperty("user.home", new File(dir, "home").getPath());
        new File(dir, "home").mkdirs();
        ClientSingleton cs = ClientSingleton.getInstance();
        cs.setResourceBundle(ResourceBundle.getBundle("bundles.strings", Locale.ENGLISH));
        // the listeners model is created with the first observer, as MainViewModel does at start
        cs.addObserver((action, data) -> { }, "rig");
        // Made without its constructor and put into its starting state by reset; it then replaces
        // ClientSingleton's private mainViewModel.
        viewModel = allocate(RecordingViewModel.class);
        viewModel.reset();
        set(cs, "mainViewModel", viewModel);
    }

    public static int server() throws Exception {
        return server(data -> { });
    }

    /** A server on the stand-in accounts, changed by the caller. */
    public static int server(Consumer<JSONObject> change) throws Exception {
        // Reads the bundled accounts, lets change edit the JSON, and starts a server on a temp
        // copy, so each call can serve different data; port 0 lets the server pick a free port.
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/accounts.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            change.accept(data);
            File accounts = File.createTempFile("accounts", ".json");
            Files.writeString(accounts.toPath(), data.toString());
            return StandInServer.start(0, accounts.getPath());
        }
    }

    /** ClientSingleton's connector, with the client listener ClientSingleton gives it, signed in. */
    public static ClientConnector signInSingleton(int port, String login, String password) throws Exception {
        ClientSingleton cs = ClientSingleton.getInstance();
        ClientConnector cc = ClientConnector.getInstance(cs.getPackageName(), "P1234567890");
        set(cs, "clientConnector", cc);
        Object model = field(cs.getClass(), "clientListenersModel").get(cs);
        // The listener comes from ClientSingleton's clientListenersModel and is set before signIn,
        // so events from the sign-in itself reach it.
        cc.setClientEventListener((ClientEventListener) model.getClass().getMethod("initClientListener").invoke(model));
        cc.setServerAddress("127.0.0.1:" + port);
        cc.signIn(login, password.toCharArray(), null, true);
        return cc;
    }

    /** Another user's connector in this JVM (the connector is a singleton: its private constructor is used). */
    public static ClientConnector second(int port, String login, String password) throws Exception {
        // The private no-argument constructor gives an instance separate from the singleton, so
        // two users can be signed in to one server.
        Constructor<ClientConnector> c = ClientConnector.class.getDeclaredConstructor();
        c.setAccessible(true);
        ClientConnector cc = c.newInstance();
        cc.setServerAddress("127.0.0.1:" + port);
        cc.signIn(login, password.toCharArray(), null, true);
        return cc;
    }

    /** An instance made without running a constructor (for classes whose constructor opens windows). */
    @SuppressWarnings("unchecked")
    public static <T> T allocate(Class<T> type) throws Exception {
        // Unsafe.allocateInstance runs no constructor or field initializer, so every field keeps
        // its default value (null, 0 or false).
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches the most-derived class first; unlike AppTestSupport.get, it throws a checked
        // NoSuchFieldException when nothing matches.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 8 seconds, polling every 25 ms. Unlike AppTestSupport.waitUntil, an
        // exception from the condition is not caught and ends the wait.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what);
            Thread.sleep(25);
        }
    }

    public static synchronized void startFx() throws InterruptedException {
        if (fxStarted)
            return;
        CountDownLatch latch = new CountDownLatch(1);
        // Platform.startup runs the runnable on the FX thread once the toolkit is up, and the
        // latch holds the caller until then.
        Platform.startup(latch::countDown);
        // Keeps the toolkit running after the last window closes.
        Platform.setImplicitExit(false);
        latch.await();
        fxStarted = true;
    }
}
