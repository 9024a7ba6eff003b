/*
 * Keeps a list of display panes and delivers frames to them on one worker thread. addFrame starts
 * the worker when none exists, converts each frame there and hands it to each pane whose
 * camera-viewer flag matches the frame's kind. setFrameViewers starts or clears the panes on the
 * GUI thread after 200 ms, starting the worker first when starting and stopping it last when
 * clearing. The list is locked while panes are added or removed and while frames are delivered.
 */
package net.calrora.client.views.calls.videocall;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class VideoProcessorHelper {

    private final ArrayList<IDisplayPane> imageViewers;
    private ExecutorService executorService;


    public VideoProcessorHelper() {
        imageViewers = new ArrayList<>();
    }

    public void addImageViewerAndStart(IDisplayPane frameViewer) {
        synchronized (imageViewers) {
            imageViewers.add(frameViewer);
        }
        // A pane added while the worker exists is started at once; otherwise a later
        // setFrameViewers(true) starts it.
        if (executorService != null) {
            frameViewer.start();
        }
    }

    public void addImageViewer(IDisplayPane frameViewer) {
        synchronized (imageViewers) {
            imageViewers.add(frameViewer);
        }
    }

    public void removeSettingCamera() {
        synchronized (imageViewers) {
            imageViewers.removeIf(iDisplayPane -> iDisplayPane.getMode() == 1);
        }
    }

    public void clear() {
        for (IDisplayPane frameViewer : imageViewers) {
            frameViewer.clear();
        }
    }

    public void setFrameViewers(boolean isStart) {
        TimerExecutor.getInstance().
                setMyAction(() -> {
                    if (isStart)
                        start();
                    for (IDisplayPane frameViewer : imageViewers) {
                        if (isStart)
                            frameViewer.start();
                        else
                            frameViewer.clear();
                    }
                    if (!isStart)
                        stop();
                }).startWithDelayInGUIThread(200L);
    }

    public void addFrame(Frame frame, boolean isVideoFrame) {
        // The worker is created on the first frame, so frames flow even before
        // setFrameViewers(true).
        if (executorService == null) {
            start();
        }
        executorService.execute(() -> {
            // Conversion runs on the worker, off the caller's thread, before any pane sees the
            // frame.
            frame.convertByteArray();
            synchronized (imageViewers) {
                for (IDisplayPane displayPane : imageViewers) {
                    if (isVideoFrame && !displayPane.isCameraViewer()) {
                        displayPane.addVideoFrame(frame);
                    } else if (!isVideoFrame && displayPane.isCameraViewer()) {
                        displayPane.addVideoFrame(frame);
                    }
                }
            }
        });
    }

    private void start() {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    private void stop() {
        if (executorService != null) {
            // shutdownNow discards queued frames that have not yet been delivered.
            executorService.shutdownNow();
            executorService = null;
        }
    }
}
