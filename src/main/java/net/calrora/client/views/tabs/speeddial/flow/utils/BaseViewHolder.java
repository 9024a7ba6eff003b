/*
 * Base speed-dial cell: a fixed 50-wide vertical box with one wrapped, centred label showing the
 * contact's text, on a rounded background that changes with selection. Subclasses insert their own
 * nodes above the label row, which is the only child after construction.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

import smile.cti.client.ContactInfo;

public class BaseViewHolder extends VBox {

    private final ContactInfo contactInfo;
    private final float avatarWidth = 50f;
    private final Label myLabel;

    public float getAvatarWidth() {
        // BLF contacts get the smaller size of 25; subclasses use this value to size the avatar.
        return contactInfo.isBlf() ? 25 : 50;
    }

    public BaseViewHolder(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        this.setAlignment(Pos.CENTER);
        this.setMaxWidth(50);
        this.setMinWidth(50);

        HBox hBox = new HBox();
        hBox.setMinHeight(45);
        hBox.setAlignment(Pos.CENTER);
        // Keeps the label row 10 narrower than the cell as it resizes.
        hBox.prefWidthProperty().bind(widthProperty().subtract(10));
        myLabel = new Label();
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, myLabel);
        myLabel.setWrapText(true);

        myLabel.setText(contactInfo.toString());
        myLabel.setMaxWidth(80);
        myLabel.setMaxHeight(45);
        myLabel.setTextAlignment(TextAlignment.CENTER);

        hBox.getChildren().add(myLabel);
        // This row is child 0, and AvatarViewHolder casts it back to HBox, so it must remain the
        // first node added.
        getChildren().add(hBox);

        HBox.setMargin(hBox, new Insets(5, 10, 5, 10));
        setSelected(false);
    }

    public void setSelected(boolean mode) {
        // Unselected cells take the client's SECOND_BASE_COLOR, while selected ones use #595959 on
        // the dark theme and #d9e0ef otherwise; the label gets the same colour so it blends into
        // the cell.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        String style = "-fx-background-color:" + (mode
            ? Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef"
            : color)
            + ";-fx-border-radius: 8 8 8 8;-fx-background-radius: 8 8 8 8;-fx-background-insets: 4 4 4 4;";
        this.setStyle(style);
        myLabel.setStyle("-fx-background-color:" + (mode
            ? Theme.getInstance().isDarkTheme() ? "#595959" : "#d9e0ef"
            : color + ";"));
    }

}
