/*
 * Shows one fixed-size row for a contact or session in a tab list, holding either a ContactInfo or
 * a SessionInfo. The row is laid out left to right as a radio-button slot, an optional icon slot
 * and a growing content container; callers fill the last two through addToIconView and
 * addToContainerView. Mouse filters set in the constructor do three things: in view mode 1,
 * hovering styles the row and shows a call button; clicks on the content are passed to an
 * ICellSelection to select the row or open a context menu; in multi-selection mode, clicks toggle
 * the radio button. dispose undoes the filters and bindings that the constructor set up.
 */
package net.calrora.client.views.tabs.utils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.settings.MyRadioButton;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class BaseCell extends HBox {

	/**
	 * Set by the first addMyRadioButton call; it runs both on radio clicks and on content clicks
	 * in multi-selection mode.
	 */
	private MyAction myRadioButtonAction;
	/**
	 * Created in the constructor but attached only while the row is hovered; deselecting the style
	 * detaches it again.
	 */
	private CallViewButton callImageButton;
	private final String currentStyle = "";

	/**
	 * Grows to take the row's leftover width; only clicks inside it are routed by
	 * viewContainerMouseEvent.
	 */
	private final HBox viewContainer = new HBox();
	private final HBox radioButtonViewContainer = new HBox();
	private final HBox iconViewContainer = new HBox();

	private MyRadioButton myRadioButton;

	private MyAction onMouseEnteredAction;
	private MyAction onMouseExitedAction;
	
	public enum ITEM_MODE {
		AUTORIZED_CONTACT_ITEM,
		NOT_AUTORIZED_CONTACT_ITEM,
		SESSION_ITEM, CALL_ITEM
	}

	/**
	 * May be null, in which case selecting only restyles this row.
	 */
	private ICellSelection iCellSelection = null;
	private boolean isSelectedCell;

	public MyRadioButton getMyRadioButton() {
		return myRadioButton;
	}
	
	/**
	 * Min and pref width both return 280, so parent layouts cannot shrink the row below its pinned
	 * width.
	 */
	@Override
	public double computeMinWidth(double height) {
		return getViewWidth();
	}
	
	@Override
	public double computePrefWidth(double height) {
		return getViewWidth();
	}
	
	@Override
	public double computePrefHeight(double height) {
		return 32;
	}

	public void setOnMouseEnteredAction(final MyAction onMouseEnteredAction) {
		this.onMouseEnteredAction = onMouseEnteredAction;
	}
	
	public void setOnMouseExitedAction(final MyAction onMouseExitedAction) {
		this.onMouseExitedAction = onMouseExitedAction;
	}
	
	public boolean isSelectedCell() {
		return isSelectedCell;
	}
	
	/**
	 * Deselecting also queues removal of the call button through runLater, so the button
	 * disappears whenever the row loses its highlight.
	 */
	public void setSelectedCellStyle(final boolean isSelectedCell) {
		this.isSelectedCell = isSelectedCell;
		Theme.getInstance().applyTabCellTo(this, this.isSelectedCell);

		if (isSelectedCell == false) {
			ClientSingleton
					.getInstance()
					.runLater(
							() -> {
								getChildren().remove(callImageButton);
							});
		}
	}

	public void setInfoCell(final Object infoCell) {
		this.infoCell = infoCell;
	}

	/**
	 * Children are added in the order radio slot, icon slot, content, which fixes their
	 * left-to-right placement; NOT_AUTORIZED_CONTACT_ITEM rows get no icon slot. infoCell must be
	 * a ContactInfo or a SessionInfo, because the call, id and info methods cast to one or the
	 * other.
	 */
	public BaseCell(final ITEM_MODE itemMode, final ICellSelection iCellSelection, final Object infoCell) {
		setAlignment(Pos.CENTER_LEFT);

		this.infoCell = infoCell;

		this.iCellSelection = iCellSelection;

		setMinWidth(getViewWidth());
		setMaxWidth(getViewWidth());
		setPrefWidth(getViewWidth());

		addRadioButtonView();

		if (itemMode != ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM) {
			addIconView();
		}
		
		HBox.setHgrow(viewContainer, Priority.ALWAYS);

		viewContainer.setAlignment(Pos.CENTER_LEFT);
		viewContainer.setPadding(new Insets(0, 10.0, 0, 0));
		getChildren().add(viewContainer);
		
		setPadding(new Insets(0, 0, 0, 18));

		ClientSingleton.getInstance().setMouseCursor(this);
		
		final String imagePath = "list_phone.png";
		// The handler reads this.infoCell at click time, so a later setInfoCell changes what gets
		// dialled.
		callImageButton = new CallViewButton(imagePath, e -> {
			ClientSingleton.toLog(this.getClass().getSimpleName(), "makeCall infoCell=" + this.infoCell + " getClass()=" + this.infoCell.getClass());
			if (this.infoCell instanceof ContactInfo) {
				AudioCaller.makeCall((ContactInfo) this.infoCell);
			} else {
				final SessionInfo sessionInfo = (SessionInfo) this.infoCell;
				// Group sessions ask for confirmation first, and the call is made only from the
				// alert callback and only if a client connector is present.
				if (sessionInfo.isGroup()) {

					ClientSingleton
							.getInstance()
							.showAlert(
									ClientSingleton.getInstance().getString("group_start_conference"),
									ClientSingleton.getInstance().getString("alert_dialog_title3"),
									alertEvent -> {
										ClientSingleton
												.getInstance()
												.getClientConnector()
												.ifPresent(
														clientConnector -> {
															ClientSingleton
																	.toLog(this.getClass()
																			.getSimpleName(),
																			"makeCall sessionInfo="
																					+ sessionInfo);
															AudioCaller.makeCall(
																	sessionInfo, false);
														});
									});
				} else {
					AudioCaller.makeCall((SessionInfo) this.infoCell, false);
				}
			}
			// Consumed so that handlers above the button do not also react to this click.
			e.consume();
		});

		HBox.setMargin(callImageButton, new Insets(0, 15.0, 0, 0));

		// Filters run in the capture phase, before handlers on the children. The handler fields
		// are final so that dispose can remove the same instances.
		this.viewContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, this.viewContainerMouseEvent);
		this.addEventFilter(MouseEvent.MOUSE_ENTERED, mouseEvent);
		this.addEventFilter(MouseEvent.MOUSE_EXITED, releaseMouseEvent);
		
		// Applies the unselected theme and makes sure the call button starts detached.
		setSelectedCellStyle(false);
	}

	/**
	 * Hover runs only in view mode 1. Contacts always get the call button, because getSessionInfo
	 * returns null for them; group sessions get it only when the user is a group admin.
	 */
	private final EventHandler<MouseEvent> mouseEvent = event -> {
		final SessionInfo sessionInfo = BaseCell.this.getSessionInfo();
		if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
			setSelectedCellStyle(true);
			
			if (onMouseEnteredAction != null) {
				onMouseEnteredAction.execute();
			}
			
			if (sessionInfo != null && sessionInfo.isGroup()
					&& !ClientSingleton.getInstance().isGroupAdmin(sessionInfo)) {
				getChildren().remove(callImageButton);
			} else if (!getChildren().contains(callImageButton)) {
				getChildren().add(callImageButton);
			}
		}
	};
	
	/**
	 * Deselecting the style also removes the call button, so no separate removal is needed here.
	 */
	private final EventHandler<MouseEvent> releaseMouseEvent = event -> {
		if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
			setSelectedCellStyle(false);
			if (onMouseExitedAction != null) {
				onMouseExitedAction.execute();
			}
		}
	};

	/**
	 * In multi-selection mode a click only runs the radio action. A right-click on an unselected
	 * row selects it without the event and shows the menu 400 ms later on the GUI thread; on a
	 * selected row it shows the menu at once. Exceptions are printed rather than passed on to
	 * JavaFX.
	 */
	private final EventHandler<MouseEvent> viewContainerMouseEvent = event -> {
		try {
			ClientSingleton.toLog(getClass().getSimpleName(),
					"MouseEvent.MOUSE_CLICKED mouseEvent.getClickCount()=" + event.getClickCount()
							+ " isSelectedCell=" + isSelectedCell + " iCellSelection=" + iCellSelection);

			// in multi-selection mode a click toggles the radio button instead of selecting the cell
			if (iCellSelection != null && iCellSelection instanceof IRemovebleCellInterface
					&& ((IRemovebleCellInterface) iCellSelection).isMultiSelectionMode()) {
				if (myRadioButtonAction != null) {
					myRadioButtonAction.execute();
				}
				return;
			}

			if (event.getButton() == MouseButton.SECONDARY) {
				if (!isSelectedCell) {
					setSelectedCell(null);
					TimerExecutor.getInstance().setMyAction(() -> iCellSelection.showContextMenu(this, event))
							.startWithDelayInGUIThread(400L);
				} else {
					setSelectedCell(event);
					iCellSelection.showContextMenu(this, event);
				}
			} else if (ClientSingleton.getInstance().getCurrentViewMode() == 1) {
				// In view mode 1, hover already highlights the row, so only a double click counts
				// as a selection; the style is cleared before handing over to the selection owner.
				if (event.getClickCount() == 2) {
					setSelectedCellStyle(false);
					setSelectedCell(null);
				}
			} else if (!isSelectedCell && event.getClickCount() == 1) {
				setSelectedCell(null);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	};

	private float getViewWidth() {
		return 280;
	}

	/**
	 * Replaces any previous content, so the icon slot holds at most one node.
	 */
	public void addToIconView(final Node pane) {
		clearIconContaitner();
		iconViewContainer.getChildren().add(pane);
	}
	
	public void clearIconContaitner() {
		iconViewContainer.getChildren().clear();
	}
	
	public void setRadioButtonVisibility(final boolean mode) {
		if (myRadioButton != null) {
			myRadioButton.setVisible(mode);
		}
	}

	/**
	 * Guarded because JavaFX rejects adding the same node twice to one parent.
	 */
	public void addToContainerView(final Node pane) {
		if (!viewContainer.getChildren().contains(pane)) {
			viewContainer.getChildren().add(pane);
		}
	}

	public void removeFromContainerView(final Node pane) {
		viewContainer.getChildren().remove(pane);
	}

	/**
	 * mouseEvent may be null; the owner decides how to apply the selection, and without an owner
	 * the row just highlights itself.
	 */
	public void setSelectedCell(final MouseEvent mouseEvent) {
		if (iCellSelection != null) {
			iCellSelection.setSelectedTabCell(this, mouseEvent);
		} else {
			setSelectedCellStyle(true);
		}
	}

	protected void setCellTextStyle(final Label label) {
		setCellTextStyle(label, false);
	}

	protected void setCellTextStyle(final Label label, final boolean isWhite) {
		Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, label);
	}
	
	/**
	 * Contacts use the user id from ClientSingleton and sessions use their session id. When either
	 * is null, the string form of hashCode is used instead, so the result is never null but is
	 * tied to this cell instance.
	 */
	public String getCellId() {
		String id = null;
		if (infoCell instanceof ContactInfo) {
			final ContactInfo contactInfo = (ContactInfo) infoCell;
			id = ClientSingleton.getInstance().getUserID(contactInfo);
		} else {
			final SessionInfo sessionInfo = (SessionInfo) infoCell;
			if (sessionInfo.getSessionId() != null) {
				id = sessionInfo.getSessionId();
			} 
		}

		if (id == null) {
			id = String.valueOf(hashCode());
		}
		return id;
	}
	
	private Object infoCell;

	public void update() {
		
	}
	
	public void updateNewMessages() {
		
	}

	/**
	 * For a session it returns the first party, so the session needs at least one party and that
	 * party must be a ContactInfo.
	 */
	public ContactInfo getContactInfo() {
		ContactInfo contactInfo = null;
		if (infoCell instanceof ContactInfo) {
			contactInfo = (ContactInfo) infoCell;
		} else {
			final SessionInfo sessionInfo = (SessionInfo) infoCell;
			contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
		}
		return contactInfo;
	}

	public SessionInfo getSessionInfo() {
		if (infoCell instanceof ContactInfo) {
			return null;
		} else {
			return (SessionInfo) infoCell;
		}
	}

	/**
	 * A contact qualifies only if its status is neither 0 nor 3, it is not a user, feature or
	 * phone, and both its name and its toString are non-empty. A session qualifies only if its
	 * status is negative.
	 */
	public boolean isShareContactInfo() {
		ContactInfo contactInfo = null;
		if (infoCell instanceof ContactInfo) {
			contactInfo = (ContactInfo) infoCell;
		
			return (contactInfo.getStatus() != 0 &&
					contactInfo.isUser() == false &&
					contactInfo.isFeature() == false &&
					contactInfo.isPhone() == false &&
					contactInfo.getName() != null &&
					contactInfo.getName().isEmpty() == false &&
					contactInfo.toString() != null &&
					contactInfo.toString().isEmpty() == false &&
					contactInfo.getStatus() != 3 &&
					"".equals(contactInfo.getName()) == false);
		} else {
			final SessionInfo si = (SessionInfo) infoCell;
			return si.getStatus() < 0;
		}
	}
	
	/**
	 * Unbinds the slot heights and removes the three filters registered in the constructor, then
	 * hands the row to ClientSingleton.releaseViewResources.
	 */
	public void dispose() {
		if (radioButtonViewContainer != null)
			radioButtonViewContainer.prefHeightProperty().unbind();
		
		if (iconViewContainer != null)
			iconViewContainer.prefHeightProperty().unbind();
		
		if (callImageButton != null) 
			callImageButton.onRelease();
			
		viewContainer.removeEventFilter(MouseEvent.MOUSE_CLICKED, viewContainerMouseEvent);
		removeEventFilter(MouseEvent.MOUSE_ENTERED, mouseEvent);
		removeEventFilter(MouseEvent.MOUSE_EXITED, releaseMouseEvent);
		
		onMouseEnteredAction = null;
		onMouseExitedAction = null;
		
		ClientSingleton.getInstance().releaseViewResources(this);
	}
	
	public void setName() {
	}

	public String getCellObjectId() {
		return null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " +  infoCell.toString() + " id=" + getCellId();
	}
	
	/**
	 * Only the first call has any effect; later calls keep the original button and action.
	 */
	public void addMyRadioButton(final MyAction myAction) {
		if (myRadioButton == null) {
			
			myRadioButtonAction = myAction;
			
			myRadioButton = new MyRadioButton();
			myRadioButton.setRadioRadius(13);
			myRadioButton.setDotRadius(7);
			myRadioButton.setOnMouseClicked(event -> {
				myAction.execute();
			});
			
			radioButtonViewContainer.getChildren().add(myRadioButton);
		}
	}
	
	/**
	 * The slot is fixed at 30 px wide and is bound to the row height so the button stays
	 * vertically centred; addIconView does the same at 20 px.
	 */
	private void addRadioButtonView() {
		radioButtonViewContainer.setAlignment(Pos.CENTER);
		radioButtonViewContainer.prefHeightProperty().bind(heightProperty());
		radioButtonViewContainer.setPrefWidth(30);
		radioButtonViewContainer.setMinWidth(30);
		radioButtonViewContainer.setMaxWidth(30);

		getChildren().add(radioButtonViewContainer);
	}
	
	private void addIconView() {
		iconViewContainer.setAlignment(Pos.CENTER);
		iconViewContainer.setPrefWidth(20);
		iconViewContainer.setMinWidth(20);
		iconViewContainer.setMaxWidth(20);
		iconViewContainer.prefHeightProperty().bind(heightProperty());
		
		getChildren().add(iconViewContainer);
	}

	/**
	 * Does nothing until addMyRadioButton has created the button.
	 */
	public void setRadioButtonBorder(final String style, final boolean mode) {
		if (myRadioButton != null) {
			myRadioButton.setBorderColor(style);
			myRadioButton.setSelected(mode);
		}
	}
	
}
