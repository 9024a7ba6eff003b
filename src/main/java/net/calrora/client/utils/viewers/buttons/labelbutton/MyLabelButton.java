/*
 * A rounded, clickable label built on an HBox, driven by observable properties for size, text,
 * colours and a selected flag whose listeners push each change into layout and style. A text
 * change first tries ClientSingleton.getString and falls back to the raw text, then re-measures
 * the text and resizes the button through the width listener. The selected flag switches between
 * the themed background with a hand cursor and a grey look with no cursor handlers. onRelease
 * detaches the listeners and the press handler and must be the last call on the button.
 */
package net.calrora.client.utils.viewers.buttons.labelbutton;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;

public class MyLabelButton extends HBox implements IActionOnRelease {

    /**
     * Drives setEnabled through its listener; isEnabled and isSelectedBackground both read it.
     */
    private SimpleBooleanProperty                  selectedBackground = new SimpleBooleanProperty(false);
    /**
     * Listeners react only to changes, so no size, text or style from these properties reaches the
     * node until a setter or constructor sets a value.
     */
    private SimpleDoubleProperty                   buttonWidth        = new SimpleDoubleProperty(10, "buttonWidth");
    private SimpleIntegerProperty                  buttonHeight       = new SimpleIntegerProperty(10, "buttonHeight");
    private SimpleStringProperty                   buttonLabelText    = new SimpleStringProperty("", "buttonLabelText");
    private final SimpleStringProperty             buttonBackground   = new SimpleStringProperty("", "buttonBackground");
    private final SimpleStringProperty             buttonTextFill     = new SimpleStringProperty("", "buttonTextFill");

    /**
     * The only child of the box; initLabel clears the children and re-adds it so there is never
     * more than one.
     */
    private final Label buttonLabel;

    private final String rounded = "-fx-border-radius: 12 12 12 12;" + "-fx-background-radius: 12 12 12 12;";
    private final String unselectButton = "-fx-background-color: #c2c5d2;" +
            "-fx-text-fill: #646a7e;" +
            "-fx-border-radius: 12 12 12 12;" +
            "-fx-background-radius: 12 12 12 12;";

    /**
     * Pinning min and max height to the same value stops the parent HBox from stretching the
     * button vertically.
     */
    private ChangeListener<Number> buttonHeightListener = (observable, oldValue, newValue) -> {
        setMinHeight(newValue.doubleValue());
        setMaxHeight(newValue.doubleValue());
    };
    // A width of -1 lets the button size freely
    private ChangeListener<Number> buttonWidthListener  = (observable, oldValue, newValue) -> {
        // The value is compared as an int, so any fixed width pins both bounds, while -1 reopens
        // them from 0 to Double.MAX_VALUE.
        if(newValue.intValue() != -1) {
            setMinWidth(newValue.doubleValue());
            setMaxWidth(newValue.doubleValue());
        } else {
            setMinWidth(0);
            setMaxWidth(Double.MAX_VALUE);
        }
    };
    /**
     * Any exception from the lookup, not only a missing key, falls back to showing the value as
     * given.
     */
    private ChangeListener<String> buttonTextListener   = (observable, oldValue, newValue) -> {
        try {
            initLabel(ClientSingleton.getInstance().getString(newValue));
        } catch (Exception ex) {
            initLabel(newValue);
        }
    };
    /**
     * Replaces the box's whole inline style, so corner radii survive only if the given string
     * repeats them.
     */
    private final ChangeListener<String> buttonBackgroundListener   = (observable, oldValue, newValue) ->
            setStyle(newValue);
    /**
     * Color.web parses names and hex strings; a string it cannot parse throws
     * IllegalArgumentException from inside the listener.
     */
    private final ChangeListener<String> buttonTextFillListener  = (observable, oldValue, newValue) ->
            setTextFill(newValue);
    private ChangeListener<Boolean> selectedBackgroundListener = (observable, oldValue, newValue) -> setEnabled(newValue);

    /**
     * Kept so onRelease can remove the same handler instance it added.
     */
    private EventHandler<MouseEvent> actionEvent = null;

    public MyLabelButton() {
        this(false);
    }

