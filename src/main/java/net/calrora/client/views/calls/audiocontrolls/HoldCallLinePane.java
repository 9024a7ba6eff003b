/*
 * Builds the row for a held call, from left to right: avatar, title, hold button and hangup
 * button. The constructor builds the layout once. setCallInfo then stores the LineInfo and
 * refreshes the title and avatar. Both buttons receive this::getLineInfo rather than a fixed
 * LineInfo, so they can read whatever setCallInfo stored last. Clicking the title or the area
 * around it asks the listener to open the session.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.utils.viewers.avatar.AvatarPane;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.utils.CallLineUtils;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;

import smile.cti.client.LineInfo;

public class HoldCallLinePane extends CallLinePaneBase
{
    private HBox hbAvatarBox;
    private Label lbContactTitle;
    private HBox hbButton1;

    public HoldCallLinePane(ILineInfoPaneListener iLineInfoPaneListener,
                            ICallPanesVisibility iCallPanesVisibility)
    {
        super(iLineInfoPaneListener, iCallPanesVisibility);
        createSimpleFirstLine();
    }

    private void createSimpleFirstLine()
    {
        setMinHeight(40);
        prefHeight(60);
        setAlignment(Pos.CENTER_LEFT);
        prefWidthProperty().bind(widthProperty());
        hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(45);
        hbAvatarBox.prefHeight(45);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        getChildren().add(hbAvatarBox);
        HBox titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER_LEFT);
        lbContactTitle = new Label();
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle("-fx-text-fill: white;" +
                "     -fx-font-family: \"HelveticaNeue\";" +
                "     -fx-font-weight: bold;" +
                "     -fx-font-size: 13px;" +
                "     -fx-background-color: transparent;");
        ClientSingleton.getInstance().setMouseCursor(this);
        // The handler is set on both the label and its box, so the click area covers the whole
        // growing title box and not only the text.
        lbContactTitle.setOnMouseClicked(event -> iLineInfoPaneListener.openSession());
        titleBox.setOnMouseClicked(event -> iLineInfoPaneListener.openSession());
        lbContactTitle.prefHeightProperty().bind(prefHeightProperty());
        titleBox.getChildren().add(lbContactTitle);
        getChildren().add(titleBox);
        // The title box takes all spare width, which pushes the two buttons to the right end of
        // the row.
        HBox.setHgrow(titleBox, Priority.ALWAYS);
        Region region1 = new Region();
        getChildren().add(region1);
        hbButton1 = new HBox();
        hbButton1.setAlignment(Pos.CENTER);
        hbButton1.prefHeightProperty().bind(prefHeightProperty());
        CallViewButton callViewButton =
                CallLineUtils.getHoldCallImageButton(this::getLineInfo, "line/callscreen_hold_on.png");
        // resize once after the button's content is first set, then stop listening
        callViewButton.getChildren().addListener(new ListChangeListener<Node>()
        {
            @Override
            public void onChanged(Change<? extends Node> c)
            {
                callViewButton.setSize(24, 24);
                callViewButton.getChildren().removeListener(this);
            }
        });
        // The listener reacts only to later changes, so the button is also sized here for the
        // children it already has.
        callViewButton.setSize(24, 24);
        hbButton1.setMaxWidth(24);
        hbButton1.setMaxHeight(24);
        hbButton1.getChildren().add(callViewButton);
        getChildren().add(hbButton1);
        HBox.setMargin(hbButton1, new Insets(0, 5, 0, 5));
        HBox hbButton2 = new HBox();
        hbButton2.setAlignment(Pos.CENTER);
        hbButton2.prefHeightProperty().bind(prefHeightProperty());
        hbButton2.getChildren().add(
                CallLineUtils.getHangupCallImageButton(
                        WhiteLabels.isCustomHangupButton() ?
                                "hangup_button/hangup_small.png" :
                                "line/hangup_small.png",
                        this::getLineInfo));
        getChildren().add(hbButton2);
        // This second margin call replaces the one set earlier on hbButton1, so its margin ends as
        // 5 on the right only.
        HBox.setMargin(hbButton1, new Insets(0, 5, 0, 0));
    }

    /**
     * Empty; the buttons are built in the constructor instead.
     */
    public void initButtons(LineInfo lineInfo)
    {

    }

    private static final String TAG = "SimpleCallPane";

    /**
     * lineInfo must not be null, because its state is read for the log and the title. The title is
     * chosen by state: 15 shows the transferring text, 5 shows the conference text, and any other
     * state shows the party name. The avatar box is cleared before the new 32-pixel avatar is
     * added, so repeated calls replace the avatar instead of stacking avatars.
     */
    public void setCallInfo(LineInfo lineInfo)
    {
        setLineInfo(lineInfo);
        ClientSingleton.toLog(TAG, "setCallInfo lineInfo=" + lineInfo + " state=" + lineInfo.getState() +
                "\nlineInfo=" + lineInfo + " state=" + lineInfo.getState() +
                "\nlineInfo.getPartyNumber()=" + lineInfo.getPartyNumber() +
                "\nlineInfo.getPartyName()=" + lineInfo.getPartyName() +
                "\nlineInfo.getContacts()=" + lineInfo.getContacts());
        lbContactTitle.setText(lineInfo.getState() == 15 ?
                ClientSingleton.getInstance().getString("call_line_transferring") :
                (lineInfo.getState() == 5) ?
                        ClientSingleton.getInstance().getString("call_conference") :
                        lineInfo.getPartyName());
        AvatarPane avatarPane = AvatarPane.getInstance(lineInfo.getSessionInfo(), 32,
                "#f1f2f5", 16, false);
        if (hbAvatarBox != null)
        {
            hbAvatarBox.getChildren().clear();
            hbAvatarBox.getChildren().add(avatarPane);
        }
    }
}
