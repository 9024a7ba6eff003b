/*
 * Logs its create and close calls and does nothing else; no field holds state, so calls may come
 * in any order or repeat.
 */
package net.calrora.client.bluetooth;

import net.calrora.client.connector.ClientSingleton;

/**
 * Stand-in: this build has no Bluetooth stack. create and close only log, so no Bluetooth headset
 * is ever found or controlled.
 */
public class BluetoothController {
    private static final String TAG = "BluetoothController";

    public void create() {
        ClientSingleton.toLog(TAG, "create: no Bluetooth stack in this build, nothing to start");
    }

    public void close() {
        ClientSingleton.toLog(TAG, "close");
    }
}
