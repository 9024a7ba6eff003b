package net.calrora.client.views.mainview;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Pair;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController
    implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState
    , ILoadCustomPage, IRingtoneMuteState {

    public HBox fx_MacTopButtonsPane;
    public HBox fx_WinTopButtonsPane;
    private TabSpeedDialController tabSpeedDialController;
    private ChatPaneWithFlowListController chatPaneController;
    private WebView browser;
    private ProgressIndicator fx_pbLoadIndicator;

    private final SimpleStringProperty selectedItemId = new SimpleStringProperty("");

    private ImageButton fx_MaxButton;
    private ImageButton fx_MinButton;
    private ImageButton fx_CloseButton;
    private PublishSubject<Boolean> notificationObserver;
    private Disposable disposableNotification;
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);//0 - mini, 1 - full

    private ImageButton fx_SwitchView;

    @FXML
    public VBox fx_vbIconsBox;
    private ResourceBundle resources;
    @FXML
    public Pane fx_RootPane;
    @FXML
    public VBox fx_viewTabMenu;
    @FXML
    public HBox fx_IconsPane;
    public HBox fx_ProfilesView;
    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;

    private void onCreateProfileEditor(ContactInfo ci) {
        // && binds tighter than ||, so the name is hidden when it is null or empty, or when state
        // is -1 and status is 0 together.
        final AtomicBoolean isNotShowContactName = new AtomicBoolean(ci.getName() == null
            || ci.getName().isEmpty()
            || ci.getState() == -1 && ci.getStatus() == 0);

        ClientSingleton.toLog(getClass().getSimpleName(), "createProfileEditor name "
            + ci.getName() + " isNotShowContactName=" + isNotShowContactName.get() + " state=" + ci.getState()
            + " status=" + ci.getStatus());
        final ProfileEditController profileViewController = new ProfileEditController(resources, this);
        profileViewController.initProfileViewer(ci, isNotShowContactName.get());
        openProfileView(profileViewController.getNode());
        profileViewController.setTextFieldFocus();

        // Clears the chat pane's info images once the profile editor has taken over the profile
        // area.
        if (chatPaneController != null) {
            chatPaneController.clearInfoPaneImages();
        }
    }

    @Override
    public void createActivitiesViewer(final ContactInfo ci) {
        final ActivityViewerController activityViewerController = new ActivityViewerController(this, ci);
        fx_ProfilesView.getChildren().clear();
        addPaneToParent(fx_ProfilesView, activityViewerController.getNode());
    }

    public StackPane fx_spWithWebView;

    private void showTabsPane() {

        // The animation starts only when neither sidebar animation is running, so show and hide
        // never play at once. The panes below are re-inserted even if the animation is skipped.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            showSidebar.play();
        }

        boolean update = false;

        // JavaFX rejects a node added twice to the same parent, hence the contains checks. Index 0
        // puts the icons and menu before the existing children.
        if (!fx_vbIconsBox.getChildren().contains(fx_IconsPane)) {
            update = true;
            fx_vbIconsBox.getChildren().add(0, fx_IconsPane);
        }

        if (!fx_RootPane.getChildren().contains(fx_viewTabMenu)) {
            update = true;
            fx_RootPane.getChildren().add(0, fx_viewTabMenu);
        }

        // Forces a CSS and layout pass right away so sizes are valid before the next pulse. It is
        // skipped when nothing was re-inserted.
        if(update) {
            fx_RootPane.applyCss();
            fx_RootPane.layout();
        }
    }

    private void hideTabsPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            hideSidebar.play();
        }
        // Removing a node that is already absent is a no-op, so repeated hides are harmless.
        fx_vbIconsBox.getChildren().remove(fx_IconsPane);
        fx_RootPane.getChildren().remove(fx_viewTabMenu);
        fx_RootPane.applyCss();
        fx_RootPane.layout();
    }

    @Override
    public void invalidated(Observable observable) {

    }

    @Override
    public void refreshSpeedDialList() {
        if (tabSpeedDialController != null) {
            tabSpeedDialController.refreshList();
        }
    }

    @Override
    public void removeCells(final SpeedDialHeader section) {

    }

    @Override
    public void addCells(final SpeedDialHeader section) {
    }

    @Override
    public void loadCustomPage(final String url) {
        // The WebView and its load-state listener are created once and reused on later calls, so
        // the listener is never attached twice.
        if (browser == null) {
            browser = new WebView();
            browser.getStylesheets().add(getClass().getResource("/extracss/wvscrollbar.css").toExternalForm());
            fx_pbLoadIndicator = ClientSingleton.getInstance().getProgressIndicator();
            final WebEngine webEngine = browser.getEngine();
            webEngine.setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36");
            webEngine.setJavaScriptEnabled(true);
            final Worker<Void> worker = webEngine.getLoadWorker();

            worker.stateProperty().addListener((observable, oldValue, newValue) -> _lambda$loadCustomPage$85(observable, oldValue, newValue));
        }

        // Binding again replaces the previous binding. removeWebView undoes these bindings.
        browser.prefHeightProperty().bind(fx_spWithWebView.heightProperty());
        browser.prefWidthProperty().bind(fx_spWithWebView.widthProperty());
        // The chat pane is hidden only when the browser is first attached to the stack.
        if (!fx_spWithWebView.getChildren().contains(browser)) {
            fx_hbChatPane.setVisible(false);
            addPaneToParent(fx_spWithWebView, browser);
        }
        // The indicator is added after the browser, so the StackPane draws it on top.
        if (!fx_spWithWebView.getChildren().contains(fx_pbLoadIndicator)) {

            addPaneToParent(fx_spWithWebView, fx_pbLoadIndicator);
        }

        browser.getEngine().load(url);

        // WebEngine.load is asynchronous. This queued removal does not wait for the page to finish
        // loading.
        ClientSingleton.getInstance().runLater(() -> fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator));
    }


    private void removeWebView() {

        ClientSingleton.toLog(getClass().getSimpleName(), "browser() browser = " + browser);

        if (!fx_hbChatPane.isVisible()) {
            fx_hbChatPane.setVisible(true);
        }
        if (browser != null) {
            fx_spWithWebView.getChildren().remove(fx_pbLoadIndicator);
            fx_spWithWebView.getChildren().remove(browser);
            // Loading a blank page stops the current page before it is dropped.
            browser.getEngine().load("about:blank");
            // Replaces the JVM-wide default cookie handler, which discards cookies held by the old
            // one for every user of that default in the process.
            CookieHandler.setDefault(new CookieManager());
            // Unbinding detaches the removed browser's size from fx_spWithWebView.
            browser.prefHeightProperty().unbind();
            browser.prefWidthProperty().unbind();
        }
    }

    /**
     * Does nothing when the parent is null or already holds the node, so callers may call it
     * repeatedly.
     */
    private void addPaneToParent(final Pane paneParent, final Node uiElement, final int index) {
        if (paneParent != null && !paneParent.getChildren().contains(uiElement)) {
            paneParent.getChildren().add(index, uiElement);
        }
    }

    private void addPaneToParent(final Pane paneParent, final Node uiElement) {
        if (paneParent != null && !paneParent.getChildren().contains(uiElement)) {
            paneParent.getChildren().add(uiElement);
        }
    }


    @Override
    public Optional<String> getSelectedItemId() {
        // An empty string is the "no selection" marker; clearSelection stores it.
        if (selectedItemId.get() != null && !"".equals(selectedItemId.get())) {
            return Optional.of(selectedItemId.get());
        }
        return Optional.empty();
    }

    /**
     * The id is the session id when present, else the sole party's contact id, else the session's
     * hashCode as text. The cast assumes the parties are ContactInfo.
     */
    private void setSelectedItemId(final SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setSelectedItemId sessionInfo = " + sessionInfo + " itemId=" + sessionInfo.getSessionId());
        final String itemId;
        if (sessionInfo.getSessionId() == null) {
            if (sessionInfo.getParties().size() == 1) {
                itemId = ((ContactInfo) sessionInfo.getParties().get(0)).getId();
            } else {
                itemId = String.valueOf(sessionInfo.hashCode());
            }
        } else {
            itemId = sessionInfo.getSessionId();
        }
        setSelectedItemId(itemId);
    }

    private void setSelectedItemId(String itemId) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setSelectedItemId itemId=" + itemId);
        selectedItemId.set(itemId);
    }

    @Override
    public void clearSelection() {
        ClientSingleton.toLog(getClass().getSimpleName(), "clearSelection");
        setSelectedItemId("");
        // The id is cleared at once; tearing down the views is queued through runLater.
        ClientSingleton.getInstance().runLater(this::csAction);
    }

    private void csAction() {
        // The chat pane's info images are cleared only when a profile view was actually open.
        if (fx_ProfilesView != null && !fx_ProfilesView.getChildren().isEmpty()) {
            closeProfileView();
            if (chatPaneController != null) {
                chatPaneController.clearInfoPaneImages();
            }
        }
        if (chatPaneController != null) {
            chatPaneController.clearSessionInfo();
        }

        // Clearing and hiding together leave the chat area empty until another session is opened.
        fx_hbChatPane.getChildren().clear();
        fx_hbChatPane.setVisible(false);

        removeLoadingPane();
        // Resets the stored last visible session. A failure is only printed and does not stop the
        // clearing.
        ClientSingleton.getInstance().getClientConnector().ifPresent(cc -> {
            try {
                cc.setProperty(Constants.LAST_VISIBLE_SESSION, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "clearSelection fx_hbChatPane fx_hbChatPane.getChildren().size() = " + fx_hbChatPane.getChildren().size());


    }

    private void initObservable() {
        // "ON_EXIT" and "Load_Updates" are plain literals and must match the sender's keys
        // exactly.
        ClientSingleton.getInstance().addObserver(this, IntentConstants.LINE_INFO_RECORD_LINE, IntentConstants.LINE_INFO_MUTE_LINE, IntentConstants.CONTACT_REMOVED
            , IntentConstants.SESSION_CREATED, IntentConstants.SESSION_REMOVED, IntentConstants.CONTACT_ADDED
            , Constants.START_VIDEO, Constants.OPEN_SESSION, Constants.RESIZE_TABS_PANE
            , Constants.SHARE_DESKTOP, Constants.DISMISS_SHARE_DESKTOP, Constants.OPEN_CALL_DETAILS, Constants.OPEN_CALL_ACTIVITY
            , Constants.OPEN_PROFILE, Constants.OPEN_PROFILE_EDITOR, Constants.DO_NOT_DISTURB_, Constants.DO_NOT_DISTURB
            , "ON_EXIT", Constants.ASSISTANT_STATUS_REGISTERED, Constants.ASSISTANT_STATUS_UNREGISTERED
            , Constants.ASSISTANT_STATE_DIALING, Constants.ASSISTANT_STATE_CONNECTED, Constants.ASSISTANT_STATE_NO_ANSWERED
            , Constants.ASSISTANT_HIDE_NITIFICATION, Constants.ASSISTANT_STATE_EXCEPTION, Constants.PHONE_DEVICE_ADDED
            , Constants.PHONE_DEVICE_REMOVED, "Load_Updates");
    }

    public void sessionUpdated(final SessionInfo si) {
        if (chatPaneController != null) {
            chatPaneController.sessionUpdated(si);
        }
    }

    private HBox getTopButtonsPane() {
        final boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        // Each button is 25 wide on Mac and 50 elsewhere.
        final int imageWidht = isMac ? 25 : 50;
        final HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER);
        fx_CloseButton = new ImageButton();
        HBox.setHgrow(fx_CloseButton, Priority.ALWAYS);
        fx_CloseButton.setPrefWidth(imageWidht);
        fx_CloseButton.setIsRounded(true);
        fx_CloseButton.setBackgroundColor("transparent");
        // NAME is reused for each button's image in turn.
        String NAME = "";
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_close.png";
        } else {
            fx_CloseButton.setFocusedCustomStyle("-fx-background-color: red;" +
                "-fx-background-insets: 0 0 0 0;" +
                "-fx-border-radius: 0 10 0 0;" +
                "    -fx-background-radius: 0 10 0 0;");
            NAME = "win_close.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_CloseButton, NAME);

        String backgroundColor = Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef";

        // On Mac, setOnMouseClicked replaces any earlier click handler. Other systems add a
        // handler through addMouseEventHandler.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_CloseButton.setOnMouseClicked((event) -> _lambda$getTopButtonsPane$88(event));
        } else {
            fx_CloseButton.addMouseEventHandler((event) -> _lambda$getTopButtonsPane$90(event));
        }

        fx_CloseButton.setReleaseFocusAfterClick(true);

        fx_MinButton = new ImageButton();
        HBox.setHgrow(fx_MinButton, Priority.ALWAYS);
        fx_MinButton.setPrefWidth(imageWidht);
        fx_MinButton.setIsRounded(true);
        fx_MinButton.setBackgroundColor("transparent");
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_min.png";
        } else {
            fx_MinButton.setFocusedBackgroundColor(backgroundColor);
            NAME = "win_min.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_MinButton, NAME);
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            fx_MinButton.setOnMouseClicked((event) -> _lambda$getTopButtonsPane$91(event));
        } else {
            fx_MinButton.addMouseEventHandler((event) -> _lambda$getTopButtonsPane$92(event));
        }
        fx_MinButton.setReleaseFocusAfterClick(true);

        fx_MaxButton = new ImageButton();
        HBox.setHgrow(fx_MaxButton, Priority.ALWAYS);
        fx_MaxButton.setPrefWidth(imageWidht);
        fx_MaxButton.setIsRounded(true);
        fx_MaxButton.setBackgroundColor("transparent");
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            NAME = "mac_max.png";
        } else {
            fx_MaxButton.setFocusedBackgroundColor(backgroundColor);
            NAME = "win_max.png";
        }
        ClientSingleton.getInstance().setImageToImageView(fx_MaxButton, NAME);

        fx_MaxButton.addMouseEventHandler((event) -> _lambda$getTopButtonsPane$93(event));
        fx_MaxButton.setReleaseFocusAfterClick(true);


        fx_MinButton.prefHeightProperty().bind(hb.heightProperty());
        fx_MaxButton.prefHeightProperty().bind(hb.heightProperty());
        fx_CloseButton.prefHeightProperty().bind(hb.heightProperty());

        fx_SwitchView = new ImageButton();
        HBox.setHgrow(fx_SwitchView, Priority.ALWAYS);
        fx_SwitchView.prefHeightProperty().bind(hb.heightProperty());
        fx_SwitchView.setPrefWidth(imageWidht);
        fx_SwitchView.setIsRounded(true);
        fx_SwitchView.setBackgroundColor("transparent");
        // The icon reflects currentViewMode when the pane is built. At the initial -1, and in full
        // mode, it shows view_half.png.
        fx_SwitchView.setImagePath(currentViewMode.get() == 0 ? "view_full.png" : "view_half.png");
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            fx_SwitchView.setFocusedBackgroundColor(backgroundColor);
        }
        fx_SwitchView.setOnMouseClicked((event) -> _lambda$getTopButtonsPane$94(event));

        hb.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
                ClientSingleton.toLog(getClass().getSimpleName(), "hBox.widthProperty()=" + newValue);
            }
        });

        // Mac keeps close, min and max at the left end. Other systems put the view switch first
        // and close last. The minimum widths of 100 and 170 apply to the respective top-bar
        // containers.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            hb.getChildren().addAll(fx_CloseButton, fx_MinButton, fx_MaxButton, fx_SwitchView);
            fx_MacTopButtonsPane.setMinWidth(100.0);
        } else {
            hb.getChildren().addAll(fx_SwitchView, fx_MinButton, fx_MaxButton, fx_CloseButton);
            fx_WinTopButtonsPane.setMinWidth(170.0);
        }

        // Hover enter and exit handlers are installed only on Mac.
        if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
            final EventHandler<MouseEvent> enteredEvent = (event) -> _lambda$getTopButtonsPane$95(event);
            final EventHandler<MouseEvent> exitedEvent = (event) -> _lambda$getTopButtonsPane$96(event);
            hb.addEventHandler(MouseEvent.MOUSE_ENTERED, enteredEvent);
            hb.addEventHandler(MouseEvent.MOUSE_EXITED, exitedEvent);
        }
        return hb;
    }

    /**
     * Sets only the Mac image set. The buttons must already exist, so call this only after
     * getTopButtonsPane.
     */
    public void setTopButtonsImages(final boolean isFocused) {
        if (isFocused) {
            fx_MaxButton.setImagePath("mac_max.png");
            fx_MinButton.setImagePath("mac_min.png");
            fx_CloseButton.setImagePath("mac_close.png");
        } else {
            fx_MaxButton.setImagePath("mac_nofocus.png");
            fx_MinButton.setImagePath("mac_nofocus.png");
            fx_CloseButton.setImagePath("mac_nofocus.png");
        }
    }


    private void sendRead() {
        // Nothing is marked read while the client window is unfocused.
        if (!ClientSingleton.getInstance().isFocused()) {
            return;
        }

        if (chatPaneController != null) {
            chatPaneController.sendRead();
        }

        // After 500 ms on the GUI thread, session lists refresh only when the search field is
        // empty, so an active filter is left alone. New messages are checked either way.
        TimerExecutor.getInstance()
            .setMyAction(() -> {
                if (fx_tfSearch != null && fx_tfSearch.getText().isEmpty()) {
                    updateSessionsLists();
                }
                checkNewMessages();
            })
            .startWithDelayInGUIThread(500L);
    }

    public void onFocusGained() {
        if (chatPaneController != null) {
            // Refreshing is turned off and players are stopped before read receipts go out.
            chatPaneController.setRefreshingList(false);
            chatPaneController.stopAllPlayers();
        }
        sendRead();
    }

    private void initNotificationObserver() {
        // debounce emits only the last value after 500 ms of silence. switchMap drops the previous
        // inner work when a newer value arrives. Results are handled on the JavaFX thread. An
        // error is printed and ends the subscription, so later notifications are ignored.
        notificationObserver = PublishSubject.create();
        disposableNotification = notificationObserver
            .debounce(500L, TimeUnit.MILLISECONDS)
            .switchMap((withoutCheck) -> _lambda$initNotificationObserver$100(withoutCheck))
            .observeOn(JavaFxScheduler.platform())
            .subscribe((obj) -> _lambda$initNotificationObserver$101((Pair) obj), (e) -> e.printStackTrace());
    }

}
