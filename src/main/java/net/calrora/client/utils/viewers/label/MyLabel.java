/*
 * Wraps a single Label inside an HBox that stretches it to the full width and height. Font family,
 * size, color and selection are kept as fields, so each setter can rebuild the font or the inline
 * style from all of them. setSelectedStyle switches the font between bold and normal. Once
 * setUnderlinedStyle has been called, it also colors a 2 px bottom border with the font color.
 * setText swaps a resource bundle key for its string, so plain text that happens to equal a key is
 * replaced too.
 */
package net.calrora.client.utils.viewers.label;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;

/**
 * HBox holding one Label that fills it; more nodes may be added after the label. Font, color and
 * margin are set through the label setters.
 */
public class MyLabel extends HBox {
    private static final String TAG = "MyLabel";

    private final Label label = new Label();

    private String fontFamily = Font.getDefault().getFamily();
    /**
     * The platform default size is truncated to an int, e.g. 13.0 becomes 13.
     */
    private int fontSize = (int) Font.getDefault().getSize();
    /**
     * Read only by the underline style, and updated only after Color.web accepts a new color.
     */
    private String fontColor = "#000000";
    private boolean isSelected = false;
    private boolean isUnderlinedStyle = false;

    public MyLabel() {
        setAlignment(Pos.CENTER_LEFT);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        getChildren().add(label);
    }

    public String getText() {
        return label.getText();
    }

    /** Callers hand in string keys ("profile_name") as well as plain text; a key shows its string. */
    public void setText(String text) {
        java.util.ResourceBundle strings = ClientSingleton.getInstance().getResourceBundle();
        // With null text or no bundle, the text is set as given.
        label.setText(text != null && strings != null && strings.containsKey(text) ? strings.getString(text) : text);
    }

    // width of the current text in the current font
    public double getContentWidth() {
        // Measured with a detached Text, so padding and margins are not included; null text
        // measures as empty.
        Text text = new Text(label.getText() == null ? "" : label.getText());
        text.setFont(label.getFont());
        return text.getLayoutBounds().getWidth();
    }

    public void setTextAlignment(Pos pos) {
        setAlignment(pos);
        label.setAlignment(pos);
    }

    public void setLabelMarginLeft(int margin) {
        HBox.setMargin(label, new Insets(0, 0, 0, margin));
    }

    // a color as Color.web reads it; style values may end with ";", which is dropped
    public void setLabelFontColor(String color) {
        if (color == null || color.replace(";", "").trim().isEmpty()) return;
        String value = color.replace(";", "").trim();
        try {
            label.setTextFill(Color.web(value));
            // Stored only after Color.web accepted the value, so an invalid color leaves both the
            // text fill and the underline color unchanged.
            fontColor = value;
            applyUnderlinedStyle();
        } catch (IllegalArgumentException e) {
            ClientSingleton.toLog(TAG, "setLabelFontColor not a color: " + color);
        }
    }

    public void setLabelFontFamily(String family) {
        fontFamily = family;
        applyFont();
    }

    public void setLabelFontSize(int size) {
        fontSize = size;
        applyFont();
    }

    public void setIsUnderline(boolean isUnderline) {
        label.setUnderline(isUnderline);
    }

    public void setBackgroundColor(String color) {
        // Replaces the HBox's whole inline style; the label's own style is separate.
        setStyle("-fx-background-color: " + color + ";");
    }

    // tab style: a bottom line that shows in the font color while the label is selected
    public void setUnderlinedStyle() {
        isUnderlinedStyle = true;
        applyUnderlinedStyle();
    }

    public void setSelectedStyle(boolean isSelected) {
        this.isSelected = isSelected;
        applyFont();
        applyUnderlinedStyle();
    }

    // default pressed event, as ImageButton
    public void addMouseEventHandler(EventHandler<MouseEvent> eventHandler) {
        addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
        ClientSingleton.getInstance().setMouseCursor(this);
    }

    private void applyFont() {
        // Rebuilt from all three fields each time, so changing the family, the size or the
        // selection keeps the other two.
        label.setFont(Font.font(fontFamily, isSelected ? FontWeight.BOLD : FontWeight.NORMAL, fontSize));
    }

    private void applyUnderlinedStyle() {
        // Does nothing until setUnderlinedStyle has been called. After that it replaces the
        // label's whole inline style with the border.
        if (!isUnderlinedStyle) return;
        // Border colors go top, right, bottom, left, so only the bottom line can show.
        label.setStyle("-fx-border-color: transparent transparent " + (isSelected ? fontColor : "transparent") + " transparent;"
                + "-fx-border-width: 0 0 2 0;");
    }
}
