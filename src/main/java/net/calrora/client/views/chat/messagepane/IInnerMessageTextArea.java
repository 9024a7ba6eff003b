/*
 * The text area calls back through this interface to resize its holder, send text, or clear the
 * edited message and the pane.
 */
package net.calrora.client.views.chat.messagepane;

/**
 * Callbacks of a message text area to the pane that holds it.
 */
public interface IInnerMessageTextArea {
    void resizeParent(int height, int linesCount);

    void sendMessage(String message);

    void clearEditedMessage();

    void clearMessagePane(int height);
}
