// Stand-in for the SDK video device: there is no camera and no video engine. Capturing and desktop
// sharing only switch state; no frames are produced, so display panes and output format are not kept.
package smile.cti.phone.video;

public class VideoDevice {

    private volatile boolean capturing;
    private volatile boolean showingDesktop;

    public boolean isCapturing() {
        return capturing;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /** The pane remote frames go to (null detaches). */
    public void setDisplayChannel(DisplayPane pane) {
    }

    /** The pane the own camera image goes to (null detaches). */
    public void setLocalView(DisplayPane pane) {
    }

    /** Frame size and pixel format frames would be delivered in; a null format keeps the current one. */
    public void setOutputFormat(int width, int height, String pixelFormat) {
    }

    public boolean isShowingDesktop() {
        return showingDesktop;
    }

    public void setShowDesktop(boolean show) {
        showingDesktop = show;
    }

    /** Shares the desktop scaled to width x height. */
    public void setShowDesktop(double width, double height, boolean show) {
        showingDesktop = show;
    }
}
