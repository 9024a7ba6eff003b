/*
 * Sets or clears the overlay icon on a window's Windows taskbar button by calling the shell's
 * ITaskbarList3 interface through raw vtable calls. All COM work is queued to one daemon thread.
 * That thread joins a single-threaded apartment, creates and initialises the object once and keeps
 * it, since such an object is used from the thread that made it. The caller's thread reads the
 * title and scales the image. The COM thread then finds the window by that title, builds a native
 * icon from the pixels, passes it and frees it.
 */
package net.calrora.client.utils.taskbar;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.stage.Stage;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import net.calrora.client.connector.ClientSingleton;

/**
 * Windows only. The taskbar button of a window through the shell's ITaskbarList3 COM object, on
 * plain JNA: the object is created once on its own COM thread, where every call runs.
 */
public class TaskBarList3 {
    private static final String TAG = "TaskBarList3";

    private static final String CLSID_TASKBAR_LIST = "56FDF344-FD6D-11d0-958A-006097C9A090";
    private static final String IID_ITASKBAR_LIST3 = "EA1AFB91-9E28-4B86-90E9-9E9F8A5EEFAF";
    /**
     * Flags for CoInitializeEx and CoCreateInstance: a single-threaded apartment and an in-process
     * server.
     */
    private static final int COINIT_APARTMENTTHREADED = 0x2;
    private static final int CLSCTX_INPROC_SERVER = 0x1;
    // vtable slots: IUnknown 0-2, ITaskbarList 3-7, ITaskbarList2 8, ITaskbarList3 9-20
    private static final int HR_INIT = 3;
    private static final int SET_OVERLAY_ICON = 18;
    /**
     * The image is scaled to this many pixels on each side before its pixels are read.
     */
    private static final int OVERLAY_SIZE = 16;

    private interface Ole32 extends StdCallLibrary {
        int CoInitializeEx(Pointer reserved, int coInit);

        int CoCreateInstance(Pointer clsid, Pointer outer, int clsContext, Pointer iid, PointerByReference object);
    }

    private interface User32 extends StdCallLibrary {
        Pointer FindWindowW(WString className, WString windowName);

        Pointer CreateIconIndirect(ICONINFO iconInfo);

        boolean DestroyIcon(Pointer icon);
    }

    private interface Gdi32 extends StdCallLibrary {
        Pointer CreateBitmap(int width, int height, int planes, int bitsPerPixel, Pointer bits);

        boolean DeleteObject(Pointer object);
    }

    /**
     * JNA lays fields out in getFieldOrder order, which must match the native ICONINFO; a Java
     * boolean maps to a 4-byte int by default.
     */
    public static class ICONINFO extends Structure {
        public boolean fIcon;
        public int xHotspot;
        public int yHotspot;
        public Pointer hbmMask;
        public Pointer hbmColor;

        @Override
        protected List<String> getFieldOrder() {
            return List.of("fIcon", "xHotspot", "yHotspot", "hbmMask", "hbmColor");
        }
    }

    private static TaskBarList3 instance;

    /**
     * Runs every COM call; as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService comThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and written only on comThread, so it needs no lock; it stays null until creation and
     * HrInit both succeed.
     */
    private Pointer taskbarList;

    private TaskBarList3() {
    }

    public static synchronized TaskBarList3 getInstance() {
        if (instance == null) instance = new TaskBarList3();
        return instance;
    }

    /**
     * Shows the image (scaled to 16 x 16) over the window's taskbar button; null removes it. The
     * window is found by its title.
     */
    public void SetOverlayIcon(Stage stage, BufferedImage image) {
        // Title and scaled image are taken here on the caller's thread; the queued work uses only
        // these values.
        String title = stage.getTitle();
        BufferedImage overlay = image != null ? scale(image) : null;
        comThread.execute(() -> {
            try {
                Pointer object = getTaskbarList();
                if (object == null) return;
                User32 user32 = Native.load("user32", User32.class);
                // A null class name matches on the title alone; the first top-level window with
                // exactly this title is used.
                Pointer hwnd = user32.FindWindowW(null, new WString(title));
                if (hwnd == null) {
                    ClientSingleton.toLog(TAG, "no window titled " + title);
                    return;
                }
                Pointer icon = overlay != null ? createIcon(user32, overlay) : null;
                // A null icon clears the overlay, and the trailing null is the accessibility
                // description; any result other than 0 is logged in hex.
                int result = invoke(object, SET_OVERLAY_ICON, hwnd, icon, null);
                // The icon handle is destroyed right after the call, whatever its result.
                if (icon != null) user32.DestroyIcon(icon);
                if (result != 0) ClientSingleton.toLog(TAG, "SetOverlayIcon hr=" + Integer.toHexString(result));
            } catch (Throwable e) {
                ClientSingleton.toLog(TAG, "SetOverlayIcon " + e);
            }
        });
    }

