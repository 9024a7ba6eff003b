/*
 * Callbacks for a USB device to report a call presented, connected or disconnected.
 */
package net.calrora.client.utils.usb;

public interface IUsbNotification {
    public void onPresentCall(boolean inbound);
    public void onConnectedCall();
    public void onDisconnectCall();
}
