/*
 * Declares what a chat list cell can ask of its host: reply state and view modes, scroll button
 * visibility, the session, queued downloads and stopping players.
 */
package net.calrora.client.views.chat.interfaces;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public interface IChatListCell {
    void replayMessage(MessageInfo messageInfo);

    void getReplayMessage(MessageInfo messageInfo, boolean isEdit);

    boolean isReplyMode();

    boolean isSimpleViewMode();

    void showScrollButton();

    void hideScrollButton();

    SessionInfo getSessionInfo();

    void addUrlToDownload(String url, String fileName, int fileCode);

    void stopAllPlayers();
}
