/*
 * Holds one raw frame with its size and, after convertByteArray, the same pixels as opaque ARGB
 * ints.
 */
package net.calrora.client.views.calls.videocall;

/**
 * One video frame as delivered by the device in RGB24 (VideoProcessor.OUTPUT_PIX_FORMAT).
 * convertByteArray turns it into ARGB ints ready for a PixelWriter.
 */
public class Frame {
    private final byte[] pixels;
    private final int width;
    private final int height;
    /**
     * Null until convertByteArray runs; VideoFrameView skips frames whose argb is still null.
     */
    private int[] argb;

    public Frame(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Runs on the helper's worker thread; a short buffer leaves the missing pixels black.
     */
    public void convertByteArray() {
        int[] result = new int[width * height];
        // For example, 640x480 needs 921600 bytes; a 900000-byte buffer fills only 300000 pixels.
        int count = Math.min(result.length, pixels.length / 3);
        for (int i = 0, j = 0; i < count; i++, j += 3) {
            // The & 0xFF turns Java's signed bytes into 0..255 (byte -1 becomes 255); bytes 0x10
            // 0x20 0x30 give 0xFF102030, with full alpha.
            result[i] = 0xFF000000 | ((pixels[j] & 0xFF) << 16) | ((pixels[j + 1] & 0xFF) << 8) | (pixels[j + 2] & 0xFF);
        }
        // Assigned only once the whole array is filled, so the field never points to a partly
        // converted array.
        argb = result;
    }

    public int[] getArgb() {
        return argb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
