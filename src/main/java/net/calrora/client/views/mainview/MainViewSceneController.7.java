package net.calrora.client.views.mainview;

import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.callactivity.CallActivityViewController;
import net.calrora.client.views.calldetails.CallDetailsViewController;
import net.calrora.client.views.callhistory.HistoryViewerController;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Main window controller. It holds the tab controllers, the chat/video and profile split panes,
 * the active, parking and assistant line lists, and it answers the callbacks of the views it
 * opens.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController,
        ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener,
        ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    private int currentTab = 3;

    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private ChatPaneWithFlowListController chatPaneController;
    private VideoPaneController videoPaneController;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    /**
     * Starts as an empty list so addToParksLines can run before initParkLines has filled it.
     */
    private List<ParkingLinePane> parkLines = new ArrayList<>();
    private PublishSubject<Boolean> notificationObserver;
    /**
     * Starts at -1. openProfile() treats 1 as a state that only resets to 0.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    private GroupProfileViewController groupProfileViewController;

    @FXML
    public VBox fx_vbParksLines;
    @FXML
    public Label fx_lbParks;

    private ResourceBundle resources;
    public SplitPane fx_ChatSplit;
    public HBox fx_ProfilesView;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public HBox fx_hbChatPane;
    public VBox fx_vbAssistantLine;
    public ScrollPane fx_spActiveLines;

    /**
     * A notification is needed for a null session, when the client window is not focused, or when
     * no chat pane exists. With focus and an open chat, it is needed only when the current chat
     * matches none of the active lines' sessions.
     */
    private boolean needNotification(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return true;
        }
        boolean isSetShowing = false;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "needNotification sessionInfo=" + sessionInfo
                + " ClientSingleton.getInstance().isFocused() : " + ClientSingleton.getInstance().isFocused());

        if (!ClientSingleton.getInstance().isFocused()) {
            isSetShowing = true;
        } else if (chatPaneController != null) { // проверка на то есть ля текущий чат соответствующую линию
            // The lambda below cannot assign a local variable, so the match is kept in an
            // AtomicBoolean. Once it is set, later lines are not compared again.
            final AtomicBoolean atomicBoolean = new AtomicBoolean();
            ClientSingleton.getInstance().getLineInfoPanes().forEach(lineInfoPane -> {
                LineInfo lineInfo = lineInfoPane.getLineInfo();
                if (lineInfo != null) {
                    SessionInfo sessionInfo1 = lineInfo.getSessionInfo();
                    if (sessionInfo1 != null && !atomicBoolean.get() && chatPaneController.equalsCurrentSessionInfo(sessionInfo1)) {
                        atomicBoolean.set(true);
                    }
                }
            });
            ClientSingleton.toLog(this.getClass().getSimpleName(), "needNotification equalsCurrentSessionInfo=" + atomicBoolean.get());
            isSetShowing = !atomicBoolean.get();
        } else {
            isSetShowing =  true;
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "needNotification : " + isSetShowing);
        return isSetShowing;
    }

    public void addToActiveLines(LineInfoPane lineInfoPane) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addToActiveLines 1 lineInfo=" + lineInfoPane.getLineInfo()
                + " lines =  " + fx_vbActiveLines.getChildren().size());

        // Index 0 puts the newest line at the top. layout() then updates the scroll pane to the
        // changed content.
        addPaneToParent(fx_vbActiveLines, lineInfoPane, 0);
        fx_spActiveLines.layout();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addToActiveLines 2 lineInfo=" + lineInfoPane.getLineInfo()
                + " lines =  " + fx_vbActiveLines.getChildren().size());
    }

    private void initParkLines() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            parkLines = ClientSingleton.getInstance().getContactInfoStream()
                    .filter(ContactInfo::isSlot)
                    .map(ParkingLinePane::new)
                    .collect(Collectors.toList());
        });
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initParkLines parkLines=" + parkLines);
        addToParksLines();
    }

    public void contactInfoStateChanged(ContactInfo contactInfo) {
        // The update is passed through ClientSingleton.runLater instead of running on the caller's
        // thread.
        ClientSingleton.getInstance().runLater(() -> onStateChanged(contactInfo));
    }

    private void onStateChanged(ContactInfo contactInfo) {
        if (chatPaneController != null) {
            chatPaneController.contactStateChanged(contactInfo);
        }

        // A null contact still reaches the tab controllers below, but it does not refresh the park
        // lines.
        if (contactInfo != null) {
            addToParksLines();
        }

        if (tabAutorizedContactsController != null) {
            tabAutorizedContactsController.updateHandler(ClientSingleton.getInstance().getUserID(contactInfo));
        }

        if (tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.updateHandler(ClientSingleton.getInstance().getUserID(contactInfo));
        }

        if (tabSessionsController != null) {
            SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
            if (sessionInfo != null) {
                tabSessionsController.updateHandler(sessionInfo, 0);
            }
        }

        if (tabSpeedDialController != null) {
            tabSpeedDialController.updateSpeedDialHandler(contactInfo);
        }

        if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node child = fx_ProfilesView.getChildren().get(0);
            // Only a group profile that is already on screen is updated, and only while a chat
            // pane exists.
            if ("GroupProfileViewController".equals(child.getId())) {
                if (chatPaneController != null) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "onStateChanged chatPaneController.getCurrentSessionInfo() = " + chatPaneController.getCurrentSessionInfo());
                    groupProfileViewController.contactInfoStateChanged(contactInfo);
                }
            }
        }
    }

    private void addAssistantLine(boolean isConnected) {
        // The pane is created once and added to its parent only if not already there, so repeated
        // calls do not duplicate it.
        if(assistantLinePane == null){
            assistantLinePane = new AssistanceLinePane();
        }
        if (!fx_vbAssistantLine.getChildren().contains(assistantLinePane)) {
            addPaneToParent(fx_vbAssistantLine, assistantLinePane);
        }

        // While connecting, the title shows the SIP device and the call button is removed. Once
        // connected, the connected device is shown, or a generic "connected" text if there is
        // none.
        if (!isConnected) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getSIPDevice();
                assistantLinePane.setContactStateTitle(ClientSingleton.getInstance().getString("connecting_via") + " " + assistantSipDevice);
                assistantLinePane.removeCallButton();

            });

        } else {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                String assistantSipDevice = clientConnector.getConnectedDeviceInfo();
                String text = "";
                if (assistantSipDevice != null) {
                    text = ClientSingleton.getInstance().getString("connected_via") + " " + assistantSipDevice;
                } else {
                    text = ClientSingleton.getInstance().getString("call_detail_connected");
                }

                assistantLinePane.setContactStateTitle(text);
                assistantLinePane.addCallButton();
            });
        }
    }

    private void removeAssistantLine() {
        if(assistantLinePane != null) {
            fx_vbAssistantLine.getChildren().remove(assistantLinePane);
        }
    }

    public void addToParksLines() {
        // Rebuilds the whole list on every call, so a slot that leaves state 8 disappears.
        fx_vbParksLines.getChildren().clear();
        // only parking slots in state 8 are shown
        for (ParkingLinePane parkingLinePane : parkLines) {
            if (parkingLinePane.getState() == 8) {
                addPaneToParent(fx_vbParksLines, parkingLinePane);
            }
        }
        // The heading label goes at index 0 only when at least one slot is shown, so an empty park
        // list shows no heading.
        if (!fx_vbParksLines.getChildren().isEmpty() && !fx_vbParksLines.getChildren().contains(fx_lbParks)) {
            fx_vbParksLines.getChildren().add(0, fx_lbParks);
            fx_lbParks.setText(ClientSingleton.getInstance().getString("contacts_parking"));
        }
    }

    public void removeFromActiveLines(LineInfoPane lineInfoPane) {
        fx_vbActiveLines.getChildren().remove(lineInfoPane);
        fx_spActiveLines.layout();
    }

    public String getString(String name) {
        return resources.getString(name);
    }


    private void setClientStateInMenuTab() {
        setClientStateInMenuTab(ClientSingleton.getInstance().getCurrentClientState());
    }

    private void setClientStateInMenuTab(int state) {
        // The state is pushed only while the menu tab (index 0) is current. currentTab starts at
        // 3.
        if (tabTabMenuController != null && currentTab == 0) {
            tabTabMenuController.setClientState(state);
        }
    }

    @Override
    public boolean isNeedNotifyOnNewMessage(SessionInfo sessionInfo) {
        return needNotification(sessionInfo);
    }

    @Override
    public void checkNewMessages() {
        notificationObserver.onNext(true);
    }

    @Override
    public void invalidateCallsNewMessages() {
        checkNewMessages();
    }

    @Override
    public void invalidateSessionsNewMessages() {
        checkNewMessages();
    }

    private void setChatSimpleView(boolean mode) {
        // Turning simple mode off is skipped when it is already off, while turning it on is always
        // passed on. chatPaneController must not be null here.
        if (!mode && !chatPaneController.isSimpleViewMode()) {
            return;
        }
        chatPaneController.setSimpleViewMode(mode);
    }

    private void openGroupViewer(SessionInfo sessionInfo) {
        if(groupProfileViewController == null){
            groupProfileViewController = new GroupProfileViewController(resources, this);
        }
        Node node = groupProfileViewController.getNode(sessionInfo);
        if (fx_ProfilesView.getChildren().isEmpty()) {
            openProfileView(node);
        } else if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node child = fx_ProfilesView.getChildren().get(0);
            // Reopens only when the pane showing is not a group viewer, or is the group viewer for
            // this same session. A group viewer for another session is left as it is.
            if (!"GroupProfileViewController".equals(child.getId())
                    || sessionInfo.getSessionId().equals(groupProfileViewController.getSessionId())) {
                openProfileView(node);
            }
        } else {
            closeProfileView();
        }
    }

    private void openProfileViewer(ContactInfo contactInfo) {
        if (profileViewController == null) {
            profileViewController = new ProfileViewController(resources, this);
        }

        profileViewController.initProfileViewer(contactInfo);
        openProfileView(profileViewController.getNode());
    }


    private void openCallDetail(MessageInfo messageInfo) {
        CallDetailsViewController callDetailsViewController = new CallDetailsViewController(resources, messageInfo, this);
        openProfileView(callDetailsViewController.getNode());
    }

    private void openCallDetail(LineInfo lineInfo) {
        CallActivityViewController callActivityViewController = new CallActivityViewController(this, lineInfo);
        openProfileView(callActivityViewController.getNode());
    }

    private void openProfileView(Node node) {
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
        // The area holds a single view: the previous one is removed before the new one is added.
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, node);
        if (fx_ProfilesView.getMaxWidth() != 300.0) {
            fx_ProfilesView.setMaxWidth(300.0);
        }
        // The profile slider is created on the first opening.
        if (myProfileSplitPaneSlider == null) {
            initProfileSplitPane();
        }
        // The divider and info images are changed only when the profile pane is not already
        // visible. Otherwise only the content is swapped.
        if (!myProfileSplitPaneSlider.isAimContentVisible()) {

            // divider position as a fraction, so that the profile pane gets 300 px
            double rightPos = fx_hbChatPane.getWidth() != 0 ?
                    300.0 / fx_hbChatPane.getWidth() : 0.47;
            double leftPos = 1 - rightPos;

            myProfileSplitPaneSlider.moveDivider(true, leftPos, 300.0);

            if (videoPaneController != null && !videoPaneController.getCurrentInfoMode()) {
                videoPaneController.setInfoPaneImages(0);
            }
            if (chatPaneController != null) {
                chatPaneController.clearInfoPaneImages();
            }
        }
    }

    private void closeProfileView() {
        // Nothing to close if the profile pane was never opened.
        if (myProfileSplitPaneSlider == null) {
            return;
        }
        if (myProfileSplitPaneSlider.isAimContentVisible()) {
            myProfileSplitPaneSlider.moveDividerToEndPosition();
            if (videoPaneController != null) {
                videoPaneController.setInfoButtonImage(false);
            }
        }
        if (chatPaneController != null) {
            chatPaneController.setInfoPaneImages();
        }
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
    }

    @Override
    public void closePaneView() {
        closeProfileView();
    }

    @Override
    public void openChatView() {
        // Fraction that leaves the chat 350 px. For example, a 1400 px split gives rightPos 0.25
        // and leftPos 0.75. If the split has no width yet, 0.35 is used.
        double rightPos = fx_ChatSplit.getWidth() != 0 ?
                350.0 / fx_ChatSplit.getWidth() : 0.35;
        double leftPos = 1 - rightPos;
        myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350.0);
    }

    @Override
    public void closeChatView() {
        myChatVideoSplitPaneSlider.moveDividerToEndPosition();
    }

    public void openCallActivity(SessionInfo sessionInfo) {
        // Finds the active line whose session id equals this one, and does nothing if there is
        // none. sessionInfo.getSessionId() must not be null.
        Optional<LineInfoPane> optionalLineInfoPane = ClientSingleton.getInstance().getLineInfoPanes().stream()
                .filter(lineInfoPane -> lineInfoPane.getLineInfo() != null
                        && lineInfoPane.getLineInfo().getSessionInfo() != null
                        && lineInfoPane.getLineInfo().getSessionInfo().getSessionId() != null
                        && sessionInfo.getSessionId().equals(lineInfoPane.getLineInfo().getSessionInfo().getSessionId())
                )
                .findAny();

        optionalLineInfoPane.ifPresent(lineInfoPane -> openCallActivity(lineInfoPane.getLineInfo()));
    }

    @Override
    public void openCallActivity(LineInfo lineInfo) {
        // A line with no session opens nothing.
        if (lineInfo.getSessionInfo() != null) {
            CallActivityViewController callActivityViewController = new CallActivityViewController(this, lineInfo);
            Pane node = callActivityViewController.getNode();
            openProfileView(node);
            if (chatPaneController != null) {
                chatPaneController.setInfoPaneImages(2);
            }
        }
    }

    @Override
    public void openCallHistory(LineInfo lineInfo) {
        // A line with no session opens no history.
        if (lineInfo.getSessionInfo() != null) {
            openCallHistory(lineInfo.getSessionInfo());
        }
    }

    public void openCallHistory(SessionInfo sessionInfo) {
        Pane node = null;
        // A session with exactly one party that is not the user gets that contact's activity view.
        // Any other session, including one with no parties, gets the history view.
        if (sessionInfo.getParties().size() == 1 && !sessionInfo.getParties().get(0).isUser()) {
            ContactInfo contactInfo = sessionInfo.getParties().iterator().next();
            ActivityViewerController activityViewerController = new ActivityViewerController(this, contactInfo);
            node = activityViewerController.getNode();
        } else {
            HistoryViewerController historyViewerController = new HistoryViewerController(this, sessionInfo);
            node = historyViewerController.getNode();
            if (node != null) {
                node.setMinWidth(265.0);
                node.setMaxWidth(265.0);
                int elementCount = node.getChildren().size();
                // Fixed width of 265 px and 32 px of minimum height per child. For example, 5
                // children give a minimum height of 160.
                node.setMinHeight(elementCount * 32);
            }
        }
        if (node != null) {
            openProfileView(node);
            if (chatPaneController != null) {
                chatPaneController.setInfoPaneImages(1);
            }
        }
    }

    public void openProfile() {
        // Toggle: an empty profile area opens the profile of the selected item, and a filled one
        // is closed.
        if (fx_ProfilesView.getChildren().isEmpty()) {
            getSelectedItemId()
                    .flatMap(id -> ClientSingleton.getInstance().getSessionInfo(id))
                    .ifPresent(sessionInfo -> {
                        // With view mode 1, this call only resets the mode to 0 and opens nothing.
                        if (currentViewMode.get() == 1) {
                            currentViewMode.set(0);
                        } else {
                            openProfile(sessionInfo);
                        }
                    });
        } else {
            closeProfileView();
        }
    }

    @Override
    public void openProfile(SessionInfo sessionInfo) {
        // A null session is ignored. Groups get the group viewer, and other sessions get the
        // profile of their contact, if one is found.
        if (sessionInfo == null) {
            return;
        }
        if (sessionInfo.isGroup()) {
            openGroupViewer(sessionInfo);
        } else {
            Optional<ContactInfo> oContactInfo =
                    ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);

            oContactInfo.ifPresent(this::openProfileViewer);
        }
    }

    @Override
    public void dividerOpened(String id) {
        // "chatVideoSplit" is the chat/video divider. Any other id is handled as the profile
        // divider.
        if ("chatVideoSplit".equals(id)) {
            // With the divider back at its start position, the chat leaves simple view mode.
            if (myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                setChatSimpleView(false);
            }
            if (fx_ProfilesView.getChildren().isEmpty()) {
                chatPaneController.setInfoButtonImage();
            }
        } else {
            if (videoPaneController != null && videoPaneController.isChatOpened()) {

                // Same 350 px sizing as openChatView. When the profile divider moves and the video
                // pane still has its chat open, the chat split is set back to its open width.
                double rightPos = fx_ChatSplit.getWidth() != 0 ?
                        350.0 / fx_ChatSplit.getWidth() : 0.35;
                double leftPos = 1 - rightPos;
                myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350.0);
            }
        }
    }

    @Override
    public void dividerClosed(String id) {
        if ("chatVideoSplit".equals(id)) {
            // Closing the chat split puts the chat into simple view mode.
            setChatSimpleView(true);
            if (chatPaneController != null) {
                chatPaneController.removeFromOldMessages();
            }
        } else {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            // When the profile divider closes while own video is on for the active line and the
            // video pane has no chat open, the chat split is collapsed too.
            if (myChatVideoSplitPaneSlider != null && lineInfo != null
                    && ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)
                    && videoPaneController != null && !videoPaneController.isChatOpened()) {
                myChatVideoSplitPaneSlider.moveDividerToEndPosition();
            }
            if (chatPaneController != null) {
                chatPaneController.setInfoButtonImage();
            }
            // Dropping the profile content makes the next openProfile() call open rather than
            // close.
            fx_ProfilesView.getChildren().clear();
        }
    }

    @Override
    public void onCloseViewer() {
        closeProfileView();
    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo) {
        // The tab names are updated first, then the profile is opened again, in the GUI thread
        // after a 100 ms delay.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (tabSessionsController != null) {
                tabSessionsController.setNewName(contactInfo);
            }
            if (tabCallsController != null) {
                tabCallsController.setNewName(contactInfo);
            }

            openProfileViewer(contactInfo);
        }).startWithDelayInGUIThread(100);
    }

    @Override
    public void createProfileEditor(ContactInfo contactInfo) {
        // The editor is opened through runLater, not on the caller's thread.
        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(contactInfo));
    }

}
