/*
 * Runs a background loop that serves a Windows named pipe one client at a time. startPipeServer
 * starts a daemon thread in serve. serve creates a one-instance inbound message pipe, blocks until
 * a client connects and reads one message. It hands the trimmed text to Click2Dial.makeCall
 * through ClientSingleton.runLater, then closes the instance and creates a new one. isRunning is
 * the shared stop flag: shutDownPipeServer clears it and connects once itself, so the blocked
 * thread wakes, skips the read and leaves the loop.
 */
package net.calrora.client.click2dial;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;

/**
 * Windows only. A named pipe server through which another local process (e.g. a second launch
 * with a number to call) hands over a number: each message written to \\.\pipe\calrora_click2dial
 * is dialed through Click2Dial.makeCall. Remote clients are rejected.
 */
public class Kernel32NamedPipe {
    private static final String TAG = "Kernel32NamedPipe";
    /**
     * Java escapes make this \\.\pipe\calrora_click2dial, a name in the local pipe namespace.
     */
    private static final String PIPE_NAME = "\\\\.\\pipe\\calrora_click2dial";

    private static final int PIPE_ACCESS_INBOUND = 0x00000001;
    private static final int PIPE_TYPE_MESSAGE = 0x00000004;
    private static final int PIPE_READMODE_MESSAGE = 0x00000002;
    private static final int PIPE_REJECT_REMOTE_CLIENTS = 0x00000008;
    /**
     * Reported when a client connected between CreateNamedPipeW and ConnectNamedPipe; the pipe is
     * then usable although ConnectNamedPipe returned false.
     */
    private static final int ERROR_PIPE_CONNECTED = 535;
    /**
     * Both pipe buffers and the single read use this size; in message mode a longer message makes
     * ReadFile fail, so that message is not dialed.
     */
    private static final int BUFFER_SIZE = 512;

    private interface Kernel32 extends StdCallLibrary {
        Pointer CreateNamedPipeW(WString name, int openMode, int pipeMode, int maxInstances, int outBufferSize,
                                 int inBufferSize, int defaultTimeOut, Pointer securityAttributes);

        boolean ConnectNamedPipe(Pointer pipe, Pointer overlapped);

        boolean ReadFile(Pointer file, byte[] buffer, int bytesToRead, IntByReference bytesRead, Pointer overlapped);

        boolean DisconnectNamedPipe(Pointer pipe);

        boolean CloseHandle(Pointer handle);
    }

    private static Kernel32NamedPipe instance;

    /**
     * Volatile because serve reads it on its own thread, while start and shutdown write it under
     * the instance lock.
     */
    private volatile boolean isRunning = false;
    private Thread serverThread;

    private Kernel32NamedPipe() {
    }

    public static synchronized Kernel32NamedPipe getInstance() {
        if (instance == null) instance = new Kernel32NamedPipe();
        return instance;
    }

    // starts the server thread once; does nothing off Windows
    public synchronized Kernel32NamedPipe startPipeServer() {
        if (isRunning) return this;
        if (ClientUtil.getOS() != ClientUtil.OS.WINDOWS) {
            ClientSingleton.toLog(TAG, "startPipeServer: Windows only");
            return this;
        }
        isRunning = true;
        serverThread = new Thread(this::serve, TAG);
        // Daemon, so a thread blocked in ConnectNamedPipe does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
        return this;
    }

    public synchronized void shutDownPipeServer() {
        if (!isRunning) return;
        isRunning = false;
        // A client connection wakes the server thread blocked in ConnectNamedPipe.
        try (FileOutputStream wake = new FileOutputStream(PIPE_NAME)) {
            wake.flush();
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "shutDownPipeServer " + e.getMessage());
        }
        serverThread = null;
    }

    private void serve() {
        Kernel32 kernel32;
        try {
            kernel32 = Native.load("kernel32", Kernel32.class);
        } catch (Throwable e) {
            ClientSingleton.toLog(TAG, "kernel32 not loaded " + e);
            // Cleared so that a later startPipeServer call can try again.
            isRunning = false;
            return;
        }
        ClientSingleton.toLog(TAG, "pipe server started " + PIPE_NAME);
        while (isRunning) {
            // At most one instance, with the default timeout and security; each pass of the loop
            // makes a fresh instance for the next client.
            Pointer pipe = kernel32.CreateNamedPipeW(new WString(PIPE_NAME), PIPE_ACCESS_INBOUND,
                    PIPE_TYPE_MESSAGE | PIPE_READMODE_MESSAGE | PIPE_REJECT_REMOTE_CLIENTS, 1,
                    BUFFER_SIZE, BUFFER_SIZE, 0, null);
            // INVALID_HANDLE_VALUE is checked in both its 64-bit and 32-bit forms; a failure ends
            // the loop.
            if (pipe == null || Pointer.nativeValue(pipe) == -1L || Pointer.nativeValue(pipe) == 0xFFFFFFFFL) {
                ClientSingleton.toLog(TAG, "CreateNamedPipe failed, error=" + Native.getLastError());
                break;
            }
            try {
                // getLastError is read right after the failed call, before any other native call
                // can change it.
                boolean isConnected = kernel32.ConnectNamedPipe(pipe, null) || Native.getLastError() == ERROR_PIPE_CONNECTED;
                // The wake-up connection from shutDownPipeServer arrives with isRunning already
                // false and is closed unread.
                if (isConnected && isRunning) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    IntByReference bytesRead = new IntByReference();
                    if (kernel32.ReadFile(pipe, buffer, buffer.length, bytesRead, null) && bytesRead.getValue() > 0) {
                        String number = new String(buffer, 0, bytesRead.getValue(), StandardCharsets.UTF_8).trim();
                        ClientSingleton.toLog(TAG, "received " + number);
                        ClientSingleton.getInstance().runLater(() -> Click2Dial.makeCall(number));
                    }
                }
            } finally {
                // Runs even if reading throws, so the name is free for the next one-instance
                // CreateNamedPipeW.
                kernel32.DisconnectNamedPipe(pipe);
                kernel32.CloseHandle(pipe);
            }
        }
        ClientSingleton.toLog(TAG, "pipe server stopped");
    }
}
