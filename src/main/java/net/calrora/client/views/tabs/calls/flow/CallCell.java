/*
 * Adapts SessionInfo items to flowless cells for the calls list and picks one of three views for
 * each item. A CallSessionHeader gets a CallHeaderCellView and a CallDateHandler gets a
 * CallDateCellView, and both are rebuilt every time. Any other item is cast to CallHandler, and an
 * existing CallCellView is rebound in place rather than recreated. The constructor and updateItem
 * both go through initCell, which calls dispose before any replacement so the old node's resources
 * and width binding are released.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICallsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.SessionInfo;

public class CallCell implements Cell<SessionInfo, Node> {
	
	private final INewMessagesNotification iNewMessagesNotification;
	private final ICallsTabActions iCallsTabActions;
	/**
	 * The node currently shown; it is null after dispose, or if building a new view threw.
	 */
	private Pane sessionCell;

	public CallCell(SessionInfo sessionInfo, ICallsTabActions iCallsTabActions, INewMessagesNotification iNewMessagesNotification) {
		this.iCallsTabActions = iCallsTabActions;
		this.iNewMessagesNotification = iNewMessagesNotification;
		initCell(sessionInfo);
	}

	private void initCell(SessionInfo sessionInfo) {
		try {
			// Header and date items are never reused: the old node is disposed and a new view is
			// built each time.
			if ((sessionInfo instanceof CallSessionHeader) || (sessionInfo instanceof CallDateHandler)) {
				dispose();
				if (sessionInfo instanceof CallSessionHeader) {
					CallSessionHeader callSessionHeader = (CallSessionHeader) sessionInfo;
					sessionCell = new CallHeaderCellView(iCallsTabActions, callSessionHeader);
				} else {
					CallDateHandler dateHandler = (CallDateHandler) sessionInfo;
					sessionCell = new CallDateCellView(iCallsTabActions, dateHandler);
				}
				ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
				// Width follows the controller's width minus 10, so a width of 300 gives 290.
				sessionCell.prefWidthProperty().bind(((TabCallsController) iCallsTabActions).widthProperty().subtract(10));
			} else {
				// Any item that is neither a header nor a date is treated as a call; a cast
				// failure is printed and leaves the current node in place.
				CallHandler sessionCallHandler = (CallHandler) sessionInfo;
				createCallCell(sessionCallHandler);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void createCallCell(CallHandler sessionInfo) {
		// A current CallCellView only swaps its handler; any other node is disposed before a call
		// view replaces it.
		if (sessionCell instanceof CallCellView) {
			((CallCellView)sessionCell).bindCallHandler(sessionInfo);
		} else {
			dispose();
			sessionCell = new CallCellView(BaseCell.ITEM_MODE.CALL_ITEM, iCallsTabActions, sessionInfo);
			ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
			sessionCell.prefWidthProperty().bind(((TabCallsController) iCallsTabActions).widthProperty().subtract(10));
		}
		// When an item is selected, this row gets the selected style only if the ids match; a
		// matching id selects it and any other id clears it.
		if (iNewMessagesNotification != null) {
			iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
				CallCellView aCell = (CallCellView) sessionCell;
				try {
					aCell.setSelectedCellStyle(Objects.equals(sessionInfoId, aCell.getSessionInfo().getSessionId()));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
		}
	}

	@Override
	public Pane getNode() {
		return sessionCell;
	}

	/**
	 * Returning true lets flowless hand this cell a new item through updateItem instead of
	 * creating a new cell.
	 */
	public boolean isReusable() {
		return true;
	}

	@Override
	public void updateItem(SessionInfo sessionInfo) {
		initCell(sessionInfo);
	}

	@Override
	public void dispose() {
		if (sessionCell != null) {
			// Call and date views release their own resources; header views go through the client
			// singleton.
			if (sessionCell instanceof CallCellView) {
				((CallCellView)sessionCell).dispose();
			} else if (sessionCell instanceof CallDateCellView) {
				((CallDateCellView)sessionCell).dispose();
			} else {
				ClientSingleton.getInstance().releaseViewResources(sessionCell);
			}
			sessionCell.prefWidthProperty().unbind();
			sessionCell = null;
		}
	}
}
