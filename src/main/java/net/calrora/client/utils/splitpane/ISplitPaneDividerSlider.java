/*
 * Callback receiving a slider's id when its divider finishes opening or closing.
 */
package net.calrora.client.utils.splitpane;

public interface ISplitPaneDividerSlider {

    void dividerOpened(String id);

    void dividerClosed(String id);
}
