/*
 * Reads and writes plain-text clipboard content. setClipboardText chooses the JavaFX or the AWT
 * clipboard by the calling thread. getSelectedText drives a Windows copy with simulated keystrokes
 * through JNA and then reads the AWT clipboard. It therefore needs user32, and it must not run on
 * the GUI thread, which it would block for at least 200 ms.
 */
package net.calrora.client.click2dial;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The system clipboard text, and (Windows only) the text selected in the foreground window, which
 * is copied to the clipboard with a synthetic Ctrl+C.
 */
public class GetSelectedText {

    /**
     * Win32 virtual-key codes and the key-up flag, used with keybd_event and GetAsyncKeyState.
     */
    private static final int VK_SHIFT = 0x10;
    private static final int VK_CONTROL = 0x11;
    private static final int VK_MENU = 0x12;
    private static final int VK_C = 0x43;
    private static final int KEYEVENTF_KEYUP = 0x0002;

    private interface User32 extends StdCallLibrary {
        void keybd_event(byte vk, byte scan, int flags, Pointer extraInfo);

        short GetAsyncKeyState(int vk);
    }

    /**
     * Puts the text on the system clipboard. On the GUI thread through JavaFX, elsewhere through
     * AWT, so any thread may call it. A null text is put as "".
     */
    public static void setClipboardText(String text) {
        String value = text == null ? "" : text;
        if (Platform.isFxApplicationThread()) {
            ClipboardContent content = new ClipboardContent();
            content.putString(value);
            Clipboard.getSystemClipboard().setContent(content);
        } else {
            // Null owner: no callback is made when another program later replaces the content.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
        }
    }

    /**
     * Windows only, off the GUI thread. Waits (up to 1 s) until Shift, Ctrl and Alt are up, so
     * that the hot key pressed does not mix into the copy, sends Ctrl+C to the foreground window
     * and returns the clipboard text then, "" when there is none. The clipboard keeps the copy.
     */
    static String getSelectedText() throws Exception {
        User32 user32 = Native.load("user32", User32.class);
        long end = System.currentTimeMillis() + 1_000;
        // Polls every 20 ms; after 1 s the copy is sent even if a modifier is still held.
        while (System.currentTimeMillis() < end && (isDown(user32, VK_SHIFT) || isDown(user32, VK_CONTROL) || isDown(user32, VK_MENU))) {
            Thread.sleep(20);
        }
        // Ctrl goes down before C and comes up after it, so the window sees the Ctrl+C chord
        // rather than a plain C.
        user32.keybd_event((byte) VK_CONTROL, (byte) 0, 0, null);
        user32.keybd_event((byte) VK_C, (byte) 0, 0, null);
        user32.keybd_event((byte) VK_C, (byte) 0, KEYEVENTF_KEYUP, null);
        user32.keybd_event((byte) VK_CONTROL, (byte) 0, KEYEVENTF_KEYUP, null);
        // the target window copies asynchronously
        Thread.sleep(200);
        java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Non-text content gives ""; if the window copied nothing, the text already on the
        // clipboard is returned.
        if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return "";
        Object data = clipboard.getData(DataFlavor.stringFlavor);
        return data == null ? "" : data.toString().trim();
    }

    private static boolean isDown(User32 user32, int vk) {
        // The high bit of GetAsyncKeyState's result is set while the key is down.
        return (user32.GetAsyncKeyState(vk) & 0x8000) != 0;
    }
}
