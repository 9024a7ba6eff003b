/*
 * Runs the signed-in client against a local headset service started on HeadsetServiceStandIn.PORT,
 * with a second connector on another account to place, answer and drop calls. The service, the
 * client's connector and the second connector are set up once and shared, and the tests run in
 * @Order sequence. The first test must leave no call, plugin or session behind, because the second
 * starts by expecting an idle headset. The tests see what the client reported by reading the
 * service's JSON state, and each press result is asserted true when there is a call the button can
 * act on and false otherwise.
 */
package net.calrora.client.utils.usb.planctronics_poly;

import static net.calrora.client.AppTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

import net.calrora.client.AppTestSupport;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import standin.headset.HeadsetServiceStandIn;

/**
 * Job 87: the headset vendor's local service (its stand-in, at the address PlantronicsREST names)
 * is told of the calls, and the headset's buttons drive them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadsetServiceJobsTest {

    private static HeadsetServiceStandIn headset;
    private static ClientConnector alice, bob;

    @BeforeAll
    static void signIn() throws Exception {
        // The service is listening before the client starts and signs in.
        headset = HeadsetServiceStandIn.start(HeadsetServiceStandIn.PORT);
        AppTestSupport.start();
        AppTestSupport.signIn("alice", "alice123");
        AppTestSupport.waitForMainView();
        // Once the main view is shown, the connector is expected to be present; orElseThrow fails
        // the setup otherwise.
        alice = ClientSingleton.getInstance().getClientConnector().orElseThrow();
        bob = AppTestSupport.secondConnector("bob", "bob123");
    }

    @AfterAll
    static void stop() {
        headset.stop();
    }

    /**
     * The first entry of the service's "calls" array, or null while it is empty, which is why the
     * waits below check for null first.
     */
    private static JSONObject call() {
        return headset.state().getJSONArray("calls").optJSONObject(0);
    }

    @Test
    @Order(1)
    void headsetAnswersMutesAndHangsUpTheCall() throws Exception {
        bob.makeCall("101");
        // The second account dials 101, and the wait only passes once the headset shows an inbound
        // call in the "ringing" state.
        waitUntil("the headset rings", () -> call() != null && call().getBoolean("inbound") && "ringing".equals(call().getString("state")));
        LineInfo line = AudioCaller.getIncomingCallLine();
        LineInfo bobLine = bob.getLines().get(0);

        assertTrue(headset.press("answer"));
        // Both the client's incoming line and the caller's line must reach state 3.
        waitUntil("answered from the headset", () -> line.getState() == 3 && bobLine.getState() == 3);
        assertTrue(headset.press("mute"));
        waitUntil("muted from the headset", alice::getMute);
        assertTrue(headset.press("hangup"));
        waitUntil("hung up from the headset", () -> line.getState() == 0 && bobLine.getState() == 0);
        // After the hang-up the client must have removed its plugin, ended its sessions and
        // cleared mute, so the next test starts from an idle headset.
        waitUntil("the program lets the headset go", () -> headset.state().getJSONArray("plugins").isEmpty()
                && headset.state().getInt("sessions") == 0 && !headset.state().getBoolean("muted"));
    }

    @Test
    @Order(2)
    void outgoingCallIsShownAndAButtonWithNothingToDoChangesNothing() throws Exception {
        // No call exists yet, so the service refuses the answer button.
        assertFalse(headset.press("answer"), "no call to answer");
        AudioCaller.makeCall("102", false);
        LineInfo bobLine = bob.getLines().get(0);
        // A call the client placed appears with inbound false.
        waitUntil("the headset shows the outgoing call", () -> call() != null && !call().getBoolean("inbound"));
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        assertFalse(headset.press("answer"), "an outgoing call is not answered on the headset");
        bob.answerCall(bobLine, false);
        waitUntil("the headset is told it is connected", () -> "talking".equals(call().getString("state")));
        // The service's request log must hold a ResumeCall path, sent when the called side
        // answered.
        assertTrue(headset.requests().stream().anyMatch(r -> r.startsWith("/Spokes/CallServices/ResumeCall")));

        // plugging the headset out ends the program's session; the call goes on without it
        headset.plug(false);
        // Unplugging ends the client's plugin registration, but the caller's line stays in state
        // 3, so the call does not depend on the headset.
        waitUntil("the program sees the session end", () -> headset.state().getJSONArray("plugins").isEmpty());
        assertEquals(3, bobLine.getState());
        bob.dropCall(bobLine);
        // Zero working lines means the shared client is left with no call.
        waitUntil("call over", () -> AudioCaller.getWorkingLinesCount() == 0);
    }
}
