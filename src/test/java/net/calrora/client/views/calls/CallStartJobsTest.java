/*
 * Places calls from the client under test, alice, through each route a user has: a contact row, a
 * chat header, a missed call's call-back, the "Dial as" trunk picker and the numpad. Each test
 * only has to show that the right far-end connector starts ringing. The callee then drops the
 * call, and ringsAndEnds waits until the client reports no working lines. The AfterEach method
 * ends anything left between tests.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.calls.CallPanes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.MissedCallViewHolder;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.utils.BaseCell;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Jobs 39, 40 and 53: placing calls from the contacts tab, a chat, a missed call and the numpad. */
class CallStartJobsTest {

    /**
     * The main view of alice's client, used to switch tabs and read controllers from its private
     * fields.
     */
    private static MainViewSceneController main;
    /**
     * Far-end connectors: "102" rings bob and "103" rings carol, as the numpad tests show.
     */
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

    @AfterEach
    void allIdle() throws Exception {
        // Idles the callees first and alice last, so a call dropped from their side has also ended
        // at alice's before her lines are checked.
        CallPanes.allIdle(bob, carol, alice);
    }

    /** Waits for the user's first line to ring, then ends the call there. */
    private static LineInfo ringsAndEnds(ClientConnector who) throws Exception {
        // The callee's first line is used, so only one call should reach that user at a time.
        LineInfo line = who.getLines().get(0);
        waitUntil("rings", () -> line.getState() == 2);
        // alice's active line is read while the call still rings, before the drop clears it.
        LineInfo mine = AudioCaller.getActiveLine();
        who.dropCall(line);
        // Waiting for zero working lines on alice's side keeps the next call in the test from
        // overlapping this one.
        waitUntil("ended", () -> line.getState() == 0 && AudioCaller.getWorkingLinesCount() == 0);
        return mine;
    }

    private static BaseCell contactCell(String id) throws Exception {
        press(main.fx_imgTabContact);
        TabBaseView<?> tab = get(main, "tabAutorizedContactsController");
        // The contact row may be built after the tab is shown, so its cell is polled by id.
        waitUntil(id + "'s cell shown", () -> fx(() -> tab.getItemCell(id)) != null);
        return fx(() -> tab.getItemCell(id));
    }

    @Test
    void job39CallContactChatNumberAndCallBack() throws Exception {
        // the phone icon of a contact's row
        press(get(contactCell("bob"), "callImageButton"));
        ringsAndEnds(bob);

        // the call icon in a chat's header
        fx(() -> {
            ClientSingleton.getInstance().createUsersForChat(List.of(alice.getContact("carol")), false);
            return null;
        });
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        // The chat controller is reused, so the wait is for its session to switch to the one
        // holding carol.
        waitUntil("chat with carol", () -> chat.getSessionInfo() != null && chat.getSessionInfo().getParties().contains(alice.getContact("carol")));
        // The header icon is clicked through its screen position, since clickOnScreen is used here
        // instead of a fired event.
        clickOnScreen(chat.fx_ivAudioCall);
        ringsAndEnds(carol);

        // call back from a missed call in bob's chat
        bob.makeCall("101");
        waitUntil("alice rings", () -> alice.getLines().get(0).getState() == 2);
        // bob drops while alice's line rings, leaving a missed call that shows in bob's chat.
        bob.dropCall(bob.getLines().get(0));
        fx(() -> {
            ClientSingleton.getInstance().createUsersForChat(List.of(alice.getContact("bob")), false);
            return null;
        });
        waitUntil("missed call shown in bob's chat", () -> find(chat.fx_RootPane, MissedCallViewHolder.class) != null);
        // with more than one trunk the cell names the number called
        assertEquals(ClientSingleton.getInstance().getString("call_to_with_trunk") + " 101",
                fx(() -> ((Label) get(find(chat.fx_RootPane, MissedCallViewHolder.class), "fx_tfCallMessage")).getText()));
        press(get(find(chat.fx_RootPane, MissedCallViewHolder.class), "fx_ivCallBack"));
        ringsAndEnds(bob);
    }

