/*
 * Callback that MyListView invokes on every change of its vertical scroll position.
 */
package net.calrora.client.utils.viewers.mylistview.internal;

/**
 * Called each time the list is scrolled.
 */
public interface IOnScrollAction {
    void scrolling();
}
