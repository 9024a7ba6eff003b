/*
 * Receives connector-wide callbacks from the smile.cti client library and passes them on. Each
 * handler logs the event. It then either hands it to the main view model, skipped while none
 * exists, or wraps the payload in a fresh map keyed by IntentConstants and sends it through
 * ClientListenersModel.notifyMessage. When sessions and contacts arrive, per-item listeners are
 * also attached through the same model, so later events reach SessionListener and ContactListener.
 */
package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Connector-wide events: own state, readiness, sessions and contacts appearing or leaving, the desk
 * phone and audio devices.
 */
public class ClientListener implements ClientEventListener {

    private static final String TAG = "ClientListener";

    /**
     * Shared model that owns the per-item listeners and the observers.
     */
    private final ClientListenersModel clientListenersModel;
    /**
     * Last state from clientStateChanged, 0 before the first; volatile so readers on other threads
     * see the latest value.
     */
    private volatile int currentClientState = 0;

    public ClientListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    public int getCurrentClientState() {
        return currentClientState;
    }

    @Override
    public void clientStateChanged(int state) {
        ClientSingleton.toLog(TAG, "clientStateChanged state=" + state);
        // Stored before the view is told, and kept even when no main view model exists yet.
        currentClientState = state;
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        if (mainViewModel != null) {
            mainViewModel.clientStateChanged(state);
        }
    }

    /**
     * Attaches the contact and session listeners to everything loaded and sends INIT_OK.
     */
    @Override
    public void clientReady() {
        ClientSingleton.toLog(TAG, "clientReady");
        clientListenersModel.initListeners();
    }

    @Override
    public void sessionCreated(SessionInfo sessionInfo) {
        ClientSingleton.toLog(TAG, "sessionCreated " + sessionInfo);
        // The session's listener is attached before SESSION_CREATED goes out to observers.
        clientListenersModel.addSessionListener(sessionInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
        clientListenersModel.notifyMessage(IntentConstants.SESSION_CREATED, data);
    }

    @Override
    public void sessionRemoved(SessionInfo sessionInfo) {
        // No listener is detached here; observers are only told.
        ClientSingleton.toLog(TAG, "sessionRemoved " + sessionInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_SESSION_INFO, sessionInfo);
        clientListenersModel.notifyMessage(IntentConstants.SESSION_REMOVED, data);
    }

    @Override
    public void contactAdded(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "contactAdded " + contactInfo);
        clientListenersModel.addContactListener(contactInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_CONTACT_INFO, contactInfo);
        clientListenersModel.notifyMessage(IntentConstants.CONTACT_ADDED, data);
    }

    @Override
    public void contactRemoved(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "contactRemoved " + contactInfo);
        // The contact's listener is detached before CONTACT_REMOVED goes out.
        clientListenersModel.removeContactListener(contactInfo);
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_CONTACT_INFO, contactInfo);
        clientListenersModel.notifyMessage(IntentConstants.CONTACT_REMOVED, data);
    }

    /**
     * The event names are the actions the main view handles (Constants.ASSISTANT_*, PHONE_DEVICE_*).
     */
    @Override
    public void deviceEvent(String event, String device) {
        ClientSingleton.toLog(TAG, "deviceEvent " + event + " device=" + device);
        Map<String, Object> data = new HashMap<>();
        data.put(Constants.DEVICE_INFO, device);
        // The raw event string becomes the action name, with the device under
        // Constants.DEVICE_INFO.
        clientListenersModel.notifyMessage(event, data);
    }
}
