// Replacement of the SDK contact callback interface.
package smile.cti.client;

/**
 * Events of one contact, registered with ContactInfo.addListener.
 */
public interface ContactEventListener {

    /** Presence state (ContactInfo.getState()) changed. */
    void contactStateChanged(ContactInfo contactInfo);

    /** Status (ContactInfo.getStatus()) changed. */
    void contactStatusChanged(ContactInfo contactInfo);

    /** Name, details, tags or properties changed. */
    void contactInfoChanged(ContactInfo contactInfo);

    /** The avatar changed on the server (loaded = false) or its file was downloaded (loaded = true). */
    void contactImageChanged(ContactInfo contactInfo, boolean loaded);
}
