/*
 * Connects USB HID headsets to the softphone's call state. hid4java reports attached devices, and
 * those that pass a filter are kept in canOpenHidDevices. Call events (present, connected, mute,
 * hold, disconnect) become output reports per vendor or product, and input reports become answer,
 * drop, mute, hold or DTMF actions through AudioCaller and the client connector. While
 * PlantronicsREST.hasActiveDevice is set, most call events go to PlantronicsREST instead of HID
 * writes. start must run first: it registers this listener and launches the daemon scan thread,
 * which stopUsbHidController ends. lastConnectedTime, set on connect, arms the drop guard in
 * dropCall.
 */
package net.calrora.client.utils.usb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.usb.planctronics_poly.PlantronicsREST;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidApi;
import org.hid4java.jna.HidDeviceStructure;

import smile.cti.client.LineInfo;

public class UsbHidController implements HidServicesListener, IUsbNotification {

    /**
     * Devices that passed the attach filter; every outbound report and the detach handling go
     * through this list, and equality here decides duplicates.
     */
    private final List<HidDevice> canOpenHidDevices = new ArrayList<>();

    private HidServices hidServices;
    private Thread scanThread;
    /**
     * Sleep in milliseconds between manual scans in the scan thread; separate from the 5000 given
     * to the hid4java specification.
     */
    private final int scanInterval = 2000;

    /**
     * Time in milliseconds of the last off-hook report sent by onConnectedCall; 0 disables the
     * drop guard in dropCall.
     */
    private long lastConnectedTime;

    /**
     * Stop flag polled by the scan thread loop; startScan clears it and stopScan sets it.
     */
    private boolean down;

    /**
     * Lowercase hex text of a whole input report mapped to the keypad character to send; it stays
     * empty until a device with vendor ID 0x6993 is added.
     */
    private final Map<String, Character> yelinkDTMF = new HashMap<>();

    private final Map<String, String> yelinkNumbers = new HashMap<>();


    private final boolean IS_YEALINK_TEST = false;

    /**
     * Compared against lowercase hex built with %02x, so the letter case of these constants must
     * stay lowercase.
     */
    private final String YEALINK_CALLING_NUMBER_ENDS = "020000000200000002010000";

    /**
     * Used as a prefix match in yealinkAction to answer an incoming call.
     */
    private final String YEALINK_OFFHOOK = "0200000002010000";

    /**
     * Besides answering, this prefix lets a report through the gate in dataReceived, but only on
     * macOS, where keyData is filled before the gate.
     */
    private final String YEALINK_OFFHOOK_MAC_PREFIX = "9b0100009b000000";

    /**
     * Matched against the full hex string with contentEquals, so extra trailing bytes prevent a
     * match.
     */
    private final String YEALINK_END_CALL = "0240000002000000";


