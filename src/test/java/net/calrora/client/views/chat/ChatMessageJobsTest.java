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

import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.holders.viewerholders.HeaderViewHolder;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 22-25: edit, reply and jump, files by drop, voice message; Alice in the program, Bob on a connector. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatMessageJobsTest {

    private static ClientConnector bob;
    private static SessionInfo bobChat;

    @BeforeAll
    static void openChatWithBob() throws Exception {
        start();
        bob = secondConnector("bob", "bob123");
        signIn("alice", "alice123");
        waitForMainView();
        openChat("Bob Baker");
        bobChat = bob.getSession(bob.getContact("alice"));
    }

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
        waitUntil("area holds the message", () -> "meet at 5".equals(fx(area()::getText)));
        fx(() -> {
            area().clear();
            area().appendText("meet at 6");
            return null;
        });
        key(area(), KeyCode.ENTER);
        MessageInfo sent = find(me(), "meet at 6");
        waitUntil("bob sees the edit", () -> bobChat.getMessages().stream().anyMatch(m -> m.getId().equals(sent.getId()) && "meet at 6".equals(m.getContent())));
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
        press(fx(() -> nodes((Node) get(question, "fx_hbIvReplyContainer"), ImageButton.class).get(0)));
        waitUntil("reply bar", () -> fx(() -> !((Pane) get(chat(), "fx_ReplayPane")).getChildren().isEmpty()));
        for (int i = 0; i < 15; i++)
            bob.sendMessage("filler " + i, bobChat);
        waitUntil("question scrolled away", () -> listedContents().contains("filler 14") && header(questionId) == null);

        send("room 4");
        waitUntil("bob gets the reply", () -> bobChat.getMessages().stream().anyMatch(m -> "room 4".equals(m.getContent())
                && m.getRepliedMessage() != null && "which room?".equals(m.getRepliedMessage().getContent())));
        waitUntil("reply bar closed", () -> fx(() -> ((Pane) get(chat(), "fx_ReplayPane")).getChildren().isEmpty()));

        String answerId = find(me(), "room 4").getId();
        waitUntil("answer shown with its quote", () -> jumpArrow(answerId) != null);
        press(jumpArrow(answerId));
        waitUntil("question in view again", () -> header(questionId) != null);
    }

    /** The arrow of the quote in the message's cell. */
    private static ImageButton jumpArrow(String messageId) {
        return shown(ChatCellPane.class).stream().filter(c -> messageId.equals(((MessageInfo) get(c, "messageInfo")).getId()))
                .filter(c -> get(c, "fx_CellReplayPane") != null)
                .flatMap(c -> nodes((Node) get(c, "fx_CellReplayPane"), ImageButton.class).stream()).findFirst().orElse(null);
    }
}
