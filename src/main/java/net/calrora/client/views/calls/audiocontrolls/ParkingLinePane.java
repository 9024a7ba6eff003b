/*
 * Draws one row for a parked call: an avatar image, the contact's text in bold white, and a small
 * answer button on the right. Clicking the button places a new call to that contact through the
 * client connector and does nothing when no connector is present. The row keeps only the contact
 * it was built with and reports that contact's state.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;

import smile.cti.client.ContactInfo;

public class ParkingLinePane extends HBox{
    private final ContactInfo contactInfo;
    public ParkingLinePane(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        initPane();
    }

    private void initPane() {
        Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        // Height used for the avatar box, whose minimum height is set to it.
        int height = 44;
        VBox.setMargin(this, new Insets(3, 8, 3, 0));
        setAlignment(Pos.CENTER_LEFT);
        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(height);
        hbAvatarBox.prefHeight(height);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "line/parkedcall_ava.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        getChildren().add(hbAvatarBox);
        Label lbContactTitle = new Label(contactInfo.toString());
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle(
                "-fx-text-fill: white; " +
                        "    -fx-font-family: \"HelveticaNeue\"; " +
                        "    -fx-font-weight: bold; " +
                        "    -fx-font-size: 13px; " +
                        "    -fx-background-color: transparent;"
        );
        // The label and the spacer below both grow horizontally and share any spare width, which
        // pushes the answer button to the right edge.
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        // The label and the button box follow this row's preferred height through bindings.
        lbContactTitle.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(lbContactTitle);
        Region region1 = new Region();
        HBox.setHgrow(region1, Priority.ALWAYS);
        getChildren().add(region1);
        HBox hbButton1 = new HBox();
        hbButton1.prefHeightProperty().bind(prefHeightProperty());
        getChildren().add(hbButton1);
        ImageView hbAnswerCall = new ImageView();
        hbAnswerCall.setId("hbAnswerCall");
        // WhiteLabels.isCustomAnswerButton selects the alternative answer image.
        ClientSingleton.getInstance().setImageToImageView(hbAnswerCall, WhiteLabels.isCustomAnswerButton() ? "answer_button/answer_small.png" : "line/answer_small.png");
        hbAnswerCall.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                clientConnector.makeCall(contactInfo);
            });
        });
        HBox.setMargin(hbAnswerCall, new Insets(8, 5, 0, 5));
        ClientSingleton.getInstance().setMouseCursor(hbAnswerCall);
        hbButton1.getChildren().add(hbAnswerCall);
    }

    public int getState() {
        return contactInfo.getState();
    }
}
