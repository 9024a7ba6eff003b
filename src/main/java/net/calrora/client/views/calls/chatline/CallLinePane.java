/*
 * Builds and updates the top call bar for one phone line: it finds its nodes by id inside the
 * supplied StackPane, fills the name, call type, trunk and timer labels, and swaps the button row
 * between an incoming set (ringtone mute, answer, optional video answer, hang up), an outgoing set
 * (hang up only) and a connected set (mute, transfer, hold, record, hang up). Each setter stores
 * the given LineInfo in the shared lineInfo field, and every button and menu handler reads that
 * field when clicked. The constructor must run first because it builds the connected-state row and
 * the context menu that later calls reuse. The code treats state 4 as hold: it switches the
 * background theme, the hold icon and the hold action, and hides mute. Recording is requested from
 * the record button, the menu item or its toggle switch, while onRecordCall brings the icon and
 * switch back in line with the line's state.
 */
package net.calrora.client.views.calls.chatline;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.toogleswitch.IMyToggleSwitcher;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.keypad.KeyPadPane;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallLinePane implements IOnHidePane, IMyToggleSwitcher {
    private CallViewButton muteCallImageButton;
    private CallViewButton recordCallImageButton;
    private CallViewButton holdCallImageButton;
    /**
     * Menu icon that sits in the top pane only while setCallTopMenuVisibility(true) is in effect;
     * clicking it opens myContextMenu at the mouse's screen position.
     */
    private final ImageButton fx_ivCallTopMenu;
    /**
     * Most recent line passed to any setter; handlers read it at click time, so a button built for
     * one call acts on whatever line was set last.
     */
    private LineInfo lineInfo;
    private KeyPadPane keyPadPane;
    private ICallPanesVisibility iCallPanesVisibility;
    private MyToggleSwitch myToggleSwitch;
    public Pane fx_lbCallInfo;
    public Label fx_lbCallTrunk;
    private CallViewButton speakerCallImageButton;
    private boolean isRingtoneMute = false;
    private final StackPane fx_spTopPane;
    private final StackPane fx_hbCallTopPaneBackground;
    private final HBox fx_hbCallTopPane;
    private Label fx_lbCallType;
    private MaxSizedContextMenu myContextMenu;
    private Label fx_lbCallTimer;
    private HBox nActionButtonPane;
    /**
     * Optional listener; while null, the incoming row shows the unmuted speaker icon and its click
     * does nothing.
     */
    private IRingtoneMuteState iRingtoneMuteState;

    /**
     * Precondition: spTopPane must contain nodes with the looked-up ids, otherwise lookup returns
     * null and the cast or bind below throws; binding the widths keeps the foreground row as wide
     * as its background layer.
     */
    public CallLinePane(StackPane spTopPane, ICallPanesVisibility iCallPanesVisibility) {
        this.fx_spTopPane = spTopPane;
        this.fx_hbCallTopPaneBackground = (StackPane) spTopPane.lookup("#fx_hbCallTopPaneBackground");
        this.fx_hbCallTopPane = (HBox) spTopPane.lookup("#fx_hbCallTopPane");
        this.fx_hbCallTopPane.prefWidthProperty().bind(fx_hbCallTopPaneBackground.widthProperty());

        this.iCallPanesVisibility = iCallPanesVisibility;

        // In a fresh instance both fields are still null, so these lookups always run here.
        if(fx_lbCallTimer == null) {
            this.fx_lbCallTimer = (Label) fx_hbCallTopPane.lookup("#fx_lbCallTimer");
        }
        if(fx_lbCallType == null) {
            this.fx_lbCallType = (Label) fx_hbCallTopPane.lookup("#fx_lbCallType");
        }

        final ImageView fx_hbCallTopPaneImage = (ImageView) fx_hbCallTopPaneBackground.lookup("#fx_hbCallTopPaneImage");
        ClientSingleton.getInstance().setImageToImageView(fx_hbCallTopPaneImage, "call_notification/callpanel_background_tr.png");

        fx_ivCallTopMenu = new ImageButton();
        fx_ivCallTopMenu.setSize(20, 32);
        fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
        fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");
        // myContextMenu is created later in this constructor by initCallMenu; the lambda reads it
        // only on click, so the order works.
        fx_ivCallTopMenu.addMouseEventHandler(event -> {
            myContextMenu.show(fx_ivCallTopMenu, event.getScreenX(), event.getScreenY());
        });
        // The margin is set now, but the icon is added to the pane only by
        // setCallTopMenuVisibility(true).
        HBox.setMargin(fx_ivCallTopMenu, new Insets(0, 5, 0, 5));

        setBackgroundColor(false);

        initActionCallPane();

        // Runs once here, so the four fixed menu items are added a single time.
        initCallMenu();
    }

    /**
     * Builds the connected-state row once, as mute, transfer, hold, hang up; later inserts of
     * record and hold go before the last child, so hang up stays rightmost.
     */
    private void initActionCallPane() {
        nActionButtonPane = new HBox();
        nActionButtonPane.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(nActionButtonPane, Priority.ALWAYS);

        String imagePath = "call_notification/callpanel_mute_off.png";
        // Toggles mute in AudioCaller only; the icon is refreshed separately by onMute, which
        // reads AudioCaller.isMute().
        muteCallImageButton = new CallViewButton(imagePath, event -> {
            AudioCaller.setMute();
        });
        muteCallImageButton.setTooltip("tooltip_mute");
        nActionButtonPane.getChildren().add(muteCallImageButton);

        CallViewButton transfer = new CallViewButton("call_notification/callpanel_transfer.png", event -> {
            ClientSingleton.getInstance().transferCallTo(lineInfo, true, true);
        });
        transfer.setTooltip("tooltip_transfer");
        nActionButtonPane.getChildren().add(transfer);

        imagePath = "call_notification/callpanel_hold_off.png";
        holdCallImageButton = new CallViewButton(imagePath, event -> {
            // The state check and the hold or resume call run inside the task given to
            // TimerExecutor, so the state is read when the task runs, not at click time.
            TimerExecutor.getInstance().start(() -> {
                // state 4: line is on hold
                if (lineInfo.getState() == 4) {
                    AudioCaller.setActiveLine(lineInfo);
                } else {
                    AudioCaller.setHoldLine(lineInfo);
                }
            });
        });
        holdCallImageButton.setTooltip("tooltip_hold");
        nActionButtonPane.getChildren().add(holdCallImageButton);

        // Added last so the size-minus-one indexes in setConnectCallSet and onHoldCall place new
        // buttons before it.
        final CallViewButton hangupButton = getHangupButton();
        nActionButtonPane.getChildren().add(hangupButton);

    }

    /**
     * Clears the avatar box before adding, so repeated calls replace the avatar instead of
     * stacking it, then fills the labels and hands the timer label to LineTimer for this line.
     */
    public void setTitles(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(lineInfo);
        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, "#f1f2f5", 16, false );

        final VBox fx_vbCallAvatar = ((VBox) fx_hbCallTopPane.lookup("#fx_vbCallAvatar"));
        fx_vbCallAvatar.getChildren().clear();
        fx_vbCallAvatar.getChildren().add(avatarPane);
        setTitle(lineInfo);
        LineTimer.getInstance().addToLine(lineInfo, fx_lbCallTimer);
    }

    /**
     * Index 0 puts the menu icon left of everything; the contains check matters because JavaFX
     * throws when the same node is added twice to one parent.
     */
    public void setCallTopMenuVisibility(boolean mode) {
        if (mode) {
            if (!fx_hbCallTopPane.getChildren().contains(fx_ivCallTopMenu)) {
                fx_hbCallTopPane.getChildren().add(0, fx_ivCallTopMenu);
            }
        } else {
            fx_hbCallTopPane.getChildren().remove(fx_ivCallTopMenu);
        }
    }

    public void setTitle(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        final Label fx_lbCallContactName = (Label) fx_hbCallTopPane.lookup("#fx_lbCallContactName");
        // State 15 shows the localized "call_line_transferring" text instead of the party name;
        // any other state shows getPartyName().
        fx_lbCallContactName.setText(lineInfo.getState() == 15 ? ClientSingleton.getInstance().getString("call_line_transferring") : lineInfo.getPartyName());

        Label fx_lbCallTrunk = (Label) fx_hbCallTopPane.lookup("#fx_lbCallTrunk");
        Pane fx_lbCallInfo = (Pane) fx_hbCallTopPane.lookup("#fx_lbCallInfo");
        // Trunk and info nodes are looked up fresh each time and passed with the line to
        // AudioCaller.addTrunkLabel.
        AudioCaller.addTrunkLabel(lineInfo, fx_lbCallTrunk, fx_lbCallInfo);

        // State 1 shows the outgoing text and state 2 the incoming text, and both blank the timer;
        // any other state clears only the type label and leaves the timer text as it was.
        switch (lineInfo.getState()) {
            case 1:
                fx_lbCallType.setText(ClientSingleton.getInstance().getString("call_detail_outgoing"));
                fx_lbCallTimer.setText("");
                break;
            case 2:
                fx_lbCallType.setText(ClientSingleton.getInstance().getString("call_detail_incoming"));
                fx_lbCallTimer.setText("");
                break;
            default:
                fx_lbCallType.setText("");
                break;
        }
    }

    /**
     * Builds a new incoming row on every call and swaps it into fx_hbCallButton.
     */
    public void setInputCallSet(LineInfo lineInfo) {
        this.lineInfo = lineInfo;

        HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(hb, Priority.ALWAYS);

        isRingtoneMute = false;
        // True means not muted: with no listener, or a listener reporting unmuted, the mute_off
        // icon is chosen; only a listener reporting muted gives mute_on.
        final boolean ringtoneMuteState = iRingtoneMuteState == null || !iRingtoneMuteState.isRingtoneMuted();
        speakerCallImageButton = new CallViewButton(ringtoneMuteState ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png", event -> {
            // The click only ever mutes the ringtone; nothing here unmutes it.
            if (iRingtoneMuteState != null) {
                iRingtoneMuteState.setRingtoneMuteState(true);
            }
        });
        hb.getChildren().add(speakerCallImageButton);

        CallViewButton answerAudioButton = new CallViewButton(WhiteLabels.isCustomAnswerButton()  ? "answer_button/callpanel_answer.png" : "call_notification/callpanel_answer.png", event -> {
            // Audio answer first clears this line's video flag, so a later isMyVideoEnabledFlag
            // check for it sees false.
            ClientSingleton.getInstance().setMyVideoEnabledFlag(this.lineInfo, false);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "OnAnswer start");
            AudioCaller.answerCall(this.lineInfo);
        });
        hb.getChildren().add(answerAudioButton);

        // The video answer button appears only if the client can do video and either the line is
        // in state 2 with video enabled or the video flag for this line is already set.
        if(ClientSingleton.getInstance().canVideo() && ((lineInfo.getState() == 2 && lineInfo.isVideoEnabled()) || ClientSingleton.getInstance().isMyVideoEnabledFlag(lineInfo))) {
            CallViewButton answerVideoButton = new CallViewButton(WhiteLabels.isCustomAnswerButton() ? "answer_button/callpanel_answer_video.png" : "call_notification/callpanel_answer_video.png", event -> {
                ClientSingleton.getInstance().setMyVideoEnabledFlag(this.lineInfo, true);
                AudioCaller.answerCall(this.lineInfo, true);
            });
            hb.getChildren().add(answerVideoButton);
        }

        final CallViewButton hangupButton = getHangupButton();
        hb.getChildren().add(hangupButton);

        HBox buttonsBox = (HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton");
        // Clearing first keeps rows from accumulating when the state is set again.
        buttonsBox.getChildren().clear();
        buttonsBox.getChildren().add(hb);

        // Incoming and outgoing rows always use the normal background and hide the menu icon.
        setBackgroundColor(false);
        setCallTopMenuVisibility(false);
    }

    /**
     * Precondition: setInputCallSet must have run, or speakerCallImageButton is null; the argument
     * is not read and the icon always becomes the muted image.
     */
    public void setRingtoneMuteState(boolean state) {
        speakerCallImageButton.setImagePath("call_notification/callpanel_incoming_mute_on.png");
    }

    public void setOutputCallSet(LineInfo lineInfo) {
        this.lineInfo = lineInfo;

        HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(hb, Priority.ALWAYS);

        final CallViewButton hangupButton = getHangupButton();
        hb.getChildren().add(hangupButton);

        HBox buttonsBox = (HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton");
        buttonsBox.getChildren().clear();
        buttonsBox.getChildren().add(hb);

        setBackgroundColor(false);
        setCallTopMenuVisibility(false);

    }

    /**
     * A new button is built per call; its handler drops whatever lineInfo holds at click time and
     * reaches dropCall only when canPress() returns true.
     */
    private CallViewButton getHangupButton() {
        CallViewButton hangupButton = new CallViewButton();
        hangupButton.init(false, WhiteLabels.isCustomHangupButton() ? "hangup_button/callpanel_hangup.png" : "call_notification/callpanel_hangup.png", event -> {
            if(hangupButton.canPress()) {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "AudioCaller.dropCall lineInfo = " + lineInfo);
                AudioCaller.dropCall(lineInfo);
            }
        });
        hangupButton.setTooltip("tooltip_hang_up");
        hangupButton.setEnableDelay();
        return hangupButton;
    }

    /**
     * Reuses the row built in the constructor rather than rebuilding it, then syncs record, hold,
     * mute and the menu with the line.
     */
    public void setConnectCallSet(LineInfo lineInfo) {
        this.lineInfo = lineInfo;

        HBox buttonsBox = (HBox) fx_hbCallTopPane.lookup("#fx_hbCallButton");
        buttonsBox.getChildren().clear();
        buttonsBox.getChildren().add(nActionButtonPane);

        if(ClientSingleton.getInstance().canRecord()) {
            // Ensures recordCallImageButton exists and shows the current recording state before it
            // is inserted.
            onRecordCall(lineInfo, lineInfo.isRecording());
            if (!nActionButtonPane.getChildren().contains(recordCallImageButton)) {
                // With more than one child the button goes before the last one; with zero or one
                // it is appended. Example: [mute, transfer, hold, hang up] has size 4, so index 3
                // puts record just before hang up.
                int index = nActionButtonPane.getChildren().size() > 1 ? nActionButtonPane.getChildren().size() - 1 : nActionButtonPane.getChildren().size();
                nActionButtonPane.getChildren().add(index, recordCallImageButton);
            }
        } else {
            nActionButtonPane.getChildren().remove(recordCallImageButton);
        }

        onHoldCall(lineInfo);
        onMute();
        setVideoMenuItem();
        setCallTopMenuVisibility(true);
    }

    /**
     * The icon follows AudioCaller's global mute flag, not the line; a button created in the null
     * branch here is not added to any pane.
     */
    public void onMute() {
        boolean isMute = AudioCaller.isMute();

        String imagePath = isMute ? "call_notification/callpanel_mute_on.png" : "call_notification/callpanel_mute_off.png";
        if(muteCallImageButton == null) {
            muteCallImageButton = new CallViewButton(imagePath, event -> {
                AudioCaller.setMute();
            });
            muteCallImageButton.setTooltip("tooltip_mute");
        } else {
            muteCallImageButton.setImageView(imagePath);
        }

        if(getLineInfo() != null) {
            // While the line is in state 4 the mute button is hidden.
            muteCallImageButton.setVisible(getLineInfo().getState() != 4);
        }

    }

    /**
     * Precondition: lineInfo must be non-null and the constructor must have built
     * nActionButtonPane.
     */
    public void onHoldCall(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        final String imagePath = lineInfo.getState() == 4 ? "call_notification/callpanel_hold_on.png" : "call_notification/callpanel_hold_off.png";

        if(holdCallImageButton == null) {
            holdCallImageButton = new CallViewButton(imagePath, event -> {
                TimerExecutor.getInstance().start(() -> {
                    if (this.lineInfo.getState() == 4) {
                        AudioCaller.setActiveLine(this.lineInfo);
                    } else {
                        AudioCaller.setHoldLine(this.lineInfo);
                    }
                });
            });
            holdCallImageButton.setTooltip("tooltip_hold");
        } else {
            holdCallImageButton.setImageView(imagePath);
        }

        // Conference lines and state 5 get no hold button; otherwise it is re-added before the
        // last child if missing.
        if(getLineInfo().isConference() || getLineInfo().getState() == 5) {
            nActionButtonPane.getChildren().remove(holdCallImageButton);
        } else {
            if(!nActionButtonPane.getChildren().contains(holdCallImageButton)) {
                // Integer.max keeps the index valid on an empty row: size 0 gives index 0 instead
                // of -1.
                nActionButtonPane.getChildren().add(Integer.max(nActionButtonPane.getChildren().size() - 1, 0), holdCallImageButton);
            }
        }

        // Hold background is applied only for state 4; every other state resets to the normal
        // chat-line background.
        setBackgroundColor(lineInfo.getState() == 4);
        if(muteCallImageButton != null) {
            muteCallImageButton.setVisible(getLineInfo().getState() != 4);
        }
    }

    public void setBackgroundColor(boolean isHold) {
        if(isHold) {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_PANE_HOLD_BACKGROUND, fx_hbCallTopPane);
        }else {
            Theme.getInstance().applyCallPaneTo(Theme.CALL_CHAT_LINE_BACKGROUND, fx_hbCallTopPane);
        }
    }

    /**
     * Updates the icon and the menu switch from the given flag; the click handler only requests
     * the opposite of this.lineInfo.isRecording() and does not change the icon itself.
     */
    public void onRecordCall(final LineInfo lineInfo,  final boolean isRecording) {
        this.lineInfo = lineInfo;

        final String imagePath = isRecording ? "call_notification/callpanel_record_on.png" : "call_notification/callpanel_record_off.png";
        if(recordCallImageButton == null) {
            recordCallImageButton = new CallViewButton(imagePath, event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onRecordCall lineInfo=" + this.lineInfo + " lineInfo.isRecording()=" + this.lineInfo.isRecording());
                ClientSingleton.getInstance().setRecordingState(!this.lineInfo.isRecording());
            });
            recordCallImageButton.setTooltip("tooltip_recording");
        } else {
            recordCallImageButton.setImageView(imagePath);
        }

        if(myToggleSwitch != null) {
            myToggleSwitch.setSelected(isRecording);
        }
    }

    /**
     * The null check guards only menu creation and theming; the four items are appended on every
     * call.
     */
    private void initCallMenu() {
        if(myContextMenu == null) {
            Theme.getInstance().applyTo(Constants.CONTEXT_MENU, fx_hbCallTopPane);
            myContextMenu = new MaxSizedContextMenu();
            myContextMenu.setMaxHeight(300);
            myContextMenu.setMinWidth(200);
            myContextMenu.setPrefWidth(200);
            myContextMenu.setMaxWidth(200);
        }

        MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("filter"));
        menuItem.setOnAction(event -> iCallPanesVisibility.switchToFilter());
        myContextMenu.getItems().add(menuItem);

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu1"));
        menuItem.setOnAction(event -> {
            ClientSingleton.getInstance().transferCallTo(lineInfo, iCallPanesVisibility, true);
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu2"));
        menuItem.setOnAction(event -> {
            ClientSingleton.getInstance().addParticipantToCall(lineInfo, iCallPanesVisibility, true);
        });
        myContextMenu.getItems().add(menuItem);

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu5"));
        menuItem.setOnAction(event -> {
            AudioSettingsController.getInstance().showPopUP();
        });
        myContextMenu.getItems().add(menuItem);
    }

    /**
     * The video item is keyed by the id "videoMenuItem" so it is added once and can be removed
     * later; index 1 places it after filter, e.g. [filter, transfer, add, settings] becomes
     * [filter, video, transfer, add, settings].
     */
    private void setVideoMenuItem() {
        if(myContextMenu == null) {
            initCallMenu();
        }

        if(ClientSingleton.getInstance().canVideo(lineInfo)) {
            Optional<MenuItem> optionalMenuItem = myContextMenu.getItems().stream().filter(menuItem -> menuItem.getId()!= null && "videoMenuItem".equals(menuItem.getId())).findAny();
            if (optionalMenuItem.isEmpty()) {
                MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu0"));
                menuItem.setOnAction(event -> {
                    Map<String, Object> data = new HashMap<>();
                    data.put("lineInfo", lineInfo);
                    ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
                });
                menuItem.setId("videoMenuItem");
                myContextMenu.getItems().add(1, menuItem);
            }
        } else {
            myContextMenu.getItems().removeIf(menuItem -> menuItem.getId() != null && "videoMenuItem".equals(menuItem.getId()));
        }

        if(ClientSingleton.getInstance().canRecord()) {
            // The recording item and its switch are created once and appended at the end; later
            // calls only sync the switch with the line's recording state.
            if (myToggleSwitch == null) {
                MenuItem recordingMenuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu3"));
                // Clicking the item passes the opposite of the current recording state to the
                // switch through setSelectedWithAction.
                recordingMenuItem.setOnAction(event -> myToggleSwitch.setSelectedWithAction(!lineInfo.isRecording()));
                myContextMenu.getItems().add(recordingMenuItem);

                myToggleSwitch = new MyToggleSwitch();
                myToggleSwitch.setMinWidth(30);
                myToggleSwitch.setPrefWidth(30);
                myToggleSwitch.setSelected(lineInfo.isRecording());
                // Registers this pane, so switch changes reach setToggleSwitcherSelected.
                myToggleSwitch.addSelectedListener(this);

                recordingMenuItem.setGraphic(myToggleSwitch);
            } else {
                myToggleSwitch.setSelected(lineInfo.isRecording());
            }
        }
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    public void clearLine() {
    }

    @Override
    public void onHidePane() {
        iCallPanesVisibility.setCallPanesUnVisible();
    }

    @Override
    public void setToggleSwitcherSelected(boolean isSelected) {
        ClientSingleton.getInstance().setRecordingState(!lineInfo.isRecording());
    }

    public void setRingtoneMuteState() {
        // Null-guarded variant that sets the muted image through ClientSingleton's image cache.
        if(speakerCallImageButton!=null){
            ClientSingleton.getInstance().setCachedImage(speakerCallImageButton, "call_notification/callpanel_incoming_mute_on.png");
        }
    }

    public void addRingtoneMuteStateStateListener(IRingtoneMuteState iRingtoneMuteState) {
        // Consulted the next time setInputCallSet picks the speaker icon and wires its click.
        this.iRingtoneMuteState = iRingtoneMuteState;
    }

    /**
     * Dropping the listener makes later incoming rows show the unmuted icon with a no-op speaker
     * click; the top pane's view resources are released through ClientSingleton.
     */
    public void clearCallLinePane() {
        iRingtoneMuteState = null;
        ClientSingleton.getInstance().releaseViewResources(fx_spTopPane);
    }
}
