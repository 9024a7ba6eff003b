/*
 * Owns one thread running a Win32 message loop for a single global hot key. startHookTheKey starts
 * that thread, which records its native id, registers the key and waits in GetMessageW. For each
 * WM_HOTKEY it starts a short-lived thread that copies the selected text. If that text is short
 * and not empty, it goes to Click2Dial.makeCall through ClientSingleton.runLater. stopHookTheKey
 * posts WM_QUIT to the recorded thread id, which ends the loop and unregisters the key.
 */
package net.calrora.client.click2dial;

import java.util.List;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;

/**
 * Windows only. Registers the global hot key Ctrl+Shift+F12: pressed in any application, it dials
 * the text selected there (see GetSelectedText.getSelectedText). The key is registered, not
 * hooked, so no other keystroke is seen.
 */
public class KeyHook {
    private static final String TAG = "KeyHook";

    /**
     * The id passed to both RegisterHotKey and UnregisterHotKey; the two must match.
     */
    private static final int HOT_KEY_ID = 0x0C2D;
    private static final int MOD_CONTROL = 0x0002;
    private static final int MOD_SHIFT = 0x0004;
    /**
     * With MOD_NOREPEAT, holding the keys down sends one WM_HOTKEY, not a repeating stream.
     */
    private static final int MOD_NOREPEAT = 0x4000;
    private static final int VK_F12 = 0x7B;
    private static final int WM_HOTKEY = 0x0312;
    private static final int WM_QUIT = 0x0012;

    private interface User32 extends StdCallLibrary {
        boolean RegisterHotKey(Pointer hWnd, int id, int modifiers, int vk);

        boolean UnregisterHotKey(Pointer hWnd, int id);

        int GetMessageW(MSG msg, Pointer hWnd, int msgFilterMin, int msgFilterMax);

        boolean PostThreadMessageW(int threadId, int msg, Pointer wParam, Pointer lParam);
    }

    private interface Kernel32 extends StdCallLibrary {
        int GetCurrentThreadId();
    }

    /**
     * JNA layout of the Win32 MSG structure; getFieldOrder gives the native field order, which
     * must not change.
     */
    public static class MSG extends Structure {
        public Pointer hWnd;
        public int message;
        public Pointer wParam;
        public Pointer lParam;
        public int time;
        public int x;
        public int y;
        public int lPrivate;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("hWnd", "message", "wParam", "lParam", "time", "x", "y", "lPrivate");
        }
    }

    private static Thread hookThread;
    /**
     * Native id of the loop thread, 0 while no loop holds the key; volatile because stopHookTheKey
     * reads it from another thread.
     */
    private static volatile int hookThreadId = 0;

    // starts the hot key thread once; does nothing off Windows
    public static synchronized void startHookTheKey() {
        if (hookThread != null) return;
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) {
            ClientSingleton.toLog(TAG, "startHookTheKey: Windows only");
            return;
        }
        hookThread = new Thread(KeyHook::runMessageLoop, TAG);
        hookThread.setDaemon(true);
        hookThread.start();
    }

    // ends the message loop, which unregisters the key; safe when it was never started
    public static synchronized void stopHookTheKey() {
        if (hookThread == null) return;
        int threadId = hookThreadId;
        // Cleared before posting, so a later startHookTheKey can start a new thread; while the id
        // is still 0, no WM_QUIT is posted.
        hookThread = null;
        if (threadId != 0) {
            try {
                Native.load("user32", User32.class).PostThreadMessageW(threadId, WM_QUIT, null, null);
            } catch (Throwable e) {
                ClientSingleton.toLog(TAG, "stopHookTheKey " + e);
            }
        }
    }

    // the hot key belongs to this thread: it is registered, received and unregistered here
    private static void runMessageLoop() {
        User32 user32;
        try {
            user32 = Native.load("user32", User32.class);
            // Stored before registering, so stopHookTheKey can reach this thread as soon as the id
            // is set.
            hookThreadId = Native.load("kernel32", Kernel32.class).GetCurrentThreadId();
        } catch (Throwable e) {
            ClientSingleton.toLog(TAG, "user32 not loaded " + e);
            return;
        }
        // A null window sends WM_HOTKEY to this thread's queue; registration fails, for example,
        // when another program already holds Ctrl+Shift+F12.
        if (!user32.RegisterHotKey(null, HOT_KEY_ID, MOD_CONTROL | MOD_SHIFT | MOD_NOREPEAT, VK_F12)) {
            ClientSingleton.toLog(TAG, "RegisterHotKey failed, error=" + Native.getLastError());
            // Reset so that stopHookTheKey posts nothing to a thread that has ended.
            hookThreadId = 0;
            return;
        }
        ClientSingleton.toLog(TAG, "hot key Ctrl+Shift+F12 registered");
        MSG msg = new MSG();
        // GetMessage returns 0 for WM_QUIT and -1 on error
        while (user32.GetMessageW(msg, null, 0, 0) > 0) {
            if (msg.message == WM_HOTKEY) {
                // A separate thread per press keeps the loop free during the up to 1.2 s that
                // getSelectedText waits and sleeps.
                Thread dialThread = new Thread(KeyHook::dialSelectedText, TAG + "-dial");
                dialThread.setDaemon(true);
                dialThread.start();
            }
        }
        user32.UnregisterHotKey(null, HOT_KEY_ID);
        hookThreadId = 0;
        ClientSingleton.toLog(TAG, "hot key unregistered");
    }

    private static void dialSelectedText() {
        try {
            String text = GetSelectedText.getSelectedText();
            ClientSingleton.toLog(TAG, "selected text=" + text);
            // a selection longer than any number or address is not dialed
            if (!text.isEmpty() && text.length() <= 64) ClientSingleton.getInstance().runLater(() -> Click2Dial.makeCall(text));
        } catch (Throwable e) {
            ClientSingleton.toLog(TAG, "dialSelectedText " + e);
        }
    }
}
