package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * JavaFX controller for one chat view. It also serves as the listener for text input, list cells,
 * call pane visibility and call line state, so other components call back into it through those
 * interfaces.
 */
public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility,
        ICallLineState {
    @FXML
    public StackPane fx_spTopPane;
    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;
    @FXML
    public Label fx_lbContactName;
    @FXML
    public Label fx_lbStateName;
    @FXML
    public HBox fx_hbStatePane;
    ///Input pane
    private ImageButton fx_ivEmojiPane;
    private ImageButton fx_ivAudioMessage;
    private ImageButton fx_ivSendMessage;
    private ImageButton fx_ivFileChooser;
    @FXML
    public AnchorPane fx_InputPane;
    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    private StackPane fx_lvChatListPane;
    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EditPane;
    @FXML
    public VBox fx_EmojiPane;
    @FXML
    public StackPane fx_vbAvatar;
    public ImageButton fx_ivMoveDown;
    public HBox fx_hbChatTopPaneBackground;
    public VBox fx_vbTopLine;
    public TextFieldWithSearch fx_FilterSearch;
    public CloseImageButton fx_CloseFilterLine;
    public ImageButton fx_FilterAll;
    public ImageButton fx_FilterStar;
    public ImageButton fx_FilterCalls;
    public ImageButton fx_FilterLinks;
    public ImageButton fx_FilterFiles;
    public VBox fx_FilterPane;
    public ImageButton fx_Search;
    public HBox fx_MainButtonsPane;
    public HBox fx_Indicator;
    public MyLabel fx_SMSLabel;
    public BorderPane fx_MainChatPane;
    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public ImageView fx_ivMute;
    public Label fx_lbMute;
    public HBox fx_CallButtonsPane;
    public HBox fx_MessageType;
    public HBox fx_hbReply;
    public Label fx_Reply;
    public HBox fx_hbComments;
    public Label fx_Comment;
    public HBox fx_BottomContainer;
    public Label fx_lbCallTimer;
    private CallLinePane callLinePane;
    private Popup popup;
    /**
     * Unsent drafts keyed by session id. Only non-empty text is stored, and reading a draft back
     * removes it.
     */
    private final Map<String, String> oldMessages = new HashMap<>();
    private final int MAX_INSERTED_ITEMS = 15;
    private MessageInfoDate lastDay = null;
    private int countOfLoadedCellsOnScreen;
    private MessageInfo messageEdited;
    private final int ACTION_FOOL_MODE = 0x00;
    private final int ACTION_SMS_MODE = 0x01;
    private final int ACTION_TEXT_MODE = 0x02;
    private final int ACTION_MMS_MODE = 0x03;
    public static final int FILTER_ALL = 0x00;
    public static final int FILTER_CALLS = 0x01;
    public static final int FILTER_STAR = 0x02;
    public static final int FILTER_LINKS = 0x03;
    public static final int FILTER_FILES = 0x04;
    public static final int FILTER_SEARCH = 0x05;
    public static final int INFO_PROFILE = 0x00;
    public static final int INFO_ACTIVITY = 0x01;
    public static final int INFO_COMMENT = 0x02;
    public static final int DO_NOT_SCROLL = -0x01;
    private final int DO_NOT_SCROLL_ON_START = -0x02;
    private final int SCROLL_TO_BOTTOM = -0x03;
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(DO_NOT_SCROLL);
    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
    /**
     * Static, so the selected filter is shared by every instance of this controller, not held per
     * chat.
     */
    public static int currentFilter = FILTER_ALL;
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    /**
     * Static and mutable. Each initialize() rewrites it, so the last controller to initialize sets
     * the value for all instances.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;
    public static int PREF_PADDING = 0x05;
    private MyStyledTextArea myStyledTextArea;
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);
    private boolean isCallPanesVisible;

    private MessageInfo replayMessageInfo = null;

    private MessageInfo getReplyMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();
    private boolean isRefreshingList;
    private boolean isAddingMessageToList;
    /**
     * -1 means no info pane is open. The top-pane children listener tests for this before clearing
     * the info pane images.
     */
    private int currentVisibleInfoPane = -0x01;
    private KeyCode lastPressedKey;
    public AnchorPane fx_RootPane;
    private int textAreaWidth;
    private TimerExecutor timerExecutor;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    private double draggedLayoutY = -0x01;
    private MaxSizedContextMenu mentionMenu;
    private final int ACTION_RECEIVE_MESSAGE = 0x00;
    private final int ACTION_UPDATE_MESSAGE = 0x01;
    private final int ACTION_REMOVE_MESSAGE = 0x02;
    private final int ACTION_UPDATE_AVATARS = 0x03;
    private final int ACTION_LOAD_MESSAGES = 0x04;

    private final String LINK_MESSAGE_ID = "link_messageId";
    private final String LINK_URL = "link_url";
    private final String LINK_INDEX = "link_index";
    /**
     * Bounded to 20 entries. ArrayBlockingQueue.put blocks and offer returns false once it is
     * full.
     */
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(0x14);
    /**
     * Bounded to 200 pending updates, with the same full-queue behaviour as the URL queue.
     */
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(0xc8);
    protected PublishSubject<Integer> messagesListObserver;
    private Disposable disposableUrl;
    private Disposable disposableMessageUpdate;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();
    /**
     * Stays -1 until the first initialize(). After that, 0 selects reply and any other value
     * selects comment.
     */
    private int currentMessageType = -0x01;
    private final int MESSAGE_TYPE_CODE = 0x00;

    public static final int COMMENT_TYPE_CODE = 0x400;
    private StatesPane statesPane;
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue)
            -> _lambda$new$0(observable, oldValue, newValue);
    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> _lambda$new$1(event);
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> _lambda$new$2(event);
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> _lambda$new$3(event);
    private MyContextMenu myContextMenu;
    private MyContextMenu mySendContextMenu;
    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private IEmojiController emojiController;
    private PublishSubject<Integer> resizeObserver;
    public StackPane fx_MainStackPane;
    public HBox fx_ButtonsPane;
    public VBox fx_vbCallAvatar;
    public Label fx_lbCallContactName;
    public Label fx_lbCallType;
    public HBox fx_hbCallButton;
    public StackPane fx_hbCallTopPaneBackground;
    public HBox fx_hbCallTopPane;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public ImageView fx_hbCallTopPaneImage;
    public HBox fx_LoadFileReceiverPane;
    private HBox filterPane;
    public AnchorPane fx_hbChatListPane;

    /**
     * Empty while no text area is set, so every ifPresent caller quietly does nothing until then.
     */
    private Optional<MyStyledTextArea> getStyledTextArea() {
        return myStyledTextArea != null ? Optional.of(myStyledTextArea) : Optional.empty();
    }

    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        fx_RootPane.setId(this.getClass().getSimpleName());
        // Taken out of the stack at startup so the drop target stays hidden. The field keeps the
        // node so it can be added back.
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();
        final String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        // The %s placeholder is filled with the theme's second base colour by formatedString.
        final String style = " -fx-opacity: 0.7;" +
                "    -fx-line-height: 1.19;" +
                "    -fx-border-color: #969aae;" +
                "    -fx-border-insets: 2 2 2 2;" +
                "    -fx-border-width: 2 2 2 2;" +
                "    -fx-padding: 0 0 0 0;" +
                "-fx-background-color: %s;" +
                "-fx-border-style: dashed;" +
                "    -fx-border-radius: 2;";
        fx_LoadFileReceiverPane.setStyle(Theme.getInstance().formatedString(style, color));
        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_ChatBottomPane);
        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_spTopPane);
        Theme.getInstance().applyTo(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, fx_FilterPane);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbContactName);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbStateName);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallContactName, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallType, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTimer, Theme.WHITE_EXTRA_COLOR);
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, fx_RootPane);
        Theme.getInstance().applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, fx_ChatBottomPane);
        Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_ReplayPane);
        Theme.getInstance().applyTo(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, fx_EditPane);
        Theme.getInstance().applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_ReplayPane);
        Theme.getInstance().applyTo(Constants.REPLY_VIRTUALIZED_SCROLL, fx_EditPane);
        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent keyEvent) -> _lambda$initialize$5(keyEvent));
        fx_FilterSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent mouseEvent) ->
                _lambda$initialize$6(mouseEvent));
        fx_ivInfo.addMouseEventHandler(event -> _lambda$initialize$7((MouseEvent) event));
        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);
        fx_ivActivity.addMouseEventHandler(event -> _lambda$initialize$8((MouseEvent) event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivActivity, tooltip);
        fx_ivComment.addMouseEventHandler(event -> _lambda$initialize$9((MouseEvent) event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivComment, tooltip);
        fx_ivTopMenu.setMenuWidth(150);
        initTopAndBottomPane();
        addMessageTextPane();
        initObservable();
        // Keeps the indicator square and 20 px smaller than the top bar, following resizes. A 60
        // px bar gives a 40 x 40 indicator.
        progressIndicator.prefHeightProperty().bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        progressIndicator.prefWidthProperty().bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        fx_hbChatListPane.prefWidthProperty().bind(fx_MainChatPane.widthProperty());
        // Zero anchors on all four sides stretch the list pane to fill its AnchorPane parent.
        AnchorPane.setTopAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setRightAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setBottomAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setLeftAnchor(fx_lvChatListPane, 0.0);
        // Same zero anchors, so the main stack pane also fills its parent.
        AnchorPane.setTopAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setRightAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setBottomAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setLeftAnchor(fx_MainStackPane, 0.0);
        ClientSingleton.getInstance().setBackground(fx_MainChatPane, "chat/chat_background.png");
        BorderPane.setMargin(fx_ChatBottomPane, new Insets(PREF_PADDING, 0.0, 0.0, 0.0));
        callLinePane = new CallLinePane(fx_spTopPane, this);
        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);
        // The call background and filter pane start detached. They are added back when a call or
        // filter is shown, which the children listener below reacts to.
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);
        // when only one top pane is left, show it and reset the call info buttons
        fx_spTopPane.getChildren().addListener((Change<? extends Node> c) -> {
            if (fx_spTopPane.getChildren().size() == 0x01) {
                fx_spTopPane.getChildren().get(0x00).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                // Images are cleared only when some info pane was selected, never for the -1
                // "none" state.
                if (currentVisibleInfoPane != -0x01) {
                    clearInfoPaneImages();
                }
            }
        });
        // Reset before adding, so the += below never piles up across repeated initializations. It
        // comes to 5 + 20 = 25 when a text area exists at this point, and 5 otherwise.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        getStyledTextArea().ifPresent(myStyledTextArea -> PREF_BOTTOM_PANE_HEIGHT += 20);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);
        // Done again here, not only in the listener, because the listener fires only when the
        // children change. Removing a node that is already gone leaves the list unchanged.
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
        isSimpleViewMode.addListener((observable, oldValue, newValue)
                -> _lambda$initialize$12(observable, oldValue, newValue));
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);
        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue)
                -> _lambda$initialize$13(observable, oldValue, newValue));
        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent keyEvent) -> _lambda$initialize$14(keyEvent));
        // Every line pane reports call state changes back to this controller through
        // ICallLineState.
        for (final LineInfoPane linePane : ClientSingleton.getInstance().getLineInfoPanes()) {
            linePane.addCallLineStateListener(this);
        }
        loadingPreviousMessages.addListener((observable, oldValue, newValue)
                -> _lambda$initialize$15(observable, oldValue, newValue));
        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
        // Index 0 puts the states pane before any existing children of the state row.
        fx_hbStatePane.getChildren().add(0, statesPane);
        this.initScrollPane();
        this.initUpdateMessagesObservable();
        // The -1 check means the stylesheet and the press handlers are attached only on the first
        // run. A repeated initialize() would otherwise add them twice.
        if (currentMessageType == -1) {
            currentMessageType = 0;
            fx_Reply.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(mouseEvent -> _lambda$initialize$16(mouseEvent));
            fx_Comment.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(mouseEvent -> _lambda$initialize$17(mouseEvent));
        }
        // Runs on every initialize so the labels' style classes and the placeholder match
        // currentMessageType.
        messageTypeSelector(currentMessageType);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");
    }

    /**
     * Marks the reply or comment label as selected. Type 0 selects reply and every other value
     * selects comment.
     */
    private void messageTypeSelector(int type) {
        currentMessageType = type;
        // Both class lists are rebuilt from scratch, so "selectedClass" and "unselectedClass"
        // never sit on the same label together.
        fx_Reply.getStyleClass().clear();
        fx_Reply.getStyleClass().add("dateLabelClass");
        fx_Comment.getStyleClass().clear();
        fx_Comment.getStyleClass().add("dateLabelClass");
        if (currentMessageType == 0) {
            fx_Reply.getStyleClass().add("selectedClass");
            fx_Comment.getStyleClass().add("unselectedClass");
        } else {
            fx_Comment.getStyleClass().add("selectedClass");
            fx_Reply.getStyleClass().add("unselectedClass");
        }
        // Skipped when there is no text area yet. initialize() calls this again once the text area
        // may exist.
        getStyledTextArea().ifPresent(myStyledTextArea -> {
            myStyledTextArea.createPalaceHolder(currentMessageType);
        });
    }

    public void addRingtoneMuteState(IRingtoneMuteState iRingtoneMuteState) {
        callLinePane.addRingtoneMuteStateStateListener(iRingtoneMuteState);
    }

    public void setRingtoneMuteState() {
        callLinePane.setRingtoneMuteState();
    }

    public double getChatPaneWidth() {
        return fx_hbChatListPane.widthProperty().get();
    }

    /**
     * Players are stopped before the list is emptied so no removed cell keeps playing audio.
     * setAll fires a single replace change for the whole list.
     */
    public void clearChatList() {
        stopAllPlayers();
        messageInfos.setAll(new ArrayList<>());
    }

    public void setIvcScreenController(IVCScreenController ivcScreenController) {
        this.ivcScreenController = ivcScreenController;
    }

    @Override
    public boolean isSimpleViewMode() {
        return isSimpleViewMode.get();
    }

    @Override
    public void showScrollButton() {
        fx_ivMoveDown.showButton();
    }

    @Override
    public void hideScrollButton() {
        fx_ivMoveDown.hideButton();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }


    public void setSimpleViewMode(boolean mode) {
        isSimpleViewMode.set(mode);
    }

    public void clearTextPane() {
        getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.setText(""));
    }

    /**
     * Saves the current input as the session's draft. It does nothing without a session, and empty
     * input leaves any earlier draft in place rather than erasing it.
     */
    private void addToOldMessages() {
        if (sessionInfo != null) {
            getStyledTextArea().ifPresent(myStyledTextArea -> {
                final String message = myStyledTextArea.getTextString();
                if (!message.isEmpty()) {
                    oldMessages.put(sessionInfo.getSessionId(), message);
                }
            });
        }
    }

    /**
     * Takes the session's draft out of the map and hands it to the text area. The value is null
     * when no draft was stored, and a second call also gets null.
     */
    public void removeFromOldMessages() {
        getStyledTextArea().ifPresent(myStyledTextArea -> {
            final String message = oldMessages.remove(sessionInfo.getSessionId());
            myStyledTextArea.clearMessage(message);
        });
    }

}
