// Replacement of the SDK video display callback interface.
package smile.cti.phone.video;

public interface DisplayPane {

    /** One frame: pixels in getPixelFormat(), w x h, bytesPerRow per line, invert = bottom-up rows. */
    void drawImage(byte[] pixels, int width, int height, int bytesPerRow, boolean invert);

    String getPixelFormat();
}
