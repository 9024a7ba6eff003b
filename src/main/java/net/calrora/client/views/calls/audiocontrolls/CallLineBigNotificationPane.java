/*
 * Builds a call-line panel from an FXML layout and keeps its buttons in step with the current
 * LineInfo and a big/compact mode switch. The constructor stores the line, then initViewPane loads
 * the layout, creates every button and wires its handlers, and finally a listener on bigViewMode
 * re-runs invalidateLinePane on each toggle. setCallInfo fills in the avatar, name and number,
 * then lays out the buttons again through initButtons. invalidateLinePane moves a fixed set of
 * button instances between holder boxes, based on line state, the count of working lines,
 * conference status and recording permission. A single myPopupWindow field is shared by the
 * audio-settings menu item, the profile editor and showPopupWindow, and hidePopupWindow closes it
 * and clears the mode tracker.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.callStateArrow.CallStateArrowPane;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.calls.callaudiosettings.AudioSettingsController;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.calls.utils.LineTimer;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.chat.utils.IOnHidePane;
import net.calrora.client.views.profiles.profileedit.ProfileEditController;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Call control panel.
 *
 */
public class CallLineBigNotificationPane extends CallLinePaneBase implements IOnCloseViewer, IOnHidePane {
    /**
     * Labels and boxes in this block are looked up by fx:id from the FXML namespace in
     * initViewPane, so they stay null if loading fails.
     */
    private Label fx_lbConnectBigCallingName;
    private Label fx_lbConnectBigCallingNumber;
    private HBox fx_ConnectAvatarPane;

    /**
     * Height that releasePane restores whenever the viewer closes or the pane is hidden.
     */
    private final int defaultHeight = 117;
    private final int defaultWidth = 318;
    /**
     * Fixed width given to the profile editor node in createProfileEditor.
     */
    private final int defaultPanelWidth = 280;
    /**
     * Pane ids in this group are the values setOpenedPane compares against
     * currentPopupWindowsMode.
     */
    private final int ACTIVITY_PANE = 0;
    private final int COMMENT_PANE = 1;
    private final int PROFILE_PANE = 2;
    private final int KEYPAD_PANE = 3;

    private Pane fx_hbInfoPane;

    /**
     * The one popup this pane tracks; onShowPopup and onCreateProfileEditor replace it, and
     * hidePopupWindow hides it and releases its content.
     */
    private MyPopupWindow myPopupWindow;
    /**
     * Holds -1 when no tracked popup is open; setOpenedPane sets it and hidePopupWindow resets it.
     */
    private int currentPopupWindowsMode = -1;

    /**
     * Parent whose children are switched between fx_FirstPane, fx_SecondPane and fx_TransferPane
     * by invalidateLinePane and by the more/back buttons.
     */
    private HBox fx_hbConnectSwitchButtonsPane;
    private HBox fx_FirstPane;
    private HBox fx_SecondPane;
    private Label fx_lbCallTrunk;
    private Label fx_lbCallTimer;
    private HBox fx_CallRootPane;
    private HBox fx_Pane2;
    private HBox mergeHBox;
    private HBox fx_hbConnectButtonPane2;
    private HBox fx_hbConnectButtonPane5;
    private CallViewButton holdCallButton;
    private CallViewButton holdCallButtonOn;
    private CallViewButton recordCallButton;
    private CallViewButton muteButton;
    private HBox fx_hbConnectButtonPane1;
    private HBox fx_hbConnectButtonPane3;
    private HBox fx_hbConnectButtonPane8;
    private HBox callNumberBox;
    private HBox callTrunkBox;
    private CallStateArrowPane fx_hbIvCallArrowContainer;
    private HBox fx_hbCallInfoLabel;
    private HBox fx_TransferPane;

