/*
 * Signs in as alice, opens a chat with bob the way the new-chat menu does, types into the pane's
 * styled text area and presses send. The test then waits for the text on bob's connector and in
 * alice's own session, and checks that the area is empty afterwards.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.mainview.MainViewSceneController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The chat pane sends what is typed in its message area. */
class ChatPaneWithFlowListControllerTest {

    @Test
    void typedMessageReachesTheOtherUser() throws Exception {
        start();
        ClientConnector bob = secondConnector("bob", "bob123");
        signIn("alice", "alice123");
        MainViewSceneController main = waitForMainView();
        ClientConnector alice = ClientSingleton.getInstance().getClientConnector().get();
        ContactInfo bobContact = alice.getContact("bob");
        assertNotNull(bobContact, "bob is in alice's directory");

        // as the "new chat" menu does for a chosen contact
        fx(() -> {
            // Runs inside fx(...) and passes a single contact with false as the second argument.
            ClientSingleton.getInstance().createUsersForChat(List.of(bobContact), false);
            return null;
        });
        ChatPaneWithFlowListController chat = get(main, "chatPaneController");
        // The chat counts as opened once its session has a party with id "bob".
        waitUntil("chat with bob opened", () -> chat.getSessionInfo() != null
                && chat.getSessionInfo().getParties().stream().anyMatch(p -> "bob".equals(p.getId())));
        SessionInfo session = chat.getSessionInfo();

        // The nanoTime suffix makes the text unique, so a message left over from another run
        // cannot satisfy the waits.
        String text = "hello bob " + System.nanoTime();
        MyStyledTextArea area = get(chat, "myStyledTextArea");
        fx(() -> {
            area.requestFocus();
            area.appendText(text);
            return null;
        });
        press(get(chat, "fx_ivSendMessage"));

        // Searches all of bob's sessions, since the test does not know which session object bob
        // holds for this chat.
        waitUntil("bob receives the message", () -> contents(bob.getSessionInfos()).contains(text));
        // The sender's own session must also hold the message once it has gone out.
        waitUntil("alice's session holds the echo", () -> contents(List.of(session).iterator()).contains(text));
        assertEquals("", fx(area::getTextString), "message area cleared after sending");
    }

    private static List<String> contents(Iterator<SessionInfo> sessions) {
        List<String> res = new ArrayList<>();
        sessions.forEachRemaining(s -> {
            // Iterates a copy of each message list, so the loop reads a snapshot while the
            // connector may still be adding to the list.
            for (MessageInfo m : new ArrayList<>(s.getMessages()))
                res.add(m.getContent());
        });
        return res;
    }
}
