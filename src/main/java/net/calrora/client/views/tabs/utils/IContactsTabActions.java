/*
 * Contacts-tab callback that adds or removes the cells under a contact header, on top of
 * multi-selection handling.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;

public interface IContactsTabActions extends IRemovebleCellInterface {

	public void removeCells(ContactInfoHeader contactInfoHeader);

	public void addCells(ContactInfoHeader contactInfoHeader);
}
