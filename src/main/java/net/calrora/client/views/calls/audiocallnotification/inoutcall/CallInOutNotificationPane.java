/*
 * Builds the call notification panel for an incoming or outgoing call from an FXML layout, and
 * rebuilds it for each new call. getView reloads the layout through setIncomingCallPane, then
 * fills in name, avatar, number and trunk from the line, and shows or removes the answer buttons
 * depending on the call direction. The ringtone mute state passes through the iRingtoneMuteState
 * listener: the mute button sends its request to the listener, and setRingtoneMuteState swaps the
 * button image. Each getView resets the muting property to false.
 */
package net.calrora.client.views.calls.audiocallnotification.inoutcall;

import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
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
import net.calrora.client.views.calls.audiocallnotification.CallBasePane;
import net.calrora.client.views.calls.audiocallnotification.ICallNotificationPaneResize;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * Notification panel for incoming and outgoing calls
 */
public class CallInOutNotificationPane extends CallBasePane {

    private HBox fx_AvatarPane;
    private Label fx_lbCallingName;
    private Label fx_lbCallingNumber;
    private HBox fx_hbBottomButtonsPane;
    private Label fx_lbCallTrunk;
    private Pane fx_lbCallInfo;

    private CallViewButton muteCallImageButton;

    private HBox fx_hbButtonPane1;
    private HBox fx_hbButtonPane2;
    private HBox fx_hbButtonPane3;

    private final SimpleBooleanProperty muting = new SimpleBooleanProperty();

    public boolean isMuting() {
        return muting.get();
    }

    public void setMuting(boolean muting) {
        this.muting.set(muting);
    }

    /**
     * Builds the layout once here so the nodes exist before the first getView call, which rebuilds
     * them anyway.
     */
    public CallInOutNotificationPane(Stage stage, ICallNotificationPaneResize iCallPane, IRingtoneMuteState iRingtoneMuteState) {
        super(stage, iCallPane);
        this.iRingtoneMuteState = iRingtoneMuteState;
        setIncomingCallPane();
    }

    /**
     * Each call reloads the FXML, so every node and button is new; the returned pane is this same
     * instance, ready for the caller to place in a window.
     */
    public Pane getView(boolean isIncomingCall, LineInfo lineInfo) {

        setLineInfo(lineInfo);
        // Reloading replaces every fx_ field, so all lookups below refer to the newly loaded
        // nodes.
        setIncomingCallPane();
        /* unmute when this is the only working line */
        if (AudioCaller.getWorkingLinesCount() == 1)
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.setMute(false));

        // The name comes from the line passed in, while the avatar below reads the session through
        // getLineInfo(), which setLineInfo has just set.
        fx_lbCallingName.setText(CallLineUtils.getName(lineInfo));
        /* load avatar */
        SessionInfo sessionInfo = getLineInfo().getSessionInfo();
        AvatarPane avatarPane = AvatarPane.getInstance(sessionInfo, 60, "#f1f2f5", 28, true);
        HBox.setMargin(avatarPane, new Insets(20.0, 0.0, 0.0, 0.0));
        // Clearing first keeps exactly one avatar in the pane even if this container were reused.
        fx_AvatarPane.getChildren().clear();
        fx_AvatarPane.getChildren().add(avatarPane);

        // False whenever the client cannot do video or there is no line, so a null line never
        // shows the video answer slot.
        final boolean isVideoConnected = ClientSingleton.getInstance().canVideo() && lineInfo != null && lineInfo.isVideoEnabled();

