/*
 * Draws an on/off switch from a rounded Region track and a white Circle knob stacked in a
 * StackPane. The state lives in a boolean property whose listener restyles the track and moves the
 * knob. A mouse press flips the state and then calls onToggled, which subclasses override.
 * onRelease detaches the listener and handlers when the switch is discarded.
 */
package net.calrora.client.utils.viewers.toogleswitch;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import net.calrora.client.utils.viewers.IActionOnRelease;

/**
 * On / off switch: a rounded track with a knob, left for off and right for on. A press turns it
 * and is consumed together with its release and click, so that a menu item holding the switch as
 * its graphic does not fire as well.
 */
public class SimpleToggleSwitch extends StackPane implements IActionOnRelease
{
    /**
     * Also fixes the control's height; the knob's 12 px diameter leaves 2 px above and below it.
     */
    private static final double TRACK_HEIGHT = 16;
    private static final double KNOB_RADIUS = 6;
    private static final String ON_COLOR = "#3f8cff";
    private static final String OFF_COLOR = "#c2c5d2";

    private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
    private final Region track = new Region();
    private final Circle knob = new Circle(KNOB_RADIUS);

    /**
     * Kept in a field so that onRelease can remove this same instance.
     */
    private final ChangeListener<Boolean> selectedListener = (observable, oldValue, newValue) -> updateView();

    private final EventHandler<MouseEvent> pressedEvent = event ->
    {
        event.consume();
        // The state is set before onToggled runs, so the callback already sees the new value.
        setSelected(!isSelected());
        onToggled(isSelected());
    };

    /**
     * One handler instance serves release and click so that onRelease can remove it from both.
     */
    private final EventHandler<MouseEvent> consumeEvent = MouseEvent::consume;

    public SimpleToggleSwitch()
    {
        setMinHeight(TRACK_HEIGHT);
        setPrefHeight(TRACK_HEIGHT);
        setMaxHeight(TRACK_HEIGHT);
        setPrefWidth(30);
        setCursor(Cursor.HAND);

        track.setMaxWidth(Double.MAX_VALUE);
        track.setMaxHeight(TRACK_HEIGHT);
        knob.setStyle("-fx-fill: white;");
        getChildren().addAll(track, knob);

        selected.addListener(selectedListener);
        addEventHandler(MouseEvent.MOUSE_PRESSED, pressedEvent);
        addEventHandler(MouseEvent.MOUSE_RELEASED, consumeEvent);
        addEventHandler(MouseEvent.MOUSE_CLICKED, consumeEvent);
        // The property starts false and its listener fires only on a change, so the first look is
        // painted here.
        updateView();
    }

    public boolean isSelected()
    {
        return selected.get();
    }

    // sets the state and the look only; no one is told
    public void setSelected(boolean isSelected)
    {
        // Setting the current value again fires no listener and changes nothing on screen.
        selected.set(isSelected);
    }

    // called after each press with the new state
    protected void onToggled(boolean isSelected)
    {
    }

    private void updateView()
    {
        boolean isOn = selected.get();
        // The radius is half the height, 16 / 2 = 8.0, which rounds the track's ends into
        // semicircles.
        track.setStyle("-fx-background-color: " + (isOn ? ON_COLOR : OFF_COLOR) + ";"
                + "-fx-background-radius: " + TRACK_HEIGHT / 2 + ";");
        StackPane.setAlignment(knob, isOn ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // The 2 px side margin keeps the knob off the track's edge in both positions.
        StackPane.setMargin(knob, new Insets(0, 2, 0, 2));
    }

    @Override
    public void onRelease()
    {
        selected.removeListener(selectedListener);
        removeEventHandler(MouseEvent.MOUSE_PRESSED, pressedEvent);
        removeEventHandler(MouseEvent.MOUSE_RELEASED, consumeEvent);
        removeEventHandler(MouseEvent.MOUSE_CLICKED, consumeEvent);
    }
}
