/*
 * Turns per-contact callbacks into observer messages and main view updates. A state, status or
 * info change sends its action with the contact under KEY_CONTACT_INFO. It then calls
 * onContactInfoStateChanged on the main view model when one exists. Image events only notify,
 * adding an avatar refresh when the image changed on the server.
 */
package net.calrora.client.connector.clientlisteners.listeners;

import java.util.HashMap;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.views.mainview.model.MainViewModel;

import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactInfo;

/**
 * One instance is attached to every contact; routes its events to the observers and the main view.
 */
public class ContactListener implements ContactEventListener {

    private static final String TAG = "ContactListener";

    /**
     * The model whose notifyMessage delivers to the observers; it is shared with the other
     * listeners.
     */
    private final ClientListenersModel clientListenersModel;

    public ContactListener(ClientListenersModel clientListenersModel) {
        this.clientListenersModel = clientListenersModel;
    }

    @Override
    public void contactStateChanged(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "contactStateChanged " + contactInfo + " state=" + contactInfo.getState());
        // Observers are told first, then the main view.
        notify(IntentConstants.CONTACT_STATE_CHANGED, contactInfo);
        stateChanged(contactInfo);
    }

    @Override
    public void contactStatusChanged(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "contactStatusChanged " + contactInfo + " status=" + contactInfo.getStatus());
        notify(IntentConstants.CONTACT_STATUS_CHANGED, contactInfo);
        stateChanged(contactInfo);
    }

    @Override
    public void contactInfoChanged(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "contactInfoChanged " + contactInfo);
        notify(IntentConstants.CONTACT_DATA_UPDATED, contactInfo);
        stateChanged(contactInfo);
    }

    /**
     * A downloaded avatar goes to the avatar panes (CONTACT_IMAGE_LOAD); a change on the server
     * makes the open chat reload its avatars.
     */
    @Override
    public void contactImageChanged(ContactInfo contactInfo, boolean loaded) {
        ClientSingleton.toLog(TAG, "contactImageChanged " + contactInfo + " loaded=" + loaded);
        if (loaded) {
            notify(IntentConstants.CONTACT_IMAGE_LOAD, contactInfo);
        } else {
            // CONTACT_IMAGE_CHANGED goes out before the avatar refresh, and it goes out even
            // without a main view model.
            notify(IntentConstants.CONTACT_IMAGE_CHANGED, contactInfo);
            MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
            if (mainViewModel != null) {
                mainViewModel.onUsersAvatarUpdated();
            }
        }
    }

    private void notify(String action, ContactInfo contactInfo) {
        // A fresh map per call, so no two events share a payload.
        Map<String, Object> data = new HashMap<>();
        data.put(IntentConstants.KEY_CONTACT_INFO, contactInfo);
        clientListenersModel.notifyMessage(action, data);
    }

    private void stateChanged(ContactInfo contactInfo) {
        MainViewModel mainViewModel = ClientSingleton.getInstance().getMainViewModel();
        // Before a main view model exists, only the observers hear of the change.
        if (mainViewModel != null) {
            mainViewModel.onContactInfoStateChanged(contactInfo);
        }
    }
}
