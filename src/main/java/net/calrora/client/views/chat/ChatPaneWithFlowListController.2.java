package net.calrora.client.views.chat;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ChatCell;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {

    public HBox fx_MessageType;
    public Label fx_Reply;
    public Label fx_Comment;
    public HBox fx_BottomContainer;
    private CallLinePane callLinePane;
    private MessageInfoDate lastDay = null;
    private MessageInfo messageEdited;
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo replayMessageInfo = null;
    private MessageInfo getReplyMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    protected PublishSubject<Integer> messagesListObserver;
    protected CompositeDisposable disposables = new CompositeDisposable();
    private int currentMessageType = -1;
    private StatesPane statesPane;
    private final ChangeListener<Number> onScrollFinished = (observable, oldValue, newValue) -> _lambda$new$0(observable, oldValue, newValue);
    private final EventHandler<MouseEvent> eventHandlerMousePressed = mouseEvent -> _lambda$new$1(mouseEvent);
    private final EventHandler<MouseEvent> eventHandlerMouseClicked = mouseEvent -> _lambda$new$2(mouseEvent);
    private final EventHandler<MouseEvent> eventHandlerMouseReleased = mouseEvent -> _lambda$new$3(mouseEvent);
    public StackPane fx_MainStackPane;
    public HBox fx_ButtonsPane;
    public StackPane fx_hbCallTopPaneBackground;
    public HBox fx_LoadFileReceiverPane;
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
    public VBox fx_vbTopLine;
    public VBox fx_FilterPane;
    public HBox fx_MainButtonsPane;
    public MyLabel fx_SMSLabel;
    public BorderPane fx_MainChatPane;
    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public HBox fx_CallButtonsPane;

    public void setSessionInfo(SessionInfo sessionInfo) {
        // Only a session equal to the current one is accepted here. Switching to another chat must
        // go through openChat.
        if (equalsCurrentSessionInfo(sessionInfo)) {
            this.sessionInfo = sessionInfo;
            initTopMenu();
        }
    }

    /**
     * For the same chat the list is refreshed but typed text is kept (false). Any other session
     * gets a full reopen.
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
     * Order matters. Subscriptions are dropped first, addToOldMessages runs while sessionInfo
     * still refers to the previous chat, and removeFromOldMessages runs only after the new session
     * is set.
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
        getStyledTextArea().ifPresent((myStyledTextArea1) -> {
            // Bottom pane priority is chat, then MMS, then SMS. With none of them the button row
            // is emptied.
            if (sessionInfo.canChat()) {
                setActionBottomPane(0);
            } else if (canMMS()) {
                setActionBottomPane(3);
            } else if (canSMS()) {
                setActionBottomPane(1);
            } else {
                fx_ButtonsPane.getChildren().clear();
            }
            // The SMS label only appears when chat is unavailable but SMS or MMS is possible.
            // sendMessage uses its presence to route text as SMS/MMS.
            if (!sessionInfo.canChat() && (canSMS() || canMMS())) {
                if (!fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                    fx_MainButtonsPane.getChildren().add(0, fx_SMSLabel);
                }
            } else {
                fx_MainButtonsPane.getChildren().remove(fx_SMSLabel);
            }
            if (sessionInfo.getDialogType() == 3) {
                // The contains check matters because JavaFX rejects adding a node that is already
                // a child of the same parent.
                if (!fx_BottomContainer.getChildren().contains(fx_MessageType)) {
                    fx_BottomContainer.getChildren().add(0, fx_MessageType);
                }
            } else {
                fx_BottomContainer.getChildren().remove(fx_MessageType);
            }
            ClientSingleton.getInstance().setMouseCursor(fx_Reply);
            ClientSingleton.getInstance().setMouseCursor(fx_Comment);
            // The type is reset before the placeholder is built, so the placeholder matches
            // currentMessageType.
            messageTypeSelector(0);
            myStyledTextArea1.createPalaceHolder(currentMessageType);
        });

        setVisibilityOfCallButtons();
        this.clearReplay();
        this.initTitle();
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat refreshList start");
        ClientSingleton.toLog(getClass().getSimpleName(), "setCreateChat disposables");
        this.switchFilterOnStart();
        this.removeFromOldMessages();
        this.setLoadingPreviousMessages(false);

        // Stores the id of the chat now shown, so it can be found as the last visible session.
        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_SESSION, sessionInfo.getSessionId());

        this.virtualFlow.requestFocus();
        this.addLineInfoPane();
        this.print();

    }

    /**
     * If a call line exists for this session, the call pane is updated on the FX thread. Otherwise
     * the call top pane is removed.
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

    private void initScrollPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "initScrollPane scrollPane=" + scrollPane + " start ");
        // The old pane's listener and handlers are removed before it is replaced. They are shared
        // field instances, so each removal matches the add below, and the old pane stops calling
        // back into this controller.
        if (scrollPane != null) {
            scrollPane.prefHeightProperty().unbind();
            fx_lvChatListPane.getChildren().remove(scrollPane);
            scrollPane.estimatedScrollYProperty().removeListener(onScrollFinished);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
            scrollPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
        }
        // The flow is backed by messageInfos, so edits to that list show up as cells. REAR gravity
        // keeps a short list against the bottom of the viewport.
        virtualFlow = VirtualFlow.createVertical(messageInfos,(messageInfo) -> new ChatCell(scrollPane, this, messageInfo), VirtualFlow.Gravity.REAR);
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

        scrollPane.prefHeightProperty().bind(fx_lvChatListPane.prefHeightProperty());
        // Index 0 puts the list behind any other children of the stack pane.
        fx_lvChatListPane.getChildren().add(0, scrollPane);
        scrollPane.estimatedScrollYProperty().addListener(onScrollFinished);
        scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_ENTERED, eventHandlerMouseClicked);
        scrollPane.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandlerMousePressed);
        scrollPane.addEventHandler(MouseEvent.MOUSE_RELEASED, eventHandlerMouseReleased);
        // This listener sits on the new flow, which is replaced on every rebuild, so it needs no
        // removal above.
        virtualFlow.totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> _lambda$initScrollPane$26(observable, oldValue, newValue));

        ClientSingleton.toLog(getClass().getSimpleName(), "initScrollPane scrollPane=" + scrollPane + " done ");
    }

    public void setRefreshingList(boolean refreshingList) {
        isRefreshingList = refreshingList;
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        virtualFlow.fireEvent(scrollEvent);
    }

    private void removeCallTopPane() {
        // Covers are added only when the call pane was actually shown, so repeated calls don't add
        // them twice.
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
     * Shared path for all refreshes. The mode goes to the list observer, and the text area is
     * cleared only when asked.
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

        // lastDay is reset so the rebuilt list does not carry a day over from the previous fill.
        lastDay = null;
        ClientSingleton.toLog(getClass().getSimpleName(), "updateList messagesListObserver="+messagesListObserver+" mode="+mode);
        // The subject is rebuilt when it is missing or when the disposables hold no subscription,
        // so the mode below always reaches a live subscriber.
        if(messagesListObserver==null || disposables.size()==0){
            initMessagesListObserver();
        }
        messagesListObserver.onNext(mode);
    }

    public void clearReplay() {
        this.replayMessageInfo = null;
        this.fx_ReplayPane.getChildren().clear();
    }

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
                        // A contact with no state string falls back to the "state_away" text.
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

        boolean check = false;
        // A missing property counts as false. A stored value that is not a Boolean would throw
        // ClassCastException on the cast.
        if (sessionInfo.getProperty("nodisturb") != null) {
            check = (boolean) sessionInfo.getProperty("nodisturb");
        }
        String groupMute = ClientSingleton.getInstance().getString("group_mute");
        // The item is looked up by the localized "group_mute" string, so the same item is found
        // whether it reads mute or unmute.
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(check ? "group_unmute" : "group_mute"), groupMute);
        // The mute row and the state row are never shown together. Mute takes precedence.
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

        // The drag handlers follow the input pane. getOnDragOver serves as the marker, so handlers
        // are installed or cleared only once per change.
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
     * Both buttons are removed and re-added, so the row never holds duplicates and keeps video
     * before audio.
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

    private void onClearMessagePane(int height) {
        // Adds 8 px to the text height. For example, a height of 40 gives a 48 px pane.
        int heightPane = height + 8;
        fx_InputPane.setMinHeight(heightPane);
        fx_InputPane.setMaxHeight(heightPane);
        fx_ChatBottomPane.setMinHeight(heightPane);
        fx_InputPane.applyCss();
        fx_InputPane.layout();
    }

    @Override
    public void sendMessage(String text) {
        checkSessionStatus();
        // In edit mode the message content is replaced, then cached link data is dropped for each
        // URL. Keys are id_index, so message 15 with two links uses 15_0 and 15_1.
        if (messageEdited != null) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                messageEdited.setContent(text, messageEdited.getType());
                if (messageEdited.getType() == 7 || MessageInfoCellLabels.isLink(messageEdited)) {
                    List<String> urls = MyUtils.bindLink(messageEdited.getContent());
                    IntStream.range(0, urls.size()).forEach((index) -> {
                        String name = messageEdited.getId() + "_" + index;
                        ClientSingleton.getInstance().removeLinkData(name);
                        ClientSingleton.getInstance().removeImage(name);
                        File file = new File(clientConnector.getFilesDir() + File.separator + name + ".png");
                        ClientSingleton.toLog(getClass().getSimpleName(), "removeLinkData file.exists()= " + file.exists());
                        if (file.exists()) {
                            // The preview file is renamed first and marked for deletion at JVM
                            // exit only if the rename succeeded.
                            File renamedFile = new File(file.getAbsolutePath() + "_del");
                            boolean renamed = file.renameTo(renamedFile);
                            ClientSingleton.toLog(getClass().getSimpleName(), "removeLinkData renamedFile= " + renamedFile + " renamed=" + renamed);
                            if (renamed) {
                                file.deleteOnExit();
                            }
                        }
                    });
                }
                // The update runs on a pool thread. messageEdited is cleared there after the
                // attempt, even when it throws, while the edit pane is cleared right away.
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
            // Empty text and ".." are never sent. This early return also leaves the emoji pane and
            // text area height untouched.
            if (text.isEmpty() || "..".equals(text)) {
                return;
            }
            // A null session id means the session does not exist yet, so the last action records
            // its creation.
            if (sessionInfo.getSessionId() == null) {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
            }
            if (fx_MainButtonsPane.getChildren().contains(fx_SMSLabel)) {
                ClientSingleton.toLog(getClass().getSimpleName(), "sendSmsMms");
                AudioCaller.sendSmsMms(sessionInfo, text, false);
            } else {
                // Mentions are read now, before the timer runs, while the text area still holds
                // them.
                List<String> mentions = myStyledTextArea.getMentionsList();
                ClientSingleton.toLog(getClass().getSimpleName(), "sendMessage replayMessageInfo = " + replayMessageInfo + " mentions=" + mentions);
                TimerExecutor.getInstance().start(() -> {
                    if (fx_ReplayPane.getChildren().isEmpty() && replayMessageInfo != null) {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions));
                    } else {
                        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendMessage(text, sessionInfo, currentMessageType, mentions, replayMessageInfo));
                    }
                    // clearReplay touches nodes, so it goes back onto the FX thread.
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
}
