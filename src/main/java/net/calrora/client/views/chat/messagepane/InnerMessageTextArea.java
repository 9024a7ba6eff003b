/*
 * A TextArea used as the chat composer. Plain Enter hands the text to the IInnerMessageTextArea
 * callback, Ctrl+Enter inserts a line break, and emptying the text asks the callback to drop any
 * edited message. Once the control is in a scene, its preferred height is bound to the height of
 * its inner Text node. Each time that height is recomputed it is also reported through
 * resizeParent, so the surrounding pane grows and shrinks with the text. Styling is applied as
 * inline CSS after the listeners are installed.
 */
package net.calrora.client.views.chat.messagepane;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;

import net.calrora.client.connector.ClientSingleton;

public class InnerMessageTextArea extends TextArea {


    private final double LINE_HEIGHT = 22;
    private final double TOP_PADDING = 2;
    private final double BOTTOM_PADDING = 2;
    /**
     * Height of one line in pixels, matching the 26 set as minimum and preferred height in the
     * constructor; clearMessage passes it to resizeParent to shrink the parent back to one line.
     */
    private final int line = 26;
    private final IInnerMessageTextArea iInnerMessageTextArea;

    private int lastPressedKey;

    public  InnerMessageTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        
        setMinHeight(26);
        setPrefHeight(26);
        
        setWrapText(true);

        init(listener);
        setMyStyle();
    }

    /**
     * Initialization
     */
    private void init(ChangeListener<Boolean> listener) {
        setPromptText(ClientSingleton.getInstance().getString("write_message"));

        focusedProperty().addListener(listener);

        /**
         * text content listener
         */
        textProperty().addListener((observer, oldValue, newValue) -> {
            // Only a real change to an empty string calls clearEditedMessage, so deleting the last
            // character ends an edit.
            if (!oldValue.equals(newValue)) {
                if (newValue.isEmpty()) {
                    iInnerMessageTextArea.clearEditedMessage();
                }
            }
        });

        // An event filter runs before the TextArea's own key handling, which is why consuming
        // plain Enter below stops the default line break.
        addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            // Ctrl+Enter on empty text gives a lone newline. At the end of the text it appends a
            // newline and a space. Elsewhere it inserts that pair at the caret, and the caret
            // lands between them: "ab" with the caret at 1 becomes a, newline, space, b with the
            // caret at 2.
            if (keyEvent.isControlDown() && keyEvent.getCode().getCode() == KeyCode.ENTER.getCode()){
                if (getText().isEmpty()){
                    setText("\n");
                    positionCaret(getText().length());
                } else if (getCaretPosition() >= getText().length()){
                    setText(getText() + "\n ");
                    positionCaret(getText().length());
                } else {
                    int position = getCaretPosition();
                    StringBuilder stringBuilder = new StringBuilder(getText());
                    stringBuilder.insert(position, "\n ");
                    setText(stringBuilder.toString());
                    positionCaret(Math.min(position + 1, getText().length()));
                }
            } else if (keyEvent.getCode().getCode() == KeyCode.ENTER.getCode()) {
                // Any Enter without Ctrl, including Shift+Enter, sends non-empty text.
                // clearMessage(null) then only resizes the parent to the one-line height and does
                // not touch the text.
                keyEvent.consume();
                String message = getText();
                if (!message.isEmpty()) {
                    iInnerMessageTextArea.sendMessage(message);
                    clearMessage(null);
                }
            }

            lastPressedKey = keyEvent.getCode().getCode();
        });

        sceneProperty().addListener((observer, oldScene, newScene) -> {
            if (newScene != null) {
                // applyCss makes the skin build its children, so lookup can find the inner .text
                // node whose bounds drive the height.
                applyCss();
                Node text = lookup(".text");
                prefHeightProperty().bind(Bindings.createDoubleBinding(() -> {
                    // The height is 2 on top, plus the text's layout height, plus 4 below
                    // (BOTTOM_PADDING twice); 17 px of text gives 23. The binding also pushes the
                    // truncated value to resizeParent as a side effect of each recomputation.
                    double height = TOP_PADDING + text.getLayoutBounds().getHeight() + (BOTTOM_PADDING * 2);
                    iInnerMessageTextArea.resizeParent((int) height, 1);
                    return height;
                }, text.boundsInLocalProperty()));

                /**
                 * Change listener for text size
                 */
                text.boundsInLocalProperty().addListener((observable, oldBounds, newBounds) -> {
                    // The layout request is deferred through ClientSingleton.runLater rather than
                    // issued inside the bounds change that triggered it.
                    ClientSingleton.getInstance().runLater(() -> {
                        requestLayout();
                    });
                });
            }
        });
    }

    public void clearMessage(String message) {
        // A non-empty message replaces the text, and the height then follows through the binding;
        // null or empty only resizes the parent to one line.
        if (message != null && !message.isEmpty()){
            setText(message);
        }else
            iInnerMessageTextArea.resizeParent(line, 1);
    }

    private void setMyStyle() {
        Font currentFont = Font.font("Roboto", 14);
        String style = " -fx-background-color: transparent;" +
                "-fx-padding:  0;\n" +
                "-fx-border-insets:  0;\n" +
                "-fx-background-insets: 0;\n" +
                "-fx-text-fill: #252b40;\n" +

                "-fx-font-family:\"" + currentFont.getFamily() + "\";\n" +
                "-fx-font-size: " + currentFont.getSize() + "px;\n" +

                "-fx-control-inner-background: transparent;";

        
        setStyle(style);
    }
}
