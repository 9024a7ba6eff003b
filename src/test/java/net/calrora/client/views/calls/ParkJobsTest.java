/*
 * Checks that a call parked in a slot appears in the main view's park lines and that the line's
 * pick-up button connects it again, then that a parked caller hanging up removes the line. Alice
 * is the program's signed-in user and Bob a second connector. bobParkedIn drives a full
 * answer-then-blind-transfer into a slot, and parkedShown reads the park list on the FX thread.
 * The test relies on each call being fully ended before the next park starts.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Job 51: a call parked in a slot shows in the park lines, and its button picks it up. */
class ParkJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;

    @BeforeAll
    static void signedIn() throws Exception {
        // The program must be started and signed in before alice's connector can be read; bob gets
        // his own connection and is driven directly, without the UI.
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    /** Bob calls alice; she answers, then transfers him to the slot number typed in the transfer list. */
    private static void bobParkedIn(String slot) throws Exception {
        bob.makeCall("101");
        waitUntil("incoming call window", () -> incoming() != null);
        // Taken while ringing (state 2) and kept, so the later waits read this same LineInfo as it
        // reaches 3 and then 0.
        LineInfo line = alice.getLines().stream().filter(l -> l.getState() == 2).findFirst().orElseThrow();
        press(button(incoming(), "fx_hbButtonPane1"));
        waitUntil("connected", () -> line.getState() == 3 && inCall(line) != null);
        pressLater(button(inCall(line), "fx_hbConnectButtonPane12"));
        Object util = get(ClientSingleton.getInstance(), "clientUtil");
        waitUntil("transfer list", () -> get(util, "contactsMultiColumnList") != null);
        // The slot number is set in the transfer list's search field on the FX thread, so the
        // blind transfer goes to that slot.
        fx(() -> {
            ((TextField) get(get(get(util, "contactsMultiColumnList"), "textFieldWithSearch"), "textField")).setText(slot);
            return null;
        });
        press(labelButton(ClientSingleton.getInstance().getString("call_blind_transfer")));
        // The park counts as done only when both hold: bob's first line in state 16 and alice's
        // line back to 0.
        waitUntil("bob waits in the slot, alice is free", () -> bob.getLines().get(0).getState() == 16 && line.getState() == 0);
    }

    /**
     * Null while no park line is listed; if several are listed, the first one.
     */
    private static ParkingLinePane parkedShown() {
        return fx(() -> main.fx_vbParksLines.getChildren().stream().filter(n -> n instanceof ParkingLinePane)
                .map(n -> (ParkingLinePane) n).findFirst().orElse(null));
    }

    @Test
    void job51PickUpAParkedCall() throws Exception {
        bobParkedIn("701");
        waitUntil("park line shown", () -> parkedShown() != null);
        // The pick-up control is found by its node id inside the park line.
        Node pickUp = fx(() -> parkedShown().lookup("#hbAnswerCall"));
        click(pickUp);
        // Picked up only once bob's line is connected again and alice has a connected line whose
        // party number is 102.
        waitUntil("alice talks to bob again", () -> bob.getLines().get(0).getState() == 3
                && alice.getLines().stream().anyMatch(l -> l.getState() == 3 && "102".equals(l.getPartyNumber())));
        waitUntil("park line gone", () -> parkedShown() == null);
        // Ends the picked-up call from alice's side, so the second park starts with no connected
        // line.
        alice.getLines().stream().filter(l -> l.getState() == 3).findFirst().ifPresent(alice::dropCall);
        waitUntil("ended", () -> bob.getLines().get(0).getState() == 0);

        // parked in the other slot, the caller hangs up: the slot empties and its line goes
        bobParkedIn("702");
        waitUntil("park line shown", () -> parkedShown() != null);
        bob.dropCall(bob.getLines().get(0));
        waitUntil("park line gone", () -> parkedShown() == null);
        // Afterwards every alice line must be in state 0 or 18.
        assertTrue(alice.getLines().stream().allMatch(l -> l.getState() == 0 || l.getState() == 18));
    }
}
