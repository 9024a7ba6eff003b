/*
 * Turns a date string into a SessionInfo so date rows can sit in the same list as calls, and
 * carries a count set by whoever builds the list.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import smile.cti.client.SessionInfo;

/**
 * Date row of the calls list. Its session id and text are the date string that groups the calls
 * under it (CallHandler.getDateSessionId gives the same string).
 */
public class CallDateHandler extends SessionInfo {
    private final String date;
    /**
     * Starts at 0 until the owner sets it.
     */
    private int callsCount;

    public CallDateHandler(String date) {
        this.date = date;
        super.setSessionId(date);
    }

    @Override
    public String getSessionId() {
        return date;
    }

    public int getCallsCount() {
        return callsCount;
    }

    public void setCallsCount(int callsCount) {
        this.callsCount = callsCount;
    }

    @Override
    public String toString() {
        return date;
    }
}
