/*
 * Exercises the video pane of the running program through five ordered jobs. They cover starting a
 * video call from the chat's video button and turning an audio call into video, switching the own
 * camera, sharing the screen, and the pane's mute, chat, info, add-user and hang-up controls, then
 * a call that ends while the screen is shared. Setup signs alice in, opens a chat with bob and
 * keeps the chat, the video pane, the processor and alice's video device in static fields that
 * every test reads. Each test ends with paneClosed, so the next one starts with no working lines
 * and the camera off; OrderAnnotation keeps that sequence.
 */
package net.calrora.client.views.calls.videocall.videoscreen;

import static net.calrora.client.AppTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.contactslist.ContactsMultiColumnList;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.contactpane.ContactInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.phone.video.VideoDevice;

/**
 * Jobs 57-60: Alice signed in to the running program, with Bob's chat open; Bob (and Carol) on
 * their own connectors. Video calls start from the chat's video button, as a user starts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VideoPaneJobsTest {

    private static MainViewSceneController main;
    private static ChatPaneWithFlowListController chat;
    private static VideoPaneController video;
    private static VideoProcessor processor;
    /**
     * Alice's own video device; the camera checks read whether it is capturing.
     */
    private static VideoDevice device;
    private static ClientConnector alice, bob, carol;

    @BeforeAll
    static void signedInWithBobsChatOpen() throws Exception {
        start();
        // Bob and carol get their own connectors and answer or drop calls directly, without the
        // UI.
        bob = secondConnector("bob", "bob123");
        carol = secondConnector("carol", "carol123");
        signIn("alice", "alice123");
        main = waitForMainView();
        alice = ClientSingleton.getInstance().getClientConnector().get();
        device = alice.getPhoneDevice().getVideoDevice();
        // as the "new chat" menu does for a chosen contact
        fx(() -> {
            ClientSingleton.getInstance().createUsersForChat(List.of(alice.getContact("bob")), false);
            return null;
        });
        chat = get(main, "chatPaneController");
        // The chat counts as ready only when its session has a party with id bob; the video button
        // calls the parties of that session.
        waitUntil("chat with bob opened", () -> chat.getSessionInfo() != null
                && chat.getSessionInfo().getParties().stream().anyMatch(p -> "bob".equals(p.getId())));
        video = get(main, "videoPaneController");
        processor = main.getVideoProcessor();
    }

    @Test
    @Order(1)
    void videoButtonCallsWithVideoAndAnAudioCallTurnsIntoVideo() throws Exception {
        // A width above 10 is taken to mean the button's image has loaded and been laid out, so
        // the click is not lost.
        waitUntil("the video button shows its image", () -> fx(() -> chat.fx_ivVideoCall.getWidth()) > 10);
        // a second click while the call starts is refused by the button's cover
        click(chat.fx_ivVideoCall);
        click(chat.fx_ivVideoCall);
        LineInfo bobLine = ringingWithVideo();
        assertTrue(bobLine.isVideoEnabled(), "bob is offered video");
        Thread.sleep(300);
        // After two clicks only one working line may exist; the 300 ms pause gives a second call
        // started by the second click time to appear.
        assertEquals(1, AudioCaller.getWorkingLinesCount());
        // Bob answers with video (true), so both sides send.
        bob.answerCall(bobLine, true);
        paneShowsCall();
        waitUntil("own camera sends", processor::isCapturing);
        Object slider = get(main, "myChatVideoSplitPaneSlider");
        // The split pane's isDividerOnStartPosition is called by reflection on the FX thread; once
        // the divider has left its start position, the pane is open.
        waitUntil("the video pane opened beside the chat",
                () -> !fx(() -> (Boolean) slider.getClass().getMethod("isDividerOnStartPosition").invoke(slider)));
        assertEquals("Bob Baker", fx(() -> video.fx_lbCallContactName.getText()));
        bob.dropCall(bobLine);
        paneClosed();
        Region pane = get(main, "hbCallList");
        // After the call, the call list region must shrink to under one pixel wide.
        waitUntil("video pane folded away", () -> fx(pane::getWidth) < 1);

        // an audio call, turned into video from the call line's menu in the chat
        waitUntil("video button free again", () -> fx(() -> chat.fx_ivVideoCall.canPress()));
        click(chat.fx_ivAudioCall);
        bobLine = ringing(bob);
        assertFalse(bobLine.isVideoEnabled());
        // Answered without video, so the line starts as an audio call.
        bob.answerCall(bobLine, false);
        waitUntil("connected", AudioCaller::hasConnectedLine);
        // The pause gives a wrongly opened video pane or camera time to show before the two
        // checks.
        Thread.sleep(300);
        assertNull(video.getLineInfo(), "an audio call opens no video pane");
        assertFalse(processor.isCapturing());
        Object callLine = get(chat, "callLinePane");
        // The call line's context menu is read by polling, and its video item is found by id;
        // videoMenuItem returns null until both exist.
        waitUntil("video item in the call line's menu", () -> videoMenuItem(callLine) != null);
        fx(() -> {
            // Firing the item on the FX thread adds video to the running call; the waits below
            // check both alice's pane and bob's line.
            videoMenuItem(callLine).fire();
            return null;
        });
        paneShowsCall();
        waitUntil("own camera sends", processor::isCapturing);
        // Video on bob's line, not only alice's camera, shows that the change reached the other
        // side.
        waitUntil("bob's line carries video", bobLine::isVideoEnabled);
        bob.dropCall(bobLine);
        paneClosed();
    }

    @Test
    @Order(2)
    void cameraButtonSwitchesTheOwnCameraOffAndOn() throws Exception {
        LineInfo bobLine = videoCall();
        // Two rounds check that the button toggles again and again, with the tooltip following the
        // device every time.
        for (int i = 0; i < 2; i++) {
            press(video.fx_ivVideo);
            waitUntil("camera off", () -> !device.isCapturing());
            assertEquals("Turn video on", tooltip(video.fx_ivVideo));
            press(video.fx_ivVideo);
            waitUntil("camera on", device::isCapturing);
            assertEquals("Turn video off", tooltip(video.fx_ivVideo));
        }
        // the same from the floating video window's button
        ImageButton floating = get(get(get(main, "callNotificationPane"), "videoPane"), "callVideoCapturing");
        press(floating);
        waitUntil("camera off", () -> !device.isCapturing());
        assertEquals("Turn video on", tooltip(floating));
        press(floating);
        waitUntil("camera on", device::isCapturing);
        assertEquals("Turn video off", tooltip(floating));
        bob.dropCall(bobLine);
        paneClosed();
    }

    @Test
    @Order(3)
    void shareScreenButtonSharesAndTheMiniBarStopsIt() throws Exception {
        LineInfo bobLine = videoCall();
        for (int n = 0; n < 2; n++) {
            // A final copy of n, so the lambdas below can read it.
            int i = n;
            press(video.fx_ivShareScreen);
            waitUntil("desktop shared", () -> processor.isDesktopShowing() && device.isShowingDesktop());
            ShareDesktopPane shown = get(main, "shareDesktopPane");
            waitUntil("mini bar shown", () -> fx(shown::isShowing));
            // the bar's first button mutes and unmutes, its second one stops sharing
            press(fx(() -> shown.getChildren().get(0)));
            waitUntil(i == 0 ? "muted" : "unmuted", () -> alice.getMute() == (i == 0));
            press(fx(() -> bar(shown)));
            waitUntil("sharing stopped", () -> !processor.isDesktopShowing() && !device.isShowingDesktop());
            waitUntil("mini bar hidden", () -> !fx(shown::isShowing));
        }
        // Stopping the share must leave the call connected (state 3) in the pane.
        assertEquals(3, video.getLineInfo().getState(), "the call goes on in the video pane");
        bob.dropCall(bobLine);
        paneClosed();
    }

    @Test
    @Order(4)
    void videoControlsMuteAddUserChatInfoAndHangUp() throws Exception {
        LineInfo bobLine = videoCall();
        // The pane's own LineInfo, kept to watch it go on hold (4) and back to 3.
        LineInfo line = video.getLineInfo();
        // A width above 10 again stands for the button's image being shown.
        for (ImageButton b : List.of(video.fx_ivMute, video.fx_ivShareScreen, video.fx_ivAddUser, video.fx_ivInfo))
            assertTrue(fx(b::getWidth) > 10, "the button has its image");
        // mute, from the bar, the narrow layout's menu and the floating video window: both icons follow
        ImageButton floating = get(get(get(main, "callNotificationPane"), "videoPane"), "muteCallImageButton");
        press(video.fx_ivMute);
        waitUntil("muted", alice::getMute);
        waitUntil("mute button offers unmute", () -> "Unmute".equals(tooltip(video.fx_ivMute)));
        // Both icons are read each time, so either the pane or the floating window lagging behind
        // fails the wait.
        waitUntil("mute icons on", () -> icon(video.fx_ivMute).endsWith("mute_on.png") && icon(floating).endsWith("mute_on.png"));
        fx(() -> {
            // Firing the Mute item while muted unmutes, so this is the menu's toggle working in
            // the other direction.
            menuItem("Mute").fire();
            return null;
        });
        waitUntil("unmuted", () -> !alice.getMute());
        waitUntil("mute icons off", () -> icon(video.fx_ivMute).endsWith("mute_off.png") && icon(floating).endsWith("mute_off.png"));
        press(floating);
        waitUntil("muted", alice::getMute);
        waitUntil("mute icons on", () -> icon(video.fx_ivMute).endsWith("mute_on.png") && icon(floating).endsWith("mute_on.png"));
        press(floating);
        waitUntil("unmuted", () -> !alice.getMute());

        // chat, from the menu and the bar; then info: the info pane replaces the chat
        fx(() -> {
            // Chat opens from the menu first; the two presses that follow check that the chat
            // button toggles it.
            menuItem("Open chat").fire();
            return null;
        });
        assertTrue(video.isChatOpened());
        press(video.fx_ivChat);
        assertFalse(video.isChatOpened());
        press(video.fx_ivChat);
        assertTrue(video.isChatOpened());
        // Info closes the chat and turns info mode on, and bob's profile must then fill the
        // profiles view.
        press(video.fx_ivInfo);
        assertFalse(video.isChatOpened());
        assertTrue(video.getCurrentInfoMode());
        waitUntil("bob's profile shown", () -> fx(() -> !main.fx_ProfilesView.getChildren().isEmpty()));

        // add user: "Call" with an empty number keeps the list open, then Carol is picked
        // the list is shown modal (its own event loop), so the press is not waited for
        javafx.application.Platform.runLater(() -> press(video.fx_ivAddUser));
        Object util = get(ClientSingleton.getInstance(), "clientUtil");
        waitUntil("contact list shown", () -> fx(() -> get(util, "contactsMultiColumnList") != null
                && get(get(util, "contactsMultiColumnList"), "myPopupWindow") != null));
        Object list = get(util, "contactsMultiColumnList");
        List<Node> buttons = get(list, "buttons");
        // The first of the list's buttons is pressed with no number entered; after the pause, the
        // same list object must still be held, meaning the list stayed open.
        press(buttons.get(0));
        Thread.sleep(300);
        assertSame(list, get(util, "contactsMultiColumnList"), "list still open");
        List<ContactInfoPane> rows = fx(() -> ((ContactsMultiColumnList) list).getContactsList());
        // Carol's row is found by contact id and clicked, which dials her and puts bob's call on
        // hold (state 4).
        click(rows.stream().filter(r -> "carol".equals(r.getContactInfo().getId())).findFirst().get());
        LineInfo carolLine = ringing(carol);
        waitUntil("bob's call on hold", () -> line.getState() == 4);
        carol.dropCall(carolLine);
        // the end of any line takes the call out of the video pane until bob's call is resumed
        waitUntil("carol's call ended", () -> AudioCaller.getWorkingLinesCount() == 1 && video.getLineInfo() == null);
        // Bob's call is resumed directly through AudioCaller, by making his line active again.
        AudioCaller.setActiveLine(line);
        waitUntil("bob's call resumed", () -> line.getState() == 3);
        paneShowsCall();

        // hang up
        press(video.fx_ivHangUp);
        // Hang-up ends bob's side too, which is seen as his line reaching 0.
        waitUntil("bob's line ended", () -> bobLine.getState() == 0);
        paneClosed();
    }

    @Test
    @Order(5)
    void callEndingWhileSharingClosesTheVideoAndALateHangUpDoesNothing() throws Exception {
        LineInfo bobLine = videoCall();
        press(video.fx_ivShareScreen);
        ShareDesktopPane bar = get(main, "shareDesktopPane");
        waitUntil("mini bar shown", () -> fx(bar::isShowing));
        // Bob drops while alice shares, so the call's end alone must close the pane, hide the mini
        // bar and stop desktop sharing.
        bob.dropCall(bobLine);
        paneClosed();
        waitUntil("mini bar hidden", () -> !fx(bar::isShowing));
        assertFalse(processor.isDesktopShowing());

        // hang up pressed once more, after the call has gone
        press(video.fx_ivHangUp);
        // The 700 ms pause gives a call started by the late press time to appear; the working-line
        // count must stay 0.
        Thread.sleep(700);
        assertEquals(0, AudioCaller.getWorkingLinesCount());

        // the next video call, answered by Bob without his camera, also ends with Alice's camera off
        waitUntil("video button free again", () -> fx(() -> chat.fx_ivVideoCall.canPress()));
        click(chat.fx_ivVideoCall);
        bobLine = ringingWithVideo();
        // Bob answers without video, and paneClosed afterwards still requires alice's camera to be
        // off.
        bob.answerCall(bobLine, false);
        paneShowsCall();
        bob.dropCall(bobLine);
        paneClosed();
    }

    /** Alice calls Bob with the chat's video button; Bob answers with video. */
    private static LineInfo videoCall() throws Exception {
        // Waits for the button first, since the previous test's call may still be clearing.
        waitUntil("video button free", () -> fx(() -> chat.fx_ivVideoCall.canPress()));
        click(chat.fx_ivVideoCall);
        LineInfo bobLine = ringingWithVideo();
        bob.answerCall(bobLine, true);
        paneShowsCall();
        waitUntil("own camera sends", processor::isCapturing);
        return bobLine;
    }

    private static LineInfo paneShowsCall() throws Exception {
        // Returns the pane's LineInfo once it holds a connected call (state 3).
        waitUntil("video pane shows the call", () -> video.getLineInfo() != null && video.getLineInfo().getState() == 3);
        return video.getLineInfo();
    }

    private static void paneClosed() throws Exception {
        // The pane holding no line and no working lines left, then the camera stopped; both waits
        // run in that order.
        waitUntil("video pane closed", () -> video.getLineInfo() == null && AudioCaller.getWorkingLinesCount() == 0);
        waitUntil("camera off", () -> !device.isCapturing());
    }

    /** Bob's ringing line, once Alice's program has shown her dialing line as a video call. */
    private static LineInfo ringingWithVideo() throws Exception {
        // Bob's line rings first; then alice's active line must carry the program's video flag, so
        // the call really started as video.
        LineInfo bobLine = ringing(bob);
        waitUntil("alice's line shown as a video call", () -> fx(() -> AudioCaller.getActiveLine() != null
                && ClientSingleton.getInstance().isMyVideoEnabledFlag(AudioCaller.getActiveLine())));
        return bobLine;
    }

    private static LineInfo ringing(ClientConnector c) throws Exception {
        // Polls for a line in state 2, then returns the first such line; any other ringing line is
        // ignored.
        waitUntil("ringing", () -> c.getLines().stream().anyMatch(l -> l.getState() == 2));
        return c.getLines().stream().filter(l -> l.getState() == 2).findFirst().get();
    }

    /** A user's click: press, release and click. */
    private static void click(Node node) {
        fx(() -> {
            // Pressed, released and clicked are fired in that order on the FX thread, each as a
            // single primary-button click with no modifier keys and marked synthesized, so
            // handlers of any of the three see it.
            for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
                node.fireEvent(new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    private static MenuItem videoMenuItem(Object callLine) {
        // Null when the menu is not built yet, which lets the caller poll.
        javafx.scene.control.ContextMenu menu = get(callLine, "myContextMenu");
        return menu == null ? null : menu.getItems().stream().filter(i -> "videoMenuItem".equals(i.getId())).findAny().orElse(null);
    }

    private static MenuItem menuItem(String title) {
        // Items are matched by their visible text; get throws if no item has that title.
        return video.fx_ivCallTopMenu.getMyContextMenu().getItems().stream().filter(i -> title.equals(i.getText())).findAny().get();
    }

    private static String tooltip(ImageButton button) {
        // Reads the button's tooltip field on the FX thread.
        return fx(() -> ((Tooltip) get(button, "tooltip")).getText());
    }

    /** The image the button shows. */
    private static String icon(ImageButton button) {
        // The URL of the first ImageView child, or an empty string when there is none, so the
        // endsWith checks simply fail.
        return fx(() -> button.getChildren().stream().filter(n -> n instanceof ImageView).map(n -> ((ImageView) n).getImage().getUrl()).findFirst().orElse(""));
    }

    private static Node bar(ShareDesktopPane bar) {
        // The mini bar's second child, the button that stops sharing.
        return bar.getChildren().get(1);
    }
}
