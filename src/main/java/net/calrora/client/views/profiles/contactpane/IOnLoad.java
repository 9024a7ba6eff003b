/*
 * Single-method listener for whoever must react once a contact list refreshes.
 */
package net.calrora.client.views.profiles.contactpane;

/**
 * Told when a contact list has been (re)populated.
 */
public interface IOnLoad {
    void listUpdated();
}
