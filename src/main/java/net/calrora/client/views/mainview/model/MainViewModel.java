/*
 * Drives the desktop client's top-level window: it first shows a login popup over the stage, and
 * once registration succeeds it replaces that popup with the main FXML scene, then relays client
 * events to the main view controller. The constructor subscribes to SHOW_SPLASH notifications and
 * loads the login scene, which also starts the client connector. onRegistrationApp later builds
 * the main scene once, while onNotRegistrationApp returns to the login pane. The flag
 * isLastSplashPaneVisible decides whether a SHOW_SPLASH notification signs in with the supplied
 * credentials or reloads the login scene. Focus and system sleep state come from listeners
 * installed with the main scene, and while the system is asleep the chat, contact, session and
 * avatar callbacks are dropped.
 */
package net.calrora.client.views.mainview.model;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.taskbar.TaskBarList3;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.views.calls.audiocontrolls.ILineListener;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.calls.videocall.VideoProcessor;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.login.LoginSceneControllerNew;
import net.calrora.client.views.login.LoginUtils;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class MainViewModel implements IGUIObservable, ILineListener {

    /**
     * Tab identifiers for switchTab, which compares them with the value the main view controller
     * reports as its current tab.
     */
    public static final int TAB_MENU = 0;
    public static final int TAB_CONTACT = 1;
    public static final int TAB_CONTACT_NA = 2;
    public static final int TAB_SESSION = 3;
    public static final int TAB_CALLS = 4;
    public static final int TAB_SPEED_CALL = 5;
    public static final int TAB_NUMPAD = 6;

    /**
     * Stage shared by the login popup and the main scene; loadMainScene binds the main pane's
     * preferred size to this stage's width and height.
     */
    private final Stage parentWindow;
    /**
     * Set only by loadMainScene from the FXML loader and null until then; several forwarders below
     * skip their work while it is null.
     */
    private MainViewSceneController mainViewSceneController;

    /**
     * True after the login popup is shown and false once the main scene is loaded;
     * onNotifiedMessage uses it to choose between signing in and reloading the login scene.
     */
    private boolean isLastSplashPaneVisible = false;
    private final Duration opacityDuration = Duration.millis(300);
    /**
     * Login popup window, which loadMainScene hides once the main scene takes over the stage.
     */
    private MyPopupWindow myPopupWindow;
    /**
     * Controller of login.fxml; onNRAAction reuses it to show the login form instead of loading
     * the scene again.
     */
    private LoginSceneControllerNew loginSceneControllerNew;
    /**
     * Written by the focus listener that loadMainScene installs, so it stays false until the main
     * scene exists.
     */
    private boolean isFocused;
    /**
     * Set true by the sleep listener before the system sleeps and false on wake; while true, the
     * event forwarders at the end of the class do nothing.
     */
    private boolean isSystemSleep;



    enum NotificationState{
        ON, OFF;
    }
    private final NotificationState currentNotificationState = NotificationState.OFF;

    public boolean isFocused() {
        return isFocused;
    }

    public boolean isSystemSleep() {
        return isSystemSleep;
    }

    public void removeLoadingPane() {
        if (mainViewSceneController != null) {
            mainViewSceneController.removeLoadingPane();
        }
    }

    /**
     * Shows a loading pane with the given text; with isWithDelay the TimerExecutor calls
     * removeLoadingPane after a delay of 2000, so the pane clears by itself. Nothing happens
     * before the main scene exists.
     */
    public void addLoadingPane(String text, boolean isWithDelay) {
        if (mainViewSceneController != null) {
            mainViewSceneController.addLoadingPane(text);
            if(isWithDelay) {
                TimerExecutor.getInstance().setMyAction(this::removeLoadingPane).startWithDelay(2000);
            }
        }
    }

    /**
     * Called once registration succeeds; builds the main scene on the UI thread through
     * ClientSingleton.runLater, and any exception there is only printed.
     */
    public void onRegistrationApp(){
        ClientSingleton.getInstance().runLater(() -> {
            try {
                loadMainScene();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The observer is registered first, before loadRegistrationScene calls initClientConnector, so
     * the subscription is in place when the connector starts. An IOException from the login load
     * is printed and construction still completes.
     */
    public MainViewModel(Stage parentWindow) {
        this.parentWindow = parentWindow;
        ClientSingleton.toLog(getClass().getSimpleName(), "UserClient initObservable start");

        initObservable();
        ClientSingleton.toLog(getClass().getSimpleName(), "UserClient initObservable done");
        try {

            loadRegistrationScene(null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns to the login view on the UI thread; data may carry a message under
     * Constants.THROW_MESSAGE that is then shown as an alert.
     */
    public void onNotRegistrationApp(Map<String, Object> data) throws IOException {

        ClientSingleton.getInstance().runLater(() -> {onNRAAction(data);});

    }

    /**
     * Reuses the existing login controller to hide the splash and show the login form, loading a
     * fresh login scene only when no controller was created yet. The alert still appears if the
     * switch threw, since the catch only prints the exception; a null data map skips the alert.
     */
    private void onNRAAction(Map<String, Object> data) {
        try {
            if(loginSceneControllerNew!=null) {
                loginSceneControllerNew.hideSplashPane();
                loginSceneControllerNew.showLoginPane();
            }else {
                loadRegistrationScene(null);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if (data != null && data.containsKey(Constants.THROW_MESSAGE)) {
            ClientSingleton.getInstance().showAlert(data.get(Constants.THROW_MESSAGE).toString());
        }
    }


    /**
     * Rebuilds images and menu only when the tab actually changes; for example
     * switchTab(TAB_CALLS) while the controller already reports 4 does nothing. It expects the
     * main scene to be loaded.
     */
    public void switchTab(int tab) {
        if (mainViewSceneController.getCurrentTab() != tab) {
            mainViewSceneController.initImagesAndCreateMenu(tab);
        }
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        if(mainViewSceneController != null) {
            mainViewSceneController.sessionUpdated(sessionInfo);
        }
    }

    public VideoProcessor getVideoProcessor() {
        return mainViewSceneController.getVideoProcessor();
    }

    public void switchViewMode() {
        mainViewSceneController.switchViewMode();
    }

    public boolean isShareDesktopPaneShowing() {
        return mainViewSceneController.isShareDesktopPaneShowing();
    }

    /**
     * Returns null before the main scene exists instead of calling the controller.
     */
    public SessionInfo getCurrentSessionInfo() {
        if(mainViewSceneController == null) return null;
        return mainViewSceneController.getCurrentSessionInfo();
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        mainViewSceneController.chatFireScrollEvent(scrollEvent);
    }


    /**
     * Also called when the system wakes, to refresh views whose events were dropped while the
     * sleep flag was set.
     */
    public void invalidateViews() {
        ClientSingleton.toLog(getClass().getSimpleName(), "invalidateTabView mainViewSceneController "+mainViewSceneController);
        if(mainViewSceneController != null) {
            mainViewSceneController.invalidateViews();
        }
    }

    public void clientStateChanged(int state) {
        if(mainViewSceneController != null) {
            mainViewSceneController.clientStateChanged(state);
        }
    }

    public void clearChatMessagePane() {
        if(mainViewSceneController!=null) {
            mainViewSceneController.clearChatMessagePane();
        }
    }


    /**
     * Turns the unread badge on when count is above zero and off at zero or below, working on the
     * JavaFX thread. macOS and Linux use their own UserClient setters; other systems update the
     * tray icon and set a taskbar overlay image on the parent window, or clear it with null. Any
     * exception in these calls is caught inside the lambda.
     */
    public void setStatusBarIcon(int count) {
        Platform.runLater(() -> {
            try {
                ClientSingleton.toLog(getClass().getSimpleName(),
                    "setStatusBarIcon currentNotificationState="+currentNotificationState+" count="+count);
                if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                    UserClient.setTaskBarImage_Mac(count > 0);
                } else if(ClientUtil.getOS() == ClientUtil.OS.LINUX) {
                    UserClient.setTaskBarImage_Linux(count > 0);
                }else {
                    UserClient.setTrayIconImage(count > 0);
                    TaskBarList3.getInstance().SetOverlayIcon(parentWindow, count > 0 ? ImageUtil.getPngBufferedImage("other/notification_badge.png") : null);
                }
            }catch (Exception e){
            }
        });
    }


    public Stage getParentWindow(){
        return parentWindow;
    }

    /**
     * Builds the main window at most once, since a non-null controller makes later calls return at
     * once. The FXML is loaded with the client's resource bundle, its pane is shown in a
     * transparent 1200 by 728 scene, listeners for focus, showing and system sleep are added, the
     * login popup is hidden and the stage is shown.
     */
    private void loadMainScene() throws IOException {
        if(mainViewSceneController == null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "SCREEN loadMainScene start");
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainview/mainview.fxml"));
            ClientSingleton.toLog(getClass().getSimpleName(), "loader=" + loader);
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());
            ClientSingleton.toLog(getClass().getSimpleName(), "SCREEN loadMainScene start 1");

            try {
                Pane mainPane = loader.load();
                ClientSingleton.toLog(getClass().getSimpleName(), "screen.getBounds()=" + mainPane.getInsets() + " screen.getVisualBounds()=" + mainPane.getLayoutBounds());
                Map<String, Object> fxmlNamespace = loader.getNamespace();
                // Binding the preferred size to the stage makes the pane follow every stage
                // resize.
                mainPane.prefWidthProperty().bind(parentWindow.widthProperty());
                mainPane.prefHeightProperty().bind(parentWindow.heightProperty());

                mainViewSceneController = loader.getController();
                Scene newScene = new Scene(mainPane, 1200, 728);
                // Transparent pane style and scene fill keep a default background colour from
                // being painted behind the pane.
                mainPane.setStyle("-fx-background-color: transparent;");
                newScene.setFill(Color.TRANSPARENT);

                // The cast expects the element with fx:id fx_IconsPane in mainview.fxml to be an
                // HBox; it is passed to initDragListener.
                HBox fx_IconsPane = (HBox) fxmlNamespace.get("fx_IconsPane");

                ClientSingleton.getInstance().initDragListener(fx_IconsPane);
                // On each focus change the flag is updated and a memory report is logged; on focus
                // gain the stage and pane return to full opacity, the window is brought to front
                // and the controller is told. On macOS the top button images follow the focus
                // value, and the call notification visibility is switched on both gain and loss.
                parentWindow.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    isFocused = newValue;
                    ClientSingleton.toLog(getClass().getSimpleName(), "SCREEN parentWindow isFocused=" + isFocused +
                        " size =" + parentWindow.getWidth() + "x" + parentWindow.getHeight());
                    ClientSingleton.memoryReport();
                    // Width and height are raised by 0.000001 so that setting them gives the stage
                    // a size different from its current one; together with resize, applyCss and
                    // requestLayout this lays the pane out again on focus gain. A 1200 by 728
                    // window becomes 1200.000001 by 728.000001.
                    double newWidth = parentWindow.getWidth();
                    newWidth = newWidth + 0.000001;

                    double newHeight = parentWindow.getHeight();
                    newHeight = newHeight + 0.000001;
                    if (newValue) {
                        parentWindow.setWidth(newWidth);
                        parentWindow.setHeight(newHeight);
                        parentWindow.setOpacity(1);
                        mainPane.setOpacity(1);
                        mainPane.resize(newWidth, newHeight);
                        mainPane.applyCss();
                        mainPane.requestLayout();
                        parentWindow.requestFocus();
                        ClientSingleton.getInstance().getParentWindow().toFront();
                        mainViewSceneController.onFocusGained();
                    }
                    if(ClientUtil.getOS() == ClientUtil.OS.MAC) {
                        mainViewSceneController.setTopButtonsImages(newValue);
                    }
                    mainViewSceneController.switchCallNotificationVisibility();
                });
                // The scene must be on the stage before initHotKey, which adds its accelerators
                // through parentWindow.getScene().
                parentWindow.setScene(newScene);
                ClientSingleton.getInstance().setStagePosition(true);
                mainPane.requestFocus();
                // From here on, a SHOW_SPLASH notification reloads the login scene instead of
                // signing in.
                isLastSplashPaneVisible = false;
                if (myPopupWindow != null) {
                    myPopupWindow.hide();
                }
                initHotKey();
                // Each time the stage is shown, focus is requested again after a delay of 100 on
                // the GUI thread, so the window and the controller take focus once showing has
                // finished.
                parentWindow.setOnShown(event -> {
                    TimerExecutor.getInstance().setMyAction(()->{
                        parentWindow.requestFocus();
                        parentWindow.toFront();
                        mainViewSceneController.setFocus();
                    }).startWithDelayInGUIThread(100);
                });

                // The sleep listener is added only where AWT Desktop supports system sleep events;
                // elsewhere isSystemSleep stays false.
                if(Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {

                        desktop.addAppEventListener(new SystemSleepListener() {
                            @Override
                            public void systemAboutToSleep(SystemSleepEvent e) {
                                isSystemSleep = true;
                                ClientSingleton.toLog(getClass().getSimpleName(), "System is going to sleep."+"isFocused "+isFocused);
                            }

                            @Override
                            public void systemAwoke(SystemSleepEvent e) {
                                // The flag is cleared before invalidateViews, so events arriving
                                // during and after the refresh are forwarded again.
                                isSystemSleep = false;
                                ClientSingleton.toLog(getClass().getSimpleName(), "System is exiting sleep mode."+"isFocused "+isFocused);
                                invalidateViews();
                                ClientSingleton.getInstance().onWakeUp();
                            }
                        });
                    }
                }

                parentWindow.show();

            } catch (Exception ex) {
                // A failure while building the scene is logged with the UserClient logger, and
                // execution then goes on to setCurrentTab below.
                Logger.getLogger(UserClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            mainViewSceneController.setCurrentTab();

            ClientSingleton.toLog(getClass().getSimpleName(), "SCREEN loadMainScene done");
        }
    }

    /**
     * Adds the main scene's accelerators. The call keys (Up answers, Down drops, and Shift
     * combinations for transfer, hold and add participant) act on AudioCaller's active line and do
     * nothing when there is none. SHORTCUT_DOWN is Command on macOS, while other systems use
     * Control.
     */
    private void initHotKey(){
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;
        KeyCombination switchNumpad = new KeyCodeCombination(KeyCode.K, currentModifier);
        parentWindow.getScene().getAccelerators().put(switchNumpad, () -> {
            mainViewSceneController.switchNumpad();
        });

        KeyCombination kcAnswerCall = new KeyCodeCombination(KeyCode.UP, currentModifier);
        parentWindow.getScene().getAccelerators().put(kcAnswerCall, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                AudioCaller.answerCall(lineInfo, false);
            }
        });

        KeyCombination kcDropCall = new KeyCodeCombination(KeyCode.DOWN, currentModifier);
        parentWindow.getScene().getAccelerators().put(kcDropCall, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                AudioCaller.dropCall(lineInfo);
            }
        });

        KeyCombination switchMode = new KeyCodeCombination(KeyCode.L, currentModifier);
        parentWindow.getScene().getAccelerators().put(switchMode, () -> {
            mainViewSceneController.switchViewMode();
        });

        KeyCombination createNewChat = new KeyCodeCombination(KeyCode.N, currentModifier);
        parentWindow.getScene().getAccelerators().put(createNewChat, () -> {
            ClientSingleton.getInstance().createChat();
        });

        KeyCombination createNewGroup = new KeyCodeCombination(KeyCode.G, currentModifier);
        parentWindow.getScene().getAccelerators().put(createNewGroup, () -> {
            GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
            groupCreatorEditor.show();
        });

        KeyCombination createNewContact = new KeyCodeCombination(KeyCode.O, currentModifier);
        parentWindow.getScene().getAccelerators().put(createNewContact, () -> {
            CreateContactProfileController createContactProfileController = new CreateContactProfileController();
            createContactProfileController.show();
        });

        KeyCombination showProfile = new KeyCodeCombination(KeyCode.I, currentModifier);
        parentWindow.getScene().getAccelerators().put(showProfile, () -> {
            mainViewSceneController.openProfile();
        });

        KeyCombination transferHotKey = new KeyCodeCombination(KeyCode.T, currentModifier, KeyCombination.SHIFT_DOWN);
        parentWindow.getScene().getAccelerators().put(transferHotKey, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                ClientSingleton.getInstance().transferCallTo(lineInfo, true, true);
            }
        });

        // setMute is passed as the handler directly and needs no active line, unlike the other
        // call keys.
        KeyCombination muteHotKey = new KeyCodeCombination(KeyCode.M, currentModifier, KeyCombination.SHIFT_DOWN);
        parentWindow.getScene().getAccelerators().put(muteHotKey, AudioCaller::setMute);

        KeyCombination holdHotKey = new KeyCodeCombination(KeyCode.H, currentModifier, KeyCombination.SHIFT_DOWN);
        // The work runs through TimerExecutor.start instead of inside the key handler; a line in
        // state 4 is made active again and any other state puts it on hold, so the same key moves
        // a line between the two.
        parentWindow.getScene().getAccelerators().put(holdHotKey, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                TimerExecutor.getInstance().start(() -> {
                    if(lineInfo.getState() == 4){
                        AudioCaller.setActiveLine(lineInfo);
                    }else{
                        AudioCaller.setHoldLine(lineInfo);
                    }
                });
            }
        });

        KeyCombination addToCallHotKey = new KeyCodeCombination(KeyCode.A, currentModifier, KeyCombination.SHIFT_DOWN);
        parentWindow.getScene().getAccelerators().put(addToCallHotKey, () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                ClientSingleton.getInstance().addParticipantToCall(lineInfo, true, true);
            }
        });

        // Ctrl+Shift+digit hot keys for the custom pages
        Optional<ClientConnector> oCC = ClientSingleton.getInstance().getClientConnector();
        // Without a client connector no custom page keys are added; otherwise list position
        // decides the digit, so the first page gets 1.
        oCC.ifPresent(clientConnector -> {
            List<HashMap<String, String>> list = clientConnector.getCustomPages();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> pair = list.get(i);
                    addHotKey(pair, (i + 1));
                }
            }
        });
    }

    /**
     * Maps a 1-based page index to a digit key and binds Control+Shift+digit to open that page's
     * url; index 3 gives DIGIT3, while 10 or any value outside 1 to 9 gives DIGIT0. Control is
     * used on every system here, unlike initHotKey.
     */
    private void addHotKey(HashMap<String, String> pair, int index) {

        KeyCode digit;
        switch (index){
            case 1: digit = KeyCode.DIGIT1;
                break;
            case 2: digit = KeyCode.DIGIT2;
                break;
            case 3: digit = KeyCode.DIGIT3;
                break;
            case 4: digit = KeyCode.DIGIT4;
                break;
            case 5: digit = KeyCode.DIGIT5;
                break;
            case 6: digit = KeyCode.DIGIT6;
                break;
            case 7: digit = KeyCode.DIGIT7;
                break;
            case 8: digit = KeyCode.DIGIT8;
                break;
            case 9: digit = KeyCode.DIGIT9;
                break;
            default: digit = KeyCode.DIGIT0;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "addHotKey digit="+digit);
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        KeyCombination.Modifier currentModifier = KeyCombination.CONTROL_DOWN;
        KeyCombination addToCallHotKey = new KeyCodeCombination(digit, currentModifier, KeyCombination.SHIFT_DOWN);
        // The url and title are read from the pair when the key is pressed, not when it is
        // registered.
        parentWindow.getScene().getAccelerators().put(addToCallHotKey, () -> {

            String url = pair.get("url");
            String title = pair.get("title");
            ClientSingleton.toLog(getClass().getSimpleName(), "addHotKey url="+url);
            // The connector Optional is read with get(), so this handler requires a connector to
            // be present at the moment the key is pressed.
            Map localProperties = ClientSingleton.getInstance().getClientConnector().get().getProperties();
            boolean isOpenUrlInExternalBrowser = false;
            // A missing OPEN_URL_IN_EB property means false; when it is true, or before the main
            // view exists, the url goes to the external browser, otherwise the main view loads it
            // as a custom page.
            if(localProperties.get(Constants.OPEN_URL_IN_EB) != null) {
                isOpenUrlInExternalBrowser = (Boolean) localProperties.get(Constants.OPEN_URL_IN_EB);
            }
            if(isOpenUrlInExternalBrowser || mainViewSceneController == null){
                ClientSingleton.getInstance().openWebBrowser(url);
            }else {
                mainViewSceneController.loadCustomPage(url);
            }

        });
    }


    /**
     * Prepares the stage resize helper, loads login.fxml into a pane capped at 330 by 625, applies
     * the base colour and login background themes and shows the pane in a centred popup over the
     * stage. The connector is started after the try block, whether or not the popup loaded.
     */
    private void loadRegistrationScene(Map<String, Object> data) throws IOException {

        ClientSingleton.getInstance().initResizeHelper(parentWindow);
        ClientSingleton.toLog(getClass().getSimpleName(), "loadSplashScene start");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login/login.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        Pane fx_MainPane;
        try {
            fx_MainPane = loader.load();
            loginSceneControllerNew = (LoginSceneControllerNew) loader.getController();

            fx_MainPane.setMaxWidth(330);
            fx_MainPane.setMaxHeight(625);

            Theme.getInstance().applyTo(Constants.BASE_COLOR, fx_MainPane);
            LoginUtils.setBackground(fx_MainPane);
            ClientSingleton.toLog(getClass().getSimpleName(), "loadSplashScene fx_MainPane = " + fx_MainPane.getBoundsInLocal() + " getStyle="+ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE).get());
            // The popup is created with always-on-top off and with motion listeners attached to
            // the login pane.
            myPopupWindow = MyPopupWindow.getNewInstance(fx_MainPane, parentWindow).setAlwaysOnTop(false)
                    .initMotionListeners(fx_MainPane);

            Theme.getInstance().applyTo(Constants.LOGIN_BACKGROUND_STYLE, fx_MainPane);

            myPopupWindow.showInCenter();
            isLastSplashPaneVisible = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientSingleton.getInstance().initClientConnector();
    }

    /**
     * Subscribes this model to SHOW_SPLASH notifications from ClientSingleton.
     */
    private void initObservable() {
        String[] actions = new String[]{
            IntentConstants.SHOW_SPLASH
        };

        ClientSingleton.getInstance().addObserver(this, actions);
    }

    /**
     * Logs with the password masked. For SHOW_SPLASH, when the login popup is the last shown pane
     * and data is present, the login, password and isSave entries are read and signIn runs on the
     * thread pool, off the UI thread; otherwise the login scene is loaded again on the UI thread
     * and an IOException is rethrown unchecked.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        ClientSingleton.toLog(getClass().getSimpleName(), "showView action=" + action + " data=" + maskPassword(data));
        if (IntentConstants.ON_FOCUSED.equals(action)) {

        } else if (IntentConstants.SHOW_SPLASH.equals(action)) {
            if (isLastSplashPaneVisible && data != null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "loginData=" + maskPassword(data));
                MyThreadPoolManager.getInstance().execute(() -> {
                    String password = (String) data.get("password");
                    String login = (String) data.get("login");
                    Boolean isSave = (Boolean) data.get("isSave");
                    ClientSingleton.getInstance().signIn(login, password, isSave);
                });
            } else {
                ClientSingleton.getInstance().runLater(()->{
                    try {
                        loadRegistrationScene(data);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }

    /**
     * Returns the map itself when it is null or has no password key; otherwise returns a copy
     * whose password is "***", so the caller's map keeps the real value. A map with login a and
     * password x is logged with login a and password ***.
     */
    private static Map<String, Object> maskPassword(Map<String, Object> data) {
        if (data == null || !data.containsKey("password")) {
            return data;
        }
        Map<String, Object> copy = new HashMap<>(data);
        copy.put("password", "***");
        return copy;
    }

    /**
     * Looks up a string through the main view controller, so it needs the main scene loaded.
     */
    public String getString(String name) {
        return mainViewSceneController.getString(name);
    }

    /**
     * The controller change is posted to the UI thread through runLater; nothing is posted before
     * the main scene exists.
     */
    @Override
    public void addToActiveLine(LineInfoPane lineInfoPane) {
        if (mainViewSceneController != null) {
            synchronized(this) {
                ClientSingleton.getInstance().runLater(() -> {
                    mainViewSceneController.addToActiveLines(lineInfoPane);
                });
            }
        }
    }

    @Override
    public void removeFromActiveLine(LineInfoPane lineInfoPane) {
        if (mainViewSceneController != null) {
            synchronized(this){
                ClientSingleton.getInstance().runLater(() -> {
                    mainViewSceneController.removeFromActiveLines(lineInfoPane);
                    // When exactly one working line remains after the removal, every registered
                    // line pane is invalidated.
                    if(AudioCaller.getWorkingLinesCount() == 1){
                        ClientSingleton.getInstance().getLineInfoPanes().forEach(LineInfoPane::invalidateLinePane);
                    }
                });

            }
        }
    }

    /**
     * When more than one line is working, only panes whose line state is 4 redraw their call view;
     * panes without a line are skipped.
     */
    @Override
    public void connectedLineState(){
        ClientSingleton.getInstance().runLater(()-> {
            if(AudioCaller.getWorkingLinesCount() > 1){
                ClientSingleton.getInstance().getLineInfoPanes().forEach(lineInfoPane -> {
                    if(lineInfoPane.getLineInfo() != null && lineInfoPane.getLineInfo().getState() == 4) {
                        lineInfoPane.invalidateCallLineView();
                    }
                });
            }
        });
    }

    private void setInCenter() {
        ClientSingleton.getInstance().toCenterInScreen(parentWindow);
    }


    /**
     * Each forwarder below passes its event to the controller only when the main scene exists and
     * the system is not asleep; other events are dropped, and systemAwoke refreshes the views with
     * invalidateViews.
     */
    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onMessageReceived(sessionInfo, messageInfo);
        }
    }

    public void onMessageUpdated(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onMessageUpdated(sessionInfo, messageInfo);
        }
    }

    public void onMessageRemoved(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onMessageRemoved(sessionInfo, messageInfo);
        }
    }

    public void onMessagesLoaded(List<MessageInfo> list, SessionInfo sessionInfo) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onMessagesLoaded(list, sessionInfo);
        }
    }

    public void onContactInfoStateChanged(ContactInfo contactInfo) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.contactInfoStateChanged(contactInfo);
        }
    }

    public void onSessionInfoEventReceived(SessionInfo sessionInfo, int event) {
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onSessionEventReceived(sessionInfo, event);
        }
    }

    public void onUsersAvatarUpdated(){
        if (mainViewSceneController != null && !isSystemSleep()) {
            mainViewSceneController.onUsersAvatarUpdated();
        }
    }
}
