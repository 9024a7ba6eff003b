/*
 * Builds and refreshes one row of a call list: avatar, contact title, a line of detail labels
 * (type, number, trunk, timer), four button slots and a menu button with a context menu. The
 * constructor stores the line info and runs init, which creates every node and image button once.
 * setCallInfo later refreshes text, avatar and number from the line info, then initButtons empties
 * the four slots and refills them from the prebuilt buttons according to the line state. The
 * context menu is brought in line with the video mode, conference flag and state by setMenu each
 * time the menu button is clicked. Clicks go either to iLineInfoPaneListener or to handlers built
 * here, and the incoming-mute button needs addRingtoneMuteStateListener to have been called first.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class SimpleCallLinePane extends CallLinePaneBase
{
	public SimpleCallLinePane(LineInfo lineInfo,
	                          ILineInfoPaneListener iLineInfoPaneListener,
	                          ICallPanesVisibility iCallPanesVisibility)
	{
		super(iLineInfoPaneListener, iCallPanesVisibility);
		
		// init reads getLineInfo() when it builds the recording and hold switches, so the line
		// info must be stored before init runs.
		setLineInfo(lineInfo);
		init();
	}

	private static final String TAG = "SimpleCallPane";

	private HBox	hbAvatarBox;
	private Label	lbContactTitle;
	
	/**
	 * Fixed slots, added to the row in this order by init; initButtons clears and refills them on
	 * every refresh, so a button sits in whichever slot the current state gives it.
	 */
	private HBox	hbButton1;
	private HBox	hbButton2;
	private HBox	hbButton3;
	private HBox	hbButton4;

	/**
	 * Image buttons are created once in init and only moved between slots; hbVideoCall is created
	 * only if the client could do video when this pane was built.
	 */
	private ImageView hbAnswerCall;
	private ImageView hbHangupCall;
	private ImageView hbVideoCall;
	private ImageView	hbHoldCall;
	private ImageView hbConferenceCall;
	private RecordingToggleSwitch recordingToggleSwitch;
	private HoldToggleSwitch holdToggleSwitch;

	private MenuItem 		videoMenuItem;
	private MenuItem 		addParticipantMenuItem;
	private MenuItem transferMenuItem;

	private Label fx_lbCallTrunk;
	private Label fx_lbCallTimer;
	private Label fx_lbConnectCallingNumber;
	private Label fx_lbCallType;

	private HBox callTrunkBox;
	private HBox callTypeBox;
	private HBox callTimerBox;
	private HBox callNumberBox;


	private CallStateArrowPane fx_hbIvCallArrowContainer;

	private HBox titleBox;

	private ImageView hbIncomingMuteButton;

	private MaxSizedContextMenu myContextMenu;
	private ImageButton fx_ivCallTopMenu;
    /**
     * Stays null until addRingtoneMuteStateListener is called; initButtons treats null as a
     * ringtone that is not muted.
     */
    private IRingtoneMuteState iRingtoneMuteState;
    private MenuItem holdMenuItem;
		private ImageView hbMergeCall;
		private ImageView hbTransferCall;
		private ImageView hbMuteButton;

		private void init()
	{
		setMinHeight(40.0);
		prefHeight(40.0);
		setAlignment(Pos.CENTER_LEFT);
		prefWidthProperty().bind(widthProperty());
		hbAvatarBox = new HBox();
		hbAvatarBox.setMinHeight(40.0);
		hbAvatarBox.prefHeight(40.0);
		hbAvatarBox.setFillHeight(true);
		hbAvatarBox.setAlignment(Pos.CENTER);
		HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
		getChildren().add(hbAvatarBox);
		VBox vBox = new VBox();
		vBox.setAlignment(Pos.CENTER_LEFT);
		HBox.setMargin(vBox, new Insets(0, 0, 0, 10));
		HBox.setHgrow(vBox, Priority.ALWAYS);
		titleBox = new HBox();
		titleBox.setAlignment(Pos.CENTER_LEFT);
		lbContactTitle = new Label();
		Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, lbContactTitle, Theme.WHITE_EXTRA_COLOR);
		ClientSingleton.getInstance().setMouseCursor(this);
		
		// The title, its box, the number box and every detail label all open the session, so a
		// click anywhere on the text column has the same effect.
		lbContactTitle.setOnMouseClicked(eventMouse -> iLineInfoPaneListener.openSession());
		titleBox.setOnMouseClicked(eventMouse -> iLineInfoPaneListener.openSession());
		
		fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();
		titleBox.getChildren().add(lbContactTitle);
		
		vBox.getChildren().add(titleBox);
		HBox numberBox = new HBox();
		numberBox.setAlignment(Pos.CENTER_LEFT);
		
		fx_lbConnectCallingNumber = getLabel();
		callNumberBox = new HBox();
		callNumberBox.setAlignment(Pos.CENTER_LEFT);
		callNumberBox.getChildren().add(fx_lbConnectCallingNumber);

		fx_lbCallTrunk = getLabel();
		callTrunkBox = new HBox();
		callTrunkBox.setAlignment(Pos.CENTER_LEFT);
		callTrunkBox.getChildren().add(fx_lbCallTrunk);

		// The call type label is the only detail label built without the 5 px right margin that
		// getLabel() adds.
		fx_lbCallType = getLabel(false);
		callTypeBox = new HBox();
		callTypeBox.setAlignment(Pos.CENTER_LEFT);
		callTypeBox.getChildren().add(fx_lbCallType);

		fx_lbCallTimer = getLabel();
		callTimerBox = new HBox();
		callTimerBox.setAlignment(Pos.CENTER_LEFT);
		callTimerBox.getChildren().add(fx_lbCallTimer);

		numberBox.setOnMouseClicked(eventMouse -> iLineInfoPaneListener.openSession());

		// Left to right the detail line reads type, number, trunk, timer; number and trunk labels
		// are later added or removed by CallLineUtils and AudioCaller.
		numberBox.getChildren().addAll(callTypeBox, callNumberBox, callTrunkBox, callTimerBox);
		vBox.prefHeightProperty().bind(prefHeightProperty());

		vBox.getChildren().add(numberBox);

		getChildren().add(vBox);

		HBox.setHgrow(titleBox, Priority.ALWAYS);

		// A spacer with no grow priority; the text column has Hgrow ALWAYS, so it, not this
		// region, takes the spare width and pushes the buttons right.
		Region region = new Region();
		getChildren().add(region);
		
		hbButton1 = new HBox();
		hbButton1.prefHeightProperty().bind(prefHeightProperty());
		getChildren().add(hbButton1);
		
		hbButton2 = new HBox();
		hbButton2.prefHeightProperty().bind(prefHeightProperty());
		getChildren().add(hbButton2);
		
		hbButton3 = new HBox();
		hbButton3.prefHeightProperty().bind(prefHeightProperty());
		getChildren().add(hbButton3);
		
		hbButton4 = new HBox();
		hbButton4.prefHeightProperty().bind(prefHeightProperty());
		getChildren().add(hbButton4);

		// White-label flags choose between custom and default images for answer, hangup and video.
		hbAnswerCall = initButton("hbAnswerCall",
			WhiteLabels.isCustomAnswerButton() ? "answer_button/answer_small.png" : "line/answer_small.png");
		hbHangupCall = initButton("hbHangupCall",
			WhiteLabels.isCustomHangupButton() ? "hangup_button/hangup_small.png" : "line/hangup_small.png");
		// This handler only reports the mute request; the image changes later through
		// setRingtoneMuteState. A click before a listener is registered would dereference a null
		// field.
		hbIncomingMuteButton = initButton("hbIncomingMuteButton", "call_notification/callpanel_incoming_mute_off.png",  event -> {
			iRingtoneMuteState.setRingtoneMuteState(true);
		});

		if (ClientSingleton.getInstance().canVideo())
        {
		    hbVideoCall = initButton("hbVideoCall", WhiteLabels.isCustomAnswerButton() ?
                "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png");
        }
		hbHoldCall = initButton("hbHoldCall", "line/hold_small.png");
		hbMergeCall = initButton("mergeCall", "notification/call/callpanel_merge.png");
		hbTransferCall = initButton("transferCall", "notification/call/callpanel_transfer_on.png");
		hbMuteButton = initButton("hbMuteButton", "call_notification/callpanel_mute_off.png");
		
		initCallMenu();
	}
	
	private ImageView initButton(String id, String imagePath)
	{
		return initButton(id, imagePath, null);
	}

	/**
	 * When no handler is passed, the button uses the listener's shared mouse handler. Each button
	 * is a fixed 25 by 25 with aspect ratio kept and an 8 px margin on top, left and right.
	 */
	private ImageView initButton(String id,
	                             String imagePath,
	                             EventHandler<MouseEvent> event)
	{
		ImageView imageView = new ImageView();
		imageView.setId(id);
		imageView.setPreserveRatio(true);
		imageView.setPickOnBounds(true);
		ClientSingleton.getInstance().setCachedImage(imageView, imagePath);
		imageView.setFitHeight(25.0);
		imageView.setFitWidth(25.0);
		
		imageView.addEventHandler(
			MouseEvent.MOUSE_CLICKED,
			event != null ? event : iLineInfoPaneListener.getMouseHandler());
		
		HBox.setMargin(imageView, new Insets(8.0, 8.0, 0.0, 8.0));
		ClientSingleton.getInstance().setMouseCursor(imageView);

		return imageView;
	}

	private Label getLabel()
	{
		return getLabel(true);
	}

	private Label getLabel(boolean isWithMargin)
	{
		Label label = new Label();
		Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, label, Theme.WHITE_EXTRA_COLOR);

		ClientSingleton.getInstance().setMouseCursor(this);
		label.setOnMouseClicked(eventMouse -> iLineInfoPaneListener.openSession());
		
		if(isWithMargin)
		{
			HBox.setMargin(label, new Insets(0, 5, 0, 0));
		}

		return label;
	}

	private void initButtons()
	{
		// States 1 and 2 blank the timer, so a label that showed a duration under an earlier state
		// does not keep it.
		if(	getLineInfo().getState() == 1
			|| getLineInfo().getState() == 2)
		{
			fx_lbCallTimer.setText("");
		}

		AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, callTrunkBox);

		// Every slot is emptied first so buttons from the previous state do not stay visible; the
		// switch then adds only what the current state needs.
		hbButton1.getChildren().clear();
		hbButton2.getChildren().clear();
		hbButton3.getChildren().clear();
		hbButton4.getChildren().clear();
		
		// Example layouts: state 1 puts hangup in slot 3; state 2 fills slots 1 to 4 with mute,
		// answer, video (optional) and hangup; state 4 puts hold in slot 3 and hangup in slot 4.
		// States without a case, such as 10, leave every slot empty.
		switch(getLineInfo().getState())
		{
			case 1:
			{
				hbButton3.getChildren().add(hbHangupCall);
	
				break;
			}
			case 2:
			{
				// The "off" image shows while the ringtone still plays, that is with no listener
				// or a listener reporting not muted.
				boolean isMuting = iRingtoneMuteState == null || !iRingtoneMuteState.isRingtoneMuted();
				ClientSingleton.getInstance().setCachedImage(hbIncomingMuteButton, isMuting ?
						"call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png");
				hbIncomingMuteButton.setFitWidth(25.0);
				hbIncomingMuteButton.setFitHeight(25.0);
				hbButton1.getChildren().add(hbIncomingMuteButton);

				// The video answer button needs both the client able to do video on this line and
				// video enabled on the line itself.
				boolean isVideoConnected = ClientSingleton.getInstance().canVideo(getLineInfo())
						&& getLineInfo().isVideoEnabled();
				hbButton2.getChildren().add(hbAnswerCall);
				if(isVideoConnected)
				{
					hbButton3.getChildren().add(hbVideoCall);
				}
				hbButton4.getChildren().add(hbHangupCall);
				ClientSingleton.toLog(getClass().getSimpleName(), "initButtons hbButton2=" + hbButton2.getChildren().size() + " isVisible " + hbButton2.isVisible());
				break;
			}
			case 5:
                // State 5 drops the menu button and then shares the state 3 layout; setCallInfo
                // does not add it back for state 5.
                getChildren().remove(fx_ivCallTopMenu);	
                // falls through
			case 3:
			{
				if(getLineInfo().isConference() || getLineInfo().getState() == 5)
				{
					// A mute button appears only for conference lines or state 5; plain state 3
					// gets just hangup in slot 1.
					hbButton2.getChildren().add(hbMuteButton);
				}
				hbButton1.getChildren().add(hbHangupCall);
				// Only states 3 and 5 attach the timer label to the shared LineTimer.
				LineTimer.getInstance().addToLine(getLineInfo(), fx_lbCallTimer);

				break;
			}
			case 4:
			{
				// With two or more working lines, slot 4 ends up holding transfer, merge and
				// hangup in that order.
				if(AudioCaller.getWorkingLinesCount() > 1)
				{
					hbButton4.getChildren().add(hbTransferCall);
					hbButton4.getChildren().add(hbMergeCall);
				}
				hbButton3.getChildren().add(hbHoldCall);
				hbButton4.getChildren().add(hbHangupCall);

				break;
			}
		}
		
		// The pane is put back into layout after each refresh.
		setManaged(true);
	}
	
	@Override
	public void setCallInfo()
	{
		ClientSingleton.toLog(
			TAG,
			Thread.currentThread() + " setCallInfo getLineInfo()=" + getLineInfo()
			  + " state=" + getLineInfo().getState() + "\n"
			+ "getLineInfo()=" + getLineInfo() + " state=" + getLineInfo().getState() + "\n"
			+ "getLineInfo().getPartyNumber()=" + getLineInfo().getPartyNumber() + "\n"
			+ "getLineInfo().getPartyName()=" + getLineInfo().getPartyName() + "\n"
			+ "getLineInfo().getContacts()=" + getLineInfo().getContacts() + "\n"
			+ "getLineInfo().isConference()=" + getLineInfo().isConference() + "\n"
			+ "getLineInfo().getCallerName()=" + getLineInfo().getCallerName() + "\n"
			+ "getLineInfo().getCalledName()=" + getLineInfo().getCalledName()
			);
		
		lbContactTitle.setText(CallLineUtils.getName(getLineInfo()));
		
		// A fresh avatar replaces the old one on each refresh, so repeated calls never stack
		// avatars.
		AvatarPane avatarPane = AvatarPane.getInstance(getLineInfo().getSessionInfo(), 32, "#f1f2f5", 16, false);

		if(hbAvatarBox != null)
		{
			hbAvatarBox.getChildren().clear();
			hbAvatarBox.getChildren().add(avatarPane);
		}

		// States 3, 5 and 10 hide the calling number; only state 3 also shows the menu button,
		// inserted at index 0 so it is leftmost. Every other state removes the menu button and
		// rebuilds the number label.
		if(getLineInfo().getState() == 3 ||
			getLineInfo().getState() == 5 ||
			getLineInfo().getState() == 10)
		{
			removeFromBox(callNumberBox, fx_lbConnectCallingNumber);
			if(getLineInfo().getState() == 3 && !getChildren().contains(fx_ivCallTopMenu))
			{
				getChildren().add(0, fx_ivCallTopMenu);
			}
		}
		else
		{
	        if(fx_ivCallTopMenu != null)
	        {
	            getChildren().remove(fx_ivCallTopMenu);
	        }

			CallLineUtils.getNumber(getLineInfo(), fx_lbConnectCallingNumber, callNumberBox, false);
		}

		AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, callTrunkBox);
		
		// Slot layout runs last so it matches the state read above; the trunk label is refreshed
		// again inside it.
		initButtons();
	}

	private void removeFromBox(HBox box, Label label)
	{
		box.getChildren().remove(label);
	}

	/**
	 * Adds only when absent, so calling it twice leaves one copy of the label.
	 */
	private void addToBox(HBox box, Label label)
	{
		if(!box.getChildren().contains(label))
		{
			box.getChildren().add(label);
		}
	}

	/**
	 * Builds the menu once with recording (only if the client can record), audio settings and
	 * hold; the video, transfer and add-participant items are added or removed later by setMenu.
	 */
	private void initCallMenu()
	{
		myContextMenu = new MaxSizedContextMenu();
		myContextMenu.setMaxHeight(300.0);
		myContextMenu.setMinWidth(200.0);
		myContextMenu.setPrefWidth(200.0);
		myContextMenu.setMaxWidth(200.0);
		Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

		fx_ivCallTopMenu = new ImageButton();
		fx_ivCallTopMenu.setSize(20, 32);
		fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
		fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
		fx_ivCallTopMenu.addMouseEventHandler(
			mouseEvent ->
			{
				// setMenu runs before show so the items and switches match the line at click time;
				// the menu opens at the pointer's screen position.
				setMenu();
				myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY());
			});

		transferMenuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu1"));
		transferMenuItem.setOnAction(
			event -> ClientSingleton.getInstance().transferCallTo(getLineInfo(), iCallPanesVisibility, true));
		
		addParticipantMenuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu2"));
		addParticipantMenuItem.setOnAction(
			event -> ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), iCallPanesVisibility, true));

        if(ClientSingleton.getInstance().canRecord())
        {
            MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu3"));
            // The lambda reads recordingToggleSwitch when clicked, so assigning the field on the
            // next line is in time. Clicking flips the switch to the opposite of the line's
            // current recording flag.
            menuItem.setOnAction(event -> recordingToggleSwitch.setSelectedWithAction(!getLineInfo().isRecording()));
            recordingToggleSwitch = new RecordingToggleSwitch();
            recordingToggleSwitch.setSelected(getLineInfo().isRecording());
            menuItem.setGraphic(recordingToggleSwitch);
            myContextMenu.getItems().add(menuItem);
        }

        MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu5"));
        menuItem.setOnAction(event -> AudioSettingsController.getInstance().showPopUP());
        myContextMenu.getItems().add(menuItem);

        // Starts unselected; setMenu sets it to match the state before each showing.
        holdToggleSwitch = new HoldToggleSwitch(getLineInfo());
		holdToggleSwitch.setSelected(false);
		holdMenuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu4"));
		holdMenuItem.setGraphic(holdToggleSwitch);
		holdMenuItem.setOnAction(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(),   "setToggleSwitcherSelected setOnAction");
            holdToggleSwitch.onHold();
		});
		myContextMenu.getItems().add(holdMenuItem);
	}

	/**
	 * Created on first need and reused; its action sends START_VIDEO with the line info under the
	 * key "lineInfo".
	 */
	private void createVideoMenuItem()
    {
        if(videoMenuItem == null)
        {
            videoMenuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu0"));
            videoMenuItem.setOnAction((ActionEvent event) -> {
                Map<String, Object> data = new HashMap<>();
                data.put("lineInfo", getLineInfo());
                ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
            });
        }
    }

	/**
	 * Does nothing without a client connector. Video mode 0 removes video, transfer and add
	 * participant; a conference or state 5 removes hold and transfer and keeps add participant;
	 * otherwise the video item follows canVideo and the missing hold, transfer and add-participant
	 * items are appended. Since items are only removed or appended, their order depends on earlier
	 * calls.
	 */
	public void setMenu()
	{	
		ClientSingleton.getInstance().getClientConnector().ifPresent((clientConnector) ->
		{
			ClientSingleton.toLog(getClass().getSimpleName(), "clientConnector.getPhoneDevice().getVideoMode()="
					+ clientConnector.getPhoneDevice().getVideoMode() + " videoMenuItem=" + videoMenuItem);
			if(clientConnector.getPhoneDevice().getVideoMode() == 0)
			{
				myContextMenu.getItems().remove(videoMenuItem);
				myContextMenu.getItems().remove(transferMenuItem);
				myContextMenu.getItems().remove(addParticipantMenuItem);
			}
			else if(getLineInfo().isConference() || getLineInfo().getState() == 5)
			{
				myContextMenu.getItems().remove(holdMenuItem);
				myContextMenu.getItems().remove(transferMenuItem);
				if(!myContextMenu.getItems().contains(addParticipantMenuItem))
				{
					myContextMenu.getItems().add(addParticipantMenuItem);
				}
			}
			else
			{
				if(getLineInfo() != null &&
						ClientSingleton.getInstance().canVideo(getLineInfo()))
				{
					createVideoMenuItem();
					if(!myContextMenu.getItems().contains(videoMenuItem))
					{
						myContextMenu.getItems().add(videoMenuItem);
					}
					addMenuItems();
				}
				else
				{
					if(videoMenuItem != null)
					{
						myContextMenu.getItems().remove(videoMenuItem);
					}
					addMenuItems();
				}
			}
			
			if(getLineInfo() != null)
			{
				if(recordingToggleSwitch != null)
				{
					recordingToggleSwitch.setSelectedView(getLineInfo().isRecording());
				}
				// The hold switch is selected exactly when the state is 4.
				holdToggleSwitch.setSelected(getLineInfo().getState() == 4);
			}

			// Puts the menu button back at the leftmost position if a refresh removed it.
			if(!getChildren().contains(fx_ivCallTopMenu)){
				getChildren().add(0, fx_ivCallTopMenu);
			}
					
		});		
	}
	
	/**
	 * Appends each of the three items only when absent, so repeated clicks never duplicate them.
	 */
	private void addMenuItems()
	{
		if(!myContextMenu.getItems().contains(holdMenuItem))
		{
			myContextMenu.getItems().add(holdMenuItem);
		}
		if(!myContextMenu.getItems().contains(transferMenuItem))
		{
			myContextMenu.getItems().add(transferMenuItem);
		}
		if(!myContextMenu.getItems().contains(addParticipantMenuItem))
		{
			myContextMenu.getItems().add(addParticipantMenuItem);
		}
	}

	/**
	 * The lineInfo argument is ignored; only the switch's view changes, and only when a recording
	 * switch was built because the client could record.
	 */
	@Override
	public void setRecording(LineInfo lineInfo, boolean mode) 
	{
		if(recordingToggleSwitch != null)
		{
			recordingToggleSwitch.setSelectedView(mode);
		}
	}

	@Override
	public void setHoldState(boolean mode) 
	{
		if(holdToggleSwitch != null)
		{
			holdToggleSwitch.setSelected(mode);
		}
	}

	@Override
	public void removeMenu()
	{
	    getChildren().remove(fx_ivCallTopMenu);
	}

    /**
     * Always shows the muted image; the image returns to "off" only when initButtons runs again
     * for state 2 and the listener reports not muted.
     */
    @Override
    public void setRingtoneMuteState()
    {
        ClientSingleton.getInstance().setCachedImage(hbIncomingMuteButton, "call_notification/callpanel_incoming_mute_on.png");
    }

    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState)
    {
        this.iRingtoneMuteState = iRingtoneMuteState;
    }

    /**
     * The image follows the connector's mute flag, not a flag held by this line.
     */
    @Override
    public void onMute()
    {
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent((clientConnector)->ClientSingleton.getInstance().setImageToImageView(hbMuteButton,
                        clientConnector.getMute() ? "call_notification/callpanel_mute_on.png"
                                : "call_notification/callpanel_mute_off.png"));
    }

	/**
	 * Re-runs only the slot layout; title, avatar and number are left as the last setCallInfo set
	 * them.
	 */
	public void invalidateLinePane()
	{
		initButtons();
	}
}
