package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;

    private MessageInfo messageEdited;

    /**
     * -1 means no scroll mode is active.
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(-1);

    public ProgressIndicator progressIndicator = ClientSingleton.getInstance().getProgressIndicator();

    public static int currentFilter = 0;

    private SessionInfo sessionInfo;

    private MyStyledTextArea myStyledTextArea;

    private MessageInfo getReplyMessageInfo = null;

    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();

    private TimerExecutor timerExecutor;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private PublishSubject<Integer> resizeObserver;

    public HBox fx_ButtonsPane;
    private ImageButton fx_ivEmojiPane;
    private ImageButton fx_ivAudioMessage;
    private ImageButton fx_ivSendMessage;
    private ImageButton fx_ivFileChooser;

    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    public VBox fx_ReplayPane;
    @FXML
    public VBox fx_EmojiPane;
    public TextFieldWithSearch fx_FilterSearch;
    public ImageButton fx_FilterAll, fx_FilterStar, fx_FilterCalls, fx_FilterLinks, fx_FilterFiles;
    public HBox fx_MainButtonsPane;
    public HBox fx_Indicator;
    public MyLabel fx_SMSLabel;

    private void switchFilter(int filter) {
        // Choosing the active filter again only refreshes the list with -1. The icons stay as they
        // are and the search text is kept.
        if (currentFilter == filter) {
            refreshList(-1);
            return;
        } else if (filter == 5 && fx_FilterSearch.getText().isEmpty()) {
            filter = 0; // Reset to all if on search and no content
        } else if (filter != 5) {
            fx_FilterSearch.setText("");
        }
        // currentFilter is static, so every instance of this controller shares the selected
        // filter. A value outside 0 to 5 is stored but changes no icon.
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
            // Search shows every filter button as off, since no button stands for it.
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
        // Only a real filter change refreshes with -3.
        refreshList(-3);
    }

    /**
     * Toggle on or off do not disturb notifications.
     */
    private void setNotDisturb() {
        boolean check = false;
        // A missing "nodisturb" property counts as false, so the first toggle turns do-not-disturb
        // on.
        if (this.sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) this.sessionInfo.getProperty("nodisturb");
        }
        check = !check;
        this.sessionInfo.setProperty("nodisturb", check);

        // The updated session is sent on a pool thread with an empty contact set and -1. A failure
        // there is ignored, and the local toggle stays in place.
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
        // This notifies DO_NOT_DISTURB_, which is a different constant from the DO_NOT_DISTURB
        // action this controller observes.
        ClientSingleton.getInstance().doNotify(Constants.DO_NOT_DISTURB_, data);
    }

    @Override
    public void resizeParent(int height, int linesCount) {
        // linesCount is not used. Nothing happens unless a styled text area is present, and the
        // height is handed to the UI thread.
        getStyledTextArea().ifPresent(textArea -> ClientSingleton.getInstance().runLater(() -> onResizeParent(height)));
    }

    private void onResizeParent(int height) {
        // The resize stream is created lazily, on the first resize.
        if (this.resizeObserver == null) {
            initResizeObserver();
        }
        this.resizeObserver.onNext(height);
    }

    private void initResizeObserver() {
        // Because of the debounce, only the last height in a burst is processed. For example,
        // heights 40, 60 and 80 sent 30 ms apart yield only 80, about 100 ms after the last one.
        this.resizeObserver = PublishSubject.create(); //create an observer that receives a value for the pane resize
        this.disposables.add(this.resizeObserver
                .debounce(100, TimeUnit.MILLISECONDS) //Only execute once at 100 msec intervals
                .doOnError(Throwable::printStackTrace)
                .switchMap(height -> _lambda$initResizeObserver$53(height))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(heightPane -> _lambda$initResizeObserver$54((Integer) heightPane), Throwable::printStackTrace)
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
        // More messages are never requested while a filter is active. A request is refused for
        // being concurrent only when a reply lookup is pending and loading is flagged.
        if ((getReplyMessageInfo != null && isLoadingPreviousMessages()) || currentFilter != 0) { // do not have concurrent loading requests or get more while in filter mode
            return;
        }
        // The loading flag is set even when no client connector is present.
        this.setLoadingPreviousMessages(true); // flag pending request
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (isReply && messageInfo != null) {
                // A reply lookup remembers its target and loads the messages before that message's
                // time.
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
        // The indicator change waits 100 ms and runs on the GUI thread.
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

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // In a one-to-one chat, an update to the first party's contact only refreshes the title
        // and stops here.
        if (action.equals(IntentConstants.CONTACT_DATA_UPDATED) && this.sessionInfo != null && !this.sessionInfo.isGroup()) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo"); // only listen for the profile of the current conversation user
            if (contactInfo != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID((ContactInfo) this.sessionInfo.getParties().get(0)))) {
                ClientSingleton.getInstance().runLater(this::initTitle);
                return;
            }
        }
        // When no session is given, it is looked up from the contact, if there is one.
        SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
        if (sessionInfo == null) {
            ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
            if (contactInfo != null) {
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo); // get the session info from the contact
            }
        }
        // Resize, mute and record actions skip the session match. Every other action must belong
        // to the currently shown session, matched by session id.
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

    private void onAction(String action, Map<String, Object> data) {

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onAction action=" + action);

        // All actions run on the JavaFX thread.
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
                        // The layout passes run before focus, so the pane is sized to the loaded
                        // content.
                        textArea.layout();
                        fx_ChatBottomPane.layout();
                        textArea.requestFocus();
                    }
                });
            }else if (action.equals(IntentConstants.LINE_INFO_RECORD_LINE)){
                LineInfo lineInfo = (LineInfo) data.get("lineInfo");
                // The data must hold a boolean under "isRecording". A missing value fails on
                // unboxing.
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
        // A confirmation is shown first. false asks to close the session, and true asks to leave
        // it.
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString(!isLeaveSession ? "chat_close_session" : "chat_leave_session"), ClientSingleton.getInstance().getString("yes"), event -> _lambda$closeSession$62(isLeaveSession, event));
    }

    /**
     * mode 1 hides the file chooser. Any other mode shows it.
     */
    private void setActionBottomPane(int mode) {
        // Each button is built once and then reused on later calls.
        if (fx_ivEmojiPane == null) {
            fx_ivEmojiPane = new ImageButton();
            fx_ivEmojiPane.setSize(18, 18);
            fx_ivEmojiPane.setIsRounded(true);
            fx_ivEmojiPane.setBackgroundColor("transparent");
            fx_ivEmojiPane.setImagePath("chat/bottompane/smile.png");
            HBox.setMargin(fx_ivEmojiPane, new Insets(0, 12, 0, 12));
            fx_ivEmojiPane.addMouseEventHandler(event -> _lambda$setActionBottomPane$63(event));
        }
        if (fx_ivFileChooser == null) {
            fx_ivFileChooser = new ImageButton();
            fx_ivFileChooser.setSize(18, 18);
            fx_ivFileChooser.setIsRounded(true);
            fx_ivFileChooser.setBackgroundColor("transparent");
            fx_ivFileChooser.setImagePath("chat/bottompane/file.png");
            HBox.setMargin(fx_ivFileChooser, new Insets(0, 12, 0, 12));
            fx_ivFileChooser.addMouseEventHandler(event -> _lambda$setActionBottomPane$64(event));
        }
        if (fx_ivAudioMessage == null) {
            fx_ivAudioMessage = new ImageButton();
            fx_ivAudioMessage.setSize(18, 18);
            fx_ivAudioMessage.setIsRounded(true);
            fx_ivAudioMessage.setBackgroundColor("transparent");
            fx_ivAudioMessage.setImagePath("chat/bottompane/audio_message.png");
            HBox.setMargin(fx_ivAudioMessage, new Insets(0, 12, 0, 12));
            fx_ivAudioMessage.addMouseEventHandler(event -> _lambda$setActionBottomPane$65(event));
        }
        if (fx_ivSendMessage == null) {
            fx_ivSendMessage = new ImageButton();
            fx_ivSendMessage.setSize(18, 18);
            fx_ivSendMessage.setIsRounded(true);
            fx_ivSendMessage.setBackgroundColor("transparent");
            ClientSingleton.getInstance().setImageToImageView(fx_ivSendMessage, "chat/bottompane/chat_send.png");
            HBox.setMargin(fx_ivSendMessage, new Insets(0, 12, 0, 12));
            fx_ivSendMessage.addMouseEventHandler(event -> _lambda$setActionBottomPane$66(event));
        }
        // The emoji button marks whether the row has been filled, so all four buttons are added
        // together only once.
        if (!fx_ButtonsPane.getChildren().contains(fx_ivEmojiPane)) { // the pane is empty. Fill with all the buttons
            fx_ButtonsPane.getChildren().addAll(new Node[]{fx_ivEmojiPane, fx_ivFileChooser, fx_ivAudioMessage, fx_ivSendMessage});
        }

        if (mode == 1) { // remove the file chooser button
            fx_ButtonsPane.getChildren().remove(fx_ivFileChooser);
        } else {
            if (!fx_ButtonsPane.getChildren().contains(fx_ivFileChooser)) {
                // Index 1 puts the file chooser back right after the emoji button.
                fx_ButtonsPane.getChildren().add(1, fx_ivFileChooser);
            }
        }
    }

    /**
     * Send message from the styled text pane
     */
    private void sendMessage(MouseEvent event) {
        String text = myStyledTextArea.getTextString();
        // This runs first, so the SMS branch is reached only while the session is missing or its
        // status is negative.
        checkSessionStatus();
        // A right click while the SMS warning shows opens the trunk menu, but only for non-empty
        // text and more than one SMS trunk. Otherwise the message is sent directly.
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

    private void checkSessionStatus() {
        if (this.sessionInfo != null && this.sessionInfo.getStatus() >= 0) { // session going good, we can remove the sms label warning
            fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
        }
    }

    private void setLastScrollMode(int lastScrollMode) {
        // Any pending reset is cancelled first, so the scroll mode reverts to -1 one second after
        // the last call.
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
        setLastScrollMode(mode);
        ClientSingleton.getInstance().runLater(() -> showAsLast(index));
    }

    /**
     * Show the item at the given index as the last visible one, retrying with the index
     * taken from the message of an IndexOutOfBoundsException.
     */
    private void showAsLast(int index) {
        try {
            // getCell runs before showAsLast, so a bad index throws before any scrolling starts.
            virtualFlow.getCell(index);
            virtualFlow.showAsLast(index);
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) { // there is  recurring exception in the flow virtualizer class.
            String mess = indexOutOfBoundsException.getMessage();
            int ind = -1;
            if (mess != null && ((ind = mess.indexOf(",")) != -1)) {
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

    private void scrollBottom() {
        // Scrolls to the last item. An empty list gives index -1.
        showAsLast(-3, messageInfos.size() - 1);
        // The pane fades in from transparent to opaque over 100 ms.
        FadeTransition ft1 = new FadeTransition(Duration.millis(100), scrollPane);
        ft1.setFromValue(0.0);
        ft1.setToValue(1.0);
        ft1.play();
    }

}
