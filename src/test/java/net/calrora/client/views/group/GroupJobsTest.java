/*
 * Exercises group creation, editing and administration in the running program signed in as alice,
 * while bob, carol and dave on their own connectors check what members receive. The group editor
 * is driven through its fields: shown() opens it, pick() clicks contact rows, save() presses its
 * button on the FX thread. The group profile is reached by openGroupProfile(), which sends the
 * OPEN_SESSION and OPEN_PROFILE notifications, and memberMenu() opens a member row's menu. Groups
 * are found by name with group(), so each test uses names of its own. The tests set no order and
 * share the main view and all connectors.
 */
package net.calrora.client.views.group;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/** Jobs 68-70: groups made, changed and run from the running program; the members see it. */
class GroupJobsTest {

    /**
     * The main view controller returned once sign-in shows it; its fields are read by name.
     */
    private static MainViewSceneController main;
    private static ClientConnector connector;
    private static ClientConnector bob, carol, dave;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        // The program's own connector, used to read alice's side and to create groups directly.
        connector = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        dave = secondConnector("dave", "dave123");
    }

    static void later(Runnable r) {
        // Queued on the FX thread and returns at once, unlike fx(), which hands back a result;
        // callers then poll with waitUntil.
        Platform.runLater(r);
    }

    static SessionInfo group(ClientConnector cc, String name) {
        // Linear scan that returns the first group with exactly this name, or null; tests use null
        // to show a group was removed or never arrived.
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo s = it.next();
            if (s.isGroup() && name.equals(s.getName()))
                return s;
        }
        return null;
    }

    static Set<String> members(SessionInfo s) {
        // User ids of the parties; bob's copy of a group alice made with bob and carol yields
        // {alice, carol}, so the viewer himself is not listed.
        return s.getParties().stream().map(ContactInfo::getUserID).collect(Collectors.toSet());
    }

    static void closeAlert() {
        fx(() -> {
            // The list is copied first, since hiding a window takes it out of Window.getWindows()
            // during the loop.
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert)
                    w.hide();
            return null;
        });
    }

    static void clickAlertButton(String title) throws Exception {
        // Waits for an alert, then searches every showing MyAlert window for a button with exactly
        // this label; the AssertionError is thrown when none matches.
        waitUntil("alert shown", () -> shownAlertText() != null);
        Node button = fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof MyAlert)
                    for (Node n : w.getScene().getRoot().lookupAll("*"))
                        if (n instanceof MyLabelButton && title.equals(((MyLabelButton) n).getButtonLabelText()))
                            return n;
            throw new AssertionError("no alert button " + title);
        });
        // The press is queued rather than awaited, and callers poll for its effect.
        later(() -> press(button));
    }

    static void click(Node node) {
        fx(() -> {
            // A synthesized single primary click at (1,1) fired straight at the node, so it needs
            // no layout or hit-testing.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** Clicks the rows of these users in the editor's contact grid. */
    static void pick(GroupCreatorEditor editor, String... ids) {
        for (String id : ids) {
            // Finds the editor's row by user id; orElseThrow fails at once if that user is not
            // offered.
            ContactInfoPane pane = fx(() -> editor.getContactsList().stream().filter(p -> id.equals(p.getId())).findFirst().orElseThrow());
            click(pane);
        }
    }

    static void save(GroupCreatorEditor editor) {
        // The editor's save button, read by field name.
        MyLabelButton button = get(editor, "myLabelButton");
        later(() -> press(button));
    }

    static GroupCreatorEditor shown(GroupCreatorEditor editor) throws Exception {
        // show() is queued; the editor counts as open once its popup window field is set and its
        // root pane's window is showing.
        later(editor::show);
        waitUntil("editor shown", () -> get(editor, "myPopupWindow") != null && fx(() -> ((Pane) get(editor, "rootPane")).getScene().getWindow().isShowing()));
        return editor;
    }

    @Test
    void job68CreateGroupReachesItsMembers() throws Exception {
        // The editor is built on the FX thread through fx().
        GroupCreatorEditor editor = shown(fx(GroupCreatorEditor::new));
        pick(editor, "bob", "carol");
        // no name: refused, the editor stays
        save(editor);
        // Saving without a name must show the group_warning alert, and the editor stays open for a
        // second try.
        waitUntil("name asked for", () -> ClientSingleton.getInstance().getString("group_warning").equals(shownAlertText()));
        closeAlert();
        fx(() -> {
            ((TextFieldWithSearch) get(editor, "groupNameTextField")).setText("Project X");
            ((MyTextArea) get(editor, "fx_taComment")).setText("Weekly sync");
            return null;
        });
        save(editor);
        waitUntil("bob and carol get the group", () -> group(bob, "Project X") != null && group(carol, "Project X") != null);
        // Bob's copy lists the other members, not bob himself.
        assertEquals(Set.of("alice", "carol"), members(group(bob, "Project X")));
        // Bob's last message must be of type 3, the test's check that he heard he was added.
        waitUntil("bob hears he was added", () -> group(bob, "Project X").getLastChatMessage() != null
                && group(bob, "Project X").getLastChatMessage().getType() == 3);
        waitUntil("description kept", () -> "Weekly sync".equals(group(bob, "Project X").getDescription()));
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        waitUntil("the group chat opens", () -> chat != null && chat.getSessionInfo() != null && "Project X".equals(chat.getSessionInfo().getName()));
        // Alice's own copy has status 3, which the assertion's message reads as admin.
        assertEquals(3, group(connector, "Project X").getStatus(), "its maker is its admin");

        // a second one, started from a contact (the contact is preselected and names it)
        GroupCreatorEditor fromDave = shown(fx(() -> new GroupCreatorEditor(connector.getContact("dave"))));
        assertEquals("Dave Dorsey", fx(() -> ((TextFieldWithSearch) get(fromDave, "groupNameTextField")).getText()));
        save(fromDave);
        waitUntil("dave gets his group", () -> group(dave, "Dave Dorsey") != null);
        assertNull(group(bob, "Dave Dorsey"));
    }

    static SessionInfo madeByAlice(String name, String... ids) throws Exception {
        List<ContactInfo> list = new ArrayList<>();
        for (String id : ids)
            list.add(connector.getContact(id));
        // Created straight through the connector, bypassing the editor; the method returns alice's
        // copy, looked up by name once both alice and bob hold it.
        SessionInfo s = connector.createSession(list, name, 3);
        waitUntil(name + " known", () -> group(connector, name) != null && group(bob, name) != null);
        return group(connector, name);
    }

    @Test
    void job69EditGroupAndItsMembers() throws Exception {
        SessionInfo s = madeByAlice("Team A", "bob", "carol");
        // edit (the pencil of the group profile): new name, carol out, dave in
        GroupCreatorEditor editor = shown(fx(() -> new GroupCreatorEditor(s, false)));
        fx(() -> {
            ((TextFieldWithSearch) get(editor, "groupNameTextField")).setText("Team B");
            return null;
        });
        // Carol's row is already picked, so clicking it drops her, while dave's click adds him;
        // bob then sees {alice, dave}.
        pick(editor, "carol", "dave");
        save(editor);
        waitUntil("members see the change", () -> group(bob, "Team B") != null && group(dave, "Team B") != null);
        assertEquals(Set.of("alice", "dave"), members(group(bob, "Team B")));
        // Carol must hold neither the old name nor the new one.
        waitUntil("carol is out", () -> group(carol, "Team B") == null && group(carol, "Team A") == null);

        // add participants (the "add user" button): carol back
        GroupCreatorEditor adding = shown(fx(() -> new GroupCreatorEditor(group(connector, "Team B"), true)));
        pick(adding, "carol");
        save(adding);
        waitUntil("carol is back", () -> group(carol, "Team B") != null);
        // Carol's copy lists the three others, which shows that bob and dave stayed through the
        // add.
        assertEquals(Set.of("alice", "bob", "dave"), members(group(carol, "Team B")));
    }

    static void pause(long ms) {
        // Sleeps without a checked exception and restores the interrupt flag, so it can be called
        // inside waitUntil conditions.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static boolean chatShows(SessionInfo s) {
        ChatPaneWithFlowListController c = get(main, "chatPaneController");
        // Compared by session id rather than by object.
        return c != null && c.getSessionInfo() != null && s.getSessionId().equals(c.getSessionInfo().getSessionId());
    }

    /** Opens the group's chat, then its profile (the chat header's info button). */
    static GroupProfileViewController openGroupProfile(SessionInfo s) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", s);
        // (a chat closed by an earlier action's late notices is opened again, as a user would)
        waitUntil("group chat open", () -> {
            if (!chatShows(s)) {
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                pause(300);
            }
            pause(300);
            return chatShows(s);
        });
        Thread.sleep(400); // the chat picks its side pane 200 ms after opening
        // The profile is opened with the same data map once the chat is showing.
        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
        // Ready when the controller's session id matches and the first child of the profiles view
        // has the id GroupProfileViewController.
        waitUntil("group profile shown", () -> {
            GroupProfileViewController g = get(main, "groupProfileViewController");
            return g != null && s.getSessionId().equals(g.getSessionId())
                    && fx(() -> !main.fx_ProfilesView.getChildren().isEmpty() && "GroupProfileViewController".equals(main.fx_ProfilesView.getChildren().get(0).getId()));
        });
        return get(main, "groupProfileViewController");
    }

    /** Opens the dot menu of a member's row and returns the menu's item titles. */
    static List<MenuItem> memberMenu(GroupProfileViewController g, String id) throws Exception {
        Pane box = get(g, "participateBox");
        // Each participant row carries its contactInfo field; the wait passes once a row for this
        // user is listed.
        waitUntil(id + "'s row", () -> fx(() -> box.getChildren().stream().anyMatch(n -> id.equals(((ContactInfo) get(n, "contactInfo")).getUserID()))));
        Node row = fx(() -> box.getChildren().stream().filter(n -> id.equals(((ContactInfo) get(n, "contactInfo")).getUserID())).findFirst().orElseThrow());
        javafx.scene.control.ContextMenu menu = get(g, "participantContextMenu");
        // The shared menu is hidden before this row's menu button is clicked; its items are then
        // copied out on the FX thread.
        fx(() -> {
            menu.hide();
            return null;
        });
        click(get(row, "menuImageButton"));
        return fx(() -> new ArrayList<>(menu.getItems()));
    }

    static void choose(List<MenuItem> items, String key) {
        String title = ClientSingleton.getInstance().getString(key);
        // Matched by localized title; the item fires later, and a missing title fails with its
        // text named.
        MenuItem item = items.stream().filter(i -> title.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("no item " + title));
        later(item::fire);
    }

    @Test
    void job70GroupProfileAdminRemoveMessageLeave() throws Exception {
        SessionInfo s = madeByAlice("Crew", "bob", "carol", "dave");
        GroupProfileViewController g = openGroupProfile(s);
        // The count label is a number, a space and the members word; the regex strips a leading
        // count such as "4 " before comparing.
        assertEquals(ClientSingleton.getInstance().getString("group_members"),
                fx(() -> ((Label) get(g, "participantCount")).getText()).replaceAll("^\\d+ ", ""));

        choose(memberMenu(g, "bob"), "group_menu1_");
        // Bob's copy must list him among the admins and carry status 3.
        waitUntil("bob is an admin", () -> group(bob, "Crew").getAdmins().contains("bob") && group(bob, "Crew").getStatus() == 3);

        choose(memberMenu(g, "dave"), "group_menu2");
        // Removing asks first and is confirmed with the localized "delete" button.
        clickAlertButton(ClientSingleton.getInstance().getString("delete"));
        waitUntil("dave removed", () -> group(dave, "Crew") == null && !members(group(bob, "Crew")).contains("dave"));

        choose(memberMenu(g, "carol"), "group_menu3");
        // The third item opens a direct chat with that member instead of changing the group.
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        waitUntil("chat with carol opens", () -> chat != null && chat.getSessionInfo() != null && !chat.getSessionInfo().isGroup()
                && members(chat.getSessionInfo()).contains("carol"));

        // leave (close) the group after confirming: gone from alice's list
        GroupProfileViewController again = openGroupProfile(group(connector, "Crew"));
        clickOnScreen(get(again, "fx_ibLeave"));
        clickAlertButton(ClientSingleton.getInstance().getString("yes"));
        // Alice's connector no longer holds the group by its name.
        waitUntil("group gone for alice", () -> group(connector, "Crew") == null);
        waitUntil("its chat closed", () -> {
            ChatPaneWithFlowListController c = get(main, "chatPaneController");
            return c == null || c.getSessionInfo() == null || !"Crew".equals(c.getSessionInfo().getName());
        });
    }

    @Test
    void memberWhoIsNoAdminGetsNoAdminActions() throws Exception {
        // Bob makes the group with alice and carol, so alice is only a member.
        SessionInfo s = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Bob's", 3);
        waitUntil("alice has bob's group", () -> group(connector, "Bob's") != null);
        SessionInfo mine = group(connector, "Bob's");
        // Alice's copy is not an admin's, which decides the profile's look below.
        assertFalse(ClientSingleton.getInstance().isGroupAdmin(mine));
        GroupProfileViewController g = openGroupProfile(mine);
        // A member sees no edit pencil, and the leave label reads group_leave.
        assertFalse(fx(() -> ((Node) get(g, "fx_ivEdit")).isVisible()), "no edit");
        assertEquals(ClientSingleton.getInstance().getString("group_leave"), fx(() -> ((Label) get(g, "fx_lLeave")).getText()));
        List<String> titles = memberMenu(g, "carol").stream().map(MenuItem::getText).collect(Collectors.toList());
        // A member's row menu holds only the message item.
        assertEquals(List.of(ClientSingleton.getInstance().getString("group_menu3")), titles, "only message");
        // the server refuses a member's change
        assertThrows(RuntimeException.class, () -> connector.updateSession(mine, 2, new HashSet<>(List.of(connector.getContact("carol"))), false));
    }
}
