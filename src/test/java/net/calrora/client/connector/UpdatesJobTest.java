/*
 * Checks the update offer that follows sign-in, end to end, across processes. The test method
 * writes an accounts file whose updates list holds three packages, starts a child JVM in a
 * temporary working directory running this class's main, and waits for that child to exit with 0
 * after Install. main answers the first offer with Later, then asks again and presses Install. The
 * restarted program finds bin already present and takes main's other branch: it signs in, checks
 * again and writes the alert it sees into the "restarted" file. The test then reads that file and
 * the contents of bin.
 */
package net.calrora.client.connector;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import standin.server.StandInServer;

/**
 * Job 6: the update check after sign-in, with the server offering updates (set in its accounts file). Install ends the
 * program and starts it again, so the program runs in a JVM of its own here, driven by this class's main.
 */
class UpdatesJobTest {

    @Test
    void offerAfterSignInLaterThenInstallLoadsThisBuildsPackagesAndStartsTheProgramAgain() throws Exception {
        // Everything the child produces (bin, out.log, restarted) lands in this fresh directory,
        // so bin is absent on the first start, which is what main's again flag relies on.
        File dir = Files.createTempDirectory("calrora-updates").toFile();
        File accounts = new File(dir, "accounts.json");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/accounts.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            data.put("updates", new JSONArray()
                    .put(offer("voipapp-1.1.jar", "new build"))
                    .put(offer("res_voipapp.jar", "own resources"))
                    .put(offer("res_otherbrand.jar", "another brand's resources")));
            Files.writeString(accounts.toPath(), data.toString());
        }
        // the program looks for its "bin" folder under the working directory
        File log = new File(dir, "out.log");
        // The child uses this JVM's java and class path and gets the accounts file through the
        // standin.accounts property; its stdout and stderr go together into out.log, which the
        // failure messages name.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dstandin.accounts=" + accounts, UpdatesJobTest.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // 150 seconds outlasts the child's own 120-second limit, so a stuck child ends itself
            // with 3 and fails the exit-code check instead of this wait.
            assertTrue(program.waitFor(150, TimeUnit.SECONDS), "the program ended after Install");
            assertEquals(0, program.exitValue(), "exit code; its output: " + log);
        } finally {
            // Kills the child if an assertion failed while it still ran; after a normal exit there
            // is nothing left to kill.
            program.destroyForcibly();
        }
        File bin = new File(dir, "bin");
        assertEquals("new build", Files.readString(new File(bin, "voipapp-1.1.jar").toPath()));
        assertTrue(new File(bin, "res_voipapp.jar").exists());
        assertFalse(new File(bin, "res_otherbrand.jar").exists(), "another brand's resources are left out");
        // Polls for up to 900 × 100 ms = 90 seconds for the restarted program, a process separate
        // from the child, to write its marker.
        for (int i = 0; i < 900 && !new File(dir, "restarted").exists(); i++)
            Thread.sleep(100);
        assertTrue(new File(dir, "restarted").exists(), "the program started again shows its window; output: " + log);
        // String.valueOf turns a null shownAlertText into "null", so this expects that no alert
        // shows after the restart.
        assertEquals("null", Files.readString(new File(dir, "restarted").toPath()), "the alert shown after the restart");
    }

    private static JSONObject offer(String name, String text) {
        return new JSONObject().put("name", name).put("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The program's JVM: signed in, it answers the offer with Later, then Install; started again, it tells which alert it shows. */
    public static void main(String[] args) {
        // Watchdog: if Install never ends this JVM, this thread exits with 3 after 120 seconds; as
        // a daemon it does not keep the JVM alive by itself.
        Thread limit = new Thread(() -> {
            try {
                Thread.sleep(120_000);
            } catch (InterruptedException e) {
            }
            System.exit(3);
        });
        limit.setDaemon(true);
        limit.start();
        try {
            File bin = new File("bin");
            // bin exists only after an Install has loaded packages into it, so its presence marks
            // the restarted run; it must be read before start().
            boolean again = bin.exists();
            start();
            if (again) {
                // signed in (to this JVM's server), what the folder now holds is not offered again
                signIn("alice", "alice123");
                waitForMainView();
                ClientSingleton.getInstance().checkUpdates();
                Thread.sleep(1000); // an offer's alert shows about 20 ms after the check
                Files.writeString(new File("restarted").toPath(), String.valueOf(shownAlertText()));
                // Exits with 0 at once, so the restarted run never reaches the first-run steps
                // below.
                System.exit(0);
            }
            signIn("alice", "alice123");
            waitForMainView();
            // The prompt is recognised by its text, fetched once here from the program's strings.
            String available = ClientSingleton.getInstance().getString("updates_available");
            waitUntil("update prompt after sign-in", () -> available.equals(shownAlertText()));

            pressAlertButton(ClientSingleton.getInstance().getString("updates_ask_next_time"));
            waitUntil("prompt closed", () -> shownAlertText() == null);
            // bin is a relative path, so this checks the working directory the parent chose.
            assertFalse(new File(bin, "voipapp-1.1.jar").exists(), "Later loads nothing");

            // the next check asks again; Install loads the packages, ends this JVM and starts the program again
            new Thread(() -> ClientSingleton.getInstance().checkUpdates()).start();
            waitUntil("prompt again", () -> available.equals(shownAlertText()));
            pressAlertButton(ClientSingleton.getInstance().getString("updates_install"));
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Looks up the button on the FX thread through fx. Among the showing windows whose scene root
     * is a MyAlert, it takes the footer box and returns the MyLabelButton whose label equals
     * title, or null if there is none.
     */
    private static void pressAlertButton(String title) {
        Node button = fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert) {
                    HBox footer = get(w.getScene().getRoot(), "footer");
                    for (Node n : footer.getChildren())
                        if (n instanceof MyLabelButton && title.equals(((MyLabelButton) n).getButtonLabelText()))
                            return n;
                }
            return null;
        });
        assertNotNull(button, "button " + title);
        // Fires a synthesized MOUSE_PRESSED with the primary button down, on the FX thread.
        // runLater returns before the handler runs, so callers wait for the effect themselves.
        Platform.runLater(() -> button.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }
}
