/*
 * Acts as the application-wide hub that owns the CTI client connector and passes most UI and data
 * requests on to helpers. ImageUtil handles images, ClientUtil dialogs and formatting,
 * ResizeHelper window geometry, MainViewModel the main window, and ClientListenersModel observers
 * and line panes. getInstance creates the one instance lazily; initMainController and addObserver
 * must run first, because later calls dereference those models without checks. initClientConnector
 * schedules createClientConnector, which builds the connector, starts device helpers, seeds
 * properties and the terminal id, then registers. Contact and session lookups filter streams over
 * the connector's current collections.
 */
package net.calrora.client.connector;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Timed;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JEditorPane;

import net.calrora.client.annotations.Version;
import net.calrora.client.bluetooth.BluetoothController;
import net.calrora.client.click2dial.Click2Dial;
import net.calrora.client.click2dial.Kernel32NamedPipe;
import net.calrora.client.click2dial.KeyHook;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.stage.ResizeHelper;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.usb.UsbHidController;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.mainview.model.MainViewModel;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;
import net.calrora.client.views.speeddial.AddToSpeedDial;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.reactfx.value.Var;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.util.MyLogger;
import smile.util.ResourceStore;
import smile.util.Utils;

@Version
public class ClientSingleton extends ClientSingletonUtil {
    public static final String LOCATION_PREFIX = "https://www.google.com/maps/search/";

    /**
     * The single instance; it is only assigned inside getInstance while holding the class lock, so
     * concurrent first calls cannot create two.
     */
    private static ClientSingleton clientSingleton = null;
    private Kernel32NamedPipe kernel32NamedPipe;
    private UsbHidController usbHidController;
    private BluetoothController bluetoothController;

    /**
     * Stays null until setResourceBundle is called, so getString before that throws a
     * NullPointerException rather than returning a fallback text.
     */
    private ResourceBundle resourceBundle;
    /**
     * Null until createClientConnector runs. getClientConnector and the property helpers return
     * empty Optionals before then, but many other methods here dereference it directly and need it
     * to be set.
     */
    private ClientConnector clientConnector;

    private boolean isWithSpellControl;
    private final String TAG = getClass().getSimpleName();
    private ClientListenersModel clientListenersModel;

    private final ImageUtil imageUtil;

    private String currentLanguage;
    private Font currentFont;
    private MainViewModel mainViewModel;
    private final ClientUtil clientUtil;
    private ContactInfo contactServerData;
    private ResizeHelper resizeHelper;
    private final Map<Text, String> mapLinksText = new HashMap<>();
    private MyContextMenu myContextMenu;

    private final List<String> openedPopupsList = new ArrayList<>();
    private final List<String> openedMenusList = new ArrayList<>();
    /**
     * Set by setChatWithTrunks, and true only when the connector reports more than one trunk.
     */
    private boolean isChatWithTrunks;
    /**
     * Starts true and is changed only by connection and signIn; isRegistered returns its negation.
     */
    private boolean notRegistered = true;
    private final SimpleStringProperty lastAction = new SimpleStringProperty();
    /**
     * Maps a service id to a pair of (time of the last fetch in milliseconds, contact list), and
     * the pair also carries the last fetch exception. It is not final because loadServiceContacts
     * replaces the whole map with the persisted copy.
     */
    private Map<String, MyPair<Long, List<ContactInfo>>> servicesContacts = new HashMap<>();
    /**
     * Per-line flag for the user's own video; isMyVideoEnabledFlag inserts false the first time a
     * line is queried.
     */
    private final Map<LineInfo, Boolean> lineInfoVideoMode = new HashMap<>();

    /**
     * Returns the stored fetch time in milliseconds, or 0 when the service has no entry, so an
     * unknown service reads as never fetched.
     */
    public long getLastServiceContastsRequest(String serviceId) { 
        if(servicesContacts.containsKey(serviceId)) { 
            MyPair<Long, List<ContactInfo>> pair = servicesContacts.get(serviceId);
            return pair.getFirst();
        }
        return 0;
    }

    /**
     * Only refreshes the timestamp of an existing entry; an unknown service id is left without an
     * entry.
     */
    public void setLastServiceContastsRequest(String serviceId) {
        if(servicesContacts.containsKey(serviceId)) {
            MyPair<Long, List<ContactInfo>> pair = servicesContacts.get(serviceId);
            pair.setFirst(System.currentTimeMillis());
        } 
    }

    /**
     * Returns the exception stored by the failure branch of getServiceContactsFromServer, or null
     * when the service has no entry or the last fetch succeeded.
     */
    public Exception getLastServiceContastsException(String serviceId) { 
        if(servicesContacts.containsKey(serviceId)) { 
            MyPair<Long, List<ContactInfo>> pair = servicesContacts.get(serviceId);
            return pair.getLastException();
        }
        return null;
    }

    /**
     * A new pair stamped with the current time replaces any previous one, so an exception recorded
     * on the old pair is no longer reachable through this map.
     */
    public void setServiceContacts(String serviceId, List<ContactInfo> list) { 
        servicesContacts.put(serviceId, new MyPair(System.currentTimeMillis(), list));
    }

    /**
     * Empty both when the service is unknown and when its pair holds a null list, which is what a
     * failed server fetch stores.
     */
    public Optional<List<ContactInfo>> getServiceContacts(String serviceId) { 
        List<ContactInfo> list = null;
        if(servicesContacts.containsKey(serviceId)) {
            MyPair<Long, List<ContactInfo>> pair = servicesContacts.get(serviceId);
            list = pair.getSecond();
        } 
        return Optional.ofNullable(list);
    }

    /**
     * The pair's list and exception are cleared before the entry is removed, so any other code
     * still holding the same pair object sees it emptied.
     */
    public void removeServiceContacts(String serviceId) {
        if(servicesContacts.containsKey(serviceId)) {
            MyPair<Long, List<ContactInfo>> pair = servicesContacts.get(serviceId);
            pair.setSecond(null);
            pair.setLastException(null);
            servicesContacts.remove(serviceId);
        } 
    }

    /**
     * Replaces the whole in-memory map with the copy persisted under the "ServiceContacts" key,
     * the same key getServiceContactsFromServer saves to. If loading throws, the current map is
     * kept; a null result becomes an empty map, so the lookup that follows never hits a null map.
     */
    public Optional<List<ContactInfo>> loadServiceContacts(String serviceId) {
        toLog(TAG, " loadServiceContacts ");
        try {
            servicesContacts = (Map) clientConnector.loadObject("ServiceContacts");

            toLog(TAG, "loadServiceContacts servicesContacts=" + servicesContacts);

        } catch (Exception e) {
            toLog(TAG, "Loading ServiceContacts - " + e);
        }

        if (servicesContacts == null) 
           servicesContacts = new HashMap<>();

        return getServiceContacts(serviceId);
    }

    /**
     * Fetches the list from the server, sorts it by ContactInfo's natural order, stamps it with
     * the current time and persists the whole map. On any exception a pair with a null list and
     * the exception is stored instead, so getServiceContacts then returns empty and
     * getLastServiceContastsException returns the error. The result is true only when the stored
     * pair has no exception.
     */
    public boolean getServiceContactsFromServer(String serviceid) {
        MyPair<Long, List<ContactInfo>> myPair = null;
        try {
            List<ContactInfo> contacts = clientConnector.getServiceContacts(serviceid);
            toLog(TAG, " saveServiceContacts contacts=" + contacts.size());
            if (contacts != null) {
                Collections.sort(contacts);
            }
             myPair = new MyPair<>(System.currentTimeMillis(), contacts);
            servicesContacts.put(serviceid, myPair);
            clientConnector.saveObject("ServiceContacts", servicesContacts);
            toLog(TAG, " saveServiceContacts done");
        } catch (Exception e) {
            toLog(TAG, "Saving ServiceContacts - " + e);
            myPair = new MyPair(System.currentTimeMillis(), null);
            myPair.setLastException(e);
        } 
        // On success this stores the same pair again. On failure it stores the error pair, which
        // also overwrites the successful pair put earlier if only the save step threw.
        servicesContacts.put(serviceid, myPair);
        return myPair != null && !myPair.hasLastException();
    }


    /**
     * initValues comes from the superclass and runs before the two helpers are created; both
     * helpers live for the whole life of the singleton.
     */
    private ClientSingleton() {
        initValues();
        imageUtil = new ImageUtil();
        clientUtil = new ClientUtil();
    }

    /**
     * Every call takes the class-level lock, not just the first.
     */
    public static ClientSingleton getInstance() { 
        synchronized (ClientSingleton.class) {
            if (clientSingleton == null) {
                clientSingleton = new ClientSingleton();
            }
            return clientSingleton;
        }
    }

    /**
     * Builds the key used to match contacts throughout this class: the user id if set, else the
     * plain id, else the object's hash code as text. A null contact gives the literal string
     * "null". Example: a contact with no user id and id "42" yields "42".
     */
    public String getUserID (ContactInfo contactInfo) {
        if (contactInfo == null) {
            return "null";
        }
        Optional<String> userId = Optional.ofNullable(contactInfo.getUserID());
        return userId.orElseGet(() -> contactInfo.getId() == null ? String.valueOf(contactInfo.hashCode()) : contactInfo.getId());
    }

    /**
     * Falls back to the hash code as text; getSessionInfo(String) also matches this hash form, so
     * such ids can be resolved back to the session.
     */
    public String getSessionId(SessionInfo sessionInfo) {
        Optional<String> userId = Optional.ofNullable(sessionInfo.getSessionId());
        return userId.orElseGet(() -> String.valueOf(sessionInfo.hashCode()));
    }

    public boolean isWithSpellControl() {
        return isWithSpellControl;
    }

    public MainViewModel getMainViewModel(){
        return mainViewModel;
    }
            

    /**
     * Must run before any method that uses mainViewModel, including createClientConnector, which
     * passes it to the listener model.
     */
    public void initMainController(Stage parentWindow) {
        mainViewModel = new MainViewModel(parentWindow);
    }

    public Stage getParentWindow() {
       return mainViewModel.getParentWindow();
    }

    /**
     * The state is read on the calling thread only for logging; all window changes run on the GUI
     * thread through runLater. Un-iconifying goes through setIconified and therefore needs
     * resizeHelper to exist.
     */
    public void showWindow() {
        toLog(this.getClass().getSimpleName(), "showDialer isShowing = " + mainViewModel.getParentWindow().isShowing()
                + " isIconified()" + mainViewModel.getParentWindow().isIconified());
        runLater(() -> {
            if (mainViewModel.getParentWindow().isIconified()) {
                ClientSingleton.getInstance().setIconified(false);
            }
            if (!mainViewModel.getParentWindow().isShowing()) {
                mainViewModel.getParentWindow().show();
            }
            mainViewModel.getParentWindow().toFront();
            mainViewModel.getParentWindow().requestFocus();
        });
    }

