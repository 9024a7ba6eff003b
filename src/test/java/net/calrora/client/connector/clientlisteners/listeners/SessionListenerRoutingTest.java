package net.calrora.client.connector.clientlisteners.listeners;

import static org.junit.jupiter.api.Assertions.*;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;
import net.calrora.client.constants.IntentConstants;
import smile.cti.client.*;

/** Messages from other users reach the main view model through ClientListener and SessionListener. */
class SessionListenerRoutingTest {

    @Test
    void eachIncomingMessageIsHandedToTheMainViewWithItsOwnSession() throws Exception {
        Rig.init();
        int port = Rig.server();
        ClientConnector alice = Rig.signInSingleton(port, "alice", "alice123");
        ClientConnector bob = Rig.second(port, "bob", "bob123");
        ClientConnector carol = Rig.second(port, "carol", "carol123");
        // A CopyOnWriteArrayList, so the observer's adds and the polling in Rig.await need no
        // locking.
        CopyOnWriteArrayList<Object> created = new CopyOnWriteArrayList<>();
        ClientSingleton.getInstance().addObserver((String action, Map<String, Object> data) ->
                created.add(data.get(IntentConstants.KEY_SESSION_INFO)), IntentConstants.SESSION_CREATED);

        ContactInfo aliceAtBob = bob.getContact("alice");
        bob.sendMessage("hi alice", bob.getSession(aliceAtBob));
        carol.sendMessage("hello from carol", carol.getSession(carol.getContact("alice")));

        Rig.await("both messages at the main view", () -> Rig.viewModel.received.size() == 2);
        // Each entry holds the session first and then the message; the sender id picks which text
        // to expect.
        for (Object[] call : Rig.viewModel.received) {
            SessionInfo session = (SessionInfo) call[0];
            MessageInfo message = (MessageInfo) call[1];
            String from = "bob".equals(message.getSenderId()) ? "bob" : "carol";
            assertEquals("bob".equals(from) ? "hi alice" : "hello from carol", message.getContent());
            // the session is alice's own chat with the sender, the one her lists show
            assertSame(ClientSingleton.getInstance().getExistSessionInfoByUserId(from), session);
            assertSame(alice.getSessionInfo(session.getSessionId()), session);
            assertSame(message, session.getLastChatMessage());
        }
        // the new chats were announced to the observers too
        Rig.await("session-created notifications", () -> created.size() == 2);
    }
}
