/*
 * Receives an action name with its data map from a notifier.
 */
package net.calrora.client.connector.observer;

import java.util.Map;

public interface IGUIObservable
{
    void onNotifiedMessage(String actionName, Map<String, Object> data);
}
