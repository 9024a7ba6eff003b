/*
 * Declares the calls a viewer makes when it closes or passes a ContactInfo on to another viewer.
 */
package net.calrora.client.views.chat.interfaces;

import smile.cti.client.ContactInfo;

public interface IOnCloseViewer {
    void onCloseViewer();

    void reopenProfileEditor(ContactInfo contactInfo);

    void createProfileEditor(ContactInfo selectedContact);

    void createActivitiesViewer(ContactInfo contactInfo);
}
