/*
 * Called on Escape in the search field. ContactsMultiColumnList then runs its close handler.
 */
package net.calrora.client.views.contactslist;

/**
 * Asked by a ScrolledContactInfosList to close the stage that holds it.
 */
public interface IHideStage {
    void hideStage();
}
