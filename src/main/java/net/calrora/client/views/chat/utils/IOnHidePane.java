/*
 * A single callback with no arguments, so the hiding pane passes no state with it.
 */
package net.calrora.client.views.chat.utils;

/**
 * Told when a child pane (e.g. the keypad) hides itself.
 */
public interface IOnHidePane {
    void onHidePane();
}
