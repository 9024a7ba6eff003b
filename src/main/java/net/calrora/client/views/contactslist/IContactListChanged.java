/*
 * Called after each change of the search text, once the rows have been rebuilt for it.
 */
package net.calrora.client.views.contactslist;

/**
 * Told when the contact list of a ScrolledContactInfosList changes.
 */
public interface IContactListChanged {
    void contactListChanged();
}
