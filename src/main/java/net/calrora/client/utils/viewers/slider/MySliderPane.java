package net.calrora.client.utils.viewers.slider;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

/**
 * A Slider with an accompanied label that moves to the slider thumb's position. Optional it can show max. and min. values of the
 * slider bar.
 *
 */
public class MySliderPane extends VBox implements IMySliderPane, IActionOnRelease {

    // Properties
    /** Property to toggle the display of the minimum and maximum value labels */
    private final SimpleBooleanProperty showBoundaryValues = new SimpleBooleanProperty();
    /** Property holding the format of the thumb label text */
    private final SimpleStringProperty thumbLabelSuffix = new SimpleStringProperty();
    private MySlider mySlider = new MySlider();
    private final Label thumbLabel;
    private Pane thumbPane = new Pane();
    private StackPane bottomPane = new StackPane();
    private HBox boundaryLabelsPane;
    private Label minValueLabel;
    private Label maxValueLabel;
    // Objects that need to be unbinded/removed when it's being released
    private ChangeListener<Number> changeListener;

    public MySliderPane() {
        super();

        // Default format for asString. %.0f shows the value with no decimals, so 42.7 shows as 43.
        thumbLabelSuffix.set("%.0f");

        thumbPane.setStyle("-fx-background-color:transparent;");
        thumbLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, thumbLabel);
        // The format is read once here. Later changes go through setThumbLabelSuffix, which binds
        // again with the new format.
        thumbLabel.textProperty().bind(mySlider.valueProperty().asString(getThumbLabelSuffix()));

        // The slider reports each new percentage back through moveToX, which places thumbLabel.
        mySlider.setIMySliderPane(this);

        // Slider and pane that holds the slider thumb label will fill
        // all the available space
        mySlider.prefWidthProperty().bind(this.widthProperty());
        mySlider.prefHeightProperty().bind(this.heightProperty());
        thumbPane.prefWidthProperty().bind(this.widthProperty());
        thumbPane.prefHeightProperty().bind(this.heightProperty());

        thumbPane.getChildren().add(thumbLabel);
        bottomPane.getChildren().add(thumbPane);
        getChildren().addAll(mySlider, bottomPane);
        thumbLabel.setLayoutX(0);

