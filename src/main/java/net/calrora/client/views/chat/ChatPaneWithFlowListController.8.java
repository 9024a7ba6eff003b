package net.calrora.client.views.chat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.ContextMenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;
import net.calrora.client.views.audiomessage.AudioMessagePane;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.emoji.EmojiActionEvent;
import net.calrora.client.views.emoji.ExtEmojisController;
import net.calrora.client.views.emoji.IEmojiController;
import net.calrora.client.views.emoji.utils.EmojiUtils;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.EditActions;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Chat view controller. It keeps the virtualized message list, the input area with its emoji and
 * mention menus, the top menu and the call buttons in step with one session.
 */
public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell,
        ICallPanesVisibility, ICallLineState {

    private CallLinePane callLinePane;
    /**
     * When this holds -3, every scroll value change re-shows the last message (see
     * onScrollValueChanged).
     */
    private final SimpleIntegerProperty lastScrollMode = new SimpleIntegerProperty(-1);
    private IVCScreenController ivcScreenController;
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    /**
     * The click handlers compare this with 1 and 2; if the matching pane is already showing, the
     * click closes it instead of opening it again.
     */
    private int currentVisibleInfoPane = -1;
    private KeyCode lastPressedKey;
    private int textAreaWidth;

    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane;
    /**
     * Stays -1 until onScrollPressed records a press at the top of the list; until then, drags
     * never request earlier messages.
     */
    private double draggedLayoutY = -1;
    private MaxSizedContextMenu mentionMenu;
    private int currentMessageType = -1;
    private IEmojiController emojiController;

    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivInfo;

    @FXML
    public StackPane fx_spTopPane;
    @FXML
    public ContextMenuImageButton fx_ivTopMenu;
    @FXML
    public ImageButton fx_ivVideoCall;
    @FXML
    public ImageButton fx_ivAudioCall;

    @FXML
    public AnchorPane fx_InputPane;
    @FXML
    public VBox fx_ChatBottomPane;
    @FXML
    public VBox fx_EditPane;
    @FXML
    public VBox fx_EmojiPane;

    public VBox fx_vbTopLine;

    public TextFieldWithSearch fx_FilterSearch;
    public VBox fx_FilterPane;

    /**
     * Disposes the extended emoji controller along with its view, so it is not left running after
     * the pane is emptied.
     */
    private void clearEmojiPaneOnClick(MouseEvent mouseEvent) {
        fx_EmojiPane.getChildren().clear();

        if (emojiController instanceof ExtEmojisController) {
            ((ExtEmojisController) emojiController).dispose();
        }
    }

    private void onEmojiSelected(EmojiActionEvent ev) {
        if (ev.getEmoji() != null) {
            getStyledTextArea().ifPresent(myStyledTextArea -> myStyledTextArea.insertEmoji(ev.getEmoji()));
            // Only the extended controller records the emoji as recently used; other controllers
            // just insert it.
            if (emojiController instanceof ExtEmojisController) EmojiUtils.addToUsedCategory(ev.getEmoji());
        }
    }

    /**
     * The loading pane is removed here only when the call throws. A missing connector makes get()
     * throw too, so it also lands in the catch.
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
     * Same failure rule as deleteSessionInBackground: the loading pane is removed only on an
     * exception.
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

    private void onCloseSessionMenuItem(AtomicBoolean isLeaveChat, ActionEvent action) {
        // The flag is read when the deferred task runs, not when the menu item fires.
        ClientSingleton.getInstance().runLater(() -> closeSession(isLeaveChat.get()));
        fx_ivTopMenu.hideMenu();
    }

    private void onGroupEditMenuItem(ActionEvent action) {
        GroupCreatorEditor groupCreatorEditor;
        if (sessionInfo.isGroup()) {
            groupCreatorEditor = new GroupCreatorEditor(sessionInfo, true);
        } else {
            // Non-group sessions are assumed to have at least one party, and the first one must be
            // a ContactInfo.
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
        // The guard keeps the filter pane from being added a second time; JavaFX rejects a node
        // added twice to the same parent.
        if (!fx_vbTopLine.getChildren().contains(fx_FilterPane)) {
            fx_vbTopLine.getChildren().add(fx_FilterPane);
        }
        fx_ivTopMenu.hideMenu();
    }

    /**
     * Runs on the GUI thread after a 100 ms delay. With exactly one meeting service the meeting is
     * created directly; any other count, including zero, goes to the picker menu.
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

    /**
     * If there is no connector, nothing happens and nothing is logged.
     */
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

    private void onVideoCallClick(MouseEvent event) {
        if (fx_ivVideoCall.canPress()) {
            // Groups with meeting services get a meeting instead of a direct video call.
            if (sessionInfo.isGroup() && ClientSingleton.getInstance().hasMeetingServices()) {
                createMeeting();
            } else {
                makeCall(true);
            }
        }
    }

    private void onAudioCallClick(MouseEvent event) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_ivAudioCall.canPress() = " + fx_ivAudioCall.canPress());
        if (fx_ivAudioCall.canPress()) {
            // A right-click on a one-to-one chat offers a choice only when there is more than one
            // trunk or more than one number; otherwise it places the default call.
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
        // The filter is reset to 0 before the pane is hidden, so the list is not left filtered
        // with no visible control.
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

    private void onCloseSessionClick(boolean isLeaveSession, MouseEvent mouseEvent) {
        // When true, closeSession is called; when false, deleteSession is.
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
            // SESSION_REMOVED is sent whether or not the call above threw.
            ClientSingleton.getInstance().doNotify(IntentConstants.SESSION_REMOVED);
        }));
    }

    /**
     * Height is capped at 150, and auto-height is on only below it. For example, 170 turns
     * auto-height off and sizes the panes to 150. Once the max height is 150, later calls leave
     * the sizes unchanged.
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
     * Padding is added twice: height 40 gives heightPane 48, and delta compares 56 with the
     * current pref height. The value emitted is heightPane (48), not the doubly padded one.
     */
    private ObservableSource onHeightChangeRequest(Integer height) throws Exception {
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
        // The trailing space ends the mention, so further typing is not taken as part of it.
        myStyledTextArea.insertText(myStyledTextArea.getText().length(), " ");
        mentionMenu.hide();
        mentionMenu.getItems().clear();
    }

    private void onMessageTextChanged(ObservableValue observableValue, String oldValue, String newValue) {
        // The menu is shown only in group sessions whose text contains "@". Because of that check,
        // newValue is never empty below.
        if (sessionInfo == null || !sessionInfo.isGroup() || !newValue.contains("@")) {
            if (mentionMenu != null && mentionMenu.isMenuShowing()) {
                mentionMenu.hide();
                mentionMenu.getItems().clear();
            }
            return;
        }

        int lastChar = newValue.toCharArray()[newValue.length() - 1];

        // The first "@" in a group builds the menu wherever it was typed.
        if (mentionMenu == null) {
            initMentionMenu(null);

        } else {
            // Character 32 is a space and 10 is a newline. If the menu is already open, the text
            // after the last "@" is offered to initMentionMenu again, and the menu closes unless
            // that call returns true.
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

    private void onFocusActionPaneChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // This returns early with no session, when neither chat nor MMS is possible, or whenever
        // SMS is possible. Otherwise focus gain selects bottom pane 2 and focus loss selects 0.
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

    private void onScrollValueChanged(ObservableValue observableValue, Double oldValue, Double newValue) {
        if (lastScrollMode.get() == -3) {
            // The index is taken before runLater, so messages added in between are not targeted.
            // On an empty list it is -1.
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

    private void onLoadingChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // Resets any closed-hand cursor left from a drag-to-load gesture.
        if (scrollPane.getCursor() != Cursor.DEFAULT) {
            scrollPane.setCursor(Cursor.DEFAULT);
        }
        showProgressIndicator(newValue);
    }

    private void onFilterEnterPressed(KeyEvent keyEvent) {
        // An empty filter text is ignored; otherwise Enter applies filter 5.
        if (keyEvent.getCode() == KeyCode.ENTER && !fx_FilterSearch.getText().isEmpty()) {
            switchFilter(5);
        }
    }

    private void onTextAreaWidthChanged(ObservableValue event, Number oldValue, Number newValue) {
        textAreaWidth = newValue.intValue();
    }

    private void onSimpleViewModeChanged(ObservableValue event, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            getStyledTextArea().ifPresent(EditActions::clear);
            fx_vbTopLine.getChildren().remove(fx_spTopPane);

        } else {
            // The top pane's first child is made visible again before the pane is re-added at the
            // top.
            fx_spTopPane.getChildren().get(0).setVisible(true);
            fx_vbTopLine.getChildren().add(0, fx_spTopPane);
        }
        fx_vbCallInfoButtons.setVisible(!newValue);
        // Refreshing at the last visible index keeps the reading position after the layout change.
        refreshList(virtualFlow.getLastVisibleIndex());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "isSimpleViewMode = " + newValue);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.isVisible = " + fx_spTopPane.isVisible());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "fx_spTopPane.getChildren().get(0).isVisible = " + fx_spTopPane.getChildren().get(0).isVisible());

    }

    private void onCallLineClick(MouseEvent event) {
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != 2) {
                ivcScreenController.openCallActivity(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onCallHistoryClick(MouseEvent event) {
        if (ivcScreenController != null) {
            if (currentVisibleInfoPane != 1) {
                ivcScreenController.openCallHistory(callLinePane.getLineInfo());
            } else {
                ivcScreenController.closePaneView();
            }
        }
    }

    private void onProfileClick(MouseEvent event) {
        // Sessions with a status above 3 ignore profile clicks.
        if (sessionInfo.getStatus() > 3) {
            return;
        }
        if (ivcScreenController != null) {
            // The profile opens when setInfoPaneImages(0) returns true; otherwise the open pane is
            // closed.
            if (setInfoPaneImages(0))
                ivcScreenController.openProfile(sessionInfo);
            else
                ivcScreenController.closePaneView();
        }
    }

    private void onInfoClick(MouseEvent mouseEvent) {
        fx_ivInfo.requestFocus();
    }

    private void onTextAreaEnterPressed(KeyEvent keyEvent) {
        // Any Enter sends non-empty text and then clears the input; an empty input is left as is.
        if (keyEvent.getCode() == KeyCode.ENTER) {
            String text = myStyledTextArea.getTextString();
            if (!text.isEmpty()) {
                sendMessage(text);
                getStyledTextArea().ifPresent(b -> b.clearMessage(null));
            }
        }
    }

    private void onScrollDragged(MouseEvent event) {
        if (scrollPane.getCursor() != Cursor.CLOSED_HAND || isLoadingPreviousMessages() || draggedLayoutY == -1)
            return;


        // Only a downward drag from the recorded press point asks for earlier messages. The
        // loading check above keeps repeated drag events from stacking requests.
        if (event.getScreenY() - draggedLayoutY > 0) {
            onPreviousMessagesRequest();
        }
    }

    private void onScrollReleased(MouseEvent event) {
        if (scrollPane.getCursor() == Cursor.DEFAULT)
            return;
        scrollPane.setCursor(Cursor.DEFAULT);
    }

    private void onScrollPressed(MouseEvent event) {
        // A drag-to-load gesture can start only when the first message is visible and nothing is
        // loading.
        if (isLoadingPreviousMessages() || scrollPane.getCursor() == Cursor.CLOSED_HAND || virtualFlow.getFirstVisibleIndex() != 0)
            return;
        scrollPane.setCursor(Cursor.CLOSED_HAND);
        draggedLayoutY = event.getScreenY();
    }

    private void onScrollChanged(ObservableValue event, Number oldValue, Number newValue) {
        // The scroll-to-bottom button shows unless the last message is visible. An empty list
        // leaves it unchanged.
        if (!messageInfos.isEmpty()) {
            if (virtualFlow.getLastVisibleIndex() != messageInfos.size() - 1) {
                showScrollButton();
            } else {
                hideScrollButton();
            }
        }

        // Scrolling upward with the first or second message visible requests earlier messages
        // before the top is reached.
        if ((virtualFlow.getFirstVisibleIndex() == 1 || virtualFlow.getFirstVisibleIndex() == 2) && (newValue.doubleValue() - oldValue.doubleValue()) < 0) {
            onPreviousMessagesRequest();
        }
    }
}
