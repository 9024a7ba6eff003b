/*
 * Exercises the settings popup of the signed-in program across its general, PBX, voicemail
 * greeting, audio and video tabs. Each test changes controls as a user would, then checks what the
 * connector, the phone device, the server or a restarted connector holds. Every test opens the
 * popup through openSettings, which first closes any popup left showing and waits for the general
 * tab's pool thread. Controls are found by id, and helpers reach the text field, slider or combo
 * box that a custom control holds inside it; node work is wrapped in fx.
 */
package net.calrora.client.views.settings;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.stage.Window;
import javafx.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.smile.telephony.video.VideoCapability;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.audiorecorder.VoiceMessageRecorder;
import net.calrora.client.utils.viewers.combobox.MyComboBox;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.audiomessage.AudioMessagePane;

import smile.cti.client.ClientConnector;
import smile.cti.phone.PhoneDevice;

/** Jobs 73, 75–78: the settings popup opened from the menu tab of the running program. */
class SettingsJobsTest {

    private static ClientConnector connector;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        waitForMainView();
        connector = ClientSingleton.getInstance().getClientConnector().get();
    }

    @Test
    void generalSettingsAreKeptAcrossARestart() throws Exception {
        Parent settings = openSettings();
        // turnOn leaves a switch that is already on alone, so the test holds however earlier saves
        // left these settings.
        turnOn(settings.lookup("#fx_tsOpenUrlInExternalBrowser"));
        turnOn(settings.lookup("#fx_tsOpenChatAfterAnswer"));
        click(settings.lookup("#fx_hbSidePane"));
        turnOn(settings.lookup("#fx_tsAutoCallPicUp"));
        // 15 replaces whatever delay is shown; the wait below expects it back as the Integer 15.
        type(settings.lookup("#fx_tfAutoCallPicUp"), "15");
        save(settings);
        waitUntil("general settings saved", () -> Integer.valueOf(15).equals(connector.getProperty("Auto answer delay")));

        // a restarted program reads them back from the settings folder
        ClientConnector restarted = restartedConnector();
        assertEquals(true, restarted.getProperty(Constants.OPEN_URL_IN_EB));
        assertEquals(true, restarted.getProperty(Constants.OPEN_CHAT_AFTER_ANSWER));
        assertEquals(SettingsController.SHOW_SIDE_POPUP, restarted.getProperty(Constants.SHOW_POPUP));
        assertEquals(true, restarted.getProperty("Auto answer"));

        // again is an effectively final copy of the reopened popup, for use in the lambdas below.
        settings = openSettings();
        Parent again = settings;
        assertTrue(fx(() -> ((MyToggleSwitch) again.lookup("#fx_tsOpenUrlInExternalBrowser")).isSelected()));
        assertTrue(fx(() -> ((MyRadioButton) again.lookup("#fx_hbSidePane")).isSelected()));
        assertEquals("15", fx(() -> textOf(again.lookup("#fx_tfAutoCallPicUp"))));
        close(settings);
    }

    @Test
    void generalSettingsRefuseWhatTheyCannotKeep() throws Exception {
        Parent settings = openSettings();
        turnOn(settings.lookup("#fx_tsAutoCallPicUp"));
        // 20 is stored first, so the emptied field below has a known value to fall back on.
        type(settings.lookup("#fx_tfAutoCallPicUp"), "20");
        save(settings);
        waitUntil("delay saved", () -> Integer.valueOf(20).equals(connector.getProperty("Auto answer delay")));

        // an emptied delay keeps the stored one; saving call records without a folder stays off
        Parent next = openSettings();
        type(next.lookup("#fx_tfAutoCallPicUp"), "");
        // Pressed, not turned on, so it flips the switch; the assertion shows the switch does turn
        // on in the popup even though the stored value stays off.
        press(next.lookup("#fx_tsSaveCallsRecords"));
        assertTrue(fx(() -> ((MyToggleSwitch) next.lookup("#fx_tsSaveCallsRecords")).isSelected()));
        save(next);
        // SAVE_CALL_RECORDS reading false marks that the second save ran; only then is the delay
        // checked to still be 20.
        waitUntil("saved again", () -> Boolean.FALSE.equals(connector.getProperty(Constants.SAVE_CALL_RECORDS)));
        assertEquals(20, connector.getProperty("Auto answer delay"));
    }

    @Test
    void pbxOptionsAreStoredOnTheServer() throws Exception {
        Parent settings = openPbxOptions();
        press(settings.lookup("#fx_tsUnconditional"));
        type(field(settings, "#fx_vbUnconditional"), "200");
        press(settings.lookup("#fx_tsNotAnswered"));
        type(field(settings, "#fx_vbNotAnswered"), "300");
        type(settings.lookup("#fx_tfNotAnsweredTime"), "25");
        press(settings.lookup("#fx_tsBusyLines")); // switched on, but no number typed
        // Voicemail is forced off whatever its starting state, which the server's voicemail false
        // below depends on.
        if (fx(() -> ((MyToggleSwitch) settings.lookup("#fx_ibVoiceMail")).isSelected()))
            press(settings.lookup("#fx_ibVoiceMail"));
        type(settings.lookup("#fx_tfLinesCount"), "2");
        save(settings);
        // Incoming lines reaching 2 marks the save as done, so the server values are read only
        // after it.
        waitUntil("lines stored", () -> Integer.valueOf(2).equals(connector.getProperty("Incoming lines")));

        // another sign-in of the same user gets them from the server
        Map<?, ?> options = secondConnector("alice", "alice123").getOptions();
        assertEquals(true, options.get("fwdall"));
        assertEquals("200", options.get("fwdallnumber"));
        assertEquals(true, options.get("fwdnans"));
        assertEquals("300", options.get("fwdnansnumber"));
        assertEquals(25, options.get("fwdtimeout"));
        assertEquals(false, options.get("fwdbusy"), "a forward without a number is stored off");
        assertEquals(false, options.get("voicemail"));
        assertEquals(2, options.get("Incoming lines"));

        Parent again = openPbxOptions();
        // The forward number sits in a field made in code, reached through field, and it can fill
        // in later, hence the wait.
        waitUntil("stored number shown", () -> "300".equals(fx(() -> textOf(field(again, "#fx_vbNotAnswered")))));
        assertEquals("25", fx(() -> textOf(again.lookup("#fx_tfNotAnsweredTime"))));
        javafx.geometry.Bounds timeout = fx(() -> again.lookup("#fx_tfNotAnsweredTime").localToScene(again.lookup("#fx_tfNotAnsweredTime").getLayoutBounds()));
        // The timeout field must be at least 40 wide and end within the scene's width, so the
        // popup does not cut it off.
        assertTrue(timeout.getWidth() >= 40 && timeout.getMaxX() <= fx(() -> again.getScene().getWidth()), "the timeout field is shown in the popup: " + timeout);
        // more lines than the phone has are refused: the field falls back to the phone's count
        fx(() -> {
            // The caret moves to the end and 9 is inserted after the stored 2, as a keystroke
            // would, giving 29.
            TextField lines = (TextField) again.lookup("#fx_tfLinesCount").lookup(".text-field");
            lines.end();
            lines.replaceSelection("9");
            return null;
        });
        // The refused value is replaced by the number of line channels on the phone device.
        assertEquals(String.valueOf(connector.getPhoneDevice().getLineChannels().size()), fx(() -> textOf(again.lookup("#fx_tfLinesCount"))));
        close(again);
    }

    @Test
    void voicemailGreetingIsRecordedAndSent() throws Exception {
        Parent settings = openPbxOptions();
        // Voicemail is put off first, so the test can check that the greeting press then does
        // nothing.
        if (fx(() -> ((MyToggleSwitch) settings.lookup("#fx_ibVoiceMail")).isSelected()))
            press(settings.lookup("#fx_ibVoiceMail"));
        // A zero width would mean the button is not laid out, and the press below would prove
        // nothing.
        assertTrue(fx(() -> settings.lookup("#fx_ibRecordEmailGreening").getLayoutBounds().getWidth() > 0), "the greeting button can be clicked");
        press(settings.lookup("#fx_ibRecordEmailGreening"));
        Thread.sleep(300);
        // 300 ms after the press, no showing window has an AudioMessagePane root.
        assertNull(greetingPane(), "no recording while voicemail is off");

        press(settings.lookup("#fx_ibVoiceMail"));
        // the recorder popup is shown with showAndWait: its press is not waited for
        Node greeting = settings.lookup("#fx_ibRecordEmailGreening");
        javafx.application.Platform.runLater(() -> greeting.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitUntil("greeting recorder shown", () -> greetingPane() != null);
        AudioMessagePane pane = greetingPane();
        // The circle of radius 60 is taken as the record control; get fails the test if there is
        // none.
        Circle record = fx(() -> (Circle) pane.lookupAll("Circle").stream().filter(c -> ((Circle) c).getRadius() == 60).findFirst().get());
        press(record);
        Thread.sleep(500);
        // Pressed twice, half a second apart; the recorder's file is read only after the second
        // press.
        press(record);
        VoiceMessageRecorder recorder = get(pane, "voiceMessageRecorder");
        // The control at index 2 of the pane's child at index 2 is pressed to send the greeting.
        press(fx(() -> ((Pane) pane.getChildren().get(2)).getChildren().get(2)));
        waitUntil("greeting on the server", () -> connector.getOptions().get("voicemailPromptBytes") != null);
        File file = get(recorder, "file");
        // The byte count the server reports must equal the recorder file's length, cast to int.
        assertEquals((int) file.length(), connector.getOptions().get("voicemailPromptBytes"));
        assertFalse(fx(() -> pane.getScene().getWindow().isShowing()));
        close(settings);
    }

    @Test
    void audioSettingsShowTheDeviceLinesAndSetItsLevels() throws Exception {
        Parent settings = openSettings();
        click(settings.lookup("#fx_lbAudio"));
        // The sliders do not exist until the tab is built, hence the null check; both levels above
        // zero show the tab has read the device.
        waitUntil("audio levels read", () -> fx(() -> settings.lookup("#fx_slJitterBuffer") != null
                && slider(settings, "#fx_slJitterBuffer").getValue() > 0 && slider(settings, "#fx_slRingDevices").getValue() > 0));
        PhoneDevice device = connector.getPhoneDevice();
        // Source lines fill the playback list and target lines the record list; each list is
        // compared whole, order included.
        assertEquals(Collections.list(device.getAudioSourceLines()), items(settings, "#fx_vbPlaybackDevices"));
        assertEquals(Collections.list(device.getAudioTargetLines()), items(settings, "#fx_vbRecordDevices"));
        boolean agc = fx(() -> ((MyToggleSwitch) settings.lookup("#fx_tsRecordAGC")).isSelected());
        fx(() -> {
            // Levels are slider values divided by 100: record 60 becomes 0.6 on the device and as
            // the stored Record level, and ring 40 becomes 0.4.
            slider(settings, "#fx_slRecordDevices").setValue(60);
            slider(settings, "#fx_slRingDevices").setValue(40);
            // Jitter and AEC values are stored as given: 300 as minjitter, whose arrival ends the
            // wait, and 200 as AEC tail.
            slider(settings, "#fx_slJitterBuffer").setValue(300);
            slider(settings, "#fx_slAEC").setValue(200);
            return null;
        });
        // The AGC switch is flipped from the state read above, so the stored AGC OUT must be the
        // opposite of agc.
        press(settings.lookup("#fx_tsRecordAGC"));
        save(settings);
        waitUntil("audio settings saved", () -> Integer.valueOf(300).equals(connector.getProperty("minjitter")));
        assertEquals(0.6f, device.getRecordLevel(), 0.001);
        assertEquals(0.4f, device.getRingLevel(), 0.001);
        assertEquals(0.6, (Double) connector.getProperty("Record level"), 0.001);
        assertEquals(200, connector.getProperty("AEC tail"));
        assertEquals(!agc, connector.getProperty("AGC OUT"));

        // moving a level and closing without saving puts the device back
        Parent again = openSettings();
        click(again.lookup("#fx_lbAudio"));
        waitUntil("stored level shown", () -> fx(() -> again.lookup("#fx_slRingDevices") != null && slider(again, "#fx_slRingDevices").getValue() == 40));
        press(again.lookup("#fx_ibRingDevices")); // the ring test plays at the slider's level
        fx(() -> {
            // Moved to 90 while the ring test plays; the 800 ms pause lets the level reach the
            // device before the popup closes unsaved.
            slider(again, "#fx_slRingDevices").setValue(90);
            return null;
        });
        Thread.sleep(800);
        close(again);
        // Compared with a 0.001 margin, because the level is a float.
        waitUntil("ring level restored", () -> Math.abs(device.getRingLevel() - 0.4f) < 0.001);
    }

    @Test
    void savedDeviceNamesAreMatchedToTheCurrentLines() {
        List<String> lines = List.of("Speakers (USB)", "Headset");
        // An exact match keeps the saved name, with the flag false.
        assertEquals(new Pair<>(false, "Headset"), SettingsController.getCurrentDeviceName(lines, "Headset"));
        // A saved name that is part of a line's name gives that full line name, with the flag
        // false.
        assertEquals(new Pair<>(false, "Speakers (USB)"), SettingsController.getCurrentDeviceName(lines, "Speakers"));
        // A name that matches no line, like null just below, gives the first line with the flag
        // true.
        assertEquals(new Pair<>(true, "Speakers (USB)"), SettingsController.getCurrentDeviceName(lines, "Gone"));
        assertEquals(new Pair<>(true, "Speakers (USB)"), SettingsController.getCurrentDeviceName(lines, null));
        // With no lines at all, the result is an empty name and false.
        assertEquals(new Pair<>(false, ""), SettingsController.getCurrentDeviceName(List.of(), "Headset"));
    }

    @Test
    void videoSettingsOfferTheCamerasAndKeepTheRestriction() throws Exception {
        Parent settings = openSettings();
        click(settings.lookup("#fx_lbVideo"));
        waitUntil("video tab shown", () -> fx(() -> settings.lookup("#fx_tsRestricted") != null));
        // Cameras appear in the device's order, and bitrates exactly as PhoneDevice.BITRATE lists
        // them.
        assertEquals(List.of(connector.getPhoneDevice().getCaptureDeviceNames()), items(settings, "#fx_hbVideoDevices"));
        assertEquals(List.of(PhoneDevice.BITRATE), items(settings, "#fx_vbBitrate"));
        choose(settings, "#fx_vbBitrate", "1024000");
        press(settings.lookup("#fx_tsRestricted"));
        save(settings);
        // Video capabilities being set marks the save as done; the first capability carries the
        // parameters checked below.
        waitUntil("video settings saved", () -> connector.getProperty("Video capabilities") != null);
        assertEquals("1024000", connector.getProperty("Video bitrate"));
        VideoCapability cap = (VideoCapability) ((Vector<?>) connector.getProperty("Video capabilities")).get(0);
        assertEquals("428014", cap.getParameter("profile-level-id"));
        assertEquals("001f", cap.getParameter("max-recv-level"));

        Parent again = openSettings();
        click(again.lookup("#fx_lbVideo"));
        waitUntil("video tab shown again", () -> fx(() -> again.lookup("#fx_tsRestricted") != null));
        assertTrue(fx(() -> ((MyToggleSwitch) again.lookup("#fx_tsRestricted")).isSelected()));
        assertEquals("1024000", fx(() -> combo(again, "#fx_vbBitrate").getSelectedItem()));
        // Turning the restriction off and saving must change the first capability's
        // profile-level-id to 42801f.
        press(again.lookup("#fx_tsRestricted"));
        save(again);
        waitUntil("unrestricted saved", () -> "42801f".equals(((VideoCapability) ((Vector<?>) connector.getProperty("Video capabilities")).get(0))
                .getParameter("profile-level-id")));
    }

    // ---------------------------------------------------------------- helpers

    private static Parent openSettings() throws Exception {
        // Any settings popup still showing is closed first, so every test starts from a freshly
        // filled one.
        if (shownRootWith("#fx_SaveButton") != null)
            close(shownRootWith("#fx_SaveButton"));
        openMenuItem("tab_menu_settings");
        waitUntil("settings shown", () -> shownRootWith("#fx_SaveButton") != null);
        Parent settings = shownRootWith("#fx_SaveButton");
        // Both sides of the window must be at least 500, so the popup opens at its full size.
        assertTrue(fx(() -> settings.getScene().getWindow().getHeight() >= 500 && settings.getScene().getWindow().getWidth() >= 500), "popup has its size");
        // the general tab is filled on a pool thread; it ends by marking the popup mode
        waitUntil("general tab filled", () -> fx(() -> List.of("#fx_hbCenterPane", "#fx_hbSidePane", "#fx_hbNonePane").stream()
                .anyMatch(id -> ((MyRadioButton) settings.lookup(id)).isSelected())));
        Thread.sleep(200);
        return settings;
    }

    private static Parent openPbxOptions() throws Exception {
        Parent settings = openSettings();
        click(settings.lookup("#fx_lbPBXOptions"));
        // A timeout still showing 30, or an empty lines count, counts as not yet read; the wait
        // ends only once other values are shown.
        waitUntil("pbx options read", () -> fx(() -> settings.lookup("#fx_tfNotAnsweredTime") != null
                && !textOf(settings.lookup("#fx_tfNotAnsweredTime")).equals("30")
                && !textOf(settings.lookup("#fx_tfLinesCount")).isEmpty()));
        return settings;
    }

    /** Switches a toggle on with a press, as a user does, unless it is on. */
    private static void turnOn(Node toggle) {
        if (!fx(() -> ((MyToggleSwitch) toggle).isSelected()))
            press(toggle);
    }

    private static void save(Parent settings) {
        press(settings.lookup("#fx_SaveButton"));
    }

    private static void close(Parent settings) throws Exception {
        press(settings.lookup("#fx_CloseStage"));
        // The popup counts as closed once no shown root holds the save button.
        waitUntil("settings closed", () -> shownRootWith("#fx_SaveButton") == null);
    }

    private static AudioMessagePane greetingPane() {
        return fx(() -> {
            // The recorder opens as its own window, so every showing window is searched for an
            // AudioMessagePane root; null when there is none.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof AudioMessagePane)
                    return (AudioMessagePane) w.getScene().getRoot();
            return null;
        });
    }

    /** The text field a forwarding row gets in code, inside its holder. */
    private static Node field(Parent settings, String holder) {
        return fx(() -> ((Pane) settings.lookup(holder)).getChildren().get(0));
    }

    private static Slider slider(Parent settings, String id) {
        // The id names a holder; the Slider inside it is found by its slider style class.
        return (Slider) settings.lookup(id).lookup(".slider");
    }

    /** The combo box the controller put into the holder. */
    private static MyComboBox combo(Parent settings, String holder) {
        // Returns the first MyComboBox among the holder's direct children, or null.
        for (Node n : ((Pane) settings.lookup(holder)).getChildren())
            if (n instanceof MyComboBox)
                return (MyComboBox) n;
        return null;
    }

    private static List<?> items(Parent settings, String holder) {
        // The entries are the items of the combo box's own context menu, read by field name.
        return fx(() -> get(get(combo(settings, holder), "myContextMenu"), "items"));
    }

    /** Clicks the item in the combo box's drop-down list. */
    private static void choose(Parent settings, String holder, String item) {
        fx(() -> {
            // Only a Label whose text equals item is clicked; with no match nothing happens, and
            // the earlier choice stays.
            for (Node label : ((Pane) get(get(combo(settings, holder), "myContextMenu"), "itemsBox")).getChildren())
                if (label instanceof javafx.scene.control.Label && item.equals(((javafx.scene.control.Label) label).getText()))
                    label.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** What a user does in a text control: select all and type over it. */
    private static void type(Node control, String text) {
        fx(() -> {
            // The control wraps a TextField found by its text-field style class; selecting all
            // first makes the new text replace the old, and an empty text clears it.
            TextField tf = (TextField) control.lookup(".text-field");
            tf.selectAll();
            tf.replaceSelection(text);
            return null;
        });
    }

    private static String textOf(Node control) {
        // Not wrapped in fx, so callers read it inside fx.
        return ((TextField) control.lookup(".text-field")).getText();
    }

    private static void click(Node node) {
        fx(() -> {
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** A connector as a restarted program makes it: it reads the saved settings before any sign-in. */
    private static ClientConnector restartedConnector() throws Exception {
        // getDeclaredConstructor with setAccessible reaches the no-argument constructor even when
        // it is not public.
        Constructor<ClientConnector> c = ClientConnector.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
