package net.calrora.client.views.mainview;

import io.reactivex.ObservableSource;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.audiocallnotification.CallNotificationPane;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.speeddial.AddToSpeedDial;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    /**
     * Tab numbers 0 to 6 are used in this class, and the sessions list (3) is the starting tab,
     * which invalidate() rebuilds with addSessionsList().
     */
    private int currentTab = 3;
    
    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;

    private TabSpeedDialController tabSpeedDialController;

    private ChatPaneWithFlowListController chatPaneController;
    private CallNotificationPane callNotificationPane;
    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private MySplitPaneDividerSlider myProfileSplitPaneSlider;
    private boolean canMakeCallFromSearchPane;
    private ProgressIndicator fx_pbLoadIndicator;
    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;
    /**
     * Starts at -1 so that the first real mode, 0 or 1, is a change and fires the view-mode
     * listener.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    public ScrollPane fx_spActiveLines;
    @FXML
    public HBox fx_spSearch;
    public SplitPane fx_ChatSplit;
    @FXML
    public Pane fx_RootPane;

    @FXML
    public HBox fx_IconsPane;
    public HBox fx_ProfilesView;
    @FXML
    public VBox fx_vbActiveLines;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public Label fx_SessionsNewMessages;
    @FXML
    public Label fx_CallsNewMessages;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;
    public StackPane fx_spWithWebView;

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

    @Override
    public void chatFireScrollEvent(final ScrollEvent scrollEvent) {
        chatPaneController.chatFireScrollEvent(scrollEvent);
    }

    @Override
    public void invalidateViews() {
        ClientSingleton.getInstance().runLater(this::invalidate);
    }

    /**
     * The chat pane is rebuilt only in view mode 0 and only if one exists; the tab list is rebuilt
     * in any mode.
     */
    private void invalidate() {
        if ((currentViewMode.get() == 0) && (chatPaneController != null)) {
            chatPaneController.invalidateChatView();
            // Nulled right after invalidateChatView(), so the null checks elsewhere skip the
            // disposed controller until a new one is created.
            chatPaneController = null;

            ClientSingleton.getInstance().releaseViewResources(hbChatList);
            // The height binding is dropped before the call list is released.
            hbCallList.prefHeightProperty().unbind();
            ClientSingleton.getInstance().releaseViewResources(hbCallList);

            // The split pane items and profile children are cleared before the init methods run,
            // so those methods start from empty containers.
            fx_ChatSplit.getItems().clear();
            fx_ProfilesView.getChildren().clear();

            myProfileSplitPaneSlider = null;

            initChatVideoSplitPane();
            initProfileSplitPane();

            // The chat pane is reopened only if the selected id still resolves to a session;
            // otherwise it stays empty.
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
            // Only tabs 1 to 4 get a new list here; any other tab is disposed but not recreated by
            // this switch.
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

    @Override
    public void clientStateChanged(final int state) {

        // Runs 100 ms later on the GUI thread. The assistant line is added only for state 8 with
        // device info and no active lines; every other case removes it.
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
     * Key is "no missed calls" and value is "no new messages", so each label shows when its list
     * is not empty.
     */
    private void updateNewMessagesLabels(final Pair pair) throws Exception {
        fx_CallsNewMessages.setVisible(!(Boolean) pair.getKey());
        fx_SessionsNewMessages.setVisible(!(Boolean) pair.getValue());
    }

    /**
     * Each session is counted at most once. Missed-call sessions count first, and message sessions
     * whose id is already among them are skipped. Example: 2 missed-call sessions, and 3 message
     * sessions of which 1 is also a missed-call session, give 2 + 2 = 4.
     */
    private ObservableSource countNewMessages(final Boolean withoutCheck) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "Notification: new messages");

        final Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();

        // With no connector nothing is emitted, so the labels and the status bar icon keep their
        // previous values.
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

        // The pair holds emptiness flags, not counts.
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
     * Mode 1 is switched away from before going full screen.
     */
    private void onTopButtonsFullScreenClicked(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        if (currentViewMode.get() == 1) {
            switchViewMode();
        }
        ClientSingleton.getInstance().setFullScreen();
    }

    /**
     * Consumes the event so it goes no further, unlike minimizeWindow.
     */
    private static void onTopButtonsMinimizeConsumed(final MouseEvent mouseEvent) {
        mouseEvent.consume();
        ClientSingleton.getInstance().setIconified(true);
    }

    private static void minimizeWindow(final MouseEvent mouseEvent) {
        ClientSingleton.getInstance().setIconified(true);
    }

    /**
     * The status bar icon is reset at once, but the window is hidden only after 1 000 ms on the
     * GUI thread.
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

    private static void hideMacApp(final MouseEvent mouseEvent) {
        try {
            StandardMacApp.hide();
        } catch (NoSuchMethodError | Exception e) {
            ClientSingleton.getInstance().setIconified(true);
            e.printStackTrace();
        }
    }

    private void onLoadStateChanged(final ObservableValue observableValue, final Worker.State oldState, final Worker.State newState) {
        // The loading indicator is removed once loading ends with success or failure; any other
        // state leaves it in place.
        if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
        }
    }

    private void showSearchResults(final List list) throws Exception {
        final TabBaseView tabBaseView = getTabBaseView();
        if (tabBaseView != null) tabBaseView.setListOnSearch(list);
    }

    private void onSearchError(final Throwable throwable) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "ERROR1237");
        throwable.printStackTrace();
    }

    /**
     * Empty text emits nothing, so no new list reaches showSearchResults. The speed dial tab (5)
     * refreshes its own list and also emits nothing.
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

    private void onSearchTextChanged(final ObservableValue<? extends String> observableValue, final String oldValue, final String newValue) {
        // Only switches between empty and non-empty text act; edits inside non-empty text change
        // nothing.
        if (!oldValue.isEmpty() || !newValue.isEmpty()) {
            if (oldValue.isEmpty()) {
                canMakeCallFromSearchPane = true;
                // The contains check stops the icon being added twice, which a JavaFX children
                // list rejects.
                if (!fx_spSearch.getChildren().contains(fx_ivSearchPhone)) {
                    fx_spSearch.getChildren().add(fx_ivSearchPhone);
                }
            } else if (newValue.isEmpty()) {
                canMakeCallFromSearchPane = false;
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
                // Clearing the search restores the full lists.
                refreshLists();
            }
        }
    }

    private void onSearchKeyPressed(final KeyEvent keyEvent) {
        ClientSingleton.toLog(getClass().getSimpleName(), "fx_tfSearch fx_tfSearch.getText()=[" + fx_tfSearch.getText() + "] fx_tfSearch.getText().isEmpty()=" + fx_tfSearch.getText().isEmpty() + " canMakeCallFromSearchPane=" + canMakeCallFromSearchPane);
        // Enter starts a call only while the search flag is set and the text is not empty.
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
     * Active lines taller than 280 px are capped at 280 and scroll; at 280 or less the pane
     * follows the content height with no scrollbar.
     */
    private void onActiveLineHeightChanged(final ObservableValue observableValue, final Number oldValue, final Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "CActiveLine height =" + newValue);
        if (newValue.intValue() > 280) {
            // A bound property cannot be set directly, so both bindings are removed before the
            // fixed 280 is applied.
            fx_spActiveLines.maxHeightProperty().unbind();
            fx_spActiveLines.minHeightProperty().unbind();
            fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            fx_spActiveLines.setMinHeight(280);
            fx_spActiveLines.setMaxHeight(280);
        } else {
            // The bound check means the bindings are restored once, on the first change back to
            // 280 or less.
            if (!fx_spActiveLines.maxHeightProperty().isBound()) {
                fx_spActiveLines.setMinHeight(0);
                fx_spActiveLines.maxHeightProperty().bind(fx_vbActiveLines.heightProperty());
                fx_spActiveLines.minHeightProperty().bind(fx_vbActiveLines.heightProperty());
                fx_spActiveLines.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            }
        }
    }

    private void onTabHeightChanged(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
        // Only tab 6 resizes the window, and only upward. Example: tab height 300 and icons min
        // height 50 need 800; a 700 px window grows to 800, while a 900 px window is left alone.
        if (currentTab == 6) {
            double newHeight = 450.0 + newValue.doubleValue() + fx_IconsPane.getMinHeight();
            if (newHeight > ClientSingleton.getInstance().getParentWindow().getHeight()) {
                ClientSingleton.getInstance().getParentWindow().setHeight(newHeight);
            }
        }
    }

    private void onViewModeChanged(final ObservableValue observableValue, final Number oldValue, final Number newValue) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onStart currentViewMode " + newValue);
        // The mode is applied through the JavaFX platform scheduler, and errors are only printed.
        io.reactivex.Observable.just(newValue)
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        value -> applyViewMode(newValue, value),
                        error -> error.printStackTrace()
                );
    }

    /**
     * Mode 0 builds the chat pane and any other mode removes it. The second argument is not used.
     */
    private void applyViewMode(final Number newValue, final Number ignored) throws Exception {
        switchLinesViewMode();

        if (newValue.intValue() == 0) {
            createChatPane();
        } else {
            removeChatPane();
        }
        // Saving the mode is skipped with no connector, and a failed save is only printed, so the
        // layout still runs.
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

    private void onRingtoneMuteChanged(final ObservableValue<? extends Boolean> observableValue, final Boolean oldValue, final Boolean newValue) {
        // Only muting acts; unmuting does nothing here.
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

    /**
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

        @Override
        public String toString() {
            return "SessionWaitingForAction{" +
                    "sessionInfo=" + sessionInfo +
                    ", action=" + action +
                    '}';
        }
    }
}
