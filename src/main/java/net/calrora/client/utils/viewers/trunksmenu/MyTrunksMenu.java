/*
 * Shows a modal popup that lets the user pick one string from a list for a given number, then
 * passes the choice to a callback. The constructor builds a fixed header (an emblem image and a
 * label) and an empty button column once, and the popup is created with this pane as its content.
 * Each showAndWait call fills that column again with an optional title row, one button per entry
 * and a cancel row. It then sizes the pane from the row count and shows the popup. getHeader
 * assigns lbContactTitle, so it must run in the constructor before showAndWait writes the number
 * into it.
 */
package net.calrora.client.utils.viewers.trunksmenu;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.MyActionWithParameter;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

public class MyTrunksMenu extends BorderPane {

    private final MyPopupWindow myPopupWindow;
    private final String title;
    /**
     * Height of one row, used by showAndWait to derive the pane's fixed height and as the emblem
     * box's minimum height.
     */
    private final int HEADER_HEIGHT = 40;
    private final int PANE_WIDTH = 300;
    /**
     * The same column is reused across calls and is emptied at the start of each showAndWait.
     */
    private final VBox buttonsPane = new VBox();
    /**
     * Assigned as a side effect of getHeader, not at declaration.
     */
    private Label lbContactTitle;
    private MyAction myAction;

    public MyTrunksMenu(final String title) {
        this.title = title;
        // The popup is created once per menu and reused by every showAndWait call.
        myPopupWindow = MyPopupWindow.getNewInstance(this).setWindowModality();

        buttonsPane.setPadding(new Insets(5, 10, 10, 10));
        VBox.setVgrow(buttonsPane, Priority.ALWAYS);
        Pane header = getHeader();

        // Both rows follow the pane's width, which the constructor limits to PANE_WIDTH plus 10.
        buttonsPane.prefWidthProperty().bind(widthProperty());
        header.prefWidthProperty().bind(widthProperty());
        header.setPadding(new Insets(10, 0, 0, 0));

        setTop(header);
        setCenter(buttonsPane);

        setMaxWidth(PANE_WIDTH + 10);
        setPrefWidth(PANE_WIDTH + 10);
    }

    /**
     * The number is shown in the header label, each entry of trunks becomes one button, and
     * myAction receives the entry the user clicks.
     */
    public void showAndWait(final String number, final List<String> trunks, final MyActionWithParameter<String> myAction) {
        // Captured by the button lambdas so each handler can hide this menu's popup.
        final MyPopupWindow mpw = myPopupWindow;
        // Counts the rows that are not entries: 3 when a title row is added, otherwise 2.
        int linesCount = 3;
        lbContactTitle.setText(number);
        // Without clearing, rows from an earlier call would stay above the new ones.
        buttonsPane.getChildren().clear();
        if (title != null) {
            HBox headerPane = new HBox();
            headerPane.setMinHeight(HEADER_HEIGHT);
            headerPane.setPadding(new Insets(0, 15, 0, 15));
            headerPane.setAlignment(Pos.CENTER_LEFT);

            Label myLabel = new Label();
            myLabel.setStyle(
                    "-fx-text-fill: #656a7c; " +
                            "    -fx-font-family: \"HelveticaNeue\"; " +
                            "    -fx-font-weight: bold; " +
                            "    -fx-font-size: 12pt; " +
                            "    -fx-background-color: transparent;");
            myLabel.setText(title);

            headerPane.getChildren().add(myLabel);
            myLabel.prefHeightProperty().bind(headerPane.heightProperty());
            buttonsPane.getChildren().add(headerPane);
        } else {
            linesCount = 2;
        }
        for (final String trunk : trunks) {
            // Each handler logs its own entry, hands it to the callback and then hides the popup.
            AnchorPane buttonPane = addButton(trunk, event -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "showAndWait get trunk=" + trunk);
                myAction.execute(trunk);
                mpw.hide();
            });

            buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
            buttonsPane.getChildren().add(buttonPane);
        }

        HBox buttonPane = new HBox();
        // Cancel only hides the popup, so the callback is not run.
        final MyLabelButton myLabelButton = new MyLabelButton(ClientSingleton.getInstance().getString("cancel"), 30);
        myLabelButton.addMouseEventHandler(event -> mpw.hide());
        buttonPane.getChildren().add(myLabelButton);
        buttonPane.setPadding(new Insets(5, 15, 0, 5));
        buttonPane.setAlignment(Pos.CENTER_RIGHT);
        buttonPane.prefWidthProperty().bind(buttonsPane.widthProperty());
        buttonsPane.getChildren().add(buttonPane);
        // For example, 4 entries with a title give (4 + 3) * 40 = 280, used as both minimum and
        // maximum height.
        setMinHeight((trunks.size() + linesCount) * HEADER_HEIGHT);
        setMaxHeight((trunks.size() + linesCount) * HEADER_HEIGHT);

        mpw.showAndWait();
    }

    /**
     * Builds the header row and stores its label in lbContactTitle for showAndWait to fill.
     */
    private HBox getHeader() {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(35);
        hBox.setMaxHeight(35);
        hBox.setAlignment(Pos.CENTER_LEFT);


        HBox hbAvatarBox = new HBox();
        hbAvatarBox.prefHeightProperty().bind(hBox.prefHeightProperty());
        hbAvatarBox.setMinHeight(HEADER_HEIGHT);
        hbAvatarBox.prefHeight(HEADER_HEIGHT);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        final ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");

        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        hBox.getChildren().add(hbAvatarBox);

        lbContactTitle = new Label();
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        lbContactTitle.setStyle(
                "-fx-text-fill: #656a7c; " +
                        "    -fx-font-family: \"HelveticaNeue\"; " +
                        "    -fx-font-weight: bold; " +
                        "    -fx-font-size: 13pt; " +
                        "    -fx-background-color: transparent;");
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        // The label's height follows the header's preferred height, so the text stays vertically
        // centred in the 35-pixel row.
        lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);
        return hBox;
    }

    /**
     * Wraps the button in an AnchorPane, 15 pixels in from each side and 5 from top and bottom, so
     * it stretches with the row width that showAndWait binds.
     */
    private AnchorPane addButton(final String buttonTitle, final EventHandler<MouseEvent> event) {
        AnchorPane anchorPane = new AnchorPane();
        final MyLabelButton myLabelButton = new MyLabelButton(buttonTitle, 30);
        myLabelButton.addMouseEventHandler(event);
        anchorPane.getChildren().add(myLabelButton);
        AnchorPane.setLeftAnchor(myLabelButton, 15.0);
        AnchorPane.setTopAnchor(myLabelButton, 5.0);
        AnchorPane.setRightAnchor(myLabelButton, 15.0);
        AnchorPane.setBottomAnchor(myLabelButton, 5.0);
        return anchorPane;
    }
}
