/*
 * Drives the running client as alice through transfers and add-party calls, while bob and carol
 * are signed in as second connectors that place, answer and drop calls directly. Each test first
 * connects bob to alice through the incoming-call window (bobConnected), then presses in-call
 * buttons and polls LineInfo states on all three connectors instead of sleeping. The contact list
 * that the program opens is read by reflection from the client utility object, and rows are picked
 * by contact id. The connectors and main view are static and shared by both tests, so the
 * after-each hook returns every line to idle before the next test starts.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;
import net.calrora.client.views.contactslist.ContactsMultiColumnList;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Jobs 45 and 46: transfer, add a party and merge, from the call windows of the running program. */
class CallTransferJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob, carol;

    @BeforeAll
    static void signedIn() throws Exception {
        // Order matters: the app must start and alice must sign in before the main view exists and
        // before her connector can be taken from the client singleton.
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        // Bob and carol act only through their connectors, so the tests ring, answer and drop
        // their calls without any window.
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        // A saved contact who is not a signed-in user; the blind transfer later expects her among
        // the offered contacts.
        created("Zoe Zimmer", "5550777");
    }

    @AfterEach
    void allIdle() throws Exception {
        // The connectors are static, so any call a test leaves open would carry into the next one;
        // all three are brought back to idle here.
        CallPanes.allIdle(bob, carol, alice);
    }

    /** Bob calls alice, who answers in the incoming-call window. */
    private static LineInfo bobConnected() throws Exception {
        // Bob dials alice's number 101; the incoming window must show before alice's ringing line
        // can be picked.
        bob.makeCall("101");
        waitUntil("incoming call window", () -> incoming() != null);
        // Takes alice's first line in state 2, which the waits in this file treat as ringing;
        // orElseThrow fails the test if there is none.
        LineInfo line = alice.getLines().stream().filter(l -> l.getState() == 2).findFirst().orElseThrow();
        press(button(incoming(), "fx_hbButtonPane1"));
        // Both ends must reach state 3 before the in-call window for that exact line is looked up.
        waitUntil("connected", () -> line.getState() == 3 && bob.getLines().get(0).getState() == 3);
        waitUntil("in-call window", () -> inCall(line) != null);
        return line;
    }

    /** The contact list the program opened for a transfer or an added party. */
    private static ContactsMultiColumnList contactList() throws Exception {
        // The list is held in a private field of the client utility object, so it is read by
        // reflection.
        Object util = get(ClientSingleton.getInstance(), "clientUtil");
        // Three conditions must hold together: the field is set, the transfer-to label button has
        // gone, and the list has rows. Checking only the field could return a list that is still
        // empty.
        waitUntil("contact list shown", () -> get(util, "contactsMultiColumnList") != null
                && findLabelButton(ClientSingleton.getInstance().getString("call_transfer_to")) == null
                && ((ContactsMultiColumnList) get(util, "contactsMultiColumnList")).getContactsList().size() > 0);
        return get(util, "contactsMultiColumnList");
    }

    private static void pick(ContactsMultiColumnList list, String id) {
        // Runs on the FX thread; rows without contact info are skipped so the id comparison never
        // meets null, and a missing id fails through orElseThrow.
        ContactInfoPane row = fx(() -> list.getContactsList().stream()
                .filter(p -> p.getContactInfo() != null && id.equals(p.getContactInfo().getId())).findFirst().orElseThrow());
        click(row);
    }

    private static LineInfo carolLine() {
        return carol.getLines().get(0);
    }

    @Test
    void job45BlindAttendedAndLineToLineTransfer() throws Exception {
        // blind: the transfer button holds the call and offers the contacts; bob is handed to carol
        LineInfo line = bobConnected();
        // Queued with pressLater; the hold and the contact list follow and are awaited on the next
        // lines.
        pressLater(button(inCall(line), "fx_hbConnectButtonPane12"));
        waitUntil("held for the transfer", () -> line.getState() == 4);
        ContactsMultiColumnList list = contactList();
        // the saved contact is offered by her number
        assertTrue(fx(() -> list.getContactsList().stream().anyMatch(p -> "Zoe Zimmer".equals(String.valueOf(p.getContactInfo())))));
        // nothing picked and no number typed: the list stays and nothing is transferred
        Node blind = labelButton(ClientSingleton.getInstance().getString("call_blind_transfer"));
        // First press, with no row selected and nothing typed.
        press(blind);
        // The list field is still set, which shows the dialog stayed open.
        assertNotNull(get(get(ClientSingleton.getInstance(), "clientUtil"), "contactsMultiColumnList"));
        pick(list, "carol");
        press(blind);
        // A blind transfer releases alice at once: her line is already back at 0 while carol is
        // still ringing.
        waitUntil("carol rings, alice is free", () -> carolLine().getState() == 2 && line.getState() == 0);
        carol.answerCall(carolLine(), false);
        waitUntil("bob talks to carol", () -> carolLine().getState() == 3 && bob.getLines().get(0).getState() == 3);
        // Carol hangs up, and bob must reach 0 before bobConnected is called again.
        carol.dropCall(carolLine());
        waitUntil("ended", () -> bob.getLines().get(0).getState() == 0);

        // attended: a typed number is called while bob waits; the held line's transfer icon joins both
        LineInfo first = bobConnected();
        pressLater(button(inCall(first), "fx_hbConnectButtonPane12"));
        // Waits for the list only; the lambda below fetches it again.
        contactList();
        fx(() -> {
            ((javafx.scene.control.TextField) get(get(contactList(), "textFieldWithSearch"), "textField")).setText("103");
            return null;
        });
        press(labelButton(ClientSingleton.getInstance().getString("call_attended_transfer")));
        waitUntil("carol rings", () -> carolLine().getState() == 2);
        carol.answerCall(carolLine(), false);
        // Alice now has two lines: the first held (4) and exactly one connected (3), the one to
        // carol.
        waitUntil("two lines, bob held", () -> first.getState() == 4 && alice.getLines().stream().filter(l -> l.getState() == 3).count() == 1);
        // lineButton waits until the held line's pane shows the icon before clicking it.
        click(lineButton(first, "transferCall"));
        // Every alice line must be idle, not just the first, while bob and carol both stay
        // connected.
        waitUntil("bob and carol connected, alice out", () -> alice.getLines().stream().allMatch(l -> l.getState() == 0)
                && bob.getLines().get(0).getState() == 3 && carolLine().getState() == 3);
    }

    @Test
    void job46AddPartyAndMerge() throws Exception {
        LineInfo first = bobConnected();
        // Ctrl+Shift+A in the main window offers the contacts to add
        javafx.application.Platform.runLater(() -> model().getParentWindow().getScene().getRoot().fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, true, true, false, false)));
        // The key event fired above through runLater has shift and control set, and goes to the
        // root of the main window's scene; the same contact list as for a transfer is then
        // awaited.
        ContactsMultiColumnList list = contactList();
        // the call button stays off while no number is typed
        Node call = labelButton(ClientSingleton.getInstance().getString("action_make_call"));
        // Pressing call with the field empty must leave bob's line connected (3), not held.
        press(call);
        assertEquals(3, first.getState());
        pick(list, "carol");
        // Picking a contact dials at once: carol rings and bob's line goes on hold (4).
        waitUntil("carol rings while bob waits", () -> carolLine().getState() == 2 && first.getState() == 4);
        carol.answerCall(carolLine(), false);
        waitUntil("carol connected", () -> carolLine().getState() == 3);
        // the merge icon of the held line joins everyone in one conference
        click(lineButton(first, "mergeCall"));
        // After the merge, alice keeps exactly one connected line, flagged as a conference and
        // holding two contacts.
        waitUntil("conference of three", () -> alice.getLines().stream().filter(l -> l.getState() == 3).count() == 1
                && alice.getLines().stream().anyMatch(l -> l.getState() == 3 && l.isConference() && l.getContacts().size() == 2));
        LineInfo conf = alice.getLines().stream().filter(l -> l.getState() == 3).findFirst().get();
        // The label text is read on the FX thread on every poll until it equals the localized
        // conference string.
        waitUntil("conference shown", () -> fx(() -> ((javafx.scene.control.Label) inCall(conf).lookup("#fx_lbConnectCallingName")).getText())
                .equals(ClientSingleton.getInstance().getString("call_conference")));
        // bob and carol hear each other: both are in the same call
        waitUntil("bob talks with both", () -> bob.getLines().get(0).getState() == 3 && bob.getLines().get(0).getContacts().size() == 2);
    }

    /** An icon of the line's pane in the main window, once the pane shows it. */
    private static Node lineButton(LineInfo line, String id) throws Exception {
        // The lookup is repeated after the wait because the result found inside the condition is
        // discarded.
        waitUntil(id + " shown", () -> fx(() -> linePane(line).lookup("#" + id)) != null);
        return fx(() -> linePane(line).lookup("#" + id));
    }

    private static LineInfoPane linePane(LineInfo line) {
        // Matches by identity (==) with the LineInfo the test holds, so the pane must carry that
        // same instance; returns null while no pane exists yet.
        return fx(() -> main.fx_vbActiveLines.getChildren().stream()
                .filter(n -> n instanceof LineInfoPane && ((LineInfoPane) n).getLineInfo() == line)
                .map(n -> (LineInfoPane) n).findFirst().orElse(null));
    }
}
