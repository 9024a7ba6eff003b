/*
 * Checks that once alice routes calls to her desk phone, a call from bob appears in the
 * assistant-line box instead of ringing one of her lines, and that the assistant line's answer
 * button moves the call onto a program line. The desk phone is first chosen in the presence menu
 * of the tab menu, which is reached through private fields by reflection. Bob's connector then
 * places and drops the calls while the test polls line and user states. The test also checks that
 * the assistant line disappears when the caller hangs up while the call is still on the desk
 * phone.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Job 52: calls taken on the desk phone show the assistant line, whose button moves the call to the program. */
class DeskPhoneJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    private static AssistanceLinePane assistantLine() {
        // Finds the first AssistanceLinePane under the assistant-line box, on the FX thread; null
        // while none is shown.
        return fx(() -> (AssistanceLinePane) find(main.fx_vbAssistantLine, AssistanceLinePane.class));
    }

    @Test
    void job52DeskPhoneLine() throws Exception {
        // the presence menu offers the desk phone; choosing it routes calls there
        press(main.fx_imgTabMenu);
        // Tab 0 and a created tab-menu controller are both needed before its state combo box can
        // be reached.
        waitUntil("menu tab", () -> main.getCurrentTab() == 0 && get(main, "tabTabMenuController") != null);
        String desk = alice.getSIPDevice();
        // The menu item is matched by exactly this text, so the device name reported by alice's
        // connector must equal it.
        assertEquals("Desk phone 101", desk);
        // Walks private fields from the tab-menu controller down to the item box of the combo
        // box's context menu.
        Parent items = get(get(get(get(main, "tabTabMenuController"), "fx_cbState"), "myContextMenu"), "itemsBox");
        Node item = fx(() -> items.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Label && desk.equals(((Label) n).getText())).findFirst().orElseThrow());
        click(item);
        // User state 5 is also what the last assertion expects after the desk-phone calls end.
        waitUntil("at the desk phone", () -> alice.getUserInfo(false).getState() == 5);

        // bob's call is answered by the desk phone: the assistant line shows it, no line rings here
        bob.makeCall("101");
        // Bob's first line object is used for both calls in this test, including the final drop.
        LineInfo bobLine = bob.getLines().get(0);
        waitUntil("bob connected to the desk phone", () -> bobLine.getState() == 3);
        // The assistant line must be attached to a parent, and its first label must name the desk
        // device.
        waitUntil("assistant line", () -> assistantLine() != null && fx(() -> assistantLine().getParent() != null
                && ((Label) find(assistantLine(), Label.class)).getText().contains(desk)));
        // None of alice's lines leaves state 0 while the desk phone has the call.
        assertTrue(alice.getLines().stream().allMatch(l -> l.getState() == 0));

        // its call button moves the call to the program
        click(fx(() -> assistantLine().lookup("#hbAnswerCall")));
        // The moved call shows on alice's side as a connected line with party number 102.
        waitUntil("the call is on alice's line", () -> alice.getLines().stream().anyMatch(l -> l.getState() == 3 && "102".equals(l.getPartyNumber())));
        waitUntil("assistant line gone", () -> fx(() -> !main.fx_vbAssistantLine.getChildren().contains(assistantLine())));
        // Bob's side stays connected through the move.
        assertEquals(3, bobLine.getState());
        bob.dropCall(bobLine);
        waitUntil("ended", () -> alice.getLines().stream().allMatch(l -> l.getState() == 0) && bobLine.getState() == 0);

        // a caller who hangs up while on the desk phone takes the assistant line with him
        bob.makeCall("101");
        waitUntil("assistant line again", () -> fx(() -> assistantLine() != null && main.fx_vbAssistantLine.getChildren().contains(assistantLine())));
        bob.dropCall(bobLine);
        waitUntil("assistant line gone", () -> fx(() -> !main.fx_vbAssistantLine.getChildren().contains(assistantLine())));
        // Alice stays in the desk-phone state after the call ends there.
        assertEquals(5, alice.getUserInfo(false).getState());
    }
}
