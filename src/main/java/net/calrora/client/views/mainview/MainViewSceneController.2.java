package net.calrora.client.views.mainview;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller for the main window. It switches between a full layout with chat, video and profile
 * split panes and a compact layout without them, and keeps the active, parked and assistant line
 * panes in step.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer,
        INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;

    public VBox fx_vbAssistantLine;
    public ScrollPane fx_spActiveLines;

    private int currentTab = 3;
    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;

    private ChatPaneWithFlowListController chatPaneController;
    private VideoPaneController videoPaneController;
    private VideoProcessor videoProcessor;
    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;

    private double TEXT_EMBLEM_WIDTH = 0.0;
    private ShareDesktopPane shareDesktopPane;
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private SessionWaitingForAction sessionWaitingForAction;

    private ImageButton fx_SwitchView;

    @FXML
    public ImageView fx_imgTextLogo;

    @FXML
    public VBox fx_vbParksLines;

    private ResourceBundle resources;

    public SplitPane fx_ChatSplit;
    public SplitPane fx_ChatWithProfileSplit;
    public HBox fx_ProfilesView;

    @FXML
    public VBox fx_vbActiveLines;

    @FXML
    public AnchorPane fx_vbLists;

    @FXML
    public HBox fx_hbChatPane;

    public StackPane fx_spWithWebView;

    public HBox fx_hbTopLogo;

    private void initActiveLinePanes() {
        final int MAX_ACTIVE_LINES_PANE_HEIGHT = 280;

        // The scroll pane takes its width limits from the lists pane. The inner boxes are 5 px
        // narrower, so a 300 px minimum gives them 295 px.
        fx_spActiveLines.minWidthProperty().bind(fx_vbLists.minWidthProperty());
        fx_spActiveLines.maxWidthProperty().bind(fx_vbLists.maxWidthProperty());

        fx_vbActiveLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbActiveLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        fx_vbParksLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbParksLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        fx_vbParksLines.getChildren().addListener((ListChangeListener<Node>) c -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        });

        fx_vbAssistantLine.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbAssistantLine.maxWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));

        fx_spActiveLines.setMaxHeight(MAX_ACTIVE_LINES_PANE_HEIGHT);
        fx_spActiveLines.setMinHeight(0);

        // Both heights are set before these bindings on purpose; once bound, the scroll pane
        // follows the active lines' height exactly, and calling setMinHeight or setMaxHeight on it
        // afterwards would throw, since JavaFX refuses to set a bound property.
        fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
        fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());

        Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spActiveLines);
        // The vertical bar is never shown, since the pane height is bound to its content below.
        fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        fx_vbActiveLines.heightProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initActiveLinePanes$12(observable, oldValue, newValue));

        // The assistant line and the active lines never show together. Any active line removes it.
        // When the last one goes, it comes back only if the client state is 8 and a connected
        // device is reported.
        fx_vbActiveLines.getChildren().addListener((ListChangeListener<Node>) list -> {
            if (!fx_vbActiveLines.getChildren().isEmpty()) {
                removeAssistantLine();
            } else {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    if (ClientSingleton.getInstance().getCurrentClientState() == 8 && clientConnector.getConnectedDeviceInfo() != null) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "CLIENT_STATE_CHANGED getConnectedDeviceInfo=" + clientConnector.getConnectedDeviceInfo());
                        addAssistantLine(true);
                    }
                });
            }
        });

    }

    public void switchViewMode() {
        // Toggles between 1 and 0. From the initial -1 the first call gives 1, because anything
        // other than 1 maps to 1.
        int mode = currentViewMode.get() == 1 ? 0 : 1;
        currentViewMode.set(mode);
    }


    private void createChatPane() {
        // Mode 0 shows view_half.png. Any other value, including the initial -1, shows
        // view_full.png.
        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ? "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_off");
        // Restores the logo width only when one was recorded (non-zero) and it differs from the
        // current one.
        if (TEXT_EMBLEM_WIDTH != 0 && fx_imgTextLogo.getFitWidth() != TEXT_EMBLEM_WIDTH) {
            fx_imgTextLogo.setFitWidth(TEXT_EMBLEM_WIDTH);
        }

        initChatVideoSplitPane();
        initProfileSplitPane();

        fx_spWithWebView.prefHeightProperty().bind(ClientSingleton.getInstance().getParentWindow().heightProperty());
        fx_hbChatPane.prefHeightProperty().bind(fx_spWithWebView.heightProperty());

        fx_ChatSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        fx_ChatSplit.prefHeightProperty().bind(fx_hbChatPane.heightProperty());

        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(100);
        } else {
            fx_WinTopButtonsPane.setMinWidth(170);
        }
        ClientSingleton.getInstance().setMinWidth(0);

        fx_hbTopLogo.setAlignment(Pos.CENTER);

        LineInfo lineInfo = AudioCaller.getActiveLine();

        // A pending session wins over the active line's session. It is cleared after use so it is
        // opened only once.
        if (sessionWaitingForAction != null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart waitingSessionInfo " + sessionWaitingForAction);
            setSelectedSessionCell(true, sessionWaitingForAction.getSessionInfo(), sessionWaitingForAction.getAction());
            sessionWaitingForAction = null;
        } else if (lineInfo != null && lineInfo.getSessionInfo() != null) {
            setSelectedSessionCell(true, lineInfo.getSessionInfo(), Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }

    private void removeChatPane() {
        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ? "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_on");
        // Caps the logo at 130 only when the recorded width is wider; narrower logos keep their
        // width.
        if (TEXT_EMBLEM_WIDTH > 130) {
            fx_imgTextLogo.setFitWidth(130);
        }

        removeLoadingPane();
        removeWebView();
        closeProfileView();
        clearSelection();
        fx_spWithWebView.prefHeightProperty().unbind();

        fx_hbChatPane.prefHeightProperty().unbind();

        // fx_ChatSplit may still be null here, because initSplitPanes creates it lazily.
        if (fx_ChatSplit != null) {
            fx_ChatSplit.prefWidthProperty().unbind();
            fx_ChatSplit.prefHeightProperty().unbind();
        }

        TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            tabBaseView.clearSelection();
        }

        if (chatPaneController != null) {
            chatPaneController.clearChatList();
        }


        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setPrefWidth(10);
        } else {
            fx_WinTopButtonsPane.setPrefWidth(10);
        }

        ClientSingleton.getInstance().setMinWidth(1);
        // Both init methods return early once done, so calling them here only builds the panes if
        // compact mode comes first.
        initChatVideoSplitPane();
        initProfileSplitPane();

        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MacTopButtonsPane.setMinWidth(100);
            fx_hbTopLogo.setAlignment(Pos.CENTER_RIGHT);
        } else {
            fx_WinTopButtonsPane.setMinWidth(150);
            fx_hbTopLogo.setAlignment(Pos.CENTER_LEFT);
        }

    }


    public void setCurrentTab() {
        initImagesAndCreateMenu(currentTab);
        initParkLines();
        checkNewMessages();
        shareDesktopPane = new ShareDesktopPane();
    }

    public boolean isShareDesktopPaneShowing(){
        return getVideoProcessor().isDesktopShowing();
    }

    /**
     * When no pane exists yet, one is created but left hidden, so later show calls have an
     * instance to use.
     */
    private void hideShareDesktopPane() {
        if (shareDesktopPane == null) {
            shareDesktopPane = new ShareDesktopPane();
        } else if (shareDesktopPane.isShowing()) {
            shareDesktopPane.hide();
        }
    }

    private void showShareDesktopPane() {
        if (shareDesktopPane == null) {
            shareDesktopPane = new ShareDesktopPane();
        }
        shareDesktopPane.show();
    }

    public SessionInfo getLastVisibleSession() {
        // A holder is needed because the lambda below cannot assign a local variable. The result
        // is null without a connector, without a stored session id, or with an empty id.
        AtomicReference<SessionInfo> sessionInfo = new AtomicReference<>();

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) " + clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));

            if (clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION) != null) {
                String sessionId = clientConnector.getProperty(Constants.LAST_VISIBLE_SESSION).toString();

                ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart sessionId " + sessionId);
                if (!sessionId.isEmpty()) {
                    sessionInfo.set(clientConnector.getSessionInfo(sessionId));
                }
            }

        });
        // With no session found, the loading pane is taken down after 1000 ms. When a session is
        // found, nothing here removes it.
        if (sessionInfo.get() == null) {
            TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(1000);
        }
        return sessionInfo.get();

    }

    /**
     * Runs 100 ms later on the GUI thread. With mode true, selection is first cleared in every
     * tab, then the new id is set and selection turned back on, so the old item is released before
     * the new one is marked. A null session only sets the selection flag and removes the loading
     * pane.
     */
    private void setSelectedSessionCell(boolean mode, SessionInfo sessionInfo, int openMode) {
        TimerExecutor.getInstance().setMyAction(() -> {
            if (sessionInfo != null) {
                if (mode) {
                    setSelectedSessionCell(false);
                }

                String id = sessionInfo.getSessionId();
                setSelectedItemId(id);
            }
            setSelectedSessionCell(mode);

            if (sessionInfo != null) {
                openChatSession(sessionInfo, openMode, true);
            }
            ClientSingleton.getInstance().removeLoadingPane();


        }).startWithDelayInGUIThread(100);
    }

    /**
     * Each tab controller may not exist yet, so each one is checked for null.
     */
    private void setSelectedSessionCell(boolean mode) {
        if (tabAutorizedContactsController != null) {
            tabAutorizedContactsController.setTabSelectedItem(mode);
        }
        if (tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.setTabSelectedItem(mode);
        }
        if (tabSessionsController != null) {
            tabSessionsController.setTabSelectedItem(mode);
        }
        if (tabCallsController != null) {
            tabCallsController.setTabSelectedItem(mode);
        }
    }

    /**
     * Returns early once built, so the split panes are created only once.
     */
    private void initSplitPanes() {
        if (fx_ChatWithProfileSplit != null) {
            return;
        }
        fx_ChatWithProfileSplit = new SplitPane();
        HBox.setHgrow(fx_ChatWithProfileSplit, Priority.ALWAYS);
        VBox.setVgrow(fx_ChatWithProfileSplit, Priority.ALWAYS);

        fx_ChatSplit = new SplitPane();
        HBox.setHgrow(fx_ChatSplit, Priority.ALWAYS);
        VBox.setVgrow(fx_ChatSplit, Priority.ALWAYS);

        fx_ProfilesView = new HBox();
        fx_ProfilesView.setMaxWidth(0);
        fx_ProfilesView.setPadding(new Insets(0, 0, 0, 5));
        // An empty profile view gets max width 0 and takes no room in the split. Once it has
        // children, 50000 lets it grow to whatever the divider allows.
        fx_ProfilesView.getChildren().addListener((ListChangeListener<Node>) change -> {
            if (fx_ProfilesView.getChildren().isEmpty()) {
                fx_ProfilesView.setMaxWidth(0);
            } else {
                fx_ProfilesView.setMaxWidth(50000);
            }
        });
        ClientSingleton.getInstance().setBackground(fx_ProfilesView, "chat/chat_background.png");

        fx_ChatWithProfileSplit.getItems().addAll(fx_ChatSplit, fx_ProfilesView);
        fx_ChatWithProfileSplit.setPadding(new Insets(10, 10, 10, 10));

    }

    /**
     * Returns early once the slider exists, so the size listeners are added only once.
     */
    private void initProfileSplitPane() {
        if (myProfileSplitPaneSlider != null) {
            return;
        }
        myProfileSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatWithProfileSplit, 0, MySplitPaneDividerSlider.Direction.RIGHT, this);
        myProfileSplitPaneSlider.setId("profileSplit");
        fx_hbChatPane.heightProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initProfileSplitPane$18(observable, oldValue, newValue));

        fx_hbChatPane.widthProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initProfileSplitPane$19(observable, oldValue, newValue));

        myProfileSplitPaneSlider.moveDividerToEndPosition();

    }

    /**
     * Created on first use, so the video pane controller and isShareDesktopPaneShowing share one
     * instance.
     */
    public VideoProcessor getVideoProcessor() {
        if (videoProcessor == null) {
            videoProcessor = new VideoProcessor();
        }
        return videoProcessor;
    }

    /**
     * Returns early once the chat controller exists. If the chat FXML fails to load, the
     * controller stays null and this method runs in full on the next call.
     */
    private void initChatVideoSplitPane() {
        if (chatPaneController != null) {
            return;
        }

        ClientSingleton.getInstance().setBackgroundInCenter(fx_spWithWebView, "ic_welcome_picture.png");

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_0");
        initSplitPanes();
        // The bundle is passed so %keys in the FXML resolve against the same resources as this
        // view.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chat/chatpanewithlist.fxml"));
        loader.setResources(resources);
        try {
            hbChatList = loader.load();
            hbChatList.setId("hbChatList");
            chatPaneController = loader.getController();
            chatPaneController.addRingtoneMuteState(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        loader = new FXMLLoader(getClass().getResource("/fxml/videopanewithchat/videochatpane.fxml"));
        loader.setResources(resources);
        try {
            hbCallList = loader.load();
            hbCallList.setId("hbCallList");
            videoPaneController = loader.getController();
            videoPaneController.setVideoProcessor(getVideoProcessor());
            getCallNotificationPane().setCheckNewMessagesNotification(this);
            hbCallList.prefHeightProperty().bind(fx_ChatSplit.heightProperty());
        } catch (IOException e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_1");


        // The panes are added only when both loaded, the call list first and the chat list second.
        if (hbChatList != null && hbCallList != null) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }
        // The chat split starts hidden.
        fx_ChatSplit.setVisible(false);
        myChatVideoSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatSplit, 0, MySplitPaneDividerSlider.Direction.RIGHT, this);
        myChatVideoSplitPaneSlider.setId("chatVideoSplit");
        myChatVideoSplitPaneSlider.initDividerOnStartPosition();
        fx_hbChatPane.heightProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initChatVideoSplitPane$20(observable, oldValue, newValue));
        fx_hbChatPane.widthProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initChatVideoSplitPane$21(observable, oldValue, newValue));

        videoPaneController.setIvcScreenController(this);
        videoPaneController.setLineInfo(AudioCaller.getActiveLine());
        if ((videoPaneController != null) && (chatPaneController != null) && (chatPaneController.getSessionInfo() != null)) {
            videoPaneController.setSessionInfo(chatPaneController.getSessionInfo());
        }
        if (chatPaneController != null) {
            chatPaneController.setIvcScreenController(this);
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_10");
    }

    /**
     * Opens the session with the default Constants.OPEN_SESSION_WITH_PROFILE mode.
     */
    private void openChatSession(SessionInfo sessionInfo, boolean isMoveOnTop) {
        openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE, isMoveOnTop);
    }

}
