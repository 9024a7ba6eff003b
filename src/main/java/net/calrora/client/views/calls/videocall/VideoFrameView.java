/*
 * Draws video frames into an ImageView inside a StackPane, and the image follows the pane's size.
 * Frames arrive from a worker thread through addVideoFrame, and only the newest one is kept. On
 * the FX thread that frame is copied into a WritableImage, which is created again whenever the
 * frame size changes. Three volatile flags, set by the owner and the processor, must all be true
 * before a frame is taken.
 */
package net.calrora.client.views.calls.videocall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

/**
 * Shows the frames of one video source in a pane, scaled to fit and keeping the aspect ratio.
 * Camera viewers (modes 0, 1 and 3) get local frames, the others (2, 4) remote ones.
 * Frames are drawn only between startPlaying/stopPlaying, while the processor has started the
 * viewer (start/clear) and drawing is not paused (stopDrawFrame/continueDrawFrame).
 */
public class VideoFrameView implements IDisplayPane {
    private static final String TAG = "VideoFrameView";

    private final String name;
    private final int mode;
    private final StackPane framePane = new StackPane();
    private final ImageView imageView = new ImageView();
    /**
     * Shared by the worker thread and the FX thread; because it holds only one frame, slow drawing
     * drops older frames instead of queueing them.
     */
    private final AtomicReference<Frame> lastFrame = new AtomicReference<>();
    /**
     * True while a drawFrame is posted and has not run yet, so at most one draw is queued.
     */
    private final AtomicBoolean isDrawScheduled = new AtomicBoolean(false);
    private volatile boolean isPlaying = false;
    /**
     * Starts true, so a view draws even before the processor calls start.
     */
    private volatile boolean isStarted = true;
    private volatile boolean isDrawing = true;
    /**
     * A plain field read only in drawFrame and set while the view is built.
     */
    private boolean isWithNotification = false;
    /**
     * Touched only on the FX thread, in drawFrame and in the task posted by clearImage.
     */
    private WritableImage writableImage;

    private VideoFrameView(String name, int mode) {
        this.name = name;
        this.mode = mode;
        imageView.setPreserveRatio(true);
        // With the ratio preserved, a 1280x720 image in a 400x400 pane shows at 400x225.
        imageView.fitWidthProperty().bind(framePane.widthProperty());
        imageView.fitHeightProperty().bind(framePane.heightProperty());
        // A minimum size of 0 lets the parent shrink the pane below the image size.
        framePane.setMinSize(0, 0);
        framePane.setStyle("-fx-background-color: transparent;");
        framePane.getChildren().add(imageView);
    }

    public static VideoFrameView getInstance(String name, int mode) {
        return new VideoFrameView(name, mode);
    }

    /**
     * With notification on, a change of the frame size is announced as Constants.FRAME_SIZE_CHANGED.
     */
    public VideoFrameView setIsWithNotification(boolean isWithNotification) {
        this.isWithNotification = isWithNotification;
        return this;
    }

    /**
     * Limits the view to the given width (key) and height (value).
     */
    public VideoFrameView setResizeFitToPane(Pair<Double, Double> size) {
        if (size != null) {
            // A null size leaves the pane's maximum size unchanged.
            framePane.setMaxSize(size.getKey(), size.getValue());
        }
        return this;
    }

    public Pane getFrameView() {
        return framePane;
    }

    public void startPlaying() {
        isPlaying = true;
    }

    public void stopPlaying() {
        isPlaying = false;
        // Also clears the picture, so a stopped view does not keep showing its last frame.
        clearImage();
    }

    public void continueDrawFrame() {
        isDrawing = true;
    }

    public void stopDrawFrame() {
        isDrawing = false;
    }

    @Override
    public void start() {
        isStarted = true;
    }

    @Override
    public void clear() {
        isStarted = false;
        clearImage();
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean isCameraViewer() {
        return mode == 0 || mode == 1 || mode == 3;
    }

    /**
     * Called on the helper's worker thread. Only the newest frame is kept; one draw at a time is
     * queued on the FX thread.
     */
    @Override
    public void addVideoFrame(Frame frame) {
        // While any flag is off, or the frame was never converted, the frame is dropped, not kept.
        if (!isPlaying || !isStarted || !isDrawing || frame.getArgb() == null) return;
        lastFrame.set(frame);
        // Only the caller that flips the flag from false to true posts a draw; the others just
        // replace lastFrame.
        if (isDrawScheduled.compareAndSet(false, true)) {
            Platform.runLater(this::drawFrame);
        }
    }

    private void drawFrame() {
        // The flag is reset before the frame is taken, so a frame stored after this point posts a
        // new draw and none is left unseen.
        isDrawScheduled.set(false);
        Frame frame = lastFrame.getAndSet(null);
        // isPlaying is checked again because stopPlaying may run between the posting and the draw.
        if (frame == null || !isPlaying) return;
        // A new image is made when none exists or the size differs; frames of the same size reuse
        // the current one.
        if (writableImage == null || (int) writableImage.getWidth() != frame.getWidth()
                || (int) writableImage.getHeight() != frame.getHeight()) {
            writableImage = new WritableImage(frame.getWidth(), frame.getHeight());
            // The size log and the optional notification happen once per size change, not once per
            // frame.
            imageView.setImage(writableImage);
            ClientSingleton.toLog(TAG, name + " frame size " + frame.getWidth() + "x" + frame.getHeight());
            if (isWithNotification) {
                Map<String, Object> data = new HashMap<>();
                data.put("width", frame.getWidth());
                data.put("height", frame.getHeight());
                ClientSingleton.getInstance().doNotify(Constants.FRAME_SIZE_CHANGED, data);
            }
        }
        // The scanline stride equals the width because the ARGB array is packed row after row with
        // no padding.
        writableImage.getPixelWriter().setPixels(0, 0, frame.getWidth(), frame.getHeight(),
                PixelFormat.getIntArgbInstance(), frame.getArgb(), 0, frame.getWidth());
    }

    private void clearImage() {
        // Drops any waiting frame at once, on the calling thread.
        lastFrame.set(null);
        // The reset is posted because it touches FX nodes; a draw posted earlier but run after
        // this finds no frame unless a newer one has arrived.
        Platform.runLater(() -> {
            writableImage = null;
            imageView.setImage(null);
        });
    }
}
