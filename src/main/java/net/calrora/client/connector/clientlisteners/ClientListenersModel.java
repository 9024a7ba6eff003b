/*
 * Central hub that attaches listeners to the connector's lines, sessions and contacts and routes
 * notification messages to one of four scheduled ClientObserver channels. The constructor creates
 * and starts the observers. initClientListener, initListeners and initLineInfoListeners then wire
 * listeners to the client data. notifyMessage, registerObserver and removeObserver all pass
 * through getObserver, which finds the message in observersActions and uses the observer at the
 * same index, falling back to the general channel. addContactListener and addSessionListener use
 * listener fields that are set only once initListeners has run, so that call has to come first.
 */
package net.calrora.client.connector.clientlisteners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.listeners.ClientListener;
import net.calrora.client.connector.clientlisteners.listeners.ContactListener;
import net.calrora.client.connector.clientlisteners.listeners.SessionListener;
import net.calrora.client.connector.observer.ClientObserver;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.calls.audiocontrolls.ILineListener;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class ClientListenersModel {

    private ClientListener clientListener;
    private ContactListener contactListener;
    private SessionListener sessionListener;

    /**
     * Index in observers of the general channel; getObserver falls back to it for any message
     * found in no action list.
     */
    private final int CLIENT_OBSERVER = 3;
    /**
     * Receives one pane per line from initLineInfoListeners and is handed to the UI as an
     * observable list.
     */
    private final ObservableList<LineInfoPane> lineInfoPanes = FXCollections.observableArrayList();
    private final List<ClientObserver> observers = new ArrayList<>();
    // the action list at each index belongs to the observer at the same index in observers
    private final List<List<String>> observersActions = new ArrayList<>();

    private final String TAG = getClass().getSimpleName();

    /**
     * Passed to every observer's startWithScheduled when initObservers starts them.
     */
    private final int notificationDelay = 200;

    public ClientListenersModel(){
        initObservers();
    }

    /**
     * Creates the client listener lazily on the first call and returns that same instance on later
     * calls.
     */
    public ClientListener initClientListener(){
        if(clientListener == null)
            clientListener = new ClientListener(this);
        return clientListener;
    }

    /**
     * Builds a LineInfoPane for every line the connector reports and registers that pane as the
     * line's event listener. The method returns early, adding no panes, when no connector is
     * present. Each call appends new panes and does not clear earlier ones.
     */
    public void initLineInfoListeners(ILineListener iLineListener){
        Optional<ClientConnector> oCC =  ClientSingleton.getInstance().getClientConnector();
        if(oCC.isEmpty())
            return;
        List<LineInfo> lineInfos = oCC.get().getLines();
        ClientSingleton.toLog(TAG,"initLineInfoListeners setListeners lines="+lineInfos);
        int currentPane = 0;
        // The view mode property is optional. When absent, panes start in mode 0; when present, it
        // is cast to int, so it must hold an Integer.
        if(oCC.get().getProperty(Constants.CURRENT_VIEW_MODE) != null)
            currentPane = (int) oCC.get().getProperty(Constants.CURRENT_VIEW_MODE);
        ClientSingleton.toLog(getClass().getSimpleName(),"onStart currentViewPaneMode "+currentPane);

        int anI = 0;
        for(LineInfo lineInfo : lineInfos){
            ClientSingleton.toLog(TAG,"initLineInfoListeners lineiNFO: "+lineInfo+" lineInfo.getState()="+lineInfo.getState());
            LineInfoPane pane = new LineInfoPane(lineInfo, iLineListener,currentPane);
            lineInfoPanes.add(pane);
            lineInfo.addLineEventListener(pane);
        }
        ClientSingleton.toLog(TAG,System.currentTimeMillis()+": initLineInfoListeners done ");
    }

    public ObservableList<LineInfoPane> getLineInfoPanes(){
        return lineInfoPanes;
    }

    /**
     * Requires initClientListener to have run first, because clientListener stays null until then.
     */
    public int getCurrentState(){
        return clientListener.getCurrentClientState();
    }

    private void setSessionListeners() throws Exception {
        ClientSingleton.toLog(TAG,"setSessionListeners");
        // The listener is created before the connector check, so it exists even when no connector
        // is present.
        if(sessionListener == null) {
            sessionListener = new SessionListener(this);
            ClientSingleton.toLog(TAG, "create sessionListener=" + this.sessionListener.hashCode());
        }
        Optional<ClientConnector> oCC =  ClientSingleton.getInstance().getClientConnector();
        if(oCC.isEmpty())
            return;
            // Counts the sessions that get the listener, only for the log line; an AtomicInteger
            // is used because the lambda cannot modify a local int.
            AtomicInteger anI = new AtomicInteger();
            // Sessions with status 10 are skipped. For every other session, all existing
            // SessionListener instances are removed before this model's listener is added, so
            // repeated calls leave exactly one SessionListener per session.
            ClientSingleton.getInstance().getSessionInfoStream()
                    .filter(sessionInfo ->
                            sessionInfo.getStatus() != 10)
                    .forEach(sessionInfo -> {
                        for(Object cts : sessionInfo.getSessionEventListeners())
                        {
                            if(cts instanceof SessionListener)
                            {
                                sessionInfo.removeSessionEventListener((SessionListener) cts);
                            }
                        }
                        anI.addAndGet(1);
                        addSessionListener(sessionInfo);
                    });
            ClientSingleton.toLog(TAG,"setSessionListeners initiated="+anI);
    }

    private void setContactListeners() throws Exception {
        ClientSingleton.toLog(TAG,"setContactListeners");
        if(contactListener == null) {
            contactListener = new ContactListener(this);
            ClientSingleton.toLog(TAG, "create contactListener=" + this.contactListener.hashCode());
        }
        Optional<ClientConnector> oCC =  ClientSingleton.getInstance().getClientConnector();
        if(oCC.isEmpty())
            return;
        iniContactsListeners();
    }

    /**
     * Walks every contact from the connector and skips those whose toString is null or empty. Old
     * ContactListener instances are removed before the shared one is added. An exception on one
     * contact is printed and flagged, and the loop goes on to the next contact.
     */
    private void iniContactsListeners(){
        AtomicInteger anI = new AtomicInteger();
        AtomicBoolean isHasError = new AtomicBoolean();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            Iterator<ContactInfo> iterator = clientConnector.getContactInfos();
            while (iterator.hasNext()){
                ContactInfo contactInfo = iterator.next();
                if(contactInfo.toString() != null && !contactInfo.toString().isEmpty()){
                    try {
                        for(Object cts : contactInfo.getContactEventListeners())
                        {
                            if(cts instanceof ContactListener)
                                contactInfo.removeListener((ContactListener)cts);
                        }
                        anI.addAndGet(1);
                        contactInfo.addListener(contactListener);
                    }catch(Exception ex){
                        isHasError.set(true);
                        ex.printStackTrace();
                    }
                }
            }
        });
        ClientSingleton.toLog(TAG,"setContactListeners initiated="+anI);
        isHasError.get();
    }

    /**
     * The add order must match observersActions below, because the action list at index i decides
     * which messages the observer at index i receives. The fourth list is empty, so that observer
     * gets only messages routed to it by fallback.
     */
    private void initObservers(){
            observers.add(ClientObserver.getInstance("chatMessageObserver").startWithScheduled(notificationDelay));   //  0
            observers.add(ClientObserver.getInstance("contactsMessageObserver").startWithScheduled(notificationDelay)); // 1
            observers.add(ClientObserver.getInstance("sessionsMessageObserver").startWithScheduled(notificationDelay)); // 2
            observers.add(ClientObserver.getInstance("clientObserver").startWithScheduled(notificationDelay));  //3

        observersActions.add(Arrays.asList(new String[]{Constants.EDIT_MESSAGE, Constants.REMOVE_HIDEN_MESSAGE, Constants.REPAINT_CHAT_MESSAGE}));
        observersActions.add(Arrays.asList(new String[]{IntentConstants.CONTACT_STATUS_CHANGED, IntentConstants.CONTACT_IMAGE_LOAD, IntentConstants.CONTACT_ADDED, IntentConstants.CONTACT_STATE_CHANGED, IntentConstants.CONTACT_IMAGE_CHANGED}));
        observersActions.add(Arrays.asList(new String[]{IntentConstants.ON_FOCUSED,IntentConstants.SESSION_IMAGE_LOAD, IntentConstants.SESSION_CREATED, IntentConstants.SESSION_REMOVED, Constants.CHECK_NEW_MESSAGES, Constants.OPEN_SESSION, Constants.OPEN_PROFILE, Constants.OPEN_PROFILE_EDITOR, "clearChatMessagePane"}));
        observersActions.add(new ArrayList<>());
    }

    /**
     * Stops each of the four observers through its own shotDown.
     */
    public void shotDown(){
        for(ClientObserver observer : observers)
            observer.shotDown();
    }

    /**
     * Session and contact setup are guarded separately, so a failure in one still lets the other
     * run. INIT_OK is notified after both, whatever their outcome.
     */
    public void initListeners(){
        try {
            setSessionListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setContactListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyMessage(IntentConstants.INIT_OK,null);
    }

    /**
     * Uses the shared contactListener created in setContactListeners; the field is null before
     * initListeners has run.
     */
    public void addContactListener(ContactInfo contactInfo){
        contactInfo.addListener(contactListener);
    }

    public void removeContactListener(ContactInfo contactInfo){
        contactInfo.removeListener(contactListener);
    }

    /**
     * Uses the shared sessionListener created in setSessionListeners; the field is null before
     * initListeners has run.
     */
    public void addSessionListener(SessionInfo sessionInfo){
        sessionInfo.addSessionEventListener(sessionListener);
    }

    /**
     * Routes the message and its optional args to the channel chosen by getObserver.
     */
    public void notifyMessage(String message, Map<String, Object> args){
        getObserver(message).onNotifiedMessage(message, args);
    }

    /**
     * Each message name is registered on its own channel, so one GUI observable can sit on several
     * observers at once.
     */
    public void registerObserver(IGUIObservable iguiObservable, String[] forMessage){
        for(String aForMessage : forMessage) {
            getObserver(aForMessage).registerObserver(iguiObservable, aForMessage);
        }
    }

    public void removeObserver(IGUIObservable iguiObservable, String[] forMessage){
        for(String aForMessage : forMessage) {
            getObserver(aForMessage).removeObserver(iguiObservable, aForMessage);
        }
    }

    /**
     * Linear search over the action lists in which the first list containing the message wins.
     * Example: IntentConstants.CONTACT_ADDED is in list 1, so the contacts observer is returned,
     * while a message in no list goes to index 3.
     */
    private ClientObserver getObserver(String forMessage){
        AtomicInteger anI = new AtomicInteger();
        for(List<String> singleList : observersActions){
            if(singleList.contains(forMessage))
                return observers.get(anI.get());
            else
                anI.getAndIncrement();
        }
        return observers.get(CLIENT_OBSERVER);
    }

        /**
         * Asks each observer to run its checkForRunning.
         */
        public void checkObserversStates(){
            for(ClientObserver observerItem : observers)
                observerItem.checkForRunning();
    }

    /**
     * Forwards releaseAllObservers to each of the four channels.
     */
    public void releaseAllObservers(){
        observers.forEach(iteratedClientObserver -> iteratedClientObserver.releaseAllObservers());
    }
}
