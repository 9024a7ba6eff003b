/*
 * Implementers report the replied pane's height as a whole number.
 */
package net.calrora.client.views.chat.cell;

/**
 * Gives the height of the replied-message pane shown above a message.
 */
public interface IRepliedMessage {
    int getRepliedMessagePaneHeight();
}
