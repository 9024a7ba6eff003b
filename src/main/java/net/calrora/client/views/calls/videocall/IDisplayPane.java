/*
 * Interface through which the video processor pushes frames to a view and switches it on or off.
 */
package net.calrora.client.views.calls.videocall;

/**
 * A frame sink fed by VideoProcessorHelper. Camera viewers get local frames, the others remote ones.
 */
public interface IDisplayPane {
    void addVideoFrame(Frame frame);

    void start();

    void clear();

    int getMode();

    boolean isCameraViewer();
}
