/*
 * This interface has a single callback that receives the new content height as a double.
 */
package net.calrora.client.views.chat.cell;

/**
 * Told by a message viewer when its content height changes.
 */
public interface IInvalidateListener {
    void invalidate(double height);
}
