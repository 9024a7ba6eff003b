/*
 * Drives the signed-in program through three chat items that other accounts produce: a voice
 * recording and a picture sent by bob's connector, an e-mail already waiting in a mail session,
 * and a queue request that bob posts and that is then taken through the queue card's reply
 * control. Each test waits on both sides of the exchange: the program's own connector (me()) and
 * the UI cells found through shown(...). The tests run in their @Order sequence and share the
 * connectors opened once in signInDave.
 */
package net.calrora.client.views.chat;

import static net.calrora.client.AppTestSupport.*;
import static net.calrora.client.views.chat.ChatDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.chat.holders.viewerholders.ChannelMessageViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.EmailViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.ImageHBoxViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.MediaMessageViewerHolder;

import smile.cti.client.ClientConnector;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Jobs 35-37: play a voice message, read an e-mail, take a chat request; Dave (who has the e-mail and the sales queue) in the program, Bob and Carol on connectors. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatItemsJobsTest {

    /**
     * Kept in static fields so that every ordered test can use the same sign-ins; carol's
     * connector is read only in the last test, to see the request's state from a second member.
     */
    private static ClientConnector bob, carol;

    @BeforeAll
    static void signInDave() throws Exception {
        // The helper connectors are opened before the program signs in, so they are already
        // connected when the program's main view appears.
        start();
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        signIn("dave", "dave123");
        waitForMainView();
    }

    /** Job 35: Bob's voice message: play loads the recording for the player; Bob's picture is loaded and shown in its cell. */
    @Test
    @Order(1)
    void voiceMessageAndPictureAreLoaded() throws Exception {
        // 16000 bytes hold 8000 16-bit samples. Sample i is 8000·sin(2π·440·i/8000), so for i = 1
        // the value is about 2710, stored low byte first (150, then 10), as the little-endian
        // format below expects.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File wav = File.createTempFile("voice", ".wav");
        // The format is 44100 Hz, 16-bit, mono, signed and little-endian; the frame count is
        // pcm.length / 2 = 8000, one frame per 2-byte sample.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 1, true, false), pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        // Sent into bob's session with the program's user, so it arrives in the chat that openChat
        // shows next.
        bob.sendVoiceMessage(wav, bob.getSession(bob.getContact("dave")), 0);
        openChat("Bob Baker");
        waitUntil("player cell", () -> !shown(MediaMessageViewerHolder.class).isEmpty());
        MediaMessageViewerHolder player = shown(MediaMessageViewerHolder.class).get(0);
        // The FileInfo is taken from the player cell itself, so the download checked below is the
        // one that belongs to the pressed control.
        FileInfo voice = get(player, "fileInfo");
        press(get(player, "fx_ivPlaying"));
        // The length has to match the sent WAV as well as the file existing, so a file that is
        // still partly written does not pass.
        waitUntil("loaded", () -> me().getFile(voice).exists() && me().getFile(voice).length() == wav.length());
        // the media player itself needs an audio output, which this machine lacks

        // a picture: its cell loads it and shows it
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The left 20 columns get one colour and the right 20 another, giving a small but
        // non-uniform PNG.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                picture.setRGB(x, y, x < 20 ? 0x3366cc : 0xffcc00);
        File png = File.createTempFile("plan", ".png");
        javax.imageio.ImageIO.write(picture, "png", png);
        bob.sendFile(png, bob.getSession(bob.getContact("dave")), 0);
        waitUntil("picture cell", () -> !shown(ImageHBoxViewerHolder.class).isEmpty());
        ImageHBoxViewerHolder cell = shown(ImageHBoxViewerHolder.class).get(0);
        // The check runs inside fx(...) and passes only when the cell has an image view and that
        // view holds a decoded image.
        waitUntil("picture shown", () -> fx(() -> get(cell, "fx_ivImageViewer") != null
                && ((javafx.scene.image.ImageView) get(cell, "fx_ivImageViewer")).getImage() != null));
        FileInfo pictureFile = get(cell, "fileInfo");
        // An equal byte length means the local copy of the picture is the whole file that bob
        // sent.
        assertEquals(png.length(), me().getFile(pictureFile).length());
    }

    /** Job 36: the e-mail waiting for Dave shows its subject and sender; "View email" loads it and marks it read. */
    @Test
    @Order(2)
    void emailIsLoadedAndMarkedRead() throws Exception {
        SessionInfo mail = me().getSession("erin@support.example.test");
        // Takes the first EmailInfo in the mail session; get() throws if that session holds no
        // e-mail.
        EmailInfo email = (EmailInfo) mail.getMessages().stream().filter(m -> m instanceof EmailInfo).findFirst().get();
        // Exactly one unread before the cell is shown, so the later drop to zero proves that
        // viewing the e-mail cleared it.
        assertEquals(1, ClientSingleton.getInstance().getNewMessagesCount(mail), "unread");
        show(mail);
        waitUntil("e-mail cell", () -> !shown(EmailViewHolder.class).isEmpty());
        EmailViewHolder cell = shown(EmailViewHolder.class).get(0);
        assertEquals("Ticket 4411 answered", fx(() -> ((javafx.scene.control.Label) get(cell, "tvEmailSubject")).getText()));
        assertEquals("erin@support.example.test", fx(() -> ((javafx.scene.control.Label) get(cell, "fx_From")).getText()));
        // Because && binds tighter than ||, the null check guards only the contains test; the
        // second test calls equals on the localized string, so a label with null text just fails
        // to match. The label is found either by the raw key or by its translation.
        MyLabel view = fx(() -> nodes(cell, MyLabel.class).stream().filter(l -> l.getText() != null && l.getText().contains("e_mail_view")
                || ClientSingleton.getInstance().getString("e_mail_view").equals(l.getText())).findFirst().get());
        press(view);
        waitUntil("body loaded", () -> me().getFile(email).exists());
        assertTrue(java.nio.file.Files.readString(me().getFile(email).toPath()).contains("Restart the router"));
        // The wait order follows the flow: the body file first, then bit 32 on the e-mail's code
        // (the mark that the wait labels as read), then the session's new-message counter.
        waitUntil("marked read", () -> (email.getCode() & 32) != 0);
        waitUntil("counter cleared", () -> ClientSingleton.getInstance().getNewMessagesCount(mail) == 0);
    }

    /** Job 37: Bob writes to the sales queue; in the queue Dave presses Reply: his chat with Bob opens, the request shows answered (Carol, the other member, sees it), his answer reaches Bob. */
    @Test
    @Order(3)
    void chatRequestIsTakenAndAnswered() throws Exception {
        // The queue session is looked up by its name on bob's side.
        bob.sendMessage("need a quote for 40 seats", bob.getSession("sales-queue"));
        waitUntil("request in the queue", () -> find(me(), "need a quote for 40 seats") != null);
        MessageInfo request = find(me(), "need a quote for 40 seats");
        // The channel is found from the request's own session id rather than by name, and it must
        // report itself as a channel before its card is used.
        SessionInfo channel = me().getSessionInfo(request.getSessionId());
        assertTrue(channel.isChannel());
        show(channel);
        waitUntil("request card", () -> !shown(ChannelMessageViewerHolder.class).isEmpty());
        ChannelMessageViewerHolder card = shown(ChannelMessageViewerHolder.class).get(0);
        // The replyBox node is fetched inside fx(...) and then pressed.
        press(fx(() -> (javafx.scene.Node) get(card, "replyBox")));
        waitUntil("chat with bob opened", () -> chat().getSessionInfo() != null && "Bob Baker".equals(chat().getSessionInfo().toString()));
        // Both conditions must hold: bit 0x10 set on the request's code and "dave" among its
        // recipients.
        waitUntil("request answered by dave", () -> (request.getCode() & 0x10) != 0 && request.getRecepients().contains("dave"));
        // Reads carol's own copy of the request, so the state has travelled through the server to
        // the other queue member.
        waitUntil("carol sees it answered", () -> (find(carol, "need a quote for 40 seats").getCode() & 0x10) != 0);

        send("sure, sending it now");
        waitUntil("bob gets the answer", () -> find(bob, "sure, sending it now") != null);

        // a second Reply on the answered request is refused by the server: no other chat opens
        SessionInfo bobChat = chat().getSessionInfo();
        // Any exception counts; the assertSame that follows checks by identity that the shown
        // session is still the one with bob.
        assertThrows(Exception.class, () -> me().acceptChatRequest(request));
        assertSame(bobChat, chat().getSessionInfo());
    }
}
