/*
 * Runs chat, call and file scenarios in a fixed order against one sign-in made in signIn. Alice's
 * side goes through ClientSingleton and AudioCaller, while bob's and carol's connectors are driven
 * directly and their sessions and lines are checked. State carries over: the chat from the first
 * test is reused by later ones, and the last test changes the singleton's domain and signs in
 * again, so it must stay last. Each step waits with Rig.await for an observable change rather than
 * for a fixed delay.
 */
package net.calrora.client.connector.utils;

import static org.junit.jupiter.api.Assertions.*;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.*;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;
import net.calrora.client.constants.Constants;
import smile.cti.client.*;

/** Alice on ClientSingleton's connector, Bob on a second one, both on the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatCallTest {

    /**
     * Static because the ordered tests share one server and one set of sign-ins.
     */
    private static int port;
    private static ClientConnector alice, bob, carol;
    private static ClientSingleton cs;

    @BeforeAll
    static void signIn() throws Exception {
        Rig.init();
        port = Rig.server();
        alice = Rig.signInSingleton(port, "alice", "alice123");
        bob = Rig.second(port, "bob", "bob123");
        carol = Rig.second(port, "carol", "carol123");
        cs = ClientSingleton.getInstance();
    }

    /** ClientUtil's forward: finds the open chat with each contact (or makes one) and sends there. */
    private static void share(MessageInfo message, ContactInfo to) throws Exception {
        // sendSharedMessage is private, so it is reached by reflection and called on a fresh
        // ClientUtil with a one-contact list.
        Method share = ClientUtil.class.getDeclaredMethod("sendSharedMessage", MessageInfo.class, List.class);
        share.setAccessible(true);
        share.invoke(new ClientUtil(), message, List.of(to));
    }

    /**
     * Finds the message with that id in bob's chat with alice, or null, which is what the delete
     * step waits for.
     */
    private static MessageInfo atBob(String id) {
        SessionInfo s = bob.getSession(bob.getContact("alice"));
        return s.getMessages().stream().filter(m -> id.equals(m.getId())).findAny().orElse(null);
    }

    @Test
    @Order(1)
    void chatMessageIsReceivedReadEditedAndDeleted() throws Exception {
        ContactInfo bobContact = cs.getContactInfoByNumber("102").orElseThrow();
        SessionInfo chat = alice.getSession(bobContact);
        MessageInfo text = new MessageInfo();
        text.setContent("hello bob");
        share(text, bobContact);
        Rig.await("alice's copy", () -> chat.getLastChatMessage() != null);
        MessageInfo sent = chat.getLastChatMessage();
        assertEquals("hello bob", sent.getContent());
        assertSame(chat, cs.getExistSessionInfoByUserId("bob"), "no second session was made");
        Rig.await("bob receives it", () -> atBob(sent.getId()) != null);
        SessionInfo bobChat = bob.getSession(bob.getContact("alice"));
        assertEquals(1, cs.getNewMessagesCount(bobChat));

        bob.sendRead(bobChat);
        // The test takes status 4 on alice's own copy as bob's read mark.
        Rig.await("read mark at alice", () -> sent.getStatus() == 4);
        Rig.await("bob's count cleared", () -> cs.getNewMessagesCount(bobChat) == 0);
        sent.setContent("hello bob, edited");
        alice.updateMessage(chat, sent);
        Rig.await("edit at bob", () -> "hello bob, edited".equals(atBob(sent.getId()).getContent()));
        alice.deleteMessage(chat, sent);
        Rig.await("delete at bob", () -> atBob(sent.getId()) == null);
    }

    @Test
    @Order(2)
    void callRingsIsAnsweredHeldResumedAndHungUp() throws Exception {
        ContactInfo bobContact = cs.getContactInfoByNumber("102").orElseThrow();
        // The test expects state 3 to reach alice as the busy presence string.
        bob.setState(3, "");
        Rig.await("bob's presence at alice", () -> bobContact.getState() == 3);
        assertEquals(Optional.of("state_busy"), cs.getStateString(bobContact));

        AudioCaller.makeCall("102", false);
        LineInfo bobLine = bob.getLines().get(0);
        Rig.await("bob's line rings", () -> bobLine.getState() == 2);
        LineInfo line = AudioCaller.getActiveLine();
        // Alice's line reads 1 while dialing, bob's reads 2 while ringing, and both read 3 once
        // answered.
        assertEquals(1, line.getState(), "dialing");
        assertEquals(1, AudioCaller.getWorkingLinesCount());
        bob.answerCall(bobLine, false);
        Rig.await("connected", AudioCaller::hasConnectedLine);
        assertEquals(3, line.getState());
        assertEquals("102", line.getPartyNumber());

        AudioCaller.setHoldLine(line);
        // On hold alice's line shows 4 and bob's shows 16; setActiveLine then brings both back to
        // 3.
        Rig.await("on hold, and bob sees it", () -> line.getState() == 4 && bobLine.getState() == 16);
        AudioCaller.setActiveLine(line);
        Rig.await("resumed", () -> line.getState() == 3 && bobLine.getState() == 3);
        AudioCaller.dropCall(line);
        Rig.await("hung up", () -> AudioCaller.getWorkingLinesCount() == 0 && bobLine.getState() == 0);
        // After the drop no line is active and none is counted as working.
        assertNull(AudioCaller.getActiveLine());
    }

    @Test
    @Order(3)
    void receivedFileIsLoadedAndForwardedAndACallIsTransferred() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.writeString(file.toPath(), "minutes of the meeting");
        SessionInfo bobChat = bob.getSession(bob.getContact("alice"));
        bob.sendFile(file, bobChat, 0);
        SessionInfo chat = cs.getExistSessionInfoByUserId("bob");
        Rig.await("the file at alice", () -> chat.getMessages().stream().anyMatch(m -> m instanceof FileInfo));
        // reduce keeps the last FileInfo in the chat, which is the newest one.
        FileInfo received = (FileInfo) chat.getMessages().stream().filter(m -> m instanceof FileInfo).reduce((a, b) -> b).get();

        // ClientUtil's forward loads the file first, then sends it on
        share(received, cs.getContactInfoByNumber("103").orElseThrow());
        // An AtomicReference carries the found message out of the lambdas, which can only use
        // effectively final locals.
        java.util.concurrent.atomic.AtomicReference<FileInfo> got = new java.util.concurrent.atomic.AtomicReference<>();
        Rig.await("carol gets the file", () -> {
            carol.getSessionInfos().forEachRemaining(si -> si.getMessages().stream()
                    .filter(m -> m instanceof FileInfo).findAny().ifPresent(m -> got.set((FileInfo) m)));
            return got.get() != null;
        });
        FileInfo atCarol = got.get();
        carol.loadFile(atCarol);
        // The wait covers both the file on disk and the message's loaded flag.
        Rig.await("carol's copy", () -> carol.getFile(atCarol).exists() && atCarol.isLoaded());
        assertEquals("minutes of the meeting", Files.readString(carol.getFile(atCarol).toPath()));

        // a blind transfer of bob's call to carol: carol rings, alice is free
        AudioCaller.makeCall("102", false);
        LineInfo bobLine = bob.getLines().get(0);
        Rig.await("bob's line rings", () -> bobLine.getState() == 2);
        bob.answerCall(bobLine, false);
        Rig.await("connected", AudioCaller::hasConnectedLine);
        // Carol's number is 103; alice's line is expected to leave the call once carol's line
        // rings, which the next two waits check.
        AudioCaller.transferCall(cs.getContactInfoByNumber("103").orElseThrow());
        LineInfo carolLine = carol.getLines().get(0);
        Rig.await("carol rings", () -> carolLine.getState() == 2);
        Rig.await("alice is free", () -> AudioCaller.getWorkingLinesCount() == 0);
        carol.dropCall(carolLine);
        Rig.await("ended", () -> carolLine.getState() == 0 && bobLine.getState() == 0);
    }

    @Test
    @Order(4)
    void unknownNumberMissingFileAndWrongPasswordFail() throws Exception {
        AudioCaller.makeCall("999", false);
        Rig.await("call record for 999", () -> cs.getSessionInfoByNumber("999").map(SessionInfo::getLastCall).isPresent());
        Rig.await("the line ends in the failed state", () -> alice.getLines().stream().anyMatch(l -> l.getState() == 18));
        assertEquals(0, AudioCaller.getWorkingLinesCount());
        MessageInfo record = cs.getSessionInfoByNumber("999").get().getLastCall();
        // what the chat's call cell shows for it
        assertEquals(cs.getString("UserAbsent"), JsonMessageParser.getCauseDescription(record.getCallCauseCode(), record.getStatus()));
        assertEquals(cs.getString("UserAbsent"), JsonMessageParser.getMessageString(record.getContent(), record.getStatus(), true).getKey());

        // forwarding a file message whose file is on neither side sends nothing
        SessionInfo chat = cs.getExistSessionInfoByUserId("bob");
        int before = chat.getMessages().size();
        FileInfo missing = new FileInfo();
        missing.setId("no-such-message");
        missing.setSessionId(chat.getSessionId());
        missing.setFileName("gone.txt");
        share(missing, chat.getParties().get(0));
        // Leaves 300 ms for a message to appear, had one been sent.
        Thread.sleep(300);
        assertEquals(before, chat.getMessages().size());

        cs.setProperty("domain", "127.0.0.1:" + port);
        // Clears earlier events, so the single expected event is this sign-in's refusal.
        Rig.viewModel.reset();
        cs.signIn("alice", "wrong", false);
        assertEquals(1, Rig.viewModel.events.size());
        assertTrue(Rig.viewModel.events.get(0).contains(Constants.THROW_MESSAGE + "=" + cs.getString("connect_forbidden_warning")),
                Rig.viewModel.events.toString());
    }
}
