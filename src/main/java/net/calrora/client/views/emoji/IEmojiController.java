/*
 * Contract for an emoji picker: callers take its pane, install handlers for a chosen emoji and for
 * closing, and set its width.
 */
package net.calrora.client.views.emoji;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * An emoji picker pane shown above the chat input.
 */
public interface IEmojiController {
    Pane getPane();

    Pane getPaneForDispose();

    void setEmojiAction(EventHandler<EmojiActionEvent> emojiAction);

    void setCloseAction(EventHandler<MouseEvent> closeAction);

    void setWidth(int width);
}
