/*
 * Callback when playback stops, with a flag about setting duration.
 */
package net.calrora.client.utils.viewers;

public interface IOnSliderPlay {
    void onStopPlaying(boolean setDuration);
}
