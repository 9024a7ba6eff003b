/*
 * Checks that the headset controller ClientSingleton starts turns HID input reports into call
 * actions on alice's line, with bob on a second connector at the far end. Reports go straight into
 * the controller's hidDataReceived, each wrapped in a HidServicesEvent for a device record that
 * device builds. The tests run in order and share the sign-in. Each test makes one call from bob
 * and ends it, so the next one starts with no call.
 */
package net.calrora.client.utils.usb;

import static net.calrora.client.AppTestSupport.get;
import static net.calrora.client.AppTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.WString;
import org.hid4java.HidDevice;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidDeviceInfoStructure;
import org.junit.jupiter.api.*;

import net.calrora.client.AppTestSupport;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/**
 * Job 86: the USB HID headset controller the program starts, fed the input reports hid4java hands
 * its listener. There is no such device here, so each report comes from a device record as hid4java
 * builds it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsbHidJobsTest {

    private static ClientConnector alice, bob;
    private static UsbHidController controller;

    @BeforeAll
    static void signIn() throws Exception {
        AppTestSupport.start();
        AppTestSupport.signIn("alice", "alice123");
        AppTestSupport.waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().orElseThrow();
        bob = AppTestSupport.secondConnector("bob", "bob123");
        // Read from ClientSingleton's usbHidController field through AppTestSupport.get.
        controller = get(ClientSingleton.getInstance(), "usbHidController");
    }

    /**
     * Fills the record hid4java builds from its device list; only the vendor id and the product
     * string differ between the two headsets the tests use.
     */
    private static HidDevice device(int vendorId, String product) {
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = "standin-" + product;
        info.vendor_id = (short) vendorId;
        info.product_id = 1;
        info.serial_number = new WString("1");
        info.manufacturer_string = new WString("Headsets Inc");
        info.product_string = new WString(product);
        info.usage_page = 0xb;
        info.usage = 5;
        return new HidDevice(info, null, new HidServicesSpecification());
    }

    /**
     * Takes ints so values above 0x7f can be written plainly; each is cut to its low byte. The
     * first byte selects the report the controller reads and the second carries the buttons.
     */
    private static void report(HidDevice device, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        controller.hidDataReceived(new HidServicesEvent(device, data));
    }

    /**
     * Bob dials alice's number 101, and the method returns the ringing line once AudioCaller
     * reports it.
     */
    private static LineInfo ringingAtAlice() throws Exception {
        bob.makeCall("101");
        waitUntil("alice rings", () -> AudioCaller.getIncomingCallLine() != null);
        return AudioCaller.getIncomingCallLine();
    }

    @Test
    @Order(1)
    void headsetButtonsAnswerMuteAndHangUpTheCall() throws Exception {
        assertNotNull(controller, "started with the connector");
        // Every line pane must hold this same controller in its usbNotification field.
        assertTrue(ClientSingleton.getInstance().getLineInfoPanes().stream()
                .allMatch(pane -> get(pane, "usbNotification") == controller), "every line pane tells the controller");
        HidDevice headset = device(0x0b0e, "USB headset");
        LineInfo line = ringingAtAlice();
        LineInfo bobLine = bob.getLines().get(0);

        // With report 2, the test expects 0x01 to answer, 0x05 to mute and 0x00 to hang up.
        report(headset, 2, 0x01);
        waitUntil("answered from the headset", () -> line.getState() == 3 && bobLine.getState() == 3);
        report(headset, 2, 0x05);
        waitUntil("muted from the headset", alice::getMute);
        report(headset, 2, 0x00);
        waitUntil("hung up from the headset", () -> line.getState() == 0 && bobLine.getState() == 0);
        // Mute is expected to switch off once the call ends, so the next test starts unmuted.
        waitUntil("mute cleared after the call", () -> !alice.getMute());
    }

    @Test
    @Order(2)
    void otherReportsAreIgnoredAndTheHoldKeyHoldsAndResumes() throws Exception {
        HidDevice headset = device(0x0b0e, "USB headset");
        LineInfo line = ringingAtAlice();
        LineInfo bobLine = bob.getLines().get(0);
        report(headset, 1, 0x01);   // not the telephony report
        // Waits 700 ms, long enough for an answer to have shown, before checking that the line
        // still rings (state 2).
        Thread.sleep(700);
        assertEquals(2, line.getState(), "still ringing");

        report(headset, 2, 0x01);
        waitUntil("answered", () -> line.getState() == 3);
        // A second device record with another vendor id and product string; the same report bytes
        // drive it.
        HidDevice yealink = device(0x6993, "Yealink UH36");
        // Report 2 with 0x09 toggles hold: the first report holds (alice 4, bob 16) and the second
        // resumes both to 3.
        report(yealink, 2, 0x09);
        waitUntil("held from the headset", () -> line.getState() == 4 && bobLine.getState() == 16);
        report(yealink, 2, 0x09);
        waitUntil("resumed from the headset", () -> line.getState() == 3 && bobLine.getState() == 3);
        report(yealink, 2, 0x00);
        waitUntil("hung up", () -> line.getState() == 0 && bobLine.getState() == 0);
    }
}
