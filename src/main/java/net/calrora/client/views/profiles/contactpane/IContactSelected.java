/*
 * Callback a row uses to report a contact's new selection state.
 */
package net.calrora.client.views.profiles.contactpane;

import smile.cti.client.ContactInfo;

public interface IContactSelected {
    void contactSelected(ContactInfo contactInfo, boolean isSelected);
}
