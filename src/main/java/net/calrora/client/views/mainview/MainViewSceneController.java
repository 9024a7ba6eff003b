package net.calrora.client.views.mainview;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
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
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    /**
     * Pairs a session with an action code. The only constructor sets both fields, so the -1 and
     * null defaults are never seen through it.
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
    public StackPane fx_MainStackPane;
    public HBox fx_progressBarPane;
    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;
    public StackPane fx_BackgroundStackPane;
    public HBox fx_hbTitle;
    public VBox fx_vbAssistantLine;

    @FXML
    public VBox fx_vbListTab;
    public ScrollPane fx_spActiveLines;

    /**
     * Tab used when the saved settings hold no last visible tab.
     */
    private int currentTab = 3;

    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private VBox vbInputCallPane;

    private ChatPaneWithFlowListController chatPaneController;
    private CallNotificationPane callNotificationPane;
    private VideoPaneController videoPaneController;
    private VideoProcessor videoProcessor;
    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private final int SMALL_CHAT_WIDTH = 350;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH = 170;
    private final int WIN_TOP_BUTTONS_PANE_WIDTH_ = 150;
    private final int MAC_TOP_BUTTONS_PANE_WIDTH = 100;

    private double TEXT_EMBLEM_WIDTH = 0D;
    private final int MAX_TEXT_EMBLEM_WIDTH = 130;

    private final String CHAT_VIDEO_SPLIT = "chatVideoSplit";
    private final String PROFILE_SPLIT = "profileSplit";
    private final String CHAT_TABS_SPLIT = "chatTabsSplit";

    private VBox menuPane;
    private ShareDesktopPane shareDesktopPane;
    private boolean canMakeCallFromSearchPane;
    private List<ParkingLinePane> parkLines = new ArrayList<>();

    /**
     * Static, so the value is shared by every instance of this controller.
     */
    public static boolean isWithSpeedCall = true;

    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;
    private final String CREATE_CONTACT_EDITOR = "CREATE_CONTACT_EDITOR";

    private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");

    private SwingNode swingNode;
    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;

    private PublishSubject<Boolean> notificationObserver;

    private Disposable disposableNotification;

    /**
     * -1 means no view mode has been chosen yet, so the first real mode always counts as a change.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);

    private HBox topButtonsPane;

    private ImageButton fx_imgTabNumpad;
    private TabNumpadController tabNumpadController;
    private int lastViewedTab;
    private int lastViewPaneMode = -1;

    private SessionWaitingForAction sessionWaitingForAction;

    private ImageButton fx_SwitchView;
    private ProfileViewController profileViewController;
    private AssistanceLinePane assistantLinePane;
    private final SimpleBooleanProperty ringtoneMuteState = new SimpleBooleanProperty(false);

    private GroupProfileViewController groupProfileViewController;

    /**
     * The transitions read fx_spProfileListTab only inside interpolate, which runs only when they
     * are played. So building them in a field initializer, before FXML injection, is fine.
     */
    private final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        @Override
        protected void interpolate(double frac) {
            // Width shrinks linearly from 300 to 0 over 100 ms; at frac 0.5 it is 150. Min and max
            // are set together so the layout cannot stretch the pane. The pane is hidden once the
            // width drops below 50, which happens after about frac 0.83. It stays hidden until
            // showSidebar makes it visible again.
            final double curWidth = 300 * (1.0 - frac);
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
            if (curWidth < 50) {
                fx_spProfileListTab.setVisible(false);

            }
        }
    };

    private final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        @Override
        protected void interpolate(double frac) {
            // Mirror of hideSidebar: the width grows from 0 to 300. The pane becomes visible again
            // once the width passes 50, after about frac 0.17. Before that it would be drawn as a
            // thin sliver.
            final double curWidth = 300 * frac;
            if (curWidth > 50 && !fx_spProfileListTab.isVisible()) {
                fx_spProfileListTab.setVisible(true);
            }
            fx_spProfileListTab.setMaxWidth(curWidth);
            fx_spProfileListTab.setMinWidth(curWidth);
        }
    };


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

    public void removeLoadingPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "removeLoadingPane");
        ClientSingleton.getInstance().runLater(() -> {
            // remove returns true only if the pane was showing, so repeated calls are harmless.
            // Clearing drops every loading pane stacked by addLoadingPane.
            if (fx_MainStackPane.getChildren().remove(fx_progressBarPane)) {
                fx_progressBarPane.getChildren().clear();
            }
        });
    }

    public void addLoadingPane(String text) {
        ClientSingleton.getInstance().runLater(() -> {
            Pane pane = ClientUtil.getLoadingAnchorPane(text);
            // Each call stacks one more loading pane, while the container is added to the main
            // stack only once. A single removeLoadingPane clears all of them.
            fx_progressBarPane.getChildren().add(pane);
            if (!fx_MainStackPane.getChildren().contains(fx_progressBarPane)) {
                fx_MainStackPane.getChildren().add(fx_progressBarPane);
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        ClientSingleton.toLog(getClass().getSimpleName(), "initialize start");
        // The loading pane is shown first and stays up until removeLoadingPane is called.
        addLoadingPane("Loading ...");

        ringtoneMuteState.addListener((observable, oldValue, newValue) -> _lambda$initialize$2(observable, oldValue, newValue));

        // Min and max are pinned to the same 300 px, so the list column never resizes with the
        // window.
        fx_vbLists.setMinWidth(300);
        fx_vbLists.setMaxWidth(300);

        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_IconsPane);
        Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_RootPane);
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, fx_lbTitle);
        Theme.getInstance().applyTo(Constants.TABS_SEARCH_BACKGROUND, fx_spSearch);
        Theme.getInstance().applyTo(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL, fx_tfSearch);

        fx_RootPane.prefWidthProperty().bind(fx_ShadowPane.widthProperty());
        fx_RootPane.prefHeightProperty().bind(fx_ShadowPane.heightProperty());
        fx_RootPane.setStyle("-fx-border-radius: 12; -fx-background-radius: 12;");

        //create top buttons
        topButtonsPane = getTopButtonsPane();
        // Only one of the two button panes holds the window buttons. The other has its pref width
        // bound to it, so both sides of the title bar keep the same width.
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

        fx_imgTabNumpad = new ImageButton();
        fx_imgTabNumpad.setButtonWidth(32);
        fx_imgTabNumpad.setButtonHeight(32);
        fx_imgTabNumpad.setIsRounded(true);
        fx_imgTabNumpad.setBackgroundColor(Theme.getInstance().isDarkTheme() ? "transparent" : "white");
        HBox.setMargin(fx_imgTabNumpad, new Insets(0, 10, 0, 10));
        // Index 1 places the numpad button right after the first child of fx_hbTitle. At least one
        // child must already be there.
        fx_hbTitle.getChildren().add(1, fx_imgTabNumpad);

        fx_spSearch.getChildren().remove(fx_ivSearchPhone);

        initActiveLinePanes();

        ImageResource imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("text_emblem.png");
        // If text_emblem.png has no image, the drag grip image is used. If that is missing too,
        // the logo view is left untouched and TEXT_EMBLEM_WIDTH stays 0.
        if (imageResource.getImage() == null) {
            imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("other/drag_grip_2.png");
        }
        if (imageResource.getImage() != null) {
            TEXT_EMBLEM_WIDTH = imageResource.getFitWidth();
            // currentViewMode is read here as it stands when this line runs. In mode 1 the logo is
            // capped at MAX_TEXT_EMBLEM_WIDTH, and otherwise it is drawn 30 px narrower than the
            // image. For example, 200 becomes 130 and 120 becomes 90.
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

        // The listener is registered before currentViewMode is set from the saved settings below.
        // Because the field starts at -1, restoring any real mode is a change and fires it.
        currentViewMode.addListener((observable, oldValue, newValue) -> _lambda$initialize$5(observable, oldValue, newValue));

        selectedLine = new Pane();
        Theme.getInstance().applyTo(Constants.TABS_PANE_STYLE, fx_viewTabMenu);
        Theme.getInstance().applyTo(Constants.SELECTED_LINE_STYLE, selectedLine);

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "onStart clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) " + clientConnector.getProperty(Constants.LAST_VISIBLE_TAB));
            if (clientConnector.getProperty(Constants.LAST_VISIBLE_TAB) != null) {
                // When no saved tab exists, currentTab keeps its default of 3 and lastViewedTab
                // keeps its default of 0.
                currentTab = (int) clientConnector.getProperty(Constants.LAST_VISIBLE_TAB);
                // the numpad tab is not restored on start
                if(currentTab == 6){
                    currentTab = 4;
                }
                lastViewedTab = currentTab;
            }
            // Tab buttons are built only after currentTab is resolved from the saved settings.
            // Without a client connector this call does not happen here.
            initTabButtons();

            ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentTab " + currentTab);
            // A missing saved view mode falls back to 0. Only mode 0 reopens the last visible
            // session together with its profile.
            int currentViewPaneMode = 0;
            if (clientConnector.getProperty(Constants.CURRENT_VIEW_MODE) != null) {
                currentViewPaneMode = (int) clientConnector.getProperty(Constants.CURRENT_VIEW_MODE);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewPaneMode " + currentViewPaneMode);
            currentViewMode.set(currentViewPaneMode);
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
        // This runs whether or not a client connector is present. Every line pane reports call
        // state and ringtone mute changes back to this controller.
        for (LineInfoPane lineInfoPane : ClientSingleton.getInstance().getLineInfoPanes()) {
            lineInfoPane.addCallLineStateListener(this);
            lineInfoPane.addRingtoneMuteStateListener(this);
        }
        fx_vbTabsTitle.heightProperty().addListener(((observable, oldValue, newValue) -> _lambda$initialize$7(observable, oldValue, newValue)));

        // selectedLine becomes a 3 x 35 px bar aligned to the right edge of its StackPane cell.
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

    private void switchLinesViewMode() {
        // Nothing is scheduled when there are no active lines. Otherwise the switch runs once, 200
        // ms later, through TimerExecutor.
        if (!fx_vbActiveLines.getChildren().isEmpty()) {
            TimerExecutor.getInstance().setMyAction(() -> {
                fx_vbActiveLines.getChildren().stream()
                        .filter(node -> {
                            if (node instanceof LineInfoPane) {
                                LineInfoPane lineInfoPane = (LineInfoPane) node;
                                LineInfo lineInfo = lineInfoPane.getLineInfo();
                                ClientSingleton.toLog(getClass().getSimpleName(), "Switch currentViewMode to " + currentViewMode.get() + " lineInfo= " + lineInfo);
                                if (lineInfo != null) {
                                    // Only LineInfoPane nodes whose line state is not 0, 8 or 18
                                    // are switched. Panes without LineInfo and all other nodes
                                    // keep their current view.
                                    return lineInfo.getState() != 0 && lineInfo.getState() != 8 && lineInfo.getState() != 18;
                                }
                                return false;
                            } else {
                                return false;
                            }
                        })
                        .forEach(node -> ((LineInfoPane) node).switchViewMode(currentViewMode.get() == 1)
                        );
                // The scroll pane is laid out again so the resized line panes take effect right
                // away.
                fx_spActiveLines.layout();
            }).startWithDelayInGUIThread(200L);
        }
    }

}
