/*
 * Checks contact import from start to finish. Each import writes a CSV file into a new temporary
 * folder that becomes the home folder, opens the settings popup and presses its import button. A
 * java.awt Robot then picks the file in the native dialog. importFile returns only after the popup
 * has closed, so the checks that follow read alice's contacts through the connector, and in the
 * first test also the not-authorized contacts tab.
 */
package net.calrora.client.views.settings;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** Job 74: contacts imported from a CSV file chosen in the settings' file dialog. */
class ImportContactsTest {

    private static MainViewSceneController main;
    private static ClientConnector connector;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        connector = ClientSingleton.getInstance().getClientConnector().get();
    }

    @Test
    void contactsFromACsvFileAppear() throws Exception {
        // A header line, then two rows; Yan's e-mail is empty, so a row ending in an empty value
        // must still be imported.
        importFile("firstname,lastname,phone,email\nZed,Zulu,5551,zed@x.test\nYan,Yu,5552,\n");
        waitUntil("contacts imported", () -> names().containsAll(List.of("Zed Zulu", "Yan Yu")));
        ContactInfo zed = connector.getContacts().stream().filter(c -> "Zed Zulu".equals(c.getName())).findFirst().get();
        // The number and the address are looked for in the contact's JSON text.
        assertTrue(zed.toJson().toString().contains("5551") && zed.toJson().toString().contains("zed@x.test"));

        // The tab's list mixes header rows with contacts; the wait below flattens each
        // ContactInfoHeader into its members, so both names are found whether they are grouped or
        // not.
        press(main.fx_imgTabContact_NA);
        // the list holds a header row per group, its members listed while the group is open
        waitUntil("listed in the contacts tab", () -> fx(() -> ((List<?>) get(get(main, "tabNotAutorizedContactsController"), "dataInfoList"))
                .stream().flatMap(c -> c instanceof ContactInfoHeader ? ((ContactInfoHeader) c).getMemberLists().stream() : java.util.stream.Stream.of((ContactInfo) c))
                .map(ContactInfo::getName).collect(Collectors.toList())).containsAll(List.of("Zed Zulu", "Yan Yu")));
    }

    @Test
    void aNameColumnWinsAndAnEmptyFileAddsNothing() throws Exception {
        // The Name value Xena Xu must win over the firstname value Ignored; the second row gives
        // nothing but a name.
        importFile("Name,firstname,phone\nXena Xu,Ignored,5553\nWes\n");
        waitUntil("contacts imported", () -> names().containsAll(List.of("Xena Xu", "Wes")));
        assertFalse(names().contains("Ignored"));

        int before = connector.getContacts().size();
        // A header with no rows gives nothing to wait for, so a fixed one-second sleep comes
        // before the count is compared.
        importFile("name,phone\n");
        Thread.sleep(1000);
        assertEquals(before, connector.getContacts().size());
    }

    private static List<String> names() {
        return connector.getContacts().stream().map(ContactInfo::getName).collect(Collectors.toList());
    }

    /** Opens the settings from the menu, presses import and picks the file in the native dialog. */
    private static void importFile(String text) throws Exception {
        // the dialog opens in the home folder; here it holds only the file
        Path home = Files.createTempDirectory("import");
        // Each call makes a new folder, so the dialog lists only this run's file.
        System.setProperty("user.home", home.toString());
        Files.writeString(home.resolve("contacts.csv"), text);
        openMenuItem("tab_menu_settings");
        waitUntil("settings shown", () -> shownRootWith("#fx_ibImportContacts") != null);
        // The popup is identified as the shown root that holds the import button; when that root
        // disappears, the import is finished.
        Parent settings = shownRootWith("#fx_ibImportContacts");
        // the general tab is filled on a pool thread, which also hands the button its handler, and
        // ends by marking the popup mode
        waitUntil("general tab filled", () -> fx(() -> List.of("#fx_hbCenterPane", "#fx_hbSidePane", "#fx_hbNonePane").stream()
                .anyMatch(id -> ((MyRadioButton) settings.lookup(id)).isSelected())));
        // A short margin after the pool thread's last step, before the button is pressed.
        Thread.sleep(200);
        Node button = settings.lookup("#fx_ibImportContacts");
        assertTrue(fx(() -> button.getLayoutBounds().getWidth() > 0), "the import button can be clicked");
        // Fired with runLater and not waited for, so this thread stays free to work the dialog
        // that the press opens.
        Platform.runLater(() -> button.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        pickFirstFileInDialog();
        waitUntil("settings closed after the import", () -> shownRootWith("#fx_ibImportContacts") == null);
    }

    /**
     * With no window manager the native dialog opens at the screen's top left, over the bare
     * (black) screen; the home folder holds only the file, so its row is the first. It is
     * double-clicked through the X server, as a user does, until the dialog is gone.
     */
    private static void pickFirstFileInDialog() throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        // The pixel at (20, 300) turns from bare to drawn when the dialog appears; the same pixel
        // going bare again means the dialog is gone.
        waitUntil("file dialog shown", () -> !bare(robot.getPixelColor(20, 300)));
        // At most 10 tries, each a double-click at the fixed point (230, 84) with half a second on
        // either side.
        for (int attempt = 0; attempt < 10 && !bare(robot.getPixelColor(20, 300)); attempt++) {
            Thread.sleep(500);
            robot.mouseMove(230, 84);
            for (int i = 0; i < 2; i++) {
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            }
            Thread.sleep(500);
        }
    }

    private static boolean bare(java.awt.Color c) {
        // Near black: the channel sum must be under 30, e.g. (10, 10, 9) sums to 29 and counts as
        // bare, while (10, 10, 10) does not.
        return c.getRed() + c.getGreen() + c.getBlue() < 30;
    }
}
