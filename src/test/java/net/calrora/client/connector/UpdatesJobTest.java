package net.calrora.client.connector;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import standin.server.StandInServer;

/** Job 6: the update check after sign-in, with the server offering updates (set in its accounts file). */
class UpdatesJobTest {

    private static File bin;

    @BeforeAll
    static void serverOffersUpdates() throws Exception {
        File dir = Files.createTempDirectory("calrora-updates").toFile();
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/accounts.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            data.put("updates", new JSONArray()
                    .put(offer("voipapp-1.1.jar", "new build"))
                    .put(offer("res_voipapp.jar", "own resources"))
                    .put(offer("res_otherbrand.jar", "another brand's resources")));
            File accounts = new File(dir, "accounts.json");
            Files.writeString(accounts.toPath(), data.toString());
            System.setProperty("standin.accounts", accounts.getPath());
        }
        // the program looks for its "bin" folder under the working directory
        System.setProperty("user.dir", dir.getPath());
        bin = new File(dir, "bin");
        start();
    }

    private static JSONObject offer(String name, String text) {
        return new JSONObject().put("name", name).put("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void offerAfterSignInLaterThenInstallLoadsThisBuildsPackages() throws Exception {
        signIn("alice", "alice123");
        waitForMainView();
        String available = ClientSingleton.getInstance().getString("updates_available");
        waitUntil("update prompt after sign-in", () -> available.equals(shownAlertText()));

        pressAlertButton(ClientSingleton.getInstance().getString("updates_ask_next_time"));
        waitUntil("prompt closed", () -> shownAlertText() == null);
        assertFalse(new File(bin, "voipapp-1.1.jar").exists(), "Later loads nothing");

        // the next check asks again
        new Thread(() -> ClientSingleton.getInstance().checkUpdates()).start();
        waitUntil("prompt again", () -> available.equals(shownAlertText()));
        pressAlertButton(ClientSingleton.getInstance().getString("updates_install"));
        waitUntil("packages loaded", () -> new File(bin, "voipapp-1.1.jar").exists() && new File(bin, "res_voipapp.jar").exists());
        assertEquals("new build", Files.readString(new File(bin, "voipapp-1.1.jar").toPath()));
        assertFalse(new File(bin, "res_otherbrand.jar").exists(), "another brand's resources are left out");
    }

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
        Platform.runLater(() -> button.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }
}
