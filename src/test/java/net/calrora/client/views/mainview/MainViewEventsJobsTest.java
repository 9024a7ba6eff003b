/*
 * Checks that server events reach alice's views: new, renamed and removed chats, line and presence
 * changes, saved call recordings, link preview cards, a reconnect after sleep, and a folded chats
 * section reopening. Alice's connector is kept, and bob and dave connect as second clients. Tests
 * run in order and share state: several reuse the chat with bob opened by openChatWithBob. The
 * link test leaves a local HttpServer that stopWeb shuts after all tests. The sleep test replaces
 * alice's socket, so the later test runs on the new connection.
 */
package net.calrora.client.views.mainview;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.sessions.flow.SessionCellView;
import net.calrora.client.views.tabs.sessions.flow.SessionHeaderCellView;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/** Jobs 82, 83, 84, 85: server events in the views, saved call records, link cards, resync after sleep. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainViewEventsJobsTest {

    private static MainViewSceneController main;
    private static ClientConnector alice, bob;
    private static HttpServer web;

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        bob = secondConnector("bob", "bob123");
    }

    @AfterAll
    static void stopWeb() {
        // The server exists only if the link test ran, hence the null check; stop(0) shuts it
        // without waiting for open exchanges.
        if (web != null)
            web.stop(0);
    }

    /**
     * bobChat is bob's session with alice, the other side of alice's chat with bob.
     */
    private static SessionInfo bobChat() {
        return bob.getSession(bob.getContact("alice"));
    }

    /**
     * The chat is opened by sending OPEN_SESSION through doNotify with the session and tab 3, not
     * by a click. The method returns only once the chat pane shows that very session.
     */
    private static void openChatWithBob() throws Exception {
        SessionInfo chat = alice.getSession(alice.getContact("bob"));
        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", chat);
        data.put("tab", 3);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        waitUntil("chat with bob open", () -> get(main, "chatPaneController") != null
                && ((ChatPaneWithFlowListController) get(main, "chatPaneController")).equalsCurrentSessionInfo(chat));
    }

    /**
     * fx_lbStateName is the label in the open chat's header where the partner's presence is
     * checked.
     */
    private static String stateShown() {
        return fx(() -> ((javafx.scene.control.Labeled) get(get(main, "chatPaneController"), "fx_lbStateName")).getText());
    }

    /** Job 82: a chat that Dave starts is listed on his first message, while the program stays on its chats in the background. */
    @Test
    @Order(0)
    void aChatAnotherUserStartsIsListedOnItsFirstMessage() throws Exception {
        TabBaseView sessions = get(main, "tabSessionsController");
        // the list built after the sign-in has settled
        javafx.beans.property.BooleanProperty updating = get(sessions, "isItemListUpdating");
        // The list must be non-empty and not updating. After a one-second pause the flag is
        // checked again, so a rebuild that starts after the first check is also waited out.
        waitUntil("chats listed", () -> fx(() -> !((List<?>) get(sessions, "dataInfoList")).isEmpty() && !updating.get()));
        Thread.sleep(1000);
        waitUntil("chats listed", () -> fx(() -> !updating.get()));
        // the window loses the focus, as when the user works in another program
        javafx.beans.property.ReadOnlyBooleanWrapper focused = get(model().getParentWindow(), "focused");
        // The window's focus is cleared through its focused wrapper and set back to true at the
        // end of the test, so later tests run with the window focused.
        fx(() -> {
            focused.set(false);
            return null;
        });
        ClientConnector dave = secondConnector("dave", "dave123");
        SessionInfo chat = dave.getSession(dave.getContact("alice"));
        // Dave writes only after alice's connector knows the session, so what is tested is listing
        // on the first message, not the session's announcement.
        waitUntil("chat announced to alice", () -> alice.getSessionInfo(chat.getSessionId()) != null);
        dave.sendMessage("hi from dave", chat);
        waitUntil("dave's chat listed", () -> fx(() -> sessions.getItemCell(chat.getSessionId())) != null);
        // Tab 3 is still current and the program still unfocused, so listing the chat neither
        // switched tabs nor brought the window forward.
        assertEquals(3, main.getCurrentTab());
        assertFalse(ClientSingleton.getInstance().isFocused());
        fx(() -> {
            focused.set(true);
            return null;
        });
    }

    @Test
    @Order(1)
    void lineSessionAndContactEventsReachTheViews() throws Exception {
        TabBaseView sessions = get(main, "tabSessionsController");
        // a group made by bob appears in the sessions list, is renamed there, and leaves it when alice is removed
        List<ContactInfo> members = List.of(bob.getContact("alice"), bob.getContact("carol"));
        SessionInfo group = bob.createSession(members, "Team");
        waitUntil("group listed", () -> fx(() -> sessions.getItemCell(group.getSessionId())) != null);
        group.setName("Team B");
        bob.updateSession(group, -1, null, false);
        // The rename is checked on alice's side by reading the fx_lbSessionName label of the
        // group's cell until it shows "Team B".
        waitUntil("new name shown", () -> fx(() -> ((javafx.scene.control.Labeled) get(sessions.getItemCell(group.getSessionId()), "fx_lbSessionName")).getText()).equals("Team B"));
        bob.updateSession(group, 2, Set.of(bob.getContact("alice")), false);
        waitUntil("group gone", () -> fx(() -> sessions.getItemCell(group.getSessionId())) == null);

        // the desk phone (assistant) dialing shows its line; a call on alice's lines takes its place
        ClientSingleton.getInstance().doNotify(Constants.ASSISTANT_STATE_DIALING, new HashMap<>());
        // An empty data map is enough for the main view to show an assistant line in
        // fx_vbAssistantLine.
        waitUntil("assistant line shown", () -> fx(() -> !main.fx_vbAssistantLine.getChildren().isEmpty()));

        // bob's calls ring on alice's line panes and leave them when dropped
        for (int i = 0; i < 2; i++) {
            // Doing the ring-and-drop twice checks that the first call's removed pane does not
            // keep a second call from showing. Each round also checks that the assistant line
            // gives way while a call is shown.
            bob.makeCall("101");
            waitUntil("alice's line shown", () -> fx(() -> !main.fx_vbActiveLines.getChildren().isEmpty()));
            assertTrue(fx(() -> main.fx_vbAssistantLine.getChildren().isEmpty()), "no assistant line beside a call");
            bob.dropCall(bob.getLines().get(0));
            waitUntil("line gone", () -> fx(() -> main.fx_vbActiveLines.getChildren().isEmpty()));
        }

        // bob's presence is shown in the open chat's header
        openChatWithBob();
        bob.setState(3, "");
        // Bob's state 3 must show the localized state_busy text in alice's chat header, and his
        // state 1 must replace it.
        waitUntil("busy shown", () -> ClientSingleton.getInstance().getString("state_busy").equals(stateShown()));
        bob.setState(1, "");
        waitUntil("busy gone", () -> !ClientSingleton.getInstance().getString("state_busy").equals(stateShown()));
    }

    @Test
    @Order(2)
    void recordedCallsAreSavedIntoTheChosenFolder() throws Exception {
        File folder = Files.createTempDirectory("records").toFile();
        // what Settings stores for "save call records" and its folder
        alice.setProperty(Constants.SAVE_CALL_RECORDS, true);
        alice.setProperty(Constants.SAVE_CALL_RECORDS_PATH, folder.getPath());
        // Records are expected in a subfolder named after the current date in yyyy-MM-dd form
        // inside the chosen folder.
        File day = new File(folder, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        recordedCall(true);
        waitUntil("first record saved", () -> wavs(day).size() == 1);
        recordedCall(true);
        waitUntil("second record saved", () -> wavs(day).size() == 2);
        for (File f : wavs(day))
            assertEquals("RIFF", new String(Files.readAllBytes(f.toPath()), 0, 4, StandardCharsets.US_ASCII));

        // a call that was not recorded, and saving turned on without a folder, save nothing
        recordedCall(false);
        alice.setProperty(Constants.SAVE_CALL_RECORDS_PATH, null);
        recordedCall(true);
        // Both cases are sent first, and the count is checked after a one-second pause. A count
        // still at 2 shows that neither the unrecorded call nor the call with no folder wrote a
        // file.
        Thread.sleep(1000);
        assertEquals(2, wavs(day).size());
        // Saving is switched off so that calls in later tests write no records.
        alice.setProperty(Constants.SAVE_CALL_RECORDS, false);
    }

    private static List<File> wavs(File day) {
        // listFiles returns null while the day folder does not exist, so wavs reports an empty
        // list until the first record creates it.
        File[] list = day.listFiles((d, n) -> n.endsWith(".wav"));
        return list == null ? List.of() : List.of(list);
    }

    /**
     * Alice calls through AudioCaller, and bob answers on his first line. When asked, recording is
     * turned on through setRecordingState and confirmed on the active line. The call is held just
     * over a second and dropped, then the method waits until both sides are idle so the next call
     * starts clean.
     */
    private static void recordedCall(boolean record) throws Exception {
        AudioCaller.makeCall("102", false);
        LineInfo bobLine = bob.getLines().get(0);
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        bob.answerCall(bobLine, false);
        waitUntil("connected", AudioCaller::hasConnectedLine);
        if (record) {
            ClientSingleton.getInstance().setRecordingState(true); // the call pane's record button
            waitUntil("recording", () -> AudioCaller.getActiveLine().isRecording());
        }
        Thread.sleep(1100);
        AudioCaller.dropCall(AudioCaller.getActiveLine());
        waitUntil("ended", () -> AudioCaller.getWorkingLinesCount() == 0 && bobLine.getState() == 0);
    }

    @Test
    @Order(3)
    void linksInAMessageGetCardsFromThePages() throws Exception {
        // Port 0 lets the system pick a free port. It is read back and written into both the page
        // link and the og:image URL.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = web.getAddress().getPort();
        byte[] png = Files.readAllBytes(new File(getClass().getResource("/png/taskbar/logo_tray_mac.png").toURI()).toPath());
        String page = "<html><head><title>Minutes of Monday</title><meta property=\"og:description\" content=\"What we agreed\">"
                + "<meta property=\"og:image\" content=\"http://127.0.0.1:" + port + "/pic.png\"></head><body>text</body></html>";
        web.createContext("/", ex -> {
            // /minutes.html gets the page and /pic.png gets the PNG; any other path gets 404. A
            // length of -1 in sendResponseHeaders means no body is sent.
            boolean isPage = ex.getRequestURI().getPath().equals("/minutes.html"), isPic = ex.getRequestURI().getPath().equals("/pic.png");
            byte[] body = isPage ? page.getBytes(StandardCharsets.UTF_8) : isPic ? png : new byte[0];
            ex.sendResponseHeaders(isPage || isPic ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();

        openChatWithBob();
        String good = "http://127.0.0.1:" + port + "/minutes.html", missing = "http://127.0.0.1:" + port + "/gone.html";
        // Both links go in one message, so that message carries two cards, indexed 0 and 1 in link
        // order.
        bob.sendMessage("see " + good + " and " + missing, bobChat());
        SessionInfo chat = alice.getSession(alice.getContact("bob"));
        waitUntil("message at alice", () -> chat.getLastChatMessage() != null && chat.getLastChatMessage().getContent().contains(good));
        // The message id is taken from alice's copy of the message, because card finds the chat
        // cell whose node id equals that id.
        String id = chat.getLastChatMessage().getId();
        // Card 0 must show the page title, the link and the og:description text. Its first child
        // pane must also hold an ImageView built from og:image.
        waitUntil("card filled from the page", () -> texts(card(id, 0)).containsAll(List.of("Minutes of Monday", good, "What we agreed"))
                && fx(() -> ((Pane) card(id, 0).getChildrenUnmodifiable().get(0)).getChildren().stream().anyMatch(n -> n instanceof ImageView)));
        // the page that is not there leaves its card with the link only
        assertEquals(List.of(missing), texts(card(id, 1)));
    }

    /**
     * The cell is found among all nodes of the root pane by its id. Its link panes are then taken
     * from the linkPanes map by index. Null comes back while the cell is not drawn.
     */
    private static Pane card(String messageId, int index) {
        return fx(() -> {
            for (Node n : main.fx_RootPane.lookupAll("*"))
                if (n instanceof ChatCellPane && messageId.equals(n.getId())) {
                    Map<Integer, Pane> panes = get(get(n, "linkHBoxViewHolder"), "linkPanes");
                    return panes.get(index);
                }
            return null;
        });
    }

    private static List<String> texts(Pane card) {
        // The Text nodes are read from the card's second child. A null card gives an empty list,
        // so the waits keep polling.
        return card == null ? List.of() : fx(() -> ((Pane) card.getChildrenUnmodifiable().get(1)).getChildren().stream()
                .filter(n -> n instanceof Text).map(n -> ((Text) n).getText()).collect(Collectors.toList()));
    }

    @Test
    @Order(4)
    void afterSleepTheClientReconnectsAndShowsWhatCameMeanwhile() throws Exception {
        // waking while still connected changes nothing
        Socket before = get(alice, "socket");
        ClientSingleton.getInstance().onWakeUp();
        Thread.sleep(1500);
        // After waking while connected and waiting 1.5 s, the socket must be the same object, so
        // no reconnect took place.
        assertSame(before, get(alice, "socket"));

        // the connection is lost while the machine sleeps; bob writes meanwhile
        before.shutdownInput();
        // Either condition ends the wait: bob seeing alice's state leave 1, or alice's client
        // state reaching 5.
        waitUntil("alice off line", () -> bob.getContact("alice").getState() != 1 || ClientSingleton.getInstance().getCurrentClientState() == 5);
        bob.sendMessage("written while you slept", bobChat());
        bob.sendMessage("and one more", bobChat());

        // what the wake handler does: views invalidated, then the connector resyncs
        model().invalidateViews();
        ClientSingleton.getInstance().onWakeUp();
        // Reconnected means the connector holds a different socket object and that socket is
        // connected.
        waitUntil("reconnected", () -> get(alice, "socket") != before && ((Socket) get(alice, "socket")).isConnected());
        waitUntil("both messages in alice's chat", () -> ClientSingleton.getInstance().getSessionInfoByNumber("102").map(s -> s.getMessages().stream()
                .map(m -> m.getContent()).collect(Collectors.toList()).containsAll(List.of("written while you slept", "and one more"))).orElse(false));
        // the chat that was open before the sleep is open again and shows them
        SessionInfo chat = ClientSingleton.getInstance().getExistSessionInfoByUserId("bob");
        // Only the two messages sent during the sleep are picked. The wait then needs a
        // ChatCellPane on screen for each of their ids.
        List<String> ids = chat.getMessages().stream().filter(m -> m.getContent().contains("slept") || m.getContent().equals("and one more"))
                .map(m -> m.getId()).collect(Collectors.toList());
        waitUntil("both shown in the chat", () -> fx(() -> main.fx_RootPane.lookupAll("*").stream()
                .filter(n -> n instanceof ChatCellPane).map(Node::getId).collect(Collectors.toList())).containsAll(ids));
    }

    /** Job 82: a message into a chat of a collapsed section of the chats list opens that section. */
    @Test
    @Order(5)
    void aMessageOpensTheCollapsedSectionOfItsChat() throws Exception {
        TabBaseView sessions = get(main, "tabSessionsController");
        // The direct-chats section header is taken from the list's headers at index
        // DIRECT_SESSIONS.
        SessionInfoHeader direct = ((List<SessionInfoHeader>) get(sessions, "headers")).get(SessionInfoHeader.DIRECT_SESSIONS);
        ClientConnector dave = secondConnector("dave", "dave123");
        SessionInfo chat = dave.getSession(dave.getContact("alice"));
        // The header's cell is the SessionHeaderCellView whose session id matches that header's.
        SessionHeaderCellView header = fx(() -> main.fx_RootPane.lookupAll("*").stream().filter(n -> n instanceof SessionHeaderCellView)
                .map(n -> (SessionHeaderCellView) n).filter(h -> direct.getSessionId().equals(h.getSessionId())).findFirst().get());
        assertFalse(direct.isCollapse());
        clickOnScreen(get(header, "fx_lbTitle"));
        // Folding needs both the collapse flag and dave's chat cell gone from the list before the
        // message is sent.
        waitUntil("direct chats folded", () -> direct.isCollapse() && fx(() -> sessions.getItemCell(chat.getSessionId())) == null);
        dave.sendMessage("while folded", chat);
        // The new message must both clear the collapse flag and list dave's chat again.
        waitUntil("direct chats open again, dave's among them", () -> !direct.isCollapse()
                && fx(() -> sessions.getItemCell(chat.getSessionId())) != null);
    }
}
