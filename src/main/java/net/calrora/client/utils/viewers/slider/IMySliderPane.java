package net.calrora.client.utils.viewers.slider;

/**
 * Receives thumb position updates from MySlider as a percentage of the slider range, from 0 to
 * 100.
 */
public interface IMySliderPane {

    /**
     * Callback for the slider to notify about a new thumb position.
     *
     * @param x The thumb position in percent of the slider range
     */
    void moveToX(double x);

}
