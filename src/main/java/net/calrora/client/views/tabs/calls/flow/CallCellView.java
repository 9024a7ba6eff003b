/*
 * Builds one calls-list row for a CallHandler: a state icon, the session name with the last-call
 * duration and a missed-call badge, and a date/time label hidden while the mouse is over the row.
 * The constructor and bindCallHandler fill the labels through the same helpers, so a row can be
 * reused for another handler. Those helpers are getTimeString, setIvState, setName, setNewMessages
 * and addLastCallDuration. In multi-selection mode, read from the IRemovebleCellInterface, a radio
 * button reports selection back to that interface and recolours the text; outside it, theme styles
 * are restored. Every helper reads the callHandler field, so it must be set before they run.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

import org.json.smile.JSONException;

import smile.cti.client.SessionInfo;

/**
 * Cell of one own call to be added to call list. Contains name of contact, 
 * number of call and time of call.
 */
public class CallCellView extends BaseCell {

	/**
	 * Same label object as fx_lbDuration, kept so that dispose can undo its height binding.
	 */
	private final Label lastCallDuration;
	/**
	 * Current data source; bindCallHandler and bind replace it, and every label helper reads it.
	 */
	private CallHandler callHandler;
	private ImageView fx_ivState;
	private final Label fx_lbNewMessageCount, fx_lbSessionName;
	private final Label fx_lbCallDateTime;
	private final IRemovebleCellInterface iCallCellInterface;
	/**
	 * Created once by addLastCallDuration and never replaced, so bind writes to it without
	 * creating it.
	 */
	private Label fx_lbDuration;

