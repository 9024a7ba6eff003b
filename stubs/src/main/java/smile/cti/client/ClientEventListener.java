// Replacement of the SDK client (connector-wide) callback interface.
package smile.cti.client;

/**
 * Connector-wide events, registered with ClientConnector.setClientEventListener.
 */
public interface ClientEventListener {

    /**
     * The own presence state changed (0 offline, 2 away, 3/6/7/8 busy, 4 on the phone/at the desk,
     * 5 disconnected, others online).
     */
    void clientStateChanged(int state);

    /**
     * Contacts and sessions are loaded (after init or sign-in, and again after a reload); the
     * receiver now attaches its contact and session listeners.
     */
    void clientReady();

    /** A session appeared (new chat, new call history entry). */
    void sessionCreated(SessionInfo sessionInfo);

    /** A session is gone. */
    void sessionRemoved(SessionInfo sessionInfo);

    /** A contact appeared in the directory. */
    void contactAdded(ContactInfo contactInfo);

    /** A contact left the directory. */
    void contactRemoved(ContactInfo contactInfo);

    /**
     * The desk phone (assistant) or an audio device of this machine: event is one of
     * assistant_status_registered/unregistered, assistant_state_dialing/connected/no_answered/exception,
     * assistant_state_disconnected (the call placed through the desk phone ended),
     * phone_device_connected/disconnected; device names the desk phone or the audio line.
     */
    void deviceEvent(String event, String device);
}
