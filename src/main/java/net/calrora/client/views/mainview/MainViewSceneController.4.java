package net.calrora.client.views.mainview;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.splitpane.ISplitPaneDividerSlider;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.calls.chatline.ICallLineState;
import net.calrora.client.views.calls.videocall.videoscreen.IVCScreenController;
import net.calrora.client.views.chat.ChatPaneWithFlowListController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;
import net.calrora.client.views.notification.Notification;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.TabCallsController;
import net.calrora.client.views.tabs.contacts.flow.TabContactsController;
import net.calrora.client.views.tabs.menu.ILoadCustomPage;
import net.calrora.client.views.tabs.sessions.flow.TabSessionsController;
import net.calrora.client.views.tabs.speeddial.flow.TabSpeedDialController;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MainViewSceneController implements Initializable, IGUIObservable, IVCScreenController, ISplitPaneDividerSlider, IOnCloseViewer, INewMessagesNotification, InvalidationListener, ISpeedDialTabActions, ICallLineState,ILoadCustomPage, IRingtoneMuteState{

    /**
     * Tab numbers used throughout: 1 authorized contacts, 2 not-authorized contacts, 3 sessions, 4
     * calls, 5 speed dial. The view starts on sessions.
     */
    private int currentTab = 3;//init tab number

    @Override
    public Optional<String> getInputTextFromSearch(){

        // Null and empty text both give Optional.empty(), so callers see no search.
        String inputText=fx_tfSearch.getText();
        if(inputText == null || inputText.isEmpty())
            return Optional.empty();
        return Optional.of(inputText);
    }

    private TabContactsController tabAutorizedContactsController;
    private TabContactsController tabNotAutorizedContactsController;
    private TabSessionsController tabSessionsController;
    private TabCallsController tabCallsController;
    private TabSpeedDialController tabSpeedDialController;
    private ChatPaneWithFlowListController chatPaneController;
    /**
     * Static, so it is shared by every instance. It is read when the tab buttons and icons are set
     * up, so later changes neither add nor remove the speed-dial handler.
     */
    public static boolean isWithSpeedCall=true;
    /**
     * Starts at -1. CONTACT_ADDED stops early only when it is 1.
     */
    private final SimpleIntegerProperty currentViewMode = new SimpleIntegerProperty(-1);
    private ImageButton fx_imgTabNumpad;
    @FXML
    public GridPane fx_gpTabsPane;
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
    @FXML
    public VBox fx_viewTabMenu;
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
    public ImageView fx_ivSearch;
    @FXML
    public ImageView fx_ivSearchPhone;
    @FXML
    public MenuImageButton fx_ivCreateMenu;
    @FXML
    public TextField fx_tfSearch;
    public void initTabButtons() {
        fx_imgTabNumpad.addMouseEventHandler(event -> {
        });
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabNumpad);
        fx_imgTabMenu.addMouseEventHandler(event -> {

            ClientSingleton.getInstance().createDefaultMenuView();
        });
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabMenu);
        if (ClientSingleton.getInstance().canSeeUsers()) {
            fx_imgTabContact.addMouseEventHandler(event -> {
                    // From tab 1 nothing happens, from tab 2 it goes to tab 3, and from any other
                    // tab to 2.
                    switch (currentTab) {
                        case 1:
                            return;
                        case 2:
                            initImagesAndCreateMenu(3);
                            return;
                        default:
                            initImagesAndCreateMenu(2);
                            return;
                    }
            });
            ClientSingleton.getInstance().setMouseCursor(fx_imgTabContact);
        }else{
            //hide contact tabs
            fx_gpTabsPane.getChildren().removeIf(node ->  GridPane.getRowIndex(node)==1);
            GridPane.setRowIndex(fx_hbTabSession,1);
            GridPane.setRowIndex(fx_hbTabCall,2);
            GridPane.setRowIndex(fx_hbTabContact_NA,3);
            // Lays out the menu right away so the new row indices take effect.
            fx_viewTabMenu.layout();
        }
      fx_imgTabContact_NA.addMouseEventHandler(event -> {
                            // From tab 2 nothing happens, from tab 1 it goes to tab 3, and from
                            // any other tab to 1.
                            switch (currentTab) {
                                case 2:
                                    return;
                                case 1:
                                    initImagesAndCreateMenu(3);
                                    return;
                                default:
                                    initImagesAndCreateMenu(1);
                                    return;
                            }
       });
       ClientSingleton.getInstance().setMouseCursor(fx_imgTabContact_NA);
       fx_imgTabSession.addMouseEventHandler(event -> {

                    // Leaving tab 2, or tab 1 when users are visible, closes the group pane first.
                    // From tab 1 that case goes to tab 2, otherwise to tab 3.
                    switch (currentTab) {
                        case 3:
                            return;
                        case 1:
                            if(ClientSingleton.getInstance().canSeeUsers()) {
                                chatPaneController.closeGroupPane();
                                initImagesAndCreateMenu(2);
                            }else
                                initImagesAndCreateMenu(3);
                            return;
                        case 2:
                            chatPaneController.closeGroupPane();
                            initImagesAndCreateMenu(3);
                            return;
                        default:
                            initImagesAndCreateMenu(3);
                            return;
                    }
        });
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabSession);
        fx_imgTabCall.addMouseEventHandler(event -> {

                    // Leaving tab 1 closes the group pane before switching to calls.
                    switch (currentTab) {
                        case 4:
                            return;
                        case 1:
                            chatPaneController.closeGroupPane();
                            initImagesAndCreateMenu(4);
                            return;
                        default:
                            initImagesAndCreateMenu(4);
                            return;
                    }

        });
        // The speed-dial handler exists only if isWithSpeedCall is true when this runs.
        if (isWithSpeedCall) {
            ClientSingleton.getInstance().setMouseCursor(fx_imgTabSpeedDial);
            fx_imgTabSpeedDial.addMouseEventHandler(event -> {
                switch (currentTab) {
                    case 5:
                        return;
                    case 1:
                        chatPaneController.closeGroupPane();
                        initImagesAndCreateMenu(5);
                        return;
                    default:
                        initImagesAndCreateMenu(5);
                        return;
                }
            });
        }
        ClientSingleton.getInstance().setMouseCursor(fx_imgTabCall);
    }

    /**
     * Shows the "on" icon only for currentTab and "off" for all others. It then sets the menu
     * status icon and fills the create menu.
     */
    private void initImagesAndCreateMenu() {
        String imageName = (currentTab == 1) ? "tab/res_tabs_on/tab_contacts_on.png" : "tab/default_tabs_off/tab_contacts_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact, imageName);
        imageName = (currentTab == 2) ? "tab/res_tabs_on/tab_contacts_tel_on.png" : "tab/default_tabs_off/tab_contacts_tel_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabContact_NA, imageName);
        fx_imgTabContact_NA.setFixImageWidth(20);
        fx_imgTabContact_NA.setFixImageHeight(20);
        imageName = (currentTab == 3) ? "tab/res_tabs_on/tab_sessions_on.png" : "tab/default_tabs_off/tab_sessions_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabSession, imageName);
        imageName = (currentTab == 4) ? "tab/res_tabs_on/tab_phone_on.png" : "tab/default_tabs_off/tab_phone_off.png";
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabCall, imageName);
        resizeImage(fx_imgTabCall);
            if (isWithSpeedCall) {
                imageName = (currentTab == 5) ? "tab/res_tabs_on/tab_speeddial_on.png" : "tab/default_tabs_off/tab_speeddial_off.png";
                ClientSingleton.getInstance().setImageToImageView(fx_imgTabSpeedDial, imageName);
            }

        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        // Falls back to the offline status icon when there is no connector or no user info.
        imageName = "tab/res_tabs_on/menu_status_offline.png";
        if(clientConnector.isPresent()){
            ContactInfo contactInfo = clientConnector.get().getUserInfo(false);
            if(contactInfo != null) {
                imageName=getStateImage(contactInfo.getState());
            }
        }
        ClientSingleton.getInstance().setImageToImageView(fx_imgTabMenu, imageName);
        ClientSingleton.toLog(getClass().getSimpleName(), "setTabImages done");
        if (ClientSingleton.getInstance().getClientConnector().get().canSeeUsers()) {
            fx_ivCreateMenu.addMenuItem(resources.getString("group_create_group"), event -> {
                ClientSingleton.getInstance().createUsersForGroup(List.of(), false);
            });
        }
        fx_ivCreateMenu.addMenuItem(resources.getString("create_contact"), event -> {
            // Cleared so the contact menu opens without server data from an earlier use.
            ClientSingleton.getInstance().setContactServerData(null);
            ClientSingleton.getInstance().createContactMenu("");
        });
        // Chat creation is offered when the message pane is enabled or SMS trunks exist.
        if (WhiteLabels.isMessagePaneEnabled() || ClientSingleton.getInstance().hasSMSTrunks())
            fx_ivCreateMenu.addMenuItem(resources.getString("chat_create"), event -> {
                ClientSingleton.getInstance().createUsersForChat(List.of(), false);
            });
        if (isWithSpeedCall)
            fx_ivCreateMenu.addMenuItem(resources.getString("speed_call_list"), event -> {
                ClientSingleton.getInstance().createCSListMenu(null);
            });
        imageName = "search/plus_button.png";
        ClientSingleton.getInstance().setImageToImageView(fx_ivCreateMenu, imageName);
    }


    private void initSearch(){

        ClientSingleton.getInstance().setImageToImageView(fx_ivSearch, "search/searchbar_search.png");
        ClientSingleton.getInstance().setImageToImageView(fx_ivSearchPhone, "search/searchbar_phone.png");
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearch);
        ClientSingleton.getInstance().setMouseCursor(fx_ivSearchPhone);

        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED,event -> {
            ClientSingleton.getInstance().createSearchMenu("",false);
        });
        fx_ivSearchPhone.addEventHandler(MouseEvent.MOUSE_CLICKED,event -> {

            makeCallFromSearch();
        });
        fx_tfSearch.setPromptText(resources.getString("search_or_call"));
        fx_tfSearch.addEventHandler(KeyEvent.KEY_PRESSED,event -> {
            KeyCode keyCode = event.getCode();
            if(keyCode==KeyCode.ENTER){

                // Enter does nothing when no tab view applies, as on tab 5. Otherwise it clears
                // the selection only for non-empty text and always empties the field.
                TabBaseView tabBaseView = getTabBaseView();
                if(tabBaseView==null)
                    return;

                String search = fx_tfSearch.getText();
                if (search != null && !search.isEmpty()) {
                    tabBaseView.clearSelection();
                }
                fx_tfSearch.setText("");
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
            }

        });
        // show the call button only while the search field has text
        fx_tfSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            // Adds the call button only on the empty-to-non-empty transition. JavaFX throws when a
            // node already in the children list is added again, so typing more characters must not
            // add it twice.
            if(newValue==null || newValue.isEmpty()){
                fx_spSearch.getChildren().remove(fx_ivSearchPhone);
            }else
            if(oldValue==null || oldValue.isEmpty()){
                fx_spSearch.getChildren().add(fx_ivSearchPhone);
            }
        });

        PublishSubject<String> inputedText = PublishSubject.create();

        // Every text change enters here. debounce emits only after 200 ms without a change, so
        // typing "abc" quickly runs one search. switchMap drops the results of a search still
        // running when a newer one starts. The query reads the field again through
        // getInputTextFromSearch instead of using the emitted value.
        inputedText
                .observeOn(UpdateLists.scheduler)
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(inputText -> {

                    TabBaseView tabBaseView = getTabBaseView();
                    if(tabBaseView==null)
                        return Observable.just(List.of());
                    return tabBaseView.isTypeMatch(getInputTextFromSearch());
                })
                .observeOn(JavaFxScheduler.platform())
                .doOnError(throwable -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "initSearch doOnError" + throwable.getMessage());
                    throwable.printStackTrace();
                })
                .subscribe((Consumer<List>) list -> {
                    // The tab is looked up again because it may have changed while the search ran.
                    // Results go to the tab showing when they arrive and are dropped on tab 5.
                    TabBaseView tabBaseView = getTabBaseView();
                    if(tabBaseView!=null && list!=null)
                        tabBaseView.filteredResults(list);
                });
        JavaFxObservable.valuesOf(fx_tfSearch.textProperty()).subscribe(inputedText);
    }

    private void makeCallFromSearch(){
        String number=fx_tfSearch.getText();
        // A holder, because the lambda cannot assign a local. It stays false when there is no tab
        // view or nothing matches, and then the raw text is dialled as a number.
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        TabBaseView tabBaseView = getTabBaseView();
        if(tabBaseView!=null) {
             // Any item that is not a ContactInfo is cast to SessionInfo, so getItemObject must
             // return only those two types.
             tabBaseView.getItemObject(number).ifPresent(o -> {
                 if (o instanceof ContactInfo) {
                     AudioCaller.makeCall((ContactInfo) o);
                 }else{
                     AudioCaller.makeCall((SessionInfo) o , false);
                 }
                 atomicBoolean.set(true);
             });
        }
        if(!atomicBoolean.get()){
            AudioCaller.makeCall(number);
        }
        // The field is always emptied after a call, matched or not, and the call button is removed
        // with it.
        fx_tfSearch.setText("");
        fx_spSearch.getChildren().remove(fx_ivSearchPhone);
    }
    /**
     * Returns null on tab 5 and for any unknown number, so callers must check.
     */
    private TabBaseView getTabBaseView(){
        TabBaseView tabBaseView = null;
        switch (currentTab){
            case 1:
                tabBaseView  = tabAutorizedContactsController;
                break;
            case 2:
                tabBaseView = tabNotAutorizedContactsController;
                break;
            case 3:
                tabBaseView = tabSessionsController;
                break;
            case 4:
                tabBaseView = tabCallsController;
                break;
            default:
                break;
        }
        return tabBaseView;
    }
    /**
     * Tab 5 refreshes with refreshList instead of updateList. Null controllers are skipped.
     */
    private void refreshLists(){

        switch (currentTab){
            case 1:
                if(tabAutorizedContactsController!=null)
                    tabAutorizedContactsController.updateList();
                break;
            case 2:
                if(tabNotAutorizedContactsController!=null)
                    tabNotAutorizedContactsController.updateList();
                break;
            case 3:
                if(tabSessionsController!=null)
                    tabSessionsController.updateList();
                break;
            case 4:
                if(tabCallsController!=null)
                    tabCallsController.updateList();
                break;
            case 5:
                if(tabSpeedDialController!=null)
                   tabSpeedDialController.refreshList();
                break;
            default:
                break;
        }
    }


    @Override//IGUIObservable
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        ClientSingleton.toLog(getClass().getSimpleName(), "action=" + action + " data=" + data+" lastAction="+ClientSingleton.getInstance().getLastAction());
        SessionInfo sessionInfo = null;
        if (data != null) {
            sessionInfo = (SessionInfo) data.get("sessionInfo");
            if (sessionInfo != null && needNotification(sessionInfo))
                checkNewMessages();
        }
        if (action.equals("Load_Updates")) {
            // Services are closed before the updates are loaded. Any failure, including a null
            // data map, is only printed.
            addLoadingPane("Loading updates ....");
            ClientSingleton.getInstance().closeServices();
            try {
                List<String> updates = (List<String>) data.get("updates");
                File targetDir = (File) data.get("targetDir");
                String startExeName = (String) data.get("startExeName");
                ClientSingleton.getInstance().getClientConnector().get().loadUpdates(updates, targetDir, startExeName,"v2");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("ON_EXIT")) {
            UserClient.exitRingotel(true);
        } else if (action.equals(IntentConstants.SESSION_CREATED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            ClientSingleton.toLog(getClass().getSimpleName(), "SESSION_CREATED "+lastAction);
            // Acts only when the recorded last action is SESSION_CREATED or SESSION_CREATED_CALL.
            // Clearing it to "" means a second SESSION_CREATED without a new last action does
            // nothing.
            if(IntentConstants.SESSION_CREATED.equals(lastAction) || IntentConstants.SESSION_CREATED_CALL.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                if (sessionInfo != null) {
                    if(chatPaneController!=null) {
                        // sessionInfo is reassigned earlier in this method, so it is not
                        // effectively final and the lambda needs this copy.
                        SessionInfo session = sessionInfo;
                        ClientSingleton.getInstance().runLater(()-> {
                            try {
                                chatPaneController.openChat(session);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    // A session created for a call opens on the calls tab (4), otherwise on
                    // sessions (3). If that tab is already showing, its list is refreshed instead
                    // of switching.
                    AtomicInteger tab = new AtomicInteger(IntentConstants.SESSION_CREATED_CALL.equals(lastAction) ? 4 : 3);
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(()-> {
                             if (currentTab != tab.get())
                                 initImagesAndCreateMenu(tab.get());
                             else{

                                 TabBaseView tabBaseView = getTabBaseView();
                                 if(tabBaseView!=null && (currentTab==3 || currentTab==4))
                                 tabBaseView.updateList();
                             }
                             // Selecting the new session cell is deferred 200 ms, after the tab
                             // switch or list refresh queued above.
                             TimerExecutor.getInstance().setMyAction(() -> setSelectedSessionCell(true, si, Constants.OPEN_SESSION_WITH_PROFILE)).startWithDelay(200);
                    });
                }
            }
        }else if (action.equals(IntentConstants.SESSION_REMOVED)) {
            sessionRemoved();
        }else if (action.equals(IntentConstants.CONTACT_ADDED)) {
            String lastAction = ClientSingleton.getInstance().getLastAction();
            if(IntentConstants.CONTACT_ADDED.equals(lastAction)) {
                ClientSingleton.getInstance().setLastAction("");
                // In view mode 1 nothing else happens, and the last action is already cleared.
                if (currentViewMode.get() == 1) {
                    return;
                }
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                // Reuses an existing session for the contact, else asks the connector for one. If
                // both fail, only the loading pane is removed.
                sessionInfo = ClientSingleton.getInstance().getSessionInfo(contactInfo, true);
                if (sessionInfo == null) {
                    try {
                        sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSession(List.of(contactInfo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sessionInfo != null) {
                    SessionInfo si = sessionInfo;
                    ClientSingleton.getInstance().runLater(() -> {
                        // A session without an id clears the selection instead of being selected.
                        if(si.getSessionId()==null){
                            clearSelection();
                        }else{
                            setSelectedItemId(si);
                        }
                        // Switches to tab 2 unless it is already showing. On tab 2 the list is
                        // updated in place.
                        int tab = currentTab==2? -1 : 2;
                        openChatSession(si, true);
                        if(tab!=-1 && tab!=currentTab)
                            initImagesAndCreateMenu(tab);
                        else
                            tabNotAutorizedContactsController.updateList();
                        removeLoadingPane();
                    });
                } else
                    removeLoadingPane();
            }
        } else if (action.equals(IntentConstants.CONTACT_REMOVED)) {
            // The removal is applied to the list only on tab 2 with a contactInfo entry. Every
            // other case just clears the selection.
            if(currentTab==2) {
                if (data != null && data.containsKey("contactInfo")) {
                    ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                    ClientSingleton.getInstance().runLater(()-> {
                        setSelectedItemId("");
                        csAction();
                        tabNotAutorizedContactsController.contactInfoRemoved(contactInfo);
                    });
                } else
                    clearSelection();
            }else
                clearSelection();
        } else {
            // All other actions go to onAction on the FX thread.
            ClientSingleton.getInstance().runLater(()-> onAction(action, data));
        }
    }

    /**
     * Needs a connector with a SIP device. The old notification is closed first so only one shows.
     * The third argument is false only for "assistant_state_dialing". assistant_state must not be
     * null.
     */
    private void assistantStateChanged(String assistant_state) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            String assistantSipDevice = clientConnector.getSIPDevice();
            if (assistantSipDevice != null) {
                Notification.getInstance(this).closeNotification();
                Notification.getInstance(this).addNotification(assistantSipDevice, ClientSingleton.getInstance().getString(assistant_state), !assistant_state.equals("assistant_state_dialing"), "activity/activity_outgoingcall_icon@2x.png");
            }
        });
    }

    /**
     * Prefers the cell's session and falls back to its contact when the cell has none.
     */
    @Override
    public void openSession(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE);
        }
    }
    @Override
    public void openSessionEditor(BaseCell baseCell) {
        if (baseCell.getSessionInfo() != null) {
            openSession(baseCell.getSessionInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        } else {
            openSession(baseCell.getContactInfo(), -1, Constants.OPEN_SESSION_WITH_PROFILE_EDITOR);
        }
    }
}
