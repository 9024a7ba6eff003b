/*
 * Declares the calls that the video pane and chat pane make on the main screen. These calls open
 * or close side views, pass on session events, avatar updates, client state and chat scrolling,
 * and ask the views to redraw. An implementation decides the order in which these take effect and
 * how they look.
 */
package net.calrora.client.views.calls.videocall.videoscreen;

import javafx.scene.input.ScrollEvent;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * The main screen as the video pane and the chat pane drive it: which side pane is open, and the
 * events the main screen passes on to its views.
 */
public interface IVCScreenController {
    void closePaneView();

    void openChatView();

    void closeChatView();

    void openCallActivity(LineInfo lineInfo);

    void openCallHistory(LineInfo lineInfo);

    void openProfile(SessionInfo sessionInfo);

    void onSessionEventReceived(SessionInfo sessionInfo, int event);

    void onUsersAvatarUpdated();

    void setFocus();

    SessionInfo getCurrentSessionInfo();

    void chatFireScrollEvent(ScrollEvent scrollEvent);

    void invalidateViews();

    void clientStateChanged(int state);

    void clearChatMessagePane();

    void closePanes();
}
