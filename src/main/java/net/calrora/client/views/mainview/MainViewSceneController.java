/*
 * Drives the client's main window. initialize builds the title buttons, tab strip, search field
 * and line boxes, then restores the saved tab and view mode from connector properties. Events
 * arrive through onNotifiedMessage, for the actions registered in initObservable, and through
 * callbacks such as onMessageReceived and setLineViewState. Setting currentViewMode runs
 * applyViewMode on the FX thread, which builds the chat/video and profile split panes for mode 0
 * or tears the selection down for mode 1, while initImagesAndCreateMenu fills the list column for
 * currentTab. Search text and new-message badges each pass through a debounced RxJava stream.
 */
package net.calrora.client.views.mainview;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingNode;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import javafx.util.Pair;
import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.callactivity.CallActivityViewController;
import net.calrora.client.views.calldetails.CallDetailsViewController;
import net.calrora.client.views.callhistory.HistoryViewerController;
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.AssistanceLinePane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.audiocontrolls.ParkingLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.speeddial.AddToSpeedDial;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import org.json.smile.JSONException;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Main window controller. It holds the tab controllers, the chat/video and profile split panes,
 * the active, parking and assistant line lists, and it answers the callbacks of the views it
 * opens.
 * Controller for the main window. It switches between a full layout with chat, video and profile
 * split panes and a compact layout without them, and keeps the active, parked and assistant line
 * panes in step.
 * Main window controller that routes client actions to the session, calls and menu tabs, the chat
 * pane and the video pane. It also switches between list view mode and video view mode.
 * Main view controller that reacts to session, message and line events. Work that must touch the
 * scene is posted through runLater or TimerExecutor, because these callbacks may arrive off the
 * GUI thread.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    /**
     * Pairs a session with an action code. The only constructor sets both fields, so the -1 and
     * null defaults are never seen through it.
     * Pairs a session with the open mode it should be opened with. The action field holds an open
     * mode such as OPEN_SESSION_WITH_PROFILE, not a tab.
     * Pairs a session with an integer action code.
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

        /**
         * Used in log lines, for example when createChatPane consumes a waiting session, so both
         * fields appear in the client log.
         */
        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + sessionInfo +
                    ", action=" + action +
                    '}';
        }
    }
    public StackPane fx_MainStackPane;
    /**
     * Holds every pane added by addLoadingPane. removeLoadingPane detaches it from
     * fx_MainStackPane and empties it, so several stacked loading panes are all cleared by one
     * removal.
     */
    public HBox fx_progressBarPane;
    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;
    public StackPane fx_BackgroundStackPane;
    public HBox fx_hbTitle;
    public VBox fx_vbAssistantLine;

    @FXML
    public VBox fx_vbListTab;
    /**
     * Its height follows fx_vbActiveLines until that box grows past 280 px.
     * onActiveLineHeightChanged then pins it at 280 px and turns on the vertical scroll bar.
     */
    public ScrollPane fx_spActiveLines;

    /**
     * Tab used when the saved settings hold no last visible tab.
     * The sessions tab (3) is the initial tab.
     * Tab numbers used throughout: 1 authorized contacts, 2 not-authorized contacts, 3 sessions, 4
     * calls, 5 speed dial. The view starts on sessions.
     * Starts at 3, which updateSessionsLists treats as the sessions list; 4 selects the calls
     * list.
     * Tab numbers 0 to 6 are used in this class, and the sessions list (3) is the starting tab,
     * which invalidate() rebuilds with addSessionsList().
     */
    private int currentTab = 3;

    /**
     * Each tab controller is created lazily by its add...List method the first time its tab is
     * shown. invalidate sets the current one to null and builds a fresh one, so every other use
     * checks for null first.
     */
    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private VBox vbInputCallPane;

    /**
     * Null until initChatVideoSplitPane loads the chat FXML. invalidate sets it back to null and
     * reloads it. initChatVideoSplitPane treats a non-null value as "already built" and returns
     * early.
     */
    private ChatPaneWithFlowListController chatPaneController;
    /**
     * Created on first use by getCallNotificationPane. onRingtoneMuteChanged reads this field
     * directly, so a mute before the pane exists skips it instead of creating it.
     */
    private CallNotificationPane callNotificationPane;
    private VideoPaneController videoPaneController;
    /**
     * Created on first use by getVideoProcessor. The same instance is handed to the video pane
     * controller and to the call notification pane, so capture and desktop-sharing state is shared
     * between them.
     */
    private VideoProcessor videoProcessor;
    /**
     * Loaded from FXML in initChatVideoSplitPane. Both panes must be non-null before they are put
     * into fx_ChatSplit, with the call pane first and the chat pane second.
     */
    private AnchorPane hbChatList;
    private HBox hbCallList;
    /**
     * Both sliders stay null until their init method runs, and the profile slider's non-null value
     * is the guard in initProfileSplitPane. The ids given to them come back as the argument of
     * dividerOpened and dividerClosed.
     */
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private final int SMALL_CHAT_WIDTH = 350;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH = 170;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH_ = 150;
    private final int MAC_TOP_BUTTONS_PANE_WIDTH = 100;

    /**
     * Fit width of the emblem image read in initialize. It stays 0 when neither image loads, and
     * createChatPane then leaves the logo width alone.
     */
    private double TEXT_EMBLEM_WIDTH = 0D;
    /**
     * Cap for the logo width. removeChatPane applies the same 130 as a literal.
     */
    private final int MAX_TEXT_EMBLEM_WIDTH = 130;

    /**
     * Hold the same text as the ids given to the two sliders. dividerOpened and dividerClosed
     * compare against string literals.
     */
    private final String CHAT_VIDEO_SPLIT = "chatVideoSplit";
    private final String PROFILE_SPLIT = "profileSplit";
    private final String CHAT_TABS_SPLIT = "chatTabsSplit";

    /**
     * Loaded once by addMenu and reused. addPaneToLists fades it out and removes it from
     * fx_spProfileListTab, and addMenu sets its opacity back to 1 when it finds it at 0.
     */
    private VBox menuPane;
    private ShareDesktopPane shareDesktopPane;
    /**
     * Set to true when the search text goes from empty to non-empty and back to false when it
     * becomes empty again. The Enter key and the phone icon only place a call while it is true.
     */
    private boolean canMakeCallFromSearchPane;

    /**
     * Rebuilt by initParkLines from contacts that are parking slots. addToParksLines shows only
     * the panes in state 8, so the list can hold more panes than are visible.
     */
    private List<ParkingLinePane> parkLines = new ArrayList<>();

    /**
     * Static, so the value is shared by every instance of this controller.
     * Static, so it is shared by every instance. It is read when the tab buttons and icons are set
     * up, so later changes neither add nor remove the speed-dial handler.
     */
    public static boolean isWithSpeedCall = true;

    /**
     * Created by the first loadCustomPage call and reused afterwards. removeWebView detaches it
     * but keeps the instance.
     */
    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;
    private final String CREATE_CONTACT_EDITOR = "CREATE_CONTACT_EDITOR";

    /**
     * Holds the id of the item open in the chat. It is a session id, a single party's contact id,
     * or a hash string (see setSelectedItemId). The empty string means nothing is selected, and
     * getSelectedItemId turns it into an empty Optional.
     */
    private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");

    private SwingNode swingNode;
    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;

    /**
     * Created by initNotificationObserver near the end of initialize. checkNewMessages pushes into
     * it, so it needs that setup to have run first.
     */
    private PublishSubject<Boolean> notificationObserver;

    private Disposable disposableNotification;

    /**
     * -1 means no view mode has been chosen yet, so the first real mode always counts as a change.
     * Starts at -1. CONTACT_ADDED stops early only when it is 1.
     * Starts at -1, so no mode-specific branch runs until a mode is set. Only mode 0 forwards
     * incoming messages to the chat pane.
     * Starts at -1. openProfile() treats 1 as a state that only resets to 0.
     * Starts at -1 so that the first real mode, 0 or 1, is a change and fires the view-mode
     * listener.
     */
    // 0 - list view mode, 1 - video view mode
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    /**
     * Built by getTopButtonsPane and placed into the Mac or the Windows holder, depending on the
     * OS.
     */
    private HBox topButtonsPane;

    /**
     * Built in code rather than FXML and inserted at index 1 of the title row.
     */
    private ImageButton fx_imgTabNumpad;
    private TabNumpadController tabNumpadController;
    /**
     * The tab to return to when the numpad is toggled off. It is set when a saved tab is restored
     * and each time switchNumpad enters tab 6.
     */
    private int lastViewedTab;

    /**
     * Records the view mode when a line with local video reaches state 3. When that line reaches
     * state 8, 0 or 18 and the recorded mode was 1, setLineViewState switches back to mode 1 and
     * resets this to -1. Example: compact mode 1, a video call connects (recorded 1), the call
     * ends, and mode 1 returns.
     */
    private int lastViewPaneMode = -1;

    /**
     * Set by openSession while in mode 1. createChatPane consumes it after the switch to mode 0,
     * opens that session with the stored mode and clears it.
     */
    private SessionWaitingForAction sessionWaitingForAction;

    private ImageButton fx_SwitchView;
    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    /**
     * onRingtoneMuteChanged reacts only when it becomes true. setLineViewState resets it to false
     * for any line state other than 2.
     */
    private final SimpleBooleanProperty ringtoneMuteState = new SimpleBooleanProperty(false);

    private GroupProfileViewController groupProfileViewController;

    /**
     * Shrinks the tab list column from 300 px to 0 over 100 ms and hides it once it is below 50
     * px. Example: frac 0.9 gives 300 × 0.1 = 30 px, so the column is hidden. interpolate reads
     * fx_spProfileListTab when it runs, so the animation must not play before injection.
     */
    private final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = 300 * (1.0 - frac);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
            if (curWidth < 50) {
                fx_spProfileListTab.setVisible(false);

            }
        }
    };

    /**
     * Grows the column from 0 to 300 px over 100 ms and makes it visible once it passes 50 px.
     * Example: frac 0.2 gives 60 px, so it is shown. The final width of 300 is the value that
     * RESIZE_TABS_PANE and setLineViewState test to see whether the column is open.
     */
    private final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = 300 * frac;
            if (curWidth > 50 && !fx_spProfileListTab.isVisible()) {
                fx_spProfileListTab.setVisible(true);
            }
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
        }
    };


    /**
     * A 3 × 35 px marker that is moved into the stack pane of the selected tab and aligned to its
     * right edge. A node has only one parent, so it is removed from the tab stacks before it is
     * added again.
     */
    private Pane selectedLine;
    @FXML
    public ImageView fx_imgTextLogo;
    @FXML
    public StackPane fx_hbTabMenu;
    @FXML
    public GridPane fx_gpTabsPane;
    @FXML
    public StackPane fx_hbTabSpeedDial;
    @FXML
    public StackPane fx_hbTabContact;
    @FXML
    public StackPane fx_hbTabSession;
    @FXML
    public StackPane fx_hbTabCall;
    @FXML
    public StackPane fx_hbTabContact_NA;
    @FXML
    public VBox fx_vbParksLines;
    @FXML
    public Label fx_lbParks;
    @FXML
    public VBox fx_vbIconsBox;
    @FXML
    public ImageButton fx_imgTabSpeedDial;
    private ResourceBundle resources;
    @FXML
    public HBox fx_spSearch;
    /**
     * Both split panes are created in code by initSplitPanes and are null before that.
     * initSplitPanes uses a non-null fx_ChatWithProfileSplit as its done guard, and removeChatPane
     * checks fx_ChatSplit for null.
     */
    public SplitPane fx_ChatSplit;
    public SplitPane fx_ChatWithProfileSplit;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public Pane fx_ShadowPane;
    @FXML
    public VBox fx_viewTabMenu;
    @FXML
    public HBox fx_IconsPane;
    /**
     * Created by initSplitPanes as the right-hand item of fx_ChatWithProfileSplit. Its children
     * listener keeps the max width at 0 while it is empty and at 50000 otherwise. Profile viewers
     * replace its single child.
     */
    public HBox fx_ProfilesView;
    public StackPane fx_spListTab;
    @FXML
    public ImageView fx_imgTabLogo;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public Label fx_lbActiveLines;
    @FXML
    public AnchorPane fx_vbLists;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public ImageButton fx_imgTabContact;
    @FXML
    public ImageButton fx_imgTabSession;
    @FXML
    public ImageButton fx_imgTabCall;
    @FXML
    public ImageButton fx_imgTabContact_NA;
    @FXML
    public Label fx_SessionsNewMessages;
    @FXML
    public Label fx_CallsNewMessages;
    @FXML
    public Label fx_lbTitle;
    @FXML
    public ImageView fx_ivSearch;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public MenuImageButton fx_ivCreateMenu;
    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;
    public HBox fx_WithWebView;
    public StackPane fx_spWithWebView;
    public VBox fx_vbTabsTitle;
    public HBox fx_hbTopLogo;

    @Override
    public boolean isRingtoneMuted(){
        return ringtoneMuteState.get();
    }

    @Override
    public void setRingtoneMuteState(boolean ringtoneMuteState) {
        this.ringtoneMuteState.set(ringtoneMuteState);
    }

    /**
     * The check on remove means the holder is emptied only when it was actually attached, so a
     * second call does nothing.
     */
    public void removeLoadingPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "removeLoadingPane");
        ClientSingleton.getInstance().runLater(() -> {
            if (fx_MainStackPane.getChildren().remove(fx_progressBarPane)) {
                fx_progressBarPane.getChildren().clear();
            }
        });
    }

    /**
     * Each call stacks one more loading pane in the holder, while the holder itself is added to
     * fx_MainStackPane only once. Both steps are posted through runLater, so the pane appears
     * after the current callback returns.
     */
    public void addLoadingPane(String text) {
        ClientSingleton.getInstance().runLater(() -> {
            Pane pane = ClientUtil.getLoadingAnchorPane(text);
            fx_progressBarPane.getChildren().add(pane);
            if (!fx_MainStackPane.getChildren().contains(fx_progressBarPane)) {
                fx_MainStackPane.getChildren().add(fx_progressBarPane);
            }
        });
    }

    /**
     * Runs once when the FXML is loaded. The view-mode listener is added before the saved mode is
     * set, so the restored mode fires it. That work is posted to the FX queue, so it runs after
     * this method returns and after initNotificationObserver has created the badge subject.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize start");
        // The loading pane stays until setSelectedSessionCell's delayed task, the one-second timer
        // in getLastVisibleSession, or csAction removes it.
        addLoadingPane("Loading ...");

        // Registered first, so every later change, including those made by line panes, reaches
        // onRingtoneMuteChanged.
        ringtoneMuteState.addListener((observable, oldValue, newValue) -> onRingtoneMuteChanged(observable, oldValue, newValue));

        // The list column is pinned at 300 px. initActiveLinePanes binds the line boxes to these
        // min and max widths.
        fx_vbLists.setMinWidth(300);
        fx_vbLists.setMaxWidth(300);

        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_IconsPane);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_RootPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbTitle);
        Theme.getInstance().applyTo(Constants.TABS_SEARCH_BACKGROUND, fx_spSearch);
        Theme.getInstance().applyTo(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL, fx_tfSearch);

        // The root pane follows the size of the shadow pane, and its rounded corners come from the
        // inline style.
        fx_RootPane.prefWidthProperty().bind(fx_ShadowPane.widthProperty());
        fx_RootPane.prefHeightProperty().bind(fx_ShadowPane.heightProperty());
        fx_RootPane.setStyle("-fx-border-radius: 12; -fx-background-radius: 12;");

        //create top buttons
        topButtonsPane = getTopButtonsPane();
        // The holder that is not used has its width bound to the used one, so both stay the same
        // width. Example: on a Mac both are 100 px, elsewhere both are 170 px.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_WinTopButtonsPane.prefWidthProperty().bind(fx_MacTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_MacTopButtonsPane.heightProperty());
            fx_MacTopButtonsPane.getChildren().add(topButtonsPane);
            fx_MacTopButtonsPane.setPrefWidth(MAC_TOP_BUTTONS_PANE_WIDTH);
        } else {
            fx_MacTopButtonsPane.prefWidthProperty().bind(fx_WinTopButtonsPane.prefWidthProperty());
            topButtonsPane.prefHeightProperty().bind(fx_WinTopButtonsPane.heightProperty());
            fx_WinTopButtonsPane.getChildren().add(topButtonsPane);
            fx_WinTopButtonsPane.setPrefWidth(WIN_TOP_BUTTONS_PANE_WIDTH);
        }

        // A 32 × 32 round numpad button goes between the title's first child and the rest. Its
        // background depends on the theme at start, and initImagesAndCreateMenu restyles it on
        // each tab change.
        fx_imgTabNumpad = new ImageButton();
        fx_imgTabNumpad.setButtonWidth(32);
        fx_imgTabNumpad.setButtonHeight(32);
        fx_imgTabNumpad.setIsRounded(true);
        fx_imgTabNumpad.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabNumpad, new Insets(0, 10, 0, 10));
        fx_hbTitle.getChildren().add(1, fx_imgTabNumpad);

        // The phone icon stays out of the search row until text is typed. onSearchTextChanged adds
        // it back.
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);

        initActiveLinePanes();

        // text_emblem.png is tried first, with the drag-grip image as a fallback. When neither has
        // an image the logo keeps its FXML settings and TEXT_EMBLEM_WIDTH stays 0.
        ImageResource imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("text_emblem.png");
        if (imageResource.getImage() == null) {
            imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("other/drag_grip_2.png");
        }
        if (imageResource.getImage() != null) {
            TEXT_EMBLEM_WIDTH = imageResource.getFitWidth();
            // When this runs, currentViewMode still holds its initial -1, so the branch that trims
            // 30 px is taken. Example: a 160 px image gives a 130 px logo. createChatPane later
            // restores 160, and removeChatPane caps it at 130.
            if (currentViewMode.get() == 1) {
                if (TEXT_EMBLEM_WIDTH > MAX_TEXT_EMBLEM_WIDTH) {
                    fx_imgTextLogo.setFitWidth(MAX_TEXT_EMBLEM_WIDTH);
                } else {
                    fx_imgTextLogo.setFitWidth(imageResource.getFitWidth() - 30);
                }
                fx_imgTextLogo.setFitHeight(imageResource.getFitHeight());
            } else {
                fx_imgTextLogo.setFitWidth(imageResource.getFitWidth() - 30);
                fx_imgTextLogo.setFitHeight(imageResource.getFitHeight());
            }
            fx_imgTextLogo.setImage(imageResource.getImage());
        }

        ClientSingleton.getInstance().setImageToImageView(fx_imgTabLogo, "title_emblem.png");

        initImagesAndCreateMenu();

        // Added after the logo is sized and before the saved mode is restored, so the set call
        // below fires it.
        currentViewMode.addListener((observable, oldValue, newValue) -> onViewModeChanged(observable, oldValue, newValue));

        selectedLine = new Pane();
        Theme.getInstance().applyTo(Constants.TABS_PANE_STYLE, fx_viewTabMenu);
        Theme.getInstance().applyTo(Constants.SELECTED_LINE_STYLE, selectedLine);

        // Restoring the tab, attaching the tab button handlers and choosing the view mode all
        // happen only when a client connector is present. Without one, the mode stays -1 and no
        // chat layout is built.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) " + clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));
            if (clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) != null) {
                // The value is the Integer stored by initImagesAndCreateMenu, so the cast unboxes
                // it.
                currentTab = (int) clientConnector.getProperty(Constants.LAST_VISIBLE_TAB);
                // the numpad tab is not restored on start
                if(currentTab == 6){
                    currentTab = 4;
                }
                lastViewedTab = currentTab;
            }
            initTabButtons();

            ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentTab " + currentTab);
            // Falls back to list mode 0 when no mode was saved. The set on the next lines fires
            // onViewModeChanged, which builds or removes the chat pane.
            int currentViewPaneMode = 0;
            if (clientConnector.getProperty(Constants.CURRENT_VIEW_MODE) != null) {
                currentViewPaneMode = (int) clientConnector.getProperty(Constants.CURRENT_VIEW_MODE);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewPaneMode " + currentViewPaneMode);
            currentViewMode.set(currentViewPaneMode);
            // Only in list mode is the last open session reopened: it is selected, opened with its
            // profile after a 100 ms delay, and its profile is also opened directly.
            if (currentViewPaneMode == 0) {
                SessionInfo sessionInfo = getLastVisibleSession();
                ClientSingleton.toLog(getClass().getSimpleName(), "onStart getLastVisibleSession " + sessionInfo);
                if (sessionInfo != null) {
                    setSelectedItemId(sessionInfo.getSessionId());
                    setSelectedSessionCell(true, sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE);
                    openProfile(sessionInfo);
                }
            }
        });
        // Registers this controller with each line pane that exists now, for line-state and
        // ringtone-mute callbacks.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
            lineInfoPane.addRingtoneMuteStateListener(this);
        }
        // The title height matters only on the numpad tab, where onTabHeightChanged may grow the
        // window.
        fx_vbTabsTitle.heightProperty().addListener(((observable, oldValue, newValue) -> onTabHeightChanged(observable, oldValue, newValue)));

        selectedLine.getStylesheets().clear();
        StackPane.setAlignment(selectedLine, Pos.CENTER_RIGHT);
        selectedLine.setMinHeight(35);
        selectedLine.setMaxHeight(35);
        selectedLine.setMinWidth(3);
        selectedLine.setMaxWidth(3);
        fx_vbActiveLines.getChildren().clear();

        initSearch();
        initObservable();
        initNotificationObserver();

        EmojiUtils.readEmojiJson();

        ClientSingleton.toLog(getClass().getSimpleName(), "initialize done");
    }

    /**
     * Posted 200 ms later on the GUI thread. Only line panes whose line state is not 0, 8 or 18
     * switch, and they switch to the compact form when the mode is 1. Panes without a LineInfo are
     * skipped.
     */
    private void switchLinesViewMode() {
        if (!fx_vbActiveLines.getChildren().isEmpty()) {
            TimerExecutor.getInstance().setMyAction(() -> {
                fx_vbActiveLines.getChildren().stream()
                        .filter(node -> {
                            if (node instanceof LineInfoPane) {
                                LineInfoPane lineInfoPane = (LineInfoPane) node;
                                LineInfo lineInfo = lineInfoPane.getLineInfo();
                                ClientSingleton.toLog(getClass().getSimpleName(), "Switch currentViewMode to " + currentViewMode.get() + " lineInfo= " + lineInfo);
                                if (lineInfo != null) {
                                    return lineInfo.getState() != 0 && lineInfo.getState() != 8 && lineInfo.getState() != 18;
                                }
                                return false;
                            } else {
                                return false;
                            }
                        })
                        .forEach(node -> ((LineInfoPane) node).switchViewMode(currentViewMode.get() == 1)
                        );
                fx_spActiveLines.layout();
            }).startWithDelayInGUIThread(200L);
        }
    }

    /**
     * Each inner box is 5 px narrower than the scroll pane. Because the list column's min and max
     * are both 300, every box ends up 295 px wide.
     */
    private void initActiveLinePanes() {
        final int MAX_ACTIVE_LINES_PANE_HEIGHT = 280;

        fx_spActiveLines.minWidthProperty().bind(fx_vbLists.minWidthProperty());
        fx_spActiveLines.maxWidthProperty().bind(fx_vbLists.maxWidthProperty());

        fx_vbActiveLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbActiveLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        fx_vbParksLines.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbParksLines.maxWidthProperty().bind(fx_spActiveLines.maxWidthProperty().subtract(5));

        // Logs the number of parking rows each time that list changes.
        fx_vbParksLines.getChildren().addListener((ListChangeListener<Node>) c -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        });

        fx_vbAssistantLine.minWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));
        fx_vbAssistantLine.maxWidthProperty().bind(fx_spActiveLines.minWidthProperty().subtract(5));

        // The fixed 280 is replaced at once by the height bindings below. The 280 px ceiling is
        // applied by onActiveLineHeightChanged instead.
        fx_spActiveLines.setMaxHeight(MAX_ACTIVE_LINES_PANE_HEIGHT);
        fx_spActiveLines.setMinHeight(0);

        fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
        fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());

        Theme.getInstance().applyTo(Constants.SCROLL_PANE_STYLE, fx_spActiveLines);
        fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        fx_vbActiveLines.heightProperty().addListener((observable, oldValue, newValue) ->
                onActiveLineHeightChanged(observable, oldValue, newValue));

        // Shows the assistant line only while no call line is shown. Any added line pane removes
        // it. When the box empties in client state 8 with a connected device, it is shown in its
        // connected form, matching the rule in clientStateChanged.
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

    /**
     * Toggles between 0 and 1. From the initial -1 it goes to 1, because only 1 maps to 0.
     */
    public void switchViewMode() {
        int mode = currentViewMode.get() == 1 ? 0 : 1;
        currentViewMode.set(mode);
    }


    /**
     * Runs for mode 0. It restores the logo width, builds both split panes (the init methods
     * return early once built) and binds the chat area height to the window. A session queued by
     * openSession wins over the active call line's session. Both reopen through
     * setSelectedSessionCell, which acts after 100 ms.
     */
    private void createChatPane() {
        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ? "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_off");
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

        if (sessionWaitingForAction != null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "onStart waitingSessionInfo " + sessionWaitingForAction);
            setSelectedSessionCell(true, sessionWaitingForAction.getSessionInfo(), sessionWaitingForAction.getAction());
            sessionWaitingForAction = null;
        } else if (lineInfo != null && lineInfo.getSessionInfo() != null) {
            setSelectedSessionCell(true, lineInfo.getSessionInfo(), Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }

    /**
     * Runs for mode 1. It drops the web page, profile, selection and chat contents, unbinds the
     * chat heights and narrows the title-button holder before setting its minimum again. The init
     * calls build the split panes, hidden, if this is the first mode applied, and otherwise return
     * at once.
     */
    private void removeChatPane() {
        fx_SwitchView.setImagePath(currentViewMode.get() != 0 ? "view_full.png" : "view_half.png");
        fx_SwitchView.setTooltip("compact_layout_on");
        if (TEXT_EMBLEM_WIDTH > 130) {
            fx_imgTextLogo.setFitWidth(130);
        }

        removeLoadingPane();
        removeWebView();
        closeProfileView();
        clearSelection();
        fx_spWithWebView.prefHeightProperty().unbind();

        fx_hbChatPane.prefHeightProperty().unbind();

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


    /**
     * Re-enters the current tab so its list, marker and icons are drawn, then builds the parking
     * rows and requests a badge recount. The recount needs initNotificationObserver to have run.
     */
    public void setCurrentTab() {
        initImagesAndCreateMenu(currentTab);
        initParkLines();
        checkNewMessages();
        shareDesktopPane = new ShareDesktopPane();
    }

    /**
     * Answers from the video processor's desktop flag, not from the ShareDesktopPane window.
     */
    public boolean isShareDesktopPaneShowing(){
        return getVideoProcessor().isDesktopShowing();
    }

    /**
     * When no pane exists yet it only creates one, since there is nothing on screen to hide.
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

    /**
     * Returns the session whose id was saved as LAST_VISIBLE_SESSION, or null when no connector,
     * id or session is found. An empty saved id, as written by csAction, also gives null. On null
     * no session will remove the loading pane, so a one-second timer does it.
     */
    public SessionInfo getLastVisibleSession() {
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
        if (sessionInfo.get() == null) {
            TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(1000);
        }
        return sessionInfo.get();

    }

    /**
     * Runs 100 ms later on the GUI thread. With mode true it first clears every tab's selection,
     * stores the new id, then sets selection again so the lists redraw around the new id. The
     * session is opened in openMode, and the loading pane is removed even when sessionInfo is
     * null.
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
     * Pushes the flag to the contact, sessions and calls controllers that exist. The speed-dial
     * and numpad tabs are not included.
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
     * Builds the chat split (video and chat panes) on the left and fx_ProfilesView on the right
     * inside fx_ChatWithProfileSplit, once.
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
     * Runs once per slider instance. The divider starts at its end position. Each call adds width
     * and height listeners on fx_hbChatPane, and they read the slider field when they fire, so
     * after invalidate every added listener drives the new slider.
     */
    private void initProfileSplitPane() {
        if (myProfileSplitPaneSlider != null) {
            return;
        }
        myProfileSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatWithProfileSplit, 0, MySplitPaneDividerSlider.Direction.RIGHT, this);
        myProfileSplitPaneSlider.setId("profileSplit");
        fx_hbChatPane.heightProperty().addListener((observable, oldValue, newValue) ->
                onProfileSplitResizedAgain(observable, oldValue, newValue));

        fx_hbChatPane.widthProperty().addListener((observable, oldValue, newValue) ->
                onProfileSplitResized(observable, oldValue, newValue));

        myProfileSplitPaneSlider.moveDividerToEndPosition();

    }

    /**
     * Created on first use, so callers never see null.
     */
    public VideoProcessor getVideoProcessor() {
        if (videoProcessor == null) {
            videoProcessor = new VideoProcessor();
        }
        return videoProcessor;
    }

    /**
     * Runs once per chatPaneController, which invalidate resets. An IOException from either FXML
     * load is printed and leaves that pane and controller unset. The split stays hidden until
     * openChatSession shows it, with its divider at the start position.
     */
    private void initChatVideoSplitPane() {
        if (chatPaneController != null) {
            return;
        }

        ClientSingleton.getInstance().setBackgroundInCenter(fx_spWithWebView, "ic_welcome_picture.png");

        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize initChatVideoSplitPane work 0_0");
        initSplitPanes();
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


        // Both panes must have loaded, because the split expects exactly the call pane followed by
        // the chat pane.
        if (hbChatList != null && hbCallList != null) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }
        fx_ChatSplit.setVisible(false);
        myChatVideoSplitPaneSlider = new MySplitPaneDividerSlider(fx_ChatSplit, 0, MySplitPaneDividerSlider.Direction.RIGHT, this);
        myChatVideoSplitPaneSlider.setId("chatVideoSplit");
        myChatVideoSplitPaneSlider.initDividerOnStartPosition();
        fx_hbChatPane.heightProperty().addListener((observable, oldValue, newValue) ->
                onChatVideoSplitResizedAgain(observable, oldValue, newValue));
        fx_hbChatPane.widthProperty().addListener((observable, oldValue, newValue) ->
                onChatVideoSplitResized(observable, oldValue, newValue));

        videoPaneController.setIvcScreenController(this);
        // The video pane gets the active call line, which may be null when no call is up.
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
     * Opens with the profile side pane, the default open mode.
     */
    private void openChatSession(SessionInfo sessionInfo, boolean isMoveOnTop) {
        openChatSession(sessionInfo, Constants.OPEN_SESSION_WITH_PROFILE, isMoveOnTop);
    }

    /**
     * Attaches the chat/profile split on first use and puts the two panes back when invalidate has
     * emptied it. It then opens the chat, marks messages read, places the video divider, shows the
     * panes, passes the session to the video pane and, when asked, brings the window forward. The
     * side pane is chosen 200 ms later.
     */
    private void openChatSession(SessionInfo sessionInfo, int openMode, boolean isMoveOnTop) {
        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession start");

        if (!fx_hbChatPane.getChildren().contains(fx_ChatWithProfileSplit)) {
            fx_hbChatPane.getChildren().add(fx_ChatWithProfileSplit);
            fx_ChatWithProfileSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        }

        if (hbChatList != null && hbCallList != null && (!fx_ChatSplit.getItems().contains(hbCallList))) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }

        // Any exception from opening the chat is printed, and the layout steps below still run.
        try {
            chatPaneController.openNewChat(sessionInfo);
            sendRead();
        } catch (Exception e) {
            e.printStackTrace();
        }

        openVideoPane(null);

        if (!fx_ChatSplit.isVisible()) {
            fx_ChatSplit.setVisible(true);
        }

        if (!fx_hbChatPane.isVisible()) {
            fx_hbChatPane.setVisible(true);
        }

        if (videoPaneController != null) {
            videoPaneController.setSessionInfo(sessionInfo);
        }

        if (isMoveOnTop) {
            viewToFront();
        }

        // Editor, call history and activity modes open their own pane. Otherwise an open side pane
        // is refreshed with this session's profile. An empty one opens only when the chat pane is
        // at least 815 px wide. Example: 900 px opens the profile, 700 px closes the profile view.
        TimerExecutor.getInstance().setMyAction(() -> {

            if (openMode == Constants.OPEN_SESSION_WITH_PROFILE_EDITOR) {
                createProfileEditor((ContactInfo) sessionInfo.getParties().get(0));
            } else if (openMode == Constants.OPEN_SESSION_WITH_CALL_HISTORY) {
                openCallHistory(sessionInfo);
            } else if (openMode == Constants.OPEN_SESSION_WITH_ACTIVITY) {
                openCallActivity(sessionInfo);
            } else if (fx_ProfilesView.getChildren().isEmpty()) {
                if (chatPaneController != null && chatPaneController.getChatPaneWidth() >= 815d) {
                    openProfile(sessionInfo);
                } else {
                    closeProfileView();
                }
            } else {
                openProfile(sessionInfo);
            }
            removeWebView();
            switchCallNotificationVisibility();
        }).startWithDelayInGUIThread(200);

        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession done ClientSingleton.getInstance().isFocused() " + ClientSingleton.getInstance().isFocused());
    }

    /**
     * Does nothing until the chat pane and its slider exist. A null line falls back to the active
     * line. The divider goes to its end position only when the line's session has local video
     * enabled and is the session shown in the chat; every other case, including no line, moves it
     * to the start position.
     */
    private void openVideoPane(LineInfo lineInfo) {
        if (chatPaneController == null || myChatVideoSplitPaneSlider == null) {
            return;
        }

        if (lineInfo == null) {
            lineInfo = AudioCaller.getActiveLine();
        }

        if (lineInfo != null) {
            SessionInfo sessionInfo1 = ClientSingleton.getInstance().getSessionInfo(lineInfo);
            if (sessionInfo1 != null) {
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    if (chatPaneController.equalsCurrentSessionInfo(sessionInfo1)) {
                        ClientSingleton.getInstance().runLater(() -> {
                            myChatVideoSplitPaneSlider.moveDividerToEndPosition();
                        });

                    } else {
                        myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                    }
                } else {
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
            } else {
                myChatVideoSplitPaneSlider.moveDividerToStartPosition();
            }
        } else {
            myChatVideoSplitPaneSlider.moveDividerToStartPosition();
        }
    }

    /**
     * Loads the menu pane once and registers this controller for custom pages, then pushes the
     * client state to it. The second bind replaces the first, so the menu height follows
     * fx_RootPane's actual height.
     */
    private void addMenu() {
        if (tabTabMenuController == null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofile.fxml"));
            loader.setResources(resources);
            try {
                menuPane = loader.load();
                tabTabMenuController = loader.getController();
                menuPane.prefHeightProperty().bind(fx_RootPane.prefHeightProperty());
                menuPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
            } catch (IOException e) {
                e.printStackTrace();
            }
            tabTabMenuController.setILoadCustomPage(this);
        }
        setClientStateInMenuTab();

        // The menu goes into the list column only when the profile list tab holds exactly one
        // child. Its opacity is reset because an earlier addPaneToLists may have faded it to 0.
        if (fx_spProfileListTab.getChildren().size() == 1) {
            if (menuPane.getOpacity() == 0d) {
                menuPane.setOpacity(1);
            }
            addPaneToLists(menuPane);
        }
    }

    /**
     * When the profile list tab holds more than its one base child, menuPane is faded and removed
     * from it. The list column is then emptied and given this pane, anchored on all four sides.
     * Only a speed-dial pane that is not fully opaque fades in.
     */
    private void addPaneToLists(Pane pane) {
        if (fx_spProfileListTab.getChildren().size() > 1) {
            FadeTransition ft = new FadeTransition(Duration.millis(100), menuPane);
            ft.setFromValue(1.0);
            ft.setToValue(0.0);
            ft.play();
            fx_spProfileListTab.getChildren().remove(menuPane);
        }
        fx_vbLists.getChildren().clear();
        fx_vbLists.getChildren().add(pane);
        AnchorPane.setLeftAnchor(pane, 0d);
        AnchorPane.setTopAnchor(pane, 0d);
        AnchorPane.setRightAnchor(pane, 0d);
        AnchorPane.setBottomAnchor(pane, 0d);

        if (pane.getOpacity() != 1 && pane instanceof TabSpeedDialController) {
            FadeTransition ft = new FadeTransition(Duration.millis(500), pane);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }

    }

    /**
     * Each add...List method follows the same steps: create the controller if needed, reload its
     * data, then place it in the list column. The argument 1 or 2 given to TabContactsController
     * matches the tab number.
     */
    private void addCallsList() {
        if (tabCallsController == null) {
            tabCallsController = new TabCallsController(this);
        }
        tabCallsController.switchToCallsTab();
        addPaneToLists(tabCallsController);
    }

    private void addSessionsList() {
        if (tabSessionsController == null) {
            tabSessionsController = new TabSessionsController(this);
        }
        tabSessionsController.updateList();
        addPaneToLists(tabSessionsController);
    }

    private void addAutorizedContactsList() {
        if (tabAutorizedContactsController == null) {
            tabAutorizedContactsController = new TabContactsController(this, 1);
        }
        tabAutorizedContactsController.setContactsList();
        addPaneToLists(tabAutorizedContactsController);

    }

    private void addNotAutorizedContactsList() {
        if (tabNotAutorizedContactsController == null) {
            tabNotAutorizedContactsController = new TabContactsController(this, 2);
        }
        tabNotAutorizedContactsController.setContactsList();
        addPaneToLists(tabNotAutorizedContactsController);

    }

    private void addSpeedDialList() {
        if (tabSpeedDialController == null) {
            tabSpeedDialController = new TabSpeedDialController();
        }
        tabSpeedDialController.refreshList();
        addPaneToLists(tabSpeedDialController);
    }

    /**
     * The numpad is not reloaded. Focus is requested after the pane has been placed in the list
     * column.
     */
    private void addNumpadList() {
        if (tabNumpadController == null) {
            tabNumpadController = new TabNumpadController(this);
        }
        addPaneToLists(tabNumpadController);
        tabNumpadController.setFocus();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Switches the list column to the given tab. The old tab is refreshed or disposed, then the
     * new tab's controller, title, marker and search row are set up, the icons are repainted and
     * the tab is saved as LAST_VISIBLE_TAB.
     */
    public void initImagesAndCreateMenu(int currentTab) {
        fx_hbTabContact.getChildren().remove(selectedLine);
        fx_hbTabContact_NA.getChildren().remove(selectedLine);
        fx_hbTabSession.getChildren().remove(selectedLine);
        fx_hbTabCall.getChildren().remove(selectedLine);
        fx_hbTabSpeedDial.getChildren().remove(selectedLine);

        TabBaseView tabBaseView = getTabBaseView();

        if (tabBaseView != null) {

            // While a search is active, the old tab's full list is restored. Clearing the text
            // then fires onSearchTextChanged, which refreshes currentTab, still the old tab at
            // that point. With no search, the old tab is disposed only when the tab really
            // changes.
            if (!fx_tfSearch.getText().isEmpty()) {
                tabBaseView.updateList();
                fx_tfSearch.setText("");
            } else {
                if (this.currentTab != currentTab) {
                    tabBaseView.disposeTab();
                }
            }

        }

        // Must be set before the switch, because the add methods, getTabBaseView, getStateImage
        // and setClientStateInMenuTab all read the field.
        this.currentTab = currentTab;

        removeWebView();

        Pane currentParent = null;

        switch (currentTab) {
            case 0:
                currentParent = fx_hbTabMenu;
                addMenu();
                break;

            case 1:
                fx_lbTitle.setText(resources.getString("contacts_users"));
                currentParent = fx_hbTabContact;
                addAutorizedContactsList();

                break;

            case 2:
                fx_lbTitle.setText(resources.getString("tab_contacts"));
                currentParent = fx_hbTabContact_NA;
                addNotAutorizedContactsList();
                break;

            case 3:
                fx_lbTitle.setText(resources.getString("tab_sessions"));
                currentParent = fx_hbTabSession;
                addSessionsList();
                break;

            case 4:
                fx_lbTitle.setText(resources.getString("tab_calls"));
                currentParent = fx_hbTabCall;
                addCallsList();
                break;

            case 5:
                fx_lbTitle.setText(resources.getString("tab_speed_dial"));
                currentParent = fx_hbTabSpeedDial;
                addSpeedDialList();
                break;

            case 6:
                fx_lbTitle.setText(resources.getString("tab_numpad_dial"));
                addNumpadList();
                break;

            default:
                fx_lbTitle.setText("");
                break;
        }

        // Multi-selection is dropped on the calls and not-authorized contacts lists whenever their
        // tab is left.
        if (currentTab != 4 && tabCallsController != null) {
            tabCallsController.removeMultiSelectionMode();
        }

        if (currentTab != 2 && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.removeMultiSelectionMode();
        }

        // The menu tab hides both the title row and the search row. The numpad tab keeps the
        // title, hides search and relies on addNumpadList above having created
        // tabNumpadController. Every other tab shows both rows and disposes the numpad.
        if (currentTab == 0) {
            fx_vbTabsTitle.getChildren().remove(fx_hbTitle);
            fx_vbTabsTitle.getChildren().remove(fx_spSearch);
            addPaneToParent(currentParent, selectedLine);
        } else {
            if (!fx_vbTabsTitle.getChildren().contains(fx_hbTitle)) {
                fx_vbTabsTitle.getChildren().add(0, fx_hbTitle);
            }

            if (currentTab != 6) {
                addPaneToParent(currentParent, selectedLine);
                if (!fx_vbTabsTitle.getChildren().contains(fx_spSearch)) {
                    fx_vbTabsTitle.getChildren().add(fx_spSearch);
                }
                if (tabNumpadController != null) {
                    tabNumpadController.dispose();
                }
            } else {
                fx_vbTabsTitle.getChildren().remove(fx_spSearch);
                AudioCaller.getActiveLine();
                tabNumpadController.setNumpadMode();

            }
        }

        // Only the selected tab gets its "on" image, so one call repaints the whole strip.
        fx_imgTabContact.setImagePath(currentTab == 1 ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png");
        fx_imgTabContact_NA.setImagePath(currentTab == 2 ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png");
        resizeImage(fx_imgTabContact_NA);
        fx_imgTabSession.setImagePath(currentTab == 3 ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png");
        fx_imgTabCall.setImagePath(currentTab == 4 ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png");
        resizeImage(fx_imgTabContact_NA);
        if (currentTab == 6) {
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabNumpad);
        } else if (Theme.getInstance().isDarkTheme()) {
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR, fx_imgTabNumpad);
        } else {
            fx_imgTabNumpad.setImagePath("tab/numpad_dark.png");
            fx_imgTabNumpad.setBackgroundColor("white");

        }

        if (isWithSpeedCall) {
            fx_imgTabSpeedDial.setImagePath(currentTab == 5 ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png");
        }

        // The menu icon reflects the user's own state and uses the "_on" variant while tab 0 is
        // selected.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ContactInfo contactInfo = clientConnector.getUserInfo(false);
            String imagePath = getStateImage(contactInfo.getState());
            fx_imgTabMenu.setImagePath(imagePath);
        });

        // initialize reads this back on the next start and turns a saved 6 into 4.
        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_TAB, this.currentTab);
        ClientSingleton.toLog(getClass().getSimpleName(), "Current tab is " + currentTab);
    }

    private void resizeImage(ImageButton imagebutton) {

    }

    /**
     * Maps a contact state to the menu icon path. Every branch has a plain and an "_on" variant,
     * the latter used while the menu tab is selected. States not listed, such as 1, fall to the
     * online icon.
     */
    private String getStateImage(int state) {
        String img;
        switch (state) {
            case 0:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_offline_on.png" : "tab/res_tabs_on/menu/menu_status_offline.png";
                break;
            case 2:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_away_on.png" : "tab/res_tabs_on/menu/menu_status_away.png";
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_busy_on.png" : "tab/res_tabs_on/menu/menu_status_busy.png";
                break;
            case 4:
                // Phone icon only while a SIP device is connected, otherwise "at the desk"
                if (ClientSingleton.getInstance().getConnectedSipDevice() != null && ClientSingleton.getInstance().isPhoneConnected()) {
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_phone_on.png" : "tab/res_tabs_on/menu/menu_status_phone.png";
                } else {
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_atthedesk_on.png" : "tab/res_tabs_on/menu/menu_status_atthedesk.png";
                }
                break;
            case 5:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_dc_on.png" : "tab/res_tabs_on/menu/menu_status_dc.png";
                break;
            default:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_online_on.png" : "tab/res_tabs_on/menu/menu_status_online.png";
                break;
        }
        return img;
    }

    /**
     * Toggles the numpad. Example: on tab 3 it stores 3 and shows tab 6; a second call shows tab 3
     * again.
     */
    public void switchNumpad() {
        if (currentTab != 6) {
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(6);
        } else {
            initImagesAndCreateMenu(lastViewedTab);
        }
    }

    /**
     * Null or empty text gives an empty Optional, so callers never see an empty string.
     */
    @Override
    public Optional<String> getInputTextFromSearch(){

        String inputText=fx_tfSearch.getText();
        if(inputText == null || inputText.isEmpty())
            return Optional.empty();
        return Optional.of(inputText);
    }

    /**
     * Called once from initialize's restore step. Clicking the tab that is already selected does
     * nothing. Leaving a contacts tab for sessions, calls or speed dial closes the chat's group
     * pane first, which needs chatPaneController to exist.
     */
    public void initTabButtons() {
        fx_imgTabNumpad.addMouseEventHandler(this::onNumpadClicked);
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabNumpad);
        fx_imgTabMenu.addMouseEventHandler(event -> {

            ClientSingleton.getInstance().createDefaultMenuView();
        });
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabMenu);
        // Without permission to see users, every node in grid row 1 is removed and the sessions,
        // calls and not-authorized contacts stacks move up to rows 1, 2 and 3.
        if (ClientSingleton.getInstance().canSeeUsers()) {
            fx_imgTabContact.addMouseEventHandler(event -> {
                    // From tab 1 nothing happens, from tab 2 it goes to tab 1, and from any other
                    // tab to 1.
                    switch (currentTab) {
                        case 1:
                            return;
                        case 2:
                            initImagesAndCreateMenu(1);
                            return;
                        default:
                            initImagesAndCreateMenu(1);
                            return;
                    }
            });
            ClientSingleton.getInstance().setMouseCursor(fx_imgTabContact);
        }else{
            //hide contact tabs
            fx_gpTabsPane.getChildren().removeIf(node ->  GridPane.getRowIndex(node)==1);
            GridPane.setRowIndex(fx_hbTabSession,1);
            GridPane.setRowIndex(fx_hbTabCall,2);
            GridPane.setRowIndex(fx_hbTabContact_NA,3);
            fx_viewTabMenu.layout();
        }
      fx_imgTabContact_NA.addMouseEventHandler(event -> {
                            // From tab 2 nothing happens, from tab 1 it goes to tab 2, and from
                            // any other tab to 2.
                            switch (currentTab) {
                                case 2:
                                    return;
                                case 1:
                                    initImagesAndCreateMenu(2);
                                    return;
                                default:
                                    initImagesAndCreateMenu(2);
                                    return;
                            }
       });
       ClientSingleton.getInstance().setMouseCursor(fx_imgTabContact_NA);
       fx_imgTabSession.addMouseEventHandler(event -> {

                    // Leaving tab 2, or tab 1 when users are visible, closes the group pane first.
                    // Either way it goes to tab 3.
                    switch (currentTab) {
                        case 3:
                            return;
                        case 1:
                            if(ClientSingleton.getInstance().canSeeUsers()) {
                                chatPaneController.closeGroupPane();
                                initImagesAndCreateMenu(3);
                            }else
                                initImagesAndCreateMenu(3);
                            return;
                        case 2:
                            chatPaneController.closeGroupPane();
                            initImagesAndCreateMenu(3);
                            return;
                        default:
                            initImagesAndCreateMenu(3);
                            return;
                    }
        });
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabSession);
        fx_imgTabCall.addMouseEventHandler(event -> {

                    switch (currentTab) {
                        case 4:
                            return;
                        case 1:
                            chatPaneController.closeGroupPane();
                            initImagesAndCreateMenu(4);
                            return;
                        default:
                            initImagesAndCreateMenu(4);
                            return;
                    }

        });
        // The speed-dial handler is attached only when isWithSpeedCall is true at this moment.
        if (isWithSpeedCall) {
            ClientSingleton.getInstance().setMouseCursor(fx_imgTabSpeedDial);
            fx_imgTabSpeedDial.addMouseEventHandler(event -> {
                switch (currentTab) {
                    case 5:
                        return;
                    case 1:
                        chatPaneController.closeGroupPane();
                        initImagesAndCreateMenu(5);
                        return;
                    default:
                        initImagesAndCreateMenu(5);
                        return;
                }
            });
        }
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabCall);
    }

    /**
     * Paints the starting tab icons from currentTab before the saved tab is restored, and fills
     * the "+" create menu. Items are appended on every call, and initialize calls this once. The
     * group item needs permission to see users. The chat item needs the message pane or SMS
     * trunks. The speed-call item needs isWithSpeedCall.
     */
    private void initImagesAndCreateMenu() {
        String imageName = (currentTab == 1) ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact, imageName);
        imageName = (currentTab == 2) ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact_NA, imageName);
        fx_imgTabContact_NA.setFixImageWidth(20);
        fx_imgTabContact_NA.setFixImageHeight(20);
        imageName = (currentTab == 3) ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabSession, imageName);
        imageName = (currentTab == 4) ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabCall, imageName);
        resizeImage(fx_imgTabCall);
            if (isWithSpeedCall) {
                imageName = (currentTab == 5) ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png";
                ClientSingleton.getInstance().setImageToImageView(fx_imgTabSpeedDial, imageName);
            }

        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        // An offline icon is the default when there is no connector or no user info.
        imageName = "tab/res_tabs_on/menu_status_offline.png";
        if(clientConnector.isPresent()){
            ContactInfo contactInfo = clientConnector.get().getUserInfo(false);
            if(contactInfo != null) {
                imageName=getStateImage(contactInfo.getState());
            }
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabMenu, imageName);
        ClientSingleton.toLog(getClass().getSimpleName(), "setTabImages done");
        if (clientConnector.isPresent() && clientConnector.get().canSeeUsers()) {
            fx_ivCreateMenu.addMenuItem(resources.getString("group_create_group"), event -> {
                ClientSingleton.getInstance().createUsersForGroup(List.of(), false);
            });
        }
        fx_ivCreateMenu.addMenuItem(resources.getString("create_contact"), event -> {
            ClientSingleton.getInstance().setContactServerData(null);
            ClientSingleton.getInstance().createContactMenu("");
        });
        if (WhiteLabels.isMessagePaneEnabled() || ClientSingleton.getInstance().hasSMSTrunks())
            fx_ivCreateMenu.addMenuItem(resources.getString("chat_create"), event -> {
                ClientSingleton.getInstance().createUsersForChat(List.of(), false);
            });
        if (isWithSpeedCall)
            fx_ivCreateMenu.addMenuItem(resources.getString("speed_call_list"), event -> {
                ClientSingleton.getInstance().createCSListMenu(null);
            });
        imageName = "search/plus_button.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivCreateMenu, imageName);
    }


    /**
     * Wires the search icons, key and text handlers, and a reactive search pipeline whose results
     * are shown on the FX thread.
     */
    private void initSearch(){

        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, "search/searchbar_search.png");
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearchPhone, "search/searchbar_phone.png");
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearch);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearchPhone);

        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED,event -> {
            ClientSingleton.getInstance().createSearchMenu("",false);
        });
        fx_ivSearchPhone.addEventHandler(MouseEvent.MOUSE_CLICKED,this::onSearchPhoneClicked);
        fx_tfSearch.setPromptText(resources.getString("search_or_call"));
        fx_tfSearch.addEventHandler(KeyEvent.KEY_PRESSED,this::onSearchKeyPressed);
        // show the call button only while the search field has text
        fx_tfSearch.textProperty().addListener(this::onSearchTextChanged);

        // Each text value is pushed into this subject by the subscription below. An error from a
        // search reaches onSearchError and ends the subscription, so later text changes no longer
        // search.
        PublishSubject<String> inputedText = PublishSubject.create();

        // Every text change enters here. debounce emits only after 200 ms without a change, so
        // typing "abc" quickly runs one search. switchMap drops the results of a search still
        // running when a newer one starts.
        inputedText
                .observeOn(UpdateLists.scheduler)
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(this::searchByText)
                .observeOn(JavaFxScheduler.platform())
                .subscribe((Consumer<List>) this::showSearchResults, (Consumer<Throwable>) this::onSearchError);
        // valuesOf also emits the field's current value when it subscribes. An empty value
        // produces no search because searchByText returns an empty Observable for it.
        JavaFxObservable.valuesOf(fx_tfSearch.textProperty()).subscribe(inputedText);
    }

    /**
     * Resolves the typed text against the current tab first. A contact match calls the contact,
     * any other match is called as a session, and no match dials the raw text. The field is then
     * cleared, which also refreshes the list through onSearchTextChanged, and the phone icon is
     * hidden.
     */
    private void makeCallFromSearch(){
        String number=fx_tfSearch.getText();
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        TabBaseView tabBaseView = getTabBaseView();
        if(tabBaseView!=null) {
             tabBaseView.getItemObject(number).ifPresent(o -> {
                 if (o instanceof ContactInfo) {
                     AudioCaller.makeCall((ContactInfo) o);
                 }else{
                     AudioCaller.makeCall((SessionInfo) o , false);
                 }
                 atomicBoolean.set(true);
             });
        }
        if(!atomicBoolean.get()){
            AudioCaller.makeCall(number);
        }
        fx_tfSearch.setText("");
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
    }

    /**
     * Only tabs 1 to 4 have a TabBaseView. Menu, speed dial and numpad give null, so callers skip
     * list work for them.
     */
    private TabBaseView getTabBaseView(){
        TabBaseView tabBaseView = null;
        switch (currentTab){
            case 1:
                tabBaseView  = tabAutorizedContactsController;
                break;
            case 2:
                tabBaseView = tabNotAutorizedContactsController;
                break;
            case 3:
                tabBaseView = tabSessionsController;
                break;
            case 4:
                tabBaseView = tabCallsController;
                break;
            default:
                break;
        }
        return tabBaseView;
    }

    /**
     * Reloads the full list of the current tab, speed dial included, after a search is cleared.
     */
    private void refreshLists(){

        switch (currentTab){
            case 1:
                if(tabAutorizedContactsController!=null)
                    tabAutorizedContactsController.updateList();
                break;
            case 2:
                if(tabNotAutorizedContactsController!=null)
                    tabNotAutorizedContactsController.updateList();
                break;
            case 3:
                if(tabSessionsController!=null)
                    tabSessionsController.updateList();
                break;
            case 4:
                if(tabCallsController!=null)
                    tabCallsController.updateList();
                break;
            case 5:
                if(tabSpeedDialController!=null)
                   tabSpeedDialController.refreshList();
                break;
            default:
                break;
        }
    }


    /**
     * Runs on the thread that posts the action. data may be null, and action must not be null. Any
     * session in data first triggers a badge recount when needNotification allows it. The actions
     * handled here partly post their scene work. Every other action is posted whole to onAction.
     */
    @Override//IGUIObservable
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        ClientSingleton.toLog(getClass().getSimpleName(), "action=" + action + " data=" + data+" lastAction="+ClientSingleton.getInstance().getLastAction());
        SessionInfo sessionInfo = null;
        if (data != null) {
            sessionInfo = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo != null && needNotification(sessionInfo))
                checkNewMessages();
        }
        // Shows a loading pane and closes services before the update download. A missing connector
        // makes get() throw, which is caught and printed like any other failure.
        if (action.equals("Load_Updates")) {
            addLoadingPane("Loading updates ....");
            ClientSingleton.getInstance().closeServices();
            try {
                List<String> updates = (List<String>) data.get("updates");
                File targetDir = (File) data.get("targetDir");
                String startExeName = (String) data.get("startExeName");
                ClientSingleton.getInstance().getClientConnector().get().loadUpdates(updates, targetDir, startExeName,"v2");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("ON_EXIT")) {
            UserClient.exitRingotel(true);
        } else if (action.equals(IntentConstants.SESSION_CREATED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            ClientSingleton.toLog(getClass().getSimpleName(), "SESSION_CREATED "+lastAction);
            // Acts only when the singleton's last action says this view asked for the session,
            // then clears it so a repeated event is ignored. The chat opens, the list switches to
            // calls or sessions (or is refreshed if already shown), and 200 ms later the session
            // is selected and opened.
            if(IntentConstants.SESSION_CREATED.equals(lastAction) || IntentConstants.SESSION_CREATED_CALL.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (sessionInfo != null) {
                    if(chatPaneController!=null) {
                        SessionInfo session = sessionInfo;
                        ClientSingleton.getInstance().runLater(()-> {
                            try {
                                chatPaneController.openChat(session);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    // Example: a last action of SESSION_CREATED_CALL gives tab 4; SESSION_CREATED
                    // gives tab 3.
                    AtomicInteger tab = new AtomicInteger(IntentConstants.SESSION_CREATED_CALL.equals(lastAction) ? 4 : 3);
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(()-> {
                             if (currentTab != tab.get())
                                 initImagesAndCreateMenu(tab.get());
                             else{

                                 TabBaseView tabBaseView = getTabBaseView();
                                 if(tabBaseView!=null && (currentTab==3 || currentTab==4))
                                 tabBaseView.updateList();
                             }
                             TimerExecutor.getInstance().setMyAction(() -> setSelectedSessionCell(true, si, Constants.OPEN_SESSION_WITH_PROFILE)).startWithDelay(200);
                    });
                }
            }
        }else if (action.equals(IntentConstants.SESSION_REMOVED)) {
            sessionRemoved();
        }else if (action.equals(IntentConstants.CONTACT_ADDED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            // Also guarded by the last action. In mode 1 it stops right after clearing it. The
            // session is looked up by contact and otherwise requested from the connector; any
            // failure leaves it null, and then only the loading pane is removed.
            if(IntentConstants.CONTACT_ADDED.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (currentViewMode.get() == 1) {
                    return;
                }
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
                if (sessionInfo == null) {
                    try {
                        sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSession(List.of(contactInfo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sessionInfo != null) {
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(() -> {
                        if(si.getSessionId()==null){
                            clearSelection();
                        }else{
                            setSelectedItemId(si);
                        }
                        // Example: on tab 2, tab becomes -1, so the not-authorized list is
                        // refreshed in place. From any other tab it switches to 2.
                        int tab = currentTab==2? -1 : 2;
                        openChatSession(si, true);
                        if(tab!=-1 && tab!=currentTab)
                            initImagesAndCreateMenu(tab);
                        else
                            tabNotAutorizedContactsController.updateList();
                        removeLoadingPane();
                    });
                } else
                    removeLoadingPane();
            }
        } else if (action.equals(IntentConstants.CONTACT_REMOVED)) {
            // The row is removed in place only on tab 2 when data names the contact. Every other
            // case just clears the selection.
            if(currentTab==2) {
                if (data != null && data.containsKey("contactInfo")) {
                    ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                    ClientSingleton.getInstance().runLater(()-> {
                        setSelectedItemId("");
                        csAction();
                        tabNotAutorizedContactsController.contactInfoRemoved(contactInfo);
                    });
                } else
                    clearSelection();
            }else
                clearSelection();
        } else {
            ClientSingleton.getInstance().runLater(()-> onAction(action, data));
        }
    }

    /**
     * Replaces any open notification with one titled by the assistant SIP device. The text is the
     * localized string for the given key. The third argument is false only for the dialing key.
     * Nothing is shown when no device is set.
     */
    private void assistantStateChanged(String assistant_state) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String assistantSipDevice = clientConnector.getSIPDevice();
            if (assistantSipDevice != null) {
                Notification.getInstance(this).closeNotification();
                Notification.getInstance(this).addNotification(assistantSipDevice, ClientSingleton.getInstance().getString(assistant_state), !assistant_state.equals("assistant_state_dialing"), "activity/activity_outgoingcall_icon@2x.png");
            }
        });
    }

    /**
     * A cell with a session opens that session; otherwise its contact is opened. Tab -1 keeps the
     * current tab.
     */
    @Override
    public void openSession(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }

    @Override
    public void openSessionEditor(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        }
    }

    /**
     * The open mode defaults to profile and may be overridden by OPEN_SESSION_MODE. The tab key is
     * optional. A contact is used only when no session is given.
     */
    private void openSession(Map<String, Object> data) {
        int openMode = Constants.OPEN_SESSION_WITH_PROFILE;
        if (data.containsKey(Constants.OPEN_SESSION_MODE))
            openMode = (int) data.get(Constants.OPEN_SESSION_MODE);


        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        ClientSingleton.toLog(getClass().getSimpleName(), "Open chat. Try to find session  = " + sessionInfo + " openMode=" + openMode);
        int tab = data.get("tab") == null ? -1 : (Integer) data.get("tab");
        if (sessionInfo != null) {
            openSession(sessionInfo, tab, openMode);
        } else if (data.get("contactInfo") != null) {
            openSession((ContactInfo) data.get("contactInfo"), tab, openMode);
        }
    }

    /**
     * Selection is switched off and on so the tabs redraw around the new id. A tab change is
     * posted. The window is shown, the call notification is hidden and the loading pane removed.
     */
    private void open(int tab) {
        setSelectedSessionCell(false);
        ClientSingleton.toLog(getClass().getSimpleName(), "onOpenSession tab=" + tab + " currentTab=" + currentTab);
        if (tab != -1 && currentTab != tab) {
            ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(tab));
        }
        setSelectedSessionCell(true);
        ClientSingleton.getInstance().showWindow();
        getCallNotificationPane().setShowing(null, false);
        removeLoadingPane();
    }

    /**
     * value must not be null because its class is logged. A session is selected and its session
     * and call rows updated. A contact is mapped to a session, and when none is found the chat
     * view closes and no tab change happens. In mode 1 the session is queued instead of opened.
     */
    private <T> void openSession(T value, int tab, int openMode) {
        boolean withResize = currentViewMode.get() == 1;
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
            sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
            if (sessionInfo == null) {
                sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSession(contactInfo);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "openSession sessionInfo=" + sessionInfo +
                    " ClientSingleton.getInstance().getUserID(contactInfo)=" + ClientSingleton.getInstance().getUserID(contactInfo) +
                    " contactInfo.getId()=" + contactInfo.getId());
            if (sessionInfo != null) {
                // A session without an id is selected by the contact's user id, matching how the
                // contact lists identify it.
                setSelectedItemId(sessionInfo.getSessionId() == null ? ClientSingleton.getInstance().getUserID(contactInfo) : sessionInfo.getSessionId());
            } else {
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

    @Override
    public void sessionRemoved() {
        clearSelection();
        updateSessionsLists();
    }

    /**
     * Reloads whichever of the sessions or calls lists is on screen. On the other tabs nothing
     * reloads.
     */
    private void updateSessionsLists() {
        if (currentTab == 3) {
            if (tabSessionsController != null) tabSessionsController.updateList();
        } else if (currentTab == 4) {
            tabCallsController.updateList();
        }
    }


    /**
     * A null session is ignored. The sessions row gets update kind 1, the same value openSession
     * passes.
     */
    private void updateSessionsTabs(SessionInfo sessionInfo) {
        if (sessionInfo == null)
            return;

        if (tabSessionsController != null)
            tabSessionsController.updateHandler(sessionInfo, 1);

        if (tabCallsController != null)
            tabCallsController.updateHandler(sessionInfo);
    }

    /**
     * Runs on the FX thread, posted by onNotifiedMessage. Each branch reads the keys its action
     * needs from data. The final branch handles any other action that carries a messageInfo.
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
            // Example: a 40-character device name becomes its first 30 characters followed by
            // "...".
            if (deviceInfo != null && deviceInfo.length() > 30) deviceInfo = deviceInfo.substring(0, 30) + "...";
            if (action.equals(Constants.ASSISTANT_STATUS_REGISTERED)) {
                Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                        deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_added"), true,
                        "notification/phone_connected.png");
            } else {
                Notification.getInstance(this).addNotification(ClientSingleton.getInstance().getString("chat_call_line_menu6"),
                        deviceInfo + " " + ClientSingleton.getInstance().getString("audio_device_was_removed"), true,
                        "notification/phone_disconnected.png");
                // After unregistering, the menu icon is redrawn from the current client state,
                // since getStateImage's state-4 icon depends on the phone device.
                String imagePath = getStateImage(ClientSingleton.getInstance().getCurrentClientState());
                fx_imgTabMenu.setImagePath(imagePath);
            }
            if (tabTabMenuController != null) tabTabMenuController.setAssistanceDeviceState();


        } else if (action.equals(Constants.SHARE_DESKTOP)) {
            // The window is iconified and the call notification hidden while the share-desktop
            // pane is shown.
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
                // From mode 1 the view switches first and the editor opens 500 ms later, once the
                // chat pane exists. In list mode it opens at once.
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
            // While the video processor reports the desktop as shown, only that flag is cleared.
            // Otherwise the pane is hidden and, if a call is still active 300 ms later, the window
            // is shown again.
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
            // 300 is the width showSidebar ends at, so it means the column is open. It is not
            // collapsed during full-screen video.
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

                if (!ClientSingleton.getInstance().isFocused()) {
                    getCallNotificationPane().addVideoPane(lineInfo);
                }
                new Thread(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::startVideo)).start();

                if (!getVideoProcessor().isCapturing())
                    getVideoProcessor().setCapturing(true);
            }
        } else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
            // The line pane is matched by comparing LineInfo hash codes; only one matching pane is
            // toggled.
            LineInfo lineInfo = (LineInfo) data.get("lineInfo");
            getCallNotificationPane().onRecordCall(lineInfo, (Boolean) data.get("isRecording"));
            ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> {
                if (lineInfoPane.getLineInfo() != null && lineInfo.hashCode() == lineInfoPane.getLineInfo().hashCode())
                    return true;
                return false;
            }).findAny().ifPresent(LineInfoPane::onRecordCall);
        } else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)) {
            // Mute is applied to the notification pane, every line pane whose line is in state 3,
            // 4, 5, 10 or 16, the share-desktop pane and the USB device.
            getCallNotificationPane().onMute();
            ClientSingleton.getInstance().getLineInfoPanes().stream().filter(lineInfoPane -> {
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
            // A contact opens the contact profile; without one, only a group session opens the
            // group viewer.
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                openProfileViewer(contactInfo);
            } else if (sessionInfo != null && sessionInfo.isGroup())
                openGroupViewer(sessionInfo);
        } else if (action.equals(Constants.DO_NOT_DISTURB_)) {
            if (tabSessionsController != null && sessionInfo != null) tabSessionsController.setMute(sessionInfo);
        } else if (action.equals(Constants.DO_NOT_DISTURB)) {
            if (tabSessionsController != null && sessionInfo != null) tabSessionsController.setMute(sessionInfo);
        } else if (data.containsKey("messageInfo")) {
            MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
            if (messageInfo.getType() != 14 &&
                    (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {

                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(mSessionInfo -> {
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
     * Created on first use together with the shared video processor, and it reports new-message
     * checks back to this controller.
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
     * Messages for the open chat are shown and marked read. Messages for any other session trigger
     * a badge recount. The sessions list reloads in both cases.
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

    /**
     * A removed type-14 message makes the open chat reset its state instead of deleting a row.
     * Badges are then recounted and the shown sessions or calls list reloaded.
     */
    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            if (messageInfo.getType() == 14) {
                chatPaneController.setState();
            } else {
                chatPaneController.onMessageRemoved(sessionInfo, messageInfo);
            }
        }
        checkNewMessages();
        if (currentTab == 3) {
            tabSessionsController.updateList();
        } else if (currentTab == 4) {
            tabCallsController.updateList();
        }
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (chatPaneController != null) {
            chatPaneController.onMessageUpdated(sessionInfo, messageInfo);
        }
    }


    /**
     * null arguments are ignored. The chat pane is fed only in list mode. An
     * IndexOutOfBoundsException is retried once after 500 ms, and a second one reloads the whole
     * chat list. Type 14 messages go to the typing handler instead.
     */
    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if ((sessionInfo == null) || (messageInfo == null))  return;
        if (currentViewMode.get() == 0) {
            if (messageInfo.getType() != 14) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onMessageReceived chatPaneController != null  : " + (chatPaneController!=null));
                if (chatPaneController != null) {
                    try {
                        chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                    } catch (IndexOutOfBoundsException e){
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message e : " + e.getMessage());
                        TimerExecutor.getInstance().setMyAction(() -> {
                            try {
                                chatPaneController.onMessageReceived(sessionInfo, messageInfo);
                            } catch (IndexOutOfBoundsException ex){
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error on adding message : " + ex.getMessage());
                                chatPaneController.refreshList();

                            }
                        }).startWithDelay(500L);
                    }
                }
                // Marks the open chat read, but only while the window has focus.
                sendRead();

            } else {
                if (chatPaneController != null) {
                    ClientSingleton.getInstance().runLater(() -> chatPaneController.receivedMassageOnTyping(sessionInfo, messageInfo));
                }
            }
        }
        // When the first message of the open session arrives, the list jumps to calls for a type-8
        // message or to sessions for any other type. Example: a new session's first message of
        // type 8 switches to tab 4.
        if (sessionInfo.getMessages().size() == 1 && chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            int tab = messageInfo.getType() == 8 ? 4 : 3;
            if (currentTab != tab) {
                ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(tab));
            }
        }
        // A type-8 message stops local capture if the active line has video, copies the call
        // record and refreshes the calls list when it is shown.
        if (messageInfo.getType() == 8 ) {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null && (lineInfo.isVideoEnabled() || ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo))) {
                getVideoProcessor().setCapturing(false);
            }
            makeCallRecordCopy(messageInfo);
            if (currentTab == 4){
                tabCallsController.updateList();
            }
        } else {
            if (tabSessionsController != null && sessionInfo.getMessages().size() > 1)
                tabSessionsController.onMessageReceivedOrUpdated(sessionInfo, messageInfo);
        }
        // Same rule as the onAction branch: statuses 1 and 12, needNotification true, and no
        // "nodisturb" property.
        boolean isCheckNewMessages = needNotification(sessionInfo);
        if (isCheckNewMessages && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
            boolean noDisturb = sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb");
            if (!noDisturb)addNotification(messageInfo);
        }

    }

    /**
     * Posted because onMessageReceived may run off the GUI thread.
     */
    private void addNotification(MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> Notification.getInstance(this).addNotification(messageInfo));
    }

    /**
     * null is ignored. Event 7, or event 5 on a session whose status is 5, is handled as a
     * removal; event 7 also reloads the chat list 500 ms later. Events 1 and 4 rename the rows.
     * Event 101 refreshes the rows and badges. Other events are ignored.
     */
    @Override
    public void onSessionEventReceived(SessionInfo sessionInfo, int event) {
        if (sessionInfo == null) return;
        if (event == 7 || (event == 5 && sessionInfo.getStatus() == 5)) {
            sessionRemoved();
            if (event == 7 && chatPaneController != null) {
                TimerExecutor.getInstance().setMyAction(() -> chatPaneController.refreshList(-1)).startWithDelay(500L);
            }
        } else if (event == 1 || event == 4) {
            ClientSingleton.getInstance().runLater(() -> {
                if (tabSessionsController != null) {
                    tabSessionsController.setNewName(sessionInfo);
                }
                if (tabCallsController != null){
                    tabCallsController.setNewName(sessionInfo);
                }
            });
        } else if (event == 101) {
            updateSessionsTabs(sessionInfo);
            checkNewMessages();
        }
    }

    /**
     * Copies a call's recording into the folder set by SAVE_CALL_RECORDS_PATH, inside a date-named
     * subfolder. It acts only when the message names a record file, that path does not exist
     * locally, SAVE_CALL_RECORDS is true and a folder is set. The file is downloaded first and
     * copied when the transfer ends.
     */
    private void makeCallRecordCopy (MessageInfo messageInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getActivity()=" + messageInfo.getActivity());
        if (messageInfo.getActivity() == null || messageInfo.getActivity().getFile() == null || messageInfo.getActivity().getFile().isEmpty()) return;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getContent()=" + messageInfo.getContent());
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String fName = sdf.format(new Date(messageInfo.getTime()));
        String recordFile = messageInfo.getActivity().getFile();
        File callRecordFile = new File (recordFile);
        AtomicReference<String> fileName = new AtomicReference<>(callRecordFile.getName());

        try{
            // The target name is caller_called_HHmmss.wav. Example: caller 101, called 202, time
            // 14:05:09 gives 101_202_140509.wav. If the JSON cannot be parsed, the record file's
            // own name is kept.
            Pair<String, String> p = JsonMessageParser.getCallerCalled(messageInfo);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(p.getKey()).append("_").append(p.getValue()).append("_").append(fName).append(".wav");
            fileName.set(stringBuilder.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile=" + callRecordFile + " fileName=" + fileName);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy callRecordFile.exists()=" + callRecordFile.exists());
        if (!callRecordFile.exists()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent( clientConnector -> {
                Map localProperties = clientConnector.getProperties();
                boolean isSaveCallRecords = false;
                if (localProperties.get(Constants.SAVE_CALL_RECORDS) != null) {
                    isSaveCallRecords = (boolean)localProperties.get(Constants.SAVE_CALL_RECORDS);
                }
                if (!isSaveCallRecords) return;
                if (localProperties.get(Constants.SAVE_CALL_RECORDS_PATH) == null) return;
                clientConnector.getRecord(recordFile, new FileTransferListener() {
                    @Override
                    public void transferStarted(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferProgress(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        File file = null;
                        try {
                            file = clientConnector.getFile(fileInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Nothing is written when the downloaded file cannot be obtained.
                        if (file == null) return;
                        StringBuilder stringBuilderPath = new StringBuilder(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String fName = sdf.format(new Date(messageInfo.getTime()));
                        stringBuilderPath.append(File.separator).append(fName);
                        Path path = Paths.get(stringBuilderPath.toString());
                        try {
                            // A failure to create the folder is printed and the copy is still
                            // tried, which then fails and is printed as well.
                            Path path1 = Files.createDirectories(path);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy path1=" + path1);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        Path basePath = path.toAbsolutePath().normalize();
                        Path targetPath = basePath.resolve(fileName.get()).normalize();
                        // The name must resolve to a child inside the dated folder. A name that
                        // climbs out of it, or resolves to the folder itself, is logged and
                        // skipped.
                        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy invalid fileName=" + fileName.get());
                            return;
                        }
                        File newFile = new File(stringBuilderPath.toString(), fileName.get());
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy newFile=" + newFile);
                        // Both streams are closed by try-with-resources, and the file is copied in
                        // 4096-byte chunks.
                        try (FileInputStream fis = new FileInputStream(file); FileOutputStream fos = new FileOutputStream(newFile)) {
                            byte[] b = new byte[4096];
                            int n;
                            while ((n = fis.read(b))!= -1){
                                fos.write(b, 0, n);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
    }

    /**
     * Called for each line state change. It drops the assistant line once any line is in a state
     * other than 8, 0 or 18, and clears ringtone mute outside state 2. It then runs the
     * end-of-call or connected steps below, refreshes the numpad, and decides whether to show the
     * call notification.
     */
    @Override
    public void setLineViewState(LineInfo lineInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 1 lineInfo=" + lineInfo + " state=" + lineInfo.getState() + " ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo) + " fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        if (lineInfo.getState() != 8 && lineInfo.getState() != 0 &&
                lineInfo.getState() != 18 && !fx_vbAssistantLine.getChildren().isEmpty()) {
            removeAssistantLine();
        }
        if (lineInfo.getState() != 2 && isRingtoneMuted()) {
            setRingtoneMuteState(false);
        }
        switch (lineInfo.getState()) {
            // States 8, 0 and 18 end the call's view. The video divider and pane are reset,
            // compact mode returns if it was recorded, capture stops and the tab column reopens.
            // If the share pane was showing it is hidden and the window reappears after 300 ms.
            // With exactly one working line left, that line's pane is redrawn.
            case 8:
            case 0:
            case 18:{

                if (myChatVideoSplitPaneSlider != null && !myChatVideoSplitPaneSlider.isDividerOnStartPosition()){
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
                if (videoPaneController != null && videoPaneController.getLineInfo() != null) {
                    videoPaneController.setLineInfo(null);
                    getVideoProcessor().clearDesktopShowing();
                    ClientSingleton.getInstance().clearFullVideoScreen();

                    if (lastViewPaneMode == 1) {
                        currentViewMode.set(lastViewPaneMode);
                        lastViewPaneMode = -1;
                    }

                }
                getVideoProcessor().setCapturing(false);
                if (fx_spProfileListTab.getMaxWidth() != 300.0){
                    showTabsPane();
                }
                boolean isShareDesktopShowing = false;
                if (shareDesktopPane != null){
                    isShareDesktopShowing = shareDesktopPane.isShowing();
                }
                hideShareDesktopPane();
                if (isShareDesktopShowing){
                    TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelayInGUIThread(300L);
                }
                ClientSingleton.getInstance().closeContactListView();
                setClientStateInMenuTab();
                    if (AudioCaller.getWorkingLinesCount() == 1) {
                        fx_vbActiveLines.getChildren().stream()
                                .filter(node -> {
                                    if (node instanceof LineInfoPane) {
                                        LineInfoPane lineInfoPane = ((LineInfoPane)node);
                                        LineInfo lineInfo1 = lineInfoPane.getLineInfo();
                                        return lineInfo1 != null && (lineInfo1.getState() != 0 && lineInfo1.getState() != 18 && lineInfo1.getState() != 8);
                                    }
                                    return false;
                                })
                                .peek(node -> ClientSingleton.toLog(this.getClass().getSimpleName(), "LineInfoPane lineInfo=" + (((LineInfoPane)node).getLineInfo())))
                                .forEach(node -> ((LineInfoPane)node).invalidateLinePane());
                    }
            }
            break;
            // State 3 with two working lines in compact mode redraws a pane whose line is in state
            // 4. With local video, the mode is recorded, the session may be opened, the divider
            // placed and capture started. Otherwise the chat opens 100 ms later when
            // OPEN_CHAT_AFTER_ANSWER is true.
            case 3:
                if (currentViewMode.get() == 1 && AudioCaller.getWorkingLinesCount() == 2){
                    ClientSingleton.getInstance().getLineInfoPanes().stream()
                            .filter( lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4)
                            .findAny()
                            .ifPresent(LineInfoPane::invalidateLinePane);
                }
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    lastViewPaneMode = currentViewMode.get();
                    // The session is opened only while the window is focused and the line has a
                    // session, and then only in mode 1 or when nothing is selected.
                    if (ClientSingleton.getInstance().isFocused() && lineInfo.getSessionInfo() != null) {
                        if (currentViewMode.get() == 1) {
                            openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                        } else if (getSelectedItemId().isEmpty()) {
                            openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
                        }

                    }
                    if (fx_ChatSplit.isVisible()) {
                        openVideoPane(lineInfo);
                    }
                    if (videoPaneController != null) {
                        getVideoProcessor().setOutputFrameSize();
                        videoPaneController.setCapturing();
                        videoPaneController.setLineInfo(lineInfo);
                    }
                } else {
                    ClientSingleton.getInstance().getBooleanProperty(Constants.OPEN_CHAT_AFTER_ANSWER)
                            .ifPresent(b -> {
                                if (b) {
                                    TimerExecutor.getInstance().setMyAction(() -> openSession(lineInfo.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE)).startWithDelayInGUIThread(100L);
                                }
                            });
                }
                break;
            default:
                break;
        }
        if (currentTab == 6){
            tabNumpadController.setNumpadMode();
        }
        switchCallNotificationVisibility(lineInfo);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 2 lineInfo=" + lineInfo + " state=" + lineInfo.getState());
    }

    /**
     * Does nothing when there is no active line.
     */
    public void switchCallNotificationVisibility() {
        LineInfo lineInfo = AudioCaller.getActiveLine();
        if (lineInfo != null) switchCallNotificationVisibility(lineInfo);
    }

    /**
     * No line or no working lines hides the notification. In mode 1 it shows only while the window
     * is unfocused, and never in notification mode 2. In other modes, a line in state 1 or 2 under
     * notification mode 2 hides it; otherwise needNotification decides. Hiding also refreshes the
     * line panes' view mode.
     */
    private void switchCallNotificationVisibility(LineInfo lineInfo) {
        AudioCaller.getWorkingLinesCount();
        if (lineInfo != null && (lineInfo.getState() == 2)) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "SwitchCallNotificationVisibility " +
                    "callNotificationPane == null=" + (getCallNotificationPane() == null) +
                    " chatPaneController.isCallPanesVisible()=" + (chatPaneController == null ? "null" : chatPaneController.isCallPanesVisible()) +
                    " ClientSingleton.getInstance().isOpenedPopupsListEmpty()=" + ClientSingleton.getInstance().isOpenedPopupsListEmpty() +
                    "\nCallBasePane.getIncomingNotificationMode()=" + CallBasePane.getCallViewNotificationMode() +
                    "\nClientSingleton.getInstance().getParentWindow().isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused() +
                    "\nneedNotification(sessionInfo)=" + needNotification(lineInfo.getSessionInfo()) +
                    "\nvideoProcessor.isDesktopShowing()=" + getVideoProcessor().isDesktopShowing() +
                    " lineInfo = " + lineInfo);
        }
        if (lineInfo == null || AudioCaller.getWorkingLinesCount() == 0) {
            getCallNotificationPane().setShowing(lineInfo, false);
            return;
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "switchCallNotificationVisibility lineInfo.getState() = " + lineInfo.getState() + " currentViewMode.get()=" + currentViewMode.get());
        boolean isSetShowing;
        if (currentViewMode.get() == 1) {
            if (CallBasePane.getCallViewNotificationMode() == 2) {
                isSetShowing = false;
            } else {
                isSetShowing = !ClientSingleton.getInstance().isFocused();
            }
        } else if ((lineInfo.getState() == 2 || lineInfo.getState() == 1) && CallBasePane.getCallViewNotificationMode() == 2) {
            isSetShowing = false;
        } else if ((lineInfo.getState() == 2 || lineInfo.getState() == 1) && CallBasePane.getCallViewNotificationMode() == 2) {
            isSetShowing = false;
        } else {
            SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(lineInfo);
            isSetShowing = needNotification(sessionInfo);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "switchCallNotificationVisibility isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused() + " isSetShowing=" + isSetShowing);
        if (isSetShowing) {
            getCallNotificationPane().showCallNotification(lineInfo);
        } else {
            getCallNotificationPane().setShowing(lineInfo, false);
            switchLinesViewMode();
        }
    }

    /**
     * A null session, or an unfocused window, returns true. When the window is focused and a chat
     * pane exists, it returns false if any call line's session is the chat shown, and true
     * otherwise. The argument is only checked for null, so every non-null session gives the same
     * result.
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

    /**
     * New line panes go to index 0, so the newest is on top. A pane that is already present is not
     * added again.
     */
    public void addToActiveLines(LineInfoPane lineInfoPane) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addToActiveLines 1 lineInfo=" + lineInfoPane.getLineInfo()
                + " lines =  " + fx_vbActiveLines.getChildren().size());

        addPaneToParent(fx_vbActiveLines, lineInfoPane, 0);
        fx_spActiveLines.layout();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "addToActiveLines 2 lineInfo=" + lineInfoPane.getLineInfo()
                + " lines =  " + fx_vbActiveLines.getChildren().size());
    }

    /**
     * Rebuilds one pane per parking-slot contact, only when a connector is present; otherwise the
     * previous list is kept.
     */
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

    /**
     * Posted, because contact state changes may arrive off the GUI thread.
     */
    public void contactInfoStateChanged(ContactInfo contactInfo) {
        ClientSingleton.getInstance().runLater(() -> onStateChanged(contactInfo));
    }

    /**
     * Passes a contact's state change to the chat, the parking rows, both contact lists, its
     * session row, the speed-dial list and an open group profile. Each target is skipped while it
     * does not exist.
     */
    private void onStateChanged(ContactInfo contactInfo) {
        if (chatPaneController != null) {
            chatPaneController.contactStateChanged(contactInfo);
        }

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
            if ("GroupProfileViewController".equals(child.getId())) {
                if (chatPaneController != null) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "onStateChanged chatPaneController.getCurrentSessionInfo() = " + chatPaneController.getCurrentSessionInfo());
                    groupProfileViewController.contactInfoStateChanged(contactInfo);
                }
            }
        }
    }

    /**
     * The pane is created once and added once. false shows "connecting via" with the SIP device
     * and no call button. true shows "connected via" with the connected device, or a generic
     * connected text when there is none, and adds the call button.
     */
    private void addAssistantLine(boolean isConnected) {
        if(assistantLinePane == null){
            assistantLinePane = new AssistanceLinePane();
        }
        if (!fx_vbAssistantLine.getChildren().contains(assistantLinePane)) {
            addPaneToParent(fx_vbAssistantLine, assistantLinePane);
        }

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

    /**
     * Rebuilds the parking box from scratch. clear also removes the "parking" label, so it is put
     * back at the top only when at least one slot in state 8 is shown.
     */
    public void addToParksLines() {
        fx_vbParksLines.getChildren().clear();
        // only parking slots in state 8 are shown
        for (ParkingLinePane parkingLinePane : parkLines) {
            if (parkingLinePane.getState() == 8) {
                addPaneToParent(fx_vbParksLines, parkingLinePane);
            }
        }
        if (!fx_vbParksLines.getChildren().isEmpty() && !fx_vbParksLines.getChildren().contains(fx_lbParks)) {
            fx_vbParksLines.getChildren().add(0, fx_lbParks);
            fx_lbParks.setText(ClientSingleton.getInstance().getString("contacts_parking"));
        }
    }

    /**
     * Removing the last pane empties the box, which may bring back the assistant line through the
     * listener set in initActiveLinePanes.
     */
    public void removeFromActiveLines(LineInfoPane lineInfoPane) {
        fx_vbActiveLines.getChildren().remove(lineInfoPane);
        fx_spActiveLines.layout();
    }

    /**
     * Reads the bundle passed to initialize; a missing key makes ResourceBundle throw.
     */
    public String getString(String name) {
        return resources.getString(name);
    }


    private void setClientStateInMenuTab() {
        setClientStateInMenuTab(ClientSingleton.getInstance().getCurrentClientState());
    }

    /**
     * The menu controller gets the state only while the menu tab is shown.
     */
    private void setClientStateInMenuTab(int state) {
        if (tabTabMenuController != null && currentTab == 0) {
            tabTabMenuController.setClientState(state);
        }
    }

    @Override
    public boolean isNeedNotifyOnNewMessage(SessionInfo sessionInfo) {
        return needNotification(sessionInfo);
    }

    /**
     * Every badge request ends here. The subject debounces them, so a burst of calls gives one
     * count.
     */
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

    /**
     * Turning simple view off is skipped when the chat is not in simple view. Turning it on always
     * applies. chatPaneController must exist.
     */
    private void setChatSimpleView(boolean mode) {
        if (!mode && !chatPaneController.isSimpleViewMode()) {
            return;
        }
        chatPaneController.setSimpleViewMode(mode);
    }

    /**
     * The viewer is created once. It opens when the profile view is empty, when its child is not a
     * group viewer, or when the controller's session id matches this group. When another group is
     * shown, nothing changes.
     */
    private void openGroupViewer(SessionInfo sessionInfo) {
        if(groupProfileViewController == null){
            groupProfileViewController = new GroupProfileViewController(resources, this);
        }
        Node node = groupProfileViewController.getNode(sessionInfo);
        if (fx_ProfilesView.getChildren().isEmpty()) {
            openProfileView(node);
        } else if (!fx_ProfilesView.getChildren().isEmpty()) {
            Node child = fx_ProfilesView.getChildren().get(0);
            if (!"GroupProfileViewController".equals(child.getId())
                    || sessionInfo.getSessionId().equals(groupProfileViewController.getSessionId())) {
                openProfileView(node);
            }
        } else {
            closeProfileView();
        }
    }

    /**
     * One profile viewer is reused and refilled for each contact.
     */
    private void openProfileViewer(ContactInfo contactInfo) {
        if (profileViewController == null) {
            profileViewController = new ProfileViewController(resources, this);
        }

        profileViewController.initProfileViewer(contactInfo);
        openProfileView(profileViewController.getNode());
    }


    /**
     * Call details and call activity views get a new controller on each open.
     */
    private void openCallDetail(MessageInfo messageInfo) {
        CallDetailsViewController callDetailsViewController = new CallDetailsViewController(resources, messageInfo, this);
        openProfileView(callDetailsViewController.getNode());
    }

    private void openCallDetail(LineInfo lineInfo) {
        CallActivityViewController callActivityViewController = new CallActivityViewController(this, lineInfo);
        openProfileView(callActivityViewController.getNode());
    }

    /**
     * Detaches the listener of a call activity view that is being replaced, shows the new node in
     * place of the old child and sets the width to 300. If the profile side is hidden, the divider
     * is moved to reveal it.
     */
    private void openProfileView(Node node) {
        if (!fx_ProfilesView.getChildren().isEmpty() && fx_ProfilesView.getChildren().get(0) instanceof CallActivityViewController) {
            ((CallActivityViewController) fx_ProfilesView.getChildren().get(0)).removeSessionInfoListener();
        }
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, node);
        if (fx_ProfilesView.getMaxWidth() != 300.0) {
            fx_ProfilesView.setMaxWidth(300.0);
        }
        if (myProfileSplitPaneSlider == null) {
            initProfileSplitPane();
        }
        if (!myProfileSplitPaneSlider.isAimContentVisible()) {

            // divider position as a fraction, so that the profile pane gets 300 px
            double rightPos = fx_hbChatPane.getWidth() != 0 ?
                    300.0 / fx_hbChatPane.getWidth() : 0.47;
            double leftPos = 1 - rightPos;

            // The divider fraction gives the profile 300 px. Example: a chat area 1200 px wide
            // gives rightPos 0.25 and leftPos 0.75. A width of 0, before layout, falls back to
            // 0.47.
            myProfileSplitPaneSlider.moveDivider(true, leftPos, 300.0);

            if (videoPaneController != null && !videoPaneController.getCurrentInfoMode()) {
                videoPaneController.setInfoPaneImages(0);
            }
            if (chatPaneController != null) {
                chatPaneController.clearInfoPaneImages();
            }
        }
    }

    /**
     * Does nothing before the profile slider exists. The children are not cleared here;
     * dividerClosed clears them once the slider reports the side as closed.
     */
    private void closeProfileView() {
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
        // The chat side gets 350 px. Example: a 1050 px split gives rightPos 1/3. An unlaid-out
        // split falls back to 0.35.
        double rightPos = fx_ChatSplit.getWidth() != 0 ?
                350.0 / fx_ChatSplit.getWidth() : 0.35;
        double leftPos = 1 - rightPos;
        myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350.0);
    }

    @Override
    public void closeChatView() {
        myChatVideoSplitPaneSlider.moveDividerToEndPosition();
    }

    /**
     * Finds a call line whose session has the same id. sessionInfo must have an id. Without a
     * match, nothing opens.
     */
    public void openCallActivity(SessionInfo sessionInfo) {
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
        if (lineInfo.getSessionInfo() != null) {
            openCallHistory(lineInfo.getSessionInfo());
        }
    }

    /**
     * A session with one non-user party opens that contact's activity viewer. Any other session
     * opens the history viewer, fixed at 265 px wide with 32 px of minimum height per row.
     * Example: 5 rows give 160 px.
     */
    public void openCallHistory(SessionInfo sessionInfo) {
        Pane node = null;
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

    /**
     * Toggles the side pane. When empty, it looks up the selected session. In mode 1 it only
     * returns to list mode, and the profile is not opened.
     */
    public void openProfile() {
        if (fx_ProfilesView.getChildren().isEmpty()) {
            getSelectedItemId()
                    .flatMap(id -> ClientSingleton.getInstance().getSessionInfo(id))
                    .ifPresent(sessionInfo -> {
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

    /**
     * null is ignored. A group opens the group viewer; otherwise the session's contact, if any,
     * opens the contact profile.
     */
    @Override
    public void openProfile(SessionInfo sessionInfo) {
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

    /**
     * id is the slider's own id. For the chat/video split, simple view ends when the divider sits
     * at its start position. For the profile split, if the video pane's chat is open, the chat
     * side is given back its 350 px.
     */
    @Override
    public void dividerOpened(String id) {
        if ("chatVideoSplit".equals(id)) {
            if (myChatVideoSplitPaneSlider.isDividerOnStartPosition()) {
                setChatSimpleView(false);
            }
            if (fx_ProfilesView.getChildren().isEmpty()) {
                chatPaneController.setInfoButtonImage();
            }
        } else {
            if (videoPaneController != null && videoPaneController.isChatOpened()) {

                double rightPos = fx_ChatSplit.getWidth() != 0 ?
                        350.0 / fx_ChatSplit.getWidth() : 0.35;
                double leftPos = 1 - rightPos;
                myChatVideoSplitPaneSlider.moveDivider(true, leftPos, 350.0);
            }
        }
    }

    /**
     * Closing the chat side turns on simple view and drops older messages. Closing the profile
     * side moves the video divider to its end when local video is on and the video pane's chat is
     * closed, then empties the profile view.
     */
    @Override
    public void dividerClosed(String id) {
        if ("chatVideoSplit".equals(id)) {
            setChatSimpleView(true);
            if (chatPaneController != null) {
                chatPaneController.removeFromOldMessages();
            }
        } else {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (myChatVideoSplitPaneSlider != null && lineInfo != null
                    && ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)
                    && videoPaneController != null && !videoPaneController.isChatOpened()) {
                myChatVideoSplitPaneSlider.moveDividerToEndPosition();
            }
            if (chatPaneController != null) {
                chatPaneController.setInfoButtonImage();
            }
            fx_ProfilesView.getChildren().clear();
        }
    }

    @Override
    public void onCloseViewer() {
        closeProfileView();
    }

    /**
     * After 100 ms, the sessions and calls rows take the new name and the saved contact is shown
     * in the read-only profile viewer.
     */
    @Override
    public void reopenProfileEditor(ContactInfo contactInfo) {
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
        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(contactInfo));
    }

    /**
     * The name is hidden when it is null or empty, or when state is -1 and status is 0 (&& binds
     * before ||). Example: a named contact with state -1 and status 0 gives true.
     */
    private void onCreateProfileEditor(ContactInfo ci) {
        final AtomicBoolean isNotShowContactName = new AtomicBoolean(ci.getName() == null
            || ci.getName().isEmpty()
            || ci.getState() == -1 && ci.getStatus() == 0);

        ClientSingleton.toLog(getClass().getSimpleName(), "createProfileEditor name "
            + ci.getName() + " isNotShowContactName=" + isNotShowContactName.get() + " state=" + ci.getState()
            + " status=" + ci.getStatus());
        final ProfileEditController profileViewController = new ProfileEditController(resources, this);
        profileViewController.initProfileViewer(ci, isNotShowContactName.get());
        openProfileView(profileViewController.getNode());
        profileViewController.setTextFieldFocus();

        if (chatPaneController != null) {
            chatPaneController.clearInfoPaneImages();
        }
    }

    /**
     * Replaces the profile view's child without moving the divider.
     */
    @Override
    public void createActivitiesViewer(final ContactInfo ci) {
        final ActivityViewerController activityViewerController = new ActivityViewerController(this, ci);
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, activityViewerController.getNode());
    }

    /**
     * An animation starts only when neither animation is running, so a hide in progress is not
     * reversed mid-way. The icons pane and tab menu go back at index 0, and CSS and layout run
     * only when something was actually added.
     */
    private void showTabsPane() {

        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            showSidebar.play();
        }

        boolean update = false;

        if (!fx_vbIconsBox.getChildren().contains(fx_IconsPane)) {
            update = true;
            fx_vbIconsBox.getChildren().add(0, fx_IconsPane);
        }

        if (!fx_RootPane.getChildren().contains(fx_viewTabMenu)) {
            update = true;
            fx_RootPane.getChildren().add(0, fx_viewTabMenu);
        }

        if(update) {
            fx_RootPane.applyCss();
            fx_RootPane.layout();
        }
    }

    private void hideTabsPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            hideSidebar.play();
        }
        fx_vbIconsBox.getChildren().remove(fx_IconsPane);
        fx_RootPane.getChildren().remove(fx_viewTabMenu);
        fx_RootPane.applyCss();
        fx_RootPane.layout();
    }

    @Override
    public void invalidated(Observable observable) {

    }

    @Override
    public void refreshSpeedDialList() {
        if (tabSpeedDialController != null) {
            tabSpeedDialController.refreshList();
        }
    }

    @Override
    public void removeCells(final SpeedDialHeader section) {

    }

    @Override
    public void addCells(final SpeedDialHeader section) {
    }

    /**
     * The browser is created once, with a fixed user agent, JavaScript on and a load-state
     * listener. Each call hides the chat holder, stacks the browser and progress indicator over
     * the welcome area and loads the URL. The posted removal takes the indicator out on the next
     * pulse; onLoadStateChanged's later removal is harmless because remove ignores absent nodes.
     */
    @Override
    public void loadCustomPage(final String url) {
        if (browser == null) {
            browser = new WebView();
            browser.getStylesheets().add(getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
            fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
            final WebEngine webEngine = browser.getEngine();
            webEngine.setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36");
            webEngine.setJavaScriptEnabled(true);
            final Worker<Void> worker = webEngine.getLoadWorker();

            worker.stateProperty().addListener((observable, oldValue, newValue) -> onLoadStateChanged(observable, oldValue, newValue));
        }

        browser.prefHeightProperty().bind(fx_spWithWebView.heightProperty());
        browser.prefWidthProperty().bind(fx_spWithWebView.widthProperty());
        if (!fx_spWithWebView.getChildren().contains(browser)) {
            fx_hbChatPane.setVisible(false);
            addPaneToParent(fx_spWithWebView, browser);
        }
        if (!fx_spWithWebView.getChildren().contains(fx_pbLoadIndicator)) {

            addPaneToParent(fx_spWithWebView, fx_pbLoadIndicator);
        }

        browser.getEngine().load(url);

        ClientSingleton.getInstance().runLater(() -> fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator));
    }


    /**
     * Always makes the chat holder visible again. The page is replaced by about:blank and a new
     * CookieManager becomes the default, so cookies kept by the previous default handler are no
     * longer used.
     */
    private void removeWebView() {

        ClientSingleton.toLog(getClass().getSimpleName(), "browser() browser = " + browser);

        if (!fx_hbChatPane.isVisible()) {
            fx_hbChatPane.setVisible(true);
        }
        if (browser != null) {
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
            fx_spWithWebView.getChildren().remove(browser);
            browser.getEngine().load("about:blank");
            CookieHandler.setDefault(new CookieManager());
            browser.prefHeightProperty().unbind();
            browser.prefWidthProperty().unbind();
        }
    }

    /**
     * A null parent or a child already present is ignored, so callers may call it repeatedly.
     */
    private void addPaneToParent(final Pane paneParent, final Node uiElement, final int index) {
        if (paneParent != null && !paneParent.getChildren().contains(uiElement)) {
            paneParent.getChildren().add(index, uiElement);
        }
    }

    private void addPaneToParent(final Pane paneParent, final Node uiElement) {
        if (paneParent != null && !paneParent.getChildren().contains(uiElement)) {
            paneParent.getChildren().add(uiElement);
        }
    }


    @Override
    public Optional<String> getSelectedItemId() {
        if (selectedItemId.get() != null && !"".equals(selectedItemId.get())) {
            return Optional.of(selectedItemId.get());
        }
        return Optional.empty();
    }

    /**
     * The id comes from the session id, then from a single party's contact id, then from the
     * session's hash code as a string. Example: a three-party session with no id is selected by
     * its hashCode string.
     */
    private void setSelectedItemId(final SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setSelectedItemId sessionInfo = " + sessionInfo + " itemId=" + sessionInfo.getSessionId());
        final String itemId;
        if (sessionInfo.getSessionId() == null) {
            if (sessionInfo.getParties().size() == 1) {
                itemId = ((ContactInfo) sessionInfo.getParties().get(0)).getId();
            } else {
                itemId = String.valueOf(sessionInfo.hashCode());
            }
        } else {
            itemId = sessionInfo.getSessionId();
        }
        setSelectedItemId(itemId);
    }

    private void setSelectedItemId(String itemId) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setSelectedItemId itemId=" + itemId);
        selectedItemId.set(itemId);
    }

    /**
     * The id is cleared at once so tab lists see the change. The scene work is posted.
     */
    @Override
    public void clearSelection() {
        ClientSingleton.toLog(getClass().getSimpleName(), "clearSelection");
        setSelectedItemId("");
        ClientSingleton.getInstance().runLater(this::csAction);
    }

    /**
     * Closes the profile, empties and hides the chat holder and removes the loading pane. It saves
     * an empty LAST_VISIBLE_SESSION, so getLastVisibleSession returns null on the next start.
     */
    private void csAction() {
        if (fx_ProfilesView != null && !fx_ProfilesView.getChildren().isEmpty()) {
            closeProfileView();
            if (chatPaneController != null) {
                chatPaneController.clearInfoPaneImages();
            }
        }
        if (chatPaneController != null) {
            chatPaneController.clearSessionInfo();
        }

        fx_hbChatPane.getChildren().clear();
        fx_hbChatPane.setVisible(false);

        removeLoadingPane();
        ClientSingleton.getInstance().getClientConnector().ifPresent(cc -> {
            try {
                cc.setProperty(Constants.LAST_VISIBLE_SESSION, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "clearSelection fx_hbChatPane fx_hbChatPane.getChildren().size() = " + fx_hbChatPane.getChildren().size());


    }

    /**
     * Subscribes this controller to the actions that onNotifiedMessage and onAction handle.
     */
    private void initObservable() {
        ClientSingleton.getInstance().addObserver(this, IntentConstants.LINE_INFO_RECORD_LINE, IntentConstants.LINE_INFO_MUTE_LINE, IntentConstants.CONTACT_REMOVED
            , IntentConstants.SESSION_CREATED, IntentConstants.SESSION_REMOVED, IntentConstants.CONTACT_ADDED
            , Constants.START_VIDEO, Constants.OPEN_SESSION, Constants.RESIZE_TABS_PANE
            , Constants.SHARE_DESKTOP, Constants.DISMISS_SHARE_DESKTOP, Constants.OPEN_CALL_DETAILS, Constants.OPEN_CALL_ACTIVITY
            , Constants.OPEN_PROFILE, Constants.OPEN_PROFILE_EDITOR, Constants.DO_NOT_DISTURB_, Constants.DO_NOT_DISTURB
            , "ON_EXIT", Constants.ASSISTANT_STATUS_REGISTERED, Constants.ASSISTANT_STATUS_UNREGISTERED
            , Constants.ASSISTANT_STATE_DIALING, Constants.ASSISTANT_STATE_CONNECTED, Constants.ASSISTANT_STATE_NO_ANSWERED
            , Constants.ASSISTANT_HIDE_NITIFICATION, Constants.ASSISTANT_STATE_EXCEPTION, Constants.PHONE_DEVICE_ADDED
            , Constants.PHONE_DEVICE_REMOVED, "Load_Updates");
    }

    public void sessionUpdated(final SessionInfo si) {
        if (chatPaneController != null) {
            chatPaneController.sessionUpdated(si);
        }
    }

    /**
     * Mac buttons are 25 px wide in the order close, minimise, maximise, switch. Elsewhere they
     * are 50 px in the reverse order. On a Mac, close hides the app and hover swaps the images.
     * Elsewhere, close clears the status icon and hides the window a second later.
     */
    private HBox getTopButtonsPane() {
        final boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        final int imageWidht = isMac ? 25 : 50;
        final HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER);
        fx_CloseButton = new ImageButton();
        HBox.setHgrow(fx_CloseButton, Priority.ALWAYS);
        fx_CloseButton.setPrefWidth(imageWidht);
        fx_CloseButton.setIsRounded(true);
        fx_CloseButton.setBackgroundColor("transparent");
        String NAME = "";
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_close.png";
        } else {
            fx_CloseButton.setFocusedCustomStyle("-fx-background-color: red;" +
                "-fx-background-insets: 0 0 0 0;" +
                "-fx-border-radius: 0 10 0 0;" +
                "    -fx-background-radius: 0 10 0 0;");
            NAME = "win_close.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, NAME);

        String backgroundColor = Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef";

        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_CloseButton.setOnMouseClicked((event) -> hideMacApp(event));
        } else {
            fx_CloseButton.addMouseEventHandler((event) -> onCloseButtonClicked(event));
        }

        fx_CloseButton.setReleaseFocusAfterClick(true);

        fx_MinButton = new ImageButton();
        HBox.setHgrow(fx_MinButton, Priority.ALWAYS);
        fx_MinButton.setPrefWidth(imageWidht);
        fx_MinButton.setIsRounded(true);
        fx_MinButton.setBackgroundColor("transparent");
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_min.png";
        } else {
            fx_MinButton.setFocusedBackgroundColor(backgroundColor);
            NAME = "win_min.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_MinButton, NAME);
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MinButton.setOnMouseClicked((event) -> minimizeWindow(event));
        } else {
            fx_MinButton.addMouseEventHandler((event) -> onTopButtonsMinimizeConsumed(event));
        }
        fx_MinButton.setReleaseFocusAfterClick(true);

        fx_MaxButton = new ImageButton();
        HBox.setHgrow(fx_MaxButton, Priority.ALWAYS);
        fx_MaxButton.setPrefWidth(imageWidht);
        fx_MaxButton.setIsRounded(true);
        fx_MaxButton.setBackgroundColor("transparent");
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_max.png";
        } else {
            fx_MaxButton.setFocusedBackgroundColor(backgroundColor);
            NAME = "win_max.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_MaxButton, NAME);

        fx_MaxButton.addMouseEventHandler((event) -> onTopButtonsFullScreenClicked(event));
        fx_MaxButton.setReleaseFocusAfterClick(true);


        fx_MinButton.prefHeightProperty().bind(hb.heightProperty());
        fx_MaxButton.prefHeightProperty().bind(hb.heightProperty());
        fx_CloseButton.prefHeightProperty().bind(hb.heightProperty());

        fx_SwitchView = new ImageButton();
        HBox.setHgrow(fx_SwitchView, Priority.ALWAYS);
        fx_SwitchView.prefHeightProperty().bind(hb.heightProperty());
        fx_SwitchView.setPrefWidth(imageWidht);
        fx_SwitchView.setIsRounded(true);
        fx_SwitchView.setBackgroundColor("transparent");
        // At construction the mode is still -1, so view_half.png is used. applyViewMode replaces
        // it through createChatPane or removeChatPane.
        fx_SwitchView.setImagePath(currentViewMode.get() == 0 ? "view_full.png" : "view_half.png");
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            fx_SwitchView.setFocusedBackgroundColor(backgroundColor);
        }
        fx_SwitchView.setOnMouseClicked((event) -> onTopButtonsSwitchViewClicked(event));

        hb.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
                ClientSingleton.toLog(getClass().getSimpleName(), "hBox.widthProperty()=" + newValue);
            }
        });

        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            hb.getChildren().addAll(fx_CloseButton, fx_MinButton, fx_MaxButton, fx_SwitchView);
            fx_MacTopButtonsPane.setMinWidth(100.0);
        } else {
            hb.getChildren().addAll(fx_SwitchView, fx_MinButton, fx_MaxButton, fx_CloseButton);
            fx_WinTopButtonsPane.setMinWidth(170.0);
        }

        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            final EventHandler<MouseEvent> enteredEvent = (event) -> onTopButtonsEntered(event);
            final EventHandler<MouseEvent> exitedEvent = (event) -> onTopButtonsExited(event);
            hb.addEventHandler(MouseEvent.MOUSE_ENTERED, enteredEvent);
            hb.addEventHandler(MouseEvent.MOUSE_EXITED, exitedEvent);
        }
        return hb;
    }

    /**
     * Uses the Mac image set. Without focus, all three buttons share one image.
     */
    public void setTopButtonsImages(final boolean isFocused) {
        if (isFocused) {
            fx_MaxButton.setImagePath("mac_max.png");
            fx_MinButton.setImagePath("mac_min.png");
            fx_CloseButton.setImagePath("mac_close.png");
        } else {
            fx_MaxButton.setImagePath("mac_nofocus.png");
            fx_MinButton.setImagePath("mac_nofocus.png");
            fx_CloseButton.setImagePath("mac_nofocus.png");
        }
    }


    /**
     * Only while the window has focus. After 500 ms the shown list is reloaded unless a search is
     * active, which would otherwise replace the search results, and badges are recounted.
     */
    private void sendRead() {
        if (!ClientSingleton.getInstance().isFocused()) {
            return;
        }

        if (chatPaneController != null) {
            chatPaneController.sendRead();
        }

        TimerExecutor.getInstance()
            .setMyAction(() -> {
                if (fx_tfSearch != null && fx_tfSearch.getText().isEmpty()) {
                    updateSessionsLists();
                }
                checkNewMessages();
            })
            .startWithDelayInGUIThread(500L);
    }

    /**
     * Stops chat players and refresh, then marks the open chat read, because sendRead is skipped
     * while the window is unfocused.
     */
    public void onFocusGained() {
        if (chatPaneController != null) {
            chatPaneController.setRefreshingList(false);
            chatPaneController.stopAllPlayers();
        }
        sendRead();
    }

    private void initNotificationObserver() {
        notificationObserver = PublishSubject.create();
        // debounce emits on RxJava's computation scheduler, so countNewMessages runs off the FX
        // thread and the labels are updated back on it. Example: three checks within 300 ms give
        // one count 500 ms after the last one.
        disposableNotification = notificationObserver
            .debounce(500L, TimeUnit.MILLISECONDS)
            .switchMap((withoutCheck) -> countNewMessages(withoutCheck))
            .observeOn(JavaFxScheduler.platform())
            .subscribe((obj) -> updateNewMessagesLabels((Pair) obj), (e) -> e.printStackTrace());
    }

    @Override
    public void onUsersAvatarUpdated() {
        if (chatPaneController != null) {
            chatPaneController.onUpdateAvatars();
        }
    }

    @Override
    public void setFocus() {
        fx_tfSearch.requestFocus();
    }

    @Override
    public SessionInfo getCurrentSessionInfo() {
        if (chatPaneController == null) return null;
        return chatPaneController.getSessionInfo();
    }

    /**
     * Needs chatPaneController to exist.
     */
    @Override
    public void chatFireScrollEvent(final ScrollEvent scrollEvent) {
        chatPaneController.chatFireScrollEvent(scrollEvent);
    }

    @Override
    public void invalidateViews() {
        ClientSingleton.getInstance().runLater(this::invalidate);
    }

    /**
     * In list mode it reloads the chat and video FXML, rebuilds both sliders and reopens the
     * selected session without raising the window. Then the current tab 1 to 4 is disposed and
     * rebuilt. Speed dial, menu and numpad have no TabBaseView and are left alone.
     */
    private void invalidate() {
        if ((currentViewMode.get() == 0) && (chatPaneController != null)) {
            chatPaneController.invalidateChatView();
            chatPaneController = null;

            ClientSingleton.getInstance().releaseViewResources(hbChatList);
            hbCallList.prefHeightProperty().unbind();
            ClientSingleton.getInstance().releaseViewResources(hbCallList);

            fx_ChatSplit.getItems().clear();
            fx_ProfilesView.getChildren().clear();

            myProfileSplitPaneSlider = null;

            initChatVideoSplitPane();
            initProfileSplitPane();

            getSelectedItemId().
                    flatMap(id -> ClientSingleton.getInstance().getSessionInfo(id))
                    .ifPresent(
                            sessionInfo -> {
                                fx_hbChatPane.getChildren().clear();
                                openChatSession(sessionInfo, false);
                            });
        }

        final TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            tabBaseView.dispose();
            switch (currentTab) {
                case 1 -> {
                    tabAutorizedContactsController = null;
                    addAutorizedContactsList();
                }
                case 2 -> {
                    tabNotAutorizedContactsController = null;
                    addNotAutorizedContactsList();
                }
                case 3 -> {
                    tabSessionsController = null;
                    addSessionsList();
                }
                case 4 -> {
                    tabCallsController = null;
                    addCallsList();
                }
            }
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidate done");
    }

    /**
     * After 100 ms on the GUI thread, it redraws the menu icon and state. The assistant line is
     * shown only in state 8 with a connected device and no call lines; otherwise it is removed. A
     * connector must be present for get().
     */
    @Override
    public void clientStateChanged(final int state) {

        TimerExecutor.getInstance().setMyAction(() -> {
            fx_imgTabMenu.setImagePath(getStateImage(state));
            setClientStateInMenuTab(state);
            String deviceInfo = ClientSingleton.getInstance().getClientConnector().get().getConnectedDeviceInfo();
            ClientSingleton.toLog(getClass().getSimpleName(), "clientStateChanged state=" + state + " deviceInfo=" + deviceInfo);
            if ((state == 8) && (deviceInfo != null) && (fx_vbActiveLines.getChildren().isEmpty())) {
                addAssistantLine(true);
            } else {
                removeAssistantLine();
            }
        }).startWithDelayInGUIThread(100);
    }

    @Override
    public void clearChatMessagePane() {
        if (chatPaneController != null) chatPaneController.clearChatMessagePane();
    }

    @Override
    public void closePanes() {
        if (chatPaneController != null) chatPaneController.clearPanes();
    }

    /**
     * The key says the missed-call list is empty, the value that the message list is empty, so
     * each badge shows when its list has entries.
     */
    private void updateNewMessagesLabels(final Pair pair) throws Exception {
        fx_CallsNewMessages.setVisible(!(Boolean) pair.getKey());
        fx_SessionsNewMessages.setVisible(!(Boolean) pair.getValue());
    }

    /**
     * Without a connector nothing is emitted and the badges keep their state. Sessions with missed
     * calls are counted first, and sessions with new messages are counted only if not already
     * counted as calls. Example: 2 missed-call sessions and 3 message sessions, one overlapping,
     * give 2 + 2 = 4 on the status bar icon.
     */
    private ObservableSource<Pair<Boolean, Boolean>> countNewMessages(final Boolean withoutCheck) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "Notification: new messages");

        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();

        if (!optionalClientConnector.isPresent()) {
            return io.reactivex.Observable.empty();
        }

        int count = 0;
        List<SessionInfo> sessionsList = ClientSingleton.getInstance().getCalls();
        List<SessionInfo> callList = sessionsList
                .stream()
                .filter(sessionInfo -> ClientSingleton.getInstance().getMissedCallsCount(sessionInfo) > 0)
                .collect(Collectors.toList());

        List<String> sessionIds = new ArrayList<>();
        if (!callList.isEmpty()) {
            sessionIds.addAll(callList.stream().map(SessionInfo::getSessionId).collect(Collectors.toList()));
        }
        count += callList.size();

        Stream<SessionInfo> stream = ClientSingleton.getInstance().getSessionInfoStream();
        List<SessionInfo> list = stream
                .filter(sessionInfo -> ClientSingleton.getInstance().getNewMessagesCount(sessionInfo) > 0 &&
                        !sessionIds.contains(sessionInfo.getSessionId()))
                .collect(Collectors.toList());

        count += list.size();

        ClientSingleton.toLog(getClass().getSimpleName(), "Notification:  calls = " + callList.size() + " messages = " + list.size() + " total = " + count);
        ClientSingleton.getInstance().setStatusBarIcon(count);

        return io.reactivex.Observable.just(new Pair<>(callList.isEmpty(), list.isEmpty()));
    }

    private void onTopButtonsExited(final MouseEvent mouseEvent) {
        fx_MaxButton.setImagePath("mac_max.png");
        fx_MinButton.setImagePath("mac_min.png");
        fx_CloseButton.setImagePath("mac_close.png");
    }

    private void onTopButtonsEntered(final MouseEvent mouseEvent) {
        fx_MaxButton.setImagePath("mac_max_h.png");
        fx_MinButton.setImagePath("mac_min_h.png");
        fx_CloseButton.setImagePath("mac_close_h.png");
    }

    private void onTopButtonsSwitchViewClicked(final MouseEvent mouseEvent) {
        switchViewMode();
    }

    /**
     * Leaves compact mode before going full screen, and consumes the click.
     */
    private void onTopButtonsFullScreenClicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        if (currentViewMode.get() == 1) {
            switchViewMode();
        }
        ClientSingleton.getInstance().setFullScreen();
    }

    /**
     * The Windows handler consumes the click; the Mac variant below does not.
     */
    private static void onTopButtonsMinimizeConsumed(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        ClientSingleton.getInstance().setIconified(true);
    }

    private static void minimizeWindow(final MouseEvent mouseEvent) {
        ClientSingleton.getInstance().setIconified(true);
    }

    /**
     * The status-bar count is cleared at once and the window hidden one second later on the GUI
     * thread.
     */
    private void onCloseButtonClicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide");
        ClientSingleton.getInstance().setStatusBarIcon(0);
        TimerExecutor.getInstance().setMyAction(() -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "fx_CloseButton hide push");
            ClientSingleton.getInstance().getParentWindow().hide();
        }).startWithDelayInGUIThread(1_000);
    }

    /**
     * Falls back to iconifying when StandardMacApp.hide is missing or throws.
     */
    private static void hideMacApp(final MouseEvent mouseEvent) {
        try {
            StandardMacApp.hide();
        } catch (NoSuchMethodError | Exception e) {
            ClientSingleton.getInstance().setIconified(true);
            e.printStackTrace();
        }
    }

    /**
     * The indicator is removed on success or failure, whichever ends the load.
     */
    private void onLoadStateChanged(final ObservableValue observableValue, final Worker.State oldState, final Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
        }
    }

    /**
     * Results go to whichever tab is current when they arrive.
     */
    private void showSearchResults(final List list) throws Exception {
        final TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) tabBaseView.setListOnSearch(list);
    }

    private void onSearchError(final Throwable throwable) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "ERROR1237");
        throwable.printStackTrace();
    }

    /**
     * Runs on the scheduler that debounce emits on, not the FX thread. Empty text gives nothing.
     * Tabs 1 to 4 return their filtered list. Speed dial filters itself and emits nothing. Other
     * tabs emit nothing.
     */
    private ObservableSource searchByText(final String inputText) throws Exception {
        if (inputText.isEmpty()) return io.reactivex.Observable.empty();
        final TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) {
            return io.reactivex.Observable.just(tabBaseView.getListOnSearch(inputText));
        } else if ((currentTab == 5) && (tabSpeedDialController != null)) {
            tabSpeedDialController.refreshList(inputText);
        }
        return io.reactivex.Observable.empty();
    }

    /**
     * Example: "" to "a" shows the phone icon and allows calling; "ab" to "a" does nothing; "a" to
     * "" hides the icon, disallows calling and reloads the full list.
     */
    private void onSearchTextChanged(final ObservableValue<? extends String> observableValue, final String oldValue, final String newValue) {
        if (!oldValue.isEmpty() || !newValue.isEmpty()) {
            if (oldValue.isEmpty()) {
                canMakeCallFromSearchPane = true;
                if (!fx_spSearch.getChildren().contains(fx_ivSearchPhone)) {
                    fx_spSearch.getChildren().add(fx_ivSearchPhone);
                }
            } else if (newValue.isEmpty()) {
                canMakeCallFromSearchPane = false;
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
                refreshLists();
            }
        }
    }

    /**
     * Enter places a call only when calling is allowed and the text is not empty.
     */
    private void onSearchKeyPressed(final KeyEvent keyEvent) {
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_tfSearch fx_tfSearch.getText()=[" + fx_tfSearch.getText() + "] fx_tfSearch.getText().isEmpty()=" + fx_tfSearch.getText().isEmpty() + " canMakeCallFromSearchPane=" + canMakeCallFromSearchPane);
        if (canMakeCallFromSearchPane && (keyEvent.getCode() == KeyCode.ENTER) && !fx_tfSearch.getText().isEmpty()) {
            makeCallFromSearch();
        }
    }

    private void onSearchPhoneClicked(final MouseEvent mouseEvent) {
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_ivSearchPhone fx_tfSearch.getText()=[" + fx_tfSearch.getText() + "] fx_tfSearch.getText().isEmpty()=" + fx_tfSearch.getText().isEmpty() + " canMakeCallFromSearchPane=" + canMakeCallFromSearchPane);
        if (canMakeCallFromSearchPane) {
            makeCallFromSearch();
        }
    }

    private static void ignoreSearchClick(final MouseEvent mouseEvent) {
    }

    private static void openAddToSpeedDial(final MouseEvent mouseEvent) {
        new AddToSpeedDial();
    }

    private static void createChat(final MouseEvent mouseEvent) {
        ClientSingleton.getInstance().createChat();
    }

    private static void openCreateContact(final MouseEvent mouseEvent) {
        final CreateContactProfileController createContactProfileController = new CreateContactProfileController();
        createContactProfileController.show();
    }

    private static void openCreateGroup(final MouseEvent mouseEvent) {
        final GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
        groupCreatorEditor.show();
    }

    private void onTabButton5Clicked(final MouseEvent mouseEvent) {
        initImagesAndCreateMenu(5);
    }

    private void onTabButton4Clicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        initImagesAndCreateMenu(4);
    }

    private void onTabButton3Clicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        initImagesAndCreateMenu(3);
    }

    private void onTabButton2Clicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        initImagesAndCreateMenu(2);
    }

    private void onTabButton1Clicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        initImagesAndCreateMenu(1);
    }

    private void onTabButton0Clicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        initImagesAndCreateMenu(0);
    }

    private void onNumpadClicked(final MouseEvent mouseEvent) {
        switchNumpad();
    }

    /**
     * Either dimension changing makes the slider place its divider again.
     */
    private void onChatVideoSplitResized(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onChatVideoSplitResizedAgain(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        myChatVideoSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitResized(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    private void onProfileSplitResizedAgain(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        myProfileSplitPaneSlider.onResizeSplit();
    }

    /**
     * Example: three 100 px lines give 300 px, so the pane is pinned at 280 with a scroll bar.
     * Dropping back to 280 or less restores the bindings once, guarded by isBound.
     */
    private void onActiveLineHeightChanged(final ObservableValue observableValue, final Number oldValue, final Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "CActiveLine height =" + newValue);
        if (newValue.intValue() > 280) {
            fx_spActiveLines.maxHeightProperty().unbind();
            fx_spActiveLines.minHeightProperty().unbind();
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            fx_spActiveLines.setMinHeight(280);
            fx_spActiveLines.setMaxHeight(280);
        } else {
            if (!fx_spActiveLines.maxHeightProperty().isBound()) {
                fx_spActiveLines.setMinHeight(0);
                fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
                fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
                fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            }
        }
    }

    /**
     * Only on the numpad tab, the window grows to 450 + title height + icons minimum height and
     * never shrinks. Example: 80 + 40 gives 570 px.
     */
    private void onTabHeightChanged(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        if (currentTab == 6) {
            double newHeight = 450.0 + newValue.doubleValue() + fx_IconsPane.getMinHeight();
            if (newHeight > ClientSingleton.getInstance().getParentWindow().getHeight()) {
                ClientSingleton.getInstance().getParentWindow().setHeight(newHeight);
            }
        }
    }

    /**
     * Routes the change through Observable.just and observeOn, so applyViewMode runs on the FX
     * thread even when the property is set from another thread.
     */
    private void onViewModeChanged(final ObservableValue observableValue, final Number oldValue, final Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewMode " + newValue);
        io.reactivex.Observable.just(newValue)
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        value -> applyViewMode(newValue, value),
                        error -> error.printStackTrace()
                );
    }

    /**
     * Switches the line panes first, then builds the chat layout for 0 or removes it for any other
     * value. It saves the mode as CURRENT_VIEW_MODE for initialize to restore, and lays out the
     * root.
     */
    private void applyViewMode(final Number newValue, final Number ignored) throws Exception {
        switchLinesViewMode();

        if (newValue.intValue() == 0) {
            createChatPane();
        } else {
            removeChatPane();
        }
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent(
                        clientConnector -> {
                            try {
                                clientConnector.setProperty(Constants.CURRENT_VIEW_MODE, newValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                );
        fx_RootPane.layout();
    }

    /**
     * Only a change to muted acts. It stops the ringing and tells the chat pane, every line pane
     * and an existing notification pane. Unmuting does nothing here.
     */
    private void onRingtoneMuteChanged(final ObservableValue<? extends Boolean> observableValue, final Boolean oldValue, final Boolean newValue) {
        if (newValue) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::stopPlayRing);
            if (chatPaneController != null) {
                chatPaneController.setRingtoneMuteState();
            }
            ClientSingleton.getInstance().getLineInfoPanes().forEach(LineInfoPane::setRingtoneMuteState);
            if (callNotificationPane != null) {
                callNotificationPane.setRingtoneMuteState();
            }
        }
    }

}
