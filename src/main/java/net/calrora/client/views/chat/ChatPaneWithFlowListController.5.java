package net.calrora.client.views.chat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.ReplyImageTask;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.emoji.EmojisController;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Controller for the chat pane: the header with call buttons and menu, the filter bar, and the
 * emoji, reply and edit panes above the input. Most methods read sessionInfo without a null check,
 * so they need a session to be set.
 */
public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable,
        IChatListCell,ICallPanesVisibility, ICallLineState{

    private SessionInfo sessionInfo;
    private int textAreaWidth;
    /**
     * Created on first use of the emoji pane and kept, so its handlers and width are only set
     * once.
     */
    private IEmojiController emojiController;

    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;

    @FXML
    public VBox fx_ReplayPane, fx_EditPane, fx_EmojiPane;

    public ImageButton fx_ivMoveDown;
    public CloseImageButton fx_CloseFilterLine;
    public ImageButton fx_FilterAll, fx_FilterStar, fx_FilterCalls, fx_FilterLinks, fx_FilterFiles, fx_Search;

    public VBox fx_vbTitle;
    public HBox fx_hbMutePane;
    public ImageView fx_ivMute;
    public Label fx_lbMute;

    private void initTopAndBottomPane() {

        fx_CloseFilterLine.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$70(event));

        // The scroll-down button starts hidden.
        fx_ivMoveDown.setImagePath("buttons/arrow_down.png");
        fx_ivMoveDown.hideButton();
        fx_ivMoveDown.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$72(event));

        ClientSingleton.getInstance().setImageToImageView(fx_ivMute, "group/not_disturb.png");
        fx_lbMute.setText(ClientSingleton.getInstance().getString("group_mute"));
        // the mute indicator is only shown for muted chats
        fx_vbTitle.getChildren().remove(fx_hbMutePane);

        fx_ivAudioCall.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$73(event));
        fx_ivVideoCall.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$74(event));

        fx_FilterAll.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$75(event));
        fx_FilterCalls.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$76(event));
        fx_FilterStar.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$77(event));
        fx_FilterLinks.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$78(event));
        fx_FilterFiles.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$79(event));
        fx_Search.addMouseEventHandler(event -> _lambda$initTopAndBottomPane$80(event));
    }

    /**
     * Group chats ask for confirmation before a conference starts. Other chats start the call at
     * once.
     */
    private void makeCall(boolean isVideoCall) {
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
        // A session with no id has not been created yet, so the last action is recorded as
        // SESSION_CREATED_CALL before calling.
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED_CALL);
        }
        if(sessionInfo.isGroup()){
            ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_conference"),
                    ClientSingleton.getInstance().getString("alert_dialog_title3"),
                    event -> _lambda$makeCall$82(isVideoCall, event));


        }else {
            AudioCaller.makeCall(sessionInfo, isVideoCall);
        }
    }

    private void createMeeting() {
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());

        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("group_start_meeting"),
                ClientSingleton.getInstance().getString("alert_dialog_title3"),
                event -> _lambda$createMeeting$86(event));
    }

    /**
     * Flips the pinned state locally, updates the menu title, then saves the session in the
     * background.
     */
    private void pinChat(){

        boolean isPin = false;
        // A missing "PinChat" property counts as unpinned. A value that is present must be a
        // Boolean, or the cast throws.
        if (sessionInfo.getProperty("PinChat") != null) {
            isPin = (Boolean) sessionInfo.getProperty("PinChat");
        }
        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "pinChat isPin=" + isPin);
        isPin = !isPin;
        sessionInfo.setProperty("PinChat", isPin);

        String pinChat = ClientSingleton.getInstance().getString("chat_pin");
        // The item is found by the "chat_pin" string as its id, which never changes. Only the
        // visible title switches between pin and unpin.
        fx_ivTopMenu.setItemTitleById(ClientSingleton.getInstance().getString(isPin ? "chat_unpin": "chat_pin"), pinChat);

        // The server update runs off the UI thread. A failure is only printed, and the local
        // property stays flipped.
        TimerExecutor.getInstance().start(() -> {
            try {
                ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).updateSession(sessionInfo, -1, new HashSet<>(), false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        Map<String, Object> data = new HashMap<>();
        // Asks the session list to refresh, with tab 3 in the payload.
        data.put("tab", 3);
        ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST, data);

    }

    private void initTopMenu() {
        // Items are cleared first, so calling this again for another session does not duplicate
        // entries.
        fx_ivTopMenu.clearItems();
        // An unsaved session (no id) gets no menu at all.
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
        // Groups fall back to the delete title unless the leave case below applies.
        leaveGroupTitle = deleteChatTitle;

        String groupMute = ClientSingleton.getInstance().getString("group_mute");

        String pinChat = ClientSingleton.getInstance().getString("chat_pin");
        fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("filter"), event -> _lambda$initTopMenu$88((ActionEvent) event));
        if(canSMS() || canMMS()||sessionInfo.canChat()|| sessionInfo.isGroup()|| sessionInfo.isChannel()) {
            // This id must match the one pinChat() uses to rename the item.
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_pin"), event -> _lambda$initTopMenu$89((ActionEvent) event), null, pinChat);
        }
        // Only one-to-one chats with an unapproved contact get this extra item.
        if(sessionInfo.getParties()!=null && sessionInfo.getParties().size() == 1
                && !ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
            fx_ivTopMenu.addMenuItem(ClientSingleton.getInstance().getString("cell_menu_item6"), event -> _lambda$initTopMenu$90((ActionEvent) event));
        }
        fx_ivTopMenu.addItemToMenu(groupMute, event -> _lambda$initTopMenu$91((ActionEvent) event),null, groupMute);
        // Adding participants is offered to a non-group chat that can become a group, or to a
        // group admin. In both cases the connector must allow seeing users.
        if ((!sessionInfo.isGroup() &&  sessionInfo.canGroup()) || ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) {
            if(((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canSeeUsers()) {
                fx_ivTopMenu.addMenuItem(addParticipantTitle, event -> _lambda$initTopMenu$92((ActionEvent) event));
            }
        }
        boolean dismissRemoveMessages = false;
        if(sessionInfo.isGroup()) {

            // A mutable holder, because the menu handler captures it and a plain local would have
            // to be effectively final.
            AtomicBoolean isLeaveChat = new AtomicBoolean();

            // For dialog type 3, "delete messages" is left out. With status 1 or 2 the red item
            // leaves the group instead of deleting it.
            if(sessionInfo.getDialogType()==3){
                if(sessionInfo.getStatus()==1 ||
                        sessionInfo.getStatus()==2){

                    isLeaveChat.set(true);
                    leaveGroupTitle = ClientSingleton.getInstance().getString("group_leave_")  ;
                }
                dismissRemoveMessages = true;


            }
            fx_ivTopMenu.addItemToMenu(leaveGroupTitle, event -> _lambda$initTopMenu$94(isLeaveChat, (ActionEvent) event),"red");
        }
        else {
            fx_ivTopMenu.addItemToMenu(deleteChatTitle, event -> _lambda$initTopMenu$95((ActionEvent) event), "red");
        }
        if(!dismissRemoveMessages){
            fx_ivTopMenu.addItemToMenu(ClientSingleton.getInstance().getString("chat_delete_messages"), event -> _lambda$initTopMenu$96((ActionEvent) event), "red");
        }

    }

    private void deleteMessages() {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("chat_clear_all_message"), ClientSingleton.getInstance().getString("delete"), e -> _lambda$deleteMessages$98(e));
    }

    private void deleteSession() {
        ClientSingleton.getInstance().showAlert(ClientSingleton.getInstance().getString("remove_chat_dialog"), ClientSingleton.getInstance().getString("delete"), e -> _lambda$deleteSession$100(e));
    }

    /**
     * Rebuilds the emoji pane at opacity 0, then fades it in over 500 ms.
     */
    private void setEmojiPane(){


        fx_EmojiPane.setOpacity(0);
        fx_EmojiPane.getChildren().clear();

        ClientSingleton.toLog(ChatPaneWithFlowListController.this.getClass().getSimpleName(), "setEmojiPane emojiController=" + emojiController);
        // Which emoji controller is used (external or built-in) is fixed at first call. Later
        // calls reuse it, together with the width it got then.
        if(emojiController==null) {
            if (EmojiUtils.isHasExternalEmoji()) {

                emojiController = ExtEmojisController.getInstance();

            } else {
                emojiController = EmojisController.getInstance();

            }

            emojiController.setEmojiAction(event -> _lambda$setEmojiPane$102((EmojiActionEvent) event));
            EventHandler<MouseEvent> eventHandler = event -> _lambda$setEmojiPane$103(event);
            emojiController.setCloseAction(eventHandler);
            emojiController.setWidth(textAreaWidth);
        }

        Pane pane = emojiController.getPane();
        // Keeps the emoji pane 10 px narrower than its container, e.g. 290 px inside 300 px.
        pane.prefWidthProperty().bind(fx_EmojiPane.widthProperty().subtract(10));

        fx_EmojiPane.getChildren().add(pane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EmojiPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> _lambda$setEmojiPane$104(observable, oldStatus, newStatus));
        ft.play();
    }

    /**
     * Shows the message being replied to. If isCell is true there is no arrow button; otherwise an
     * arrow button is added at the right.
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
        // The empty box takes all spare width, pushing the arrow button to the right edge.
        HBox.setHgrow(empty, Priority.ALWAYS);

        if(!isCell) {
            ImageButton arrowImageButton = new ImageButton();
            arrowImageButton.addMouseEventHandler(event -> _lambda$setReplayMessagePane$105(event));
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

        // Images and videos get a preview loaded by ReplyImageTask on a separate single thread.
        // The success handler fills replyTextPane once the preview is ready, after the pane is
        // already shown.
        if(messageInfo instanceof FileInfo && (((FileInfo) messageInfo).isVideo()||((FileInfo) messageInfo).isImage())) {

            // the preview image is loaded in the background
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> _lambda$setReplayMessagePane$107(imageTask, replyTextPane, messageInfo, executors, event));

            executors.execute(imageTask);
        }
        else {
            // Other messages get their text area straight away.
            ClientSingleton.getInstance().addTextAreaToReply(replyTextPane, messageInfo);
        }

        fx_ReplayPane.getChildren().addAll(pane, replyTextPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_ReplayPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> _lambda$setReplayMessagePane$108(observable, oldStatus, newStatus));
        ft.play();

    }

    /**
     * Same layout as the reply pane, but with an edit label. The right-hand button here shows a
     * close icon.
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
            arrowImageButton.addMouseEventHandler(event -> _lambda$setEditMessagePane$109(event));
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
        // Unlike the reply pane, the edit pane always shows the message text, even for files.
        ClientSingleton.getInstance().addTextAreaToReply(replyTextPane, messageInfo);

        fx_EditPane.getChildren().addAll(pane, replyTextPane);
        ClientSingleton.getInstance().setMouseCursor(fx_EditPane);

        FadeTransition ft = new FadeTransition(Duration.millis(500), fx_EditPane);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.statusProperty().addListener((observable, oldStatus, newStatus) -> _lambda$setEditMessagePane$110(observable, oldStatus, newStatus));
        ft.play();
    }

    private boolean canSMS(){
        return ClientSingleton.getInstance().canSMS(sessionInfo);
    }

    private boolean canMMS(){
        return ClientSingleton.getInstance().canMMS(sessionInfo);
    }

    /**
     * Diagnostic dump of the session and contact state. With no session it logs only the null and
     * returns.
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

        // For a client's chat, a contact is expected here: get() throws if the Optional is empty.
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
        // Empty after clearSessionInfo() or before any session is set.
        return (sessionInfo != null ? Optional.of(sessionInfo) : Optional.empty());
    }

    /**
     * Also clears the call line. Methods that read sessionInfo must not run again until a new
     * session is set.
     */
    public void clearSessionInfo(){
        sessionInfo = null;
        clearLine();
    }

}
