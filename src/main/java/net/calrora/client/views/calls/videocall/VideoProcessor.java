/*
 * Connects the phone's video device to on-screen viewers. The constructor registers this object as
 * the device's display channel and an inner painter as its local view, and both hand each frame to
 * a VideoProcessorHelper, which fans frames out to viewers. Frames pass only while capturing is
 * true and desktop sharing is off. setCapturing(boolean) runs a background loop that keeps the
 * device capturing until the flag is cleared. setShowingDesktop switches between camera and
 * desktop capture, picks a capture size from a fixed table, and starts or stops the helper's
 * viewers.
 */
package net.calrora.client.views.calls.videocall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.stage.Screen;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

import smile.cti.client.ClientConnector;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;

public class VideoProcessor implements DisplayPane, IVideoProcessor {


    public static final String OUTPUT_PIX_FORMAT = "RGB24";
    /**
     * Worker that runs the capture loop; null whenever no loop is running.
     */
    private ExecutorService executorService;

    private boolean showDesktop = false;
    private final VideoProcessorHelper videoProcessorHelper;

    @Override
    public void addImageViewer(IDisplayPane frameViewer) {
        videoProcessorHelper.addImageViewer(frameViewer);
    }

    public void addImageViewerAndStart(IDisplayPane frameViewer) {
        videoProcessorHelper.addImageViewerAndStart(frameViewer);
    }

    public void removeSettingCamera() {
        videoProcessorHelper.removeSettingCamera();
    }

    /**
     * Window focus saved when desktop sharing starts, so it can be reported back when sharing
     * ends.
     */
    private boolean isLastFocusState = false;
    /**
     * Gates frame forwarding in both drawImage methods and keeps the capture loop alive while
     * true.
     */
    private boolean capturing = false;

    private final VideoDevice device;
    private final LocalImagePainter localImagePainter;

    /**
     * Optional.get() throws if no client connector is present, so a connector must exist before
     * construction.
     */
    public VideoProcessor() {
        videoCapabilities.add(new Pair(800.0, 600.0));
        videoCapabilities.add(new Pair(1024.0, 768.0));
        videoCapabilities.add(new Pair(1280.0, 720.0));
        videoCapabilities.add(new Pair(1280.0, 960.0));
        videoCapabilities.add(new Pair(1280.0, 1024.0));
        videoCapabilities.add(new Pair(1408.0, 960.0));
        videoCapabilities.add(new Pair(1408.0, 1152.0));
        videoCapabilities.add(new Pair(1600.0, 1200.0));
        videoCapabilities.add(new Pair(1920.0, 1080.0));
        device = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getPhoneDevice().getVideoDevice();
        localImagePainter = new LocalImagePainter();
        videoProcessorHelper = new VideoProcessorHelper();
        // Must run after the painter and helper exist, because it registers the painter and,
        // through setShowingDesktop(false), starts the helper's viewers.
        setDisplayChannel(true);
        setShowingDesktop(false);
    }

    public DisplayPane getLocalView() {
        return localImagePainter;
    }

    /**
     * Does not set the flag itself: after 100 ms it copies the device's own capturing state into
     * the flag.
     */
    public void setCapturing() {
        TimerExecutor.getInstance().
                setMyAction(() -> capturing = device.isCapturing())
                .startWithDelay(100L);
    }