    /**
     * Starts in big mode. The arrow button flips it, and the listener added in the constructor
     * then rebuilds the layout.
     */
    private final SimpleBooleanProperty bigViewMode = new SimpleBooleanProperty(true);
    private HBox fx_hbConnectButtonPane10;
    /**
     * Compact mode needs its own hold and mute instances because a JavaFX node can have only one
     * parent, and the big-mode instances stay in their own holder boxes.
     */
    private CallViewButton holdCallButtonInCompactMode;
    private CallViewButton muteButtonInConference;
    private HBox fx_hbConnectButtonPane4;
    private CallViewButton moreButton;
    private CallViewButton transferButton;

    /**
     * Scratch total shared by getRealHeight and the profile height listener. getRealHeight adds to
     * its current value, so callers reset it to 0 first.
     */
    int height = 0;

    /**
     * The line is set before the layout is built. The mode listener is added last, so a toggle can
     * only fire after every field from initViewPane exists.
     */
    public CallLineBigNotificationPane(LineInfo initialLineInfo, ILineInfoPaneListener iLineInfoPaneListener, ICallPanesVisibility iCallPanesVisibility){
        super(iLineInfoPaneListener, iCallPanesVisibility);
        setLineInfo(initialLineInfo);
        initViewPane();
        bigViewMode.addListener((observable1, oldValue, newValue) -> invalidateLinePane());
    }

    /**
     * Keeps the compact-only slot at the front of fx_hbConnectButtonPane10, ahead of the hangup
     * button. Passing false means compact mode: a state-5 line gets muteButtonInConference, and
     * any other state gets holdCallButtonInCompactMode. Passing true removes that compact button.
     * Example: state 5 in compact mode removes the hold button and inserts mute at index 0, giving
     * [mute, hangup].
     */
    private void addButtons(Boolean newValue){
        if(getLineInfo().getState() == 5) {
            // Big mode: the conference mute button is not needed in this bar.
            if(newValue){
                fx_hbConnectButtonPane10.getChildren().remove(muteButtonInConference);
            }else if(!fx_hbConnectButtonPane10.getChildren().contains(muteButtonInConference)){
                fx_hbConnectButtonPane10.getChildren().remove(holdCallButtonInCompactMode);
                fx_hbConnectButtonPane10.getChildren().add(0, muteButtonInConference);
            }
        }else{
            if(newValue){
                fx_hbConnectButtonPane10.getChildren().remove(holdCallButtonInCompactMode);
            }else if(!fx_hbConnectButtonPane10.getChildren().contains(holdCallButtonInCompactMode)){
                fx_hbConnectButtonPane10.getChildren().remove(muteButtonInConference);
                fx_hbConnectButtonPane10.getChildren().add(0, holdCallButtonInCompactMode);
            }
        }
    }

    /**
     * Button layout depends on the line state that setCallInfo has just refreshed, so it simply
     * reruns the full relayout.
     */
    private void initButtons() {
        invalidateLinePane();
    }

