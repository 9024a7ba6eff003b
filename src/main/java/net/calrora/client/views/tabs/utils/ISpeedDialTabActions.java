/*
 * Speed-dial tab callback to reload the list and to add or remove the cells under a header.
 */
package net.calrora.client.views.tabs.utils;

import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;

public interface ISpeedDialTabActions {

	public void refreshSpeedDialList();
	
	public void removeCells(SpeedDialHeader speedDialHeader);

	public void addCells(SpeedDialHeader speedDialHeader);
}
