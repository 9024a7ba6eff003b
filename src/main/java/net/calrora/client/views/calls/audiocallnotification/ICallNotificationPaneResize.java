/*
 * Callbacks the notification panes call to restore their window's start position.
 */
package net.calrora.client.views.calls.audiocallnotification;

public interface ICallNotificationPaneResize {

    void relocateOnStartPosition();

    boolean onResize();
}