    @Override
    public void setCapturing(boolean capture) {
        capturing = capture;
        // Turning on starts a loop that polls the flag every 20 ms. Turning off clears the flag,
        // so the loop exits, switches the device off and notifies.
        if (capturing) {
            executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                device.setCapturing(true);
                TimerExecutor.getInstance().
                        setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE"))
                        .startWithDelay(200L);
                // keep the device capturing until capturing is switched off
                while (capturing) {
                    try {
                        // shutdownNow from the off branch interrupts this sleep; the exception is
                        // ignored, and the cleared flag ends the loop.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {

                    }
                }
                // Runs on the same worker that switched the device on, after the loop sees the
                // flag cleared.
                device.setCapturing(false);
                TimerExecutor.getInstance().
                        setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE"))
                        .startWithDelay(200L);
            });
        } else {
            if (executorService != null) {
                executorService.shutdownNow();
                executorService = null;
            } else {
                // With no worker of ours, the device may have been started elsewhere, so a one-off
                // task switches it off.
                if (device.isCapturing()) {
                    executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(() -> {
                        device.setCapturing(false);
                        TimerExecutor.getInstance().
                                setMyAction(() -> ClientSingleton.getInstance().doNotify("smile.uccproject.CHANGE_CAPTURING_STATE"))
                                .startWithDelay(200L);
                    });
                    // the one-off task is no worker: the next stop must find none
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    }

    @Override
    public boolean isCapturing() {
        // Guard that reports not capturing when no device is held.
        if (device == null)
            return false;
        return device.isCapturing();
    }

    public void setDisplayChannel(boolean on) {
        // On attaches both frame sinks and ends desktop sharing. Off detaches them and, through
        // clear(), also ends sharing and clears the viewers.
        if (on) {
            device.setDisplayChannel(this);
            device.setLocalView(localImagePainter);
            setShowingDesktop(false);
        } else {
            device.setDisplayChannel(null);
            device.setLocalView(null);
            clear();
        }
    }

    @Override
    public void setShowingDesktop(boolean mode) {
        showDesktop = mode;
        if (mode) {
            // The focus is captured before the SHARE_DESKTOP notification, and it is sent back in
            // the dismiss notification's data.
            isLastFocusState = ClientSingleton.getInstance().isFocused();
            ClientSingleton.getInstance().doNotify(Constants.SHARE_DESKTOP);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("lastFocusState", isLastFocusState);
            // Reset after being copied into the map, so a later dismiss reports false unless
            // sharing started again.
            isLastFocusState = false;
            ClientSingleton.getInstance().doNotify(Constants.DISMISS_SHARE_DESKTOP, data);
        }
        if (showDesktop) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                Screen screen = ClientSingleton.getInstance().getCurrentScreen();
                double width = screen.getVisualBounds().getWidth();
                double height = screen.getVisualBounds().getHeight();
                // Ratio is always at least 1, whether the screen is landscape or portrait.
                double ratio = width > height ? width / height : height / width;
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop size = " + width + "x" + height + " ratio=" + ratio);
                // pick the supported capture size closest to the screen's aspect ratio and size
                List<Pair<Double, Double>> list = videoCapabilities.stream().filter(pair -> (ratio >= (pair.getKey() / pair.getValue()))).collect(Collectors.toList());
                // If every table entry is at or below the screen ratio, only the wide entries
                // (ratio above 1.7) are kept. Example: visual bounds 1920x1040 give ratio 1.846,
                // all nine pass, and 1280x720 and 1920x1080 remain.
                if (list.size() == videoCapabilities.size())
                    list = videoCapabilities.stream().filter(pair -> ((pair.getKey() / pair.getValue()) > 1.7)).collect(Collectors.toList());
                Pair<Double, Double> curPair = null;
                // The last entry in the list that reaches the screen's long side wins. Continuing
                // the example, only 1920 is at least 1920, so the pick is 1920x1080.
                for (Pair<Double, Double> pair : list) {
                    if (width > height) {
                        if (pair.getKey() >= width)
                            curPair = pair;
                    } else {
                        if (pair.getValue() >= height)
                            curPair = pair;
                    }
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop  list curPair " + curPair);
                // Portrait screens compare against the entry's height, then swap the entry's
                // sides. With no entry large enough (a 2560x1440 screen), the size falls back to
                // 1280x960, or 960x1280 in portrait.
                if (width > height) {
                    width = curPair != null ? curPair.getKey() : 1280;
                    height = curPair != null ? curPair.getValue() : 960;
                } else {
                    width = curPair != null ? curPair.getValue() : 960;
                    height = curPair != null ? curPair.getKey() : 1280;
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop  list near size " + width + "x" + height);
                device.setShowDesktop(width, height, true);
            });
            // Runs even without a connector; viewers are cleared and the helper's worker is
            // stopped, since frames are dropped while sharing.
            setFrameViewers(false);
        } else {
            device.setShowDesktop(false);
            setFrameViewers(true);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setShowingDesktop showDesktop=" + showDesktop + " device.isShowingDesktop() = " + device.isShowingDesktop());
    }

    private void setFrameViewers(boolean isStart) {
        videoProcessorHelper.setFrameViewers(isStart);
    }

    /**
     * Reads "Camera format" as WIDTHxHEIGHT, defaulting to 640x480 when missing or empty. If the
     * width fails to parse, both stay 640x480; if only the height fails, the parsed width is kept
     * with height 480.
     */
    public void setOutputFrameSize() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            int wi = 640;
            int he = 480;
            String fmt;
            Map localProperties = clientConnector.getProperties();
            fmt = (String) localProperties.get("Camera format");
            if (fmt == null || fmt.isEmpty()) {
                fmt = "640x480";
            }
            String[] formats = fmt.split("x");
            try {
                wi = Integer.parseInt(formats[0]);
                he = Integer.parseInt(formats[1]);
            } catch (Exception e) {

            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setOutputFrameSize showDesktop=" + showDesktop + " device.isShowingDesktop() = " + device.isShowingDesktop() + " " + wi + "x" + he);
            setOutputPixFormat(wi, he);
        });
    }

    public void setOutputPixFormat(int wi, int he) {
        // If either side is zero or negative, both sides reset to 640x480.
        if (wi <= 0 || he <= 0) {
            wi = 640;
            he = 480;
        }
        device.setOutputFormat(wi, he, OUTPUT_PIX_FORMAT);
    }

    @Override
    public boolean isDesktopShowing() {
        return showDesktop;
    }

    public void setLocalPicture(boolean on) {
        if (on) {
            device.setLocalView(localImagePainter);
        } else {
            // While the desktop is shown, turning the picture off leaves the local view attached.
            if (!isDesktopShowing()) {
                device.setLocalView(null);
            }
        }
    }

    /**
     * Ends desktop sharing first, which starts the viewers again after 200 ms, then clears them
     * now.
     */
    private void clear() {
        setShowingDesktop(false);
        videoProcessorHelper.clear();
    }

    @Override
    public void drawImage(byte[] pixels, int width, int height, int bpr, boolean invert) {
        // Display-channel frames are flagged true, so the helper gives them only to viewers that
        // are not camera viewers.
        if (!isDesktopShowing() && capturing) {
            videoProcessorHelper.addFrame(new Frame(pixels, width, height), true);
        }
    }

    /**
     * Local-view sink with the same gate; its frames are flagged false, so only camera viewers
     * receive them.
     */
    class LocalImagePainter implements DisplayPane {
        @Override
        public void drawImage(byte[] pixels, int width, int height, int bpr, boolean invert) {
            if (!isDesktopShowing() && capturing) {
                videoProcessorHelper.addFrame(new Frame(pixels, width, height), false);
            }
        }

        @Override
        public String getPixelFormat() {
            return OUTPUT_PIX_FORMAT;
        }
    }


    @Override
    public String getPixelFormat() {
        return OUTPUT_PIX_FORMAT;
    }


    /**
     * Only resets the flag: no notification is sent and the device is left unchanged.
     */
    public void clearDesktopShowing() {
        showDesktop = false;
    }

    /**
     * Static capture sizes as width/height pairs. Their order matters, because setShowingDesktop
     * keeps the last fitting entry.
     */
    private static final List<Pair<Double, Double>> videoCapabilities = new ArrayList<>();

}
