/*
 * Shows a date separator in the calls list as a centred title followed by the number of calls, for
 * example a date marker followed by (3). In multi-selection mode a radio button is inserted at the
 * left. Clicking it toggles its state, reports the date's session id to the
 * IRemovebleCellInterface and recolours the title. updateNode turns the mode on or off later, and
 * bind reuses the view for another date. The compute overrides fix the minimum and preferred width
 * at 205 and the preferred height at 22.
 */
package net.calrora.client.views.tabs.calls.flow;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.settings.MyRadioButton;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

public class CallDateCellView extends HBox {

	private final HBox hBox;
	private String title;
	private final Label fx_lbDateTitle = new Label();
	private CallDateHandler callDateHandler;
	private MyRadioButton myRadioButton;
	private boolean isMultiSelectionMode;
	private IRemovebleCellInterface iCallCellInterface;
	/**
	 * Returned as both the minimum and the preferred width.
	 */
	private final double PREF_WIDTH = 205;
	/**
	 * Title colour used when selected; the constructor switches it under the dark theme.
	 */
	private String selectedColor = "#c2c5d2";

	/**
	 * Event handler fres when mouse is clicked.
	 */
	private final EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> {
		// Clicks do nothing outside multi-selection mode. Inside it, the button is flipped here
		// before the parent and the title style are updated.
		if (iCallCellInterface.isMultiSelectionMode()) {
			boolean isSelected = !myRadioButton.isSelected();
			myRadioButton.setSelected(isSelected);
			iCallCellInterface.selectDateCell(isSelected, callDateHandler.getSessionId());
			setSelectedDateCell(isSelected);
		}
	};

	/**
	 * Container for displaying information about the date of calls.
	 * @param iCallCellInterface	object of the parent component
	 * @param callDateHandler		object contains data to be displayed
	 */
	public CallDateCellView(IRemovebleCellInterface iCallCellInterface, CallDateHandler callDateHandler) {
		this.callDateHandler = callDateHandler;
		this.iCallCellInterface = iCallCellInterface;
		setPrefWidth(PREF_WIDTH);
		setPrefHeight(22);
		setAlignment(Pos.CENTER);
		hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		HBox.setHgrow(hBox, Priority.ALWAYS);
		hBox.prefHeightProperty().bind(heightProperty());
		HBox.setMargin(fx_lbDateTitle, new Insets(2,2,2,2));
		fx_lbDateTitle.setAlignment(Pos.CENTER);
		fx_lbDateTitle.setPrefWidth(100);
		fx_lbDateTitle.setPrefHeight(12);
		// The title is computed once here and the count is appended to it, so bind has to
		// recompute it for a new date.
		title = ClientSingleton.getInstance().getDateMarker(callDateHandler.toString());
		setDefaultStyle();
	    hBox.getChildren().add(fx_lbDateTitle);
		getChildren().add(hBox);
		setCallsCount(callDateHandler.getCallsCount());
		// The initial radio state comes from whether the parent already marks this date for
		// deletion.
		if (iCallCellInterface.isMultiSelectionMode()) {
			addMyRadioButton();
			setSelectedDateCell(iCallCellInterface.isSelectedDateForDelete(callDateHandler.getSessionId()));
		}
		if (Theme.getInstance().isDarkTheme()) {
			selectedColor = "#909091";
		}
	}

	public double computeMinWidth(double height) {
		return PREF_WIDTH;
	}
	
	public double computePrefWidth(double height) {
		return PREF_WIDTH;
	}
	
	public double computePrefHeight(double height) {
		return 22;
	}
	
	/**
	 * Add custom radio button to node.
	 */
	private void addMyRadioButton() {
		// The button is created once and reinserted at index 0 when the mode returns, so its click
		// handler is attached only once.
		if (myRadioButton == null) {
			myRadioButton = new MyRadioButton();
			HBox.setMargin(myRadioButton, new Insets(0,0,0,10));
			myRadioButton.setRadioRadius(13);
			myRadioButton.setDotRadius(7);
			myRadioButton.setSelected(false);
			myRadioButton.setOnMouseClicked(mouseEventEventHandler);
		}
		if (!getChildren().contains(myRadioButton)) {
			getChildren().add(0, myRadioButton);
		}
	}

	/**
	 * Update node.
	 * @param isMultiSelectionMode		true - to add radio button
	 */
	public void updateNode(boolean isMultiSelectionMode) {
		if (isMultiSelectionMode) {
			addMyRadioButton();
			setDefaultStyle();
		} else {
			// Leaving multi-selection removes the button and clears its state, so re-entering
			// starts unselected.
			if (myRadioButton != null) {
				getChildren().remove(myRadioButton);
				myRadioButton.setSelected(false);
			}
			// The title's style classes are cleared before the theme style is applied again.
			fx_lbDateTitle.getStyleClass().clear();
			setDefaultStyle();
		}
	}

	/**
	 * Set default style for the date label.
	 */
	private void setDefaultStyle() {
		Theme.getInstance().applyTo(Constants.CHAT_DATE_LABEL_STYLE, fx_lbDateTitle);
	}

	/**
	 * Set style to the desired cell.
	 * @param mode			true - turn on selction mode
	 */
	public void setSelectedDateCell(boolean mode) {
		if (mode) {
			Theme.getInstance().applyTo(Constants.CHAT_DATE_LABEL_STYLE, fx_lbDateTitle, selectedColor);
			if (myRadioButton != null) {
				myRadioButton.setBorderColor("#c2c5d2");
				myRadioButton.setSelected(true);
			}
		} else {
			setDefaultStyle();
			if (myRadioButton != null) {
				myRadioButton.setBorderColor("#646a7e");
				myRadioButton.setSelected(false);
			}
		}
	}

	/**
	 * The count is also stored in the handler, so a later bind of the same handler shows it.
	 */
	public void setCallsCount(int callsCount) {
		callDateHandler.setCallsCount(callsCount);
		fx_lbDateTitle.setText(title + " (" + callsCount + ")");
	}
	
	public String getSessionId() {
		return callDateHandler.getSessionId();
	}
	
	public boolean isSelected() {
		return (myRadioButton != null) && myRadioButton.isSelected();
	}

	/**
	 * Unlike the constructor, this leaves the radio button and its selection style as they are.
	 */
	public void bind(CallDateHandler callDateHandler) {
		this.callDateHandler = callDateHandler;
		this.title = ClientSingleton.getInstance().getDateMarker(callDateHandler.toString());
		fx_lbDateTitle.setText(title + " (" + callDateHandler.getCallsCount() + ")");
	}

	public void dispose() {
		if (myRadioButton != null) {
			// The click handler is detached before the view's resources are released.
			myRadioButton.setOnMouseClicked(null);
		}
		ClientSingleton.getInstance().releaseViewResources(this);
	}
}
