/*
 * A speed-dial cell for BLF contacts that places a BLFTogglePane above the label and seeds it from
 * the contact's current state; setBLFState forwards later updates to the toggle.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import smile.cti.client.ContactInfo;

public class BlfViewHolder extends BaseViewHolder {

    private final BLFTogglePane blfTogglePane = new BLFTogglePane();

    public BlfViewHolder(ContactInfo contactInfo) {
        super(contactInfo);

        VBox.setMargin(blfTogglePane, new Insets(5, 10, 5, 10));
        getChildren().add(0, blfTogglePane);
        setBLFState(contactInfo.getState());
    }

    public void setBLFState(int state) {
        blfTogglePane.setBLFState(state);
    }

}
