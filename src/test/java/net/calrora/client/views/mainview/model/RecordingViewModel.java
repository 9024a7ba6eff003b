/*
 * Stands in for MainViewModel by overriding three callbacks so that each call is recorded:
 * incoming messages go to received as session and message pairs, and registration results go to
 * events as strings. reset must run before any callback, because both lists stay null until then.
 */
package net.calrora.client.views.mainview.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * MainViewModel as the listeners see it, without the windows: made by Rig.allocate (no
 * constructor), it records what the listeners and ClientSingleton hand to it.
 */
public class RecordingViewModel extends MainViewModel {

    public List<Object[]> received;
    public List<String> events;

    public RecordingViewModel() {
        super(null);
    }

    /**
     * Copy-on-write lists let the test iterate over them while callbacks add to them, without a
     * ConcurrentModificationException.
     */
    public void reset() {
        received = new CopyOnWriteArrayList<>();
        events = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onMessageReceived(SessionInfo sessionInfo, MessageInfo messageInfo) {
        received.add(new Object[]{sessionInfo, messageInfo});
    }

    @Override
    public void onRegistrationApp() {
        events.add("registered");
    }

    @Override
    public void onNotRegistrationApp(Map<String, Object> data) {
        events.add("notRegistered " + data);
    }
}