    public void setStatusBarIcon(int count) {
        mainViewModel.setStatusBarIcon(count);
    }

    /**
     * Uses the standard ResourceBundle lookup, so an unknown key throws MissingResourceException.
     */
    public String getString(String name) {
        return getResourceBundle().getString(name);
    }

    public Font getCurrentFont() {
        return currentFont;
    }

    public void setCurrentFont(Font currentFont) {
        this.currentFont = currentFont;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * True when the file is flagged as sound or its content name ends in .wav or .mp3 in any
     * letter case; for example "Rec.MP3" counts. The content string is read only when the flag is
     * false.
     */
    public boolean isSound(FileInfo fileInfo) {
        return fileInfo.isSound() || fileInfo.getContent().toLowerCase().endsWith(".wav") || fileInfo.getContent().toLowerCase().endsWith(".mp3");
    }

    /**
     * Synchronized on the singleton, so concurrent writers to the image cache are serialized.
     */
    public synchronized void putWritableImage(String messageInfo, Image writableImage) {
        imageUtil.putWritableImage(messageInfo, writableImage);
    }

    public void setBackground(Pane pane, String backgroundPath) {
        imageUtil.setBackground(pane, backgroundPath);
    }

    public void setBackgroundInCenter(Pane pane, String path) {
        imageUtil.setBackgroundInCenter(pane, path);
    }

    public void setBackgroundInCenter(Pane pane, String path, Color color) {
        imageUtil.setBackgroundInCenter(pane, path, color);
    }

    /**
     * Overload resolution picks this version for ImageButton, which takes the path directly; a
     * plain ImageView goes through ImageUtil's PNG loader instead.
     */
    public void setImageToImageView(ImageButton imageView, String imgPath) {
        imageView.setImagePath(imgPath);
    }

    public void setImageToImageView(ImageView imageView, String imgPath) {
        imageUtil.setPngImage(imageView, imgPath);
    }

    public Optional<Image> getImageFromResources(String imgName) {
        return Optional.ofNullable(imageUtil.getImageFromResourcesFile(imgName));
    }

    public Optional<Image> getEmojiImage(String imgName) {
        return Optional.ofNullable(imageUtil.getEmojiImage(imgName));
    }
    
    public boolean setAvatarImage(ImageView imageView, String id, File file, int width, int height, boolean withSave) {
        return imageUtil.setAvatarImage(imageView, id, file, width, height, withSave);
    }
    
    public boolean setAvatarImage(ImageView imageView, String id) {
        return setAvatarImage(imageView, id, -1, -1);
    }

    /**
     * Passes a null ImageView, so only the avatar data for the id is handled, without updating any
     * view.
     */
    public boolean setAvatarImage(String id, int width, int height) {
        return imageUtil.setAvatar(null, id, width, height);
    }

    public boolean setAvatarImage(ImageView imageView, String id, int width, int height) {
        return imageUtil.setAvatar(imageView, id, width, height);
    }

    public void removeAvatar(String id) {
        imageUtil.removeAvatar(id);
    }

    public boolean setPreloadAvatar(ImageView imageView, Object objectInfo, int width, boolean withSave) {
        return imageUtil.setPreloadAvatar(imageView, objectInfo, width, withSave);
    }

    public <T> Predicate<T> distinctByKey(Function <? super T, ?> keyExtractor) {
        return clientUtil.distinctByKey(keyExtractor);
    }

    public String getPath() {
        return imageUtil.getPath();
    }

    public void setArrowPngName(ImageView imageView, MessageInfo messageInfo) {
        clientUtil.setArrowImage(imageView, messageInfo);
    }

    /**
     * When there is no connector or the property is absent, the builder stays empty and the result
     * is false; only the exact value "channels" gives true.
     */
    public boolean isWithChannels() {
        StringBuilder app_name = new StringBuilder();
        getStringProperty("application_mode").ifPresent(app_name::append);
        return "channels".contentEquals(app_name);
    }

    public void setMouseCursor(Node node) {
        clientUtil.setMouseCursor(node);
    }

    public void removeMouseCursor(Node node) {
        clientUtil.removeMouseCursor(node);
    }

    public void changeWidth(Control pane, double width) {
        clientUtil.changeWidth(pane, width);
    }

    public void changeHeight(Pane pane, double height) {
        clientUtil.changeHeight(pane, height);
    }

    /**
     * Rounds down to a multiple of a day in milliseconds (86400000). Example: 172800001 gives
     * 172800000.
     */
    public long getDateInLong (long time) {
        return time - time % 86400000;
    }

    public String getDateMarker(String value) {
        return clientUtil.getDateMarker(value);
    }

    public String getDateWMonthString(long time) {
        return clientUtil.getDateWMonthString(time);
    }

    public String getTimeDuration(long duration) {
        return clientUtil.getTimeDuration(duration);
    }

    public String getDateTimeString(long time) {
        return clientUtil.getDateTimeString(time);
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color);
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color, int size) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color, size);
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color, int size, boolean isLink) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color, size, isLink);
    }

    public Map<String, Object> getLinkData(String messageId) {
        return clientUtil.getLinkData(messageId);
    }

    public void setLinkData(String messageId, Map<String, Object> map) {
        clientUtil.setLinkData(messageId, map);
    }

    public void removeLinkData(String messageId) {
        clientUtil.removeLinkData(messageId);
    }

    public void openWebBrowser(String url) {
        clientUtil.openWebBrowser(url);
    }


    public void openFile(File file) {
        clientUtil.openFile(file);
    }

    public void showAlert(String message, String buttonTitle, EventHandler<MouseEvent> mouseEventEventHandler) {
        clientUtil.showAlert(message, buttonTitle, mouseEventEventHandler, true);
    }

    /**
     * Unlike the other overload, this removes the main loading overlay before showing the message,
     * so it needs mainViewModel to be set.
     */
    public void showAlert(String message) {
        getInstance().removeLoadingPane();
        clientUtil.showAlert(message);
    }

    public Optional<String> showInputAlert(String header, String message, String inputText, String buttonTitle) {
        return clientUtil.showInputAlert(header, message, inputText, buttonTitle);
    }

    public void saveCallRecordFile(String fileName) {
        clientUtil.saveCallRecordFile(fileName);
    }

    public void createChat() {
        clientUtil.createChat();
    }

    /**
     * Entries of the "+" create menu and the menu tab button (see MainViewSceneController). A
     * given contact is preselected; the flag and the speed-dial argument come in as false and null
     * from the current callers and are not used.
     */
    public void createDefaultMenuView() {
        switchTab(0);
    }

    /**
     * An empty list opens a blank group editor; otherwise only the first contact seeds the editor.
     */
    public void createUsersForGroup(List<ContactInfo> contacts, boolean isAddToOpenedPopupList) {
        (contacts.isEmpty() ? new GroupCreatorEditor() : new GroupCreatorEditor(contacts.get(0))).show();
    }

    /**
     * An empty list falls back to createChat; otherwise observers of OPEN_SESSION receive the
     * first contact under the "contactInfo" key.
     */
    public void createUsersForChat(List<ContactInfo> contacts, boolean isAddToOpenedPopupList) {
        if (contacts.isEmpty()) {
            createChat();
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("contactInfo", contacts.get(0));
        doNotify(Constants.OPEN_SESSION, data);
    }

    /**
     * Data a server-side contact gives to the next createContactMenu; null clears it.
     */
    public void setContactServerData(ContactInfo contactServerData) {
        this.contactServerData = contactServerData;
    }

    /**
     * Contact data set through setContactServerData takes precedence over the given name, and its
     * string form is passed to the profile controller.
     */
    public void createContactMenu(String name) {
        new CreateContactProfileController(contactServerData != null ? contactServerData.toString() : name).show();
    }

    public void createCSListMenu(ContactInfo contactInfo) {
        new AddToSpeedDial();
    }

    /**
     * The search button of the main search bar opens the contact picker; the arguments come in
     * as "" and false and are not used.
     */
    public void createSearchMenu(String text, boolean isAddToOpenedPopupList) {
        createChat();
    }

    /**
     * The active line while any line is working, otherwise null.
     */
    public static LineInfo getCallInProgress() {
        return AudioCaller.getWorkingLinesCount() > 0 ? AudioCaller.getActiveLine() : null;
    }

    /**
     * Time of the last run in milliseconds; it starts at 0, so the first call always runs.
     */
    private long lastQuarterSecondAction;

    /**
     * Runs the action unless one ran less than 250 ms ago; used to throttle paging requests.
     */
    public synchronized void Execute_once_every_quarter_second(MyAction myAction) {
        // Example: after a run at 1000 ms, a call at 1200 ms is dropped and one at 1250 ms runs.
        // The action runs while the singleton's monitor is held, so it blocks other synchronized
        // methods here until it finishes.
        long now = System.currentTimeMillis();
        if (now - lastQuarterSecondAction < 250) return;
        lastQuarterSecondAction = now;
        myAction.execute();
    }

    public void shareMessage(MessageInfo messageInfo) {
        clientUtil.shareMessage(messageInfo);
    }

    public void addParticipantToSession(SessionInfo sessionInfo) {
        clientUtil.addParticipantToSession(sessionInfo);
    }

    /**
     * These overloads differ only in their defaults: no stage, no ICallPanesVisibility (null) and
     * not always-on-top unless given.
     */
    public void addParticipantToCall(LineInfo lineInfo, boolean isAddToOpenedPopupList) {
        addParticipantToCall(lineInfo, isAddToOpenedPopupList, false);
    }
    public void addParticipantToCall(LineInfo lineInfo, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        clientUtil.addParticipantToCall(lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    public void addParticipantToCall(Stage stage, LineInfo lineInfo, boolean isAddToOpenedPopupList,  boolean isAlwaysOnTop) {
        clientUtil.addParticipantToCall(stage, lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }
    public void addParticipantToCall(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList) {
        clientUtil.addParticipantToCall(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, false);
    }

    public void transferCallTo(LineInfo lineInfo, boolean isAddToOpenedPopupList) {
        clientUtil.transferCallTo(lineInfo, null, isAddToOpenedPopupList, false);
    }

    public void transferCallTo(LineInfo lineInfo, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        clientUtil.transferCallTo(lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }


    public void transferCallTo(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList) {
        clientUtil.transferCallTo(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, false);
    }
    

    public void initClientConnector() {
        // Returns at once; the connector is built about 50 ms later on the TimerExecutor, and any
        // exception escaping creation is logged at SEVERE level instead of reaching the caller.
        TimerExecutor.getInstance().setMyAction(() -> {
            toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: start");
            try {
                createClientConnector();
            } catch (Exception ex) {
                Logger.getLogger(ClientSingleton.class.getName()).log(Level.SEVERE, null, ex);
            }
            toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: start");
            toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: done");
        }).startWithDelay(50);
    }

    /**
     * The null check makes repeated calls harmless once a connector exists. The steps are ordered
     * so that the connector exists before listeners, devices, properties and terminal id are set
     * on it, and registration through connection comes last.
     */
    private void createClientConnector() throws Exception {
        if (clientConnector != null) {
            return;
        }
        toLog(TAG, "onCreate PackageName=" + getPackageName());
        toLog(TAG, "Service createClientConnector Thread: " + Thread.currentThread().getName());
        toLog(TAG, "user.home: " + System.getProperty("user.home"));
        toLog(TAG, "user.dir: " + System.getProperty("user.dir"));
        toLog(TAG, "java.io.tmpdir: " + System.getProperty("java.io.tmpdir"));
        toLog(TAG, "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols"));
        final String deviceInfo = System.getProperty("os.name").concat(" (").concat(VERSION).concat(")");
        toLog(TAG, "deviceInfo: " + deviceInfo);
        // Obtains the connector from the library with the package name and a fixed second
        // argument.
        clientConnector = ClientConnector.getInstance(getPackageName(), "P1234567890");

        clientConnector.setDeviceInfo(deviceInfo);
        // Needs both mainViewModel and clientListenersModel to exist already, so
        // initMainController and addObserver must have run.
        clientListenersModel.initLineInfoListeners(mainViewModel);
        // Only the USB start is guarded; an exception from the Bluetooth, pipe or key-hook steps
        // ends this method and is caught by initClientConnector's handler, skipping the remaining
        // setup.
        try {
            startUsbHidController();
        } catch (Exception e) {
            e.printStackTrace();
        }
        createBluetoothController();
        startPipeServer();
        startKeyHookWatcher();
        clientConnector.setClientEventListener(clientListenersModel.initClientListener());

        // The terminal id is set only when a login is already stored; signIn sets it later for a
        // first login.
        getStringProperty("login").ifPresent(this::setTerminalId);


        // Only keys missing from the stored properties are collected, so values the user already
        // has are kept. Example: if AEC is stored as false, it is not reset, while a missing "AEC
        // tail" is seeded with 140.
        final Map mapLocalProperties = clientConnector.getProperties();
        final Map localProperties = new HashMap();
        if (!mapLocalProperties.containsKey("AEC")) {
            localProperties.put("AEC", true);
        }
        if (!mapLocalProperties.containsKey("AEC tail")) {
            localProperties.put("AEC tail", 140);
        }
        if (!mapLocalProperties.containsKey("AGC IN")) {
            localProperties.put("AGC IN", true);
        }
        if (!mapLocalProperties.containsKey("AGC OUT")) {
            localProperties.put("AGC OUT", true);
        }
        if (!mapLocalProperties.containsKey("VAD")) {
            localProperties.put("VAD", false);
        }
        if (!mapLocalProperties.containsKey("minjitter")) {
            localProperties.put("minjitter", 120);
        }
        if (!mapLocalProperties.containsKey("exportContacts")) {
            localProperties.put("exportContacts", true);
        }
        clientConnector.setProperties(localProperties);

        String initString = Click2Dial.getInitCallNumber();
        // the init string may carry credentials, so it is not logged when it does
        toLog(TAG, "Click2Dial.getInitCallNumber()=" + (initString != null && initString.contains("password") ? "<hidden>" : initString));
        // Processed only when the click-to-dial string mentions at least one of the three
        // credential keys. Example: "default:domain:d1;username=u1" loses its prefix and splits
        // into "domain:d1" and "username=u1", which set domain d1 and login u1; password is then
        // reset to an empty array.
        if (initString != null && !initString.isEmpty() && (initString.contains("domain")
                || initString.contains("username")
                || initString.contains("password"))) {
            initString = initString.replace("default:", "");
            String[] tokens = initString.split(";");
            for (String token : tokens) {
                // Tokens are tested with contains in the order domain, username, password, and
                // both the colon and the equals form are stripped from the value.
                if (token.contains("domain")) {
                    String domain = token.replace("domain:", "").replace("domain=", "");
                    getInstance().setProperty("domain", domain);
                } else if (token.contains("username")) {
                    String login = token.replace("username:", "").replace("username=", "");
                    getInstance().setProperty("login", login);
                } else if (token.contains("password")) {
                    String password = token.replace("password:", "").replace("password=", "");
                    getInstance().setProperty("password", password.toCharArray());
                }
            }
            // Clearing the init number matters because connection dials any non-empty value as a
            // phone number; without it, the credential string would be dialed.
            Click2Dial.setInitCallNumber("");
            // Keys absent from the string are reset to empty, so values saved from an earlier
            // session are not mixed with the new ones.
            if (!initString.contains("password")) {
                getInstance().setProperty("password", "".toCharArray());
            }
            if (!initString.contains("username")) {
                getInstance().setProperty("login", "");
            }
            if (!initString.contains("domain")) {
                getInstance().setProperty("domain", "");
            }
        }

        // The JVM's user.language property wins; the default locale is used only when that
        // property is null.
        currentLanguage = System.getProperty("user.language");
        if (currentLanguage == null) {
            currentLanguage = Locale.getDefault().getLanguage();
        }

        toLog(TAG, "version: " + VERSION);
        toLog(TAG, "currentLanguage: " + currentLanguage);
        connection();
    }

    /**
     * Reads a shared "serial" file under the hidden per-package directory and deletes it. With a
     * domain, that old id is copied to the per-user file; otherwise the per-user file is read. If
     * both give nothing, a new GUID is generated and saved. Without a domain, a fresh GUID is used
     * and nothing is written. Example: package "App", login u1, domain d1 uses ~/.app/u1.d1.
     */
    private void setTerminalId(String login) {
        AtomicReference<String> terminalId = new AtomicReference<>(getTerminalIDFromSerial(System.getProperty("user.home") + "/." + getPackageName().toLowerCase() + "/serial"));
        File serial = new File(System.getProperty("user.home") + "/." + getPackageName().toLowerCase() + "/serial");
        if (serial.exists()) {
            toLog(TAG, "setTerminalId serial is deleted=" + serial.delete());
        }

        final Optional<String> optional = getStringProperty("domain");

        toLog(TAG, "setTerminalId login : " + login);
        toLog(TAG, "setTerminalId domain : " + optional);
        toLog(TAG, "setTerminalId serial : " + terminalId);

        if (optional.isPresent()) {
            String domain = optional.get();
            // An id from the shared serial file takes precedence and overwrites whatever the
            // per-user file held.
            if (terminalId.get() != null) {
                setTerminalIDToSerial(terminalId.get(), login, domain);
            } else {
                terminalId.set(getTerminalIDFromSerial(getSerialFileName(login, domain)));
            }

            if (terminalId.get() == null) {
                terminalId.set(Utils.generateGUID(System.currentTimeMillis()));
                setTerminalIDToSerial(terminalId.get(), login, domain);
            }
        } else {
            terminalId.set(Utils.generateGUID(System.currentTimeMillis()));
        }

        toLog(TAG, "setTerminalId terminalId : " + terminalId);

        clientConnector.setTerminalId(terminalId.get());
    }

    /**
     * Returns the first line of the file, or null when the file is missing, unreadable or empty
     * (readLine gives null on an empty file).
     */
    private String getTerminalIDFromSerial(String fileName) {
        String termid = null;
        try (FileReader fileReader = new FileReader(fileName)) {
            LineNumberReader reader = new LineNumberReader(fileReader);
            termid = reader.readLine();
        } catch (IOException e) {
        }
        return termid;
    }
    /**
     * createNewFile throws when the parent directory does not exist; the error is printed and
     * nothing is written. An existing file is overwritten by PrintWriter.
     */
    private void setTerminalIDToSerial(String terminalId, String userName, String domain) {
        String fileName = getSerialFileName(userName, domain);
        File serialFile = new File(fileName);
        boolean exists = serialFile.exists();
        if (!exists) {
            try {
                exists = serialFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (exists) {
            try (PrintWriter prn = new PrintWriter(fileName)) {
                prn.println(terminalId);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Example: user.home /h, package "App", user u1, domain d1 gives /h/.app/u1.d1.
     */
    private String getSerialFileName(String userName, String domain) {
        return System.getProperty("user.home") + "/." + getPackageName().toLowerCase() + "/" + userName + "." + domain;
    }

    /**
     * Writes a freshly generated GUID to the given file and returns it even when writing fails.
     */
    private String getTerminalIdGUID(File serial) {
        String termid = Utils.generateGUID(System.currentTimeMillis());
        try {
            PrintWriter prn = new PrintWriter(serial);
            prn.println(termid);
            prn.close();
        } catch (Exception ee) {
            ResourceStore.toLog(ee.toString());
        }
        return termid;
    }

    /**
     * The result code of init decides registration: 0, 1 and 5 count as not registered, and an
     * exception is mapped to 5. The code is handed to the not-registered view under the "mode"
     * key.
     */
    private void connection() {
        int iRegistered = -1;
        try {
            iRegistered = clientConnector.init(false);
        } catch (Exception ex) {
            iRegistered = 5;
            ex.printStackTrace();
        }

        notRegistered = (iRegistered == 1 || iRegistered == 0 || iRegistered == 5);
        toLog(TAG, "iRegistered: " + iRegistered);


        Map<String, Object> map = new HashMap<>();
        map.put("mode", iRegistered);

        if (!notRegistered) {
            onRegistrationApp();
        } else {
            onNotRegistrationApp(map);
        }
        toLog(this.getClass().getSimpleName(), System.currentTimeMillis() + "  : Call2Dial.getInitCallNumber() = " + Click2Dial.getInitCallNumber());
        // A registered client with a pending click-to-dial number dials it and clears it, and in
        // that case the update check is skipped.
        if(!notRegistered && Click2Dial.getInitCallNumber() != null && !Click2Dial.getInitCallNumber().isEmpty()) {
            AudioCaller.makeCall(Click2Dial.getInitCallNumber());
            Click2Dial.setInitCallNumber("");
        } else {
            if (!notRegistered) { // check updates
                checkUpdates();
            } 
        }
    }

    /**
     * Asks the connector which "v2" updates apply to the bin directory, then filters resource
     * entries. An entry is kept when WhiteLabels wants it or when it relates to the start
     * executable or application name; otherwise it is removed, first as given and then with a
     * "beta/" prefix. Nothing is shown when the list ends up empty or the query throws.
     */
    public void checkUpdates() {
        String binPath = System.getProperty("user.dir") + File.separator + "bin";
        File binDir = new File(binPath);
        if (!binDir.exists()) {
            binDir = new File(binPath);
        }
        final String appName = getInstance().getPackageName().toLowerCase().replace(" ", "");
        toLog(this.getClass().getSimpleName(), "checkUpdates binPath =" + binPath + " appName =" + appName + " startExeName=" + startExeName);
        List<String> updates;
        try {
            updates = clientConnector.checkUpdates(binDir, "v2");
            toLog(this.getClass().getSimpleName(), "checkUpdates updates =" + updates);
            // The loop walks backwards, so removing the current entry does not shift entries that
            // are still to be visited.
            for (int i = updates.size() - 1; i >= 0; i--) {
                String update = updates.get(i);
                // Example: "beta/res_foo.jar" gives the resource name "beta/foo", which is
                // compared against the start executable name and the update list.
                String resName = update.replace("res_", "").replace(".jar", "");
                if (update.startsWith(Constants.RESOURCES_PREFIX) || update.startsWith("beta/" + Constants.RESOURCES_PREFIX)) {
                    toLog(this.getClass().getSimpleName(), "checkUpdates update = " + update + " WhiteLabels.needToUpdate(update) ="
                            + WhiteLabels.needToUpdate(update) + " " + update.contains(startExeName) + " " + updates.contains(appName)
                            + " " + startExeName.contains(resName) + " " + updates.contains(resName));
                    if (WhiteLabels.needToUpdate(update) || update.contains(startExeName) || updates.contains(appName)
                            || startExeName.contains(resName) || updates.contains(resName)) {
                    } else {
                        boolean isRemove = updates.remove(update);
                        toLog(this.getClass().getSimpleName(), "checkUpdates update =" + update + " isRemove=" + isRemove);
                        if (!isRemove) {
                            toLog(this.getClass().getSimpleName(), "checkUpdates remove =" + updates.remove("beta/" + update));
                        }
                    }
                }
            }
            toLog(this.getClass().getSimpleName(), "checkUpdates to =" + updates);
            if (updates.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // binDir may be reassigned above, so it is not effectively final; wrapping it in an
            // AtomicReference lets the GUI lambda capture it.
            AtomicReference<File> atomicReference = new AtomicReference<>(binDir);
            runLater(() -> {
                callUpdateAlert(updates, atomicReference);
            });
        } catch (Exception e) {
            e.printStackTrace();
            runLater(() -> {
                MyAlert myAlert = new MyAlert();
                myAlert.buildDialog(e.getMessage(), null, null);
                myAlert.showAndWait();
            });
        }
    }

    /**
     * Install closes the dialog and sends Load_Updates with the updates, the target directory and
     * the start executable name; the negative button only closes the dialog, so the prompt appears
     * again on the next check.
     */
    private void callUpdateAlert(List<String> updates, AtomicReference<File> atomicReference) {
        MyAlert myAlert = new MyAlert();
        myAlert.setMessage(getInstance().getString("updates_available"))
                .addPositiveButton(getInstance().getString("updates_install"), mouseEvent -> {
                    myAlert.close();
                    Map<String, Object> data = new HashMap<>();
                    data.put("updates", updates);
                    data.put("targetDir", atomicReference.get());
                    data.put("startExeName", startExeName);
                    getInstance().doNotify("Load_Updates", data);
                })
                .addNegativeButton(getInstance().getString("updates_ask_next_time"), mouseEvent -> {
                    myAlert.close();
                }).setAlwaysOnTop(true)
                .buildDialogAndShow();
    }

    /**
     * The controller is created once and reused, but create is called on every call.
     */
    public void createBluetoothController() {
        if (bluetoothController == null) {
            bluetoothController = new BluetoothController();
        }

        bluetoothController.create();
    }

    private void closeBluetoothController() {
        if (bluetoothController != null) {
            bluetoothController.close();
        }
    }

    /**
     * The USB controller is attached to the line panes that exist when it is first created; start
     * is called on every call.
     */
    public void startUsbHidController() throws Exception {
        if (usbHidController == null) {
            usbHidController = new UsbHidController();
            getLineInfoPanes().forEach((lineInfoPane) -> lineInfoPane.setUsbNotification(usbHidController));
        }
        usbHidController.start();
    }

    private void stopUsbHidController() throws Exception {
        if (usbHidController != null) {
            usbHidController.stopUsbHidController();
        }
    }

    /**
     * Pushes the connector's current mute state to the USB device; nothing happens without a
     * controller or a connector.
     */
    public void setUsbMute() {
        if (usbHidController != null) {
            getInstance().getClientConnector().ifPresent((clientConnector) -> usbHidController.onMute(clientConnector.getMute()));
        }
    }

    /**
     * Forwards the hold state to the USB device, but only while a connector exists.
     */
    public void setUsbHold(boolean isHold) {
        if (usbHidController != null) {
            getInstance().getClientConnector().ifPresent((clientConnector) -> usbHidController.onHold(isHold));
        }
    }

    public void startKeyHookWatcher() {
        KeyHook.startHookTheKey();
    }

    public void stopKeyHookWatcher() {
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            KeyHook.stopHookTheKey();
        }
    }

    /**
     * The returned pipe server is kept so that shutDownPipeServer can stop it later.
     */
    public void startPipeServer() {
        kernel32NamedPipe = Kernel32NamedPipe.getInstance().startPipeServer();
    }

    public void shutDownPipeServer() {
        if (kernel32NamedPipe != null) {
            kernel32NamedPipe.shutDownPipeServer();
        }
    }

    /**
     * A domain without a dot that does not already contain DefaultSipDomain gets it appended; for
     * example "office" becomes "office" followed by DefaultSipDomain. An empty login or password
     * skips the connector and shows the not-registered view with no data. The configured proxy is
     * passed only when non-empty, otherwise null.
     */
    public void signIn(String login, String password, boolean isSave) {
        final Optional<String> domain = getStringProperty("domain");
        String sipAddress = domain.orElse(""); // get sipAddress
        final Optional<String> proxy = getStringProperty("proxy");
        String sipProxy = proxy.orElse("");

        if (!sipAddress.contains(".") && !sipAddress.contains(DefaultSipDomain)) {
            sipAddress = sipAddress + DefaultSipDomain;
        }

        if (login.isEmpty() || password.isEmpty()) {
            onNotRegistrationApp(null);
        } else {
            // The terminal id is set here only when no login is stored; createClientConnector
            // handles the stored-login case.
            if (getStringProperty("login").isEmpty()) {
                setTerminalId(login);
            }

            clientConnector.setServerAddress(sipAddress);

            try {
                boolean isRegistered = clientConnector.signIn(login, password.toCharArray(), sipProxy.isEmpty() ? null : sipProxy, isSave);
                toLog(this.getClass().getSimpleName(), "signIn isRegistered " + isRegistered);
                // On success the pending click-to-dial number is dialed and cleared, and the
                // update check runs 4 seconds later.
                if (isRegistered) {
                    notRegistered = false;
                    getInstance().onRegistrationApp();
                    AudioCaller.makeCall(Click2Dial.getInitCallNumber());
                    Click2Dial.setInitCallNumber("");
                    // check updates
                    TimerExecutor.getInstance().setMyAction(this::checkUpdates).startWithDelay(4000);
                } else {
                    getInstance().onNotRegistrationApp(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = "";
                // A message containing "Forbidden" selects the forbidden warning. Otherwise the
                // warning includes the stored domain when there is one, or uses a generic text.
                // The message reaches the login view under THROW_MESSAGE.
                if (ex.getMessage() != null && ex.getMessage().contains("Forbidden")) {
                    message = getString("connect_forbidden_warning");
                } else {
                    message = domain.map(s -> getString("connect_error_warning") + " " + s + getString("connect_error_warning_")).orElseGet(() -> getString("connect_error_warning__"));
                }
                Map<String, Object> data = new HashMap<>();
                data.put(Constants.THROW_MESSAGE, message);
                onNotRegistrationApp(data);
            }
        }
    }

    /**
     * An IOException from the view model is rethrown unchecked, so callers on timer threads see it
     * as a RuntimeException.
     */
    public void onNotRegistrationApp(Map<String, Object> data) {
        try {
            mainViewModel.onNotRegistrationApp(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Routes to the same not-registered handler as onNotRegistrationApp.
     */
    public void onInitError(Map<String, Object> data) {
        try {
            mainViewModel.onNotRegistrationApp(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void onRegistrationApp() {
        mainViewModel.onRegistrationApp();
    }
    
    /**
     * Defaults to true when there is no connector or no stored "savepass" value.
     */
    public boolean isSaveConnectionParameters() {
        return getBooleanProperty("savepass").orElse(true);
    }

    /**
     * A null property value gives an empty Optional through map, while a value of another type
     * throws ClassCastException; the same holds for the string and char-array variants.
     */
    public Optional<Boolean> getBooleanProperty(String key) {
        Optional<ClientConnector> optional = getClientConnector();
        return optional.map(connector -> (Boolean) connector.getProperty(key));
    }
    
    public Optional<String> getStringProperty(String key) {
        Optional<ClientConnector> optional = getClientConnector();
        return optional.map(connector -> (String) connector.getProperty(key));
    }

    public Optional<char[]> getCharArrProperty(String key) {
        Optional<ClientConnector> optional = getClientConnector();
        return optional.map(connector -> (char[]) connector.getProperty(key));
    }


    /**
     * Does nothing before the connector exists; exceptions from the connector are printed, not
     * thrown.
     */
    public void setProperty(String key, Object value) {
        getClientConnector()
                .ifPresent(cc -> {
                    try {
                        cc.setProperty(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * False both without a connector and when the capability query throws.
     */
    public boolean canRecord() {
        try {
            return clientConnector != null && clientConnector.canRecord();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean canSeeUsers() {
        try {
            return clientConnector != null && clientConnector.canSeeUsers();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean canVideo() {
        try {
            return clientConnector != null && clientConnector.canVideo();
        } catch (Exception ex) {
            return false;
        }
    }

    public Optional<ClientConnector> getClientConnector() {
        return Optional.ofNullable(clientConnector);
    }

    /**
     * An empty mutable map is passed, so observers always receive non-null data.
     */
    public void doNotify(String action) {
        clientListenersModel.notifyMessage(action, new HashMap<>());
    }

    public void doNotify(String action, Map<String, Object> data) {
        clientListenersModel.notifyMessage(action, data);
    }

    public void initListeners() {
        clientListenersModel.initListeners();
    }

    /**
     * The first call here creates the listener model; other methods assume it already exists.
     */
    public void addObserver(IGUIObservable iguiObservable, String... actions) {
        if (clientListenersModel == null)
            clientListenersModel = new ClientListenersModel();

        clientListenersModel.registerObserver(iguiObservable, actions);
    }

    public void removeObserver(IGUIObservable iguiObservable, String[] actions) {
        if (clientListenersModel != null) {
            clientListenersModel.removeObserver(iguiObservable, actions);
        }
    }

    public void addContactListener(ContactInfo contactInfo) {
        clientListenersModel.addContactListener(contactInfo);
    }

    public void removeContactListener(ContactInfo contactInfo) {
        clientListenersModel.removeContactListener(contactInfo);
    }

    public void addSessionListener(SessionInfo sessionInfo) {
        clientListenersModel.addSessionListener(sessionInfo);
    }

    /**
     * Uses the normalized status from getContactStatus, so a favorite's raw status is reduced
     * before the comparison; the contact must also be a user, slot or phone. A null contact gives
     * false.
     */
    public boolean isContactInfoApproved(ContactInfo contactInfo) {
        if (contactInfo == null) return false;
        final int status = getContactStatus(contactInfo);
        return (status == 4 
               || status == 5 
               || status == 16                
               || status == 6)
               && (contactInfo.isUser() || contactInfo.isSlot() || contactInfo.isPhone());
    }

    /**
     * Requires a status other than 0 and 3, a contact that is neither a feature nor a user, and a
     * non-empty name and display string.
     */
    public boolean isNotMember(ContactInfo contactInfo) {
        return contactInfo.getStatus() != 0 && !contactInfo.isFeature() && !contactInfo.isUser()
                && contactInfo.getName() != null && !contactInfo.getName().isEmpty() && contactInfo.toString() != null && !contactInfo.toString().isEmpty()
                && contactInfo.getStatus() != 3 && !"".equals(contactInfo.getName());
    }

    /**
     * 16 is checked first because 16 & 0xf is 0 and masking would lose it. For favorites only the
     * low four bits are kept: a raw 0x14 (20) becomes 4.
     */
    public int getContactStatus(ContactInfo contactInfo) {
        if(contactInfo.getStatus() == 16) {
            return 16;
        }
        if (contactInfo.isFavorite()) {
            return contactInfo.getStatus() & 0xf;
        }
        return contactInfo.getStatus();
    }

    /**
     * Slots and features are never members, and neither is state -1 with status 4. Otherwise the
     * contact is a member with a known state and normalized status 1 to 5, with status 16, or as
     * an admin. Example: a favorite with raw status 0x13 and state 1 normalizes to 3 and counts.
     */
    public boolean isMemberOfList(ContactInfo contactInfo) {
        if (contactInfo.isSlot() || contactInfo.isFeature()) return false;
        if (contactInfo.getState() == -1 && contactInfo.getStatus() == 4) {
            return false;
        } else {
            int status = getContactStatus(contactInfo);
            return ((contactInfo.getState() != -1 && (status >= 1 && status <= 5)) || status == 16 || contactInfo.isAdmin());
        }
    }

    public boolean hasSMSTrunks() {
        return !clientConnector.getSIPTrunksForSMS().isEmpty();
    }

    /**
     * Returns the first party, or empty when the party list is null or empty.
     */
    public Optional<ContactInfo> getContactInfo(SessionInfo sessionInfo) {
        return Optional.ofNullable(sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty() ? sessionInfo.getParties().get(0) : null);
    }

    /**
     * A one-party session whose status is not 3.
     */
    public boolean isClientsChat(SessionInfo sessionInfo) {
        return sessionInfo.getStatus() != 3 && sessionInfo.getParties().size() == 1;
    }

    /**
     * Checks only the party count, unlike isClientsChat, which also excludes status 3.
     */
    public Optional<ContactInfo> getContactInfoFromSession(SessionInfo sessionInfo) {
        ContactInfo contactInfo = null;
        if (sessionInfo.getParties().size() == 1) {
            contactInfo = sessionInfo.getParties().get(0);
        }
        return  Optional.ofNullable(contactInfo);

    }

    public Optional<String> getStateString(ContactInfo contactInfo) {
        return Optional.ofNullable(getStateString(contactInfo.getState()));
    }
    /**
     * Maps a presence state to a resource key; states not listed, such as 2 or 5, give null, which
     * the ContactInfo overload turns into an empty Optional.
     */
    public String getStateString(int currentState) {
        String state = null;
        switch (currentState) {
            case -1, 0 -> {
                state = "state_offline";
            }
            case 1 -> {
                state = "state_online";
            }

            case 3 -> {
                state = "state_busy";
            }
            case 4 -> {
                state = "state_at_the_desk";
            }
            case 6, 7, 8 -> {
                state = "state_busy_label";
            }
            default -> {
            }
        }

        return state;
    }

    public SessionInfo getSessionInfo(LineInfo lineInfo) {
        return lineInfo.getSessionInfo();
    }

    /**
     * Conference lines and lines without contacts give empty; otherwise the first contact from the
     * collection's iterator.
     */
    public Optional<ContactInfo> getContactInfo(LineInfo lineInfo) {
        if (lineInfo.isConference() || lineInfo.getContacts() == null || lineInfo.getContacts().isEmpty()) {
            return Optional.empty();
        }
        return  Optional.ofNullable(lineInfo.getContacts().iterator().next());
    }

    /**
     * When isDirectSession is false the filter rejects every session, so the result is null.
     * Without the canSeeUsers right, getSessionInfoStream already drops status 0 and 1, so this
     * also returns null in that case. findAny on a parallel stream may return any match.
     */
    public SessionInfo getSessionInfo(ContactInfo contactInfo, boolean isDirectSession) {
        Optional<SessionInfo> optional = getSessionInfoStream()
                .filter(sessionInfo -> sessionInfo.getParties().size() == 1
                        && sessionInfo.getParties().contains(contactInfo) && isDirectSession
                        && (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1))
                .findAny();
        return optional.isEmpty() ? null : optional.get();
    }
    /**
     * Matches on the getUserID key of the single party rather than on object equality.
     */
    public SessionInfo getSessionInfo(ContactInfo contactInfo) {
        Optional<SessionInfo> optional = getSessionInfoStream()
                .filter(sessionInfo -> sessionInfo.getParties().size() == 1
                        && getUserID(sessionInfo.getParties().get(0)).equals(getUserID(contactInfo)))
                .findFirst();

        return optional.orElse(null);
    }

    /**
     * Matches by session id, by the single party's user key, or by the hash-code form that
     * getSessionId falls back to. The parallel forEach lets later matches overwrite earlier ones,
     * so which match wins is not fixed when several qualify. A null id gives empty.
     */
    public Optional<SessionInfo> getSessionInfo(String sessionId) {
        AtomicReference<SessionInfo> atomicReference = new AtomicReference<>();
        if (sessionId != null) {
            getSessionInfoStream().forEach(sessionInfo -> {
                if (sessionInfo.getSessionId() != null && sessionId.equals(sessionInfo.getSessionId())) {
                    atomicReference.set(sessionInfo);
                } else if (sessionInfo.getParties().size() == 1 && sessionId.equals(getUserID(sessionInfo.getParties().get(0)))) {
                    atomicReference.set(sessionInfo);
                } else if (sessionId.equals(String.valueOf(sessionInfo.hashCode()))) {
                    atomicReference.set(sessionInfo);
                }
            });
        }
        return atomicReference.get() != null ? Optional.of(atomicReference.get()) : Optional.empty();
    }

    /**
     * The single party matches by display string, by number, or by any entry of
     * getPhonesListForMenu.
     */
    public Optional<SessionInfo> getSessionInfoByNumber(String number) {
        List<SessionInfo> list = getSessionInfoStream()
                .filter(sessionInfo -> sessionInfo.getParties().size() == 1
                        && (number.equals(sessionInfo.getParties().get(0).toString())
                        || number.equals(sessionInfo.getParties().get(0).getNumber())
                        || getPhonesListForMenu(sessionInfo.getParties().get(0)).contains(number)))
                .collect(Collectors.toList());
        return !list.isEmpty() ?  Optional.of(list.get(0)) : Optional.empty();
    }
    
    public SessionInfo getExistSessionInfoByUserId(String userId) throws Exception {
        Optional<SessionInfo> optional = getSessionInfoStream()
                .filter(sessionInfo -> sessionInfo.getParties().size() == 1
                         && userId.equals(getUserID(sessionInfo.getParties().get(0)))).findAny();
        return optional.isEmpty() ? null : optional.get();
    }

    /**
     * Each call takes a fresh iterator from the connector and wraps it in a parallel stream.
     * Without the canSeeUsers right, contacts pass through UpdateLists' filter first.
     */
    public Stream<ContactInfo> getContactInfoStream() {
        Iterator<ContactInfo> iterator = clientConnector.getContactInfos();
        if(!clientConnector.canSeeUsers() ) {
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), true)
                    .filter(UpdateLists.getNotAutorizedContacts()).parallel();
        }
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), true).parallel();
    }
    /**
     * Without the canSeeUsers right, sessions with status 0 or 1 are hidden from every lookup
     * built on this stream.
     */
    public Stream<SessionInfo> getSessionInfoStream() {
        Iterator<SessionInfo> iterator = clientConnector.getSessionInfos();
        if(!clientConnector.canSeeUsers() ) {
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), true)
                    .filter(sessionInfo -> sessionInfo.getStatus() != 0
                            && sessionInfo.getStatus() != 1).parallel();
        }
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), true).parallel();
    }
    /**
     * Matches the number or the display string; the spliterator declares no ordering, so when
     * several contacts match, which one comes first is not fixed.
     */
    public Optional<ContactInfo> getContactInfoByNumberOrByName(String number) {
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> number.equals(contactInfo.getNumber())
                        || number.equals(contactInfo.toString()))
                .collect(Collectors.toList());
        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    public Optional<ContactInfo> getContactInfoByNumber(String number) {
        List<ContactInfo> list = getInstance().getContactInfoStream().filter(contactInfo -> number.equals(contactInfo.getNumber()))
                .collect(Collectors.toList());
        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }
    public Optional<ContactInfo> getContactInfoByName(String name) {
        List<ContactInfo> list = getInstance().getContactInfoStream().filter(contactInfo ->
                        name.equals(contactInfo.toString()))
                .collect(Collectors.toList());
        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * Compares against the getUserID key, so contacts without a user id are matched by plain id or
     * hash-code text.
     */
    public Optional<ContactInfo> getContactInfoByUserId(String userId) {
        if(userId == null) {
            return Optional.empty();
        }
        List<ContactInfo> list = getInstance().getContactInfoStream().filter(contactInfo -> userId.equals(getInstance().getUserID(contactInfo)))
                .collect(Collectors.toList());
        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    public Optional<ContactInfo> getContactInfoById(String id) {
        if(id == null) {
            return Optional.empty();
        }
        List<ContactInfo> list = getInstance().getContactInfoStream().filter(contactInfo -> id.equals(contactInfo.getId()))
                .collect(Collectors.toList());

        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * Checks in order: user key, "extension" property, "ext" property, number. Properties are
     * compared with equals, so a non-string property value does not match the string id.
     */
    public Optional<ContactInfo> getContactInfoByUserIdOrExt(String id) {
        Predicate<ContactInfo> find = (contactInfo -> {
            AtomicBoolean isFind = new AtomicBoolean(false);
            if (id.equals(getInstance().getUserID(contactInfo))) {
                isFind.set(true);
            } else {
                Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
                if (prop.isPresent()) {
                    prop.ifPresent(o -> isFind.set(id.equals(o)));
                }
                if (!isFind.get()) {
                    prop = Optional.ofNullable(contactInfo.getProperty("ext"));
                    prop.ifPresent(o -> isFind.set(id.equals(o)));
                }
                if (!isFind.get()) {
                    isFind.set(id.equals(contactInfo.getNumber()));
                }
            }
            return isFind.get();
        });
        List<ContactInfo> list = getInstance().getContactInfoStream().filter(find).collect(Collectors.toList());
        if(list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * Runs on the thread pool. It creates the log directory and debug.log in the working
     * directory; a log over 100000 bytes is deleted, and the append stream then creates a fresh
     * file. Standard output and error are redirected there with auto-flush. Example: a 150000-byte
     * log starts over empty.
     */
    public static void setConsoleLog() {
        // log
        MyThreadPoolManager.getInstance().execute(() -> {
            MyLogger.getInstance().startLogger();
            try {
                ResourceStore.toLog("init");
                File dir = new File(System.getProperty("user.dir"), "log");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File log = new File(dir, "debug.log");
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.length() > 100000) {
                    log.delete();
                }
                PrintStream syslog = new PrintStream(new FileOutputStream(log, true), true);
                System.setOut(syslog);
                System.setErr(syslog);
                ResourceStore.toLog("user.dir=" + System.getProperty("user.dir"));

            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The lock covers only scheduling the work; the panes are released and cleared later on the
     * GUI thread.
     */
    public void releaseViewResources(ArrayList<Pane> nodes) {
        synchronized (this) {
            runLater(() -> {
                for (Pane pane: nodes) {
                    release(pane);
                    pane.getChildren().clear();
                    pane = null;
                }
            });
        }
    }

    /**
     * Runs at once on the FX thread, otherwise posts the work there, since scene graph changes
     * belong on that thread.
     */
    public void releaseViewResources(Pane parentNode) {
        if(Platform.isFxApplicationThread()) {
            release(parentNode);
            parentNode.getChildren().clear();
        } else {
            runLater(() -> {
                release(parentNode);
                parentNode.getChildren().clear();
            });
        }
    }

    /**
     * Walks backwards so removals do not shift unvisited children. Every Pane gets its
     * IActionOnRelease hook; empty panes and non-pane nodes are removed, while non-empty panes are
     * emptied recursively and left in place. Example: [Text, empty Pane, Pane holding Text] ends
     * as [the emptied third pane].
     */
    private void release(Pane parentNode) {
        for (int i = parentNode.getChildren().size() - 1; i >= 0; i--) {
            Node node = parentNode.getChildren().get(i);
            if (node instanceof Pane) {
                Pane pane = (Pane) node;
                if (pane instanceof IActionOnRelease) {
                    ((IActionOnRelease)pane).onRelease();
                }
                if (pane.getChildren().size() == 0) {
                    parentNode.getChildren().remove(pane);
                    pane = null;
                } else {
                    release(pane);
                }
            } else {
                parentNode.getChildren().remove(node);
                node = null;
            }
        }
    }

    public void setFocusNotTraversable(Pane parentNode) {
        if(Platform.isFxApplicationThread()) {
            focusTraversable(parentNode);
        } else {
            runLater(() -> {
                focusTraversable(parentNode);
            });
        }
    }

    /**
     * Visits nested panes first, then sets every node at every depth, panes included, to not take
     * focus by traversal.
     */
    private void focusTraversable(Pane parentNode) {
        for (int i = parentNode.getChildren().size() - 1; i >= 0; i--) {
            Node node = parentNode.getChildren().get(i);
            if (node instanceof Pane) {
                Pane pane = (Pane) node;
                if (!pane.getChildren().isEmpty()) {
                    focusTraversable(pane);
                }
            }
            node.setFocusTraversable(false);
        }
    }

    public boolean setContentImage(ImageView imageView, String messageId) {
        return imageUtil.setContentImage(imageView, messageId);
    }

    public void setCachedImage(ImageView imageView, String path) {
        imageUtil.setCachedImage(imageView, path);
    }

    public void setCachedImage(ImageButton imageButton, String path) {
        imageUtil.setCachedImage(imageButton, path);
    }

    public void removeImage(String messageId) {
        imageUtil.removeImage(messageId);
    }

    /**
     * Measures with an off-screen Swing editor in Arial 12 at the given width and an effectively
     * unbounded height, and returns its preferred height.
     */
    public int getContentHeight(int width, String content) {
        JEditorPane dummyEditorPane = new JEditorPane();
        dummyEditorPane.setFont(new Font("Arial", Font.PLAIN, 12));
        dummyEditorPane.setSize(width, Short.MAX_VALUE);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().height;
    }
    
    /**
     * Sets no font and a negative width, and returns the preferred width the editor computes for
     * the content.
     */
    public int getContentWidth(int height, String content) {
        JEditorPane dummyEditorPane = new JEditorPane();
        dummyEditorPane.setSize(Short.MIN_VALUE, height);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().width;
    }
    
    public boolean isThumbnailImage(String fileName) {
        return clientUtil.isThumbnailImage(fileName);
    }

    public boolean isHasFileIcon(String suffix) {
        return clientUtil.isHasFileIcon(suffix);
    }

    public void toClipBoard(MessageInfo messageInfo, boolean isLink) {
        clientUtil.toClipBoard(messageInfo, isLink);
    }

    /**
     * Needs resizeHelper to have been created by initResizeHelper or initDragListener.
     */
    public void setIconified(boolean mode) {
        resizeHelper.setIconified(mode);
    }

    public void initDragListener(Pane pane) {
        Stage stage = getInstance().getParentWindow();
        initDragListener(pane, stage);
    }

    /**
     * The helper is bound to the first stage seen; later calls reuse it even when a different
     * stage is given.
     */
    public void initDragListener(Pane pane, Stage stage) {
        if (resizeHelper == null) {
            resizeHelper = new ResizeHelper(stage);
        }
        resizeHelper.initDragListener(pane);
    }

    public MyImageView getRoundedImage(Image image) {
        return imageUtil.getRoundedImage(image);
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        return clientConnector.getSessionInfoByMessageId(messageId);
    }

    public void shareContact(ContactInfo contactInfo) {
        clientUtil.shareContact(contactInfo);
    }

    public void closeContactListView() {
        clientUtil.closeContactListView();
    }

    /**
     * Blocks until the confirmation dialog closes; the result is true only for the OK button.
     */
    public boolean showBaseAlert(String text) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Dialer");
        alert.setHeaderText("Test with argument");
        alert.setContentText(text);
        Optional<ButtonType> option = alert.showAndWait();
        return ButtonType.OK.equals(option.get());
    }
    
    public void setFullScreen() {
        resizeHelper.setFullScreen();
    }

    public void setFullVideoScreen() {
        resizeHelper.setFullVideoScreen();
    }

    public void clearFullVideoScreen() {
        resizeHelper.clearLastVideoBounds();
    }

    public void setFullScreenByLayout() {
        if (resizeHelper != null) {
            resizeHelper.setFullScreenByLayout();
        }
    }

    public void setSmoothScrolling(VirtualFlow<?,?> virtualFlow, Var<Double> estimatedScrollYProperty) {
        clientUtil.setSmoothScrolling(virtualFlow, estimatedScrollYProperty);
    }

    /**
     * Collects non-empty phone detail values without duplicates, in order. If none exist or the
     * contact is a user, the "extension" (else "ext") property goes to the front. Nulls and a
     * number equal to the contact's user key are then dropped. Example: a user with extension
     * "101" and phone "555" gives ["101", "555"].
     */
    public List<String> getPhonesListForMenu(ContactInfo contactInfo) {
        List<String> numbers = new ArrayList<>();
        if (contactInfo == null) return numbers;
        List<ContactInfo.Detail> userDetailList = contactInfo.getPhoneDetails();
        if (!userDetailList.isEmpty()) {
            for (ContactInfo.Detail detail : userDetailList) {
                detail.getLabel();
                String sdetail = detail.getValue().toString();
                if(!sdetail.isEmpty() && !numbers.contains(sdetail))
                    numbers.add(detail.getValue().toString());
            }
        }

        if (numbers.isEmpty() || contactInfo.isUser()) {
            Optional<String> ext = Optional.ofNullable((String)Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
            ext.ifPresent(s -> numbers.add(0, s));
        }
        return numbers.stream().filter(number -> number != null
                && !number.equals(getUserID(contactInfo))).collect(Collectors.toList());
    }

    /**
     * A missing "PinChat" property means not pinned; a present one must be a Boolean.
     */
    public boolean isPinnedChat(SessionInfo sessionInfo) {
        boolean isPin = false;
        if (sessionInfo.getProperty("PinChat") != null) isPin = (boolean) sessionInfo.getProperty("PinChat");
        return isPin;
    }

    /**
     * The y origin is forced to 0 and the height is reduced by any offset of the visual bounds.
     * Example: minY 40 with height 1040 gives 1000; minY -20 with height 1080 gives 1060. A
     * non-positive result falls back to the original height.
     */
    public Rectangle2D getCurrentScreenBounds() {
        Rectangle2D originalRectangle =  resizeHelper.getCurrentScreen().getVisualBounds();
        double height = originalRectangle.getMinY() < 0 ? originalRectangle.getHeight() + originalRectangle.getMinY() :
                originalRectangle.getMinY() > 0 ? originalRectangle.getHeight() - originalRectangle.getMinY() : originalRectangle.getHeight();
        return new Rectangle2D(originalRectangle.getMinX(), 0,
                originalRectangle.getWidth(), height <= 0 ? originalRectangle.getHeight() : height);
    }

    /**
     * True only when no popup and no context menu is recorded as open.
     */
    public boolean isOpenedPopupsListEmpty() {
        return openedPopupsList.isEmpty() && openedMenusList.isEmpty();
    }

    /**
     * Entries are keyed by toString. The contains check runs outside the lock, so two threads
     * adding the same window at once can both pass it.
     */
    public void addToOpenedPopupsList(MyPopupWindow myPopupWindow) {
        if (!openedPopupsList.contains(myPopupWindow.toString())) {
            synchronized (openedPopupsList) {
                openedPopupsList.add(myPopupWindow.toString());
            }
        }
    }

    public void removeFromOpenedPopupsList(MyPopupWindow myPopupWindow) {
        synchronized (openedPopupsList) {
            openedPopupsList.remove(myPopupWindow.toString());
        }
    }

    public void addToOpenedMenusList(MyContextMenu myContextMenu) {
        if (!openedMenusList.contains(myContextMenu.toString())) {
            synchronized (openedMenusList) {
                openedMenusList.add(myContextMenu.toString());
            }
        }
    }

    public void removeFromOpenedMenusList(MyContextMenu myContextMenu) {
        synchronized (openedMenusList) {
            openedMenusList.remove(myContextMenu.toString());
        }
    }

    public String getTimeLabel(long localTime) {
        return clientUtil.getTimeLabel(localTime);
    }
    
    public String getDateLabel(long localTime) {
        return clientUtil.getDateLabel(localTime);
    }

    public Screen getCurrentScreen() {
        return resizeHelper.getCurrentScreen();
    }
    
    public void toCenterInScreen(Stage stage){
        resizeHelper.toCenterInScreen(stage);
    }

    public void initResizeHelper(Stage parent) {
        if(resizeHelper == null) {
            resizeHelper = new ResizeHelper(parent);
        }
    }

    public boolean isFullScreenMode() {
        return resizeHelper.isFullScreen();
    }

    public boolean isFullVideoScreenMode() {
        return resizeHelper.isFullVideoScreen();
    }

    /**
     * An unseen line is recorded as false before being returned, so the first query always reports
     * video off.
     */
    public boolean isMyVideoEnabledFlag(LineInfo lineInfo) {
        if (!lineInfoVideoMode.containsKey(lineInfo)) {
            lineInfoVideoMode.put(lineInfo, false);
        }
        return lineInfoVideoMode.get(lineInfo);
    }

    public void setMyVideoEnabledFlag(LineInfo lineInfo, boolean myVideoEnabledFlag) {
        lineInfoVideoMode.put(lineInfo, myVideoEnabledFlag);
    }

    /**
     * Builds a new indicator on each call and applies the theme's progress style to it.
     */
    public ProgressIndicator getProgressIndicator() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        Theme.getInstance().applyTo(Constants.PROGRESS_INDICATOR_STYLE, progressIndicator);
        return progressIndicator;
    }
    
    public ObservableList<LineInfoPane> getLineInfoPanes() {
        return clientListenersModel.getLineInfoPanes();
    }

    public int getCurrentClientState() {
        return clientListenersModel.getCurrentState();
    }

    public boolean isChatWithTrunks() {
        return isChatWithTrunks;
    }

    /**
     * Needs a connector, because get is called on the Optional.
     */
    public void setChatWithTrunks() {
        List trunks = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getTrunks();
        isChatWithTrunks = trunks != null && trunks.size() > 1;
    }

    /**
     * Stops the pipe server, key hook, USB and Bluetooth in that order; key-hook and USB failures
     * are printed and do not stop the rest. Observers are released before the listener model is
     * shut down.
     */
    public void closeServices() {
        shutDownPipeServer();
        try {
            stopKeyHookWatcher();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            stopUsbHidController();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeBluetoothController();
        clientListenersModel.releaseAllObservers();
        clientListenersModel.shotDown();
    }

    public void shotDownClientObserver() {
        clientListenersModel.shotDown();
    }

    public void setRecordingState(boolean mode) {
        try {
            clientConnector.setRecordingState(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkObserversStates() {
        clientListenersModel.checkObserversStates();
    }

    public Pane addServiceLocation(Map link) {
        return addServiceLocation(link, 0);
    }

    public Pane addServiceLocation(Map link, int rightPadding) {
        return clientUtil.addServiceLocation(link, rightPadding);
    }

    public void initImageAndTitle(Stage stage) {
        clientUtil.initImageAndTitle(stage);
    }

    /**
     * && binds tighter than ||: chat requires both the connector and the session to allow chat, or
     * both to allow SMS.
     */
    public boolean isShowChatInputMessagePane(SessionInfo sessionInfo) {
        return (clientConnector.canChat() && sessionInfo.canChat()
                || clientConnector.canSendSMS() && sessionInfo.canSMS());
    }

    /**
     * For one-party chats the connector's per-contact SMS permission is also consulted; in every
     * case at least one SMS trunk must exist.
     */
    public boolean canSMS(SessionInfo sessionInfo) {
        boolean isContactCanChat = false;
        if (ClientSingleton.getInstance().isClientsChat(sessionInfo)) {
            isContactCanChat = clientConnector.canSendSMS(sessionInfo.getParties().get(0));
        }
        return (isContactCanChat || sessionInfo.canSMS()) && !clientConnector.getSIPTrunksForSMS().isEmpty();
    }

    /**
     * False without a connector, without MMS trunks, or when the session cannot SMS.
     */
    public boolean canMMS(SessionInfo sessionInfo) {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        getInstance().getClientConnector().ifPresent(clientConnector -> {
            List list = clientConnector.getSIPTrunksForMMS();
            atomicBoolean.set(list != null && !list.isEmpty() && sessionInfo.canSMS());
        });
        return atomicBoolean.get();
    }

    public void removeLoadingPane() {
        mainViewModel.removeLoadingPane();
    }

    public void setStagePosition(boolean isMainScreen) {
        resizeHelper.setPosition(isMainScreen);
    }

    public void addLoadingPane(String text) {
        mainViewModel.addLoadingPane(text, true);
    }

    public void addLoadingPane(String text, boolean iaWithDelay) {
        mainViewModel.addLoadingPane(text, iaWithDelay);
    }

    public void switchTab(int tab) {
        mainViewModel.switchTab(tab);
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        mainViewModel.sessionUpdated(sessionInfo);
    }

    public Bounds getLastBounds() {
        return resizeHelper.getCurrentBounds();
    }

    /**
     * An empty prefix returns the same list instance, not a filtered copy.
     */
    public List<ContactInfo> getContactInfoList(List<ContactInfo> mSearchValues, String prefix) {
        if(prefix.isEmpty()) {
            return mSearchValues;
        }
        toLog(getClass().getSimpleName(), "getContactInfoList mSearchValues=" + mSearchValues.size());
        List<ContactInfo> contacts = mSearchValues.stream()
                .filter(contactInfo -> isContactInfoInTheList(contactInfo, prefix))
                .collect(Collectors.toList());
        return contacts;
    }

    /**
     * Stops at the first matching check: a case-insensitive name match (excluding the fixed "IT
     * Admin" name), or a number match for non-members; then checkPhone with the lowercased prefix;
     * then the user and custom details, where map values are read from their "value" key. Example:
     * prefix "ann" matches "Anna". A null contact or an empty prefix gives false.
     */
    public boolean isContactInfoInTheList(ContactInfo contactInfo, String prefix) {
        if(contactInfo == null || prefix == null || prefix.isEmpty()) {
            return false;
        }
        
        AtomicBoolean atomicReference = new AtomicBoolean(!contactInfo.toString().isEmpty() && !"IT Admin".equals(contactInfo.toString())  && contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()) || !isMemberOfList(contactInfo) && contactInfo.getNumber() != null
                        && contactInfo.getNumber().toLowerCase().contains(prefix.toLowerCase()));

        if (atomicReference.get()) {
            return true;
        }
        if (!atomicReference.get()) { // filtred by user property extension
            atomicReference.set(checkPhone(contactInfo, prefix.toLowerCase()));
        }
        if (!atomicReference.get()) {
            List<ContactInfo.Detail> details = new ArrayList<>(contactInfo.getUserDetails());
            details.addAll(contactInfo.getCustomDetails());
            details.forEach(detail -> {
                String value = "";
                if (detail.getValue() instanceof Map) {
                    Map m = (Map) detail.getValue();
                    value = (String) m.get("value");
                } else {
                    value = detail.getValue().toString();
                }
                if (value != null && !value.isEmpty()) {
                    boolean eqvPhone = value.toLowerCase().contains(prefix.toLowerCase());
                    if (eqvPhone) {
                        atomicReference.set(true);
                    }
                }
            });
        }
        return atomicReference.get();
    }

    /**
     * Counts messages with status 1 only for sessions with status below 4 that have a last chat
     * message and are not slots; other sessions count 0.
     */
    public long getNewMessagesCount(SessionInfo sessionInfo) {
        long count = 0;
        if (sessionInfo.getStatus() < 4 && sessionInfo.getLastChatMessage() != null && !sessionInfo.isSlot()) { // get count new Messages
            count = sessionInfo.getMessages().stream().filter(messageInfo -> messageInfo.getStatus() == 1).count();
        }
        return count;
    }

    /**
     * Counts messages with status 12 only for sessions with status below 4 that have a last call.
     */
    public long getMissedCallsCount(SessionInfo sessionInfo) {
        long count = 0;
        if (sessionInfo.getStatus() < 4 && sessionInfo.getLastCall() != null) { // get count missedCalls
            count = sessionInfo.getMessages().stream()
                    .filter(messageInfo -> messageInfo.getStatus() == 12)
                    .count();
        }
        return count;
    }

    /**
     * Matches the session's display string case-insensitively, or the single party through
     * isContactInfoInTheList; a null or empty text returns the input list.
     */
    public List<SessionInfo> getSessions(List<SessionInfo> mListValues, String inputText) {
        if( inputText != null && !inputText.isEmpty()) {
            return mListValues.stream()
                    .filter(sessionInfo -> sessionInfo.toString().toLowerCase().contains(inputText.toLowerCase())
                            || sessionInfo.getParties().size() == 1 && isContactInfoInTheList(sessionInfo.getParties().get(0), inputText))
                    .collect(Collectors.toList());
        }
        return mListValues;
    }

    /**
     * True when any message of type 20, 1 or 15 contains the text, ignoring case; a null message
     * list gives false.
     */
    private boolean isHasInMessage(SessionInfo sessionInfo, String inputText) {
        return  sessionInfo.getMessages() != null &&
                sessionInfo.getMessages().stream()
                        .anyMatch(messageInfo -> (messageInfo.getType() == 20 ||
                                messageInfo.getType() == 1 || messageInfo.getType() == 15)
                                && messageInfo.getContent().toLowerCase().contains(inputText.toLowerCase()));
    }

    /**
     * CallDateHandler rows are left out of the name match but can still match through the single
     * party's phone numbers. The prefix reaches checkPhone as given, so it is compared against
     * lowercased numbers.
     */
    public List<SessionInfo> getCalls(List<SessionInfo> mListValues, String prefix) {

        if(prefix != null && !prefix.isEmpty()) {
            return mListValues.stream()
                   .filter(sessionInfo -> !(sessionInfo instanceof CallDateHandler) && sessionInfo.toString() != null && sessionInfo.toString().toLowerCase()
                    .contains(prefix.toLowerCase())
                            || sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1
                            && checkPhone(sessionInfo.getParties().get(0), prefix))
                   .collect(Collectors.toList());
        }
                  
        return mListValues;
    }

    /**
     * Checks the "extension" (else "ext") property first, then every phone detail with spaces and
     * parentheses removed and lowercased. Example: "(555) 12 34" becomes "5551234", which contains
     * "5512". Callers pass a lowercased prefix for case-insensitive results.
     */
    private boolean checkPhone(ContactInfo contactInfo, String prefix) {
        Optional<String> ext = Optional.ofNullable((String)Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
        if( ext.isPresent() && ext.get().contains(prefix)) {
            return true;
        }

        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
        details.forEach(detail -> {
            String number = "";
            if (detail.getValue() instanceof Map) {
                Map m = (Map) detail.getValue();
                number = (String) m.get("value");
            } else {
                number = detail.getValue().toString();
            }
            if (number != null && !number.isEmpty()) {
                number = number.replaceAll("\\s+|\\(|\\)", "");
                boolean eqvPhone = number.toLowerCase().contains(prefix);
                if (eqvPhone) {
                    atomicBoolean.set(true);
                }
            }
        });
        return atomicBoolean.get();
    }

    public List<SessionInfo> getCalls() {
        return getCalls("");
    }

    /**
     * Keeps non-channel, non-public sessions that have messages and at least one qualifying call.
     * A non-empty prefix must start the name, start a later word of it, or appear in the last
     * call's number; otherwise the single party's contact data is tried. Example: "john smith"
     * with prefix "Smi" matches through " smi". The result is sorted by natural order.
     */
    public List<SessionInfo> getCalls(String prefix) {
        Stream<SessionInfo> stream1 = getSessionInfoStream();
        List<SessionInfo> list = stream1
                .parallel()
                .filter(sessionInfo -> {
                    if (!sessionInfo.getMessages().isEmpty() && !sessionInfo.isChannel() && !sessionInfo.isPublic()) {
                        if (hasLastCall(sessionInfo)) {
                            if (!prefix.isEmpty()) {
                                MessageInfo messageInfo = sessionInfo.getLastCall();
                                String number = messageInfo.getCallPartyNumber();
                                String name = sessionInfo.toString().toLowerCase();
                                 if ( !name.startsWith(prefix.toLowerCase()) && !name.contains(" "+ prefix.toLowerCase()) &&
                                 (number == null || !number.contains(prefix)) ) {
                                    return sessionInfo.getParties().size() == 1 && isContactInfoInTheList(sessionInfo.getParties().get(0), prefix.toLowerCase());
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }).sorted() 
                .collect(Collectors.toList());
        return list;
    }

    /**
     * A call message is type 8 with bit 0x100 of its code clear.
     */
    private static boolean hasLastCall(SessionInfo sessionInfo) {
        return sessionInfo.getMessages().stream().anyMatch(
                        messageInfo -> messageInfo.getType() == 8
                                && (messageInfo.getCode() & 0x100) == 0);
    }

    public boolean isFocused() {
        return mainViewModel.isFocused();
    }

    /**
     * A debounce that also reports what it skips. Each item is tagged with a running index used as
     * its time, and queued. When debounce emits an item, every queued item with a lower index goes
     * to dropped; on completion all remaining items are dropped. Example: a, b and c arriving
     * within the window emit c and drop a and b. defer gives each subscriber its own counter and
     * queue.
     */
    public <T> ObservableTransformer<T,T> debounceTime(long time, TimeUnit unit, Scheduler scheduler, Consumer<? super T> dropped) {
        return o -> Observable.defer(() -> {
            AtomicLong index = new AtomicLong();
            Queue<Timed<T>> queue = new ConcurrentLinkedQueue<Timed<T>>();
            return o.map(v -> {
                        Timed<T> t = new Timed<>(v, index.getAndIncrement(), TimeUnit.NANOSECONDS);
                        queue.offer(t);
                        return t;
                    })
                    .debounce(time, unit, scheduler)
                    .map(timed -> {
                        while (!queue.isEmpty()) {
                            Timed<T> t = queue.peek();
                            if (t.time() < timed.time()) {
                                queue.poll();
                                dropped.accept(t.value());
                            } else if (t == timed) {
                                queue.poll();
                                break;
                            }
                        }
                        return timed.value();
                    })
                    .doOnComplete(() -> {
                        while (!queue.isEmpty()) {
                            dropped.accept(queue.poll().value());
                        }
                    });
        });
    }

    public void setMinWidth(int viewModeWithoutChat) {
        resizeHelper.setMinWidth(viewModeWithoutChat);
    }

    public int getCurrentViewMode() {
        return resizeHelper.getCurrentViewMode();
    }

    public String getLastAction() {
        return lastAction.get();
    }

    public SimpleStringProperty lastActionProperty() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction.set(lastAction);
    }

    /**
     * Does nothing until the resize helper exists.
     */
    public void checkWindowHeight(int intValue) {
        if(resizeHelper != null) {
            resizeHelper.checkWindowHeight(intValue);
        }
    }

    public void switchViewMode() {
        mainViewModel.switchViewMode();
    }

    public boolean isShareDesktopPaneShowing() {
        return mainViewModel.isShareDesktopPaneShowing();
    }

    /**
     * The current user counts as admin when listed among the session's admins, when the session
     * status is 3, or when every member is an admin (dialog type 3 with status 1). A null session
     * gives false.
     */
    public boolean isGroupAdmin(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return false;
        }
        List<String> administrator = sessionInfo.getAdmins();
        return (administrator.contains(getInstance().getUserId())
                || sessionInfo.getStatus() == 3
                || isGroupWithAllAdmins(sessionInfo));
    }

    public boolean isGroupWithAllAdmins(SessionInfo sessionInfo) {
        return sessionInfo != null
                && (sessionInfo.getDialogType() == 3
                && sessionInfo.getStatus() == 1);
    }

    /**
     * External means state -1 together with status 0.
     */
    public boolean isExternalContact(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.getState() == -1
                && contactInfo.getStatus() == 0;
    }

    public SessionInfo getCurrentSessionInfo() {
        return mainViewModel.getCurrentSessionInfo();
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        mainViewModel.chatFireScrollEvent(scrollEvent);
    }

    public boolean isRegistered() {
        return !notRegistered;
    }
    /**
     * Needs the global video right, a linked session that can make video calls, and a non-group
     * session.
     */
    public boolean canVideo(LineInfo lineInfo) {
        return canVideo() && lineInfo.getSessionInfo() != null && lineInfo.getSessionInfo().canMakeVideoCall()
                && !lineInfo.getSessionInfo().isGroup();
    }
    /**
     * Groups need meeting services instead of the global video right; both kinds must allow video
     * calls.
     */
    public boolean canVideo(SessionInfo sessionInfo)  {
        return sessionInfo.canMakeVideoCall() && (!sessionInfo.isGroup() && canVideo()
                || sessionInfo.isGroup() && hasMeetingServices());
    }

    /**
     * False without a connector or when the meeting service list is null or empty.
     */
    public boolean hasMeetingServices() {
        AtomicReference<List> list = new AtomicReference<>();
        getInstance().getClientConnector().ifPresent(clientConnector -> list.set(clientConnector.getMeetingServices()));
        return list.get() != null && !list.get().isEmpty();
    }

    /**
     * Work always goes through TimerExecutor's GUI runner, even when already on the FX thread.
     */
    public void runLater(MyAction myAction) {
        TimerExecutor.getInstance().startInGUI(myAction);
    }

    /**
     * A missing "callfromphone" property counts as not connected; a present one must be a Boolean.
     */
    public boolean isPhoneConnected() {
        return clientConnector.getProperty("callfromphone") != null
                && (boolean) clientConnector.getProperty("callfromphone");
    }

    public String getConnectedSipDevice() {
        return clientConnector.getSIPDevice();
    }

    public ContactInfo getUserInfo() {
        return clientConnector.getUserInfo(false);
    }

    public String getUserId() {
        return clientConnector.getUserId();
    }

    public boolean isMousePointerUnderWindow() {
        return resizeHelper.isMousePointerUnderWindow();
    }

    public Optional<Image> getImageFromFile(File file, int imageWidth, int imageHeight) {
        return imageUtil.getImageFromFile(file, imageWidth, imageHeight);
    }

    public ImageResource getImageResourceFromResourcesFile(String image) {
        return imageUtil.getImageResourceFromResourcesFile(image);
    }

    public void addTextAreaToReply(Pane pane, MessageInfo messageInfo) {
        clientUtil.addTextAreaToReply(pane, messageInfo);
    }

    /**
     * The callback sizes the host pane; its other methods do nothing. Pref, min and max height are
     * set equal, so the pane keeps a fixed height, capped at 200.
     */
    public VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text) {
        return clientUtil.addTextAreaToPane(pane, text, new IInnerMessageTextArea() {
            private final String t = text;
            @Override
            public void resizeParent(int height, int linesCount) {
                // Single-line text ignores the reported height and uses the width-based estimate
                // from getHeight.
                if(!t.contains("\n")) {
                    height = getHeight();
                }
                // At least 20 per line plus 30: 3 lines with a reported height of 40 give 90; 10
                // lines give 230, which the cap reduces to 200.
                int h = Math.max(20 * linesCount + 30, height);
                pane.setPrefHeight(Math.min(200, h));
                pane.setMinHeight(Math.min(200, h));
                pane.setMaxHeight(Math.min(200, h));
            }

            @Override
            public void sendMessage(String message) {

            }

            @Override
            public void clearEditedMessage() {

            }

            @Override
            public void clearMessagePane(int height) {

            }
            // Estimates wrapped lines from the width of 'a' times the text length, over a
            // 290-pixel line. Example: if the width is 7, 100 characters give 700 / 290 = 2 lines
            // and a height of 70.
            private int getHeight() {
                final Font font = new Font("Arial", Font.PLAIN, 12);
                Canvas c = new Canvas();
                FontMetrics metrics = c.getFontMetrics(font);
                int textLength = metrics.charWidth('a') * t.length();
                int linesCount = textLength / 290;
                return 20 * linesCount + 30;
            }
        });
    }

    /**
     * The wake-up call is made 1 second later on the TimerExecutor, and its exceptions are printed
     * rather than passed on.
     */
    public void onWakeUp() {
        TimerExecutor.getInstance().setMyAction(() -> {
            try {
                clientConnector.onWakeUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).startWithDelay(1000);
    }
}
