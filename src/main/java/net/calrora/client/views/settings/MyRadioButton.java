/*
 * Draws a ring and an inner dot whose look follows one selected flag. Every setter that changes
 * colour or state calls update, so the drawing never lags the fields. Sizes set after construction
 * change the circles only, not the colours.
 */
package net.calrora.client.views.settings;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A round radio mark: a ring with a dot shown while selected. It does not toggle itself; the
 * owner's click handler calls setSelected.
 */
public class MyRadioButton extends StackPane {
    private final Circle ring = new Circle(8);
    private final Circle dot = new Circle(4);
    private boolean isSelected = false;
    private String borderColor = "#c2c5d2";
    private String dotColor = "#3f83f8";

    public MyRadioButton() {
        ring.setFill(Color.TRANSPARENT);
        ring.setStrokeWidth(1.5);
        getChildren().addAll(ring, dot);
        // Clicks inside the bounds register even on the transparent centre of the ring.
        setPickOnBounds(true);
        update();
    }

    public void setRadioRadius(int radius) {
        // The argument is a diameter: 16 gives a ring of radius 8 and a minimum size of 18,
        // leaving room for the stroke.
        ring.setRadius(radius / 2.0);
        setMinSize(radius + 2, radius + 2);
    }

    public void setDotRadius(int radius) {
        // Also a diameter: 8 gives a dot of radius 4.
        dot.setRadius(radius / 2.0);
    }

    public void setBorderColor(String color) {
        borderColor = color;
        update();
    }

    public void setDotColor(String color) {
        dotColor = color;
        update();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        update();
    }

    private void update() {
        // While selected, the ring takes the dot colour; otherwise it takes the border colour.
        ring.setStroke(Color.web(isSelected ? dotColor : borderColor));
        dot.setFill(Color.web(dotColor));
        dot.setVisible(isSelected);
    }
}