    // created on the COM thread at first use; null when COM fails
    private Pointer getTaskbarList() {
        if (taskbarList != null) return taskbarList;
        Ole32 ole32 = Native.load("ole32", Ole32.class);
        ole32.CoInitializeEx(null, COINIT_APARTMENTTHREADED);
        PointerByReference object = new PointerByReference();
        // On failure taskbarList stays null, so the next call tries the whole creation again.
        int result = ole32.CoCreateInstance(guid(CLSID_TASKBAR_LIST), null, CLSCTX_INPROC_SERVER, guid(IID_ITASKBAR_LIST3), object);
        if (result != 0 || object.getValue() == null) {
            ClientSingleton.toLog(TAG, "CoCreateInstance hr=" + Integer.toHexString(result));
            return null;
        }
        // HrInit is called before any other method of the object is used.
        if (invoke(object.getValue(), HR_INIT) != 0) {
            ClientSingleton.toLog(TAG, "HrInit failed");
            return null;
        }
        taskbarList = object.getValue();
        return taskbarList;
    }

    // calls the COM method in the vtable slot with the object as its first argument
    private static int invoke(Pointer object, int slot, Object... args) {
        Pointer vtable = object.getPointer(0);
        // Each vtable entry is one pointer wide, so the slot's offset is slot times POINTER_SIZE;
        // ALT_CONVENTION selects stdcall, the COM calling convention on 32-bit Windows.
        Function function = Function.getFunction(vtable.getPointer((long) slot * Native.POINTER_SIZE), Function.ALT_CONVENTION);
        Object[] callArgs = new Object[args.length + 1];
        // The interface pointer goes first, as the implicit this argument of a COM method.
        callArgs[0] = object;
        System.arraycopy(args, 0, callArgs, 1, args.length);
        return function.invokeInt(callArgs);
    }

    // GUID memory layout: Data1 (int), Data2 and Data3 (short) in native order, Data4 as 8 bytes
    private static Pointer guid(String value) {
        UUID uuid = UUID.fromString(value);
        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        Memory memory = new Memory(16);
        // Data1 is the top 32 bits, and Data2 and Data3 are the next two 16-bit groups, written in
        // native byte order by setInt and setShort.
        memory.setInt(0, (int) (high >>> 32));
        memory.setShort(4, (short) (high >>> 16));
        memory.setShort(6, (short) high);
        for (int i = 0; i < 8; i++) {
            // Data4 keeps string order: i 0 takes bits 56 to 63 of the low half, and i 7 takes its
            // lowest byte.
            memory.setByte(8 + i, (byte) (low >>> (56 - 8 * i)));
        }
        return memory;
    }

    private static BufferedImage scale(BufferedImage image) {
        BufferedImage scaled = new BufferedImage(OVERLAY_SIZE, OVERLAY_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, OVERLAY_SIZE, OVERLAY_SIZE, null);
        graphics.dispose();
        return scaled;
    }

    // 32-bit colour bitmap with alpha (ARGB ints are BGRA bytes in memory) and an empty mask
    private static Pointer createIcon(User32 user32, BufferedImage image) {
        Gdi32 gdi32 = Native.load("gdi32", Gdi32.class);
        // Reads the 256 pixels row by row as ARGB ints.
        int[] argb = image.getRGB(0, 0, OVERLAY_SIZE, OVERLAY_SIZE, null, 0, OVERLAY_SIZE);
        Memory colorBits = new Memory((long) argb.length * 4);
        // Written as native ints, so on little-endian Windows each pixel lands as blue, green, red
        // and alpha bytes, the order a 32-bit bitmap expects.
        colorBits.write(0, argb, 0, argb.length);
        // Monochrome rows are padded to 16 bits: (16 + 15) / 16 * 2 gives 2 bytes per row, 32
        // bytes for 16 rows.
        Memory maskBits = new Memory((long) ((OVERLAY_SIZE + 15) / 16 * 2) * OVERLAY_SIZE);
        // Cleared so that every mask bit is 0.
        maskBits.clear();

        ICONINFO iconInfo = new ICONINFO();
        iconInfo.fIcon = true;
        iconInfo.hbmColor = gdi32.CreateBitmap(OVERLAY_SIZE, OVERLAY_SIZE, 1, 32, colorBits);
        iconInfo.hbmMask = gdi32.CreateBitmap(OVERLAY_SIZE, OVERLAY_SIZE, 1, 1, maskBits);
        Pointer icon = user32.CreateIconIndirect(iconInfo);
        // Both bitmaps are deleted once the icon exists; only the icon handle is returned, and the
        // caller destroys it.
        gdi32.DeleteObject(iconInfo.hbmColor);
        gdi32.DeleteObject(iconInfo.hbmMask);
        return icon;
    }
}
