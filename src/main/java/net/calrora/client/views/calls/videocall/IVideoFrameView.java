/*
 * Contract for a video view: start/stop playback, current frame size and pixel array.
 */
package net.calrora.client.views.calls.videocall;

public interface IVideoFrameView {
    void startPlaying();

    void stopPlaying();

    int getCurrentFrameWidth();

    int getCurrentFrameHeight();

    int[] getPic();
}
