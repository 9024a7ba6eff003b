/*
 * Exercises a group conference from the group chat and the group profile. Alice creates a session
 * with bob and carol, opens it through a client notification, starts the group call and confirms
 * it, and both others answer. The profile's per-party context menu is opened from the row's menu
 * button, and its items are found by their localized text and fired with runLater. Dropping and
 * re-adding bob is checked through line states and through the conference states of the session
 * and of bob's contact. The end checks that the conference survives alice leaving and ends only
 * when the others hang up.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/** Job 47: a group's conference, its parties dropped and added again from the group profile. */
class GroupConferenceJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob, carol;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
    }

    @Test
    void job47ConferencePartyControl() throws Exception {
        // The session is created through alice's connector, not the UI, from the contacts bob and
        // carol.
        SessionInfo team = alice.createSession(List.of(alice.getContact("bob"), alice.getContact("carol")), "Team");
        // the group chat's call button starts the group's conference, once confirmed
        fx(() -> {
            // The chat is opened through the client's notification, with the session under the key
            // sessionInfo, on the FX thread.
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, Map.of("sessionInfo", team));
            return null;
        });
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        waitUntil("group chat open", () -> chat.getSessionInfo() == team);
        // Queued so the confirmation dialog can open; its button, labeled by alert_dialog_title3,
        // is pressed next.
        pressLater(chat.fx_ivAudioCall);
        press(labelButton(ClientSingleton.getInstance().getString("alert_dialog_title3")));
        // Bob and carol are handled in turn: each must ring before the call is answered.
        for (ClientConnector c : new ClientConnector[]{bob, carol}) {
            waitUntil("rings", () -> c.getLines().get(0).getState() == 2);
            c.answerCall(c.getLines().get(0), false);
        }
        // The session's conference state must reach 3 before the profile is used.
        waitUntil("conference of the group", () -> team.getConferenceState() == 3);

        // the group profile's party menu drops bob, then adds him again
        fx(() -> {
            // The profile must be open on the FX thread before any party row can be found.
            main.openProfile(team);
            return null;
        });
        // Fetched once; this contact object's conference state is polled after both the drop and
        // the re-add.
        ContactInfo bobContact = alice.getContact("bob");
        pickFromPartyMenu("bob", "group_menu5");
        // After the drop, four conditions must hold together: bob idle, carol still connected, the
        // session at state 2 and bob's contact at 0.
        waitUntil("bob dropped, the others still talk", () -> bob.getLines().get(0).getState() == 0
                && carol.getLines().get(0).getState() == 3 && team.getConferenceState() == 2 && bobContact.getConferenceState() == 0);
        pickFromPartyMenu("bob", "group_menu6");
        waitUntil("bob rings again", () -> bob.getLines().get(0).getState() == 2);
        bob.answerCall(bob.getLines().get(0), false);
        // Any positive conference state on bob's contact counts as being back in.
        waitUntil("bob back in", () -> team.getConferenceState() == 3 && bobContact.getConferenceState() > 0);
        // a party in the conference is offered drop, not add
        assertTrue(menuTexts("carol").contains(ClientSingleton.getInstance().getString("group_menu5")));
        assertFalse(menuTexts("carol").contains(ClientSingleton.getInstance().getString("group_menu6")));

        // when alice hangs up the others go on talking; it is over when they hang up too
        for (LineInfo l : alice.getLines())
            if (l.getState() != 0)
                alice.dropCall(l);
        waitUntil("alice out", () -> team.getConferenceState() == 2);
        bob.dropCall(bob.getLines().get(0));
        waitUntil("conference over", () -> team.getConferenceState() == 0 && carol.getLines().get(0).getState() == 0);
    }

    /** Opens the menu of a party's row in the group profile. */
    private static ContextMenu partyMenu(String id) throws Exception {
        // The profile controller and its context menu are both read by reflection; that one menu
        // field is shared by every row.
        Object profile = get(main, "groupProfileViewController");
        // The row is searched for from the root of the profiles view, by contact id.
        Node row = fx(() -> findRow((Node) ((javafx.scene.layout.Pane) main.fx_ProfilesView), id));
        assertNotNull(row, "row of " + id);
        ContextMenu menu = get(profile, "participantContextMenu");
        // A menu still showing from an earlier call is hidden first, so the row's button opens it
        // again.
        fx(() -> {
            if (menu.isShowing())
                menu.hide();
            return null;
        });
        click(get(row, "menuImageButton"));
        waitUntil("party menu", () -> fx(() -> !menu.getItems().isEmpty()));
        return menu;
    }

    private static List<String> menuTexts(String id) throws Exception {
        ContextMenu menu = partyMenu(id);
        return fx(() -> menu.getItems().stream().map(MenuItem::getText).collect(java.util.stream.Collectors.toList()));
    }

    private static void pickFromPartyMenu(String id, String key) throws Exception {
        ContextMenu menu = partyMenu(id);
        String text = ClientSingleton.getInstance().getString(key);
        // Items are matched by the localized text of the key; orElseThrow fails if the menu lacks
        // that entry.
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
        // The item fires on the FX thread without being awaited; callers wait on call states
        // instead.
        Platform.runLater(item::fire);
    }

    private static Node findRow(Node n, String id) {
        // Rows are recognized by the simple class name ParticipateContact and by their private
        // contactInfo field, matched on id.
        if (n.getClass().getSimpleName().equals("ParticipateContact") && get(n, "contactInfo") != null
                && id.equals(((ContactInfo) get(n, "contactInfo")).getId()))
            return n;
        // Depth-first over unmodifiable children; the first match wins, and null comes back when
        // there is none.
        if (n instanceof Parent)
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                Node f = findRow(c, id);
                if (f != null)
                    return f;
            }
        return null;
    }
}
