package net.calrora.client.views.mainview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.notification.ShareDesktopPane;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import org.json.smile.JSONException;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Main view controller that reacts to session, message and line events. Work that must touch the
 * scene is posted through runLater or TimerExecutor, because these callbacks may arrive off the
 * GUI thread.
 */
public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification,
        InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {
    public VBox fx_vbAssistantLine;
    private int currentTab = 3;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private ChatPaneWithFlowListController chatPaneController;
    private VideoPaneController videoPaneController;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private ShareDesktopPane shareDesktopPane;
    /**
     * Starts at -1, so no mode-specific branch runs until a mode is set. Only mode 0 forwards
     * incoming messages to the chat pane.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private TabNumpadController tabNumpadController;
    /**
     * -1 means no mode is saved. It is filled when a video line reaches state 3 and restored only
     * if it held 1 when the line ends.
     */
    private int lastViewPaneMode = -1;
    @FXML
    public VBox fx_vbParksLines;
    public SplitPane fx_ChatSplit;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public VBox fx_vbActiveLines;


    /**
     * Calls with a null session or message are ignored entirely.
     */
    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if ((sessionInfo == null) || (messageInfo == null))  return;
        if (currentViewMode.get() == 0) {
            if (messageInfo.getType() != 14) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onMessageReceived chatPaneController != null  : " + (chatPaneController!=null));
                if (chatPaneController != null) {
                    // If the first add throws IndexOutOfBoundsException, it is retried once after
                    // 500 ms. If the retry also throws, the whole list is rebuilt with refreshList
                    // instead.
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
                // Runs even when no chat pane exists, but only for messages handled in mode 0.
                sendRead();

            } else {
                // Type 14 messages go only to the typing handler, on the GUI thread, and do not
                // mark the session as read.
                if (chatPaneController != null) {
                    ClientSingleton.getInstance().runLater(() -> chatPaneController.receivedMassageOnTyping(sessionInfo, messageInfo));
                }
            }
        }
        // The first message of the session open in the chat pane switches the tab: type 8 selects
        // tab 4, any other type tab 3. Nothing happens if that tab is already shown.
        if (sessionInfo.getMessages().size() == 1 && chatPaneController != null && chatPaneController.equalsCurrentSessionInfo(sessionInfo)) {
            int tab = messageInfo.getType() == 8 ? 4 : 3;
            if (currentTab != tab) {
                ClientSingleton.getInstance().runLater(() -> initImagesAndCreateMenu(tab));
            }
        }
        // Type 8 messages stop video capture when the active line uses video, copy the call
        // record, and refresh the calls list if tab 4 is shown.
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
            // The sessions tab is updated only for sessions with more than one message.
            if (tabSessionsController != null && sessionInfo.getMessages().size() > 1)
                tabSessionsController.onMessageReceivedOrUpdated(sessionInfo, messageInfo);
        }
        boolean isCheckNewMessages = needNotification(sessionInfo);
        // A notification needs needNotification, status 1 or 12, and a "nodisturb" property that
        // is not true. A missing property counts as false.
        if (isCheckNewMessages && (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 12)) {
            boolean noDisturb = sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb");
            if (!noDisturb)addNotification(messageInfo);
        }

    }

    private void addNotification(MessageInfo messageInfo) {
        ClientSingleton.getInstance().runLater(() -> Notification.getInstance(this).addNotification(messageInfo));
    }

    @Override
    public void onSessionEventReceived(SessionInfo sessionInfo, int event) {
        if (sessionInfo == null) return;
        // Event 7, or event 5 on a session with status 5, counts as removal. Only event 7 also
        // refreshes the chat list, after 500 ms.
        if (event == 7 || (event == 5 && sessionInfo.getStatus() == 5)) {
            sessionRemoved();
            if (event == 7 && chatPaneController != null) {
                TimerExecutor.getInstance().setMyAction(() -> chatPaneController.refreshList(-1)).startWithDelay(500L);
            }
        } else if (event == 1 || event == 4) {
            // Null checks sit inside the lambda because the controllers are read when it runs, not
            // when it is posted.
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
     * Copies a call record into the configured folder. It does nothing when the message has no
     * activity file, when the file already exists locally, when SAVE_CALL_RECORDS is missing or
     * false, or when no save path is set.
     */
    private void makeCallRecordCopy (MessageInfo messageInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getActivity()=" + messageInfo.getActivity());
        if (messageInfo.getActivity() == null || messageInfo.getActivity().getFile() == null || messageInfo.getActivity().getFile().isEmpty()) return;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy messageInfo.getContent()=" + messageInfo.getContent());
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String fName = sdf.format(new Date(messageInfo.getTime()));
        String recordFile = messageInfo.getActivity().getFile();
        File callRecordFile = new File (recordFile);
        // A lambda or anonymous class can only capture effectively final locals. This holder lets
        // the try block below replace the default name, the record file's own name, while the
        // transfer listener still reads it.
        AtomicReference<String> fileName = new AtomicReference<>(callRecordFile.getName());

        try{
            Pair<String, String> p = JsonMessageParser.getCallerCalled(messageInfo);
            StringBuilder stringBuilder = new StringBuilder();
            // For caller "101", called "202" and time 14:05:09 the name is "101_202_140509.wav".
            // If the parser throws JSONException, the record file's own name is kept.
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
                        // A failed or empty download ends the copy silently.
                        if (file == null) return;
                        StringBuilder stringBuilderPath = new StringBuilder(localProperties.get(Constants.SAVE_CALL_RECORDS_PATH).toString());
                        // Records are grouped into one folder per day under the save path. The
                        // folder is named yyyy-MM-dd from the message time, not the copy time.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String fName = sdf.format(new Date(messageInfo.getTime()));
                        stringBuilderPath.append(File.separator).append(fName);
                        Path path = Paths.get(stringBuilderPath.toString());
                        // A failure here is only printed. The copy below then fails to open its
                        // output stream and is printed as well.
                        try {
                            Path path1 = Files.createDirectories(path);
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy path1=" + path1);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        // The name built from the caller and called values can contain separators
                        // or "..". After normalizing, the target must lie strictly under the dated
                        // folder. A name such as "../x.wav", or one resolving to the folder
                        // itself, is logged and skipped.
                        Path basePath = path.toAbsolutePath().normalize();
                        Path targetPath = basePath.resolve(fileName.get()).normalize();
                        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy invalid fileName=" + fileName.get());
                            return;
                        }
                        File newFile = new File(stringBuilderPath.toString(), fileName.get());
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCallRecordCopy newFile=" + newFile);
                        // Copies in 4096-byte chunks and writes only the n bytes actually read. An
                        // existing file with the same name is overwritten.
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

    @Override
    public void setLineViewState(LineInfo lineInfo) {
        // lineInfo must not be null; this log line already dereferences it.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 1 lineInfo=" + lineInfo + " state=" + lineInfo.getState() + " ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)=" + ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo) + " fx_vbParksLines.getChildren()=" + fx_vbParksLines.getChildren().size());
        // Any state outside the ended group 8, 0 and 18 removes the assistant line.
        if (lineInfo.getState() != 8 && lineInfo.getState() != 0 &&
                lineInfo.getState() != 18 && !fx_vbAssistantLine.getChildren().isEmpty()) {
            removeAssistantLine();
        }
        // The ringtone mute is cleared whenever the line leaves state 2.
        if (lineInfo.getState() != 2 && isRingtoneMuted()) {
            setRingtoneMuteState(false);
        }
        switch (lineInfo.getState()) {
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

                    // Only a saved mode 1 is restored; any other saved value stays stored.
                    if (lastViewPaneMode == 1) {
                        currentViewMode.set(lastViewPaneMode);
                        lastViewPaneMode = -1;
                    }

                }
                getVideoProcessor().setCapturing(false);
                // The tabs pane is shown again whenever its maximum width is not 300.
                if (fx_spProfileListTab.getMaxWidth() != 300.0){
                    showTabsPane();
                }
                boolean isShareDesktopShowing = false;
                if (shareDesktopPane != null){
                    isShareDesktopShowing = shareDesktopPane.isShowing();
                }
                hideShareDesktopPane();
                // The window is brought back 300 ms after the share desktop pane hides, but only
                // if that pane was showing.
                if (isShareDesktopShowing){
                    TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getInstance().showWindow()).startWithDelayInGUIThread(300L);
                }
                ClientSingleton.getInstance().closeContactListView();
                setClientStateInMenuTab();
                    // When exactly one working line remains, panes of lines not in an ended state
                    // are redrawn.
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
            case 3:
                // In mode 1 with two working lines, one pane whose line is in state 4 is redrawn.
                if (currentViewMode.get() == 1 && AudioCaller.getWorkingLinesCount() == 2){
                    ClientSingleton.getInstance().getLineInfoPanes().stream()
                            .filter( lineInfoPane -> lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4)
                            .findAny()
                            .ifPresent(LineInfoPane::invalidateLinePane);
                }
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    // The current mode is saved before the session is opened, so it can be
                    // restored when the line ends.
                    lastViewPaneMode = currentViewMode.get();
                    // The session is opened only while the window is focused, and then only in
                    // mode 1 or when nothing is selected.
                    if (ClientSingleton.getInstance().isFocused()) {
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
                        // The output frame size is set before capture starts and before the line
                        // is assigned to the video pane.
                        getVideoProcessor().setOutputFrameSize();
                        videoPaneController.setCapturing();
                        videoPaneController.setLineInfo(lineInfo);
                    }
                } else {
                    // Without video, the chat opens 100 ms after answering only if the property is
                    // present and true.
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
        // Tab 6 keeps its numpad mode in step with the line state.
        if (currentTab == 6){
            tabNumpadController.setNumpadMode();
        }
        switchCallNotificationVisibility(lineInfo);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "setLineViewState 2 lineInfo=" + lineInfo + " state=" + lineInfo.getState());
    }

    /**
     * Uses the active line and does nothing when there is none.
     */
    public void switchCallNotificationVisibility() {
        LineInfo lineInfo = AudioCaller.getActiveLine();
        if (lineInfo != null) switchCallNotificationVisibility(lineInfo);
    }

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
        // With no line or no working lines, the pane is hidden and nothing else runs.
        if (lineInfo == null || AudioCaller.getWorkingLinesCount() == 0) {
            getCallNotificationPane().setShowing(lineInfo, false);
            return;
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "switchCallNotificationVisibility lineInfo.getState() = " + lineInfo.getState() + " currentViewMode.get()=" + currentViewMode.get());
        boolean isSetShowing;
        // In mode 1 the notification shows only while the window is unfocused, and never under
        // notification mode 2.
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
            // Otherwise needNotification for the line's session decides.
            SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(lineInfo);
            isSetShowing = needNotification(sessionInfo);
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "switchCallNotificationVisibility isFocused()=" + ClientSingleton.getInstance().getParentWindow().isFocused() + " isSetShowing=" + isSetShowing);
        if (isSetShowing) {
            getCallNotificationPane().showCallNotification(lineInfo);
        } else {
            // Hiding the notification also switches the lines view mode.
            getCallNotificationPane().setShowing(lineInfo, false);
            switchLinesViewMode();
        }
    }

}
