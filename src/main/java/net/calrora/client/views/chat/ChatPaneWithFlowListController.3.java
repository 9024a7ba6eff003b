package net.calrora.client.views.chat;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.calls.chatline.CallLinePane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.tabs.UpdateLists;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatPaneWithFlowListController implements Initializable, IChatInputTextArea, IGUIObservable, IChatListCell, ICallPanesVisibility, ICallLineState {
    private SessionInfo sessionInfo;
    private MyStyledTextArea myStyledTextArea;
    private MessageInfo replayMessageInfo = null;
    private MessageInfo getReplyMessageInfo = null;
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    private boolean isRefreshingList;
    private VirtualFlow<MessageInfo, ?> virtualFlow;
    private MaxSizedContextMenu mentionMenu;
    private int currentMessageType = -1;
    private StatesPane statesPane;
    public StackPane fx_MainStackPane;
    public StackPane fx_hbCallTopPaneBackground;
    public VBox fx_vbCallInfoButtons;
    public ImageButton fx_ivActivity;
    public ImageButton fx_ivComment;
    public HBox fx_LoadFileReceiverPane;
    @FXML
    public StackPane fx_spTopPane;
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
    public VBox fx_vbTopLine;
    public TextFieldWithSearch fx_FilterSearch;
    public ImageButton fx_FilterAll;
    public ImageButton fx_FilterStar;
    public ImageButton fx_FilterCalls;
    public ImageButton fx_FilterLinks;
    public ImageButton fx_FilterFiles;
    public VBox fx_FilterPane;
    public VBox fx_vbTitle;

    @Override
    public void sendFile(File file) {
        if (sessionInfo.canChat()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.sendFile(file, sessionInfo, currentMessageType));
        } else if (canMMS()) {
            // A session without an id is created by this send, so the last action is recorded
            // first.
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
            // Forces a layout so the bottom pane takes the reply pane's height right away.
            fx_ChatBottomPane.layout();
        });
    }

    @Override
    public void getReplayMessage(MessageInfo messageInfo, boolean isFindMessage) {
        // A filtered list may hide the target, so the filter icons, search text and filter pane
        // are reset to "all" first. currentFilter itself becomes 0 below.
        if (currentFilter != 0) {
            fx_FilterAll.setImagePath("chat/filter/filter_all_on.png");
            fx_FilterCalls.setImagePath("chat/filter/filter_calls_off.png");
            fx_FilterStar.setImagePath("chat/filter/filter_star_off.png");
            fx_FilterLinks.setImagePath("chat/filter/filter_links_off.png");
            fx_FilterFiles.setImagePath("chat/filter/filter_files_off.png");
            fx_FilterSearch.setText("");
            fx_vbTopLine.getChildren().remove(fx_FilterPane);
        }
        // Runs the lookup and list swap while holding the target message's monitor.
        synchronized (messageInfo) {
            int i = -1;
            boolean isFind = sessionInfo.getMessages().stream().anyMatch(messageInfo1 -> messageInfo1.getId().equals(messageInfo.getId()));
            ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage isFind " + isFind + " isFindMessage=" + isFindMessage);
            if (isFind) {
                // Fast path: with no filter active and the target already in the shown list, only
                // the scroll is needed.
                if (currentFilter == 0 && ((i=moveToReplayMessage(messageInfos, messageInfo)) != -1)) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 1");
                    setLastScrollMode(-1);
                } else {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 2");
                    // Reloads the full unfiltered list. The index is taken from the reversed copy
                    // before setAll, so it stays valid for messageInfos.
                    List<MessageInfo> list = UpdateLists.getMessagesList(sessionInfo, 0, "");
                    Collections.reverse(list);
                    i = moveToReplayMessage(list, messageInfo);
                    messageInfos.setAll(list);
                }
                moveToIndex(i);
                currentFilter=0;
            } else {
                currentFilter=0;
                ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage 3");
                // The target is not among the session's loaded messages, so earlier history is
                // requested around it.
                getPreviousMessages(messageInfo, true);
            }
        }
    }

    private void moveToIndex(int i) {
        if (i != -1) {
            // Requests the cell first. The scroll runs 200 ms later on the GUI thread. An index of
            // -1 never scrolls.
            virtualFlow.getCell(i);
            TimerExecutor.getInstance().setMyAction(() -> {
                virtualFlow.showAsFirst(i);
            }).startWithDelayInGUIThread(200);
        }
    }

    /**
     * Linear search by id. Returns -1 when there is no match. Any Throwable also returns -1, for
     * example a list element with a null id.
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

    @Override
    public boolean isReplyMode() {
        // A null session or a channel is never in reply mode.
        return sessionInfo != null && !sessionInfo.isChannel()
                && (canSMS() || canMMS() || sessionInfo.canChat());
    }

    private void addMessageTextPane() {
        // Built once. Later calls keep the existing input area.
        if (myStyledTextArea == null) {
            myStyledTextArea = new MyStyledTextArea(this, (observable, oldValue, newValue) -> _lambda$addMessageTextPane$40(observable, (Boolean) oldValue, (Boolean) newValue));
            myStyledTextArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$addMessageTextPane$41((KeyEvent) event));
            myStyledTextArea.setAutoHeight(true);
            myStyledTextArea.addInputMap();
            VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
            // Replaces whatever the input pane held with the scrollable text area.
            fx_InputPane.getChildren().clear();
            fx_InputPane.getChildren().add(virtualizedScrollPane);
            AnchorPane.setTopAnchor(virtualizedScrollPane, 2.0);
            AnchorPane.setBottomAnchor(virtualizedScrollPane, 0.0);
            AnchorPane.setRightAnchor(virtualizedScrollPane, 0.0);
            AnchorPane.setLeftAnchor(virtualizedScrollPane, 2.0);
            resizeParent(0, 1);
            myStyledTextArea.textProperty().addListener((observableValue, oldValue, newValue) -> _lambda$addMessageTextPane$42(observableValue, oldValue, newValue));
        }
    }

    public void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        // The drop counts as completed whenever files were present, whatever each send did.
        if (db.hasFiles()) {
            success = true;
            for (File file : db.getFiles()) {
                sendFile(file);
                try {
                    // Pauses 20 ms between files. An interruption is only printed and the loop
                    // goes on.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        event.setDropCompleted(success);
        event.consume();
    }

    public void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
            // Only file drags are accepted, and only as copies. Other drags are consumed.
            event.acceptTransferModes(TransferMode.COPY);
        } else {
            event.consume();
        }
    }

    private void onLoadFileDragEntered(DragEvent dragEvent) {
        // Guards against adding the overlay twice, which JavaFX rejects as a duplicate child.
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

    private boolean initMentionMenu(String prefix) {
        List<ContactInfo> contactInfoList;
        // Matches user parties whose display text contains the prefix, ignoring case. A null or
        // empty prefix lists every user party. Results are sorted with natural ordering.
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
        // With no matches, the menu is hidden and false is returned so the caller knows nothing is
        // shown.
        if (contactInfoList.isEmpty()) {
            if (mentionMenu != null) {
                if (mentionMenu.isMenuShowing()) {
                    mentionMenu.getItems().clear();
                }
                mentionMenu.hide();
            }
            return false;
        }
        // The menu is created once at 300 px maximum height and 200 px minimum width. Later calls
        // reuse it after clearing its items.
        if (mentionMenu == null) {
            mentionMenu = new MaxSizedContextMenu();
            mentionMenu.setMaxHeight(300.0);
            mentionMenu.setMinWidth(200.0);
        } else {
            mentionMenu.getItems().clear();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoList: " + contactInfoList.size() + " prefix=" + prefix);
        for (ContactInfo contactInfo : contactInfoList) {
            MenuItem menuItem = new MenuItem("@" + contactInfo.toString());
            menuItem.setUserData(contactInfo);
            menuItem.setOnAction(event -> _lambda$initMentionMenu$44(menuItem, (ActionEvent) event));
            mentionMenu.getItems().add(menuItem);
        }
        // Opens 25 px to the right of the caret.
        mentionMenu.show(myStyledTextArea, myStyledTextArea.getCaretPositionX() + 25.0, myStyledTextArea.getCaretPositionY());
        return true;
    }

    public void contactStateChanged(ContactInfo contactInfo) {
        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
        getCurrentSessionInfo().ifPresent(sessionInfo1 -> {
            if (sessionInfo != null) {
                // Updates state only when the contact's session and the shown session have the
                // same non-null id.
                if (sessionInfo1.getSessionId() != null && sessionInfo1.getSessionId().equals(sessionInfo.getSessionId())) {
                    setState();
                }
            }
        });
    }

    private void sendChatFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        Stage stage = (Stage) fx_lvChatListPane.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        // A cancelled dialog returns null and sends nothing. An exception while reading or sending
        // is printed and shown as an alert.
        if (file != null) {
            file.getName();
            byte[] data = new byte[(int) file.length()];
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
     * Handles a batch of loaded messages in one of three ways. While a reply target is pending, it
     * always rebuilds with mode -1. During a plain refresh it only clears the loading flag.
     * Otherwise it prepends older messages, or rebuilds with mode -3.
     */
    public void messagesLoaded(List<MessageInfo> list) {
        if (getReplyMessageInfo == null) {
            if (isRefreshingList) {
                setLoadingPreviousMessages(false);
                return;
            }
            if (isLoadingPreviousMessages()) {
                Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> pair = UpdateLists.addDateCells(list);
                List<MessageInfo> messageInfoNodeList = pair.getValue();
                int messageInfosSize = messageInfos.size();
                // Remembers the message at the top of the view before the prepend, so the same
                // message can be put back at the top afterwards.
                MessageInfo lastMessage = messageInfos.size() > virtualFlow.getFirstVisibleIndex() ?
                        messageInfos.get(virtualFlow.getFirstVisibleIndex()) : null;
                ClientSingleton.toLog(getClass().getSimpleName(), "messagesLoaded isLoadingPreviousMessages=" + isLoadingPreviousMessages()
                        + " messageInfos=" + messageInfos.size() + " getFirstVisibleIndex=" + virtualFlow.getFirstVisibleIndex() + " lastMessage=" + lastMessage);
                // The insert happens on the GUI thread, while messageInfosSize was taken before
                // it. The delayed check below compares the two sizes.
                ClientSingleton.getInstance().runLater(() -> {
                    messageInfos.addAll(0, messageInfoNodeList);
                });
                setLoadingPreviousMessages(false);
                TimerExecutor.getInstance().setMyAction(() -> {
                    // Re-anchors only when the list actually grew. With lastMessage null there is
                    // nothing to anchor to.
                    if (lastMessage != null && messageInfos.size() - messageInfosSize > 0) {
                        int index = 0;
                        for (; index < messageInfos.size(); index++) {
                            MessageInfo messageInfo = messageInfos.get(index);
                            if (lastMessage.getId() != null && lastMessage.getId().equals(messageInfo.getId())) {
                                break;
                            }
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(), "messagesLoaded move to index =" + index + " messageInfos.size()=" + messageInfos.size());
                        // An index of 0 means the anchor is still first. An index equal to the
                        // size means it was not found or has a null id. Neither case scrolls.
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

    public void receivedMassageOnTyping(SessionInfo sessionInfo, MessageInfo messageInfo) {
        // Typing events for other sessions are ignored.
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
        // In a group, the sender is the first contact whose user id matches. Without a match, the
        // first party's state is shown and the name stays empty.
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
            if (!atomicBoolean.get() && !sessionInfo.getParties().isEmpty()) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                statesPane.setState(contactInfo.getState());
            }
            str = senderName + " " + ClientSingleton.getInstance().getString("group_user_typing");
        } else {
            // Outside groups the name is always empty, so the text starts with a space.
            str = senderName + " " + ClientSingleton.getInstance().getString("user_typing");
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "receivedMassageOnTyping typing = " + str);
        fx_lbStateName.setText(str);
    }

    @Override
    public void setLineViewState(LineInfo lineInfo) {
        // With no session on the line and no working lines left, the call bar is cleared. With
        // more than one working line, a line in state 3 from a different session also clears it.
        // Both cases apply even before the session check below.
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
        // Past this point only lines of the shown session change the bar.
        if (!equalsCurrentSessionInfo(lineInfo.getSessionInfo())) {
            return;
        }
        // States 8, 18 and 0, and conference lines, never add the call bar. Every other state adds
        // it before the switch.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 18 && lineInfo.getState() != 0
                && !lineInfo.isConference()) {
            addCallLine();
        }
        // States not listed here only get the call bar added and change nothing else.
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

    private CallLinePane callLinePane;

    private void addCallLine() {
        try {
            if (!fx_spTopPane.getChildren().contains(fx_hbCallTopPaneBackground)) {
                // Overlays the call background only when the top pane holds exactly its one
                // original child, which is then hidden. Any exception is swallowed, leaving
                // whatever was added so far.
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
     * Static, so the active filter is shared by every instance of this controller. A value of 0 is
     * the "all" filter.
     */
    public static int currentFilter = 0;

    /**
     * Puts the filter back to "all", updating the icons only if it was changed. The list is always
     * refreshed with mode -3.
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
}
