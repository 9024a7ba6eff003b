/*
 * Adds file sending to the text-area callbacks, for holders whose input accepts pasted files.
 */
package net.calrora.client.views.chat.messagepane;

import java.io.File;

/**
 * The chat input area's holder, which can also send a pasted file.
 */
public interface IChatInputTextArea extends IInnerMessageTextArea {
    void sendFile(File file);
}
