/*
 * Single hook asking a view to re-check for new messages.
 */
package net.calrora.client.views.tabs.utils;

public interface ICheckNewMessagesNotification {

	public void checkNewMessages();
}
