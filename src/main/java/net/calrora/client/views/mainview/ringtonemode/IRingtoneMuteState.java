/*
 * Contract for setting and reading whether the ringtone is muted.
 */
package net.calrora.client.views.mainview.ringtonemode;

public interface IRingtoneMuteState {
    void setRingtoneMuteState(boolean isRingtoneMuted);
    boolean isRingtoneMuted();
}
