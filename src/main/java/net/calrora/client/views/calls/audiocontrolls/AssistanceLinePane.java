/*
 * A fixed-size row, 292 by 40 pixels, that shows a white bold title and can show an answer button
 * that places a call through the client connector. The constructor fills the version list before
 * building the layout, because setContactStateTitle depends on that list. setContactStateTitle
 * removes an Android version from the text and sets the title width back to 270. addCallButton
 * builds the button the first time it is called, attaches it and narrows the title to make room.
 * removeCallButton detaches the button but keeps the instance, so a later addCallButton reattaches
 * the same button.
 */
package net.calrora.client.views.calls.audiocontrolls;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;

import smile.cti.client.ClientConnector;

public class AssistanceLinePane extends HBox
{
    private HBox hbButton1;
    private ArrayList<String> androidVersions;
    private HBox hbTitle;
    /**
     * Only read, never changed here: a value of 50 makes addCallButton set the title width to 282
     * + 18 - 50 + 5 = 255.
     */
    private final AtomicInteger width = new AtomicInteger(50);
    private Label lbContactTitle;

    /**
     * The loop stops at the first match, so only one version is removed. The list puts longer
     * strings first: "Pixel Android 12.1" matches "Android 12.1" before "Android 12" and becomes
     * "Pixel ", not "Pixel .1". A null title throws NullPointerException at contains. Setting the
     * width to 270 undoes the narrower width that addCallButton sets.
     */
    public void setContactStateTitle(String title)
    {
        // strip the first known Android version from the title
        for (int i = 0; i < androidVersions.size(); i++)
        {
            String version = androidVersions.get(i);
            if (title.contains(version))
            {
                title = title.replace(version, "");
                break;
            }
        }
        lbContactTitle.setText(title);
        hbTitle.setMaxWidth(270d);
        hbTitle.setMinWidth(270d);
    }

    public AssistanceLinePane()
    {
        initAndroidsVersion();
        initPane();
    }

    private void initPane()
    {
        Theme.getInstance().applyCallPaneTo(Theme.CALL_LINE_BACKGROUND, this);
        VBox.setMargin(this, new Insets(3, 8, 3, 0));
        setAlignment(Pos.CENTER_LEFT);
        hbTitle = new HBox();
        HBox.setHgrow(hbTitle, Priority.ALWAYS);
        hbTitle.setAlignment(Pos.CENTER_LEFT);
        lbContactTitle = new Label();
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle("-fx-text-fill: white;" +
                "     -fx-font-family: \"HelveticaNeue\";" +
                "     -fx-font-weight: bold;" +
                "     -fx-font-size: 13px;" +
                "     -fx-background-color: transparent;");
        setMinHeight(40);
        setMaxHeight(40);
        // Binds the title's preferred height to the row's, so the label stays vertically centred
        // in the row.
        hbTitle.prefHeightProperty().bind(prefHeightProperty());
        hbTitle.getChildren().add(lbContactTitle);
        getChildren().add(hbTitle);
        setMaxWidth(282 + 10);
        setMinWidth(282 + 10);
        hbTitle.maxWidthProperty().unbind();
    }

    public void addCallButton()
    {
        // The button is created once and then reused across remove and add cycles.
        if (hbButton1 == null)
        {
            hbButton1 = new HBox();
            hbButton1.prefHeightProperty().bind(prefHeightProperty());
            ImageView hbAnswerCall = new ImageView();
            hbAnswerCall.setId("hbAnswerCall");
            ClientSingleton.getInstance().setImageToImageView(hbAnswerCall, WhiteLabels.isCustomAnswerButton() ?
                    "answer_button/answer_small.png" : "line/answer_small.png");
            // If no connector is present, the click does nothing.
            hbAnswerCall.addEventHandler(MouseEvent.MOUSE_CLICKED, event ->
                    ClientSingleton.getInstance().getClientConnector().ifPresent((ClientConnector clientConnector) ->
                            clientConnector.makeCall(clientConnector.getUserInfo(false))));
            HBox.setMargin(hbAnswerCall, new Insets(8, 5, 0, 5));
            ClientSingleton.getInstance().setMouseCursor(hbAnswerCall);
            hbButton1.getChildren().add(hbAnswerCall);
        }
        // The title is narrowed every time this method runs, even when the button is already
        // attached.
        hbTitle.setMaxWidth((float) 282 + 18 - width.get() + (float) 5);
        hbTitle.setMinWidth((float) 282 + 18 - width.get() + (float) 5);
        // JavaFX rejects a node added twice to the same parent, so repeated calls must not add the
        // button again.
        if (!getChildren().contains(hbButton1))
        {
            getChildren().add(hbButton1);
        }
    }

    public void removeCallButton()
    {
        // Only detaches the button. The title keeps its narrowed width until setContactStateTitle
        // runs again.
        getChildren().remove(hbButton1);
    }

    private void initAndroidsVersion()
    {
        androidVersions = new ArrayList<>();
        androidVersions.add("Android 15");
        androidVersions.add("Android 14");
        androidVersions.add("Android 13");
        androidVersions.add("Android 12.1");
        androidVersions.add("Android 12");
        androidVersions.add("Android 11");
        androidVersions.add("Android 10");
        androidVersions.add("Android 9");
        androidVersions.add("Android 8.1");
        androidVersions.add("Android 8");
        androidVersions.add("Android 7.1.2");
        androidVersions.add("Android 7.1");
        androidVersions.add("Android 7");
    }
}