    /**
     * Rebuilds the whole button layout from the current line, so it can be called again at any
     * time. The timer and trunk labels are refreshed first. Both the second and transfer panes are
     * then dropped, which also closes a "more" view the user had opened. Compact mode ends early
     * with only pane10 visible. Big mode goes on to choose between the transfer pane and the first
     * pane.
     */
    public void invalidateLinePane(){
        LineTimer.getInstance().addToLine(getLineInfo(), fx_lbCallTimer);
        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, callTrunkBox);
        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
        fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_TransferPane);
        addButtons(bigViewMode.get());
        // Compact mode empties the switch area entirely and refreshes only the two compact
        // buttons.
        if(!bigViewMode.get()){
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
            CallLineUtils.onHoldCall(holdCallButtonInCompactMode, getLineInfo());
            CallLineUtils.onMute(muteButtonInConference);
            return;
        }else{
            onMute();
        }
        // Shows the transfer pane in place of the normal buttons when more than one working line
        // exists and this line is in state 4. Example: with two working lines and this line in
        // state 4, fx_FirstPane is removed and fx_TransferPane is added once.
        if((AudioCaller.getWorkingLinesCount() > 1      ) && getLineInfo().getState() == 4){
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
            if(!fx_hbConnectSwitchButtonsPane.getChildren().contains(fx_TransferPane)){
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_TransferPane);
            }
        }else{
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_TransferPane);
            // Normal layout: the hold button icon is refreshed and the first pane is restored if
            // it is missing.
            CallLineUtils.onHoldCall(holdCallButton, getLineInfo());
            fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
            if(!fx_hbConnectSwitchButtonsPane.getChildren().contains(fx_FirstPane)){
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_FirstPane);
            }

            // The video holder sits at index 1 of the second pane. It is shown when the line has
            // no contacts, or when its first contact can receive video calls, and removed
            // otherwise.
            if(getLineInfo().getContacts().size() > 0){
                if(((ContactInfo)getLineInfo().getContacts().iterator().next()).canReceiveVideoCalls()) {
                    if (!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane8)) {
                        fx_SecondPane.getChildren().add(1, fx_hbConnectButtonPane8);
                    }
                }else{
                    fx_SecondPane.getChildren().remove(fx_hbConnectButtonPane8);
                }
            }else if(!fx_SecondPane.getChildren().contains(fx_hbConnectButtonPane8)){
                fx_SecondPane.getChildren().add(1, fx_hbConnectButtonPane8);
            }

            // recordCallButton is created in initViewPane only under this same permission, so the
            // check keeps the call from getting an uncreated button.
            if (ClientSingleton.getInstance().canRecord()) {
                CallLineUtils.onRecordCall(recordCallButton, getLineInfo());
            }

            // A conference empties all four slots and shows only mute, in slot 5.
            if (CallLineUtils.isConference(getLineInfo())) {
                fx_hbConnectButtonPane2.getChildren().clear();
                fx_hbConnectButtonPane3.getChildren().clear();
                fx_hbConnectButtonPane4.getChildren().clear();
                fx_hbConnectButtonPane5.getChildren().clear();
                fx_hbConnectButtonPane5.getChildren().add(muteButton);
            } else {
                // In state 4 the layout becomes transfer in slot 3 and hold in slot 5, with slots
                // 2 and 4 left empty.
                if(getLineInfo().getState() == 4) {
                    fx_hbConnectButtonPane2.getChildren().clear();
                    fx_hbConnectButtonPane3.getChildren().clear();
                    fx_hbConnectButtonPane4.getChildren().clear();
                    fx_hbConnectButtonPane5.getChildren().clear();
                    fx_hbConnectButtonPane3.getChildren().add(transferButton);
                    fx_hbConnectButtonPane5.getChildren().add(holdCallButton);
                }else {
                    // Each slot is cleared and refilled only when it does not already hold its
                    // button, so repeated relayouts leave an unchanged slot alone.
                    if(!fx_hbConnectButtonPane2.getChildren().contains(transferButton)) {
                        fx_hbConnectButtonPane2.getChildren().clear();
                        fx_hbConnectButtonPane2.getChildren().add(transferButton);
                    }

                    // The hold button goes into slot 3 only for a line that is not a conference
                    // and not in state 5. Otherwise slot 3 keeps whatever it already has.
                    if (!getLineInfo().isConference() && !(getLineInfo().getState() == 5) && !fx_hbConnectButtonPane3.getChildren().contains(holdCallButton)) {
                        fx_hbConnectButtonPane3.getChildren().clear();
                        fx_hbConnectButtonPane3.getChildren().add(holdCallButton);
                    }
                    if(!fx_hbConnectButtonPane4.getChildren().contains(muteButton))
                    {
                        fx_hbConnectButtonPane4.getChildren().clear();
                        fx_hbConnectButtonPane4.getChildren().add(muteButton);
                    }

                    if(!fx_hbConnectButtonPane5.getChildren().contains(moreButton))
                    {
                        fx_hbConnectButtonPane5.getChildren().clear();
                        fx_hbConnectButtonPane5.getChildren().add(moreButton);
                    }
                }
            }
        }

    }

    /**
     * The base-class hooks in this group do nothing in this pane.
     */
    @Override
    protected void removeMenu(){

    }

    @Override
    protected void setCallPanesVisible(){

    }

    @Override
    protected void setRecording(LineInfo lineInfo, boolean recording){

    }

    /**
     * Refreshes the avatar, name and number from the current line, then lays out the buttons
     * again. Without session info the old avatar stays in place. Conferences show the localized
     * "call_conference" string instead of a party name.
     */
    @Override
    public void setCallInfo() {
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        if(sessionInfo != null) {
            AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, "#f1f2f5", 16, false);

            // Clearing first keeps exactly one avatar in the box when this method runs again.
            fx_ConnectAvatarPane.getChildren().clear();
            fx_ConnectAvatarPane.getChildren().add(avatarPane);

            ClientSingleton.getInstance().setMouseCursor(avatarPane);
            avatarPane.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());
        }

        fx_lbConnectBigCallingName.setText(CallLineUtils.isConference(getLineInfo())?
                ClientSingleton.getInstance().getString("call_conference") : getLineInfo().getPartyName());

        // The number label is removed for states 3, 5 and 10. Any other state lets
        // CallLineUtils.getNumber fill it in.
        if (getLineInfo().getState() == 3        ||
                getLineInfo().getState() == 5             ||
                getLineInfo().getState() == 10) {
            callNumberBox.getChildren().remove(fx_lbConnectBigCallingNumber);
        } else {
            CallLineUtils.getNumber(getLineInfo(), fx_lbConnectBigCallingNumber, callNumberBox, false);
        }

        initButtons();
    }

    /**
     * Loads the FXML, takes its nodes from the loader namespace by fx:id, creates the buttons and
     * places them in their holder boxes. If loading throws IOException, the stack trace is
     * printed, nothing is added to this pane, and the fields stay null.
     */
    private void initViewPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/connectcalllinepane_big.fxml"));
        loader.setResources(ClientSingleton.getInstance().getResourceBundle());
        try {
            fx_CallRootPane = loader.load();
            // The root follows this pane's width, so it resizes together with the host.
            fx_CallRootPane.prefWidthProperty().bind(widthProperty());
            fx_CallRootPane.setStyle("-fx-background-color:transparent;");

            fx_Pane2 = (HBox) loader.getNamespace().get("fx_Pane2");
            ClientSingleton.getInstance().setMouseCursor(fx_Pane2);
            // Clicks on the info area, the avatar, the labels and the name all call openSession on
            // the listener.
            fx_Pane2.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());

            fx_ConnectAvatarPane = (HBox) loader.getNamespace().get("fx_ConnectAvatarPane");
            ClientSingleton.getInstance().setMouseCursor(fx_ConnectAvatarPane);
            fx_ConnectAvatarPane.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());

            fx_hbInfoPane = (HBox) loader.getNamespace().get("fx_hbInfoPane");

            fx_hbConnectSwitchButtonsPane = (HBox) loader.getNamespace().get("fx_hbConnectSwitchButtonsPane");

            fx_FirstPane = (HBox) loader.getNamespace().get("fx_FirstPane");
            fx_SecondPane = (HBox) loader.getNamespace().get("fx_SecondPane");
            fx_TransferPane = (HBox) loader.getNamespace().get("fx_TransferPane");

            fx_hbConnectButtonPane1 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane1");
            fx_hbConnectButtonPane2 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane2");
            fx_hbConnectButtonPane3 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane3");
            fx_hbConnectButtonPane4 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane4");
            fx_hbConnectButtonPane5 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane5");
            HBox fx_hbConnectButtonPane6 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane6");
            HBox fx_hbConnectButtonPane7 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane7");
            HBox fx_hbConnectButtonPane30 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane30");
            HBox fx_hbConnectButtonPane33 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane32");

            HBox fx_hbConnectButtonPane34 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane34");

            fx_hbConnectButtonPane8 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane8");
            fx_hbConnectButtonPane10 = (HBox) loader.getNamespace().get("fx_hbConnectButtonPane10");

            fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");
            HBox fx_hbMenuButtonPane = (HBox) loader.getNamespace().get("fx_hbMenuButtonPane");

            HBox fx_hbInfoPane0 = (HBox)loader.getNamespace().get("fx_hbInfoPane0");
            HBox fx_hbInfoPane1 = (HBox)loader.getNamespace().get("fx_hbInfoPane0");
            fx_hbInfoPane1.prefHeightProperty().bind(fx_hbInfoPane0.heightProperty());
            // The avatar box height follows the info row, so the avatar stays aligned as that row
            // grows.
            fx_ConnectAvatarPane.prefHeightProperty().bind(fx_hbInfoPane0.heightProperty());

            // With recording permission, the record holder is put back at index 1 of the first
            // pane and given a button. Otherwise the holder is removed and recordCallButton stays
            // null.
            if (ClientSingleton.getInstance().canRecord()) {
                if(!fx_FirstPane.getChildren().contains(fx_hbConnectButtonPane1)) {
                    fx_FirstPane.getChildren().add(1, fx_hbConnectButtonPane1);
                }
                recordCallButton = CallLineUtils.getRecordCallImageButton(this::getLineInfo);
                fx_hbConnectButtonPane1.getChildren().add(recordCallButton);
            } else {
                fx_FirstPane.getChildren().remove(fx_hbConnectButtonPane1);
            }

            // transferButton and transferOn both call transferCallTo with the same arguments. Only
            // their icon and holder box differ.
            transferButton = new CallViewButton("notification/call/callpanel_transfer.png",  event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Pressed transfer key");
                ClientSingleton.getInstance().transferCallTo(getLineInfo(), true, true);
                event.consume();
            });
            transferButton.setTooltip("tooltip_transfer");
            fx_hbConnectButtonPane2.getChildren().add(transferButton);

            CallViewButton transferOn = new CallViewButton("notification/call/callpanel_transfer_on.png",  event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Pressed transfer key");
                ClientSingleton.getInstance().transferCallTo(getLineInfo(), true, true);
                event.consume();
            });
            transferOn.setTooltip("tooltip_transfer");
            fx_hbConnectButtonPane30.getChildren().add(transferOn);

            // Two hold instances are built: one for big mode in slot 3, one for compact mode in
            // pane10.
            holdCallButton = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
            holdCallButtonInCompactMode = CallLineUtils.getHoldCallImageButton(this::getLineInfo);
            fx_hbConnectButtonPane3.getChildren().add(holdCallButton);

            holdCallButtonOn = CallLineUtils.getHoldOnCallImageButton(this::getLineInfo);
            fx_hbConnectButtonPane33.getChildren().add(holdCallButtonOn);

            // Merge joins this line to a conference through AudioCaller.
            CallViewButton merge = new CallViewButton("notification/call/callpanel_merge.png",  event -> {
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Pressed merge key");
                AudioCaller.joinToConference(getLineInfo());
                event.consume();
            });
            merge.setTooltip("line_merge");
            fx_hbConnectButtonPane34.getChildren().add(merge);

            muteButton = CallLineUtils.getMuteCallImageButton();
            muteButtonInConference = CallLineUtils.getMuteCallImageButton();
            fx_hbConnectButtonPane4.getChildren().add(muteButton);

            // "More" swaps the first pane for the second and "back" does the reverse. The next
            // invalidateLinePane drops the second pane again.
            moreButton = new CallViewButton("notification/call/callpanel_more.png", event -> {
                fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_FirstPane);
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_SecondPane);
                event.consume();
            });
            moreButton.setTooltip("tooltip_more");
            fx_hbConnectButtonPane5.getChildren().add(moreButton);

            CallViewButton back = new CallViewButton("notification/call/callpanel_back.png", event -> {
                fx_hbConnectSwitchButtonsPane.getChildren().remove(fx_SecondPane);
                fx_hbConnectSwitchButtonsPane.getChildren().add(fx_FirstPane);
                event.consume();
            });
            back.setTooltip("tooltip_back");
            fx_hbConnectButtonPane6.getChildren().add(back);

            CallViewButton addCall = new CallViewButton("notification/call/callpanel_add_user.png", event -> {
                ClientSingleton.getInstance().addParticipantToCall(getLineInfo(), true, true);
                event.consume();
            });
            addCall.setTooltip("tooltip_add_call");
            fx_hbConnectButtonPane7.getChildren().add(addCall);

            // The video button exists only when video is allowed. It posts START_VIDEO with the
            // line stored under the key "lineInfo".
            if (ClientSingleton.getInstance().canVideo()) {
                CallViewButton video = new CallViewButton("notification/call/callpanel_video_off.png", event -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "openProfileViewer startVideo");
                    Map<String, Object> data = new HashMap<>();
                    data.put("lineInfo", getLineInfo());
                    ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
                    event.consume();
                });
                video.setTooltip("tooltip_video");
                fx_hbConnectButtonPane8.getChildren().add(video);
            }

            // The hangup button is added here once and stays in pane10. addButtons inserts the
            // compact button ahead of it at index 0.
            fx_hbConnectButtonPane10.getChildren().add(CallLineUtils.getHangupCallImageButton(null, this::getLineInfo));

            // These labels are found under fx:ids without "Big", which differ from the field
            // names.
            fx_lbConnectBigCallingName = (Label) loader.getNamespace().get("fx_lbConnectCallingName");
            ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingName);
            fx_lbConnectBigCallingName.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());

            fx_lbConnectBigCallingNumber = (Label) loader.getNamespace().get("fx_lbConnectCallingNumber");
            callNumberBox = (HBox) loader.getNamespace().get("callNumberBox");

            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            callTrunkBox = (HBox) loader.getNamespace().get("callTrunkBox");

            fx_lbCallTimer = (Label) loader.getNamespace().get("fx_lbCallTimer");
            Pane fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");

            ClientSingleton.getInstance().setMouseCursor(fx_lbConnectBigCallingNumber);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallTrunk);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallTimer);
            ClientSingleton.getInstance().setMouseCursor(fx_lbCallInfo);

            fx_lbConnectBigCallingNumber.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());
            fx_lbCallTrunk.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());
            fx_lbCallTimer.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());
            fx_lbCallInfo.setOnMousePressed(eventMouse -> iLineInfoPaneListener.openSession());


            fx_hbMenuButtonPane.getChildren().add(initCallMenu());

            this.getChildren().add(fx_CallRootPane);

            fx_hbIvCallArrowContainer = CallStateArrowPane.getInstance();

            // The arrow flips bigViewMode, and the constructor's listener then calls
            // invalidateLinePane. The two image paths are the up and down arrow icons.
            ArrowImageButton switchModeArrow = new ArrowImageButton();
            switchModeArrow.setBackgroundColor("transparent");
            switchModeArrow.addMouseEventHandler(event -> bigViewMode.set(!bigViewMode.get()));
            switchModeArrow.setImages(new String[]{"notification/call/white_arrow_up.png", "notification/call/white_arrow_down.png"});

            HBox switchModeBox = (HBox) loader.getNamespace().get("switchModeBox");
            // Consuming the press stops it at this box, so it does not bubble up to ancestor press
            // handlers.
            switchModeBox.setOnMousePressed(event -> event.consume());
            switchModeBox.getChildren().add(switchModeArrow);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the menu button. Its context menu is fixed at 150 wide with at most 300 high and
     * holds four items: profile, history, call activity and audio settings. The theme's
     * context-menu style is applied to this pane.
     */
    protected ImageButton initCallMenu(){

        MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(150);
        myContextMenu.setPrefWidth(150);
        myContextMenu.setMaxWidth(150);
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

        //Open profile
        MenuItem menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_profile"));
        menuItem.setOnAction(event -> iLineInfoPaneListener.openSession());
        myContextMenu.getItems().add(menuItem);

        //Open History Viewer
        menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_activities"));
        menuItem.setOnAction(event -> iLineInfoPaneListener.openHistoryViewer());
        myContextMenu.getItems().add(menuItem);

        //Open Call Activity Viewer
        menuItem = new MenuItem(ClientSingleton.getInstance().getString("tooltip_open_call_activity"));
        menuItem.setOnAction(event -> iLineInfoPaneListener.openCallActivityViewer());
        myContextMenu.getItems().add(menuItem);

        //Open Audio Setting Viewer

        menuItem = new MenuItem(ClientSingleton.getInstance().getString("chat_call_line_menu5"));
        // If a popup is open, it is hidden first and the audio settings open 500 ms later on the
        // GUI thread. With no popup open they open at once.
        menuItem.setOnAction(event -> {

            boolean isShowing = myPopupWindow == null ? false : myPopupWindow.isShowing();
            hidePopupWindow();
            if (isShowing) {//the window is being shown
                TimerExecutor.getInstance()
                        .setMyAction(() -> AudioSettingsController.getInstance().showPopUP())
                        .startWithDelayInGUIThread(500);

            } else {
                AudioSettingsController.getInstance().showPopUP();
            }
        });
        myContextMenu.getItems().add(menuItem);


        // The 20x32 button opens the menu at the mouse's screen position on each press.
        ImageButton fx_ivCallTopMenu =  new ImageButton();
        fx_ivCallTopMenu.setSize(20, 32);
        fx_ivCallTopMenu.setImagePath("call_notification/callpanel_menu.png");
        fx_ivCallTopMenu.setStyle("-fx-background-color:transparent;");

        fx_ivCallTopMenu.addMouseEventHandler(
                mouseEvent -> myContextMenu.show(fx_ivCallTopMenu, mouseEvent.getScreenX(), mouseEvent.getScreenY())
        );

        return fx_ivCallTopMenu;
    }

    /**
     * Toggles which popup is recorded as open. Example: with mode 2, a call with 2 resets it to -1
     * and returns false, meaning "close"; a call with 1 sets it to 1 and returns true.
     */
    private boolean setOpenedPane(int paneID) {
        if (currentPopupWindowsMode == paneID) {//the same popup windows is called again
            currentPopupWindowsMode = -1;//assume as closed window
            return false;
        }
        currentPopupWindowsMode = paneID;
        return true;
    }

    /**
     * Closing the viewer closes any popup and restores the default height.
     */
    @Override
    public void onCloseViewer() {
        hidePopupWindow();
        releasePane();
    }

    /**
     * Hiding the pane does the same cleanup as closing the viewer.
     */
    @Override
    public void onHidePane() {
        hidePopupWindow();
        releasePane();
    }

    @Override
    public void reopenProfileEditor(ContactInfo contactInfo){

    }

    /**
     * Hides any open popup and builds a profile editor fixed at 460 high and defaultPanelWidth
     * wide. It is shown later on the FX thread, so the node is sized before the popup reads its
     * maximum values.
     */
    @Override
    public void createProfileEditor(ContactInfo contactInfo){
        hidePopupWindow();
        ProfileEditController profileViewController = new ProfileEditController(ClientSingleton.getInstance().getResourceBundle(), this);
        profileViewController.initProfileViewer(contactInfo, true);
        Pane node = profileViewController.getNode();
        node.setMinHeight(460);
        node.setMaxHeight(460);

        node.setMinWidth(defaultPanelWidth);
        node.setMaxWidth(defaultPanelWidth);

        ClientSingleton.getInstance().runLater(() -> onCreateProfileEditor(node, profileViewController));
    }

    /**
     * The popup takes its size limits from the node. Focus is set on the text field before the
     * popup is shown.
     */
    private void onCreateProfileEditor(Pane node, ProfileEditController profileViewController){
        myPopupWindow = MyPopupWindow.getNewInstance(node , ClientSingleton.getInstance().getParentWindow())
                .setMaxWidth(node.getMaxWidth())
                .setMaxHeight(node.getMaxHeight());
        profileViewController.setTextFieldFocus();
        myPopupWindow.showAutoPosition(this);
    }

    /**
     * Sets the max, min and current height to defaultHeight, so the pane cannot stay stretched
     * after a popup closes.
     */
    private void releasePane() {
        super.setMaxHeight(defaultHeight);
        super.setMinHeight(defaultHeight);
        super.setHeight(defaultHeight);
    }

    /**
     * Acts only on a popup that is showing, hiding it and releasing its content's resources. When
     * nothing is showing, currentPopupWindowsMode is left unchanged.
     */
    private void hidePopupWindow() {
        if (myPopupWindow != null && myPopupWindow.isShowing()) {
            myPopupWindow.hide();
            ClientSingleton.getInstance().releaseViewResources(myPopupWindow.getContent());
            currentPopupWindowsMode = -1;
        }
    }

    /**
     * Default form: force flag set and not a profile.
     */
    private void showPopupWindow(Pane pane) {
        showPopupWindow(pane, true, false);
    }

    /**
     * Notes whether a popup was showing before hiding it. If one was, the new popup opens after a
     * 500 ms delay, otherwise on the next FX pulse. For profiles, a one-shot height listener later
     * caps the popup height.
     */
    private void showPopupWindow(Pane pane, boolean setComForce, boolean isProfile) {

        boolean isShowing = myPopupWindow == null ? false : myPopupWindow.isShowing();

        hidePopupWindow();

        if(isProfile) {
            pane.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov,
                                    Number old_val, Number new_val) {
                    // height is reset because getRealHeight adds onto it. Example: children of 200
                    // and 300 give 500, which is capped to 470 and set as the popup's maximum
                    // height. The listener then removes itself, so it runs only once.
                    height = 0;
                    height = getRealHeight(pane);
                    height = Math.min(470, height);

                    if (myPopupWindow != null) {
                        myPopupWindow.setMaxHeight(height);
                    }
                    pane.heightProperty().removeListener(this);
                }
            });
        }
        if (!isShowing) {
            ClientSingleton.getInstance().runLater(() -> onShowPopup(pane, setComForce, isProfile));

        } else {//the window is being shown
            TimerExecutor.getInstance()
                    .setMyAction(() ->  onShowPopup(pane, setComForce, isProfile))
                    .startWithDelayInGUIThread(500);

        }
    }

    /**
     * The popup is always on top and non-modal, 10 wider than the pane's maximum width. Only
     * non-profile panes take their height cap here, because profiles get theirs from the listener
     * in showPopupWindow.
     */
    private void onShowPopup(Pane pane, boolean setComForce, boolean isProfile){
        myPopupWindow = MyPopupWindow.getNewInstance(pane , ClientSingleton.getInstance().getParentWindow())
                .setAlwaysOnTop(true)
                .setMaxWidth(pane.getMaxWidth()+10)
                .setNoneModality();

        if(!isProfile) {
            myPopupWindow.setMaxHeight(pane.getMaxHeight());
        }
        myPopupWindow.showAutoPosition(this);
    }

    /**
     * Adds each child's local-bounds height into the shared height field and returns it. For a
     * ScrollPane, the recursive call also adds the children of its first child into the same
     * field, and that child must be a Pane or the cast throws.
     */
    public int getRealHeight(Pane parent){
        for (Node n : parent.getChildren()) {
            if(n instanceof ScrollPane){
                getRealHeight((Pane)((ScrollPane) n).getChildrenUnmodifiable().get(0));
            }
            Bounds b = n.getBoundsInLocal();
            height = (int) (height + b.getHeight());
        }
        return height;
    }

    @Override
    public void createActivitiesViewer(ContactInfo contactInfo){
    }

    /**
     * Both mute instances are refreshed, so the big and compact views match after a mute change.
     */
    @Override
    public void onMute() {
        CallLineUtils.onMute(muteButton);
        CallLineUtils.onMute(muteButtonInConference);
    }

    /**
     * recordCallButton is created in initViewPane only when recording is permitted.
     */
    public void onRecordCall() {
        CallLineUtils.onRecordCall(recordCallButton, getLineInfo());
    }

}
