/*
 * Calls-tab callback adding a call-list reload to cell multi-selection handling.
 */
package net.calrora.client.views.tabs.utils;

public interface ICallsTabActions extends IRemovebleCellInterface {
	public void refreshCallList();
}
