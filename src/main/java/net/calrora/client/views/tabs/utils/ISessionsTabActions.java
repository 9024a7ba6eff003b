/*
 * Sessions-tab callback that adds or removes the cells grouped under a session header.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

public interface ISessionsTabActions {

	public void removeCells(SessionInfoHeader sessionHeader);

	public void addCells(SessionInfoHeader sessionHeader);
}
