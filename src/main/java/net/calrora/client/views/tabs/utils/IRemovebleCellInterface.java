/*
 * Cell owner with a multi-selection mode for deletion; cells are marked by session id and date
 * groups by their title.
 */
package net.calrora.client.views.tabs.utils;

public interface IRemovebleCellInterface extends ICellSelection {

	public void setMultiselectMode();
	
	public void selectCallCell(boolean mode, String sessionId);
	
	public void selectDateCell(boolean mode, String dateTitle);
	
	public void unselectDateCellTitle(String title);

	/**
	 * BaseCell checks this on every content click; while it is true, clicks toggle the radio
	 * button instead of selecting the row.
	 */
	public boolean isMultiSelectionMode();

	public boolean isSelectedDateForDelete(String date);

	public boolean isSelectedForDelete(String cellId);
	
}