    /**
     * Listeners are registered first so that the values set later by the three-argument
     * constructor pass through them. With false the themed look and hand cursor are applied; with
     * true the grey look is applied and no cursor handlers are installed.
     */
    public MyLabelButton(boolean withSelectedSelector) {
        setAlignment(Pos.CENTER);
        HBox.setHgrow(this, Priority.ALWAYS);
        buttonHeight.addListener(buttonHeightListener);
        buttonWidth.addListener(buttonWidthListener);
        buttonLabelText.addListener(buttonTextListener);
        buttonBackground.addListener(buttonBackgroundListener);
        buttonTextFill.addListener(buttonTextFillListener);
        selectedBackground.addListener(selectedBackgroundListener);
        buttonLabel = new Label();

        if(!withSelectedSelector) {
            // If the theme has no value for this key, nothing is styled here but the cursor
            // handlers are still set.
            ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style -> {
                style = "-fx-text-fill:white;-fx-background-color:" + style +
                        ";-fx-border-radius: 12 12 12 12;" +
                        "-fx-background-radius: 12 12 12 12;";
                buttonLabel.setStyle(style);
                setStyle(style);
            });
            setMouseCursor();

        } else {
            setStyle("-fx-background-color: #c2c5d2;" +
                    "-fx-text-fill: #646a7e;" +
                    "-fx-border-radius: 12 12 12 12;" +
                    "-fx-background-radius: 12 12 12 12;");
            buttonLabel.setStyle("-fx-background-color: #c2c5d2;" +
                    "-fx-text-fill: #646a7e;" +
                    "-fx-border-radius: 12 12 12 12;" +
                    "-fx-background-radius: 12 12 12 12;");

        }
    }

    public MyLabelButton(String labelText, int height) {
        this(labelText, height, false);
    }

    /**
     * Height is set before text; the text then triggers initLabel, which sets the width, e.g. text
     * measuring 60 px gives a fixed width of 160.
     */
    public MyLabelButton(String labelText, int height, boolean withSelectedSelector) {
        this(withSelectedSelector);
        buttonHeight.set(height);
        buttonLabelText.set(labelText);
    }
    /**
     * The width comes from a separate Text node in its default font, not from the styled Label,
     * and 100 px is added as padding.
     */
    private void initLabel(String text) {
        buttonLabel.setText(text);

        Text massText = new Text(text);
        double width = massText.getLayoutBounds().getWidth();
        buttonWidth.set(width + 100);
        getChildren().clear();
        getChildren().add(buttonLabel);
    }

    private void setTextFill(String color) {
        buttonLabel.setTextFill(Color.web(color));
    }

    /**
     * Listens to presses rather than clicks; a second call adds another handler while onRelease
     * removes only the latest one.
     */
    public void addMouseEventHandler(EventHandler<MouseEvent> event) {
        actionEvent = event;
        addEventHandler(MouseEvent.MOUSE_PRESSED    , actionEvent);
    }

    /**
     * Uses the single-valued onMouse properties, so repeated calls replace the handlers instead of
     * stacking them.
     */
    public void setMouseCursor() {
        setOnMouseExited(event -> ((Node) event.getSource()).setCursor(Cursor.DEFAULT));
        setOnMouseEntered(event -> ((Node) event.getSource()).setCursor(Cursor.HAND));
    }

    public double getButtonWidth() {
        return buttonWidth.get();
    }

    public SimpleDoubleProperty buttonWidthProperty() {
        return buttonWidth;
    }

    /**
     * Passing -1 frees the width; any other value fixes it until the next text change recomputes
     * it.
     */
    public void setButtonWidth(int buttonWidth) {
        this.buttonWidth.set(buttonWidth);
    }

    public int getButtonHeight() {
        return buttonHeight.get();
    }

    public SimpleIntegerProperty buttonHeightProperty() {
        return buttonHeight;
    }

    public void setButtonHeight(int buttonHeight) {
        this.buttonHeight.set(buttonHeight);
    }

    public String getButtonLabelText() {
        return buttonLabelText.get();
    }

    public SimpleStringProperty buttonLabelTextProperty() {
        return buttonLabelText;
    }

    public void setButtonLabelText(String buttonLabelText) {
        this.buttonLabelText.set(buttonLabelText);
    }

    public void setButtonBackground(String background) {
        buttonBackground.set(background);
    }

    public void setButtonTextFill(String buttonTextFill) {
        this.buttonTextFill.set(buttonTextFill);
    }

    /**
     * The listener calls setEnabled only when the value actually changes.
     */
    public void setSelectedBackground(boolean selectedBackground) {
        this.selectedBackground.set(selectedBackground);
    }

    /**
     * Calling this directly restyles the button without changing selectedBackground, so isEnabled
     * keeps reporting the old flag.
     */
    public void setEnabled(boolean newValue) {
        if(newValue) {
            ClientSingleton.getInstance().getStyle(Constants.BUTTON_BACKGROUND_STYLE).ifPresent(style -> {
                style = "-fx-text-fill:white;-fx-background-color:" + style +
                        ";-fx-border-radius: 12 12 12 12;" +
                        "-fx-background-radius: 12 12 12 12;";
                buttonLabel.setStyle(style);
                setStyle(style);
            });
            setMouseCursor();

        } else {
            setStyle("-fx-background-color: #c2c5d2;" +
                    "-fx-text-fill: #646a7e;" +
                    "-fx-border-radius: 12 12 12 12;" +
                    "-fx-background-radius: 12 12 12 12;");

            buttonLabel.setStyle("-fx-background-color: #c2c5d2;" +
                    "-fx-text-fill: #646a7e;" +
                    "-fx-border-radius: 12 12 12 12;" +
                    "-fx-background-radius: 12 12 12 12;");
            removeMouseListeners();
        }
    }

    public boolean isSelectedBackground() {
        return selectedBackground.get();
    }

    @Override
    public void onRelease() {
        buttonHeight.removeListener(buttonHeightListener);
        buttonWidth.removeListener(buttonWidthListener);
        buttonLabelText.removeListener(buttonTextListener);
        buttonBackground.removeListener(buttonBackgroundListener);
        buttonTextFill.removeListener(buttonTextFillListener);
        selectedBackground.removeListener(selectedBackgroundListener);

        buttonHeight = null;
        buttonWidth = null;
        buttonLabelText = null;
        selectedBackground = null;
        selectedBackgroundListener = null;

        buttonHeightListener = null;
        buttonWidthListener = null;
        buttonTextListener = null;

        removeMouseListeners();
        if(actionEvent != null) {
            removeEventHandler(MouseEvent.MOUSE_PRESSED, actionEvent);
        }
    }

    /**
     * Clears only the cursor handlers; the press handler from addMouseEventHandler stays attached.
     */
    public void removeMouseListeners() {
        setOnMouseExited(null);
        setOnMouseEntered(null);
    }

    public boolean isEnabled() {
        return selectedBackground.get();
    }
}
