/*
 * Extends the new-message check with the hooks a session list exposes. These cover deciding
 * whether to notify, opening a cell's session or its editor, and clearing the selection. It also
 * reports the selected item id and the search text, each only when present.
 */
package net.calrora.client.views.tabs.utils;

import java.util.Optional;

import smile.cti.client.SessionInfo;

public interface INewMessagesNotification extends ICheckNewMessagesNotification {

	public boolean isNeedNotifyOnNewMessage(SessionInfo sessionInfo);

	public void openSession(BaseCell baseCell);

	public void openSessionEditor(BaseCell baseCell);

	public void sessionRemoved();
	
	public void clearSelection();

	public Optional<String> getSelectedItemId();

	public void invalidateCallsNewMessages();

	public void invalidateSessionsNewMessages();

	public Optional<String> getInputTextFromSearch();
}