	/**
	 * Rebinds a reused row. The base cell's info is updated first, then every label is recomputed
	 * from the new handler, and the radio button is shown or hidden to match the current mode
	 * before relayout.
	 */
	public void bindCallHandler(CallHandler callHandler) {
		super.setInfoCell(callHandler.getSessionInfo());
		this.callHandler = callHandler;
		fx_lbCallDateTime.setText(getTimeString());
		setIvState();
		setName();
		setNewMessages();
		addLastCallDuration();
		if ((iCallCellInterface != null) && iCallCellInterface.isMultiSelectionMode()) {
			addMyRadioButton(getMyRadioButtonAction(callHandler));
			setRadioButtonVisibility(true);
			// The row takes the selected colours only if its session id is marked for deletion.
			setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && iCallCellInterface.isSelectedForDelete(getCellObjectId()));
		} else {
			resetMultiSelectionMode();
			setRadioButtonVisibility(false);
		}
		layoutChildren();
	}

	public CallCellView(BaseCell.ITEM_MODE item_mode, IRemovebleCellInterface iCellSelection, CallHandler sessionInfo) {
		super(item_mode, iCellSelection, sessionInfo.getSessionInfo());
		this.iCallCellInterface = iCellSelection;
		// Assigned before addLastCallDuration and the other helpers run, since each one reads
		// callHandler.
		this.callHandler = sessionInfo;
		fx_ivState = new ImageView();
		fx_ivState.setFitWidth(13);
		fx_ivState.setFitWidth(10);
		fx_ivState.setPickOnBounds(true);
		fx_ivState.setPreserveRatio(true);
		addToIconView(fx_ivState);
		HBox fx_vbSessionName = new HBox();
		fx_vbSessionName.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(fx_vbSessionName, Priority.ALWAYS);
		fx_lbSessionName = new Label();
		fx_lbSessionName.setPrefHeight(32);
		fx_vbSessionName.getChildren().add(fx_lbSessionName);
		// The duration label always joins the row, so later rebinding can show a duration even
		// when the first handler has none.
		addLastCallDuration();
		// addLastCallDuration creates the label before it checks for a duration, so this field
		// holds the label even when the call has no duration to show.
		lastCallDuration = fx_lbDuration;
		if (lastCallDuration != null) {
			lastCallDuration.prefHeightProperty().bind(fx_vbSessionName.heightProperty());
			lastCallDuration.setMinWidth(35);
			fx_vbSessionName.getChildren().add(lastCallDuration);
		}
		final int radius = 7;
		fx_lbNewMessageCount = new Label();
		fx_lbNewMessageCount.setAlignment(Pos.CENTER);
		fx_lbNewMessageCount.setMaxHeight(14);
		fx_lbNewMessageCount.setPrefHeight(14);
		fx_lbNewMessageCount.setTextFill(Color.BLACK);
		// A radius of 7 on a label 14 high gives the badge fully rounded ends.
		fx_lbNewMessageCount.setStyle("-fx-background-color: #f7bd40;-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");
		HBox.setMargin(fx_lbNewMessageCount, new Insets(0,3,0,2));
		fx_vbSessionName.getChildren().add(fx_lbNewMessageCount);
		addToContainerView(fx_vbSessionName);
		final VBox vBox = new VBox();
		VBox.setVgrow(vBox, Priority.ALWAYS);
		fx_lbCallDateTime = new Label();
		fx_lbCallDateTime.setPrefHeight(32);
		VBox.setMargin(fx_lbCallDateTime, new Insets(0,5,0,0));
		vBox.setMinWidth(55);
		vBox.getChildren().add(fx_lbCallDateTime);
		// Hovering removes the date/time label; leaving adds it back, and the contains check keeps
		// it from being added twice.
		super.setOnMouseEnteredAction(() -> {
			vBox.getChildren().remove(fx_lbCallDateTime);
		});
		super.setOnMouseExitedAction(() -> {
			if (!vBox.getChildren().contains(fx_lbCallDateTime)) {
				vBox.getChildren().add(fx_lbCallDateTime); 
			}
		});
		addToContainerView(vBox);
		setMinWidth(205);
		fx_lbCallDateTime.setText(getTimeString());
		setIvState();
		VBox.setMargin(this, new Insets(3,0,3,0));
		setName();
		setNewMessages();
		if (iCallCellInterface != null && iCallCellInterface.isMultiSelectionMode()) {
			addMyRadioButton(getMyRadioButtonAction(sessionInfo));
			setRadioButtonVisibility(true);
			setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && iCallCellInterface.isSelectedForDelete(getCellObjectId()));
		} else {
			// Outside multi-selection, the titles fall back to the theme text styles.
			resetMultiSelectionMode();
		}
	}

	private void resetMultiSelectionMode() {
		setTitlesStyle(false);
		setCellTextStyle(fx_lbSessionName);
		Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_lbCallDateTime);
		if (fx_lbDuration != null) {
			setCellTextStyle(fx_lbDuration);
		}
	}

	/**
	 * Add listener to radio button mouse click event.
	 * @param callHandler object
	 * @return MyAction object
	 */
	private MyAction getMyRadioButtonAction(CallHandler callHandler) {
		return () -> {
			// The new selection is taken as the inverse of the button's current state.
			boolean isSelect = !getMyRadioButton().isSelected();
			iCallCellInterface.selectCallCell(isSelect, getCellId());
			// Deselecting one call also clears the selection of its date header, because that date
			// is no longer wholly selected.
			if (!isSelect && iCallCellInterface.isSelectedDateForDelete(callHandler.getDateSessionId())) {
				iCallCellInterface.unselectDateCellTitle(callHandler.getDateSessionId());
			}
			setTitlesStyle(isSelect);
		};
	}

	public void setTitlesStyle(boolean mode) {
		Optional<String> optional = ClientSingleton.getInstance().getStyle(Constants.TAB_CELL_TEXT_FILL);
		// Selected rows use the fixed colour #c2c5d2; unselected rows use the theme text fill, or
		// #646a7e if the theme has none. Both branches colour the same labels and differ only in
		// the radio border flag.
		String sc = mode ? "#c2c5d2" : optional.orElse("#646a7e");
		Color currentColor = Color.web(sc);
		if (mode) {
			fx_lbCallDateTime.setTextFill(currentColor);
			fx_lbSessionName.setTextFill(currentColor);
			if (fx_lbDuration != null) {
				fx_lbDuration.setTextFill(currentColor);
			}
			setRadioButtonBorder(sc, true);
		} else {
			fx_lbCallDateTime.setTextFill(currentColor);
			fx_lbSessionName.setTextFill(currentColor);
			if (fx_lbDuration != null) {
				fx_lbDuration.setTextFill(currentColor);
			}
			setRadioButtonBorder(sc, false);
		}
	}

	/**
	 * Add information about the last call.
	 * @return label with the duration of the last call, or null if there is no duration to show
	 */
	private Label addLastCallDuration() {
		if (fx_lbDuration == null) {
			fx_lbDuration = new Label();
			HBox.setMargin(fx_lbDuration, new Insets(0,5,0,5));
		}
		// If there is no last call or its status is 12, the label keeps its text and null is
		// returned.
		if ((callHandler.getLastCall() != null) && (callHandler.getLastCall().getStatus() != 12)) {
			try {
				// The pair's integer value is the duration; it is widened to long before being
				// multiplied by 1000, so 65 becomes 65000 for formatting.
				Pair<String, Integer> pair = JsonMessageParser.getMessageString(callHandler.getLastCall().getContent(), callHandler.getLastCall().getStatus(), false);
				int d = pair.getValue();
				// Zero or a negative duration clears the text and returns null.
				if (d <= 0) {
					if (fx_lbDuration != null) {
						fx_lbDuration.setText("");
					}
					return null;
				}
				fx_lbDuration.setText("(" + ClientSingleton.getInstance().getTimeDuration(((long) d) * 1000) + ")");
				return fx_lbDuration;
			} catch (JSONException ex1) {
				ex1.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void setName() {
		fx_lbSessionName.setText(callHandler.toString());
	}

	/**
	 * Check for new messages and display new messages count in call cell.
	 */
	private void setNewMessages() {
		if (fx_lbNewMessageCount == null) {
			return;
		}
		@SuppressWarnings("OptionalGetWithoutIsPresent")
		SessionInfo si = ClientSingleton.getInstance().getClientConnector().get().getSessionInfo(callHandler.getSessionId());
		AtomicInteger count = new AtomicInteger(0);
		if (si != null) {
			count.set(si.getMissedCallsCount());
		}
		// The label update is deferred through the singleton's runLater, and the AtomicInteger
		// carries the count into the lambda.
		ClientSingleton.getInstance().runLater(() -> {
			int cnt = count.get();
			// A count of zero collapses the badge to width 0; otherwise the width is the text
			// width plus 10, so text 8 wide gives a badge 18 wide.
			if (cnt == 0) {
				fx_lbNewMessageCount.setText("");
				fx_lbNewMessageCount.setMaxWidth(0);
				fx_lbNewMessageCount.setPrefWidth(0);
			} else {
				double width = new Text(String.valueOf(cnt)).getLayoutBounds().getWidth() + 10;
				fx_lbNewMessageCount.setText(String.valueOf(cnt));
				fx_lbNewMessageCount.setMaxWidth(width);
				fx_lbNewMessageCount.setPrefWidth(width);
			}
		});
	}

	/**
	 * Set appropriate icon accordin to the current call status
	 */
	private void setIvState() {
		if (fx_ivState != null) {
			ClientSingleton.getInstance().setArrowPngName(fx_ivState, callHandler.getLastCall());
		}
	}

	/**
	 * @return string, date and time of contact's last call
	 */
	private String getTimeString() {
		String res = "";
		try {
			// A missing last call throws here and is caught, so the label shows an empty string.
			res = ClientSingleton.getInstance().getTimeLabel(callHandler.getLastCall().getTime());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * @return session id with corresponding date
	 */
	public String getDateSessionId() {
		return callHandler.getDateSessionId();
	}

	@Override
	public void updateNewMessages() {
		// Rebinds the same handler to refresh every label, then reapplies the radio button and
		// styles for the current selection mode.
		bind(callHandler);
		if (iCallCellInterface.isMultiSelectionMode()) {
			addMyRadioButton(getMyRadioButtonAction(callHandler));
		}
		setRadioButtonVisibility(iCallCellInterface.isMultiSelectionMode());
		if (!iCallCellInterface.isMultiSelectionMode()) {
			resetMultiSelectionMode();
		}
	}

	@Override
	public SessionInfo getSessionInfo() {
		return callHandler.getSessionInfo();
	}

	@Override
	public String getCellObjectId() {
		return callHandler.getSessionInfo().getSessionId();
	}
	
	public void setSelectCallCell() {
		setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && iCallCellInterface.isSelectedForDelete(getCellObjectId()));
	}
	
	/**
	 * Set value to call list cell.
	 * @param callHandler		call list cell
	 */
	public void bind(CallHandler callHandler){
		this.callHandler = callHandler;
		// Same duration rule as addLastCallDuration, but it relies on the constructor having
		// already created the label.
		if ((callHandler.getLastCall() != null) && (callHandler.getLastCall().getStatus() != 12) ) {
			try {
				Pair<String, Integer> pair = JsonMessageParser.getMessageString(callHandler.getLastCall().getContent(), callHandler.getLastCall().getStatus(), false);
				int d = pair.getValue();
				if (d > 0) {
					fx_lbDuration.setText("(" + ClientSingleton.getInstance().getTimeDuration(((long) d) * 1000) + ")");
				} else {
					fx_lbDuration.setText("");
				}
			} catch (JSONException ex1) {
				ex1.printStackTrace();
			}
		}
		setIvState();
		fx_lbCallDateTime.setText(getTimeString());
		setName();
		setNewMessages();
	}

	@Override
	public void dispose() {
		// Only the icon and the duration height binding are released here; the rest is left to the
		// base cell.
		super.dispose();
		if (fx_ivState != null) {
			fx_ivState.setImage(null);
			fx_ivState = null;
		}
		if (lastCallDuration != null) {
			lastCallDuration.prefHeightProperty().unbind();
		}
	}
}
