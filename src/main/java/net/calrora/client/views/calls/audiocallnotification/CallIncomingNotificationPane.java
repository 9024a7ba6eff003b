/*
 * Builds and refreshes the pop-up shown for an incoming call on one line. The constructor stores
 * the line and ringtone listener, then loads the FXML layout once, looks up its nodes by fx:id and
 * fills the button holders with the answer, video-answer and hang-up buttons from the base pane.
 * Each later call to setLineInfoParameters rewrites the labels, avatar, video button and mute icon
 * from the current line data and returns this pane for display. setRingtoneMuteState and
 * addRingtoneMuteStateListener keep the mute button in step with the ringtone state.
 */
package net.calrora.client.views.calls.audiocallnotification;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallIncomingNotificationPane extends CallBasePane {

    private HBox fx_AvatarPane;
    private Label fx_lbCallingName;
    private Label fx_lbCallingNumber;
    private HBox fx_hbBottomButtonsPane;
    private Label fx_lbCallTrunk;
    private Pane fx_lbCallInfo;
    private CallViewButton muteCallImageButton;
    private HBox fx_hbButtonPane2;
    private HBox fx_hbCallInfoLabel;


    /**
     * The listener is stored before the layout is loaded, although the mute button's click handler
     * reads the inherited field only when clicked, so a listener set later through
     * addRingtoneMuteStateListener is the one that gets called.
     */
    public CallIncomingNotificationPane(Stage stage, LineInfo lineInfo, ICallNotificationPaneResize iCallNotificationPaneResize, IRingtoneMuteState iRingtoneMuteState) {
        super(stage, iCallNotificationPaneResize);
        super.setLineInfo(lineInfo);
        this.iRingtoneMuteState = iRingtoneMuteState;
        setIncomingCallPane();
    }

    @Override
    public HBox setLineInfoParameters() {
        // With exactly one working line the connector's mute flag is cleared, so a new incoming
        // call on an otherwise idle client does not start muted; with two or more lines it is left
        // alone.
        int workingLinesCount = AudioCaller.getWorkingLinesCount();

        if (workingLinesCount == 1) {
            ClientSingleton.getInstance().getClientConnector()
                    .ifPresent(clientConnector -> clientConnector.setMute(false));
        }

        fx_lbCallingName.setText(getLineInfo().getPartyName());
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        
        String strColor = "#f1f2f5";

        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 32, strColor, 14, true);
        fx_AvatarPane.getChildren().clear();
        fx_AvatarPane.getChildren().add(avatarPane);
        
        

        getNumber(fx_lbCallingNumber, fx_lbCallInfo, false);
        ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfoParameters "
                + "getLineInfo().isVideoEnabled()=" + getLineInfo().isVideoEnabled() + " canVideo=" + ClientSingleton.getInstance().canVideo());
        
        // The video-answer holder is shown only when both the client and this line allow video.
        // The contains check keeps repeated refreshes from inserting it twice, and index 2 needs
        // at least two holders already in the row.
        if (ClientSingleton.getInstance().canVideo() && getLineInfo().isVideoEnabled()) {
            if (!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane2)) {
                fx_hbBottomButtonsPane.getChildren().add(2, fx_hbButtonPane2);
            }

        } else {
            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane2);
        }
        // Each visible button holder gets 34 pixels, so three holders cap the row at 102 and two
        // at 68 once the video holder is removed.
        fx_hbBottomButtonsPane.setMaxWidth(fx_hbBottomButtonsPane.getChildren().size()*34);
        AudioCaller.addTrunkLabel(getLineInfo(), fx_lbCallTrunk, fx_lbCallInfo);


        // True when there is no listener or the ringtone is not muted; then the button shows the
        // mute_off image, otherwise mute_on.
        boolean isMuting = iRingtoneMuteState == null || iRingtoneMuteState.isRingtoneMuted()==false;
        ClientSingleton.getInstance().setCachedImage(muteCallImageButton, isMuting
                        ? "call_notification/callpanel_incoming_mute_off.png"
                        : "call_notification/callpanel_incoming_mute_on.png");
        
        setNodeWidth(318);
        setNodeHeight(120);

        ClientSingleton.toLog(getClass().getSimpleName(), "getView  done");

        // Only the first working line moves the window back to its start position, so a second
        // call does not shift a pop-up already on screen.
        if (AudioCaller.getWorkingLinesCount() == 1) {
            iCallNotificationPaneResize.relocateOnStartPosition();
        }

        return this;
    }

    /**
     * Runs once from the constructor. If the FXML fails to load, the exception is only printed and
     * the node fields stay null. The mute button is created even when its holder is missing, so
     * setLineInfoParameters can still set its image.
     */
    private void setIncomingCallPane() {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/incomingcallpane_small.fxml"));

        try {
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());
            VBox incomingCallPane = (VBox) loader.load();

            HBox fx_MutePane = (HBox) loader.getNamespace().get("fx_MutePane");
            muteCallImageButton = new CallViewButton("call_notification/callpanel_incoming_mute_off.png", event -> iRingtoneMuteState.setRingtoneMuteState(true));
            if (fx_MutePane != null) {
                fx_MutePane.getChildren().add(muteCallImageButton);
            }

            fx_AvatarPane = (HBox) loader.getNamespace().get("fx_AvatarPane");

            fx_hbBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbBottomButtonsPane");

            HBox fx_hbButtonPane1 = (HBox) loader.getNamespace().get("fx_hbButtonPane1");
            fx_hbButtonPane2 = (HBox) loader.getNamespace().get("fx_hbButtonPane2");
            HBox fx_hbButtonPane3 = (HBox) loader.getNamespace().get("fx_hbButtonPane3");

            fx_lbCallingName = (Label) loader.getNamespace().get("fx_lbCallingName");
            fx_lbCallingNumber = (Label) loader.getNamespace().get("fx_lbCallingNumber");
            fx_hbCallInfoLabel = (HBox) loader.getNamespace().get("fx_hbCallInfoLabel");

            fx_hbButtonPane1.getChildren().add(getAnswerCallImageButton());
            // The video-answer button is added only when the client can do video; otherwise its
            // holder stays empty.
            if (ClientSingleton.getInstance().canVideo()) {
                fx_hbButtonPane2.getChildren().add(getAnswerVideoCallImageButton());
            }
            fx_hbButtonPane3.getChildren().add(getHangupCallImageButton());

            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");

            Label fx_lbAppName = (Label) loader.getNamespace().get("fx_lbAppName");
            if (fx_lbAppName != null) {
                fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
            }


            ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
            if (fx_LogoPane != null) 
            	ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");

            ClientSingleton.getInstance().setMouseCursor(fx_AvatarPane);
            fx_AvatarPane.setOnMousePressed(event -> openSession());

            ClientSingleton.getInstance().setMouseCursor(fx_lbCallingName);
            fx_lbCallingName.setOnMousePressed(event -> openSession());


            ClientSingleton.getInstance().setMouseCursor(fx_LogoPane);
            HBox fx_hbLogo = (HBox) loader.getNamespace().get("fx_hbLogo");
            ClientSingleton.getInstance().setMouseCursor(fx_hbLogo);
			// Clicking the logo shows the main window when the current view mode is 1 and opens
			// the caller's session otherwise.
			fx_hbLogo.setOnMousePressed(event -> {
				if(ClientSingleton.getInstance().getCurrentViewMode() == 1){
					ClientSingleton.getInstance().showWindow();
					
				} else {
					openSession();
				}
				
			});

			VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_MainPane");
			// Theme colours are applied after every label lookup; the app-name label is themed
			// even when it was not found in the layout.
			Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingName, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallingNumber, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);
			Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);
			super.setContent(fx_MainPane, incomingCallPane);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRingtoneMuteState() {
        ClientSingleton.getInstance().getClientConnector()
                .ifPresent(clientConnector -> {
                    ClientSingleton.getInstance().setCachedImage(muteCallImageButton, "call_notification/callpanel_incoming_mute_on.png");
                });
    }

    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        this.iRingtoneMuteState = iRingtoneMuteState;
    }
}
