/*
 * Registers and removes IGUIObservable receivers per action name, singly or all at once.
 */
package net.calrora.client.connector.observer;

public interface IGUIObserver
{

    void registerObserver(IGUIObservable iGuiObserver, String action);

    void registerObserver(IGUIObservable iGuiObserver, String[] actions);

    void removeObserver(IGUIObservable iGuiObserver, String action);

    void releaseAllObservers();
}
