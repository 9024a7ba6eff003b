/*
 * Owner of a tab's cells: BaseCell hands selection and context-menu requests to it, passing the
 * triggering mouse event or null.
 */
package net.calrora.client.views.tabs.utils;

import javafx.scene.input.MouseEvent;

public interface ICellSelection {
	
	public void setSelectedTabCell(BaseCell baseCell, MouseEvent mouseEvent);
	
	public void showContextMenu(BaseCell baseCell, MouseEvent mouseEvent);
	
	public void hideContextMenu(BaseCell baseCell);
	
	public boolean isContextMenuShowing();
}
