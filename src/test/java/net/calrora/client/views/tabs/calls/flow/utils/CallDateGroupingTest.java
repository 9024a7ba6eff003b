/*
 * Makes three calls through AudioCaller, one to an outside number and two to signed-out users, and
 * waits until each appears as its session's last call. Carol's call is then moved back one day,
 * and the calls list UpdateLists builds is checked: the header, a date row for today over two
 * calls newest first, and a date row for yesterday over one call. Dates are formatted with the
 * singleton's getDateWMonthString, so expected and actual text come from the same formatter.
 */
package net.calrora.client.views.tabs.calls.flow.utils;

import static org.junit.jupiter.api.Assertions.*;
import java.util.List;
import org.junit.jupiter.api.Test;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.views.tabs.UpdateLists;
import smile.cti.client.SessionInfo;

/** The calls tab: a date row per day (CallDateHandler), newest day first, that day's calls under it. */
class CallDateGroupingTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void callsAreGroupedUnderOneDateRowPerDay() throws Exception {
        Rig.init();
        int port = Rig.server();
        Rig.signInSingleton(port, "alice", "alice123");
        ClientSingleton cs = ClientSingleton.getInstance();
        // bob and carol are signed out: each call ends at once and lands in the history
        for (String number : new String[]{"999", "102", "103"}) {
            AudioCaller.makeCall(number, false);
            // Each call is awaited before the next and spaced by 20 ms, so 102 is newer than 999
            // and today's rows list bob before the outside number.
            Rig.await("history of " + number, () -> cs.getSessionInfoByNumber(number).map(SessionInfo::getLastCall).isPresent());
            Thread.sleep(20);
        }
        SessionInfo external = cs.getSessionInfoByNumber("999").get();
        SessionInfo bob = cs.getSessionInfoByNumber("102").get();
        SessionInfo carol = cs.getSessionInfoByNumber("103").get();
        // the server only writes calls of today: carol's is moved to yesterday
        carol.getLastCall().setTime(carol.getLastCall().getTime() - DAY);
        String today = cs.getDateWMonthString(System.currentTimeMillis());
        String yesterday = cs.getDateWMonthString(carol.getLastCall().getTime());

        CallSessionHeader header = new CallSessionHeader();
        List<SessionInfo> rows = UpdateLists.updateCallsList(header);
        // Six rows: header, today's date row, two calls, yesterday's date row, one call; the list
        // is printed on failure.
        assertEquals(6, rows.size(), rows.toString());
        assertSame(header, rows.get(0));
        assertTrue(rows.get(1) instanceof CallDateHandler);
        // A date row's session id is its date text; the row at index 4 gives the same text through
        // toString.
        assertEquals(today, rows.get(1).getSessionId());
        assertEquals(2, ((CallDateHandler) rows.get(1)).getCallsCount());
        assertCall(bob, today, rows.get(2));
        assertCall(external, today, rows.get(3));
        assertEquals(yesterday, rows.get(4).toString());
        assertEquals(1, ((CallDateHandler) rows.get(4)).getCallsCount());
        assertCall(carol, yesterday, rows.get(5));
    }

    private static void assertCall(SessionInfo session, String date, SessionInfo row) {
        // A call row must wrap the same SessionInfo object and carry the date of the row it sits
        // under.
        CallHandler call = (CallHandler) row;
        assertSame(session, call.getSessionInfo());
        assertEquals(date, call.getDateSessionId());
    }
}
