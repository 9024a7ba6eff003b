/*
 * Callbacks the players use to report start, stop, end and elapsed milliseconds.
 */
package net.calrora.client.utils.audioplayer;

public interface IAudioPlayer {

    void onStartPlayback();

    void onStopPlayback();

    void onEndPlayback();

    void setTimeValue(long milliseconds);
}