        showBoundaryValues.set(false);
        boundaryLabelsPane = new HBox();
        boundaryLabelsPane.prefWidthProperty().bind(this.widthProperty());
        boundaryLabelsPane.prefHeightProperty().bind(this.heightProperty());
        minValueLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, minValueLabel);
        minValueLabel.setText(String.valueOf(mySlider.getMin()));
        HBox empty = new HBox();
        HBox.setHgrow(empty, Priority.ALWAYS);
        maxValueLabel = new Label();
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, maxValueLabel);
        maxValueLabel.setText(String.valueOf(mySlider.getMax()));

        // The labels must exist before these calls because both setters write into them. The calls
        // also replace the double text set above with whole numbers.
        setMinValue(0);
        setMaxValue(100);

        boundaryLabelsPane.getChildren().addAll(minValueLabel, empty, maxValueLabel);

        // Boundary labels go in at index 0 of the StackPane, so they are drawn below thumbPane and
        // the thumb label stays on top. The listener fires only on a change, so the pane is never
        // added twice.
        showBoundaryValues.addListener((observableValue, oldValue, newValue) -> {
            if (newValue) {
                bottomPane.getChildren().add(0, boundaryLabelsPane);
            } else {
                bottomPane.getChildren().remove(boundaryLabelsPane);
            }
        });
    }

    /**
     * Only the most recent listener passed here is remembered and removed in onRelease.
     */
    public void addValueListener(ChangeListener<Number> changeListener) {
        this.changeListener = changeListener;
        mySlider.valueProperty().addListener(changeListener);
    }

    /**
     * Set the maximum value for the slider
     *
     * @param max The maximum value
     */
    public void setMaxValue (double max) {
        mySlider.setMax(max);
        // The cast truncates toward zero, so a max of 99.9 shows as 99.
        maxValueLabel.setText(String.valueOf((int) max));
    }

    /**
     * Set the minimum value for the slider
     *
     * @param min The minimum value
     */
    public void setMinValue (double min) {
        mySlider.setMin(min);
        minValueLabel.setText(String.valueOf((int) mySlider.getMin()));
    }

    /**
     * Set the value for the slider, applied later through ClientSingleton.runLater
     *
     * @param value The value
     */
    public void setValue (double value) {
        // The value is applied later, so getValue called right after this may still return the old
        // value.
        ClientSingleton.getInstance().runLater(() -> {
            mySlider.setValue(value);
        });
    }

    /**
     * Get the current slider thumb value
     *
     * @return The thumb position
     */
    public double getValue() {
        return mySlider.getValue();
    }

    /**
     * Sets the current slider thumb position
     *
     * @param value The slider thumb position
     */
    public void setIndicatorValue(double value) {
        // Applied at once, unlike setValue.
        mySlider.setValue(value);
    }

    @Override
    public void moveToX(double x) {
        // Converts percent to pixels. For example, 25 on a pane 400 wide gives 100.
        x = (x / 100) * thumbPane.getWidth();
        // Hides the min label when the thumb label, plus a 10 px gap, would reach over it at the
        // left edge.
        if (x < thumbLabel.getWidth() + 10) {
            if (minValueLabel.isVisible()) {
                minValueLabel.setVisible(false);
            }
        } else {
            if (!minValueLabel.isVisible()) {
                minValueLabel.setVisible(true);
            }
        }
        // Same rule at the right edge for the max label.
        if (x > thumbPane.getWidth() - thumbLabel.getWidth() - 10) {
            if (maxValueLabel.isVisible()) {
                maxValueLabel.setVisible(false);
            }
        } else {
            if (!maxValueLabel.isVisible()) {
                maxValueLabel.setVisible(true);
            }
        }
        // Centers the label on the thumb, kept inside the pane. With width 400 and label 40, x 100
        // gives 80, x 10 gives 0, and x 390 gives 360.
        if (x - (thumbLabel.getWidth() / 2) < 0) {
            x = 0;
        } else if (x + thumbLabel.getWidth() > thumbPane.getWidth()) {
            x = thumbPane.getWidth() - thumbLabel.getWidth();
        } else {
            x -= thumbLabel.getWidth() / 2;
        }

        thumbLabel.setLayoutX(x);
    }

    public String getThumbLabelSuffix() {
        return thumbLabelSuffix.get();
    }

    public SimpleStringProperty thumbLabelSuffixProperty() {
        return thumbLabelSuffix;
    }

    public void setThumbLabelSuffix(String thumbLabelSuffix) {
        // Appends to the current format instead of replacing it. With the default, "dB" gives
        // "%.0f dB", and a second call with "max" gives "%.0f dB max". The text is used as a
        // format string, so a literal percent sign must be written as %%.
        thumbLabelSuffix = this.getThumbLabelSuffix() + " " + thumbLabelSuffix;
        thumbLabel.textProperty().unbind();
        thumbLabel.textProperty().bind(mySlider.valueProperty().asString(thumbLabelSuffix));
        this.thumbLabelSuffix.set(thumbLabelSuffix);
    }

    /**
     * Returns whether the maximum and minimum values of the slider will be displayed.
     *
     * @return Whether the maximum and minimum values will be displayed
     */
    public boolean isShowBoundaryValues() {
        return showBoundaryValues.get();
    }

    /**
     * Property holding the value of whether the maximum and minimum values of the slider will be displayed.
     *
     * @return Property holding the value of whether the maximum and minimum values of the slider will be displayed.
     */
    public SimpleBooleanProperty showBoundaryValuesProperty() {
        return showBoundaryValues;
    }

    /**
     * Set to true if the maximum and minimum values of the slider should be displayed. (default set to false).
     *
     * @param showBoundaryValues Whether the maximum and minimum values will be displayed
     */
    public void setShowBoundaryValues(boolean showBoundaryValues) {
        this.showBoundaryValues.set(showBoundaryValues);
    }

    /**
     * After this, the child fields are null, so this must be the last call made on the pane.
     */
    @Override
    public void onRelease() {
        // Remove the value listener and unbind bound properties
        if (changeListener != null) {
            mySlider.valueProperty().removeListener(changeListener);
        }
        mySlider.prefWidthProperty().unbind();
        mySlider.prefHeightProperty().unbind();
        thumbPane.prefWidthProperty().unbind();
        thumbPane.prefHeightProperty().unbind();
        thumbLabel.textProperty().unbind();

        // Clear children
        thumbPane.getChildren().clear();
        bottomPane.getChildren().clear();
        boundaryLabelsPane.getChildren().clear();
        getChildren().clear();

        // Set to null
        thumbPane = null;
        bottomPane = null;
        boundaryLabelsPane = null;
        minValueLabel = null;
        maxValueLabel = null;
        mySlider = null;
    }
}
