/*
 * Marks the top of the calls list with a SessionInfo whose collapsed flag starts from the saved
 * property.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.SessionInfo;

/**
 * Header row on top of the calls list. Collapsed means only missed calls are listed; the state is
 * kept under "calls_collapsed" by CallHeaderCellView.
 */
public class CallSessionHeader extends SessionInfo {
    private boolean isCollapse;

    public CallSessionHeader() {
        // The id comes from the current milliseconds, so headers built at different times get
        // different ids.
        super.setSessionId("calls:" + System.currentTimeMillis());
        // With no saved value the header starts expanded.
        isCollapse = ClientSingleton.getInstance().getBooleanProperty("calls_collapsed").orElse(false);
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    public void setCollapse(boolean collapse) {
        // Only changes the flag in memory; saving it is left to the caller.
        isCollapse = collapse;
    }
}
