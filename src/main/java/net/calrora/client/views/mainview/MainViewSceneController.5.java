package net.calrora.client.views.mainview;
import java.util.List;
import java.util.Map;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Main window controller that routes client actions to the session, calls and menu tabs, the chat
 * pane and the video pane. It also switches between list view mode and video view mode.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider,
        IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    /**
     * Starts at 3, which updateSessionsLists treats as the sessions list; 4 selects the calls
     * list.
     */
    private int currentTab = 3;

    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private ChatPaneWithFlowListController chatPaneController;
    private CallNotificationPane callNotificationPane;
    private VideoPaneController videoPaneController;

    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private ShareDesktopPane shareDesktopPane;

    // 0 - list view mode, 1 - video view mode
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    /**
     * Holds a session whose opening is postponed until the view leaves video mode; null when
     * nothing is pending.
     */
    private SessionWaitingForAction sessionWaitingForAction;
    public SplitPane fx_ChatSplit;

    @FXML
    public StackPane fx_spProfileListTab;

    @FXML
    public ImageButton fx_imgTabMenu;

    /**
     * Pairs a session with the open mode it should be opened with. The action field holds an open
     * mode such as OPEN_SESSION_WITH_PROFILE, not a tab.
     */
    class SessionWaitingForAction {
        SessionInfo sessionInfo = null;
        int action = -1;

        public SessionWaitingForAction(SessionInfo sessionInfo, int action) {
            this.sessionInfo = sessionInfo;
            this.action = action;
        }

        public SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        public int getAction() {
            return action;
        }

        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + sessionInfo +
                    ", action=" + action +
                    '}';
        }
    }

    private void openSession(Map<String, Object> data) {
        // Defaults to opening with the profile unless the data carries OPEN_SESSION_MODE, whose
        // value must be an Integer for the unboxing cast.
        int openMode = Constants.OPEN_SESSION_WITH_PROFILE;
        if (data.containsKey(Constants.OPEN_SESSION_MODE))
            openMode = (int) data.get(Constants.OPEN_SESSION_MODE);


        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        ClientSingleton.toLog(getClass().getSimpleName(), "Open chat. Try to find session  = " + sessionInfo + " openMode=" + openMode);
        // A missing "tab" becomes -1, which means stay on the current tab.
        int tab = data.get("tab") == null ? -1 : (Integer) data.get("tab");
        // A session takes precedence over a contact; with neither present nothing is opened.
        if (sessionInfo != null) {
            openSession(sessionInfo, tab, openMode);
        } else if (data.get("contactInfo") != null) {
            openSession((ContactInfo) data.get("contactInfo"), tab, openMode);
        }
    }

    private void open(int tab) {
        // The selected cell is cleared before a possible tab change and set again afterwards. The
        // tab change itself is queued with runLater, so it runs after this method returns.
        setSelectedSessionCell(false);
        ClientSingleton.toLog(getClass().getSimpleName(), "onOpenSession tab=" + tab + " currentTab=" + currentTab);
        // Rebuilds the tab menu only for a real tab that differs from the current one.
        if (tab != -1 && currentTab != tab) {
            ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(tab));
        }
        setSelectedSessionCell(true);
        ClientSingleton.getInstance().showWindow();
        getCallNotificationPane().setShowing(null, false);
        removeLoadingPane();
    }

    private <T> void openSession(T value, int tab, int openMode) {
        // In video view mode (1), opening a chat is postponed until the view switches back to list
        // mode.
        boolean withResize = currentViewMode.get() == 1;
        // value must be non-null because getClass() is called on it.
        ClientSingleton.toLog(getClass().getSimpleName(), "openSession value=" + value + " clazz=" + value.getClass() + " withResize=" + withResize);
        SessionInfo sessionInfo = null;
        if (value instanceof SessionInfo) {
            sessionInfo = (SessionInfo) value;
            setSelectedItemId(sessionInfo);

            if (tabSessionsController != null) tabSessionsController.updateHandler(sessionInfo, 1);
            if (tabCallsController != null) tabCallsController.updateHandler(sessionInfo);
        } else {
            ContactInfo contactInfo = (ContactInfo) value;
            ClientSingleton.toLog(getClass().getSimpleName(), "openSession contactInfo=" + contactInfo);
            // Looks up a session held by ClientSingleton first and asks the connector only if none
            // is found.
            sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
            if (sessionInfo == null) {
                sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSession(contactInfo);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "openSession sessionInfo=" + sessionInfo +
                    " ClientSingleton.getInstance().getUserID(contactInfo)=" + ClientSingleton.getInstance().getUserID(contactInfo) +
                    " contactInfo.getId()=" + contactInfo.getId());
            if (sessionInfo != null) {
                // A session without an id is selected by the contact's user id instead.
                setSelectedItemId(sessionInfo.getSessionId() == null ? ClientSingleton.getInstance().getUserID(contactInfo) : sessionInfo.getSessionId());
            } else {
                // With no session for the contact, the chat view is closed and the tab switch is
                // skipped. The contact's user id is still selected.
                tab = -1;
                setSelectedItemId(ClientSingleton.getInstance().getUserID(contactInfo));
                closeChatView();
            }
        }
        if (sessionInfo != null) {
            if (!withResize) {
                openChatSession(sessionInfo, openMode, true);
            } else {
                // leave the video view first; the session is opened once the mode switches
                sessionWaitingForAction = new SessionWaitingForAction(sessionInfo, openMode);
                currentViewMode.set(0);
            }
        }
        if (tab != -1) open(tab);
    }

    private void viewToFront() {
        ClientSingleton.getInstance().showWindow();
    }

    /**
     * Clears the selection first so the refreshed list does not point at the removed session.
     */
    @Override
    public void sessionRemoved() {
        clearSelection();
        updateSessionsLists();
    }

    private void updateSessionsLists() {
        if (currentTab == 3) {
            if (tabSessionsController != null) tabSessionsController.updateList();
        } else if (currentTab == 4) {
            // Unlike the sessions branch, this relies on tabCallsController already being set when
            // tab 4 is current.
            tabCallsController.updateList();
        }
    }


    private void updateSessionsTabs(SessionInfo sessionInfo) {
        if (sessionInfo == null)
            return;

        if (tabSessionsController != null)
            tabSessionsController.updateHandler(sessionInfo, 1);

        if (tabCallsController != null)
            tabCallsController.updateHandler(sessionInfo);
    }

    /**
     * Only the sessionInfo lookup checks data for null. Every other branch reads data directly, so
     * callers must pass a map. Actions not matched earlier but carrying "messageInfo" are handled
     * as incoming messages by the last branch.
     */
    private void onAction(String action, Map<String, Object> data) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onAction action=" + action + " data=" + data);
        SessionInfo sessionInfo = null;

        if (data != null)
            sessionInfo = (SessionInfo) data.get("sessionInfo");

        if (action.equals(Constants.PHONE_DEVICE_ADDED)) {
            String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
            Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                    deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true,
                    "notification/device_connected.png", 0);

        } else if (action.equals(Constants.PHONE_DEVICE_REMOVED)) {
            String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
            Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu5"),
                    deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true,
                    "notification/device_disconnected.png", 1);

        } else if (action.equals(Constants.ASSISTANT_STATE_DIALING)) {
            addAssistantLine(false);
        } else if (action.equals(Constants.ASSISTANT_STATE_CONNECTED)) {
            assistantStateChanged("assistant_state_connected");
        } else if (action.equals(Constants.ASSISTANT_HIDE_NITIFICATION)) {
            Notification.getInstance(this).closeNotification();
        } else if (action.equals(Constants.ASSISTANT_STATE_NO_ANSWERED)) {
            removeAssistantLine();
            assistantStateChanged("assistant_state_no_answered");
        } else if (action.equals(Constants.ASSISTANT_STATE_EXCEPTION)) {
            removeAssistantLine();
            assistantStateChanged("assistant_state_exception");
        } else if (action.equals(Constants.ASSISTANT_STATUS_UNREGISTERED) || action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
            String deviceInfo = (String) data.get(Constants.DEVICE_INFO);
            // Long device names are cut for the notification: a 45-character name becomes its
            // first 30 characters plus "...", 33 in total.
            if (deviceInfo != null && deviceInfo.length() > 30) deviceInfo = deviceInfo.substring(0, 30) + "...";
            if (action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
                Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                        deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true,
                        "notification/phone_connected.png");
            } else {
                Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                        deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true,
                        "notification/phone_disconnected.png");
                // Only on unregistration is the menu tab icon reset from the current client state.
                String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
                fx_imgTabMenu.setImagePath(imagePath);
            }
            if (tabTabMenuController != null) tabTabMenuController.setAssistanceDeviceState();


        } else if (action.equals(Constants.SHARE_DESKTOP)) {
            ClientSingleton.getInstance().setIconified(true);
            getCallNotificationPane().setShowing(null, false);
            showShareDesktopPane();

        } else if (action.equals(Constants.OPEN_SESSION)) {
            openSession(data);

        } else if (action.equals(Constants.OPEN_PROFILE_EDITOR)) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
                if (sessionInfo == null) {
                    sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSession(contactInfo);
                }
                // In video mode the view is switched first and the editor opens 500 ms later on
                // the GUI thread. si copies sessionInfo because the lambda needs an effectively
                // final variable.
                if (currentViewMode.get() == 1) {
                    switchViewMode();
                    SessionInfo si = sessionInfo;
                    TimerExecutor.getInstance().setMyAction(() -> {
                        openChatSession(si, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true);
                    }).startWithDelayInGUIThread(500);
                } else {
                    openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR, true);
                }
            }
        } else if (action.equals(Constants.DISMISS_SHARE_DESKTOP)) {
            // While the pane shows a desktop, only desktop sharing is stopped. Otherwise the pane
            // is hidden and, 300 ms later, the window is raised only if a line is still active at
            // that time.
            if (isShareDesktopPaneShowing()) {
                getVideoProcessor().setShowingDesktop(false);
            } else {
                hideShareDesktopPane();

                LineInfo lineInfo = AudioCaller.getActiveLine();
                if (lineInfo != null) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        if (AudioCaller.getActiveLine() != null)
                            ClientSingleton.getInstance().showWindow();
                    }).startWithDelayInGUIThread(300);
                }
            }
        } else if (action.equals(Constants.RESIZE_TABS_PANE)) {
            // A max width of 300 means the tabs pane is expanded. It stays expanded in full video
            // screen mode.
            if (fx_spProfileListTab.getMaxWidth() == 300) {
                if (!ClientSingleton.getInstance().isFullVideoScreenMode())
                    hideTabsPane();
            } else {
                showTabsPane();
            }
        } else if (action.equals(Constants.OPEN_CALL_DETAILS)) {
            MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
            openCallDetail(messageInfo);

        } else if (action.equals(Constants.OPEN_CALL_ACTIVITY)) {
            LineInfo lineInfo = (LineInfo) data.get("lineInfo");
            openCallDetail(lineInfo);
        } else if (action.equals(Constants.START_VIDEO)) {
            LineInfo lineInfo = (LineInfo) data.get("lineInfo");
            if (lineInfo != null) {
                ClientSingleton.getInstance().setMyVideoEnabledFlag(lineInfo, true);

                // Video starts from list mode. The divider moves to the end when the line belongs
                // to the open chat, and to the start otherwise.
                if (currentViewMode.get() == 1) {
                    switchViewMode();
                }
                if (fx_ChatSplit.isVisible()) {
                    SessionInfo sessionInfo1 = ClientSingleton.getInstance().getSessionInfo(lineInfo);
                    if (sessionInfo1 != null) {
                        if (chatPaneController.equalsCurrentSessionInfo(sessionInfo1))
                            myChatVideoSplitPaneSlider.moveDividerToEndPosition();
                        else
                            myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                    }
                }

                if (videoPaneController != null)
                    videoPaneController.setLineInfo(lineInfo);

                // When the window lacks focus, the video is also shown in the call notification
                // pane.
                if (!ClientSingleton.getInstance().isFocused()) {
                    getCallNotificationPane().addVideoPane(lineInfo);
                }
                // startVideo runs on its own thread so the connector call does not block the
                // caller; with no connector nothing is started.
                new Thread(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::startVideo)).start();

                if (!getVideoProcessor().isCapturing())
                    getVideoProcessor().setCapturing(true);
            }
        } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
            LineInfo lineInfo = (LineInfo) data.get("lineInfo");
            getCallNotificationPane().onRecordCall(lineInfo, (Boolean) data.get("isRecording"));
            // Panes are matched by LineInfo hashCode and only the first match is updated. lineInfo
            // must be non-null.
            ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> {
                if (lineInfoPane.getLineInfo() != null && lineInfo.hashCode() == lineInfoPane.getLineInfo().hashCode())
                    return true;
                return false;
            }).findAny().ifPresent(LineInfoPane::onRecordCall);
        } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
            getCallNotificationPane().onMute();
            ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> {
                // Mute applies to every pane whose line is in one of these states, not only the
                // active line.
                if (lineInfoPane.getLineInfo() != null &&
                        (lineInfoPane.getLineInfo().getState() == 3 ||
                                lineInfoPane.getLineInfo().getState() == 5 ||
                                lineInfoPane.getLineInfo().getState() == 4 ||
                                lineInfoPane.getLineInfo().getState() == 10 ||
                                lineInfoPane.getLineInfo().getState() == 16
                        )) {
                    return true;
                }
                return false;
            }).forEach(LineInfoPane::onMute);
            if (shareDesktopPane != null)
                shareDesktopPane.onMute();
            ClientSingleton.getInstance().setUsbMute();
        } else if (action.equals(Constants.OPEN_PROFILE)) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            // A contact opens the profile viewer. Otherwise only a group session opens a viewer,
            // and any other case does nothing.
            if (contactInfo != null) {
                openProfileViewer(contactInfo);
            } else if (sessionInfo != null && sessionInfo.isGroup())
                openGroupViewer(sessionInfo);
        } else if (action.equals(Constants.DO_NOT_DISTURB_)) {
            // Both do-not-disturb actions toggle mute the same way and need a session.
            if (tabSessionsController != null && sessionInfo != null) tabSessionsController.setMute(sessionInfo);
        } else if (action.equals(Constants.DO_NOT_DISTURB)) {
            if (tabSessionsController != null && sessionInfo != null) tabSessionsController.setMute(sessionInfo);
        } else if (data.containsKey("messageInfo")) {
            MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
            // Messages of type 14 never notify. Only statuses 1 and 12 are handled.
            if (messageInfo.getType() != 14 &&
                    (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {

                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(mSessionInfo -> {
                            // A session that needs notification shows one unless its "nodisturb"
                            // property is true; a missing property counts as false. Other sessions
                            // are marked read at once and their entry is refreshed.
                            if (needNotification(mSessionInfo)) {
                                boolean noDisturb = mSessionInfo.getProperty("nodisturb") != null &&
                                        (Boolean) mSessionInfo.getProperty("nodisturb");
                                if (!noDisturb)
                                    Notification.getInstance(this).addNotification(messageInfo);
                            } else {
                                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                    clientConnector.sendRead(mSessionInfo);
                                    if (tabSessionsController != null)
                                        tabSessionsController.updateHandler(mSessionInfo, 1);
                                });
                            }
                        }

                );

            }
        }
    }

    /**
     * Created lazily on first use and reused afterwards; every call is logged.
     */
    private CallNotificationPane getCallNotificationPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "getCallNotificationPane=" + callNotificationPane);
        if (callNotificationPane == null) {
            callNotificationPane = new CallNotificationPane(getVideoProcessor(), this);
            callNotificationPane.setCheckNewMessagesNotification(this);
        }
        return callNotificationPane;
    }

    /**
     * Messages for the open chat are shown and marked read. Messages for other sessions only
     * trigger the new-message check. The sessions list is refreshed in both cases.
     */
    public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo) {
        if (chatPaneController != null) {
            if (chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
                chatPaneController.messagesLoaded(list);
                sendRead();
            } else
                checkNewMessages();
        }
        if (tabSessionsController != null)
            tabSessionsController.updateList();
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            // Removing a type 14 message refreshes the chat state instead of deleting a message
            // row.
            if (messageInfo.getType() == 14) {
                chatPaneController.setState();
            } else {
                chatPaneController.onMessageRemoved(sessionInfo, messageInfo);
            }
        }
        // Runs even when the removal concerns another session, so unread counts stay current.
        checkNewMessages();
        if (currentTab == 3) {
            // Unlike updateSessionsLists, neither tab controller is null-checked here.
            tabSessionsController.updateList();
        } else if (currentTab == 4) {
            tabCallsController.updateList();
        }
    }

    /**
     * Every update is forwarded regardless of session; matching is left to the chat pane.
     */
    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null) {
            chatPaneController.onMessageUpdated(sessionInfo, messageInfo);
        }
    }

}
