/*
 * Two visibility switches and a switch to the filter view. ContactsMultiColumnList calls the
 * hiding switch when it closes.
 */
package net.calrora.client.views.chat.utils;

/**
 * Shows or hides the call line panes of a view while a popup list is open.
 */
public interface ICallPanesVisibility {
    void setCallPanesVisible();

    void setCallPanesUnVisible();

    void switchToFilter();
}