    @SuppressWarnings("DuplicatedCode")
    public void start() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "create");
        PlantronicsREST.doShowDeviceInfo();

        // Configure to use custom specification
        HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
        // Use the manual start feature to get immediate attach events
        hidServicesSpecification.setAutoStart(false);
        // Read incoming data automatically in the background thread
        hidServicesSpecification.setAutoDataRead(true);
        // Cadence between polling for data
        hidServicesSpecification.setDataReadInterval(500);

        hidServicesSpecification.setScanInterval(5000);

        // Turns on hid4java's traffic logging for all devices.
        HidApi.logTraffic = true;

        hidServices = HidManager.getHidServices(hidServicesSpecification);
        hidServices.addHidServicesListener(this);

        startScan();
    }

    public void stopUsbHidController() {
        // Plantronics handling takes priority: when active, only the REST device is closed and the
        // scan thread keeps running.
        if (PlantronicsREST.hasActiveDevice) {
            PlantronicsREST.closeDevice();
        } else if (hidServices != null) {
            stopScan();
            // Sends DISCONNECT reports and schedules delayed closes while the devices are still
            // listed.
            onDisconnectCall();
            // On macOS the caller is held for 1100 ms before returning.
            if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                try {
                    Thread.sleep(1100);
                } catch (InterruptedException e) {
                    // An interruption during the wait is rethrown unchecked, so the caller sees
                    // the stop fail.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Called when a device is attached
     *
     * @param event The HID event
     */
    public void hidDeviceAttached(HidServicesEvent event) {
        // Listener entry point; the device from the event is handed to the private filter.
        HidDevice hidDevice = event.getHidDevice();
        hidDeviceAttached(hidDevice);
    }

    /**
     * Filters a newly seen device, then adds it once per mixer entry of the direct-audio kind;
     * addToCanConnectHid ignores repeats.
     */
    private void hidDeviceAttached(HidDevice hidDevice) {

        // The two usage clauses together reject any device whose usage page is not 0xb, whatever
        // its usage. Devices also pass only with a product name that is not empty and mentions
        // neither mouse nor keyboard, a manufacturer without Microsoft, and a non-empty serial
        // number.
        if (hidDevice == null || hidDevice.getProduct() == null ||
                ((hidDevice.getUsagePage() != decode("0xb") && hidDevice.getUsage() != decode("0x5")) ||
                        (hidDevice.getUsagePage() != decode("0xb") && hidDevice.getUsage() == decode("0x5"))) ||
                hidDevice.getProduct().isEmpty() || hidDevice.getProduct().toLowerCase().contains("mouse") ||
                hidDevice.getProduct().toLowerCase().contains("keyboard") || hidDevice.getManufacturer().contains("Microsoft") ||
                hidDevice.getSerialNumber().isEmpty()) {
            return;
        }

        // A device is kept only if the audio system lists at least one mixer whose info class name
        // contains DirectAudioDeviceInfo.
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info info : mixerInfo) {
            if (info.getClass().getSimpleName().contains("DirectAudioDeviceInfo")) {
                addToCanConnectHid(hidDevice);
            }
        }
    }

    /**
     * Parses hex or decimal text with Integer.decode; for example "0x6993" gives 27027.
     */
    private int decode(String hex) {
        return Integer.decode(hex);
    }

    /**
     * Synchronized on this instance; the contains check prevents the repeated calls from the mixer
     * loop from adding the same device twice.
     */
    private synchronized void addToCanConnectHid(HidDevice hidDevice) {
        if (!canOpenHidDevices.contains(hidDevice)) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "add hid p device isPlantronicsPolyProduct : " + isPlantronicsPolyProduct(hidDevice));
            // Devices with vendor ID 0x047f are deduplicated by product ID plus serial number,
            // since one headset can appear as several HID entries, and each new one triggers a
            // delayed PlantronicsREST.doShowDeviceInfo call.
            if (isPlantronicsPolyProduct(hidDevice)) {
                Optional<HidDevice> optionalHidDevice = canOpenHidDevices.stream().filter(hidDevice1 ->
                        hidDevice1.getProductId() == hidDevice.getProductId() && hidDevice1.getSerialNumber().equals(hidDevice.getSerialNumber())).findAny();
                if (optionalHidDevice.isEmpty()) {
                    canOpenHidDevices.add(hidDevice);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "add hid p device : " + hidDevice);
                    TimerExecutor.getInstance().setMyAction(PlantronicsREST::doShowDeviceInfo).startWithDelay(20);
                }
            } else {
                canOpenHidDevices.add(hidDevice);
                // Attaching a device with vendor ID 0x6993 fills the DTMF table that yealinkAction
                // relies on; refilling only overwrites the same keys.
                if (isYealinkLinkProduct(hidDevice)) {
                    initYelinkDTMF();
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "add hid hash=" + hidDevice.hashCode() + " device  =" + hidDevice + " hidDevice.isClosed() : "+hidDevice.isClosed());
            }
        }
    }

    /**
     * Called when a device is detached
     *
     * @param event The HID event
     */
    public void hidDeviceDetached(HidServicesEvent event) {
        // Only devices present in the list are handled; others are ignored.
        HidDevice hidDevice = event.getHidDevice();
        if (canOpenHidDevices.remove(hidDevice)) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "PlantronicsREST.hasActiveDevice : " + PlantronicsREST.hasActiveDevice);
            // While REST is active, the REST device is closed only when no vendor-0x047f device
            // remains in the list, so detaching one of several entries keeps it open.
            if (PlantronicsREST.hasActiveDevice) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "PlantronicsREST noneMatch : " + canOpenHidDevices.stream().noneMatch(hidDevice1 -> isPlantronicsPolyProduct(hidDevice1)));
                if (canOpenHidDevices.stream().noneMatch(hidDevice1 -> isPlantronicsPolyProduct(hidDevice1))) {
                    PlantronicsREST.closeDevice();
                    PlantronicsREST.hasActiveDevice = false;
                }
            } else
                hidDevice.close();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "close HidDevice " + hidDevice);
        }
    }

    public void hidFailure(HidServicesEvent event) {
        // Logs the device and its last error message.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "hidFailure HidDevice " + event.getHidDevice() + " error : " + event.getHidDevice().getLastErrorMessage());
    }

    @Override
    public void onDisconnectCall() {
        // Before terminating a REST call, an active mute on the connector is cleared on the
        // headset so the next call does not start muted.
        if (PlantronicsREST.hasActiveDevice) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                if (clientConnector.getMute()) {
                    PlantronicsREST.onMute(false);
                }
            });
            PlantronicsREST.onTerminateCall();
            PlantronicsREST.closeDevice();
        } else {
            // Disarms the drop guard so a later drop report is not ignored.
            lastConnectedTime = 0;

            for (HidDevice hidDevice : canOpenHidDevices) {
                // Every listed device receives a three-zero-byte DISCONNECT report, and its close
                // is scheduled with delay 100 so the write happens before the handle closes.
                byte[] command = new byte[]{0x00, 0x00, 0x00};
                sendLEDCommand(hidDevice, LED_COMMAND.DISCONNECT, command);
                TimerExecutor.getInstance().setMyAction(hidDevice::close).startWithDelay(100);
            }
        }
    }

    @Override
    public void onPresentCall(boolean isIncomingCall) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onPresentCall openedDevices.size() =" + canOpenHidDevices.size() + " PlantronicsREST.hasActiveDevice=" + PlantronicsREST.hasActiveDevice);

        if (PlantronicsREST.hasActiveDevice) {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            // Nothing is sent when no line is active or PlantronicsREST.openDevice returns false;
            // spaces in the line text are replaced with %20 before it is passed on.
            if (lineInfo != null)
                if (PlantronicsREST.openDevice()) {
                    PlantronicsREST.onPresentCall(isIncomingCall, lineInfo.toString().replace(" ", "%20"));
                }
        } else {
            // Locks the list itself, which is a different monitor from the instance lock held by
            // addToCanConnectHid and dataReceived.
            synchronized (canOpenHidDevices) {
                for (int i = canOpenHidDevices.size() - 1; i >= 0; i--) {
                    HidDevice hidDevice = canOpenHidDevices.get(i);
                    // Opens a closed device, then checks again, because open can fail and leave it
                    // closed.
                    if (hidDevice.isClosed()) {
                        hidDevice.open();
                    }
                    if (!hidDevice.isClosed()) {
                        if (isIncomingCall) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "open hid device : " + hidDevice);
                            sendLEDCommand(hidDevice, true);
                        }
                    } else {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "hid device : " + hidDevice + " is closed");
                    }
                }
            }
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onPresentCall openedDevices.size() =" + canOpenHidDevices.size());
    }

    @Override
    public void onConnectedCall() {
        try {
            if (!PlantronicsREST.hasActiveDevice) {
                canOpenHidDevices.forEach(hidDevice -> {
                    // A failure on one device is caught and printed so the remaining devices still
                    // get their report.
                    try {
                        if (!hidDevice.isClosed()) {
                            lastConnectedTime = System.currentTimeMillis();
                            sendLEDCommand(hidDevice, false);
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                });
            } else {
                LineInfo lineInfo = AudioCaller.getActiveLine();
                PlantronicsREST.onConnectCall(lineInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the first byte of a two-byte report for ring or off-hook. For example, ringing on a
     * device whose product name contains "Jabra Link" gives 0x18, and off-hook on vendor 13323
     * with report ID 5 gives 0x02. The second byte stays 0.
     */
    private void sendLEDCommand(HidDevice hidDevice, boolean isRinging) {
        byte[] bytes = new byte[2];
        LED_COMMAND ledCommand = isRinging ? LED_COMMAND.RING : LED_COMMAND.OFF_HOOK;

        if (isRinging) {
            if (isCustomBTRelease(hidDevice))
                bytes[0] = 0x04;
            else if (isJabraLinkProduct(hidDevice)) {
                bytes[0] = 0x18;
            } else
                bytes[0] |= (byte) 0x04;
        } else {
            if (isCustomBTRelease(hidDevice)) {
                if (getReportID(hidDevice) == 0x05) {
                    bytes[0] = 0x02;
                } else bytes[0] = 0x01;
            } else if (isJabraProduct(hidDevice)) {
                bytes[0] = 0x01;
            } else if (isYealinkLinkProduct(hidDevice)) {
                bytes[0] |= (byte) 0x01;
            } else bytes[0] |= (byte) 0x01;
        }

        sendLEDCommand(hidDevice, ledCommand, bytes);
    }

    /**
     * Applies the mute state to each listed device in turn.
     */
    public void onMute(boolean isMute) {
        canOpenHidDevices.forEach(hidDevice -> onMute(hidDevice, isMute));
    }

    /**
     * Sends nothing while the active line's state is 1 or 2; otherwise builds a 64-byte report
     * whose first byte depends on the device. For example, mute on a device that is neither vendor
     * 13323, Jabra nor vendor 0x6993 gives 0x01 | 0x02 | 0x10 = 0x13.
     */
    public void onMute(HidDevice hidDevice, boolean isMute) {
        LineInfo lineInfo = AudioCaller.getActiveLine();
        if (lineInfo != null && (lineInfo.getState() == 1 || lineInfo.getState() == 2)) {
            return;
        }

        // With REST active the state goes to PlantronicsREST once per listed device, since the
        // per-device loop in onMute(boolean) calls this for each.
        if (PlantronicsREST.hasActiveDevice) {
            PlantronicsREST.onMute(isMute);
        } else if (!canOpenHidDevices.isEmpty()) {
            LED_COMMAND ledCommand = isMute ? LED_COMMAND.MUTE : LED_COMMAND.UNMUTE;

            byte[] bytes = new byte[64];
            if (isMute) {
                if (isCustomBTRelease(hidDevice)) {
                    if (getReportID(hidDevice) == 0x05) {
                        bytes[0] = 0x12; //00010010
                    } else {
                        bytes[0] = 0x03; //00000011
                    }
                } else {
                    if (isJabraProduct(hidDevice)) {
                        bytes[0] = 0x27;
                    } else if (isYealinkLinkProduct(hidDevice)) {
                        bytes[0] |= (byte) 0x01;
                        bytes[0] |= (byte) 0x02;
                    } else {
                        bytes[0] |= (byte) 0x01;
                        bytes[0] |= (byte) 0x02;
                        bytes[0] |= (byte) 0x10;
                    }
                }
            } else {
                if (isCustomBTRelease(hidDevice)) {
                    if (getReportID(hidDevice) == 0x05) {
                        bytes[0] = 2;
                    } else bytes[0] = 1;
                } else if (isJabraLinkProduct(hidDevice)) {
                    // Unmute value 23 is only for product names containing "Jabra Link" or "Jabra
                    // MOTION"; other Jabra products fall to the generic 0x01.
                    bytes[0] = 23;
                } else {
                    bytes[0] |= (byte) 0x01; //0b00001
                }
            }

            sendLEDCommand(hidDevice, ledCommand, bytes);
        }
    }

    /**
     * Applies the hold state to each listed device; onHold(HidDevice, boolean) acts only on some
     * of them.
     */
    public void onHold(boolean isHold) {
        canOpenHidDevices.forEach(hidDevice -> onHold(hidDevice, isHold));
    }

    /**
     * Acts only on open devices with vendor ID 0x6993 whose product name does not start with
     * "Yealink BT"; hold sets 0x08 and resume sets 0x01 in the first byte.
     */
    private void onHold(HidDevice hidDevice, boolean isHold) {
        if (!isYealinkLinkProduct(hidDevice))
            return;

        if (hidDevice.isClosed() || hidDevice.getProduct() == null || hidDevice.getProduct().startsWith("Yealink BT"))
            return;

        LED_COMMAND ledCommand = isHold ? LED_COMMAND.HOLD : LED_COMMAND.RESUME;

        byte[] bytes = new byte[64];
        if (isHold) {
            bytes[0] |= 0x08; //00001000
        } else {
            bytes[0] |= (byte) 0x01;//00000001
        }


        sendLEDCommand(hidDevice, ledCommand, bytes);
    }


    /**
     * Common writer: it picks the report ID from getReportID and writes with a packet length of 2
     * on macOS or 16 elsewhere. A return of -1 is treated as failure and logged with the device's
     * last error; closed devices are skipped silently.
     */
    private void sendLEDCommand(HidDevice hidDevice, LED_COMMAND ledCommand, byte[] command) {
        byte reportId = getReportID(hidDevice);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "sendLEDComment reportId = " + reportId + " command = " + ledCommand);
        printBytes(command[0]);
        if (!hidDevice.isClosed()) {
            int sent = hidDevice.write(command, ClientUtil.getOS() == ClientUtil.OS.MAC ? 2 : 16, reportId);
            if (sent == -1) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendLEDRing HidApi.write getLastErrorMessage : " + hidDevice.getLastErrorMessage());
            } else {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "sendLEDRing HidApi.write sent : " + sent);
            }
        }
    }

    /**
     * Called when data is received
     *
     * @param event The HID event
     */
    public void hidDataReceived(HidServicesEvent event) {
        // hid4java callback for incoming reports, forwarded to the synchronized handler.
        dataReceived(event);
    }

    /**
     * Synchronized on this instance, so reports from several devices are handled one at a time.
     * The report is gated, turned into lowercase hex, and routed by device type: vendor 0x6993,
     * then vendor 13323, then Jabra product names, then the generic handler.
     */
    private synchronized void dataReceived(HidServicesEvent event) {
        HidDevice hidDevice = event.getHidDevice();

        byte[] dataReceived = event.getDataReceived();
        StringBuilder keyData = new StringBuilder();


        // keyData is filled before the gate only on macOS for vendor 0x6993, so the Mac prefix
        // check below can match only there; elsewhere keyData is still empty at the gate.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC && isYealinkLinkProduct(hidDevice)) {
            for (byte digitByte : dataReceived) {
                keyData.append(String.format("%02x", digitByte));
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "hidDataReceived 1 keyData=" + keyData + " dataReceived[0]=" + dataReceived[0] + " " + keyData.toString().contains(YEALINK_OFFHOOK));
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "hidDataReceived 2 keyData=" + keyData + " dataReceived[0]=" + dataReceived[0]);

        // Reports from devices other than vendor 13323 pass only if their first byte is 2 or their
        // hex starts with the Mac prefix.
        if (!isCustomBTRelease(hidDevice) && dataReceived[0] != 2 && !keyData.toString().startsWith(YEALINK_OFFHOOK_MAC_PREFIX)) {
            return;
        }

        // Rebuilds the hex text from scratch so it never holds a doubled copy from the macOS
        // branch; for example bytes {0x02, 0x05} give "0205".
        keyData = new StringBuilder();
        for (byte digitByte : dataReceived) {
            keyData.append(String.format("%02x", digitByte));
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "hidDataReceived " + " dataReceived.length=" + dataReceived.length + " hidDevice=" + hidDevice.getProduct() + " report Id = " + dataReceived[0] + " from " + keyData);
        StringBuilder firstByte = new StringBuilder();
        printBytes(dataReceived[1]);
        // Bit string of byte 1, least significant bit first; 0x05 becomes "1 0 1 0 0 0 0 0 ".
        for (int i = 0; i < 8; i++) {
            firstByte.append(getBit(dataReceived[1], i) ? "1 " : "0 ");
        }

        // A non-null incoming-call line makes each handler answer instead of drop or mute.
        LineInfo lineInfo = AudioCaller.getIncomingCallLine();
        ClientSingleton.toLog(this.getClass().getSimpleName(), " getIncomingCallLine=" + lineInfo + " isCustomRelease(hidDevice)=" + isCustomBTRelease(hidDevice) + " isJabraProduct(hidDevice)=" + isJabraProduct(hidDevice) + " isYealinkLinkProduct(hidDevice)=" + isYealinkLinkProduct(hidDevice) + " dataReceived[1]=" + dataReceived[1]);

        if (isYealinkLinkProduct(hidDevice)) {
            yealinkAction(hidDevice, dataReceived, keyData, lineInfo);
        } else if (isCustomBTRelease(hidDevice)) {
            customBTAction(hidDevice, dataReceived, lineInfo);
        } else if (isJabraProduct(hidDevice)) {
            jabraAction(hidDevice, dataReceived, keyData, lineInfo);
        } else {
            usbHidAction(hidDevice, dataReceived, keyData, firstByte, lineInfo);
        }
    }

    /**
     * Generic handler. It answers on bit 0 while a call is incoming. Otherwise it mutes when bits
     * 0 to 2 are all set or byte 1 is 5, ignores reports with only bits 0 and 1 leading, and may
     * drop the active call.
     */
    private void usbHidAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, StringBuilder firstByte, LineInfo lineInfo) {
        if (dataReceived[0] != 2) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), " command =" + keyData + " rejected");
            return;
        }

        if (lineInfo != null) {
            if (getBit(dataReceived[1], 0)) {
                answerCall(lineInfo);
            }
        } else if (firstByte.toString().startsWith("1 1 1") || dataReceived[1] == 0x05) {
            setMute();
        } else if (firstByte.toString().startsWith("1 1")) {
            // ignored
        } else if ((lineInfo = AudioCaller.getActiveLine()) != null) {
            // Drops when byte 1 is zero (eight zero bits), or for products starting with "Jabra"
            // other than "Jabra Evolve 65" whose bit pattern does not match any of the three
            // excluded prefixes; the report ID test is always true here after the early return.
            if (((dataReceived[0] == 2 && !firstByte.toString().startsWith("1 0 0") && hidDevice.getProduct() != null && !"Jabra Evolve 65".equals(hidDevice.getProduct()) && hidDevice.getProduct().startsWith("Jabra") && !firstByte.toString().startsWith("0 0 0 1 0 0 0 0") && !firstByte.toString().startsWith("1 0 1 0 0 0 0 0"))) || firstByte.toString().startsWith("0 0 0 0 0 0 0 0")) {
                dropCall(lineInfo);
            }
        }
    }

    /**
     * Jabra handler: while a call is incoming, byte 1 of 0x16 on Engage models, or 1 or 5 on any
     * Jabra model, answers. With no incoming call, 6 drops the active line and hex containing
     * "020f" anywhere toggles mute.
     */
    private void jabraAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, LineInfo lineInfo) {
        if (lineInfo != null) {
            if (isJabraEngageProduct(hidDevice) && dataReceived[1] == (byte) 0x16) {
                answerCall(lineInfo);
            } else if (dataReceived[1] == 1 || dataReceived[1] == 5) {
                answerCall(lineInfo);
            }
        } else {
            if (dataReceived[1] == 6) {
                lineInfo = AudioCaller.getActiveLine();
                dropCall(lineInfo);
            } else if (keyData.toString().contains("020f")) { //Mute
                setMute();
            }
        }
    }

    /**
     * Handler for vendor 13323. Byte 1 of 1 answers an incoming call. Otherwise byte 1 of 0, or
     * byte 5 of 0 in a report of at least 8 bytes, drops the active line, and mute follows on 5,
     * 0x15, or 1 when the report ID is 5.
     */
    private void customBTAction(HidDevice hidDevice, byte[] dataReceived, LineInfo lineInfo) {
        if (lineInfo != null) {
            if (dataReceived[1] == 0x01) {
                answerCall(lineInfo);
            }
        } else {
            if (dataReceived[1] == 0 || dataReceived.length >= 8 && dataReceived[5] == 0) {
                lineInfo = AudioCaller.getActiveLine();
                dropCall(lineInfo);
            } else {
                if (dataReceived[1] == 0x05 || dataReceived[1] == 0x15 || (getReportID(hidDevice) == 0x05) && dataReceived[1] == 1) {
                    setMute();
                }
            }
        }
    }

    /**
     * Handler for vendor 0x6993. With no incoming call, a report whose full hex is in the DTMF
     * table sends that digit before any drop, hold or mute checks; byte 1 of 0x09 toggles hold.
     */
    private void yealinkAction(HidDevice hidDevice, byte[] dataReceived, StringBuilder keyData, LineInfo lineInfo) {
        if (lineInfo != null) {
            if (dataReceived[1] == 0x00000002 || keyData.toString().startsWith(YEALINK_OFFHOOK) || keyData.toString().startsWith(YEALINK_OFFHOOK_MAC_PREFIX)) {
                answerCall(lineInfo);
            } else if (YEALINK_END_CALL.contentEquals(keyData)) {
                dropCall(lineInfo);
            }
        } else {
            lineInfo = AudioCaller.getActiveLine();
            if (!yelinkDTMF.isEmpty() && yelinkDTMF.containsKey(keyData.toString())) {
                char ch = yelinkDTMF.get(keyData.toString());
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "send digit : " + ch);
                    clientConnector.sendDigit(ch);
                });
            } else if (dataReceived[1] == 0x00000000 || dataReceived.length >= 8 && dataReceived[5] == 0 || YEALINK_END_CALL.contentEquals(keyData.toString())) {
                dropCall(lineInfo);
            } else {
                if (dataReceived[1] == 0x09) {
                    setHold(lineInfo);
                } else if (dataReceived[1] == 0x05 || dataReceived[1] == 0x15 || (getReportID(hidDevice) == 0x05) && dataReceived[1] == 1) {
                    setMute();
                }
            }
        }
    }


    private void answerCall(LineInfo lineInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), " AudioCaller.answerCall");
        AudioCaller.answerCall(lineInfo);
    }

    /**
     * Ignores a drop within 3000 ms of the last connect: connected at 10000 with a report at 11500
     * gives a delta of 1500, so nothing happens; at 13500 the call is dropped and the guard is
     * cleared.
     */
    private void dropCall(LineInfo lineInfo) {
        if (lastConnectedTime != 0) {
            long delta = System.currentTimeMillis() - lastConnectedTime;
            ClientSingleton.toLog(this.getClass().getSimpleName(), "dropCall delta=" + delta + " ms");
            if (delta < 3000) {
                return;
            }
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), " AudioCaller.dropCall ");
        lastConnectedTime = 0;

        AudioCaller.dropCall(lineInfo);
    }

    private void setMute() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), " AudioCaller.mute");
        AudioCaller.setMute();
    }

    /**
     * Holds the line when its state is 3 and makes it active again when its state is 4; other
     * states and a null line do nothing.
     */
    private void setHold(LineInfo lineInfo) {
        if (lineInfo != null) {
            if (lineInfo.getState() == 3) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), " AudioCaller.hold");

                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.holdCall(lineInfo));
            } else if (lineInfo.getState() == 4) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), " AudioCaller.resume");
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.setActiveLine(lineInfo));
            }
        }
    }

    /**
     * Returns whether the bit at position (0 = least significant) is set; for 0x05, positions 0
     * and 2 are true.
     */
    private boolean getBit(byte theByte, int position) {
        return 1 == ((theByte >> position) & 1);
    }

    /**
     * Logs the byte's bits, least significant first, in the same form as firstByte in
     * dataReceived.
     */
    private void printBytes(byte byteS) {
        StringBuilder keyData1 = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            keyData1.append(getBit(byteS, i) ? "1 " : "0 ");
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "byte info =" + keyData1);
    }

    private boolean isCustomBTRelease(HidDevice hidDevice) {
        return hidDevice.getVendorId() == 13323;
    }

    /**
     * Vendor 13323 with product ID 82 or 68 uses report ID 5; every other device uses 2.
     */
    private byte getReportID(HidDevice hidDevice) {
        if (isCustomBTRelease(hidDevice))
            if (hidDevice.getProductId() == 82 || hidDevice.getProductId() == 68) {
                return (byte) 5;
            }

        return (byte) 2;
    }

    private boolean isYealinkLinkProduct(HidDevice hidDevice) {
        if (hidDevice == null) {
            return false;
        }
        // The null check repeats the guard above; the result is true only for vendor ID 0x6993.
        return hidDevice != null && hidDevice.getVendorId() == decode("0x6993");
    }

    private boolean isPlantronicsPolyProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getVendorId() == decode("0x047f");
    }

    private boolean isJabraLinkProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getProduct() != null && (hidDevice.getProduct().contains("Jabra Link")
                || hidDevice.getProduct().contains("Jabra MOTION"));
    }

    private boolean isJabraEngageProduct(HidDevice hidDevice) {
        return hidDevice != null && hidDevice.getProduct() != null && (hidDevice.getProduct().contains("Jabra Engage 55")
                || hidDevice.getProduct().contains("Jabra Engage 65") || hidDevice.getProduct().contains("Jabra Engage 75"));
    }

    private boolean isJabraProduct(HidDevice hidDevice) {
        return isJabraEngageProduct(hidDevice) || isJabraLinkProduct(hidDevice);
    }

    /**
     * Sets the stop flag so any earlier scan thread exits, then starts a low-priority daemon
     * thread. That thread scans every scanInterval only while no line is active, so attach events
     * are not raised during a call. After the flag is set, the thread detaches the listener and
     * stops the services, which can be up to one sleep later.
     */
    private void startScan() {
        stopScan();
        down = false;
        scanThread = new Thread(() -> {
            while (!down) {
                if (AudioCaller.getActiveLine() == null)
                    hidServices.scan();
                try {
                    Thread.sleep(scanInterval);
                } catch (InterruptedException ignore) {
                }
            }
            hidServices.removeHidServicesListener(this);
            hidServices.stop();
        });
        scanThread.setPriority(Thread.MIN_PRIORITY);
        scanThread.setDaemon(true);
        scanThread.setName("UsbHidController device scanner");
        scanThread.start();
    }

    /**
     * Only sets the flag; the scan thread does the actual shutdown itself.
     */
    private void stopScan() {
        down = true;
    }

    /**
     * Maps hex report text to keypad strings in yelinkNumbers, using the same key form as
     * yelinkDTMF.
     */
    private void initYelinkNumbers() {
        yelinkNumbers.put("0200010002000000", "1");
        yelinkNumbers.put("0280010002000000", "2");
        yelinkNumbers.put("0200020002000000", "3");
        yelinkNumbers.put("0280020002000000", "4");
        yelinkNumbers.put("0200030002000000", "5");
        yelinkNumbers.put("0280030002000000", "6");
        yelinkNumbers.put("0200040002000000", "7");
        yelinkNumbers.put("0280040002000000", "8");
        yelinkNumbers.put("0200050002000000", "9");
        yelinkNumbers.put("0280000002000000", "0");
        yelinkNumbers.put("0280050002000000", "*");
        yelinkNumbers.put("0200060002000000", "#");
    }

    /**
     * Keys are full lowercase hex reports compared exactly with keyData in yealinkAction.
     */
    private void initYelinkDTMF() {
        yelinkDTMF.put("0201010002010000", '1');
        yelinkDTMF.put("0281010002010000", '2');
        yelinkDTMF.put("0201020002010000", '3');
        yelinkDTMF.put("0281020002010000", '4');
        yelinkDTMF.put("0201030002010000", '5');
        yelinkDTMF.put("0281030002010000", '6');
        yelinkDTMF.put("0201040002010000", '7');
        yelinkDTMF.put("0281040002010000", '8');
        yelinkDTMF.put("0201050002010000", '9');
        yelinkDTMF.put("0281000002010000", '0');
        yelinkDTMF.put("0281050002010000", '*');
        yelinkDTMF.put("0201060002010000", '#');
    }


    /**
     * Replaces every occurrence of oldS in the held text and stores the result; a non-String value
     * in the raw reference fails with ClassCastException.
     */
    private static void replaceInNumber(AtomicReference number, String oldS, String newS) {
        String nums = (String) number.get();
        nums = nums.replace(oldS, newS);
        number.set(nums);
    }

    /**
     * Labels for the log line in sendLEDCommand; the bytes written come only from the command
     * array.
     */
    private enum LED_COMMAND {
        RING,
        OFF_HOOK,
        MUTE,
        UNMUTE,
        HOLD,
        RESUME,
        DISCONNECT
    }


}
