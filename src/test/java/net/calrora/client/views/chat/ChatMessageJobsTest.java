/*
 * Tests editing, replying and jumping to the quoted message, dropping files onto the chat, and
 * recording voice messages, with the program signed in as alice and bob on a second connector.
 * Each test acts through the chat pane and then checks bob's side of the same session (bobChat)
 * for the result. drop() imitates a user's drag by firing an enter event on the chat stack and a
 * drop event on the file overlay. The recorder tests use the AudioMessagePane popup, and the last
 * one watches the phone device's "record" entry to see the recording start and stop.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.chat.ChatDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.holders.viewerholders.HeaderViewHolder;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;

/** Jobs 22-25: edit, reply and jump, files by drop, voice message; Alice in the program, Bob on a connector. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatMessageJobsTest {

    /**
     * Opened once and shared by all the ordered tests; bobChat is bob's view of the chat with
     * alice.
     */
    private static ClientConnector bob;
    private static SessionInfo bobChat;

    @BeforeAll
    static void openChatWithBob() throws Exception {
        start();
        bob = secondConnector("bob", "bob123");
        signIn("alice", "alice123");
        waitForMainView();
        openChat("Bob Baker");
        announced();
        bobChat = bob.getSession(bob.getContact("alice"));
    }

    /**
     * The same lookup as in the menu tests: wait for the message and its header cell, then return
     * that cell.
     */
    private static HeaderViewHolder shownHeader(String content) throws Exception {
        waitUntil("cell of " + content, () -> find(me(), content) != null && header(find(me(), content).getId()) != null);
        return header(find(me(), content).getId());
    }

    /** Job 22: "edit" on an own message puts it in the message area; Enter sends the change, Bob sees it, the cell is marked edited. */
    @Test
    @Order(1)
    void ownMessageIsEdited() throws Exception {
        send("meet at 5");
        HeaderViewHolder mine = shownHeader("meet at 5");
        menu(mine, "message_menu_edit");
        // The wait passes once the area's text equals the old content, showing that edit copied
        // the message into it.
        waitUntil("area holds the message", () -> "meet at 5".equals(fx(area()::getText)));
        // The area is cleared and refilled inside fx(...) so that its content is exactly the new
        // text.
        fx(() -> {
            area().clear();
            area().appendText("meet at 6");
            return null;
        });
        key(area(), KeyCode.ENTER);
        // Found by the new content; the next wait looks for bob's message with the same id and the
        // new text, so the edit kept the message's identity.
        MessageInfo sent = find(me(), "meet at 6");
        waitUntil("bob sees the edit", () -> bobChat.getMessages().stream().anyMatch(m -> m.getId().equals(sent.getId()) && "meet at 6".equals(m.getContent())));
        // The edited mark counts as shown once the header has an fx_hbUpdateContainer entry.
        waitUntil("edited mark", () -> header(sent.getId()) != null && get(header(sent.getId()), "fx_hbUpdateContainer") != null);

        // Bob's message offers no edit to Alice
        bob.sendMessage("ok", bobChat);
        assertFalse(menu(shownHeader("ok")).contains(net.calrora.client.connector.ClientSingleton.getInstance().getString("message_menu_edit")));
    }

    /** Job 23: the reply icon on Bob's question opens the reply bar; the answer quotes it at Bob; its arrow brings the question back into view. */
    @Test
    @Order(2)
    void replyQuotesTheMessageAndJumpsBackToIt() throws Exception {
        bob.sendMessage("which room?", bobChat);
        HeaderViewHolder question = shownHeader("which room?");
        String questionId = find(me(), "which room?").getId();
        // The reply icon is the first ImageButton inside the header's reply container.
        press(fx(() -> nodes((Node) get(question, "fx_hbIvReplyContainer"), ImageButton.class).get(0)));
        waitUntil("reply bar", () -> fx(() -> !((Pane) get(chat(), "fx_ReplayPane")).getChildren().isEmpty()));
        // Fifteen fillers push the question out of the list, so its header cell is no longer
        // built; the jump then has to bring it back.
        for (int i = 0; i < 15; i++)
            bob.sendMessage("filler " + i, bobChat);
        waitUntil("question scrolled away", () -> listedContents().contains("filler 14") && header(questionId) == null);

        send("room 4");
        // Bob's copy must carry the replied message, and the replied content must be the question.
        waitUntil("bob gets the reply", () -> bobChat.getMessages().stream().anyMatch(m -> "room 4".equals(m.getContent())
                && m.getRepliedMessage() != null && "which room?".equals(m.getRepliedMessage().getContent())));
        // Sending the reply closes the reply bar.
        waitUntil("reply bar closed", () -> fx(() -> ((Pane) get(chat(), "fx_ReplayPane")).getChildren().isEmpty()));

        String answerId = find(me(), "room 4").getId();
        waitUntil("answer shown with its quote", () -> jumpArrow(answerId) != null);
        // pressed again while a late list refresh scrolls back to the newest message
        long[] pressed = {0};
        waitUntil("question in view again", () -> {
            if (header(questionId) != null)
                return true;
            if (System.currentTimeMillis() - pressed[0] > 1500 && jumpArrow(answerId) != null) {
                press(jumpArrow(answerId));
                pressed[0] = System.currentTimeMillis();
            }
            return false;
        });
    }

    /** The arrow of the quote in the message's cell. */
    private static ImageButton jumpArrow(String messageId) {
        // Picks the shown cell whose message has this id and that has a quote pane, then the first
        // ImageButton in that pane; returns null if none matches.
        return shown(ChatCellPane.class).stream().filter(c -> messageId.equals(((MessageInfo) get(c, "messageInfo")).getId()))
                .filter(c -> get(c, "fx_CellReplayPane") != null)
                .flatMap(c -> nodes((Node) get(c, "fx_CellReplayPane"), ImageButton.class).stream()).findFirst().orElse(null);
    }

    /** Job 24: two files dropped on the chat go to Bob, who loads and opens them; a drop without files sends nothing. */
    @Test
    @Order(3)
    void droppedFilesReachTheOtherUser() throws Exception {
        File notes = File.createTempFile("notes", ".txt");
        Files.writeString(notes.toPath(), "agenda: budget");
        File list = File.createTempFile("list", ".csv");
        Files.writeString(list.toPath(), "a,b\n1,2");
        // Both files go in a single drop; each is then checked on bob's side by name.
        drop(List.of(notes, list));
        for (File f : List.of(notes, list)) {
            waitUntil("bob gets " + f.getName(), () -> bobFile(f.getName()) != null);
            FileInfo got = bobFile(f.getName());
            // Bob has to ask for the file; the wait needs both the loaded flag and the local file.
            bob.loadFile(got);
            waitUntil("bob's copy of " + f.getName(), () -> got.isLoaded() && bob.getFile(got).exists());
            // The content of bob's copy must equal the original file's text.
            assertEquals(Files.readString(f.toPath()), Files.readString(bob.getFile(got).toPath()));
        }
        int count = bobChat.getMessages().size();
        // A fixed 300 ms pause, then the count is compared, so a message sent later than that
        // would not be seen.
        drop(List.of());
        Thread.sleep(300);
        assertEquals(count, bobChat.getMessages().size(), "nothing sent for a drop without files");
    }

    /** As the user drags: the drag enters the chat, the drop lands on the overlay it shows. */
    private static void drop(List<File> files) {
        fx(() -> {
            // The dragboard is built from a local clipboard through internal JavaFX helper
            // classes. Files are put on it only for a non-empty list, so an empty call yields a
            // board with no FILES content.
            Dragboard board = com.sun.javafx.scene.input.DragboardHelper.createDragboard(com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
            if (!files.isEmpty())
                board.setContent(Map.of(DataFormat.FILES, files));
            Node stack = get(chat(), "fx_MainStackPane");
            Node overlay = get(chat(), "fx_LoadFileReceiverPane");
            // The enter event goes first because the drop lands on the overlay that the chat shows
            // on entering; both events carry COPY at position (1, 1).
            stack.fireEvent(new DragEvent(DragEvent.DRAG_ENTERED, board, 1, 1, 1, 1, TransferMode.COPY, null, null, null));
            overlay.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 1, 1, 1, 1, TransferMode.COPY, null, null, null));
            return null;
        });
    }

    private static FileInfo bobFile(String name) {
        // Returns the first file message with this exact name, or null, which is what the wait
        // polls for.
        return (FileInfo) bobChat.getMessages().stream().filter(m -> m instanceof FileInfo && name.equals(((FileInfo) m).getFileName()))
                .findFirst().orElse(null);
    }

    /** Job 25: the voice button opens the recorder; record, stop, send: Bob gets a voice file that is a WAV. */
    @Test
    @Order(4)
    void recordedVoiceMessageReachesTheOtherUser() throws Exception {
        // Opening the recorder uses pressOpening rather than press.
        pressOpening(get(chat(), "fx_ivAudioMessage"));
        waitUntil("recorder shown", () -> !popup(AudioMessagePane.class).isEmpty());
        AudioMessagePane recorder = popup(AudioMessagePane.class).get(0);
        // The first press starts recording, the 300 ms sleep records, and the second press stops
        // it.
        press(get(recorder, "smallCircle"));
        Thread.sleep(300);
        press(get(recorder, "smallCircle"));
        // The send control is the first ImageButton in the recorder that is not its close button.
        press(fx(() -> nodes(recorder, ImageButton.class).stream().filter(b -> !(b instanceof CloseImageButton)).findFirst().get()));
        waitUntil("recorder closed", () -> popup(AudioMessagePane.class).isEmpty());
        waitUntil("bob gets the voice message", () -> bobChat.getMessages().stream()
                .anyMatch(m -> m instanceof FileInfo && ((FileInfo) m).getFileName().endsWith(".wav")));
        // reduce((a, b) -> b) keeps the last matching .wav message, the newest one.
        FileInfo voice = (FileInfo) bobChat.getMessages().stream().filter(m -> m instanceof FileInfo && ((FileInfo) m).getFileName().endsWith(".wav"))
                .reduce((a, b) -> b).get();
        bob.loadFile(voice);
        waitUntil("bob's copy", () -> voice.isLoaded() && bob.getFile(voice).exists());
        byte[] head = Files.readAllBytes(bob.getFile(voice).toPath());
        // Bytes 0–3 must read "RIFF" and bytes 8–11 "WAVE", the header of the WAV format.
        assertEquals("RIFF", new String(head, 0, 4));
        assertEquals("WAVE", new String(head, 8, 4));
    }

    /** Job 25: closing the recorder while it records stops the recording. */
    @Test
    @Order(5)
    void closingTheRecorderStopsTheRecording() throws Exception {
        // The program's own phone device, whose "record" entry is non-null while a recording runs.
        PhoneDevice device = ClientSingleton.getInstance().getClientConnector().get().getPhoneDevice();
        pressOpening(get(chat(), "fx_ivAudioMessage"));
        waitUntil("recorder shown", () -> !popup(AudioMessagePane.class).isEmpty());
        AudioMessagePane recorder = popup(AudioMessagePane.class).get(0);
        press(get(recorder, "smallCircle"));
        waitUntil("recording", () -> get(device, "record") != null);
        press(fx(() -> nodes(recorder, CloseImageButton.class).get(0)));
        waitUntil("recorder closed", () -> popup(AudioMessagePane.class).isEmpty());
        // Closing the popup alone must clear the recording, with no stop press.
        waitUntil("recording stopped", () -> get(device, "record") == null);
    }
}