    @Test
    void job40DialAsWithATrunk() throws Exception {
        // the contact menu's "Dial as" offers the trunks; the call goes out through the one picked
        BaseCell cell = contactCell("carol");
        TabBaseView<?> tab = get(main, "tabAutorizedContactsController");
        fx(() -> {
            // A right-button press at (100, 100) is handed to the tab so it opens the row's
            // context menu.
            tab.showContextMenu(cell, new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 100, 100, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            return null;
        });
        fireMenuItem(get(tab, "myContextMenu"), "call_menu_dial_as");
        // The trunk is picked by its label in the picker window; the call must then ring carol.
        press(labelButton("Backup line"));
        waitUntil("carol rings", () -> carol.getLines().get(0).getState() == 2);
        String from = ClientSingleton.getInstance().getString("call_from_with_trunk");
        // The active line's trunk label combines the localised from-text with the trunk name.
        waitUntil("the line shows the trunk", () -> (from + " Backup line").equals(AudioCaller.getTrunkLabel(AudioCaller.getActiveLine())));
        carol.dropCall(carol.getLines().get(0));

        // the numpad's "Dial as" with a number typed, through the other trunk
        TabNumpadController numpad = openNumpad();
        type(numpad, "102");
        // The numpad's text field sits inside a private wrapper, so both are read by reflection to
        // reach its own context menu.
        fireMenuItem(((javafx.scene.control.TextField) get(get(numpad, "textFieldWithSearch"), "textField")).getContextMenu(), "call_menu_dial_as");
        press(labelButton("Main line"));
        waitUntil("bob rings", () -> bob.getLines().get(0).getState() == 2);
        waitUntil("the line shows the trunk", () -> (from + " Main line").equals(AudioCaller.getTrunkLabel(AudioCaller.getActiveLine())));
    }

    @Test
    void job53NumpadDialsAndListsHistoryMatches() throws Exception {
        TabNumpadController numpad = openNumpad();
        Map<String, Node> keys = get(get(numpad, "keyPadPane"), "keys");

        // dial with nothing typed places no call
        press(keys.get("dial"));
        Thread.sleep(500);
        // Half a second is allowed for any line to appear; none must be working.
        assertEquals(0, AudioCaller.getWorkingLinesCount());

        type(numpad, "103");
        // with two trunks the number goes out through the one picked
        Platform.runLater(() -> press(keys.get("dial")));
        press(labelButton("Main line"));
        ringsAndEnds(carol);

        // typing part of a number lists the called party; its phone icon calls again
        openNumpad();
        type(numpad, "10");
        // The match appears as a cell in the numpad tab once "10" is typed, because carol's
        // earlier "103" call is in the history.
        waitUntil("history match for carol", () -> fx(() -> find(numpad, BaseCell.class)) != null);
        press(get(find(numpad, BaseCell.class), "callImageButton"));
        ringsAndEnds(carol);
    }

    /** The numpad button in the list title: it shows the numpad tab (again, with an empty field). */
    private static TabNumpadController openNumpad() throws Exception {
        // Tab 6 is the numpad tab; if it is already shown, it is left first, because only pressing
        // the button from another tab reopens it with an empty field.
        if (main.getCurrentTab() == 6) {
            press(get(main, "fx_imgTabNumpad"));
            waitUntil("numpad tab left", () -> main.getCurrentTab() != 6);
        }
        press(get(main, "fx_imgTabNumpad"));
        waitUntil("numpad tab", () -> main.getCurrentTab() == 6);
        return get(main, "tabNumpadController");
    }

    /** Clicks the numpad's digit keys (press, then release). */
    private static void type(TabNumpadController numpad, String digits) {
        Map<String, Node> keys = get(get(numpad, "keyPadPane"), "keys");
        for (char c : digits.toCharArray()) {
            // Each key gets a press and then a click, since handlers may listen to either.
            press(keys.get(String.valueOf(c)));
            click(keys.get(String.valueOf(c)));
        }
    }

    private static void fireMenuItem(ContextMenu menu, String key) {
        String text = ClientSingleton.getInstance().getString(key);
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
        // Fired later on the FX thread because "Dial as" opens a trunk picker that waits.
        Platform.runLater(item::fire);
    }
}
