/*
 * Builds a speed-dial cell that stacks an avatar above the contact label from BaseViewHolder, with
 * the label area clamped to a share of the given cell height.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.utils.viewers.avatar.AvatarPane;

import smile.cti.client.ContactInfo;

public class AvatarViewHolder extends BaseViewHolder {

    private final AvatarPane avatarPane;

    public AvatarViewHolder(ContactInfo contactInfo, float height) {
        super(contactInfo);

        // The avatar size comes from getAvatarWidth, so it is 25 for BLF contacts and 50
        // otherwise.
        avatarPane = AvatarPane.getInstance().setSize((int) getAvatarWidth()).setFontSize(15).setObjectInfo(contactInfo).setReload(true).build();
        avatarPane.setAlignment(Pos.BOTTOM_CENTER);
        VBox.setMargin(avatarPane, new Insets(10, 10, 0, 10));

        HBox hBox = new HBox();
        hBox.prefWidthProperty().bind(widthProperty().subtract(10));

        avatarPane.prefWidthProperty().bind(hBox.widthProperty().subtract(10));
        hBox.getChildren().add(avatarPane);
        hBox.setAlignment(Pos.BOTTOM_CENTER);

        // The label box created by the base class takes 40% of the cell height
        HBox labelBox = (HBox) getChildren().get(0);
        // This must run before the insert below, while index 0 is still the base class label box;
        // a height of 100 fixes it at 40.
        labelBox.setMinHeight(height * 0.4);
        labelBox.setMaxHeight(height * 0.4);

        // Inserting at index 0 puts the avatar row above the label.
        getChildren().add(0, hBox);
    }

    public AvatarPane getAvatarPane() {
        return avatarPane;
    }
}