        // For outgoing calls the answer and video-answer containers are removed, leaving only the
        // hangup button in pane 3; for incoming calls panes 1 and 3 are re-added if absent and
        // pane 2 only changes visibility.
        if (!isIncomingCall) {
            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane1);
            fx_hbBottomButtonsPane.getChildren().remove(fx_hbButtonPane2);
        } else {
            if (!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane1)) {
                fx_hbBottomButtonsPane.getChildren().add(fx_hbButtonPane1);
            }
            if (!fx_hbBottomButtonsPane.getChildren().contains(fx_hbButtonPane3)) {
                fx_hbBottomButtonsPane.getChildren().add(fx_hbButtonPane3);
            }

            fx_hbButtonPane2.setVisible(isVideoConnected);
        }


        ClientSingleton.getInstance().setMouseCursor(fx_AvatarPane);
        // Pressing the avatar opens the session for the current line through the base class.
        fx_AvatarPane.setOnMousePressed(eventMouse -> openSession());

        // The number and trunk labels share fx_lbCallInfo as their container.
        getNumber(fx_lbCallingNumber, fx_lbCallInfo, true);
        AudioCaller.addTrunkLabel(lineInfo, fx_lbCallTrunk, fx_lbCallInfo);

        // Each new call starts with the muting flag cleared.
        setMuting(false);

        // True when there is no listener or the ringtone is not muted, which selects the mute_off
        // image; only a muted ringtone shows mute_on.
        boolean isRingtoneMuted = iRingtoneMuteState == null || !iRingtoneMuteState.isRingtoneMuted();
        muteCallImageButton.setImagePath(isRingtoneMuted ? "call_notification/callpanel_incoming_mute_off.png" : "call_notification/callpanel_incoming_mute_on.png");

        ClientSingleton.toLog(getClass().getSimpleName(), "getView isIncomingCall=" + isIncomingCall + " done");

        return this;
    }

    /**
     * Loads the FXML with the client resource bundle, takes nodes from the loader namespace by
     * fx:id, attaches buttons and theme colors, fixes the size at 165 by 204, and hands the main
     * pane to the base class. On IOException it only prints the stack trace, so the fx_ fields
     * keep their earlier values, or null on the first load.
     */
    private void setIncomingCallPane() {
        ClientSingleton.toLog(getClass().getSimpleName(), "setIncomingCallPane");

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/line/notification/incomingcallpane.fxml"));

        try {
            loader.setResources(ClientSingleton.getInstance().getResourceBundle());
            VBox incomingCallPane = loader.load();

            HBox fx_MutePane = (HBox) loader.getNamespace().get("fx_MutePane");

            // A click only asks the listener to mute; the image changes later, when
            // setRingtoneMuteState is called back.
            muteCallImageButton = new CallViewButton("call_notification/callpanel_incoming_mute_off.png", mouseEvent -> iRingtoneMuteState.setRingtoneMuteState(true));

            // The mute container may be absent from the layout, in which case the button is
            // created but not shown.
            if (fx_MutePane != null) {
                fx_MutePane.getChildren().add(muteCallImageButton);
            }

            fx_AvatarPane = (HBox) loader.getNamespace().get("fx_AvatarPane");
            fx_hbBottomButtonsPane = (HBox) loader.getNamespace().get("fx_hbBottomButtonsPane");
            fx_hbButtonPane1 = (HBox) loader.getNamespace().get("fx_hbButtonPane1");
            fx_hbButtonPane2 = (HBox) loader.getNamespace().get("fx_hbButtonPane2");
            fx_hbButtonPane3 = (HBox) loader.getNamespace().get("fx_hbButtonPane3");

            fx_lbCallingName = (Label) loader.getNamespace().get("fx_lbCallingName");
            fx_lbCallingNumber = (Label) loader.getNamespace().get("fx_lbCallingNumber");

            fx_hbButtonPane3.getChildren().add(getHangupCallImageButton());
            fx_hbButtonPane1.getChildren().add(getAnswerCallImageButton());
            // The video answer button is added only when the client supports video; otherwise pane
            // 2 stays empty even when getView makes it visible.
            if (ClientSingleton.getInstance().canVideo()) {
                fx_hbButtonPane2.getChildren().add(getAnswerVideoCallImageButton());
            }

            fx_lbCallTrunk = (Label) loader.getNamespace().get("fx_lbCallTrunk");
            fx_lbCallInfo = (Pane) loader.getNamespace().get("fx_lbCallInfo");

            Label fx_lbAppName = (Label) loader.getNamespace().get("fx_lbAppName");
            if (fx_lbAppName != null) {
                fx_lbAppName.setText(ClientSingleton.getInstance().getPackageName());
                Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbAppName, Theme.WHITE_EXTRA_COLOR);
            }

            final ImageView fx_LogoPane = (ImageView) loader.getNamespace().get("fx_LogoPane");
            if (fx_LogoPane != null) {
                ClientSingleton.getInstance().setImageToImageView(fx_LogoPane, "notify_emblem.png");
            }

            final VBox fx_MainPane = (VBox) loader.getNamespace().get("fx_MainPane");

            Theme.getInstance().applyCallPaneTo(Theme.CALL_NOTIFICATION_BACKGROUND, fx_MainPane);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingName, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbCallingNumber, Theme.WHITE_EXTRA_COLOR);
            Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbCallTrunk, Theme.WHITE_EXTRA_COLOR);

            // The stage reads these sizes through getNodeWidth and getNodeHeight to size its
            // window.
            setNodeWidth(165);
            setNodeHeight(204);

            super.setContent(fx_MainPane, incomingCallPane);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setRingMute() {
        if (!isMuting()) {
            setMuting(true);

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                clientConnector.stopPlayRing();
                muteCallImageButton.setImagePath("call_notification/callpanel_incoming_mute_on.png");
            });
        }
    }

    @Override
    public void setRingtoneMuteState() {
        // Switches to the mute_on image only when a client connector is present; otherwise the
        // button keeps its image.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> ClientSingleton.getInstance().setCachedImage(muteCallImageButton, "call_notification/callpanel_incoming_mute_on.png"));
    }

    @Override
    public void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {
        // Replaces the listener that the mute button and getView read.
        this.iRingtoneMuteState = iRingtoneMuteState;
    }
}
