/*
 * Callback with a single method, for code that reacts to a menu closing.
 */
package net.calrora.client.utils.viewers.combobox;

/**
 * Called each time a menu has been hidden.
 */
public interface IOnHiddenListener {
    void onHidden();
}
