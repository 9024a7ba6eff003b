/*
 * Shows a fixed 318 by 117 notification pane for one call line. The pane loads an FXML layout and
 * looks up its nodes by fx:id. It fills numbered slot HBoxes with call buttons for five button
 * rows and shows one row at a time. setLineInfoParameters reads the current LineInfo and refreshes
 * the name, number, trunk, visible row and the hold, mute and record buttons; the constructor does
 * not call it. Keypad and other popups share the single myPopupWindow field, and setOpenedPane
 * tracks which of the three info buttons is highlighted.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.keypad.KeyPadPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallBigNotificationPane extends CallBasePane implements Initializable, IOnCloseViewer, IOnHidePane {

	private Label fx_lbConnectBigCallingName,
			fx_lbConnectBigCallingNumber,
			fx_lbConnectBigTimer;
	private HBox fx_ConnectAvatarPane,
			fx_hbTopContentPane,
			fx_hbBottomContentPane;
	private KeyPadPane keyPadPane;
	private CallViewButton callInfoCallImageButton;
	/**
	 * The stage passed to the constructor; its scene also receives the keyboard accelerator that
	 * opens the profile.
	 */
	private final Stage owner;
	/**
	 * Size used by the constructor, setCurrentSize and releasePane, so the pane always falls back
	 * to 318 by 117.
	 */
	public static final int defaultHeight = 117;
	public static final int defaultWidth = 318;
	/**
	 * Popup modes compared in setOpenedPane together with PROFILE_PANE; currentPopupWindowsMode
	 * holds one of them, or -1 when no info popup is marked open.
	 */
	private final int
			ACTIVITY_PANE = 0,
			COMMENT_PANE = 1;
	public static final int PROFILE_PANE = 2;
	private CallViewButton callChatCallImageButton;
	private CallViewButton callActivityCallImageButton;
	private Pane fx_hbInfoPane;
	private MyPopupWindow myPopupWindow;
	private int currentPopupWindowsMode = -1;
	private HBox fx_FirstPane;
	private HBox fx_SecondPane;
	private Label fx_lbCallTrunk;
	private Pane fx_lbCallInfo;
	private VBox fx_RootPane,
			fx_MainPane, fx_BackMainPane;
	private HBox fx_Pane1, fx_Pane2,
			fx_hbCallInfoLabel,
			fx_TransferPane,
			fx_ButtonsPane,
			fx_InfoButtonsPane,
			fx_hbMicButtonPane;
	private CallViewButton holdButtonOnFirst;
	private CallViewButton holdButtonOnHoldLine;
	/**
	 * Slot containers named by row then position: 10 to 16 belong to fx_FirstPane, 20 to 26 to
	 * fx_SecondPane, 30 to 36 to fx_HoldPane, 40 to 42 to fx_TransferPane and 50 to 56 to
	 * fx_ConferencePane. Each slot gets at most one button in the init methods.
	 */
	private HBox fx_hbConnectButtonPane10,
			fx_hbConnectButtonPane11,
			fx_hbConnectButtonPane12,
			fx_hbConnectButtonPane13,
			fx_hbConnectButtonPane14,
			fx_hbConnectButtonPane15,
			fx_hbConnectButtonPane16,
			fx_hbConnectButtonPane20,
			fx_hbConnectButtonPane21,
			fx_hbConnectButtonPane22,
			fx_hbConnectButtonPane26,
			fx_hbConnectButtonPane30,
			fx_hbConnectButtonPane31,
			fx_hbConnectButtonPane32,
			fx_hbConnectButtonPane36,
			fx_hbConnectButtonPane40,
			fx_hbConnectButtonPane41,
			fx_hbConnectButtonPane42,
			fx_hbConnectButtonPane50,
			fx_hbConnectButtonPane51,
			fx_hbConnectButtonPane52,
			fx_hbConnectButtonPane56,
			fx_hbConnectButtonsPane,
			fx_HoldPane,
			fx_ConferencePane;
	/**
	 * Row modes for setCallButtonsLineView; each selects which row HBox becomes the only child of
	 * fx_hbConnectButtonsPane.
	 */
	private final int
			CALL_BUTTON_FIRST_LINE_VIEW = 0,
			CALL_BUTTON_SECOND_LINE_VIEW = 1,
			CALL_BUTTON_HOLD_LINE_VIEW = 2,
			CALL_BUTTON_TRANSFER_LINE_VIEW = 3,
			CALL_BUTTON_CONFERENCE_LINE_VIEW = 4;
	/**
	 * Starts at -1, which matches no mode, so the first setCallButtonsLineView call always builds
	 * a row.
	 */
	private int currentCallButtonsLineViewMode = -1;

	/**
	 * Scratch accumulator shared by getRealHeight and the resize listener in showPopupWindow; it
	 * must be reset to 0 before each measurement.
	 */
	int height = 0;

	/**
	 * Fixes all three width and height values to the defaults so layout cannot stretch the pane.
	 */
	public CallBigNotificationPane(final Stage stage, LineInfo lineInfo, ICallNotificationPaneResize resizer) {
		super(stage, resizer);
		super.setLineInfo(lineInfo);
		this.owner = stage;
		// Loads the layout first, because every fx_ field used below, including the timer label,
		// is assigned there.
		setBigConnectPane();
		setMaxWidth(defaultWidth);
		setWidth(defaultWidth);
		setMinWidth(defaultWidth);
		setMaxHeight(defaultHeight);
		setHeight(defaultHeight);
		setMinHeight(defaultHeight);

		// Hands the timer label to LineTimer for this line. The label exists only if the FXML
		// loaded.
		LineTimer.getInstance().addToLine(lineInfo, fx_lbConnectBigTimer);

		boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
		KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;
		KeyCombination showProfile = new KeyCodeCombination(KeyCode.I, currentModifier);
		stage.getScene().getAccelerators().put(showProfile, this::openProfile);
	}

	@Override
	public void setCurrentSize() {
		setNodeWidth(defaultWidth);
		setNodeHeight(defaultHeight);
	}

	/**
	 * Re-reads the line and updates the whole pane. It can be called repeatedly because each add
	 * is guarded by a contains check and each row switch is skipped when the mode is unchanged. It
	 * returns this so the caller can insert the pane directly.
	 */
	public HBox setLineInfoParameters() {
		SessionInfo sessionInfo = getLineInfo().getSessionInfo();
		// A new 32 pixel avatar replaces any previous one, so repeated calls do not stack avatars.
		AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, "#f1f2f5", 16, false);

		fx_ConnectAvatarPane.getChildren().clear();
		fx_ConnectAvatarPane.getChildren().add(avatarPane);
		fx_ConnectAvatarPane.requestFocus();
		ClientSingleton.getInstance().setMouseCursor(avatarPane);
		avatarPane.setOnMousePressed(event -> openSession());


		// Conference lines show a localized "call_conference" title instead of the party name.
		fx_lbConnectBigCallingName.setText(isConference() ? ClientSingleton.getInstance().getString("call_conference") : getLineInfo().getPartyName());
		// Syncs the hold and mute buttons and the background with the line before the row is
		// chosen.
		onHold();
		onMute();

		// The info buttons are visible only with a session. For a group session the contact count
		// must equal the party count; otherwise at most one contact is allowed. Example: a
		// non-group line with 2 contacts hides the pane, and a group with 3 parties and 3 contacts
		// shows it.
		fx_hbInfoPane.setVisible(sessionInfo != null && (sessionInfo.isGroup() ||
				getLineInfo().getContacts().size() <= 1) &&
				(!sessionInfo.isGroup() || getLineInfo().getContacts().size() == sessionInfo.getParties().size()));

		// With more than one working line and state 4, the transfer row is shown and
		// fx_ButtonsPane takes the place of fx_InfoButtonsPane. All other cases restore
		// fx_InfoButtonsPane.
		if (AudioCaller.getWorkingLinesCount() > 1 && getLineInfo().getState() == 4) {
			setCallButtonsLineView(CALL_BUTTON_TRANSFER_LINE_VIEW);
			fx_hbInfoPane.getChildren().remove(fx_InfoButtonsPane);
			if (!fx_hbInfoPane.getChildren().contains(fx_ButtonsPane)) {
				fx_hbInfoPane.getChildren().add(fx_ButtonsPane);
			}
		} else {
			if (!fx_hbInfoPane.getChildren().contains(fx_InfoButtonsPane)) {
				fx_hbInfoPane.getChildren().add(fx_InfoButtonsPane);
			}
			fx_hbInfoPane.getChildren().remove(fx_ButtonsPane);

			// Priority order is conference, then state 4 (hold row), then the normal first row.
			if (isConference()) {
				setCallButtonsLineView(CALL_BUTTON_CONFERENCE_LINE_VIEW);
			} else {
				if (getLineInfo().getState() == 4) {
					setCallButtonsLineView(CALL_BUTTON_HOLD_LINE_VIEW);
				} else {
					// The video slot 21 is added to or removed from the second row depending on
					// canVideo. Re-adding appends it at the end of fx_SecondPane.
					if (ClientSingleton.getInstance().canVideo()) {
						if (!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane21)) {
							fx_SecondPane.getChildren().add(fx_hbConnectButtonPane21);
						}
					} else {
						fx_SecondPane.getChildren().remove(fx_hbConnectButtonPane21);
					}
					setCallButtonsLineView(CALL_BUTTON_FIRST_LINE_VIEW);
				}
			}
		}

		String number = getNumber();
		String trunk = AudioCaller.getTrunkLabel(getLineInfo());

		// With neither number nor trunk, the package name fills the number label so the line is
		// not blank.
		if (number.isEmpty() && trunk.isEmpty()) {//anonymous call
			fx_lbConnectBigCallingNumber.setText(ClientSingleton.getInstance().getPackageName());
			fx_lbCallTrunk.setText("");
		} else {
			// An empty number removes its label from fx_lbCallInfo instead of leaving an empty
			// label. When the number returns, the label is appended at the end of the container.
			if (number.isEmpty()) {
				fx_lbCallInfo.getChildren().remove(fx_lbConnectBigCallingNumber);
			} else {
				if (!fx_lbCallInfo.getChildren().contains(fx_lbConnectBigCallingNumber)) {
					fx_lbCallInfo.getChildren().add(fx_lbConnectBigCallingNumber);
				}
				fx_lbConnectBigCallingNumber.setText(number);
			}

			if (trunk.isEmpty()) {
				fx_lbCallTrunk.setText("");
			} else {
				fx_lbCallTrunk.setText(trunk);
			}
		}

		// Record buttons are refreshed only when recording is allowed, which is also the only case
		// in which they were created.
		if (ClientSingleton.getInstance().canRecord()) {
			onRecordCall(getLineInfo(), getLineInfo().isRecording());
		}

		// Re-applies the fixed size after the children change.
		setCurrentSize();

		return this;
	}

	@Override
	protected void onRecordCall(LineInfo lineInfo, boolean isRecording) {
		if (lineInfo.hashCode() != getLineInfo().hashCode())
			return;

		if (!fx_hbConnectButtonPane11.getChildren().isEmpty() &&
				fx_hbConnectButtonPane11.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onRecordCall((CallViewButton) fx_hbConnectButtonPane11.getChildren().get(0), getLineInfo());
		}

		if (!fx_hbConnectButtonPane30.getChildren().isEmpty() &&
				fx_hbConnectButtonPane30.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onRecordCall((CallViewButton) fx_hbConnectButtonPane30.getChildren().get(0), getLineInfo());
		}
		if (!fx_hbConnectButtonPane50.getChildren().isEmpty() &&
				fx_hbConnectButtonPane50.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onRecordCall((CallViewButton) fx_hbConnectButtonPane50.getChildren().get(0), getLineInfo());
		}
	}

	@Override
	protected void onHold() {
		if (!fx_hbConnectButtonPane13.getChildren().isEmpty() &&
				fx_hbConnectButtonPane13.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onHoldCall((CallViewButton) fx_hbConnectButtonPane13.getChildren().get(0), getLineInfo());
		}
		if (!fx_hbConnectButtonPane32.getChildren().isEmpty() &&
				fx_hbConnectButtonPane32.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onHoldCall((CallViewButton) fx_hbConnectButtonPane32.getChildren().get(0), getLineInfo());
		}
		setBackgroundColor(getLineInfo().getState() == 4);
	}

	@Override
	protected void onMute() {
		if (!fx_hbConnectButtonPane14.getChildren().isEmpty() &&
				fx_hbConnectButtonPane14.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onMute((CallViewButton) fx_hbConnectButtonPane14.getChildren().get(0));
		}
		if (!fx_hbConnectButtonPane51.getChildren().isEmpty() &&
				fx_hbConnectButtonPane51.getChildren().get(0) instanceof CallViewButton) {
			CallLineUtils.onMute((CallViewButton) fx_hbConnectButtonPane51.getChildren().get(0));
		}
	}

	private void addView(int index, Pane pane) {
		if (!fx_FirstPane.getChildren().contains(pane)) {
			fx_FirstPane.getChildren().add(index, pane);
		}
	}

	/**
	 * Swaps the visible row by clearing the container and adding exactly one row HBox. An unknown
	 * mode leaves the container empty but is still stored as current.
	 */
	private void setCallButtonsLineView(int viewMode) {
		if (currentCallButtonsLineViewMode == viewMode)
			return;
		fx_hbConnectButtonsPane.getChildren().clear();
		switch (viewMode) {
			case CALL_BUTTON_FIRST_LINE_VIEW:
				fx_hbConnectButtonsPane.getChildren().add(fx_FirstPane);
				break;
			case CALL_BUTTON_SECOND_LINE_VIEW:
				fx_hbConnectButtonsPane.getChildren().add(fx_SecondPane);
				break;
			case CALL_BUTTON_HOLD_LINE_VIEW:
				fx_hbConnectButtonsPane.getChildren().add(fx_HoldPane);
				break;
			case CALL_BUTTON_TRANSFER_LINE_VIEW:
				fx_hbConnectButtonsPane.getChildren().add(fx_TransferPane);
				break;
			case CALL_BUTTON_CONFERENCE_LINE_VIEW:
				fx_hbConnectButtonsPane.getChildren().add(fx_ConferencePane);
				break;
			default:
		}
		currentCallButtonsLineViewMode = viewMode;
	}

	/**
	 * Every node is taken from the loader namespace by fx:id, and the casts assume the FXML types
	 * match. If loading throws IOException, the stack trace is printed and all fx_ fields stay
	 * null.
	 */
	private void setBigConnectPane() {

		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/line/notification/connectcallpane_big.fxml"));
		loader.setResources(ClientSingleton.getInstance().getResourceBundle());
		try {
			fx_RootPane = loader.load();
			// The root follows the pane's width, and the top and bottom content panes follow the
			// root, so the fixed 318 width flows down the layout.
			fx_RootPane.prefWidthProperty().bind(widthProperty());
			fx_Pane1 = (HBox) loader.getNamespace().get("fx_Pane1");
			ClientSingleton.getInstance().setMouseCursor(fx_Pane1);
			fx_Pane1.setOnMousePressed(event -> openSession());
			fx_Pane2 = (HBox) loader.getNamespace().get("fx_Pane2");
			ClientSingleton.getInstance().setMouseCursor(fx_Pane2);
			fx_Pane2.setOnMousePressed(event -> openSession());
			fx_hbTopContentPane = (HBox) loader.getNamespace().get("fx_hbTopContentPane");
			fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");
			fx_hbTopContentPane.prefWidthProperty().bind(fx_RootPane.widthProperty());

			fx_hbBottomContentPane = (HBox) loader.getNamespace().get("fx_hbBottomContentPane");
			fx_hbBottomContentPane.prefWidthProperty().bind(fx_RootPane.widthProperty());

			fx_ConnectAvatarPane = (HBox) loader.getNamespace().get("fx_ConnectAvatarPane");
			ClientSingleton.getInstance().setMouseCursor(fx_ConnectAvatarPane);
			fx_ConnectAvatarPane.setOnMousePressed(event -> openSession());

			//hide info panel from title history info
			fx_hbInfoPane = (HBox) loader.getNamespace().get("fx_hbInfoPane");

			// The FXML ids are looked up without "Big" even though the field names contain it.
			fx_lbConnectBigCallingName = (Label) loader.getNamespace().get("fx_lbConnectCallingName");
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingName);
			fx_lbConnectBigCallingName.setOnMousePressed(event -> openSession());
			fx_lbConnectBigCallingNumber = (Label) loader.getNamespace().get("fx_lbConnectCallingNumber");
			fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
			fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");
			fx_lbConnectBigTimer = (Label) loader.getNamespace().get("fx_lbConnectTimer");
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingNumber);
			ClientSingleton.getInstance().setMouseCursor(fx_lbCallTrunk);
			ClientSingleton.getInstance().setMouseCursor(fx_lbCallInfo);
			ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigTimer);
			fx_lbConnectBigTimer.setOnMousePressed(event -> openSession());
			fx_BackMainPane = (VBox) loader.getNamespace().get("fx_BackMainPane");
			fx_MainPane = (VBox) loader.getNamespace().get("fx_MainPane");

			// The name, trunk and timer labels get theme text fills, with WHITE_EXTRA_COLOR as the
			// colour argument.
			Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbConnectBigCallingName, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbConnectBigTimer, Theme.WHITE_EXTRA_COLOR);

			final HBox fx_hbCallInfoPane = (HBox) loader.getNamespace().get("fx_hbCallInfoPane");
			fx_hbCallInfoPane.minWidthProperty().bind(fx_MainPane.widthProperty());

			// Order matters here. initButtonsLinePanes must run first because the row initializers
			// bind to fx_hbConnectButtonsPane and fill its slot fields. fx_MainPane must already
			// be set because the slot container binds its minimum width to it.
			initButtonsLinePanes(loader);
			initFirstLine(loader);
			initSecondLine(loader);
			initHoldLine(loader);
			initCallInfoPane(loader);
			initTransferLine(loader);
			initConferenceLine(loader);

			// The back pane tracks the main pane's preferred height and gets the transfer
			// background theme.
			fx_BackMainPane.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
			Theme.getInstance().applyCallPaneTo(Theme.CALL_TRANSFER_BACKGROUND, fx_BackMainPane);

			ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
			ClientSingleton.getInstance().setCachedImage(fx_LogoPane, "notify_emblem.png");



			ClientSingleton.getInstance().setMouseCursor(fx_LogoPane);

			HBox fx_hbLogo = (HBox) loader.getNamespace().get("fx_hbLogo");

			ClientSingleton.getInstance().setMouseCursor(fx_hbLogo);
			fx_hbLogo.setOnMousePressed(event -> openSession());

			// Only fx_Pane1 is registered as the drag handle for the notification window.
			super.initDraggedListener(fx_Pane1);
			super.setContent(fx_MainPane, fx_RootPane);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the three info buttons. Chat opens the call activity viewer, activity opens the
	 * history viewer and info opens the session. These are the buttons whose images setOpenedPane
	 * and resetInfoImages swap.
	 */
	private void initCallInfoPane(FXMLLoader loader) {
		final HBox fx_CallChat = (HBox) loader.getNamespace().get("fx_CallChat");
		callChatCallImageButton = new CallViewButton("notification/call/comments_panel_white.png", event -> {
			openCallActivityViewer();
		});
		callChatCallImageButton.setTooltip("tooltip_open_call_activity");
		fx_CallChat.getChildren().add(callChatCallImageButton);

		final HBox fx_CallActivity = (HBox) loader.getNamespace().get("fx_CallActivity");
		callActivityCallImageButton = new CallViewButton("notification/call/activity_panel_white.png", event -> {
			openHistoryViewer();
		});
		callActivityCallImageButton.setTooltip("tooltip_open_activities");
		fx_CallActivity.getChildren().add(callActivityCallImageButton);

		final HBox fx_CallInfo = (HBox) loader.getNamespace().get("fx_CallInfo");
		callInfoCallImageButton = new CallViewButton("notification/call/info_panel_white.png", event -> openSession());
		callInfoCallImageButton.setTooltip("tooltip_open_profile");
		fx_CallInfo.getChildren().add(callInfoCallImageButton);


		fx_InfoButtonsPane = (HBox) loader.getNamespace().get("fx_InfoButtonsPane");
		fx_ButtonsPane = (HBox) loader.getNamespace().get("fx_ButtonsPane");

		final HBox fx_hbMenuButtonPane = (HBox) loader.getNamespace().get("fx_hbMenuButtonPane");
		// The dots menu offers the same three actions as the info buttons; see initCallMenu.
		fx_hbMenuButtonPane.getChildren().add(initCallMenu());

		final HBox fx_hbHangUpButtonPane = (HBox) loader.getNamespace().get("fx_hbHangUpButtonPane");
		fx_hbHangUpButtonPane.getChildren().add(CallLineUtils.getHangupCallImageButton(this::getLineInfo));

		fx_hbMicButtonPane = (HBox) loader.getNamespace().get("fx_hbMicButtonPane");
	}

	/**
	 * Only looks up the slot containers. The row initializers that follow fill them with buttons.
	 */
	private void initButtonsLinePanes(FXMLLoader loader) {
		fx_hbConnectButtonsPane = (HBox) loader.getNamespace().get("fx_hbConnectButtonsPane");
		fx_hbConnectButtonsPane.minWidthProperty().bind(fx_MainPane.widthProperty());

		fx_hbConnectButtonPane10 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane10");
		fx_hbConnectButtonPane11 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane11");
		fx_hbConnectButtonPane12 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane12");
		fx_hbConnectButtonPane13 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane13");
		fx_hbConnectButtonPane14 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane14");
		fx_hbConnectButtonPane15 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane15");
		fx_hbConnectButtonPane16 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane16");
		fx_hbConnectButtonPane20 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane20");
		fx_hbConnectButtonPane21 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane21");
		fx_hbConnectButtonPane22 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane22");
		fx_hbConnectButtonPane26 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane26");
		fx_hbConnectButtonPane30 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane30");
		fx_hbConnectButtonPane31 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane31");
		fx_hbConnectButtonPane32 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane32");
		fx_hbConnectButtonPane36 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane36");
		fx_hbConnectButtonPane40 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane40");
		fx_hbConnectButtonPane41 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane41");
		fx_hbConnectButtonPane42 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane42");
		fx_hbConnectButtonPane50 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane50");
		fx_hbConnectButtonPane51 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane51");
		fx_hbConnectButtonPane52 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane52");
		fx_hbConnectButtonPane56 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane56");
	}

	/**
	 * Slot 10 gets the keypad toggle. With recording allowed, slot 11 is inserted at index 1 (if
	 * the FXML lacks it) and holds the record button; without it, slot 11 is removed from the row.
	 * Transfer, hold, mute, more and hang-up follow in slots 12 to 16.
	 */
	private void initFirstLine(FXMLLoader loader) {
		fx_FirstPane = (HBox) loader.getNamespace().get("fx_FirstPane");
		fx_FirstPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		CallViewButton keypadButton = getCallViewButton();
		fx_hbConnectButtonPane10.getChildren().add(keypadButton);

		if (ClientSingleton.getInstance().canRecord()) {
			if (!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPane11)) {
				fx_FirstPane.getChildren().add(1, fx_hbConnectButtonPane11);
			}
			fx_hbConnectButtonPane11.getChildren().add(CallLineUtils.getRecordCallImageButton(this::getLineInfo));
		} else {
			fx_FirstPane.getChildren().remove(fx_hbConnectButtonPane11);
		}

		fx_hbConnectButtonPane12.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		fx_hbConnectButtonPane13.getChildren().add(CallLineUtils.getHoldCallImageButton(this::getLineInfo));
		fx_hbConnectButtonPane14.getChildren().add(CallLineUtils.getMuteCallImageButton());
		// "More" switches to the second row. Consuming the event stops it from bubbling to
		// ancestor handlers.
		CallViewButton moreButton = new CallViewButton("notification/call/callpanel_more.png", event -> {
			setCallButtonsLineView(CALL_BUTTON_SECOND_LINE_VIEW);
			event.consume();
		});

		moreButton.setTooltip("tooltip_more");
		fx_hbConnectButtonPane15.getChildren().add(moreButton);
		fx_hbConnectButtonPane16.getChildren().add(CallLineUtils.getHangupCallImageButton(this::getLineInfo));
	}

	/**
	 * The keypad toggle tests the shared popup field, not the keypad itself. If any popup is
	 * showing, a press hides it and resets the info images. Otherwise it opens the keypad and
	 * changes the tooltip to "close".
	 */
	private CallViewButton getCallViewButton() {
		final CallViewButton keypadButton = new CallViewButton();
		keypadButton.init(false, "notification/call/callpanel_numpad_off.png",
				event -> {
					if (myPopupWindow != null && myPopupWindow.isShowing()) {
						hidePopupWindow();
						resetInfoImages();
						keypadButton.setTooltip("tooltip_keypad");
					} else {
						openKeyBoard();
						keypadButton.setTooltip("tooltip_close_keypad");
					}
				}
		);
		keypadButton.setTooltip("tooltip_keypad");
		return keypadButton;
	}

	/**
	 * The second row offers back to the first row, video in slot 21, add participant and hang-up.
	 * Slot 21 may later be removed by setLineInfoParameters when video is not allowed.
	 */
	private void initSecondLine(FXMLLoader loader) {
		fx_SecondPane = (HBox) loader.getNamespace().get("fx_SecondPane");
		fx_SecondPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		CallViewButton back = new CallViewButton("notification/call/callpanel_back.png", event -> {
			setCallButtonsLineView(CALL_BUTTON_FIRST_LINE_VIEW);
			event.consume();
		});
		back.setTooltip("tooltip_back");
		fx_hbConnectButtonPane20.getChildren().add(back);
		CallViewButton addCall = new CallViewButton("notification/call/callpanel_add_user.png", event -> {
			// Passes null and two false flags to addParticipantToCall for this line; the meaning
			// of those arguments is defined by ClientSingleton.
			ClientSingleton.getInstance().addParticipantToCall(null, getLineInfo(), false, false);
			event.consume();
		});
		addCall.setTooltip("tooltip_add_call");

		fx_hbConnectButtonPane21.getChildren().add(CallLineUtils.getVideoCallImageButton(this::getLineInfo));
		fx_hbConnectButtonPane22.getChildren().add(addCall);
		fx_hbConnectButtonPane26.getChildren().add(CallLineUtils.getHangupCallImageButton(this::getLineInfo));
	}

	/**
	 * The hold row shifts transfer from slot 30 to slot 31 when recording is allowed, so that
	 * record takes slot 30. The hold button in slot 32 is the one onHold refreshes.
	 */
	private void initHoldLine(FXMLLoader loader) {
		fx_HoldPane = (HBox) loader.getNamespace().get("fx_HoldPane");
		fx_HoldPane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		if (ClientSingleton.getInstance().canRecord()) {
			fx_hbConnectButtonPane30.getChildren().add(CallLineUtils.getRecordCallImageButton(this::getLineInfo));
			fx_hbConnectButtonPane31.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		} else {
			fx_hbConnectButtonPane30.getChildren().add(CallLineUtils.getTransferCallImageButton(this::getLineInfo));
		}
		fx_hbConnectButtonPane32.getChildren().add(CallLineUtils.getHoldCallImageButton(this::getLineInfo));
		fx_hbConnectButtonPane36.getChildren().add(CallLineUtils.getHangupCallImageButton(this::getLineInfo));
	}

	/**
	 * The conference row shifts mute from slot 50 to slot 51 when recording is allowed. Hang-up
	 * here uses the base class's getHangupCallImageButton rather than CallLineUtils.
	 */
	private void initConferenceLine(FXMLLoader loader) {
		fx_ConferencePane = (HBox) loader.getNamespace().get("fx_ConferencePane");
		fx_ConferencePane.minWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		if (ClientSingleton.getInstance().canRecord()) {
			fx_hbConnectButtonPane50.getChildren().add(CallLineUtils.getRecordCallImageButton(this::getLineInfo));
			fx_hbConnectButtonPane51.getChildren().add(CallLineUtils.getMuteCallImageButton());
		} else {
			fx_hbConnectButtonPane50.getChildren().add(CallLineUtils.getMuteCallImageButton());
		}

		fx_hbConnectButtonPane56.getChildren().add(getHangupCallImageButton());
	}

	/**
	 * The transfer row binds the preferred width, not the minimum width as the other rows do. It
	 * holds transfer, a hold-on button and merge, which joins this line into a conference.
	 */
	private void initTransferLine(FXMLLoader loader) {
		fx_TransferPane = (HBox) loader.getNamespace().get("fx_TransferPane");
		fx_TransferPane.prefWidthProperty().bind(fx_hbConnectButtonsPane.widthProperty());

		CallViewButton transferOn = new CallViewButton("notification/call/callpanel_transfer_on.png", event -> {
			ClientSingleton.toLog(getClass().getSimpleName(), "Pressed transfer key");
			ClientSingleton.getInstance().transferCallTo(getLineInfo() , true, true);
			event.consume();
		});
		transferOn.setTooltip("tooltip_transfer");
		fx_hbConnectButtonPane40.getChildren().add(transferOn);
		fx_hbConnectButtonPane41.getChildren().add(CallLineUtils.getHoldOnCallImageButton(this::getLineInfo));
		CallViewButton merge = new CallViewButton("notification/call/callpanel_merge.png", event -> {
			ClientSingleton.toLog(getClass().getSimpleName(), "Pressed merge key");
			AudioCaller.joinToConference(getLineInfo());
			event.consume();
		});
		merge.setTooltip("line_merge");
		fx_hbConnectButtonPane42.getChildren().add(merge);
	}

	/**
	 * Registers this pane as the keypad's hide listener, so onHidePane closes the popup. The
	 * keypad is shown without transparency and without extendView, so its height comes from the
	 * pane's max height.
	 */
	private void openKeyBoard() {
		final KeyPadPane pane = new KeyPadPane(true, false);
		pane.setOnHideListener(this);
		Pane widget = pane.getPane();
		showPopupWindow(widget, false, false);
	}

	/**
	 * Only acts on a showing popup. It detaches the child window from the base class and releases
	 * the content's view resources. The field keeps pointing at the hidden popup.
	 */
	private void hidePopupWindow() {
		if (myPopupWindow != null && myPopupWindow.isShowing()) {
			myPopupWindow.hide();
			setChildWindow(null);
			ClientSingleton.getInstance().releaseViewResources(myPopupWindow.getContent());
		}
	}

	private void showPopupWindow(Pane pane) {
		showPopupWindow(pane, true, false);
	}

	/**
	 * Any previous popup is hidden first, so at most one popup shows at a time. With extendView, a
	 * one-shot height listener measures the content, caps it at 470 and relocates the popup; for
	 * example, a measured 520 becomes 470. The listener removes itself after the first change.
	 */
	private void showPopupWindow(Pane mainPane, boolean withTransparent, boolean extendView) {
		hidePopupWindow();
		if (extendView) {
			mainPane.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
					height = 0;
					height = getRealHeight(mainPane);

					height = Math.min(470, height);
					if (myPopupWindow != null) {
						myPopupWindow.setMaxHeight(height);
						myPopupWindow.relocateStage(CallBigNotificationPane.this, height);
					}
					mainPane.heightProperty().removeListener(this);
				}
			});
		}
		// The popup is created later on the FX thread. myPopupWindow is only reassigned inside
		// onShowPopup, hence the null check in the listener.
		ClientSingleton.getInstance().runLater(() -> onShowPopup(mainPane, withTransparent, extendView));
	}

	private void onShowPopup(Pane mainPane, boolean withTransparent, boolean extendView) {
		// An invisible 0 by 0 utility stage is created as the popup's owner; on Windows it is
		// shown before use.
		Stage someStage = new Stage();
		someStage.initModality(Modality.NONE);
		someStage.initStyle(StageStyle.UTILITY);

		someStage.setOpacity(0.0);
		someStage.setHeight(0);
		someStage.setWidth(0);
		if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
			someStage.show();
		}

		// The popup is 10 pixels wider than the content's max width; for example, a max width of
		// 300 gives 310. Its height is capped only when extendView is false, because otherwise the
		// listener sets it.
		myPopupWindow = MyPopupWindow.getNewInstance(mainPane, someStage)
				.setAlwaysOnTop(true)
				.setMaxWidth(mainPane.getMaxWidth() + 10)
				.setNoneModality();
		if (!extendView) {
			myPopupWindow.setMaxHeight(mainPane.getMaxHeight());
		}
		// Registering the popup with the base class lets it follow this pane. Positioning is
		// automatic relative to this pane.
		setChildWindow(myPopupWindow);
		myPopupWindow.showAutoPosition(this, false);
	}

	/**
	 * Adds the local bounds height of each direct child into the shared height field and returns
	 * the total. For a ScrollPane child, the recursive call adds its first child's children into
	 * the same field, and then the ScrollPane's own height is added too. Example: with height at
	 * 0, two children of 40 and 60 return 100.
	 */
	public int getRealHeight(Pane pane) {
		for (Node node : pane.getChildren()) {
			if (node instanceof ScrollPane) {
				getRealHeight((Pane) ((ScrollPane) node).getChildrenUnmodifiable().get(0));
			}
			Bounds b = node.getBoundsInLocal();
			height = (int) (height + b.getHeight());
		}
		return height;
	}

	/**
	 * Requesting the mode that is already open acts as a toggle. It restores that button's plain
	 * image, clears the mode, hides the popup and returns false. Otherwise the chosen button gets
	 * its "_p" image, the other two get plain images, the mode is stored and true is returned.
	 */
	public boolean setOpenedPane(int panelMode) {
		if (currentPopupWindowsMode == panelMode) {
			switch (panelMode) {
				case COMMENT_PANE:
					callChatCallImageButton.setImagePath("notification/call/comments_panel_white.png");
					break;
				case ACTIVITY_PANE:
					callActivityCallImageButton.setImagePath("notification/call/activity_panel_white.png");
					break;
				case PROFILE_PANE:
					callInfoCallImageButton.setImagePath("notification/call/info_panel_white.png");
					break;
				default:
			}
			currentPopupWindowsMode = -1;
			hidePopupWindow();
			return false;
		}
		switch (panelMode) {
			case ACTIVITY_PANE:
				callInfoCallImageButton.setImageView("notification/call/info_panel_white.png");
				callActivityCallImageButton.setImageView("notification/call/activity_panel_white_p.png");
				callChatCallImageButton.setImageView("notification/call/comments_panel_white.png");
				break;
			case COMMENT_PANE:
				callInfoCallImageButton.setImageView("notification/call/info_panel_white.png");
				callActivityCallImageButton.setImageView("notification/call/activity_panel_white.png");
				callChatCallImageButton.setImageView("notification/call/comments_panel_white_p.png");
				break;
			case PROFILE_PANE:
				callInfoCallImageButton.setImageView("notification/call/info_panel_white_p.png");
				callActivityCallImageButton.setImageView("notification/call/activity_panel_white.png");
				callChatCallImageButton.setImageView("notification/call/comments_panel_white.png");
				break;
			default:
		}
		currentPopupWindowsMode = panelMode;
		return true;
	}

	@Override
	public void onCloseViewer() {
		releasePane();
		hidePopupWindow();
		resetInfoImages();
	}

	private void resetInfoImages() {
		callInfoCallImageButton.setImageView("notification/call/info_panel_white.png");
		callActivityCallImageButton.setImageView("notification/call/activity_panel_white.png");
		callChatCallImageButton.setImageView("notification/call/comments_panel_white.png");
	}

	@Override
	public void reopenProfileEditor(final ContactInfo contactInfo) {
	}

	@Override
	public void createProfileEditor(final ContactInfo contactInfo) {

	}

	/**
	 * Empties the top and bottom content areas, resets the height to 117 through the base class
	 * and calls setOnFixedCoordinate.
	 */
	private void releasePane() {
		fx_hbTopContentPane.getChildren().clear();
		fx_hbBottomContentPane.getChildren().clear();
		super.setMaxHeight(defaultHeight);
		super.setMinHeight(defaultHeight);
		super.setHeight(defaultHeight);
		super.setOnFixedCoordinate();
	}

	@Override
	public void createActivitiesViewer(ContactInfo contactInfo) {
	}

	@Override
	public void onHidePane() {
		hidePopupWindow();
	}

	@Override
	public void initialize(URL url, ResourceBundle bundle) {
	}

	private EventHandler<MouseEvent> getMouseHandler() {
		return mouseEvent -> {
			String id;
			if (mouseEvent.getSource() instanceof ImageView) {
				ImageView imgsrc = (ImageView) mouseEvent.getSource();
				id = imgsrc.getId();
			} else {
				MyLabel lblsrc = (MyLabel) mouseEvent.getSource();
				id = lblsrc.getId();
			}
			ClientSingleton.toLog(getClass().getSimpleName(), "Pressed second line key : " + id);
			if (id.equals("transferCall")) {
				AudioCaller.transferCallTo(getLineInfo());
			} else if (id.equals("mergeCall")) {
				AudioCaller.joinToConference(getLineInfo());
			}
		};
	}

	/**
	 * Returns the same label that the constructor registered with LineTimer.
	 */
	public Label getFx_lbConnectBigTimer() {
		return fx_lbConnectBigTimer;
	}

	public void openProfile() {
		openSession();
	}

	/**
	 * Builds a 150 pixel wide context menu, at most 300 high, with the same three actions as the
	 * info buttons. The menu opens at the screen position of the mouse press on the 20 by 32 dots
	 * button.
	 */
	protected ImageButton initCallMenu() {

		final MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
		myContextMenu.setMaxHeight(300);
		myContextMenu.setMinWidth(150);
		myContextMenu.setPrefWidth(150);
		myContextMenu.setMaxWidth(150);
		Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

		MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_profile"));
		menuItem.setOnAction(event -> openSession());
		myContextMenu.getItems().add(menuItem);
		menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_activities"));
		menuItem.setOnAction(event -> openHistoryViewer());
		myContextMenu.getItems().add(menuItem);
		menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
		menuItem.setOnAction(event -> openCallActivityViewer());
		myContextMenu.getItems().add(menuItem);

		ImageButton fx_ivCallTopMenu = new ImageButton();
		fx_ivCallTopMenu.setSize(20, 32);
		fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu_dots.png");

		fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
		fx_ivCallTopMenu.addMouseEventHandler(mouseEvent -> myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY()));
		return fx_ivCallTopMenu;
	}
}
