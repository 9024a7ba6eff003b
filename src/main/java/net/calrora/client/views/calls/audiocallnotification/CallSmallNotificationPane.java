/*
 * Small call pop-up with two layouts from separate FXML files. The constructor loads the connected
 * layout with hold, mute and hang-up buttons, fixes the size at 318x91 and registers its timer
 * label with LineTimer. setSmallOutcomePane then swaps in the outgoing layout with only a hang-up
 * button. Both loaders write to the same label fields, so the most recent load decides what
 * setLineInfoParameters fills in. currentViewMode records which layout was loaded last.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.views.calls.utils.LineTimer;

import smile.cti.client.LineInfo;

public class CallSmallNotificationPane extends CallBasePane {

	private Label fx_lbConnectSmallCallingName;
	private Label fx_lbConnectSmallCallingNumber;
	private Label fx_lbConnectSmallTimer;
	private HBox fx_ConnectAvatarPane;
	private final int CONNECTED_VIEW = 0;
	public static final int OUTGOING_VIEW = 1;
	/**
	 * Set to CONNECTED_VIEW or OUTGOING_VIEW by whichever layout loader ran last.
	 */
	private int currentViewMode = CONNECTED_VIEW;

	private final int defaultWidth = 318;
	private final int defaultHeight = 91;

	private HBox fx_hbCallInfo;
	private HBox fx_hbCallInfoLabel;

	public CallSmallNotificationPane(Stage stage, LineInfo lineInfo, ICallNotificationPaneResize iCallNotificationPaneResize) {
		super(stage, iCallNotificationPaneResize);
		super.setLineInfo(lineInfo);
		setSmallConnectPane();
		setMaxWidth(defaultWidth);
		setWidth(defaultWidth);
		setMinWidth(defaultWidth);
		setMaxHeight(defaultHeight);
		setHeight(defaultHeight);
		setMinHeight(defaultHeight);
		// The timer label comes from the connected layout; setSmallOutcomePane does not reassign
		// this field.
		LineTimer.getInstance().addToLine(lineInfo, fx_lbConnectSmallTimer);
	}

	@Override
	public void setCurrentSize() {
		// Same 318x91 as the default size fixed in the constructor; both layout loaders call this
		// before handing over their content.
		setNodeWidth(318);
		setNodeHeight(91);
	}

	public int getCurrentViewMode() {
		return currentViewMode;
	}

	@Override
	public HBox setLineInfoParameters() {

		// The timer text is blanked on each refresh; LineTimer fills it in again through the label
		// registered in the constructor.
		fx_lbConnectSmallTimer.setText("");
		try {

			// Avatar failures are caught and printed, so the labels below are still filled even if
			// the avatar cannot be built.
			AvatarPane avatarPane = AvatarPane.getInstance(getLineInfo().getSessionInfo(),32, "#f1f2f5", 16, false);
			fx_ConnectAvatarPane.getChildren().clear();
			fx_ConnectAvatarPane.getChildren().add(avatarPane);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// In state 1 the number label shows the localized outgoing text instead of the number.
		if (getLineInfo().getState() != 1) {
			getNumber(fx_lbConnectSmallCallingNumber, fx_hbCallInfo);

		} else {
			fx_lbConnectSmallCallingNumber.setText(ClientSingleton.getInstance().getString("call_detail_outgoing"));
		}

		// State 5 shows the localized conference text instead of the party name.
		fx_lbConnectSmallCallingName
				.setText(getLineInfo().getState() == 5 ? ClientSingleton.getInstance().getString("call_conference")
						: getLineInfo().getPartyName());

		// Removes a duplicate: if the party name is "1001" and the number label also reads "1001"
		// (ignoring case), the number label is blanked so the value appears only once. Conference
		// lines are skipped because their name is fixed text.
		if (getLineInfo().getState() != 5 && fx_lbConnectSmallCallingName.getText().equalsIgnoreCase(fx_lbConnectSmallCallingNumber.getText())) {
			fx_lbConnectSmallCallingNumber.setText("");
		}

		// Only an outgoing call on the single working line moves the window back to its start
		// position.
		if (getLineInfo().getState() == 1 && AudioCaller.getWorkingLinesCount() == 1) {

			iCallNotificationPaneResize.relocateOnStartPosition();
		}

		return this;
	}

	/**
	 * Called from the constructor. If loading fails, the exception is only printed and the label
	 * fields stay unset.
	 */
	public void setSmallConnectPane() {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/connectcallpane_small.fxml"));
		loader.setResources(ClientSingleton.getInstance().getResourceBundle());
		try {

			VBox connectSmallCallPane = (VBox) loader.load();
			fx_ConnectAvatarPane = (HBox) loader.getNamespace().get("fx_ConnectAvatarPane");
			HBox fx_hbConnectButtonPane1 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane1");
			fx_hbConnectButtonPane1.getChildren().add(getHoldCallImageButton());
			HBox fx_hbConnectButtonPane2 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane2");
			fx_hbConnectButtonPane2.getChildren().add(getMuteCallImageButton());
			HBox fx_hbConnectButtonPane3 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane3");
			fx_hbConnectButtonPane3.getChildren().add(getHangupCallImageButton());

			fx_hbCallInfo = (HBox) loader.getNamespace().get("fx_hbCallInfo");
			fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");

			fx_lbConnectSmallCallingName = (Label) loader.getNamespace().get("fx_lbConnectCallingName");
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectSmallCallingName);

			// A double-click sends an OPEN_SESSION notification carrying this line's session under
			// the "sessionInfo" key, then gives focus back to the parent window.
			fx_lbConnectSmallCallingName.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2) {
					Map<String, Object> data = new HashMap<>();
					data.put("sessionInfo", getLineInfo().getSessionInfo());
					ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
					ClientSingleton.getInstance().getParentWindow().requestFocus();
				}
			});
			fx_lbConnectSmallCallingNumber = (Label) loader.getNamespace().get("fx_lbConnectCallingNumber");
			fx_lbConnectSmallTimer = (Label) loader.getNamespace().get("fx_lbConnectTimer");

			ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
			if (fx_LogoPane != null) ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");

			currentViewMode = CONNECTED_VIEW;
			VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_RootPane");
			setCurrentSize();
			super.setContent(fx_MainPane, connectSmallCallPane);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the avatar, name, number and call-info fields that the constructor set, and
	 * records OUTGOING_VIEW. It is meant to be called right after construction, as
	 * CallLineNotification does.
	 */
	void setSmallOutcomePane() {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/outcomecallpane_small.fxml"));
		loader.setResources(ClientSingleton.getInstance().getResourceBundle());
		try {

			VBox connectSmallCallPane = (VBox) loader.load();
			fx_ConnectAvatarPane = (HBox) loader.getNamespace().get("fx_ConnectAvatarPane");
			HBox fx_hbConnectButtonPane1 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane1");
			fx_hbConnectButtonPane1.getChildren().add(getHangupCallImageButton());

			fx_lbConnectSmallCallingName = (Label) loader.getNamespace().get("fx_lbConnectCallingName");

			fx_lbConnectSmallCallingNumber = (Label) loader.getNamespace().get("fx_lbConnectCallingNumber");
			fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");

			Label fx_lbAppName = (Label) loader.getNamespace().get("fx_lbAppName");
			if (fx_lbAppName != null) {
				fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
				Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);
			}

			ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
			ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");

			currentViewMode = OUTGOING_VIEW;
			VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_RootPane");
			setCurrentSize();

			Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbConnectSmallCallingName, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbConnectSmallCallingNumber, Theme.WHITE_EXTRA_COLOR);

			super.setContent(fx_MainPane, connectSmallCallPane);

			// As in setLineInfoParameters, only a single working line causes the window to move
			// back to its start position.
			if (AudioCaller.getWorkingLinesCount() == 1) {
				iCallNotificationPaneResize.relocateOnStartPosition();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
