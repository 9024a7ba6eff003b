package net.calrora.client.views.mainview;
import java.io.IOException;
import java.util.ResourceBundle;
import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.splitpane.MySplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.calls.videocall.videoscreen.VideoPaneController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.menu.TabMenuController;
import net.calrora.client.views.tabs.numpad.flow.TabNumpadController;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController,
        ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions,
        ICallLineState, ILoadCustomPage, IRingtoneMuteState {

    public HBox fx_hbTitle;
    /**
     * The sessions tab (3) is the initial tab.
     */
    private int currentTab = 3;
    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabMenuController tabTabMenuController;
    private TabSpeedDialController tabSpeedDialController;
    private ChatPaneWithFlowListController chatPaneController;
    private VideoPaneController videoPaneController;
    private AnchorPane hbChatList;
    private HBox hbCallList;
    private MySplitPaneDividerSlider myChatVideoSplitPaneSlider;
    private VBox menuPane;
    public static boolean isWithSpeedCall = true;
    private ImageButton fx_imgTabNumpad;
    private TabNumpadController tabNumpadController;
    private int lastViewedTab;
    private Pane selectedLine;
    @FXML
    public StackPane fx_hbTabMenu;
    @FXML
    public StackPane fx_hbTabSpeedDial;
    @FXML
    public StackPane fx_hbTabContact;
    @FXML
    public StackPane fx_hbTabSession;
    @FXML
    public StackPane fx_hbTabCall;
    @FXML
    public StackPane fx_hbTabContact_NA;
    @FXML
    public ImageButton fx_imgTabSpeedDial;
    private ResourceBundle resources;
    @FXML
    public HBox fx_spSearch;
    public SplitPane fx_ChatSplit;
    public SplitPane fx_ChatWithProfileSplit;
    @FXML
    public StackPane fx_spProfileListTab;
    @FXML
    public Pane fx_RootPane;
    public HBox fx_ProfilesView;
    @FXML
    public AnchorPane fx_vbLists;
    @FXML
    public ImageButton fx_imgTabMenu;
    @FXML
    public ImageButton fx_imgTabContact;
    @FXML
    public ImageButton fx_imgTabSession;
    @FXML
    public ImageButton fx_imgTabCall;
    @FXML
    public ImageButton fx_imgTabContact_NA;
    @FXML
    public Label fx_lbTitle;
    @FXML
    public TextField fx_tfSearch;
    @FXML
    public HBox fx_hbChatPane;
    public VBox fx_vbTabsTitle;

    private void openChatSession(SessionInfo sessionInfo, int openMode, boolean isMoveOnTop) {
        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession start");

        if (!fx_hbChatPane.getChildren().contains(fx_ChatWithProfileSplit)) {
            fx_hbChatPane.getChildren().add(fx_ChatWithProfileSplit);
            fx_ChatWithProfileSplit.prefWidthProperty().bind(fx_hbChatPane.widthProperty());
        }

        // hbCallList serves as the marker for both lists, so they are added together once, call
        // list first, and only after both exist.
        if (hbChatList != null && hbCallList != null && (!fx_ChatSplit.getItems().contains(hbCallList))) {
            fx_ChatSplit.getItems().addAll(hbCallList, hbChatList);
        }

        // If opening the chat throws, sendRead is skipped, but the rest of the method still runs.
        try {
            chatPaneController.openNewChat(sessionInfo);
            sendRead();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null line makes openVideoPane fall back to the active audio line.
        openVideoPane(null);

        if (!fx_ChatSplit.isVisible()) {
            fx_ChatSplit.setVisible(true);
        }

        if (!fx_hbChatPane.isVisible()) {
            fx_hbChatPane.setVisible(true);
        }

        if (videoPaneController != null) {
            videoPaneController.setSessionInfo(sessionInfo);
        }

        if (isMoveOnTop) {
            viewToFront();
        }

        // The panel choice runs 200 ms later on the GUI thread, after the chat, video and
        // visibility changes above have been applied, so the width check reads the pane in its new
        // state.
        TimerExecutor.getInstance().setMyAction(() -> {

            if (openMode == Constants.OPEN_SESSION_WITH_PROFILE_EDITOR) {
                // This mode requires the session's first party to be a ContactInfo; any other type
                // fails the cast.
                createProfileEditor((ContactInfo) sessionInfo.getParties().get(0));
            } else if (openMode == Constants.OPEN_SESSION_WITH_CALL_HISTORY) {
                openCallHistory(sessionInfo);
            } else if (openMode == Constants.OPEN_SESSION_WITH_ACTIVITY) {
                openCallActivity(sessionInfo);
            } else if (fx_ProfilesView.getChildren().isEmpty()) {
                if (chatPaneController != null && chatPaneController.getChatPaneWidth() >= 815d) {
                    openProfile(sessionInfo);
                } else {
                    closeProfileView();
                }
            } else {
                openProfile(sessionInfo);
            }
            removeWebView();
            switchCallNotificationVisibility();
        }).startWithDelayInGUIThread(200);

        ClientSingleton.toLog(getClass().getSimpleName(), "openChatSession done ClientSingleton.getInstance().isFocused() " + ClientSingleton.getInstance().isFocused());
    }

    /**
     * The divider moves to its end position only when the line has a session, own video is enabled
     * for it, and that session is the one shown in the chat. Every other case resets it to the
     * start. Nothing happens before both controllers exist.
     */
    private void openVideoPane(LineInfo lineInfo) {
        if (chatPaneController == null || myChatVideoSplitPaneSlider == null) {
            return;
        }

        if (lineInfo == null) {
            lineInfo = AudioCaller.getActiveLine();
        }

        if (lineInfo != null) {
            SessionInfo sessionInfo1 = ClientSingleton.getInstance().getSessionInfo(lineInfo);
            if (sessionInfo1 != null) {
                if (ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo)) {
                    if (chatPaneController.equalsCurrentSessionInfo(sessionInfo1)) {
                        // Only the move to the end is deferred with runLater; moves to the start
                        // happen at once.
                        ClientSingleton.getInstance().runLater(() -> {
                            myChatVideoSplitPaneSlider.moveDividerToEndPosition();
                        });

                    } else {
                        myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                    }
                } else {
                    myChatVideoSplitPaneSlider.moveDividerToStartPosition();
                }
            } else {
                myChatVideoSplitPaneSlider.moveDividerToStartPosition();
            }
        } else {
            myChatVideoSplitPaneSlider.moveDividerToStartPosition();
        }
    }

    private void addMenu() {
        if (tabTabMenuController == null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/profiles/userprofile.fxml"));
            loader.setResources(resources);
            try {
                menuPane = loader.load();
                tabTabMenuController = loader.getController();
                menuPane.prefHeightProperty().bind(fx_RootPane.prefHeightProperty());
                // Binding again replaces the binding on the line above, so the menu height follows
                // the root pane's actual height.
                menuPane.prefHeightProperty().bind(fx_RootPane.heightProperty());
            } catch (IOException e) {
                e.printStackTrace();
            }
            tabTabMenuController.setILoadCustomPage(this);
        }
        setClientStateInMenuTab();

        // The menu is attached only while the holder has its single base child. Opacity is
        // restored because addPaneToLists may have faded the menu to 0.
        if (fx_spProfileListTab.getChildren().size() == 1) {
            if (menuPane.getOpacity() == 0d) {
                menuPane.setOpacity(1);
            }
            addPaneToLists(menuPane);
        }
    }

    /**
     * This replaces whatever fx_vbLists shows with the given pane, anchored on all four sides. If
     * the menu was stacked on the profile list holder, it is faded out and removed first.
     */
    private void addPaneToLists(Pane pane) {
        if (fx_spProfileListTab.getChildren().size() > 1) {
            FadeTransition ft = new FadeTransition(Duration.millis(100), menuPane);
            ft.setFromValue(1.0);
            ft.setToValue(0.0);
            ft.play();
            fx_spProfileListTab.getChildren().remove(menuPane);
        }
        fx_vbLists.getChildren().clear();
        fx_vbLists.getChildren().add(pane);
        AnchorPane.setLeftAnchor(pane, 0d);
        AnchorPane.setTopAnchor(pane, 0d);
        AnchorPane.setRightAnchor(pane, 0d);
        AnchorPane.setBottomAnchor(pane, 0d);

        // Only the speed dial pane fades in, and only when it is not fully opaque.
        if (pane.getOpacity() != 1 && pane instanceof TabSpeedDialController) {
            FadeTransition ft = new FadeTransition(Duration.millis(500), pane);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }

    }

    /**
     * The tab controllers are created on first use and reused after that. Each visit refreshes the
     * content before it is shown.
     */
    private void addCallsList() {
        if (tabCallsController == null) {
            tabCallsController = new TabCallsController(this);
        }
        tabCallsController.switchToCallsTab();
        addPaneToLists(tabCallsController);
    }

    private void addSessionsList() {
        if (tabSessionsController == null) {
            tabSessionsController = new TabSessionsController(this);
        }
        tabSessionsController.updateList();
        addPaneToLists(tabSessionsController);
    }

    private void addAutorizedContactsList() {
        if (tabAutorizedContactsController == null) {
            tabAutorizedContactsController = new TabContactsController(this, 1);
        }
        tabAutorizedContactsController.setContactsList();
        addPaneToLists(tabAutorizedContactsController);

    }

    private void addNotAutorizedContactsList() {
        if (tabNotAutorizedContactsController == null) {
            tabNotAutorizedContactsController = new TabContactsController(this, 2);
        }
        tabNotAutorizedContactsController.setContactsList();
        addPaneToLists(tabNotAutorizedContactsController);

    }

    private void addSpeedDialList() {
        if (tabSpeedDialController == null) {
            tabSpeedDialController = new TabSpeedDialController();
        }
        tabSpeedDialController.refreshList();
        addPaneToLists(tabSpeedDialController);
    }

    private void addNumpadList() {
        if (tabNumpadController == null) {
            tabNumpadController = new TabNumpadController(this);
        }
        addPaneToLists(tabNumpadController);
        // Focus is requested after the pane is attached.
        tabNumpadController.setFocus();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Tab indices are 0 menu, 1 authorised contacts, 2 other contacts, 3 sessions, 4 calls, 5
     * speed dial and 6 numpad. Any other value clears the title and shows no list.
     */
    public void initImagesAndCreateMenu(int currentTab) {
        // The selection marker is detached from the tab holders before it is attached to the new
        // tab's holder.
        fx_hbTabContact.getChildren().remove(selectedLine);
        fx_hbTabContact_NA.getChildren().remove(selectedLine);
        fx_hbTabSession.getChildren().remove(selectedLine);
        fx_hbTabCall.getChildren().remove(selectedLine);
        fx_hbTabSpeedDial.getChildren().remove(selectedLine);

        TabBaseView tabBaseView = getTabBaseView();

        if (tabBaseView != null) {

            // this.currentTab still holds the previous tab here, so this check must run before the
            // assignment below. A pending search is cleared with a refresh. Without one, the old
            // tab is disposed only on a real tab change.
            if (!fx_tfSearch.getText().isEmpty()) {
                tabBaseView.updateList();
                fx_tfSearch.setText("");
            } else {
                if (this.currentTab != currentTab) {
                    tabBaseView.disposeTab();
                }
            }

        }

        this.currentTab = currentTab;

        removeWebView();

        Pane currentParent = null;

        switch (currentTab) {
            case 0:
                currentParent = fx_hbTabMenu;
                addMenu();
                break;

            case 1:
                fx_lbTitle.setText(resources.getString("contacts_users"));
                currentParent = fx_hbTabContact;
                addAutorizedContactsList();

                break;

            case 2:
                fx_lbTitle.setText(resources.getString("tab_contacts"));
                currentParent = fx_hbTabContact_NA;
                addNotAutorizedContactsList();
                break;

            case 3:
                fx_lbTitle.setText(resources.getString("tab_sessions"));
                currentParent = fx_hbTabSession;
                addSessionsList();
                break;

            case 4:
                fx_lbTitle.setText(resources.getString("tab_calls"));
                currentParent = fx_hbTabCall;
                addCallsList();
                break;

            case 5:
                fx_lbTitle.setText(resources.getString("tab_speed_dial"));
                currentParent = fx_hbTabSpeedDial;
                addSpeedDialList();
                break;

            case 6:
                fx_lbTitle.setText(resources.getString("tab_numpad_dial"));
                addNumpadList();
                break;

            default:
                fx_lbTitle.setText("");
                break;
        }

        // Leaving the calls tab or the tab-2 contacts tab drops its multi-selection mode.
        if (currentTab != 4 && tabCallsController != null) {
            tabCallsController.removeMultiSelectionMode();
        }

        if (currentTab != 2 && tabNotAutorizedContactsController != null) {
            tabNotAutorizedContactsController.removeMultiSelectionMode();
        }

        // The menu tab hides both title and search. The numpad shows the title but no search and
        // no selection marker, since currentParent stays null. All other tabs show both, with the
        // title kept at index 0 above the search.
        if (currentTab == 0) {
            fx_vbTabsTitle.getChildren().remove(fx_hbTitle);
            fx_vbTabsTitle.getChildren().remove(fx_spSearch);
            addPaneToParent(currentParent, selectedLine);
        } else {
            if (!fx_vbTabsTitle.getChildren().contains(fx_hbTitle)) {
                fx_vbTabsTitle.getChildren().add(0, fx_hbTitle);
            }

            if (currentTab != 6) {
                addPaneToParent(currentParent, selectedLine);
                if (!fx_vbTabsTitle.getChildren().contains(fx_spSearch)) {
                    fx_vbTabsTitle.getChildren().add(fx_spSearch);
                }
                if (tabNumpadController != null) {
                    // The numpad is disposed when switching to tabs 1–5 or an unknown index, but
                    // not when switching to the menu.
                    tabNumpadController.dispose();
                }
            } else {
                fx_vbTabsTitle.getChildren().remove(fx_spSearch);
                AudioCaller.getActiveLine();
                // addNumpadList above has already created the controller, so it is never null
                // here.
                tabNumpadController.setNumpadMode();

            }
        }

        fx_imgTabContact.setImagePath(currentTab == 1 ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png");
        fx_imgTabContact_NA.setImagePath(currentTab == 2 ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png");
        resizeImage(fx_imgTabContact_NA);
        fx_imgTabSession.setImagePath(currentTab == 3 ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png");
        fx_imgTabCall.setImagePath(currentTab == 4 ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png");
        resizeImage(fx_imgTabContact_NA);
        // The numpad icon is styled by selection first, then by theme.
        if (currentTab == 6) {
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.BUTTON_BACKGROUND_STYLE, fx_imgTabNumpad);
        } else if (Theme.getInstance().isDarkTheme()) {
            fx_imgTabNumpad.setImagePath("tab/numpad_white.png");
            Theme.getInstance().applyTo(Constants.SECOND_BASE_COLOR, fx_imgTabNumpad);
        } else {
            fx_imgTabNumpad.setImagePath("tab/numpad_dark.png");
            fx_imgTabNumpad.setBackgroundColor("white");

        }

        // The speed dial icon is updated only while isWithSpeedCall is set.
        if (isWithSpeedCall) {
            fx_imgTabSpeedDial.setImagePath(currentTab == 5 ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png");
        }

        // The menu icon shows the user's status, and only when a client connector is present.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            ContactInfo contactInfo = clientConnector.getUserInfo(false);
            String imagePath = getStateImage(contactInfo.getState());
            fx_imgTabMenu.setImagePath(imagePath);
        });

        // The chosen tab is stored under LAST_VISIBLE_TAB.
        ClientSingleton.getInstance().setProperty(Constants.LAST_VISIBLE_TAB, this.currentTab);
        ClientSingleton.toLog(getClass().getSimpleName(), "Current tab is " + currentTab);
    }

    private void resizeImage(ImageButton imagebutton) {

    }

    /**
     * When the menu tab is selected, the "_on" variant is used. States 3, 6, 7 and 8 share the
     * busy image. State 4 shows the phone image only with a connected SIP device. Unlisted states,
     * including 1, fall back to online.
     */
    private String getStateImage(int state) {
        String img;
        switch (state) {
            case 0:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_offline_on.png" : "tab/res_tabs_on/menu/menu_status_offline.png";
                break;
            case 2:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_away_on.png" : "tab/res_tabs_on/menu/menu_status_away.png";
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_busy_on.png" : "tab/res_tabs_on/menu/menu_status_busy.png";
                break;
            case 4:
                // Phone icon only while a SIP device is connected, otherwise "at the desk"
                if (ClientSingleton.getInstance().getConnectedSipDevice() != null && ClientSingleton.getInstance().isPhoneConnected()) {
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_phone_on.png" : "tab/res_tabs_on/menu/menu_status_phone.png";
                } else {
                    img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_atthedesk_on.png" : "tab/res_tabs_on/menu/menu_status_atthedesk.png";
                }
                break;
            case 5:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_dc_on.png" : "tab/res_tabs_on/menu/menu_status_dc.png";
                break;
            default:
                img = currentTab == 0 ? "tab/res_tabs_on/menu/menu_status_online_on.png" : "tab/res_tabs_on/menu/menu_status_online.png";
                break;
        }
        return img;
    }

    /**
     * This toggles the numpad and returns to the tab shown before it. If tab 6 was entered another
     * way, lastViewedTab keeps its earlier value, which is 0 (the menu) at first.
     */
    public void switchNumpad() {
        if (currentTab != 6) {
            lastViewedTab = currentTab;
            initImagesAndCreateMenu(6);
        } else {
            initImagesAndCreateMenu(lastViewedTab);
        }
    }

}
