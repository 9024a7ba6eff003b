/*
 * Runs one chat screen in a JavaFX client. A Flowless VirtualFlow over messageInfos shows the
 * conversation, and a rich text input sends text, files, SMS/MMS, replies and edits; the header
 * shows presence, call buttons, a call line pane and a context menu. Data reaches the list through
 * RxJava pipelines: messagesListObserver rebuilds the whole list after a 100 ms debounce, a 200 ms
 * interval drains queueMessagesForUpdate one add, update, remove or avatar event per tick, and a
 * 500 ms interval drains queueUrls to fetch link previews with Jsoup. The current SessionInfo is
 * the shared state: openChat sets it, resets filters, drafts and panes, and triggers the first
 * refresh, and most other methods read it without a null check. dispose replaces the
 * CompositeDisposable so the subjects are rebuilt lazily on next use, while the two interval
 * pollers stop themselves once their queues are empty.
 */
package net.calrora.client.views.chat;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.Pair;
import javax.imageio.ImageIO;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.cell.ChatCell;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.UpdateLists;
import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.EditActions;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

import static net.calrora.client.connector.ClientSingleton.getInstance;
import static net.calrora.client.connector.ClientSingleton.toLog;

/**
 * JavaFX controller for one chat view. It also serves as the listener for text input, list cells,
 * call pane visibility and call line state, so other components call back into it through those
 * interfaces.
 *
 * Controller for the chat pane: the header with call buttons and menu, the filter bar, and the
 * emoji, reply and edit panes above the input. Most methods read sessionInfo without a null check,
 * so they need a session to be set.
 *
 * Chat view controller. It keeps the virtualized message list, the input area with its emoji and
 * mention menus, the top menu and the call buttons in step with one session.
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
     * Unsent drafts keyed by session id. addToOldMessages stores the outgoing session's text
     * before openChat replaces sessionInfo, and removeFromOldMessages hands the new session's
     * draft back to the input, or null when there is none.
     */
    private final Map<String, String> oldMessages = new HashMap<>();
    private final int MAX_INSERTED_ITEMS = 15;
    /**
     * Newest date separator in the list. receiveMessage compares its calendar day with each new
     * message to decide whether to insert a fresh separator. refreshList resets it to null and the
     * refresh pipeline sets it again from the separators it loads.
     */
    private MessageInfoDate lastDay = null;
    private int countOfLoadedCellsOnScreen;
    /**
     * When non-null, the next sendMessage call edits this message in place instead of sending a
     * new one. It is set by the EDIT_MESSAGE notification and cleared by clearEditedMessage or
     * after the update is sent.
     */
    private MessageInfo messageEdited;
    private final int ACTION_FOOL_MODE = 0x00;
    private final int ACTION_SMS_MODE = 0x01;
    private final int ACTION_TEXT_MODE = 0x02;
    private final int ACTION_MMS_MODE = 0x03;
    /**
     * Filter codes stored in currentFilter. switchFilter and the filter buttons use the same
     * literal values 0 to 5, and UpdateLists.getMessagesList receives the code to select which
     * messages to return.
     */
    public static final int FILTER_ALL = 0x00;
    public static final int FILTER_CALLS = 0x01;
    public static final int FILTER_STAR = 0x02;
    public static final int FILTER_LINKS = 0x03;
    public static final int FILTER_FILES = 0x04;
    public static final int FILTER_SEARCH = 0x05;
    public static final int INFO_PROFILE = 0x00;
    public static final int INFO_ACTIVITY = 0x01;
    public static final int INFO_COMMENT = 0x02;
    /**
     * Scroll modes passed to refreshList and setLastScrollMode. Negative values are modes; a value
     * of zero or more is an item index that the refresh shows as the last visible row. -3 pins the
     * list to the bottom while cell heights are measured.
     */
    public static final int DO_NOT_SCROLL = -0x01;
    private final int DO_NOT_SCROLL_ON_START = -0x02;
    private final int SCROLL_TO_BOTTOM = -0x03;
    /**
     * Mode of the most recent scroll request. setLastScrollMode puts it back to -1 one second
     * after the latest change, so onScrollValueChanged only re-pins the bottom during that window.
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(DO_NOT_SCROLL);
    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
    /**
     * Static, so every controller instance shares the active filter. receiveMessage and
     * getPreviousMessages both skip their work while it is anything but 0.
     */
    public static int currentFilter = FILTER_ALL;
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    /**
     * Static and overwritten in initialize. It is 5 plus 20 when the text area exists, so 25, and
     * onClearMessagePane adds 8 to that for a 33 px input pane.
     */
    public static int PREF_BOTTOM_PANE_HEIGHT = 34;
    public static int PREF_PADDING = 0x05;
    private MyStyledTextArea myStyledTextArea;
    private final SimpleBooleanProperty isSimpleViewMode = new SimpleBooleanProperty(false, "isSimpleViewMode");
    /**
     * Drives the progress indicator through onLoadingChanged. getPreviousMessages sets it true at
     * once, and clearing it goes through setLoadingPreviousMessages, which delays the false value
     * by 100 ms.
     */
    private final SimpleBooleanProperty loadingPreviousMessages = new SimpleBooleanProperty(false);
    private boolean isCallPanesVisible;

    /**
     * Message the user is replying to. It is passed to the connector with the next sent text and
     * dropped by clearReplay, openChat or the close arrow on the reply pane.
     */
    private MessageInfo replayMessageInfo = null;

    /**
     * Target of a jump to a reply that was not yet loaded. While it is set, messagesLoaded always
     * asks for a refresh with mode -1, and the refresh subscriber scrolls to this message and then
     * clears the field.
     */
    private MessageInfo getReplyMessageInfo = null;

    /**
     * Items shown by the VirtualFlow, oldest first, with MessageInfoDate separators mixed in. It
     * is replaced whole by the refresh pipeline and edited one item at a time by receiveMessage
     * and removeMessage.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private final ObservableMap<String, ChatCellPane> chatCells = FXCollections.observableHashMap();
    /**
     * True from refreshList until the refresh pipeline finishes. While it is true, messageAction
     * drops queued events, updateMessage does nothing and messagesLoaded discards loaded history,
     * because the next full list replaces them anyway.
     */
    private boolean isRefreshingList;
    private boolean isAddingMessageToList;
    /**
     * Which side pane button is active: -1 for none, otherwise the mode last accepted by
     * setInfoPaneImages.
     */
    private int currentVisibleInfoPane = -0x01;
    /**
     * Last key code typed into the input. onHeightChangeRequest reads it to let the input shrink
     * only after Delete or Backspace.
     */
    private KeyCode lastPressedKey;
    public AnchorPane fx_RootPane;
    /**
     * Width of the reply pane, kept by onTextAreaWidthChanged. It is handed to the emoji
     * controller only when that controller is first created.
     */
    private int textAreaWidth;
    /**
     * Pending timer that puts lastScrollMode back to -1. It is cancelled and replaced on every
     * setLastScrollMode call.
     */
    private TimerExecutor timerExecutor;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    //The last layoutY position where the user dragged the scrollbar to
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
     * Pending link preview requests, capacity 20. add throws IllegalStateException when the queue
     * is full; addUrlToDownload catches it, so the request is dropped.
     */
    private final BlockingQueue<Map<String, Object>> queueUrls = new ArrayBlockingQueue<>(0x14);
    /**
     * Pending list events as (action, message) pairs, capacity 200: 0 add, 1 update, 2 remove, 3
     * avatars with a null message. add throws IllegalStateException once 200 items are waiting.
     */
    private final BlockingQueue<Pair<Integer, MessageInfo>> queueMessagesForUpdate = new ArrayBlockingQueue<>(0xc8);
    /**
     * Refresh requests carrying a scroll mode. It is created by initMessagesListObserver and set
     * to null by dispose, and refreshList creates it again when needed.
     */
    protected PublishSubject<Integer> messagesListObserver;
    /**
     * Subscription of the link preview poller. null means it is stopped, and addUrlToDownload uses
     * that to decide whether to start it.
     */
    private Disposable disposableUrl;
    /**
     * Subscription of the list event poller. null means it is stopped, and onNext and
     * onUpdateAvatars start it again.
     */
    private Disposable disposableMessageUpdate;
    /**
     * Holds the debounced pipelines: refresh, resize and previous-message loading. dispose
     * disposes it and puts in a new one, because a disposed CompositeDisposable also disposes
     * anything added to it later.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Gate for the link poller. pollLinkUrl only takes requests while this is true, and
     * stopDownloadLinkData clears it.
     */
    private final SimpleBooleanProperty isAddUrl = new SimpleBooleanProperty();
    /**
     * Gate for the list event poller. It is set by startMessageUpdateObserver, and the poller ends
     * itself when it finds this false or the queue empty.
     */
    private final SimpleBooleanProperty isAddingMessageForUpdate = new SimpleBooleanProperty();
    /**
     * Message type sent with text, files and audio messages: 0 for the default type or 1024 once
     * the Comment label is chosen. The value -1 marks that initialize has not yet attached the
     * selector handlers.
     */
    private int currentMessageType = -0x01;
    private final int MESSAGE_TYPE_CODE = 0x00;

    /**
     * Same value that onMessageTypeLargeClick passes to messageTypeSelector.
     */
    public static final int COMMENT_TYPE_CODE = 0x400;
    private StatesPane statesPane;
    /**
     * Listener on the scroll pane's estimated Y offset. It requests older history when the user
     * scrolls upward to within 10 px of the top, no call is in progress and the session is not
     * loading.
     */
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()) {
            //The top of the list is reached when the new scrolling value is smaller than the old one
            boolean isTopReached = newValue.doubleValue() < oldValue.doubleValue();

            // A falling offset means the view moved toward older messages; scrolling down near the
            // top does not trigger a load.
            if (isTopReached && newValue.doubleValue() < 10) {
                if (ClientSingleton.getCallInProgress() == null)
                {
                    // Passed through Execute_once_every_quarter_second, and the request pipeline
                    // adds a 100 ms debounce, so repeated scroll events near the top give one
                    // load.
                    ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
                }
            }
        }
    };
    /**
     * Mouse press on the list loads older history only if more exists: in normal mode lastMsgId is
     * set, and after a search nextMessageCount is above zero.
     */
    private final EventHandler<MouseEvent> eventHandlerMousePressed = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()
                && ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0))) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            // No history request while a full refresh is running, because the refresh replaces the
            // list anyway.
            if (!isRefreshingList)
                ClientSingleton.getInstance()
                        .Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
        }

    };
    /**
     * Registered for both MOUSE_CLICKED and MOUSE_ENTERED, so hovering over the list can also
     * start a history load.
     */
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId()) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            if (scrollPane != null && !isRefreshingList) {
                // Two cases: with an unbound scroll offset, the view must be within 10 px of the
                // top and lastMsgId set; with a bound offset, the same normal-mode or search-mode
                // more-history test as the press handler applies.
                if (((!scrollPane.estimatedScrollYProperty().isBound() &&
                        (scrollPane.getEstimatedScrollY() <= 10 && sessionInfo != null &&
                                !sessionInfo.isLoadId() && sessionInfo.getLastMsgId() != null)
                                || (scrollPane.estimatedScrollYProperty().isBound() &&
                                ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                                        || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0)))
                        ))
                )
                    ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
            }
        }
    };
    /**
     * Mouse release loads older history only when the first visible row is within the top ten
     * items, for example index 4 but not 12.
     */
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = event -> {
        if (sessionInfo != null && !sessionInfo.isLoadId() &&
                ((!sessionInfo.isLoadAfterSearch() && sessionInfo.getLastMsgId() != null)
                        || (sessionInfo.isLoadAfterSearch() && sessionInfo.getNextMessageCount() > 0))) {
            // Initialize these values to default values until the the scrollbar is actually dragged.
            draggedLayoutY = -1;

            if (scrollPane != null) {
                final int topIndex = virtualFlow.getFirstVisibleIndex();
                if (!isRefreshingList)
                    if (topIndex >= 0 && topIndex < 10)

                        ClientSingleton.getInstance().Execute_once_every_quarter_second(this::onPreviousMessagesRequest);
            }
        }
    };
    private MyContextMenu myContextMenu;
    private MyContextMenu mySendContextMenu;
    /**
     * Subject behind onPreviousMessagesRequest. It is set to null by dispose and created again on
     * the next request.
     */
    private PublishSubject<Boolean> loadingPreviousMessagesObserver;
    private IEmojiController emojiController;
    /**
     * Subject fed with requested input heights. It is created by initResizeObserver and set to
     * null by dispose.
     */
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
     * Empty after invalidateChatView drops the text area, so callers that use ifPresent skip their
     * input work on a torn-down view.
     */
    private Optional<MyStyledTextArea> getStyledTextArea() {
        return myStyledTextArea != null ? Optional.of(myStyledTextArea) : Optional.empty();
    }

    /**
     * FXML calls this once after injecting fields. It styles nodes, wires handlers, detaches panes
     * that are shown only on demand, creates the scroll pane and message type selector, and leaves
     * sessionInfo null until openChat.
     */
    public void initialize(URL location, ResourceBundle resources) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize start");
        fx_RootPane.setId(this.getClass().getSimpleName());
        // The dashed drop overlay is taken out of the stack and added back only while a file drag
        // is over the chat (onLoadFileDragEntered).
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        fx_ivAudioCall.setEnableDelay();
        fx_ivVideoCall.setEnableDelay();
        final String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        // The %s placeholder receives the theme's SECOND_BASE_COLOR through Theme.formatedString.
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
        // Enter pressed while the emoji pane has focus sends the typed text, as Enter in the input
        // does.
        fx_EmojiPane.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent keyEvent) -> onTextAreaEnterPressed(keyEvent));
        fx_FilterSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        // fx_ivInfo gets two handlers: this one only takes focus, and the one below toggles the
        // profile side pane.
        fx_ivInfo.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent mouseEvent) ->
                onInfoClick(mouseEvent));
        fx_ivInfo.addMouseEventHandler(event -> onProfileClick((MouseEvent) event));
        Tooltip tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_info"));
        Tooltip.install(fx_ivInfo, tooltip);
        fx_ivActivity.addMouseEventHandler(event -> onCallHistoryClick((MouseEvent) event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        Tooltip.install(fx_ivActivity, tooltip);
        fx_ivComment.addMouseEventHandler(event -> onCallLineClick((MouseEvent) event));
        tooltip = new Tooltip(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        Tooltip.install(fx_ivComment, tooltip);
        fx_ivTopMenu.setMenuWidth(150);
        // Order matters here: the header and filter handlers are wired first, then the text area
        // is built (its first resizeParent call creates the resize pipeline), then this controller
        // registers for notifications.
        initTopAndBottomPane();
        addMessageTextPane();
        initObservable();
        // The indicator is kept square and 20 px smaller than the header, for example 36 px in a
        // 56 px header.
        progressIndicator.prefHeightProperty().bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        progressIndicator.prefWidthProperty().bind(fx_hbChatTopPaneBackground.heightProperty().subtract(20));
        fx_hbChatListPane.prefWidthProperty().bind(fx_MainChatPane.widthProperty());
        AnchorPane.setTopAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setRightAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setBottomAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setLeftAnchor(fx_lvChatListPane, 0.0);
        AnchorPane.setTopAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setRightAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setBottomAnchor(fx_MainStackPane, 0.0);
        AnchorPane.setLeftAnchor(fx_MainStackPane, 0.0);
        ClientSingleton.getInstance().setBackground(fx_MainChatPane, "chat/chat_background.png");
        BorderPane.setMargin(fx_ChatBottomPane, new Insets(PREF_PADDING, 0.0, 0.0, 0.0));
        // The call line pane is given the header stack so it can put its own content in and take
        // it out again.
        callLinePane = new CallLinePane(fx_spTopPane, this);
        StackPane.setAlignment(fx_hbCallTopPaneImage, Pos.CENTER_LEFT);
        // The call header and filter bar start detached. addCallLine and the Filter menu item put
        // them back when needed.
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);
        // when only one top pane is left, show it and reset the call info buttons
        fx_spTopPane.getChildren().addListener((Change<? extends Node> c) -> {
            if (fx_spTopPane.getChildren().size() == 0x01) {
                fx_spTopPane.getChildren().get(0x00).setVisible(true);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
                fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
                if (currentVisibleInfoPane != -0x01) {
                    clearInfoPaneImages();
                }
            }
        });
        // Reset before adding, because the field is static and another instance may have changed
        // it.
        PREF_BOTTOM_PANE_HEIGHT = PREF_PADDING;
        getStyledTextArea().ifPresent(myStyledTextArea -> PREF_BOTTOM_PANE_HEIGHT += 20);
        onClearMessagePane(PREF_BOTTOM_PANE_HEIGHT);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivActivity);
        fx_vbCallInfoButtons.getChildren().remove(fx_ivComment);
        isSimpleViewMode.addListener((observable, oldValue, newValue)
                -> onSimpleViewModeChanged(observable, oldValue, newValue));
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);
        ClientSingleton.getInstance().setMouseCursor(fx_ReplayPane);
        fx_ReplayPane.widthProperty().addListener((observable, oldValue, newValue)
                -> onTextAreaWidthChanged(observable, oldValue, newValue));
        fx_FilterSearch.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent keyEvent) -> onFilterEnterPressed(keyEvent));
        // Every line pane reports state changes here, and setLineViewState filters them by
        // session.
        for (final LineInfoPane linePane : ClientSingleton.getInstance().getLineInfoPanes()) {
            linePane.addCallLineStateListener(this);
        }
        loadingPreviousMessages.addListener((observable, oldValue, newValue)
                -> onLoadingChanged(observable, oldValue, newValue));
        statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
        fx_hbStatePane.getChildren().add(0, statesPane);
        // The update poller starts here but stops on its first tick, because
        // isAddingMessageForUpdate is still false and the queue is empty.
        this.initScrollPane();
        this.initUpdateMessagesObservable();
        // -1 only on the first run, so the stylesheet and press handlers are attached to the two
        // labels once.
        if (currentMessageType == -1) {
            currentMessageType = 0;
            fx_Reply.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Reply.setOnMousePressed(mouseEvent -> onMessageTypeDefaultClick(mouseEvent));
            fx_Comment.getStylesheets().add(MyUtils.getResourceUrl(MainViewSceneController.class, "/extracss/chat_message_type.css"));
            fx_Comment.setOnMousePressed(mouseEvent -> onMessageTypeLargeClick(mouseEvent));
        }
        messageTypeSelector(currentMessageType);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initialize stop");
    }

    /**
     * Marks one of the two labels as selected by resetting both style class lists. Any type other
     * than 0 selects the Comment label, and the input placeholder follows the chosen type.
     */
    private void messageTypeSelector(int type) {
        currentMessageType = type;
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
     * Cell players are stopped before the items go, since the flow would drop those cells with the
     * list.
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
     * Only non-empty text is stored, so an empty input leaves any earlier draft for that session
     * in place.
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
     * remove returns null when the session has no draft, and clearMessage(null) then clears the
     * input. It reads sessionInfo without a null check, so a session must be set.
     */
    public void removeFromOldMessages() {
        getStyledTextArea().ifPresent(myStyledTextArea -> {
            final String message = oldMessages.remove(sessionInfo.getSessionId());
            myStyledTextArea.clearMessage(message);
        });
    }

    /**
     * Accepts only a SessionInfo that equalsCurrentSessionInfo matches, so it can swap in a newer
     * object for the open chat and rebuild its menu. A different session is ignored; openChat
     * switches chats.
     */
    public void setSessionInfo(SessionInfo sessionInfo) {
        if (equalsCurrentSessionInfo(sessionInfo)) {
            this.sessionInfo = sessionInfo;
            initTopMenu();
        }
    }

    /**
     * For the chat already shown, the call header and list are refreshed without clearing the
     * typed text; any other session goes through the full openChat.
     */
    public void openNewChat(SessionInfo sessionInfo) throws Exception {
        if (equalsCurrentSessionInfo(sessionInfo)) {
            addLineInfoPane();
            refreshList(-3, false);
        } else {
            openChat(sessionInfo);
        }
    }

    /**
     * Switches the view to a session. dispose drops refresh results still queued for the previous
     * chat, and the old draft is saved before sessionInfo changes, since it is keyed by the old
     * session id.
     */
    public void openChat(SessionInfo sessionInfo) throws Exception {
        this.dispose();
        setRefreshingList(false);

        ClientSingleton.getInstance().setChatWithTrunks();
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat start. isChatWithTrunks=" + ClientSingleton.getInstance().isChatWithTrunks());

        this.addToOldMessages();
        this.sessionInfo = sessionInfo;
        this.replayMessageInfo = null;
        this.getReplyMessageInfo = null;

        fx_vbTopLine.getChildren().remove(fx_FilterPane);
        initTopMenu();
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat clear");
        // Bottom bar mode by capability: chat gives mode 0, MMS mode 3 and SMS-only mode 1, which
        // hides the file button. With none of these the button bar is emptied.
        getStyledTextArea().ifPresent((myStyledTextArea1) -> {
            if (sessionInfo.canChat()) {
                setActionBottomPane(0);
            } else if (canMMS()) {
                setActionBottomPane(3);
            } else if (canSMS()) {
                setActionBottomPane(1);
            } else {
                fx_ButtonsPane.getChildren().clear();
            }
            // The SMS label appears only when plain chat is unavailable but SMS or MMS works.
            // sendMessage uses the label's presence to route text through sendSmsMms.
            if (!sessionInfo.canChat() && (canSMS() || canMMS())) {
                if (!fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                    fx_MainButtonsPane.getChildren().add(0, fx_SMSLabel);
                }
            } else {
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }
            // The Reply/Comment type selector is shown only for dialog type 3 sessions, and the
            // type is reset to 0 for each opened chat.
            if (sessionInfo.getDialogType() == 3) {
                if (!fx_BottomContainer.getChildren().contains(fx_MessageType)) {
                    fx_BottomContainer.getChildren().add(0, fx_MessageType);
                }
            } else {
                fx_BottomContainer.getChildren().remove(fx_MessageType);
            }
            ClientSingleton.getInstance().setMouseCursor(fx_Reply);
            ClientSingleton.getInstance().setMouseCursor(fx_Comment);
            messageTypeSelector(0);
            myStyledTextArea1.createPalaceHolder(currentMessageType);
        });

        setVisibilityOfCallButtons();
        this.clearReplay();
        this.initTitle();
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat refreshList start");
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat disposables");
        // switchFilterOnStart calls refreshList(-3), which clears the input and builds a new
        // refresh subject, since dispose emptied the disposables. The draft is restored on the
        // next line, after that clearing.
        this.switchFilterOnStart();
        this.removeFromOldMessages();
        this.setLoadingPreviousMessages(false);

        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_SESSION, sessionInfo.getSessionId());

        this.virtualFlow.requestFocus();
        this.addLineInfoPane();
        this.print();

    }

    /**
     * Shows the call header if the session has a call line. Titles are set unless the state is 2,
     * setLineViewState picks the pane layout, and state 4 also gets setConnectCallSet. Without a
     * line the call header is removed.
     */
    private void addLineInfoPane() {
        LineInfo lineInfo = AudioCaller.getLineInfo(sessionInfo.getSessionId());
        if (lineInfo != null) {
            ClientSingleton.getInstance().runLater(() -> {
                if (lineInfo.getState() != 2) {
                    callLinePane.setTitles(lineInfo);
                }
                setLineViewState(lineInfo);

                if (lineInfo.getState() == 4) {
                    callLinePane.setConnectCallSet(lineInfo);
                }
            });
        } else {
            removeCallTopPane();
        }
    }

    /**
     * Builds a new VirtualFlow and scroll pane over messageInfos. Listeners are removed from any
     * previous pane first so old handlers do not keep firing.
     */
    private void initScrollPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initScrollPane scrollPane=" + scrollPane + " start ");
        if (scrollPane != null) {
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
        }
        // Gravity.REAR anchors items to the bottom when they do not fill the viewport. The cell
        // factory reads the scrollPane field when each cell is built, so cells get the pane
        // assigned on the next line.
        virtualFlow = VirtualFlow.createVertical(messageInfos,(messageInfo) -> new ChatCell(scrollPane, this, messageInfo), VirtualFlow.Gravity.REAR);
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

        scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());
        fx_lvChatListPane.getChildren().add(0, scrollPane);
        scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
        scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
        scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
        // While the scroll mode is -3, each change in estimated total height scrolls back to the
        // last item, so the list stays at the bottom as cell heights are measured.
        virtualFlow.totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> onScrollValueChanged(observable, oldValue, newValue));

        ClientSingleton.toLog(getClass().getSimpleName(), "initScrollPane scrollPane=" + scrollPane + " done ");
    }

    public void setRefreshingList(boolean refreshingList) {
        isRefreshingList = refreshingList;
    }

    /**
     * Lets other views scroll the chat list by forwarding their wheel events to the flow.
     */
    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        virtualFlow.fireEvent(scrollEvent);
    }

    /**
     * Cover panes go on the call buttons only when a call header was actually showing.
     */
    private void removeCallTopPane() {
        if (fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)) {
            fx_ivAudioCall.addCoverPane();
            fx_ivVideoCall.addCoverPane();
        }
        fx_spTopPane.getChildren().remove(fx_hbCallTopPaneBackground);
    }

    public void refreshList() {
        refreshList(-3);
    }

    public void refreshList(int mode) {
        refreshList(mode, true);
    }

    /**
     * Marks a refresh as running, so queued events are ignored, optionally clears the input,
     * forgets lastDay and emits the mode. The 100 ms debounce merges bursts of calls into one
     * rebuild.
     */
    public void refreshList(int mode, boolean isClearTextArea) {
        setLastScrollMode(mode);
        setRefreshingList(true);
        fx_ivMoveDown.hideButton();
        if (isClearTextArea) {
            getStyledTextArea().ifPresent((myStyledTextArea1) -> {
                myStyledTextArea1.clearMessage(null);
            });
        }

        lastDay = null;
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList messagesListObserver="+messagesListObserver+" mode="+mode);
        // After dispose the subject is null and the composite is empty, so a new pipeline is built
        // before emitting.
        if(messagesListObserver==null || disposables.size()==0){
            initMessagesListObserver();
        }
        messagesListObserver.onNext(mode);
    }

    public void clearReplay() {
        this.replayMessageInfo = null;
        this.fx_ReplayPane.getChildren().clear();
    }

    /**
     * Sets the header name from sessionInfo.toString(), replaces the avatar with a 32 px one and
     * refreshes presence on the FX queue.
     */
    private void initTitle() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initTitle sessionInfo hash :" + sessionInfo.hashCode() + " sessionInfo=" + sessionInfo + " sessionInfo.getName()=" + sessionInfo.getName());
        this.fx_lbContactName.setText(sessionInfo.toString());
        this.fx_vbAvatar.getChildren().clear();
        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, "white", 15, true);
        this.fx_vbAvatar.getChildren().add(avatarPane);
        StackPane.setAlignment(avatarPane, Pos.CENTER);
        this.setState();
    }

    public void setState() {
        ClientSingleton.getInstance().runLater(this::setContactState);
    }

    // This method should always be invoked on the JavaFX Application Thread
    private void setContactState() {
        boolean isVisibility = true;
        if (sessionInfo == null) {
            return;
        }
        if (!sessionInfo.isGroup() && !sessionInfo.isChannel() && !sessionInfo.isPublic() && sessionInfo.getStatus() <= 3 && (sessionInfo.getParties() == null || sessionInfo.getParties().size() <= 1)) {
            Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance().getContactInfoFromSession(sessionInfo);
            if (oContactInfo.isPresent()) {
                if (ClientSingleton.getInstance().isMemberOfList(oContactInfo.get()) && oContactInfo.get().getState() != -1) {
                    this.statesPane.setState(oContactInfo.get().getState());
                    Optional<String> title = ClientSingleton.getInstance().getStateString(oContactInfo.get());
                    if (title.isPresent()) {
                        fx_lbStateName.setText(ClientSingleton.getInstance().getString(title.get()));
                    } else {
                        fx_lbStateName.setText(ClientSingleton.getInstance().getString("state_away"));
                    }
                } else {
                    isVisibility = false;
                }
            } else {
                isVisibility = false;
            }
        } else {
            isVisibility = false;
        }

        // A missing nodisturb property counts as false. The menu item is found by its default
        // title and renamed to mute or unmute.
        boolean check = false;
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) sessionInfo.getProperty("nodisturb");
        }
        String groupMute = ClientSingleton.getInstance().getString("group_mute");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute" : "group_mute"), groupMute);
        // In a muted chat the mute row takes the place of the presence row.
        if (check) {
            fx_vbTitle.getChildren().remove(fx_hbStatePane);
            if (!fx_vbTitle.getChildren().contains(fx_hbMutePane)) {
                fx_vbTitle.getChildren().add(fx_hbMutePane);
            }
        } else {
            fx_vbTitle.getChildren().remove(fx_hbMutePane);
            if (isVisibility) {
                if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
                    fx_vbTitle.getChildren().add(fx_hbStatePane);
                }
            } else {
                fx_vbTitle.getChildren().remove(fx_hbStatePane);
            }
        }

        check = false;
        if (sessionInfo.getProperty("PinChat") != null) {
            check = (boolean) sessionInfo.getProperty("PinChat");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "pinChat sessionInfo.getProperty(Constants.PIN_CHAT)=" + sessionInfo.getProperty("PinChat"));
        String pinChat = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "chat_unpin" : "chat_pin"), pinChat);

        setVisibilityOfCallButtons();

        // Without an input pane the chat is read-only, so the drop handlers are removed.
        // getOnDragOver serves as the marker of whether they are attached, so they are never
        // attached twice.
        if(!ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo)){
            fx_MainChatPane.getChildren().remove(fx_ChatBottomPane);
            if (fx_LoadFileReceiverPane.getOnDragOver()!=null){
                fx_LoadFileReceiverPane.setOnDragOver(null);
                fx_LoadFileReceiverPane.setOnDragDropped(null);
                fx_LoadFileReceiverPane.setOnDragExited(null);
                fx_MainStackPane.setOnDragEntered(null);
            }
        }else {
            if (!fx_MainChatPane.getChildren().contains(fx_ChatBottomPane)) {
                fx_MainChatPane.setBottom(fx_ChatBottomPane);
            }
            if (fx_LoadFileReceiverPane.getOnDragOver()==null){
                fx_LoadFileReceiverPane.setOnDragOver((event) -> onDragOver(event));
                fx_LoadFileReceiverPane.setOnDragDropped((event) -> onLoadFileDragDropped(event));
                fx_LoadFileReceiverPane.setOnDragExited((event) -> onLoadFileDragExited(event));
                fx_MainStackPane.setOnDragEntered((event) -> onLoadFileDragEntered(event));
            }
        }
    }

    /**
     * Audio visibility follows canMakeCall and video follows canVideo. Both buttons are removed
     * and re-added so that when both show, video comes before audio.
     */
    private void setVisibilityOfCallButtons() {
        fx_ivVideoCall.setVisible(ClientSingleton.getInstance().canVideo(sessionInfo));
        if (sessionInfo.isGroup() && !sessionInfo.canMakeCall()) {
            fx_ivAudioCall.setVisible(false);
        } else {
            fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
        }
        fx_CallButtonsPane.getChildren().remove(fx_ivAudioCall);
        fx_CallButtonsPane.getChildren().remove(fx_ivVideoCall);
        if (fx_ivAudioCall.isVisible() && fx_ivVideoCall.isVisible()) {
            fx_CallButtonsPane.getChildren().addAll(fx_ivVideoCall, fx_ivAudioCall);
        } else if (fx_ivAudioCall.isVisible()) {
            fx_CallButtonsPane.getChildren().add(fx_ivAudioCall);
        } else if (fx_ivVideoCall.isVisible()) {
            fx_CallButtonsPane.getChildren().add(fx_ivVideoCall);
        }
    }

    @Override
    public void clearEditedMessage() {
        this.messageEdited = null;
        this.fx_EditPane.getChildren().clear();
    }

    @Override
    public void clearMessagePane(int height) {
        ClientSingleton.getInstance().runLater(() -> onClearMessagePane(height));
    }

    /**
     * Adds 8 px of padding to the requested height, so 25 becomes 33. applyCss and layout apply
     * the new size at once instead of on the next pulse.
     */
    private void onClearMessagePane(int height) {
        int heightPane = height + 8;
        fx_InputPane.setMinHeight(heightPane);
        fx_InputPane.setMaxHeight(heightPane);
        fx_ChatBottomPane.setMinHeight(heightPane);
        fx_InputPane.applyCss();
        fx_InputPane.layout();
    }

    /**
     * With messageEdited set, the text updates that message and cached link data is discarded.
     * Otherwise empty text or ".." is ignored and the text goes out as SMS/MMS when the SMS label
     * shows, or as chat with mentions and any reply.
     */
    @Override
    public void sendMessage(String text) {
        checkSessionStatus();
        if (messageEdited != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                messageEdited.setContent(text, messageEdited.getType());
                // An edited link message can have different URLs, so the cached preview data,
                // images and PNG files named messageId_index for each URL found are removed, which
                // makes the preview load again.
                if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited)) {
                    List<String> urls = MyUtils.bindLink(messageEdited.getContent());
                    IntStream.range(0, urls.size()).forEach((index) -> {
                        String name = messageEdited.getId() + "_" + index;
                        ClientSingleton.getInstance().removeLinkData(name);
                        ClientSingleton.getInstance().removeImage(name);
                        File file = new File(clientConnector.getFilesDir() + File.separator + name + ".png");
                        ClientSingleton.toLog(getClass().getSimpleName(), "removeLinkData file.exists()= " + file.exists());
                        if (file.exists()) {
                            File renamedFile = new File(file.getAbsolutePath() + "_del");
                            boolean renamed = file.renameTo(renamedFile);
                            ClientSingleton.toLog(getClass().getSimpleName(), "removeLinkData renamedFile= " + renamedFile + " renamed=" + renamed);
                            if (renamed) {
                                file.deleteOnExit();
                            }
                        }
                    });
                }
                // The update runs on the pool thread, and messageEdited is cleared only after it
                // returns.
                MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        clientConnector.updateMessage(sessionInfo, messageEdited);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageEdited = null;
                });
                this.fx_EditPane.getChildren().clear();
            });
        } else {
            if (text.isEmpty() || "..".equals(text)) {
                return;
            }
            // A session without an id does not exist on the server yet, so SESSION_CREATED is
            // recorded as the last action before the send creates it.
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                ClientSingleton.toLog(getClass().getSimpleName(), "sendSmsMms");
                AudioCaller.sendSmsMms(sessionInfo, text, false);
            } else {
                // Mentions are read before the timer runs, so edits made after pressing send do
                // not change them.
                List<String> mentions = myStyledTextArea.getMentionsList();
                ClientSingleton.toLog(getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);
                TimerExecutor.getInstance().start(() -> {
                    // The reply is left out only when the reply pane is empty while
                    // replayMessageInfo is still set; otherwise replayMessageInfo, possibly null,
                    // goes with the text.
                    if (fx_ReplayPane.getChildren().isEmpty() && replayMessageInfo != null) {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions));
                    } else {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions, replayMessageInfo));
                    }
                    ClientSingleton.getInstance().runLater(this::clearReplay);
                });
            }
        }
        if(!fx_EmojiPane.getChildren().isEmpty()) {
            fx_EmojiPane.getChildren().clear();
        }
        getStyledTextArea().ifPresent((myStyledTextArea1) -> {
            myStyledTextArea1.setAutoHeight(true);
        });
    }

    @Override
    public void sendFile(File file) {
        if (sessionInfo.canChat()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendFile(file, sessionInfo, currentMessageType));
        } else if (canMMS()) {
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            AudioCaller.sendSmsMms(sessionInfo, file, false);
        }
    }

    @Override
    public void replayMessage(MessageInfo messageInfo) {
        replayMessageInfo = messageInfo;
        ClientSingleton.getInstance().runLater(() -> {
            clearEditedMessage();
            setReplayMessagePane(messageInfo, false);
            fx_ChatBottomPane.layout();
        });
    }

    @Override
    public void getReplayMessage(MessageInfo messageInfo, boolean isFindMessage) {
        if (currentFilter != 0) {
            fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
            fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
            fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
            fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
            fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
            fx_FilterSearch.setText("");
            fx_vbTopLine.getChildren().remove(fx_FilterPane);
        }
        synchronized (messageInfo) {
            int i = -1;
            boolean isFind = sessionInfo.getMessages().stream().anyMatch(messageInfo1 -> messageInfo1.getId().equals(messageInfo.getId()));
            ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage isFind " + isFind + " isFindMessage=" + isFindMessage);
            if (isFind) {
                // Unfiltered and already listed: scroll to it. Otherwise the full list is rebuilt
                // from UpdateLists, reversed to oldest first, and searched again.
                if (currentFilter == 0 && ((i=moveToReplayMessage(messageInfos, messageInfo)) != -1)) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 1");
                    setLastScrollMode(-1);
                } else {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 2");
                    List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo, 0, "");
                    Collections.reverse(list);
                    i = moveToReplayMessage(list, messageInfo);
                    messageInfos.setAll(list);
                }
                moveToIndex(i);
                currentFilter=0;
            } else {
                // Set before getPreviousMessages, which returns early while a filter is active.
                currentFilter=0;
                ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 3");
                getPreviousMessages(messageInfo, true);
            }
        }
    }

    /**
     * -1 means not found and is ignored. getCell makes the flow create that cell now, and
     * showAsFirst runs 200 ms later through startWithDelayInGUIThread.
     */
    private void moveToIndex(int i) {
        if (i != -1) {
            virtualFlow.getCell(i);
            TimerExecutor.getInstance().setMyAction(() -> {
                virtualFlow.showAsFirst(i);
            }).startWithDelayInGUIThread(200);
        }
    }

    /**
     * Linear search by id returning the first position, or -1 when absent or when any item throws,
     * such as one with a null id.
     */
    private int moveToReplayMessage(List<MessageInfo> list, MessageInfo messageInfo) {
        try {
            for (int i = 0; i < list.size(); i++) {
                MessageInfo messageInfo1 = list.get(i);
                if(messageInfo1.getId().equals(messageInfo.getId())) {
                    return i;
                }
            }
            return -1;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    /**
     * Channels never reply. Other sessions can reply when they can send by chat, SMS or MMS.
     */
    @Override
    public boolean isReplyMode() {
        return sessionInfo != null && !sessionInfo.isChannel()
                && (canSMS() || canMMS() || sessionInfo.canChat());
    }

    /**
     * Builds the input only once, while the field is null. Focus changes switch the button bar,
     * key presses feed the shrink rule, and text changes drive the mention menu.
     */
    private void addMessageTextPane() {
        if (myStyledTextArea == null) {
            myStyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) -> onFocusActionPaneChanged(observable, (Boolean) oldValue, (Boolean) newValue));
            myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> recordLastPressedKey((KeyEvent) event));
            myStyledTextArea.setAutoHeight(true);
            myStyledTextArea.addInputMap();
            VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
            fx_InputPane.getChildren().clear();
            fx_InputPane.getChildren().add(virtualizedScrollPane);
            AnchorPane.setTopAnchor(virtualizedScrollPane, 2.0);
            AnchorPane.setBottomAnchor(virtualizedScrollPane, 0.0);
            AnchorPane.setRightAnchor(virtualizedScrollPane, 0.0);
            AnchorPane.setLeftAnchor(virtualizedScrollPane, 2.0);
            // An initial resize request creates the resize pipeline before the user types.
            resizeParent(0, 1);
            myStyledTextArea.textProperty().addListener((observableValue, oldValue, newValue) -> onMessageTextChanged(observableValue, oldValue, newValue));
        }
    }

    /**
     * Sends each dropped file through sendFile with a 20 ms pause between them. The drop counts as
     * completed whenever the dragboard holds files.
     */
    public void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            for (File file : db.getFiles()) {
                sendFile(file);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        event.setDropCompleted(success);
        event.consume();
    }

    /**
     * Only file drags are accepted, and only as a copy.
     */
    public void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY);
        } else {
            event.consume();
        }
    }

    private void onLoadFileDragEntered(DragEvent dragEvent) {
        if (!fx_MainStackPane.getChildren().contains(fx_LoadFileReceiverPane)) {
            fx_MainStackPane.getChildren().add(fx_LoadFileReceiverPane);
        }
    }

    private void onLoadFileDragExited(DragEvent dragEvent) {
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
    }

    private void onLoadFileDragDropped(DragEvent dragEvent) {
        fx_MainStackPane.getChildren().remove(fx_LoadFileReceiverPane);
        onDragDropped(dragEvent);
    }

    /**
     * Lists user parties whose display name contains the prefix, ignoring case, in ContactInfo's
     * natural order. For example, a prefix of "an" keeps names containing "An" or "an". With no
     * match the menu closes and false is returned; otherwise it is filled and shown 25 px right of
     * the caret.
     */
    private boolean initMentionMenu(String prefix) {
        List<ContactInfo> contactInfoList;
        if (prefix != null && !prefix.isEmpty()) {
            contactInfoList = sessionInfo.getParties().stream().filter(contactInfo1 -> {
                        return contactInfo1.isUser() && contactInfo1.toString().toLowerCase().contains(prefix.toLowerCase());
                    }).sorted()
                    .collect(Collectors.toList());
        } else {
            contactInfoList = sessionInfo.getParties().stream()
                    .filter(ContactInfo::isUser)
                    .sorted()
                    .collect(Collectors.toList());
        }
        if (contactInfoList.isEmpty()) {
            if (mentionMenu != null) {
                if (mentionMenu.isMenuShowing()) {
                    mentionMenu.getItems().clear();
                }
                mentionMenu.hide();
            }
            return false;
        }
        // The menu is created once with a 300 px height cap and 200 px minimum width, then only
        // its items are replaced.
        if (mentionMenu == null) {
            mentionMenu = new MaxSizedContextMenu();
            mentionMenu.setMaxHeight(300.0);
            mentionMenu.setMinWidth(200.0);
        } else {
            mentionMenu.getItems().clear();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoList: " + contactInfoList.size() + " prefix=" + prefix);
        for (ContactInfo contactInfo : contactInfoList) {
            // Each item carries its ContactInfo as user data, which onMentionMenuItemAction
            // inserts as the mention.
            MenuItem menuItem = new MenuItem("@" + contactInfo.toString());
            menuItem.setUserData(contactInfo);
            menuItem.setOnAction(event -> onMentionMenuItemAction(menuItem, (ActionEvent) event));
            mentionMenu.getItems().add(menuItem);
        }
        mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25.0, myStyledTextArea.getCaretPositionY());
        return true;
    }

    /**
     * Refreshes presence only when the contact's session has the same id as the open chat.
     */
    public void contactStateChanged(ContactInfo contactInfo) {
        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
        getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
            if (sessionInfo != null) {
                if (sessionInfo1.getSessionId() != null && sessionInfo1.getSessionId().equals(sessionInfo.getSessionId())) {
                    setState();
                }
            }
        });
    }

    /**
     * Lets the user pick a file from the home folder and sends it. Opening a stream first means a
     * file that cannot be opened shows an alert instead of being sent.
     */
    private void sendChatFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        Stage stage = (Stage) fx_lvChatListPane.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            file.getName();
            byte[] data = new byte[0];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(data);
                fis.close();
                sendFile(file);
            } catch (Exception e2) {
                e2.printStackTrace();
                MyUtils.showAlert(e2.getMessage());
            }
        }
    }

    /**
     * Called with each batch of older history. A pending reply jump forces refresh mode -1, a
     * running refresh discards the batch, an expected load is prepended, and anything else
     * triggers a bottom refresh.
     */
    public void messagesLoaded(List<MessageInfo> list) {
        if (getReplyMessageInfo == null) {
            if (isRefreshingList) {
                setLoadingPreviousMessages(false);
                return;
            }
            if (isLoadingPreviousMessages()) {
                // Date separators are added to the batch before it is prepended so its days get
                // headers.
                Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(list);
                List<MessageInfo> messageInfoNodeList = pair.getValue();
                int messageInfosSize = messageInfos.size();
                // The item at the first visible index is remembered so the view can be put back on
                // it after items are added above.
                MessageInfo lastMessage = messageInfos.size() > virtualFlow.getFirstVisibleIndex() ?
                        messageInfos.get(virtualFlow.getFirstVisibleIndex()) : null;
                ClientSingleton.toLog(getClass().getSimpleName(), "messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages()
                        + " messageInfos=" + messageInfos.size() + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex() + " lastMessage=" + lastMessage);
                ClientSingleton.getInstance().runLater(() -> {
                    messageInfos.addAll(0, messageInfoNodeList);
                });
                setLoadingPreviousMessages(false);
                // After 300 ms the remembered message is found again and shown first. For example,
                // 6 items added above index 0 put it at 6. Index 0 or the list size means it was
                // not found or did not move.
                TimerExecutor.getInstance().setMyAction(() -> {
                    if (lastMessage != null && messageInfos.size() - messageInfosSize > 0) {
                        int index = 0;
                        for (; index < messageInfos.size(); index++) {
                            MessageInfo messageInfo = messageInfos.get(index);
                            if (lastMessage.getId() != null && lastMessage.getId().equals(messageInfo.getId())) {
                                break;
                            }
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(), "messagesLoaded move to index =" + index + " messageInfos.size()=" + messageInfos.size());
                        if (index != 0 && index != messageInfos.size()) {
                            virtualFlow.showAsFirst(index);
                        }
                    }
                }).startWithDelayInGUIThread(300);
            } else {
                refreshList(-3);
            }
        } else {
            refreshList(-1);
        }
    }

    /**
     * Shows the typing line for the open chat. In groups the sender is found among the connector's
     * contacts by user id and named, and their presence is shown; one-to-one chats show only the
     * typing string.
     */
    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (!equalsCurrentSessionInfo(sessionInfo)) {
            return;
        }
        if (!fx_vbTitle.getChildren().contains(fx_hbStatePane)) {
            fx_vbTitle.getChildren().add(fx_hbStatePane);
        }
        if (!fx_lbStateName.isVisible()) {
            fx_lbStateName.setVisible(true);
        }
        if (sessionInfo == null) {
            return;
        }
        String str;
        String senderName = "";
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping isGroup = " + sessionInfo.isGroup());
        if (sessionInfo.isGroup()) {
            AtomicBoolean atomicBoolean = new AtomicBoolean();
            Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
            if (optionalClientConnector.isPresent()) {
                List<ContactInfo> list = optionalClientConnector.get().getContacts().stream()
                        .filter(contactInfo1 -> messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserID(contactInfo1)))
                        .collect(Collectors.toList());
                ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping list = " + list);
                if (!list.isEmpty()) {
                    ContactInfo contactInfo = list.get(0);
                    senderName = contactInfo.toString();
                    statesPane.setState(contactInfo.getState());
                    atomicBoolean.set(true);
                }
            }
            // If the sender is not a known contact, the first party's presence is shown instead.
            if (!atomicBoolean.get() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                statesPane.setState(contactInfo.getState());
            }
            str = senderName + " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            str = senderName + " " + ClientSingleton.getInstance().getString("user_typing");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping typing = " + str);
        fx_lbStateName.setText(str);
    }

    /**
     * Updates the call header from a line event. Events for other sessions are dropped, with one
     * exception: a line without a session while no lines work clears the header first. With
     * several lines working, a state 3 line for another session also clears it.
     */
    @Override
    public void setLineViewState(LineInfo lineInfo) {
        Optional<SessionInfo> optionalSessionInfo = getCurrentSessionInfo();
        if (optionalSessionInfo.isPresent()) {
            if (lineInfo.getSessionInfo() == null) {
                if ((AudioCaller.getWorkingLinesCount()) == 0) {
                    clearLine();
                    return;
                }
            } else if (AudioCaller.getWorkingLinesCount() > 1) {
                int state = lineInfo.getState();
                if (state == 3) {
                    if (optionalSessionInfo.get().getSessionId() != null
                            && lineInfo.getSessionInfo().getSessionId() != null
                            && !optionalSessionInfo.get().getSessionId().equals(lineInfo.getSessionInfo().getSessionId())) {
                        clearLine();
                        return;
                    }
                }
            }
        }
        if (!equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
            return;
        }
        // States 8, 18 and 0 and conference lines do not add the call header; the switch below
        // clears it for 0, 5, 8 and 18.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 18 && lineInfo.getState() != 0
                && !lineInfo.isConference()) {
            addCallLine();
        }
        switch (lineInfo.getState()) {
            case 1:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitles(lineInfo);
                callLinePane.setOutputCallSet(lineInfo);
                break;
            case 2:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitles(lineInfo);
                callLinePane.setInputCallSet(lineInfo);
                break;
            case 3:
            case 10:
                callLinePane.setTitle(lineInfo);
                callLinePane.setConnectCallSet(lineInfo);
                break;
            case 4:
                callLinePane.onHoldCall(lineInfo);
                break;
            case 5:
            case 8:
            case 18:
            case 0:
                clearLine();
                break;
            case 15:
                callLinePane.setBackgroundColor(false);
                callLinePane.setTitle(lineInfo);
                break;
        }
    }

    /**
     * Adds the call header only when it is absent and the chat header is the only child: the chat
     * header is hidden and the activity and comment buttons are added. Any exception is ignored.
     */
    private void addCallLine() {
        try {
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)) {
                if (fx_spTopPane.getChildren().size() == 1) {
                    fx_spTopPane.getChildren().get(0).setVisible(false);
                    fx_spTopPane.getChildren().add(fx_hbCallTopPaneBackground);
                    fx_vbCallInfoButtons.getChildren().add(fx_ivActivity);
                    fx_vbCallInfoButtons.getChildren().add(fx_ivComment);
                }
            }
        } catch (Exception ignored) {}
    }

    private void clearLine() {
        callLinePane.clearLine();
        removeCallTopPane();
    }

    /**
     * Icons are reset only when a filter was active, but the bottom-anchored refresh always runs,
     * so each opened chat starts at its newest message.
     */
    private void switchFilterOnStart() {
        if (currentFilter != 0) {
            currentFilter = 0;
            fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
            fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
            fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
            fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
            fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
        }
        refreshList(-3);
    }

    /**
     * Picking the active filter again just refreshes in place with mode -1. Search with empty text
     * falls back to All, and any other filter clears the search text. The buttons are redrawn and
     * the list reloads at the bottom.
     */
    private void switchFilter(int filter) {
        if (currentFilter == filter) {
            refreshList(-1);
            return;
        } else if (filter == 5 && fx_FilterSearch.getText().isEmpty()) {
            filter = 0; // Reset to all if on search and no content
        } else if (filter != 5) {
            fx_FilterSearch.setText("");
        }
        currentFilter = filter;

        switch (currentFilter) {
            case 0: // All filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 1: // Call filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_on.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 2: // Star filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_on.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 3: // Link filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_on.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            case 4: // File filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_on.png");
                break;
            case 5: // Search filter
                fx_FilterAll.setImagePath("chat/filter/filter_all_off.png");
                fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
                fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
                fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
                fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
                break;
            default:
                break;
        }
        refreshList(-3);
    }

    /**
     * Toggle on or off do not disturb notifications.
     */
    private void setNotDisturb() {
        boolean check = false;
        if (this.sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) this.sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        this.sessionInfo.setProperty("nodisturb", check);

        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector
                -> MyThreadPoolManager.getInstance().execute(() -> {
                    try {
                        Set<ContactInfo> set = Collections.emptySet();
                        clientConnector.updateSession(this.sessionInfo, -1, set, false);
                    } catch (Exception e) {
                    }
                })
        );

        setState();

        Map<String, Object> data = new HashMap<>();
        data.put("sessionInfo", this.sessionInfo);
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, data);
    }

    /**
     * Only the height is used. The request goes through the FX queue into the resize pipeline.
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        getStyledTextArea().ifPresent(textArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        if (this.resizeObserver == null) {
            initResizeObserver();
        }
        this.resizeObserver.onNext(height);
    }

    /**
     * debounce passes only the last height after 100 ms without new values, onHeightChangeRequest
     * filters it, and onHeightPaneChanged applies it on the FX thread.
     */
    private void initResizeObserver() {
        this.resizeObserver = PublishSubject.create(); //create an observer that receives a value for the pane resize
        this.disposables.add(this.resizeObserver
                .debounce(100, TimeUnit.MILLISECONDS) //Only execute once at 100 msec intervals
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> onHeightChangeRequest(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> onHeightPaneChanged((Integer) heightPane), Throwable::printStackTrace)
        );
    }

    /**
     * Load messages from main client
     */
    private void getPreviousMessages() {
        getPreviousMessages(null, false);
    }

    /**
     * Load messages from main client
     */
    private void getPreviousMessages(MessageInfo messageInfo, boolean isReply) {
        // Nothing is loaded while a filter is active, or while a reply jump is pending and a load
        // is running.
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != 0) { // do not have concurrent loading requests or get more while in filter mode
            return;
        }
        // Set before the request so the indicator shows and messagesLoaded treats the coming batch
        // as older history.
        this.setLoadingPreviousMessages(true); // flag pending request
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // A reply jump asks for history back to the quoted message's time and records the
            // target for the later scroll.
            if (isReply && messageInfo != null) {
                getReplyMessageInfo = messageInfo;
                clientConnector.loadPreviousMessages(this.sessionInfo, messageInfo.getTime());
            } else {
                clientConnector.loadPreviousMessages(this.sessionInfo);
            }
        });
    }

    /**
     * Show the progress indicator if the flag is active, otherwise clear it.
     */
    private void showProgressIndicator(boolean mode) {
        // The indicator change waits 100 ms. When loading starts, a second timer clears the flag
        // and indicator after 5 s if no batch has cleared it by then.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (mode) {
                fx_Indicator.getChildren().clear();
                fx_Indicator.getChildren().add(progressIndicator);
            } else {
                fx_Indicator.getChildren().clear();
            }
        }).startWithDelayInGUIThread(100);
        if (mode) {
            // add a safe timer that will kill the indicator in case the load request is not received.
            TimerExecutor.getInstance().setMyAction(() -> {
                if (isLoadingPreviousMessages()) {
                    this.setLoadingPreviousMessages(false);
                    fx_Indicator.getChildren().clear();
                }
            }).startWithDelayInGUIThread(5000);
        }
    }

    /**
     * Subscribes to the listed action names; each one arrives through onNotifiedMessage.
     */
    private void initObservable() {
        String[] actions = {
                IntentConstants.LINE_INFO_RECORD_LINE,
                IntentConstants.LINE_INFO_MUTE_LINE,
                IntentConstants.CONTACT_DATA_UPDATED,
                Constants.OPEN_PROFILE_EDITOR,
                Constants.DO_NOT_DISTURB,
                Constants.CLOSE_SESSION,
                "smile.uccproject.GET_REPLY_MESSAGE_INFO",
                Constants.EDIT_MESSAGE,
                "smile.uccproject.RESIZE_PANE"
        };
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    /**
     * Routes notifications. A contact update for the first party of a one-to-one chat redraws the
     * title. Resize, mute and record actions pass through whatever their session; all others need
     * a session id matching the open chat.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (action.equals(IntentConstants.CONTACT_DATA_UPDATED) && this.sessionInfo != null && !this.sessionInfo.isGroup()) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo"); // only listen for the profile of the current conversation user
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID((ContactInfo) this.sessionInfo.getParties().get(0)))) {
                ClientSingleton.getInstance().runLater(this::initTitle);
                return;
            }
        }
        // When no session is given, it is looked up from the contact in the payload.
        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        if (sessionInfo == null) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo); // get the session info from the contact
            }
        }
        if (!action.equals("smile.uccproject.RESIZE_PANE") && !action.equals(IntentConstants.LINE_INFO_MUTE_LINE) && !action.equals(IntentConstants.LINE_INFO_RECORD_LINE)) {
            Optional<SessionInfo> optionalSessionInfo = this.getCurrentSessionInfo();
            if (optionalSessionInfo.isEmpty()) {
                return;
            }
            if (sessionInfo == null || optionalSessionInfo.get().getSessionId() == null) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onNotifiedMessage break on condition");
                return;
            }
            if (!sessionInfo.getSessionId().equals(optionalSessionInfo.get().getSessionId())) {
                return;
            }
        }
        this.onAction(action, data);
    }

    /**
     * Handles each accepted action on the FX thread. An edit action stores the message, replaces
     * any reply with the edit pane, loads its content into the input and focuses it.
     */
    private void onAction(String action, Map<String, Object> data) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onAction action=" + action);

        Platform.runLater(() -> {
            if (action.equals(Constants.DO_NOT_DISTURB)) {
                setNotDisturb();
            } else if (action.equals(Constants.CLOSE_SESSION)) { // delete the session require confirmation
                closeSession(false);
            } else if (action.equals(Constants.EDIT_MESSAGE)) {
                getStyledTextArea().ifPresent(textArea -> {
                    MessageInfo messageInfo = (MessageInfo) data.get("messageInfo");
                    if (messageInfo != null) {
                        messageEdited = messageInfo;
                        // activate the text pane in edit mode with the content
                        clearReplay(); // reset the reply if any
                        this.setEditMessagePane(messageInfo, false);
                        textArea.setContentToStyledTextArea(messageInfo.getContent());
                        textArea.layout();
                        fx_ChatBottomPane.layout();
                        textArea.requestFocus();
                    }
                });
            }else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)){
                LineInfo lineInfo = (LineInfo) data.get("lineInfo");
                // The payload must contain isRecording, because unboxing a missing value throws.
                boolean isRecord = (boolean) data.get("isRecording");
                callLinePane.onRecordCall(lineInfo,isRecord);
            }else if (action.equals(IntentConstants.LINE_INFO_MUTE_LINE)){
                callLinePane.onMute();
            }else if (action.equals("smile.uccproject.RESIZE_PANE")) {
                scrollBottom();
            }
        });

    }

    public void clearChatMessagePane() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearChatMessagePane");
        fx_ReplayPane.getChildren().clear();
        myStyledTextArea.clearMessage(null);
    }

    public void clearPanes() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearPanes");
        fx_EmojiPane.getChildren().clear();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearPanes done");
    }

    /**
     * Close the session. Request confirmation first.
     */
    private void closeSession(boolean isLeaveSession) {
        // Shows a confirmation; only the confirming button runs onCloseSessionClick, which leaves
        // or deletes the session.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"), ClientSingleton.getInstance().getString("yes"), event -> onCloseSessionClick(isLeaveSession, event));
    }

    /**
     * Builds the four input buttons once and then adjusts the bar for a mode. Mode 1 removes the
     * file button; every other mode makes sure it sits at index 1, after the emoji button.
     */
    private void setActionBottomPane(int mode) {
        if (fx_ivEmojiPane == null) {
            fx_ivEmojiPane = new ImageButton();
            fx_ivEmojiPane.setSize(18, 18);
            fx_ivEmojiPane.setIsRounded(true);
            fx_ivEmojiPane.setBackgroundColor("transparent");
            fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
            HBox.setMargin(fx_ivEmojiPane, new Insets(0, 12, 0, 12));
            fx_ivEmojiPane.addMouseEventHandler(event -> onEmojiButtonClick(event));
        }
        if (fx_ivFileChooser == null) {
            fx_ivFileChooser = new ImageButton();
            fx_ivFileChooser.setSize(18, 18);
            fx_ivFileChooser.setIsRounded(true);
            fx_ivFileChooser.setBackgroundColor("transparent");
            fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
            HBox.setMargin(fx_ivFileChooser, new Insets(0, 12, 0, 12));
            fx_ivFileChooser.addMouseEventHandler(event -> onSendFileClick(event));
        }
        if (fx_ivAudioMessage == null) {
            fx_ivAudioMessage = new ImageButton();
            fx_ivAudioMessage.setSize(18, 18);
            fx_ivAudioMessage.setIsRounded(true);
            fx_ivAudioMessage.setBackgroundColor("transparent");
            fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
            HBox.setMargin(fx_ivAudioMessage, new Insets(0, 12, 0, 12));
            fx_ivAudioMessage.addMouseEventHandler(event -> onAudioMessageClick(event));
        }
        if (fx_ivSendMessage == null) {
            fx_ivSendMessage = new ImageButton();
            fx_ivSendMessage.setSize(18, 18);
            fx_ivSendMessage.setIsRounded(true);
            fx_ivSendMessage.setBackgroundColor("transparent");
            ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage, "chat/bottompane/chat_send.png");
            HBox.setMargin(fx_ivSendMessage, new Insets(0, 12, 0, 12));
            fx_ivSendMessage.addMouseEventHandler(event -> onSendMessageClick(event));
        }
        // A missing emoji button means the bar was emptied, for example by openChat for a session
        // that cannot send, so all buttons go back in order.
        if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane)) { // the pane is empty. Fill with all the buttons
            fx_ButtonsPane.getChildren().addAll(new Node[]{fx_ivEmojiPane, fx_ivFileChooser, fx_ivAudioMessage, fx_ivSendMessage});
        }

        if (mode == 1) { // remove the file chooser button
            fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
        } else {
            if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)) {
                fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
            }
        }
    }

    /**
     * Send message from the styled text pane
     */
    private void sendMessage(MouseEvent event) {
        String text = myStyledTextArea.getTextString();
        checkSessionStatus();
        if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel) && event.getButton() == MouseButton.SECONDARY) {
            List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getSIPTrunksForSMS();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "sendSmsMms trunks=" + trunks);
            if (!text.isEmpty() && trunks != null && trunks.size() > 1) {
                showSendContextMenu(text, event);
            } else {
                sendMessage(text);
            }

        } else {
            sendMessage(text);
            getStyledTextArea().ifPresent(styledTextArea -> styledTextArea.clearMessage(null));
        }
    }

    /**
     * A status of 0 or more means the session works as chat, so the SMS label goes. sendMessage
     * calls this first, so such a session sends by chat even if the label was showing.
     */
    private void checkSessionStatus() {
        if (this.sessionInfo != null && this.sessionInfo.getStatus() >= 0) { // session going good, we can remove the sms label warning
            fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
        }
    }

    /**
     * Each call cancels the previous reset timer and starts a new one, so the mode lasts one
     * second after the latest call. The property is written only when the value changes.
     */
    private void setLastScrollMode(int lastScrollMode) {
        if (this.timerExecutor != null) {
            try {
                this.timerExecutor.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.timerExecutor = null;
        }
        this.timerExecutor = TimerExecutor.getInstance();
        this.timerExecutor.setMyAction(() -> this.lastScrollMode.set(-1)).startWithDelay(1000); // reset the scroll mode after 1 second
        if (this.lastScrollMode.get() != lastScrollMode) {
            this.lastScrollMode.set(lastScrollMode);
        }
    }

    /**
     * Set the scroll mode and show the item at the given index as the last visible one.
     */
    private void showAsLast(int mode, int index) {
        // The mode is set at once and the scroll runs later on the FX queue.
        setLastScrollMode(mode);
        ClientSingleton.getInstance().runLater(() -> showAsLast(index));
    }

    /**
     * Show the item at the given index as the last visible one, retrying with the index
     * taken from the message of an IndexOutOfBoundsException.
     */
    private void showAsLast(int index) {
        try {
            virtualFlow.getCell(index);
            virtualFlow.showAsLast(index);
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) { // there is  recurring exception in the flow virtualizer class.
            String mess = indexOutOfBoundsException.getMessage();
            int ind = -1;
            if (mess != null && ((ind = mess.indexOf(",")) != -1)) {
                // Reads the last number in the exception text: a message ending in ", 12)" gives
                // 12, and the flow retries with that index if it is above 0. Any parse or retry
                // failure is ignored.
                mess = mess.substring(ind + 1).trim().replace(")", "").replace("]", "");
                try {
                    index = Integer.parseInt(mess) ;
                    if(index > 0){
                        virtualFlow.getCell(index);
                        virtualFlow.showAsLast(index);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Pins the list to the last item in mode -3 and fades the pane in over 100 ms to hide the
     * jump.
     */
    private void scrollBottom() {
        showAsLast(-3, messageInfos.size() - 1);
        FadeTransition ft1 = new FadeTransition(Duration.millis(100), scrollPane);
        ft1.setFromValue(0.0);
        ft1.setToValue(1.0);
        ft1.play();
    }

    /**
     * Wires the filter bar, the scroll-down button and the call buttons, and prepares the mute
     * row, which stays detached until setContactState finds the chat muted.
     */
    private void initTopAndBottomPane() {

        fx_CloseFilterLine.addMouseEventHandler(event -> onFilterPaneCloseClick(event));

        fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
        fx_ivMoveDown.hideButton();
        fx_ivMoveDown.addMouseEventHandler(event -> onScrollBottomClick(event));

        ClientSingleton.getInstance().setImageToImageView(fx_ivMute, "group/not_disturb.png");
        fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
        // the mute indicator is only shown for muted chats
        fx_vbTitle.getChildren().remove(fx_hbMutePane);

        fx_ivAudioCall.addMouseEventHandler(event -> onAudioCallClick(event));
        fx_ivVideoCall.addMouseEventHandler(event -> onVideoCallClick(event));

        fx_FilterAll.addMouseEventHandler(event -> onFilter0Clicked(event));
        fx_FilterCalls.addMouseEventHandler(event -> onFilter1Clicked(event));
        fx_FilterStar.addMouseEventHandler(event -> onFilter2Clicked(event));
        fx_FilterLinks.addMouseEventHandler(event -> onFilter3Clicked(event));
        fx_FilterFiles.addMouseEventHandler(event -> onFilter4Clicked(event));
        fx_Search.addMouseEventHandler(event -> onFilter5Clicked(event));
    }

    /**
     * Starts a call. A session with no id marks SESSION_CREATED_CALL first, since the call creates
     * it; a group call asks for confirmation and starts as a conference through onMakeCallClick.
     */
    private void makeCall(boolean isVideoCall) {
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
        }
        if(sessionInfo.isGroup()){
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"),
                    ClientSingleton.getInstance().getString("alert_dialog_title3"),
                    event -> onMakeCallClick(isVideoCall, event));


        }else {
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        }
    }

    /**
     * Asks for confirmation; onCreateMeetingClick then picks the meeting service.
     */
    private void createMeeting() {
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());

        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_meeting"),
                ClientSingleton.getInstance().getString("alert_dialog_title3"),
                event -> onCreateMeetingClick(event));
    }

    /**
     * Flips the PinChat property (missing means unpinned), renames the menu item, saves the
     * session on a timer thread and asks the session list to update.
     */
    private void pinChat(){

        boolean isPin = false;
        if (sessionInfo.getProperty("PinChat") != null) {
            isPin = (Boolean) sessionInfo.getProperty("PinChat");
        }
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "pinChat isPin=" + isPin);
        isPin = !isPin;
        sessionInfo.setProperty("PinChat", isPin);

        String pinChat = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(isPin ? "chat_unpin": "chat_pin"), pinChat);

        TimerExecutor.getInstance().start(() -> {
            try {
                ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).updateSession(sessionInfo, -1, new HashSet<>(), false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        Map<String, Object> data = new HashMap<>();
        data.put("tab", 3);
        ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST, data);

    }

    /**
     * Rebuilds the header menu from scratch for each session. A session without an id has no menu.
     * Item titles given as the last argument act as ids, so setItemTitleById can rename pin and
     * mute later.
     */
    private void initTopMenu() {
        fx_ivTopMenu.clearItems();
        if(sessionInfo.getSessionId()==null) {
            fx_ivTopMenu.setVisible(false);
            return;
        }
        if(!fx_ivTopMenu.isVisible()){
            fx_ivTopMenu.setVisible(true);
        }



        String addParticipantTitle = ClientSingleton.getInstance().getString("action_add_participant");
        String leaveGroupTitle;
        String deleteChatTitle = ClientSingleton.getInstance().getString("chat_delete");
        leaveGroupTitle = deleteChatTitle;

        String groupMute = ClientSingleton.getInstance().getString("group_mute");

        String pinChat = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), event -> onShowFilterMenuItem((ActionEvent) event));
        if(canSMS() || canMMS()||sessionInfo.canChat()|| sessionInfo.isGroup()|| sessionInfo.isChannel()) {
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), event -> onPinChatMenuItem((ActionEvent) event), null, pinChat);
        }
        if(sessionInfo.getParties()!=null && sessionInfo.getParties().size() == 1
                && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
            fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"), event -> onShareContactMenuItem((ActionEvent) event));
        }
        fx_ivTopMenu.addItemToMenu(groupMute, event -> onNotDisturbMenuItem((ActionEvent) event),null, groupMute);
        // Add participant appears for a one-to-one session that can become a group, or for a group
        // admin, and only if the connector lets this user see other users.
        if ((!sessionInfo.isGroup() &&  sessionInfo.canGroup()) || ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) {
            if(((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canSeeUsers()) {
                fx_ivTopMenu.addMenuItem(addParticipantTitle, event -> onGroupEditMenuItem((ActionEvent) event));
            }
        }
        boolean dismissRemoveMessages = false;
        if(sessionInfo.isGroup()) {

            AtomicBoolean isLeaveChat = new AtomicBoolean();

            // In dialog type 3 groups with status 1 or 2 the red item leaves the chat instead of
            // deleting it, and Delete messages is left out for all dialog type 3 groups.
            if(sessionInfo.getDialogType()==3){
                if(sessionInfo.getStatus()==1 ||
                        sessionInfo.getStatus()==2){

                    isLeaveChat.set(true);
                    leaveGroupTitle = ClientSingleton.getInstance().getString("group_leave_")  ;
                }
                dismissRemoveMessages = true;


            }
            // The AtomicBoolean is read when the item is clicked, and closeSession turns it into
            // leave or delete.
            fx_ivTopMenu.addItemToMenu(leaveGroupTitle, event -> onCloseSessionMenuItem(isLeaveChat, (ActionEvent) event),"red");
        }
        else {
            fx_ivTopMenu.addItemToMenu(deleteChatTitle, event -> onDeleteSessionMenuItem((ActionEvent) event), "red");
        }
        if(!dismissRemoveMessages){
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), event -> onDeleteMessagesMenuItem((ActionEvent) event), "red");
        }

    }

    private void deleteMessages() {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"), ClientSingleton.getInstance().getString("delete"), e -> deleteMessagesInBackground(e));
    }

    private void deleteSession() {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"), ClientSingleton.getInstance().getString("delete"), e -> deleteSessionInBackground(e));
    }

    /**
     * Shows the emoji picker. The controller is chosen once, external set first when present, with
     * its actions and a width taken from textAreaWidth at that moment. The pane is faded in over
     * 500 ms, and focus returns to the input when the fade stops.
     */
    private void setEmojiPane(){


        fx_EmojiPane.setOpacity(0);
        fx_EmojiPane.getChildren().clear();

        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
        if(emojiController==null) {
            if (EmojiUtils.isHasExternalEmoji()) {

                emojiController = ExtEmojisController.getInstance();

            } else {
                emojiController = EmojisController.getInstance();

            }

            emojiController.setEmojiAction(event -> onEmojiSelected((EmojiActionEvent) event));
            EventHandler<MouseEvent> eventHandler = event -> clearEmojiPaneOnClick(event);
            emojiController.setCloseAction(eventHandler);
            emojiController.setWidth(textAreaWidth);
        }

        Pane pane = emojiController.getPane();
        // The picker keeps 10 px less than the container width.
        pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));

        fx_EmojiPane.getChildren().add(pane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> requestFocusOnEmojiStop(observable, oldStatus, newStatus));
        ft.play();
    }

    /**
     * Builds the reply preview: icon, sender name, a growing spacer and, unless isCell, a button
     * that cancels the reply. Images and videos get a thumbnail loaded in the background; other
     * messages get their text.
     */
    private void setReplayMessagePane(MessageInfo messageInfo, boolean isCell){

        fx_ReplayPane.setOpacity(0);
        fx_ReplayPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView icon = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(icon, "chat/reply.png");

        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(icon, new Insets(8, 8, 8, 8));

        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);

        String name = pair.getKey();
        Label label = new Label(name);
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; " +
                "-fx-background-color:transparent;");

        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        if(!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> clearReplayOnClick(event));
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("buttons/arrow_down.png");

            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(icon, label, empty, arrowImageButton);
        }
        else {
            pane.getChildren().addAll(icon, label, empty);
        }

        HBox replyTextPane = new HBox();
        replyTextPane.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");

        ClientSingleton.getInstance().setMouseCursor(replyTextPane);

        if(messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo()||((FileInfo) messageInfo).isImage())) {

            // the preview image is loaded in the background
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> setReplyImage(imageTask, replyTextPane, messageInfo, executors, event));

            executors.execute(imageTask);
        }
        else {
            ClientSingleton.getInstance().addTextAreaToReply(replyTextPane, messageInfo);
        }

        fx_ReplayPane.getChildren().addAll(pane, replyTextPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> requestFocusOnReplyStop(observable, oldStatus, newStatus));
        ft.play();

    }

    /**
     * Builds the edit banner like the reply pane, with a close button that cancels editing unless
     * isCell, and the original text below.
     */
    private void setEditMessagePane(MessageInfo messageInfo, boolean isCell){

        fx_EditPane.setOpacity(0);
        fx_EditPane.getChildren().clear();

        HBox pane = new HBox();

        ImageView icon = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(icon, "chat/dark_edit.png");

        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(icon, new Insets(8, 8, 8, 8));

        Label label = new Label(ClientSingleton.getInstance().getString("chat_edit_message"));

        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + " ; " +
                "-fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 8, 0));

        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8,8,8,8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        if(!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> clearEditedMessageOnClick(event));
            arrowImageButton.setBackgroundColor("#f1f2f5");
            arrowImageButton.setSize(20, 20);
            arrowImageButton.setIsRounded(true);
            arrowImageButton.setImagePath("chat/close.png");

            HBox.setMargin(arrowImageButton, new Insets(8, 8, 8, 8));

            pane.getChildren().addAll(icon, label, empty, arrowImageButton);
        }
        else {
            pane.getChildren().addAll(icon, label, empty);
        }

        HBox replyTextPane = new HBox();
        replyTextPane.setStyle("-fx-padding: 0,0,0,0;-fx-background-color:transparent;");

        ClientSingleton.getInstance().setMouseCursor(replyTextPane);
        ClientSingleton.getInstance().addTextAreaToReply(replyTextPane, messageInfo);

        fx_EditPane.getChildren().addAll(pane, replyTextPane);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> requestFocusOnEditStop(observable, oldStatus, newStatus));
        ft.play();
    }

    private boolean canSMS(){
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS(){
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }

    /**
     * Writes a memory report and the session's capability flags to the log. For a client's chat it
     * also logs the matching contact's ids and state.
     */
    private void print(){
        ClientSingleton.memoryReport();
        if(sessionInfo==null){
            ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "onCreateOptionsMenu=" + sessionInfo);
            return;
        }
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "onCreateOptionsMenu="+sessionInfo +
                "\nsessionInfo.getSessionId()="+sessionInfo.getSessionId()+
                " sessionInfo.getStatus()="+sessionInfo.getStatus()+" sessionInfo.getParties()="+sessionInfo.getParties() +
                "\nsessionInfo.getAdmins()=" + sessionInfo.getAdmins() +
                "\nsessionInfo.isGroup()=" + sessionInfo.isGroup()+
                "\nsessionInfo.isChannel()=" + sessionInfo.isChannel()+
                "\nsessionInfo.isPublic()=" + sessionInfo.isPublic() +
                "\nsessionInfo.canGroup()=" + sessionInfo.canGroup() +
                "\nsessionInfo.canChat()=" + sessionInfo.canChat() +
                "\nsessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() +
                "\nsessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall() +
                "\nsessionInfo.getConferenceState()=" + sessionInfo.getConferenceState() +
                "\nsessionInfo.canSMS()=" + sessionInfo.canSMS() +
                "\ncanMMS()=" + canMMS() +
                "\nsessionInfo.getDialogType()=" + sessionInfo.getDialogType() +
                "\nisShowChatInputMessagePane=" + ClientSingleton.getInstance().isShowChatInputMessagePane(sessionInfo) +
                "\nsessionInfo MobileApplication.hasSMSTrunks()="+ ClientSingleton.getInstance().hasSMSTrunks()
        );

        Optional<ContactInfo> optional = ClientSingleton.getInstance().getContactInfo(sessionInfo);

        if(sessionInfo.getParties()!=null&&ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
            ContactInfo contactInfo =  optional.get();
                ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                        + " name=" + contactInfo.getName() + " ContactInfo.getState()=" + contactInfo.getState()
                        + " ContactInfo.getStatus()=" + contactInfo.getStatus()
                        + " isMemberOfList=" + ClientSingleton.getInstance().isMemberOfList(contactInfo)
                );
                ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "onCreateOptionsMenu contactInfo=" + contactInfo
                        + " getUserID=" + contactInfo.getUserID()
                        + " userId=" + ClientSingleton.getInstance().getUserID(contactInfo)
                        + " getId=" + contactInfo.getId()
                        + " getNumber=" + contactInfo.getNumber()
                );
            }
    }

    /**
     * @return {@link SessionInfo sessionInfo}
     */
    public Optional<SessionInfo> getCurrentSessionInfo(){
        return (sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty());
    }

    /**
     * Also clears the call line, so no call header is left from the closed session.
     */
    public void clearSessionInfo(){
        sessionInfo = null;
        clearLine();
    }


    /**
     * Compares with equals. While the open session has no id (not yet created on the server),
     * unequal objects still match when their toString values agree. Either side null gives false.
     */
    public boolean equalsCurrentSessionInfo(SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "this.sessionInfo=" + this.sessionInfo + " sessionInfo=" + sessionInfo);
        if (this.sessionInfo != null && sessionInfo != null) {
            boolean isEquals = this.sessionInfo.equals(sessionInfo);
            if (this.sessionInfo.getSessionId() == null && !isEquals) {
                isEquals = this.sessionInfo.toString().equals(sessionInfo.toString());
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "Sessions is equals=" + isEquals);
            return isEquals;
        }
        return false;
    }




    //Info pane button images: 0-info, 1-activity, 2-comments
    public boolean isCurrentInfoPaneVisible() {
        return currentVisibleInfoPane != -1;
    }

    /**
     * Ends with mode 0 and the close icon on the info button whatever the previous mode; the call
     * to setInfoPaneImages(0) first resets the other buttons' icons.
     */
    public void clearInfoPaneImages() {
        setInfoPaneImages(0);
        currentVisibleInfoPane = 0;
        fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
    }
    public boolean setInfoPaneImages() {
        return setInfoPaneImages(currentVisibleInfoPane);
    }

    /**
     * Toggles a side pane button. Picking the active mode turns its icon off, sets -1 and returns
     * false so callers close the pane. Another mode gets the close icon, the others off, and true.
     * For example, mode 1 active and mode 0 picked returns true.
     */
    public boolean setInfoPaneImages(int mode) {
        if (currentVisibleInfoPane == mode) {
            switch (mode) {
                case 0:
                    fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                    break;
                case 1:
                    fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                    break;
                case 2:
                    fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                    break;
                default:
                    break;
            }
            currentVisibleInfoPane = -1;
            return false;
        }

        switch (mode) {
            case 0:
                fx_ivInfo.setImagePath("chat/messagecell/panel_close.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                break;
            case 1:
                fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                fx_ivActivity.setImagePath("chat/messagecell/panel_close.png");
                fx_ivComment.setImagePath("chat/messagecell/comments_panel_off.png");
                break;
            case 2:
                fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
                fx_ivActivity.setImagePath("chat/messagecell/activity_panel_off.png");
                fx_ivComment.setImagePath("chat/messagecell/panel_close.png");
                break;
            default:break;
        }
        currentVisibleInfoPane = mode;
        return true;
    }

    // Leaving the contact tabs closes the side pane opened from this chat.
    public void closeGroupPane() {
        if (isCurrentInfoPaneVisible() && ivcScreenController != null) {
            ivcScreenController.closePaneView();
        }
    }

    public void setInfoButtonImage() {
        fx_ivInfo.setImagePath("chat/messagecell/info_panel_off.png");
    }

    /**
     * Uses the system zone, so day separators follow the local calendar day.
     */
    private LocalDate getLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public void setCallPanesVisible() {
        isCallPanesVisible = true;
    }

    @Override
    public void setCallPanesUnVisible() {
        isCallPanesVisible = false;
    }

    @Override
    public void switchToFilter() {
        fx_vbTopLine.getChildren().add(fx_FilterPane);
    }

    public boolean isCallPanesVisible() {
        return isCallPanesVisible;
    }

    public AnchorPane getFx_RootPane() {
        return fx_RootPane;
    }

    public boolean isLoadingPreviousMessages() {
        return loadingPreviousMessages.get();
    }

    public SimpleBooleanProperty loadingPreviousMessagesProperty() {
        return loadingPreviousMessages;
    }

    /**
     * True takes effect at once; false is applied 100 ms later on a timer, so
     * isLoadingPreviousMessages still reports true for that moment after a load ends.
     */
    public void setLoadingPreviousMessages(boolean loadingPreviousMessages) {
        if (!loadingPreviousMessages) {
            TimerExecutor.getInstance().setMyAction(() -> this.loadingPreviousMessages.set(false)).startWithDelay(100L);
        } else {
            this.loadingPreviousMessages.set(loadingPreviousMessages);
        }
    }


    /**
     * Removes the loading pane and redraws the title when the updated session has the open
     * session's id.
     */
    public void sessionUpdated(SessionInfo sessionInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            ClientSingleton.getInstance().removeLoadingPane();
            getCurrentSessionInfo().ifPresent(current -> {
                if (getSessionInfo().getSessionId() != null && sessionInfo.getSessionId() != null && getSessionInfo().getSessionId().equals(sessionInfo.getSessionId())) {
                    initTitle();
                }
            });

        });
    }

    /**
     * Runs one queued event while holding messageInfos. Events are dropped during a refresh, and a
     * null message is accepted only for avatar updates (key 3).
     */
    private void messageAction(Pair<Integer, MessageInfo> pair) {
        ClientSingleton.toLog(getClass().getSimpleName(), "messageAction  isRefreshingList=" + isRefreshingList + " pair = " + pair);
        checkSessionStatus();

        // 0 - add, 1 - update, 2 - remove, 3 - update avatars
        if (!isRefreshingList && (pair.getKey() == 3 || pair.getValue() != null)) {
            synchronized (messageInfos) {
                switch (pair.getKey()) {
                    case 0:receiveMessage(pair.getValue());break;
                    case 1:updateMessage(pair.getValue());break;
                    case 2:removeMessage(pair.getValue());break;
                    default:break;
                    case 3:updateAvatars();break;
                }
            }
        }
    }

    /**
     * Wraps one event in a single-item Observable delivered to messageAction on the FX thread.
     */
    private Disposable getObservable(Pair<Integer, MessageInfo> pair) {
        return Observable.just(pair)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(Throwable::printStackTrace)
                .subscribe(this::messageAction);
    }

    /**
     * Queues an avatar refresh and starts the poller if it has stopped.
     */
    public void onUpdateAvatars() {
        queueMessagesForUpdate.add(new Pair<>(3, null));
        if (disposableMessageUpdate == null) {
            startMessageUpdateObserver();
        }
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(2, sessionInfo, messageInfo);
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(1, sessionInfo, messageInfo);
    }

    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        onNext(0, sessionInfo, messageInfo);
    }

    /**
     * Events for other sessions are dropped. Queued events are applied one per 200 ms tick.
     */
    private void onNext(int action, SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (equalsCurrentSessionInfo(sessionInfo)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onNext=" + queueMessagesForUpdate.size() + " disposableMessageUpdate=" + disposableMessageUpdate);
            queueMessagesForUpdate.add(new Pair<>(action, messageInfo));
            if (disposableMessageUpdate == null) {
                startMessageUpdateObserver();
            }
        }
    }

    private void startMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startMessageUpdateObserver");
        isAddingMessageForUpdate.set(true);
        initUpdateMessagesObservable();
    }
    private void stopMessageUpdateObserver() {
        ClientSingleton.toLog(getClass().getSimpleName(), "stopMessageUpdateObserver");
        isAddingMessageForUpdate.set(false);
        if (disposableMessageUpdate != null) {
            disposableMessageUpdate.dispose();
            disposableMessageUpdate = null;
        }
        queueMessagesForUpdate.clear();
    }

    /**
     * Removal goes by equals and runs later on the FX queue.
     */
    private void removeMessage(MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> messageInfos.remove(messageInfo));
    }
    /**
     * Redraws only the visible cell whose pane id equals the message id; off-screen items are not
     * touched here.
     */
    private void updateMessage(MessageInfo messageInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage " +
                "isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo);

        if (isRefreshingList) return;

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                if (messageInfo.getId().equals(chatCellPane.getId())) {
                    chatCellPane.updateContent();
                    ClientSingleton.toLog(getClass().getSimpleName(), "updateMessage done");
                }
            });
        }
    }

    private void updateAvatars() {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateAvatars");
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(messageInfoCell -> {
                ChatCellPane chatCellPane = (ChatCellPane) messageInfoCell.getNode();
                chatCellPane.updateAvatar();
            });
        }
    }


    /**
     * Inserts a new message in time order. It skips null messages, other sessions, type 14 and any
     * filtered view, adds a date separator when the day changes, and scrolls to the bottom unless
     * the message landed in the middle.
     */
    private void receiveMessage(MessageInfo messageInfo) throws IndexOutOfBoundsException {

        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : isRefreshingList=" + isRefreshingList + " messageInfo=" + messageInfo + " messageInfos=" + messageInfos.size());

        if (messageInfo == null
                || (messageInfo.getSessionId() != null && !messageInfo.getSessionId().equals(sessionInfo.getSessionId()))
                || messageInfo.getType() == 14
                || currentFilter != 0) {
            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage return");
            return;
        }


        isAddingMessageToList = true;
        long messageTime = messageInfo.getTime();

        // A message whose id is already listed is not added again.
        Optional<String> optionalMessageInfo = messageInfos
                .stream().map(MessageInfo::getId).filter(messageId -> messageId.equals(messageInfo.getId())).findAny();

        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : optionalMessageInfo=" + optionalMessageInfo);
        if (optionalMessageInfo.isEmpty()) {
            if (lastDay == null || getLocalDate(lastDay.getTime()).isBefore(getLocalDate(messageTime))) {
                // The separator is stamped 10 ms before the message, so it sorts just ahead of it.
                MessageInfoDate messageInfoDate = new MessageInfoDate(messageTime - 10);
                messageInfos.add(messageInfoDate);
                lastDay = messageInfoDate;
            }
            // -2 means an empty list, 0 means older than the first item, otherwise the position
            // after the last item that is older. With times 100, 200, 300, 400 a new 250 gets
            // index 2.
            int index = -2;
            if (!messageInfos.isEmpty()) {
                long firstTime = messageInfos.get(0).getTime();
                if (firstTime <= messageTime) {
                    // -1 when no earlier message is found
                    index = -1;
                    for (int i = messageInfos.size() - 1; i >= 0; i--) {
                        MessageInfo mi = messageInfos.get(i);
                        if (mi.getTime() < messageTime) {
                            index = i + 1;
                            break;
                        }
                    }
                } else {
                    index = 0;
                }
            }
            AtomicBoolean isDow = new AtomicBoolean(true);

            ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : index=" + index);

            try {
                // Indices short of the last slot insert in place without scrolling; in the
                // example, 2 is below 3 so 250 goes in at 2. A 450 gets index 4 and is appended,
                // then the view scrolls down.
                if (index != -2 && index < messageInfos.size() - 1) {
                    if (index == 0) {
                        messageInfos.add(0, messageInfo);
                    } else {
                        try {
                            messageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception e) {
                            messageInfos.add(messageInfo);
                        }
                    }
                } else {
                    messageInfos.add(messageInfo);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                ObservableList<MessageInfo> tmpMessageInfos = FXCollections.observableArrayList(messageInfos);
                if (index != -2 && index < tmpMessageInfos.size() - 1) {
                    if (index == 0) {
                        tmpMessageInfos.add(0, messageInfo);
                    } else {
                        try {
                            tmpMessageInfos.add(Math.max(index, 0), messageInfo);
                            isDow.set(false);
                        } catch (Exception x) {
                            tmpMessageInfos.add(messageInfo);
                        }
                    }
                } else {
                    tmpMessageInfos.add(messageInfo);
                }
                messageInfos.setAll(tmpMessageInfos);
            }
            // In a status 3 session with meeting services, when the session's last message is type
            // 23, this message's content is opened in the web browser.
            if (sessionInfo.getStatus() == 3 && ClientSingleton.getInstance().hasMeetingServices()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Last Message " + sessionInfo.getLastMessage());
                if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
                    ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent());
                }
            }
            // The scroll waits 300 ms so the new cell is laid out first.
            if (isDow.get()) {
                TimerExecutor.getInstance().setMyAction(this::scrollBottom).startWithDelayInGUIThread(300L);
            }
        }
        isAddingMessageToList = false;
        ClientSingleton.toLog(getClass().getSimpleName(), "addMessage : messageInfos=" + messageInfos.size() + " done");
    }

    /**
     * Sends a read receipt for the open session, if any.
     */
    public void sendRead() {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> getCurrentSessionInfo().ifPresent(clientConnector::sendRead));
    }

    /**
     * Replaces any open call menu with a new one holding a single dial-as item.
     */
    private void showCallContextMenu(MouseEvent mouseEvent) {
        hideCallContextMenu();
        myContextMenu = new MyContextMenu();
        myContextMenu.setWithSelection(false);
        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"),
                e -> makeCallFromMenu((MouseEvent) (Object) e));
        myContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideCallContextMenu() {
        if (myContextMenu != null) {
            if (myContextMenu.isShowing()) {
                myContextMenu.hide();
            }
            myContextMenu.clear();
        }
    }


    /**
     * Replaces any open send menu with one item that sends the text as SMS through a chosen trunk.
     */
    private void showSendContextMenu(String text, MouseEvent mouseEvent) {
        hideSendContextMenu();
        mySendContextMenu = new MyContextMenu();
        mySendContextMenu.setWithSelection(false);
        mySendContextMenu.addMenuItem(ClientSingleton.getInstance().getString("chat_send_menu"),
                e -> sendSmsFromMenu(text, (MouseEvent) (Object) e));
        mySendContextMenu.show(mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void hideSendContextMenu() {
        if (mySendContextMenu != null) {
            if (mySendContextMenu.isShowing()) {
                mySendContextMenu.hide();
            }
            mySendContextMenu.clear();

        }
    }



    @Override
    public void addUrlToDownload(String messageId, String url, int index) {
        ClientSingleton.toLog(getClass().getSimpleName(), "addUrlToDownload : " + Thread.currentThread().getName() + " disposableUrl=" + disposableUrl + " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        Map<String, Object> map = new HashMap<>();
        map.put("link_messageId", messageId);
        map.put("link_url", url);
        map.put("link_index", index);
        try {
            queueUrls.add(map);
        } catch (IllegalStateException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error addUrlToDownload : " + ex.getMessage());
        }

        if (disposableUrl == null) {
            startDownloadLinkData();
        }
    }

    /**
     * Every 500 ms pollLinkUrl takes at most one request or stops the poller. The page and image
     * are fetched on the interval's background thread, and the result is applied on the FX thread.
     */
    private void linkDataObservable() {
        ClientSingleton.toLog(getClass().getSimpleName(), "startObservable");

        disposableUrl = Observable.interval(500L, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .switchMap(tick -> pollLinkUrl((Long) tick))
                .flatMap(request -> loadLinkData((Map) request))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(result -> updateLinkCells((Pair) result), Throwable::printStackTrace);
    }

    private String getUrl(String mContent) {
        int index = mContent.indexOf("http://");
        if (index == -1) {
            index = mContent.indexOf("https://");
            if (index == -1) {
                index = mContent.indexOf("www.");
                if (index == -1) {
                    return null;
                }
            }
        }

        String url = "";


        int i = mContent.indexOf(" ", index);

        if (index == 0 && i == -1) {
            url = mContent;
        } else if (i != -1) {
            if(index < i) {
                    url = mContent.substring(index, i);
            }else {
                url = mContent.substring(i);
            }
        } else {
            url = mContent.substring(index);
        }

        if(url.indexOf("/www.") == -1){
            url = url.replace("www.", "http://");
        }

        return url.trim();
    }

    /**
     * Starts from the cached link data and adds the page title, a description and an image URL,
     * preferring og: properties, then meta tags whose name contains description or image, then the
     * first suitable img. Any failure leaves the map as filled so far.
     */
    private Map<String, Object> getTitles(String messageId, String url) {
        Map<String, Object> data = ClientSingleton.getInstance().getLinkData(url);
        try {
            Document doc = Jsoup.connect(url).get();
            Elements links = doc.head().getElementsByAttribute("property");
            data.put(LinkHBoxViewHolder.LINK_TITLE, doc.title());
            String description = null;
            String image = null;


            for (Element link : links) {
                String og = link.getElementsByAttribute("property").toString();
                if (og.indexOf("og:description") != -1) {
                    // The property text ends with the closing quote and bracket; dropping those 2
                    // characters and keeping what follows the last quote yields the content value.
                    // For content="X"> that gives X.
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    description = og;
                } else if (og.indexOf("og:image") != -1) {
                    // Only the first og:image is kept.
                    if(image == null){
                        og = og.substring(0, og.length() - 2);
                        og = og.substring(og.lastIndexOf("\"") + 1);

                        image = og;
                    }
                }
            }
            if (description != null) {
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            } else {
                Elements metases = doc.select("meta");
                for (Element link : metases) {
                    String name = link.attr("name");
                    if (name.indexOf("description") != -1) {
                        description = link.attr("content");
                    }
                }
                data.put(LinkHBoxViewHolder.LINK_DESCRIPTION, description);
            }

            if (image != null) {
                data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
            } else {
                Elements metases = doc.select("meta");
                for (Element link : metases) {
                    String name = link.attr("name");
                    if (name.indexOf("image") != -1) {
                        image = link.attr("content");
                    }
                }
                if (image != null) {
                    data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                } else {
                    image = getFirstImage(doc);
                    if(image != null) {
                        data.put(LinkHBoxViewHolder.LINK_IMAGE_URL, image);
                    }
                }

            }

        } catch (Exception e) {

        }

        return data;
    }

    /**
     * Returns the absolute src of the first img not from the listed ad and feed hosts or
     * containing "ads". An img without src yields an empty string, which loadLinkData treats as no
     * image.
     */
    private String getFirstImage(Document doc){
        try {
            Elements img = doc.getElementsByTag("img");
            for(Element el: img){
                String src = el.absUrl("src");
                if(src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com") || src.contains("ads")) continue;
                System.out.println("src attribute is : " + src);
                return src;
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Opens the gate and starts a new interval pipeline.
     */
    private void startDownloadLinkData() {
        ClientSingleton.toLog(getClass().getSimpleName(), "starlDownload link data");
        isAddUrl.set(true);
        linkDataObservable();
    }


    /**
     * Closes the gate, disposes the poller and drops any queued requests; the next
     * addUrlToDownload starts it again.
     */
    private void stopDownloadLinkData() {
        toLog(this.getClass().getSimpleName(), "stopDownload link data");
        isAddUrl.set(false);
        if (disposableUrl != null) {
            disposableUrl.dispose();
            disposableUrl = null;
        }
        queueUrls.clear();
    }

    /**
     * Tears the view down: drops the input, disposes the flow and its listeners, releases emoji
     * and root resources, disposes the pipelines and clears the call line pane.
     */
    public void invalidateChatView() {
        myStyledTextArea = null;
        if (scrollPane != null) {
            virtualFlow.dispose();
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
            if (emojiController != null) {
                ClientSingleton.getInstance().releaseViewResources(emojiController.getPaneForDispose());
                emojiController = null;
            }
        }
        dispose();
        callLinePane.clearCallLinePane();
        ClientSingleton.getInstance().releaseViewResources(fx_RootPane);
    }

    /**
     * Builds the refresh pipeline. After a 100 ms debounce it loads the filtered list on a
     * background thread, and switchMap drops an older load when a newer request arrives. An
     * unchanged list only ends the refresh; a changed one replaces the items and scrolls by the
     * emitted mode.
     */
    private void initMessagesListObserver() {
        toLog(this.getClass().getSimpleName(), "initMessagesListObserver start");
        messagesListObserver = PublishSubject.create();
        disposables.add(messagesListObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(value -> {
                    toLog(this.getClass().getSimpleName(), "updateList");
                    // A search shows a loading pane on the FX thread while the list is built.
                    if (fx_FilterSearch.getText() != null && !fx_FilterSearch.getText().isEmpty()) {
                        disposables.add(Observable.just(true)
                                .observeOn(JavaFxScheduler.platform())
                                .subscribe(a -> getInstance().addLoadingPane(
                                        getInstance().getString("searching")
                                ))
                        );
                    }
                    toLog(this.getClass().getSimpleName(), "updateList doOnNext v = " + value);
                    List<MessageInfo> list =
                            UpdateLists.getMessagesList(sessionInfo, currentFilter, fx_FilterSearch.getText());

                    toLog(this.getClass().getSimpleName(), "updateList list=" + list.size());
                    if (list.isEmpty()) {
                        return Observable.just(new Pair<>(value, list));
                    }
                    //Reverse the order of the list before comparing it with the displayed one
                    List<MessageInfo> messageInfoNodeList = new ArrayList<>();
                    for (int index = list.size() - 1; index >= 0; index--) {
                        MessageInfo messageInfo = list.get(index);
                        messageInfoNodeList.add(messageInfo);
                    }
                    // compare expects the oldest-first order used by messageInfos, which is why
                    // the list is reversed first.
                    boolean isEquals = compare(messageInfoNodeList);
                    toLog(this.getClass().getSimpleName(), "updateList isEquals=" + isEquals);
                    if (isEquals) {
                        setRefreshingList(false);
                        return Observable.empty();
                    }
                    return Observable.just(new Pair<>(value, messageInfoNodeList));
                })
                .doOnNext(pair -> {
                    // Only the unfiltered list feeds lastDay, because receiveMessage adds nothing
                    // to filtered views.
                    if (currentFilter == 0) {
                        List<MessageInfo> lst = pair.getValue();
                        lst.forEach(messageInfo -> {
                            if (messageInfo instanceof MessageInfoDate) {
                                if (lastDay == null || messageInfo.getTime() > lastDay.getTime())
                                    lastDay = (MessageInfoDate) messageInfo;
                            }
                        });
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(pair -> {
                            List<MessageInfo> list = pair.getValue();
                            messageInfos.setAll(list);
                            toLog(this.getClass().getSimpleName(), "move to " + pair.getKey());
                            // Mode -1 or an empty list means no scroll, except for a pending reply
                            // jump: its target is found, and index 1 is shown as 0 so the list
                            // starts from its first item.
                            if (list.isEmpty() || pair.getKey() == -1) {
                                if (getReplyMessageInfo != null) {
                                    int i = -1;
                                    if ((i = moveToReplayMessage(messageInfos, getReplyMessageInfo)) != -1) {
                                        setLastScrollMode(-1);
                                        if (i == 1)
                                            i = 0;
                                    }
                                    moveToIndex(i);
                                    getReplyMessageInfo = null;
                                }
                                setRefreshingList(false);
                                setLoadingPreviousMessages(false);
                                if (fx_FilterSearch.getText() != null) {
                                    disposables.add(Observable.just(true)
                                            .observeOn(JavaFxScheduler.platform())
                                            .subscribe(a -> getInstance().removeLoadingPane())
                                    );
                                }
                                toLog(this.getClass().getSimpleName(), "updateList done 2");
                                return;
                            }
                            // Make the VirtualFlow transparent until it's scrolled, then fade it in
                            scrollPane.setOpacity(0.0d);
                            if (pair.getKey() >= 0) {
                                try {
                                    virtualFlow.getCell(pair.getKey());
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                            TimerExecutor.getInstance().setMyAction(() -> {
                                        // Negative modes scroll to the last item; an index of 0 or
                                        // more is shown as last once the fade ends.
                                        if (pair.getKey() < 0) {
                                            showAsLast(pair.getKey(), list.size() - 1);
                                        }
                                        setRefreshingList(false);
                                        setLoadingPreviousMessages(false);
                                        FadeTransition ft = new FadeTransition(Duration.millis(50), scrollPane);
                                        ft.setFromValue(0.0);
                                        ft.setToValue(1.0);
                                        ft.setOnFinished(event -> {
                                            if (pair.getKey() >= 0) {
                                                virtualFlow.showAsLast(pair.getKey());
                                            }
                                            if (fx_FilterSearch.getText() != null) {
                                                Observable.just(true)
                                                        .observeOn(JavaFxScheduler.platform())
                                                        .subscribe(a -> getInstance().removeLoadingPane());
                                            }
                                            toLog(this.getClass().getSimpleName(), "updateList done 1");
                                        });
                                        ft.play();
                                    }
                            ).startWithDelayInGUIThread(200);
                        }
                        , Throwable::printStackTrace)
        );
    }

    /**
     * Every 200 ms on the FX thread, takes one queued event while the gate is open, or else stops
     * itself. Twelve queued messages therefore take about 2.4 s. This poller is outside
     * disposables, so dispose leaves it running.
     */
    private void initUpdateMessagesObservable() {
        toLog(this.getClass().getSimpleName(), "initUpdateMessagesObservable");
        disposableMessageUpdate = Observable.interval(200, TimeUnit.MILLISECONDS)//Tick each 200ms
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .flatMap(v -> {
                    toLog(this.getClass().getSimpleName(), "disposableMessageUpdate : " + Thread.currentThread().getName() +
                            " queueMessagesForUpdate.isEmpty()=" + queueMessagesForUpdate.isEmpty() +
                            " isAddingMessageForUpdate.get()=" + isAddingMessageForUpdate.get());
                    if (!queueMessagesForUpdate.isEmpty() && isAddingMessageForUpdate.get()) {
                        Pair<Integer, MessageInfo> pair = queueMessagesForUpdate.poll();
                        toLog(this.getClass().getSimpleName(), "disposableMessageUpdate : " + Thread.currentThread().getName() + " pair = " + pair);
                        if (pair != null) {
                            return Observable.just(pair);
                        }
                    }
                    stopMessageUpdateObserver();
                    return Observable.empty();
                })
                .subscribe(pair -> messageAction(pair),
                        Throwable::printStackTrace);
    }

    /**
     * Creates the debounced loader if dispose has dropped it, then signals a history request.
     */
    private void onPreviousMessagesRequest() {
        if (loadingPreviousMessagesObserver == null) {
            initLoadPreviousMessages();
        }
        loadingPreviousMessagesObserver.onNext(false);
    }

    /**
     * The 100 ms debounce merges bursts of requests from scroll and mouse handlers into one
     * getPreviousMessages call, after the cursor and drag state are reset.
     */
    private void initLoadPreviousMessages() {
        loadingPreviousMessagesObserver = PublishSubject.create();
        disposables.add(loadingPreviousMessagesObserver
                .debounce(100, TimeUnit.MILLISECONDS)
                .switchMap(value -> Observable.just(value))
                .subscribe(isLoading -> {
                            toLog(this.getClass().getSimpleName(), "loadingPreviousMessagesObserver start");
                            // Change the cursor back to normal.
                            scrollPane.setCursor(Cursor.DEFAULT);
                            // Reset mouse variables to default values
                            draggedLayoutY = -1;
                            getPreviousMessages();
                        }
                        , Throwable::printStackTrace));
    }

    /**
     * Stops cell players and replaces the CompositeDisposable. The three subjects are set to null
     * so refreshList, onResizeParent and onPreviousMessagesRequest build new pipelines on their
     * next call.
     */
    public void dispose() {
        stopAllPlayers();

        if(disposables != null) {
            disposables.dispose();
            disposables.clear();
        }
        disposables = new CompositeDisposable();
        messagesListObserver = null;
        loadingPreviousMessagesObserver = null;
        resizeObserver = null;
    }

    /**
     * Equal only when both lists have the same length and each position has the same non-null id
     * and status. A message whose status changed therefore forces the list to be replaced.
     */
    public boolean compare(final List<MessageInfo> members) {
        boolean isEquals = true;
        if (messageInfos.size() == members.size()) {
            int j = messageInfos.size() - 1;
            for (int i = 0; i <= messageInfos.size() - 1; i++) {
                final MessageInfo messageInfo1 = messageInfos.get(i);
                final MessageInfo messageInfo2 = members.get(i);
                if (messageInfo1.getId() == null || messageInfo2.getId() == null ||
                        !messageInfo1.getId().equals(messageInfo2.getId()) ||
                        messageInfo1.getStatus() != messageInfo2.getStatus()) {
                    return false;
                }
            }
        } else
            isEquals = false;

        return isEquals;
    }

    /**
     * Only visible cells are checked; a cell whose holder is a call viewer stops its playback.
     */
    @Override
    public void stopAllPlayers() {
        toLog(this.getClass().getSimpleName(), "stopAllPlayers");
        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            virtualFlow.getCellIfVisible(index).ifPresent(cell -> {
                ChatCellPane chatCellPane = (ChatCellPane) cell.getNode();
                Pane pane = chatCellPane.getHolder();
                if (pane instanceof CallViewerBase)
                    ((CallViewerBase) pane).stopPlayback();
            });
        }
    }

    /**
     * Caches the preview under messageId_index and passes it to the visible cell whose pane id is
     * that message id.
     */
    private void updateLinkCells(Pair pair) throws Exception {
        Map<String, Object> lLinkMap = (Map<String, Object>) pair.getKey();
        Map<String, Object> lMessages = (Map<String, Object>) pair.getValue();
        final int linkIndex = (int) lLinkMap.get("link_index");
        final String messageId = (String) lLinkMap.get("link_messageId");
        final String linkFileName = messageId + "_" + linkIndex;
        ClientSingleton.getInstance().setLinkData(linkFileName, lMessages);

        for (int index = virtualFlow.getFirstVisibleIndex(); index <= virtualFlow.getLastVisibleIndex(); index++) {
            final Optional<?> op = virtualFlow.getCellIfVisible(index);
            if (op.isPresent()) {
                final Cell cell = (Cell) op.get();
                if (cell.getNode() instanceof ChatCellPane) {
                    final ChatCellPane baseCell = (ChatCellPane) cell.getNode();
                    if (messageId.equals(baseCell.getId())) {
                        baseCell.setLinkMap(linkIndex, lMessages);
                    }
                }
            }
        }
    }

    /**
     * Loads or downloads the preview image for one link. The PNG file messageId_index.png in the
     * connector's files folder is reused when present; otherwise the image is loaded from its URL
     * and saved there when it has a size.
     */
    private ObservableSource<?> loadLinkData(Map map) throws Exception {
        final String messageId = (String) map.get("link_messageId");
        final String url = getUrl((String) map.get("link_url"));
        final String linkFileName = messageId + "_" + map.get("link_index");
        Map<String, Object> lMessages = getTitles(messageId, url);

        String imgUrl = (String) lMessages.get(LinkHBoxViewHolder.LINK_IMAGE_URL);
        Image image = null;
        File file = new File(((ClientConnector) getInstance().getClientConnector()
                .get()).getFilesDir() + File.separator + linkFileName + ".png");
        if (file.exists()) {
            image = new Image(Files.newInputStream(file.toPath()));
        } else if (imgUrl != null && !imgUrl.isEmpty()) {
            try {
                // The Image constructor is not asked for background loading, so the download
                // finishes before the size check.
                image = new Image(imgUrl);
                if (image.getWidth() != 0 && image.getHeight() != 0) {
                    if (!ImageIO.write(
                            SwingFXUtils.fromFXImage(image, null)
                            , "png", file))
                        toLog(this.getClass().getSimpleName(), "Error write image: not ImageIO.write ");
                }
            } catch (Throwable ex) {
                toLog(this.getClass().getSimpleName(), "Error write image: " + ex.getMessage());
            }
        }
        if (image != null) {
            // Images larger than 85 px on either side are reloaded within 85x85, keeping the
            // ratio. For example, 400x200 becomes 85x42.5. The reload reads the saved PNG, or the
            // image URL when no file was written, and any I/O exception propagates to the caller.
            if (image.getWidth() != 0 && image.getHeight() != 0) {
                int s = 85;
                if ((image.getWidth() > s || image.getHeight() > s))
                {
                    // Reload the saved image scaled down to the preview size
                    image = file.exists() ? new Image(Files.newInputStream(file.toPath()),
                            s, s, true, true) : new Image(imgUrl, s, s, true, true);
                }

                lMessages.put(LinkHBoxViewHolder.LINK_IMAGE, image);
            }
        }
        return Observable.just(new Pair<>(map, lMessages));
    }

    /**
     * Stops the poller when the queue is empty or the gate is closed; switchMap then receives an
     * empty source for that tick.
     */
    private ObservableSource<?> pollLinkUrl(Long i) throws Exception {
        toLog(this.getClass().getSimpleName(), "disposableAddMessage : " + Thread.currentThread().getName() +
                " queueMessages.isEmpty()=" + queueUrls.isEmpty() + " isAddMessage.get()=" + isAddUrl.get());
        if (!queueUrls.isEmpty() && isAddUrl.get()) {
            final Map<String, Object> map = queueUrls.poll();
            if (map != null) {
                return Observable.just(map);
            }
        }
        stopDownloadLinkData();
        return Observable.empty();
    }

    /**
     * Sends the text as SMS with the trunk choice flag set and closes the menu.
     */
    private void sendSmsFromMenu(String text, MouseEvent event) {
        hideCallContextMenu();
        AudioCaller.sendSmsMms(sessionInfo, text, true);
    }

    /**
     * With more than one trunk or more than one number for the contact, an external call dialog
     * lists them; otherwise an external call is placed directly.
     */
    private void makeCallFromMenu(MouseEvent event) {

        List trunks = ((ClientConnector) getInstance().getClientConnector().get()).getTrunks(null);
        List<String> numbers = new ArrayList<>();
        if (!sessionInfo.isGroup())
            numbers = getInstance().getPhonesListForMenu((ContactInfo) sessionInfo.getParties().get(0));

        if (trunks != null && trunks.size() > 1 || numbers.size() > 1)
            AudioCaller.makeAudioCallToExternal(sessionInfo.toString(), numbers, trunks);
        else
            AudioCaller.makeAudioCallToExternal(sessionInfo, true);
        hideCallContextMenu();
    }


    /**
     * Returns focus to the input once the edit banner's fade-in stops.
     */
    private void requestFocusOnEditStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    private void clearEditedMessageOnClick(MouseEvent event) {
        clearEditedMessage();
    }

    private void requestFocusOnReplyStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    /**
     * Shows the reply thumbnail on the FX queue, or falls back to the message text when the task
     * returned no image, then shuts down the task's executor.
     */
    private static void setReplyImage(ReplyImageTask worker, HBox pane, MessageInfo messageInfo,
                                      ExecutorService executor, WorkerStateEvent workerStateEvent) {
        Image image = (Image) worker.getValue();
        if (image != null) {
            getInstance().runLater(() -> {
                MyImageView imageView = getInstance().getRoundedImage(image);
                getInstance().setMouseCursor(imageView);
                HBox.setMargin(imageView, new Insets(0, 8, 8, 30));
                pane.getChildren().add(imageView);
            });
        } else {
            getInstance().addTextAreaToReply(pane, messageInfo);
        }
        executor.shutdown();
    }

    private void clearReplayOnClick(MouseEvent event) {

        clearReplay();
    }

    private void requestFocusOnEmojiStop(ObservableValue event, Animation.Status oldValue, Animation.Status newValue) {
        if (newValue == Animation.Status.STOPPED) {
            getStyledTextArea().ifPresent(Node::requestFocus);
        }
    }

    /**
     * The external emoji controller also releases its own resources when closed.
     */
    private void clearEmojiPaneOnClick(MouseEvent mouseEvent) {
        fx_EmojiPane.getChildren().clear();

        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController) emojiController).dispose();
        }
    }

    /**
     * Inserts the emoji at the input; with the external set it is also recorded as recently used.
     */
    private void onEmojiSelected(EmojiActionEvent ev) {
        if (ev.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.insertEmoji(ev.getEmoji()));
            if (emojiController instanceof ExtEmojisController) EmojiUtils.addToUsedCategory(ev.getEmoji());
        }
    }

    /**
     * The loading pane is removed here only on failure.
     */
    private void deleteSessionInBackground(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("removing_chat_dialog"));

        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteSession(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

    /**
     * Deletes all messages of the session on a timer thread; the loading pane is removed here only
     * on failure.
     */
    private void deleteMessagesInBackground(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("chat_deleting_messages"));
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getInstance().getClientConnector().get().deleteMessages(sessionInfo);
            } catch (Exception e) {
                ClientSingleton.getInstance().removeLoadingPane();
                e.printStackTrace();
            }
        });
    }

    private void onDeleteMessagesMenuItem(ActionEvent action) {
        deleteMessages();
        fx_ivTopMenu.hideMenu();
    }

    private void onDeleteSessionMenuItem(ActionEvent action) {
        deleteSession();
        fx_ivTopMenu.hideMenu();
    }

    /**
     * The confirmation opens on the FX queue after the menu closes.
     */
    private void onCloseSessionMenuItem(AtomicBoolean isLeaveChat, ActionEvent action) {
        ClientSingleton.getInstance().runLater(() -> closeSession(isLeaveChat.get()));
        fx_ivTopMenu.hideMenu();
    }

    /**
     * For a group this edits the group; for a one-to-one chat it starts a new group with the other
     * party.
     */
    private void onGroupEditMenuItem(ActionEvent action) {
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            groupCreatorEditor = new GroupCreatorEditor((ContactInfo) sessionInfo.getParties().get(0));
        }
        groupCreatorEditor.show();
        fx_ivTopMenu.hideMenu();
    }

    private void onNotDisturbMenuItem(ActionEvent action) {
        setNotDisturb();
        fx_ivTopMenu.hideMenu();
    }

    private void onShareContactMenuItem(ActionEvent event) {
        ClientSingleton.getInstance().shareContact((ContactInfo) sessionInfo.getParties().get(0));
        fx_ivTopMenu.hideMenu();
    }

    private void onPinChatMenuItem(ActionEvent action) {
        pinChat();
        fx_ivTopMenu.hideMenu();
    }

    private void onShowFilterMenuItem(ActionEvent action) {
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            fx_vbTopLine.getChildren().add(fx_FilterPane);
        }
        fx_ivTopMenu.hideMenu();
    }

    /**
     * After 100 ms, a single meeting service is used directly and several are offered in a
     * chooser.
     */
    private void onCreateMeetingClick(MouseEvent mouseEvent) {
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent(clientConnector -> TimerExecutor.getInstance()
                        .setMyAction(() -> {
                            List list = clientConnector.getMeetingServices();
                            if (list.size() == 1) {
                                try {
                                    clientConnector.createMeeting(sessionInfo, (String) list.get(0));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // several meeting services: let the user pick one
                                MyTrunksMenu myTrunksMenu = new MyTrunksMenu(null);
                                myTrunksMenu.showAndWait(ClientSingleton.getInstance().getString("create_meeting"), list, serviceName -> {
                                    try {
                                        clientConnector.createMeeting(sessionInfo, (String) serviceName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }).startWithDelayInGUIThread(100));
    }

    private void onMakeCallClick(boolean isVideoCall, MouseEvent mouseEvent) {
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent(clientConnector -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo);
                    AudioCaller.makeCall(sessionInfo, isVideoCall);
                });
    }

    private void onFilter5Clicked(MouseEvent event) {
        switchFilter(5);
    }

    private void onFilter4Clicked(MouseEvent event) {
        switchFilter(4);
    }

    private void onFilter3Clicked(MouseEvent event) {
        switchFilter(3);
    }

    private void onFilter2Clicked(MouseEvent event) {
        switchFilter(2);
    }

    private void onFilter1Clicked(MouseEvent event) {
        switchFilter(1);
    }

    private void onFilter0Clicked(MouseEvent event) {
        switchFilter(0);
    }

    /**
     * canPress blocks presses during the button's enable delay. Groups with meeting services start
     * a meeting instead of a call.
     */
    private void onVideoCallClick(MouseEvent event) {
        if (fx_ivVideoCall.canPress()) {
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                createMeeting();
            } else {
                makeCall(true);
            }
        }
    }

    /**
     * A right click on a one-to-one chat opens the dial-as menu when there is more than one trunk
     * or number to choose from.
     */
    private void onAudioCallClick(MouseEvent event) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + fx_ivAudioCall.canPress());
        if (fx_ivAudioCall.canPress()) {
            if (!sessionInfo.isGroup() && event.getButton() == MouseButton.SECONDARY) {
                List trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
                List<String> numbers = ClientSingleton.getInstance().getPhonesListForMenu((ContactInfo) sessionInfo.getParties().get(0));
                if ((trunks != null && trunks.size() > 1) || numbers.size() > 1) {
                    showCallContextMenu(event);
                } else {
                    makeCall(false);
                }
            } else {
                makeCall(false);
            }
        }
    }

    private void onScrollBottomClick(MouseEvent event) {
        ClientSingleton.getInstance().runLater(this::scrollBottom);
    }

    private void onFilterPaneCloseClick(MouseEvent action) {
        switchFilter(0);
        fx_vbTopLine.getChildren().remove(fx_FilterPane);
    }

    private void onSendMessageClick(MouseEvent event) {
        sendMessage(event);
    }

    private void onAudioMessageClick(MouseEvent event) {
        new AudioMessagePane(sessionInfo, currentMessageType);
    }

    private void onSendFileClick(MouseEvent event) {
        sendChatFile();
        event.consume();
    }

    private void onEmojiButtonClick(MouseEvent event) {
        if (fx_EmojiPane.getChildren().isEmpty()) {
            setEmojiPane();
        } else {
            fx_EmojiPane.getChildren().clear();
        }
        event.consume();
    }

    /**
     * Leaving calls closeSession and closing calls deleteSession, both on a timer thread.
     * SESSION_REMOVED is sent even after a failure.
     */
    private void onCloseSessionClick(boolean isLeaveSession, MouseEvent mouseEvent) {
        ClientSingleton.getInstance().addLoadingPane(isLeaveSession ? "Leaving session" : "Closing session");
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent(clientConnector -> TimerExecutor.getInstance().start(() -> {
            try {
                if (isLeaveSession) {
                    clientConnector.closeSession(sessionInfo);
                } else {
                    clientConnector.deleteSession(sessionInfo);
                }
            } catch (Exception ex) {
                ClientSingleton.getInstance().removeLoadingPane();
                ex.printStackTrace();
            }
            ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
        }));
    }

    /**
     * Applies a new input height capped at 150 px and turns auto height off at 150 or more so the
     * text scrolls. Once the max height is 150, later heights are not applied here until
     * onClearMessagePane sets another.
     */
    private void onHeightPaneChanged(Integer heightPane) throws Exception {

        myStyledTextArea.setAutoHeight((heightPane < 150));
        heightPane = Math.min(150, heightPane);

        if (fx_InputPane.getMaxHeight() != 150) {
            fx_InputPane.setMinHeight(heightPane);
            fx_InputPane.setMaxHeight(heightPane);
            fx_ChatBottomPane.setMinHeight(heightPane);
            fx_ChatBottomPane.layout();
        }
    }

    /**
     * Adds 8 px to the height and skips it when it already matches the pref height minus 8. Until
     * a key is pressed, heights pass only while the edit banner shows, and a height below the text
     * area's own passes only after Delete or Backspace.
     */
    private ObservableSource<?> onHeightChangeRequest(Integer height) throws Exception {
        int heightPane = height + 8;
        double delta = (heightPane + 8) - fx_InputPane.prefHeightProperty().get();

        if (delta == 0) {
            return Observable.empty();
        }
        // shrinking is only applied after a deleting key press
        if ((lastPressedKey == null && fx_EditPane.getChildren().isEmpty())
                || (lastPressedKey != KeyCode.DELETE && lastPressedKey != KeyCode.BACK_SPACE
                && heightPane < myStyledTextArea.getLayoutBounds().getHeight())) {
            return Observable.empty();
        }
        return Observable.just(heightPane);
    }

    private void onMentionMenuItemAction(MenuItem menuItem, ActionEvent eventHandler) {
        String text = myStyledTextArea.getText();
        int index = text.lastIndexOf("@");
        int indexSpace = text.lastIndexOf(" ");

        if (indexSpace > index) {
            myStyledTextArea.replaceText(index, text.length() - (indexSpace - index), "");
        } else {
            myStyledTextArea.replaceText(index, text.length(), "");
        }

        myStyledTextArea.insertMentionText((ContactInfo) menuItem.getUserData());
        myStyledTextArea.insertText(myStyledTextArea.getText().length(), " ");
        mentionMenu.hide();
        mentionMenu.getItems().clear();
    }

    /**
     * Mentions work only in groups whose text contains '@'. An @ at the start or after a space or
     * newline opens the full list, and other characters while the menu shows filter it by the text
     * after the last @.
     */
    private void onMessageTextChanged(ObservableValue observableValue, String oldValue, String newValue) {
        if (sessionInfo == null || !sessionInfo.isGroup() || !newValue.contains("@")) {
            if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                mentionMenu.hide();
                mentionMenu.getItems().clear();
            }
            return;
        }

        // The text contains '@', so it is not empty and the last character exists.
        int lastChar = newValue.toCharArray()[newValue.length() - 1];

        if (mentionMenu == null) {
            initMentionMenu(null);

        } else {
            // A space or newline refilters with the text after the last @, space included, and
            // closes the menu when nothing matches.
            if ((lastChar == 32 || lastChar == 10) && mentionMenu.isMenuShowing()) {
                boolean close = true;
                int index = newValue.lastIndexOf("@");
                if (index != -1) {
                    String str1 = newValue.substring(index + 1);
                    if (initMentionMenu(str1)) {
                        close = false;
                    }
                }
                if (close) {
                    mentionMenu.hide();
                    mentionMenu.getItems().clear();
                }

            } else if (lastChar == 64) {
                int index = newValue.lastIndexOf("@");
                String preIndexStr = index > 0 ? String.valueOf(newValue.toCharArray()[index - 1]) : "";
                if (index == 0 || (!preIndexStr.isEmpty() && (preIndexStr.equals(" ") || preIndexStr.equals("\n")))) {
                    initMentionMenu(null);
                }
            } else if (mentionMenu.isMenuShowing()) {
                int index = newValue.lastIndexOf("@");
                String str1 = newValue.substring(index + 1);
                ClientSingleton.toLog(this.getClass().getSimpleName(), "str1=" + str1);
                initMentionMenu(str1);
            }
        }
    }

    private void recordLastPressedKey(KeyEvent event) {
        lastPressedKey = event.getCode();
    }

    /**
     * Only for sessions that send by chat or MMS and have no SMS. Focus selects mode 2, losing it
     * mode 0; both keep the file button.
     */
    private void onFocusActionPaneChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (this.sessionInfo == null || (!sessionInfo.canChat() && !canMMS()) || canSMS()) {
            return;
        }
        if (newValue) {
            setActionBottomPane(2);
        } else {
            if (sessionInfo.canChat()) {
                setActionBottomPane(0);
            } else if (canMMS()) {
                setActionBottomPane(0);
            } else if (canSMS()) {
                setActionBottomPane(1);
            }
        }
    }

    /**
     * The index is taken when the height changes, before the scroll runs on the FX queue.
     */
    private void onScrollValueChanged(ObservableValue observableValue, Double oldValue, Double newValue) {
        if (lastScrollMode.get() == -3) {
            int index = messageInfos.size() - 1;
            ClientSingleton.getInstance().runLater(() -> {
                showAsLast(index);
            });
        }
    }

    private void onMessageTypeLargeClick(MouseEvent e) {
        messageTypeSelector(1024);
    }

    private void onMessageTypeDefaultClick(MouseEvent e) {
        messageTypeSelector(0);
    }

    /**
     * Resets the cursor and shows or hides the indicator to match the loading flag.
     */
    private void onLoadingChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    /**
     * Enter applies the search filter only when there is text to search for.
     */
    private void onFilterEnterPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER && !fx_FilterSearch.getText().isEmpty()) {
            switchFilter(5);
        }
    }

    private void onTextAreaWidthChanged(ObservableValue event, Number oldValue, Number newValue) {
        textAreaWidth = newValue.intValue();
    }

    /**
     * Simple view clears the input and removes the header; leaving it puts the header back and
     * shows its first child. The list refreshes with the last visible index as the scroll target.
     */
    private void onSimpleViewModeChanged(ObservableValue event, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            getStyledTextArea().ifPresent(EditActions::clear);
            fx_vbTopLine.getChildren().remove(fx_spTopPane);

        } else {
            fx_spTopPane.getChildren().get(0).setVisible(true);
            fx_vbTopLine.getChildren().add(0, fx_spTopPane);
        }
        fx_vbCallInfoButtons.setVisible(!newValue);
        refreshList(virtualFlow.getLastVisibleIndex());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "isSimpleViewMode = " + newValue);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.isVisible = " + fx_spTopPane.isVisible());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.getChildren().get(0).isVisible = " + fx_spTopPane.getChildren().get(0).isVisible());

    }

    /**
     * Opens the call activity pane for the current line, or closes it when it is the active pane.
     */
    private void onCallLineClick(MouseEvent event) {
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != 2) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    /**
     * Opens the call history pane for the current line, or closes it when it is the active pane.
     */
    private void onCallHistoryClick(MouseEvent event) {
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != 1) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    /**
     * Sessions with status above 3 have no profile. Otherwise the info button toggles the profile
     * pane through setInfoPaneImages.
     */
    private void onProfileClick(MouseEvent event) {
        if (sessionInfo.getStatus() > 3) {
            return;
        }
        if (ivcScreenController != null) {
            if (setInfoPaneImages(0))
                ivcScreenController.openProfile(sessionInfo);
            else
                ivcScreenController.closePaneView();
        }
    }

    private void onInfoClick(MouseEvent mouseEvent) {
        fx_ivInfo.requestFocus();
    }

    /**
     * Enter sends non-empty text and clears the input.
     */
    private void onTextAreaEnterPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            String text = myStyledTextArea.getTextString();
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(b -> b.clearMessage(null));
            }
        }
    }

    /**
     * Requests history while a drag that started at the top moves downward, for example from
     * screen Y 300 to 340.
     */
    private void onScrollDragged(MouseEvent event) {
        if (scrollPane.getCursor() != Cursor.CLOSED_HAND || isLoadingPreviousMessages() || draggedLayoutY == -1)
            return;


        if (event.getScreenY() - draggedLayoutY > 0) {
            onPreviousMessagesRequest();
        }
    }

    private void onScrollReleased(MouseEvent event) {
        if (scrollPane.getCursor() == Cursor.DEFAULT)
            return;
        scrollPane.setCursor(Cursor.DEFAULT);
    }

    /**
     * A drag starts only while nothing is loading and the first item is visible; its starting
     * screen Y is recorded.
     */
    private void onScrollPressed(MouseEvent event) {
        if (isLoadingPreviousMessages() || scrollPane.getCursor() == Cursor.CLOSED_HAND || virtualFlow.getFirstVisibleIndex() != 0)
            return;
        scrollPane.setCursor(Cursor.CLOSED_HAND);
        draggedLayoutY = event.getScreenY();
    }

    /**
     * Shows the scroll-down button unless the last item is visible, and requests history when the
     * view moves upward with the first visible index at 1 or 2.
     */
    private void onScrollChanged(ObservableValue event, Number oldValue, Number newValue) {
        if (!messageInfos.isEmpty()) {
            if (virtualFlow.getLastVisibleIndex() != messageInfos.size() - 1) {
                showScrollButton();
            } else {
                hideScrollButton();
            }
        }

        if ((virtualFlow.getFirstVisibleIndex() == 1 || virtualFlow.getFirstVisibleIndex() == 2) && (newValue.doubleValue() - oldValue.doubleValue()) < 0) {
            onPreviousMessagesRequest();
        }
    }

}
