/*
 * Forwards per-session callbacks from the smile.cti client library. Message and session changes go
 * straight to the main view model, skipped while none exists. Avatar and file events are packed
 * into fresh maps and sent to observers through ClientListenersModel.notifyMessage.
 * messageReceived is the one handler that does both: it also asks observers for a rebuilt chats
 * list when a session gets its first message.
 */
package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * One instance is attached to every session; messages go to the main view, avatar and file
 * events to the observers.
 */
public class SessionListener implements SessionEventListener {

    private static final String TAG = "SessionListener";

    /**
     * The event AvatarPane waits for with SESSION_IMAGE_LOAD.
     */
    private static final int EVENT_IMAGE_LOADED = 3;

    /**
     * Shared model; only its notifyMessage is used here.
     */
    private final ClientListenersModel clientListenersModel;

    public SessionListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    @Override
    public void messageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.toLog(TAG, "messageReceived " + sessionInfo + " " + messageInfo);
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            mainViewModel.onMessageReceived(sessionInfo, messageInfo);
        }
        // The main view hands the chats list only later messages; a session's first one (also in a
        // chat another user started) has the list rebuilt, so the session gets its row.
        if (messageInfo.getType() != 14 && sessionInfo.getMessages().size() == 1) {
            clientListenersModel.notifyMessage(Constants.UPDATE_SESSIONS_LIST, new HashMap<>());
        }
    }

    @Override
    public void messageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.toLog(TAG, "messageUpdated " + sessionInfo + " " + messageInfo);
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            mainViewModel.onMessageUpdated(sessionInfo, messageInfo);
        }
    }

    @Override
    public void messageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ClientSingleton.toLog(TAG, "messageRemoved " + sessionInfo + " " + messageInfo);
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            mainViewModel.onMessageRemoved(sessionInfo, messageInfo);
        }
    }

    @Override
    public void messagesLoaded(SessionInfo sessionInfo, List<MessageInfo> messages) {
        // A null list is logged as count 0 and is still passed on.
        ClientSingleton.toLog(TAG, "messagesLoaded " + sessionInfo + " count=" + (messages == null ? 0 : messages.size()));
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            // The main view takes the list first and the session second, the reverse of this
            // callback's order.
            mainViewModel.onMessagesLoaded(messages, sessionInfo);
        }
    }

    @Override
    public void sessionUpdated(SessionInfo sessionInfo, int event) {
        ClientSingleton.toLog(TAG, "sessionUpdated " + sessionInfo + " event=" + event);
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            // The event goes first, then the general session refresh; both are skipped without a
            // main view model.
            mainViewModel.onSessionInfoEventReceived(sessionInfo, event);
            mainViewModel.sessionUpdated(sessionInfo);
        }
    }

    @Override
    public void sessionImageChanged(SessionInfo sessionInfo) {
        ClientSingleton.toLog(TAG, "sessionImageChanged " + sessionInfo);
        Map<String, Object> data = new HashMap<>();
        // AvatarPane tells session images from contact images by this key.
        data.put(IntentConstants.SESSION_IMAGE_LOAD, true);
        data.put(IntentConstants.KEY_SESSION_EVENT, EVENT_IMAGE_LOADED);
        data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
        // The action is the same constant used as the flag key above.
        clientListenersModel.notifyMessage(IntentConstants.SESSION_IMAGE_LOAD, data);
    }

    @Override
    public void fileLoaded(SessionInfo sessionInfo, FileInfo fileInfo) {
        ClientSingleton.toLog(TAG, "fileLoaded " + sessionInfo + " " + fileInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
        // The FileInfo travels under KEY_MESSAGE_INFO, so observers of FILE_LOADED read it there.
        data.put(IntentConstants.KEY_MESSAGE_INFO, fileInfo);
        clientListenersModel.notifyMessage(IntentConstants.FILE_LOADED, data);
    }
}
