/*
 * Wraps a SessionInfo for the call list, forwarding parties, last call, session id and text to the
 * wrapped session while adding a date string and a missed-call count from ClientSingleton. The
 * one-argument constructor formats the date from the last call's time, and the two-argument one
 * takes a ready string.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import java.util.List;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class CallHandler extends SessionInfo {

    private final SessionInfo sessionInfo;
    private final String dateSessionId;

    public CallHandler(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        dateSessionId = ClientSingleton.getInstance().getDateWMonthString(getLastCallTime(sessionInfo));
    }

    public CallHandler(SessionInfo sessionInfo, String dateSessionId) {
        this.sessionInfo = sessionInfo;
        this.dateSessionId = dateSessionId;
    }

    @Override
    public List<ContactInfo> getParties() {
        return this.sessionInfo.getParties();
    }

    @Override
    public String toString() {
        return this.sessionInfo.toString();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String getDateSessionId() {
        return dateSessionId;
    }

    @Override
    public MessageInfo getLastCall() {
        return this.sessionInfo.getLastCall();
    }

    @Override
    public int getMissedCallsCount() {
        // The count from ClientSingleton is cast to int to fit the overridden signature.
        return (int) ClientSingleton.getInstance().getMissedCallsCount(sessionInfo);
    }

    @Override
    public String getSessionId() {
        return this.sessionInfo.getSessionId();
    }

    /**
     * A session with no last call gets time 0, which the first constructor still formats into a
     * date string.
     */
    private long getLastCallTime(SessionInfo sessionInfo) {
        if (sessionInfo.getLastCall() != null)
            return sessionInfo.getLastCall().getTime();
        else
            return 0;
    }
}
