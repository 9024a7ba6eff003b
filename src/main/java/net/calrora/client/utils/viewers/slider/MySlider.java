/*
 * A themed Slider that, on every value change, repaints its track as a two-colour gradient split
 * at the thumb's percentage of the range and forwards that same percentage to the registered
 * IMySliderPane, if any.
 */
package net.calrora.client.utils.viewers.slider;

import javafx.scene.control.Slider;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

/**
 * A customized Slider that fills its track up to the thumb and reports the thumb position to an IMySliderPane.
 *
 */
public class MySlider extends Slider {

    private IMySliderPane iMySliderPane;

    public MySlider() {
        super();

        this.getStyleClass().add("slider");
        Theme.getInstance().applyTo(Constants.SLIDER_BAR_STYLE, this);

        this.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Maps the value onto 0 to 100 of the range, e.g. min 0, max 200 and value 50 give 25;
            // when min equals max this divides zero by zero and gives NaN.
            double percentage = 100 * (newValue.doubleValue() - this.getMin()) / (this.getMax() - this.getMin());
            StackPane sliderTrack = (StackPane) this.lookup(".track");
            String color = ClientSingleton.getInstance().getStyleValue(Constants.PROGRESS_INDICATOR_STYLE);
            String style = "-fx-background-color: linear-gradient(to right," + color + " " + percentage
                    + "%, #f1f2f5 " + percentage + "%);";
            // lookup returns null while no node with the track style class exists in the slider,
            // so the style is only applied once it is found.
            if (sliderTrack != null) {
                sliderTrack.setStyle(style);
            }
            if (iMySliderPane != null) {
                iMySliderPane.moveToX(percentage);
            }
        });
    }

    public void setIMySliderPane(IMySliderPane iMySliderPane) {
        this.iMySliderPane = iMySliderPane;
    }
}
