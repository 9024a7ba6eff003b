/*
 * Shows one row of the speed-dial list: one or two contact tiles side by side in a single-row
 * grid. The pair's key decides whether both tiles are BLF status tiles or avatar tiles. Avatar
 * tiles dial on a plain press and open a context menu on a right-button press.
 * setSpeedDialCellState later finds the tile whose user ID matches a status update and pushes the
 * new state into it. The row reports 280 as its width and is pinned to 145 in height.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.views.tabs.speeddial.flow.utils.AvatarViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.BaseViewHolder;
import net.calrora.client.views.tabs.speeddial.flow.utils.BlfViewHolder;

import smile.cti.client.ContactInfo;

public class SpeedDialCellView extends HBox {

    /**
     * Minimum and preferred width given to each tile; it is also passed to AvatarViewHolder as a
     * float.
     */
    private final double width = 145.0;
    /**
     * Row height: the constructor pins the row's min and max height to it, and avatar tiles use it
     * too, while BLF tiles are given 101.5 instead.
     */
    private final double height = 145.0;
    /**
     * The key is always read and must not be null; the value is the optional second tile, and a
     * null value gives a one-tile row.
     */
    private final Pair<ContactInfo, ContactInfo> contactsPair;
    private final GridPane grid = new GridPane();

    @Override
    public double computeMinWidth(double v) {
        return 280.0;
    }

    @Override
    public double computePrefWidth(double v) {
        return 280.0;
    }

    @Override
    public double computePrefHeight(double v) {
        return height;
    }

    public SpeedDialCellView(Pair<ContactInfo, ContactInfo> contactsPair) {
        this.contactsPair = contactsPair;

        grid.setHgap(5);
        grid.setVgap(10);
        BaseViewHolder baseViewHolder1;
        BaseViewHolder baseViewHolder2 = null;

        // Only the key's isBlf flag picks the tile kind for both slots; the value's own flag is
        // not checked here, so a BLF key with a non-BLF value still yields two BlfViewHolder
        // tiles.
        if (contactsPair.getKey().isBlf()) {
            baseViewHolder1 = addBLFContactInfo(contactsPair.getKey(), 101.5);
            if (contactsPair.getValue() != null) {
                baseViewHolder2 = addBLFContactInfo(contactsPair.getValue(), 101.5);
            }
        } else {
            baseViewHolder1 = addContactInfo(contactsPair.getKey());
            if (contactsPair.getValue() != null) {
                baseViewHolder2 = addContactInfo(contactsPair.getValue());
            }
        }

        // The first tile is added before the second, so it is grid child 0 and the second is child
        // 1; setSpeedDialCellState looks tiles up by these indices.
        GridPane.setColumnIndex(baseViewHolder1, 0);
        GridPane.setRowIndex(baseViewHolder1, 0);
        grid.getChildren().add(baseViewHolder1);

        if (baseViewHolder2 != null) {
            GridPane.setColumnIndex(baseViewHolder2, 1);
            GridPane.setRowIndex(baseViewHolder2, 0);
            grid.getChildren().add(baseViewHolder2);
        }

        getChildren().add(grid);
        HBox.setHgrow(grid, Priority.ALWAYS);

        setMinHeight(height);
        setMaxHeight(height);
    }

    /**
     * Resolves a user ID for contactInfo through ClientSingleton and compares it with the key
     * first, then the value. The first match has its state set and the method returns true;
     * otherwise it returns false. The controller stops scanning rows once this returns true.
     */
    public boolean setSpeedDialCellState(ContactInfo contactInfo) {
        ClientSingleton.toLog(
                this.getClass().getSimpleName(),
                "setCellState contactInfo=" + contactInfo + " BLF " + contactsPair.getKey() +
                        "contactInfo.getState() = " + contactInfo.getState());
        // Child 0 is the tile built from the key, so a match on the key updates that tile.
        if (contactsPair.getKey().isBlf() &&
                contactsPair.getKey().getUserID().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {

            ((BlfViewHolder) grid.getChildren().get(0)).setBLFState(contactInfo.getState());
            return true;
        } else if (contactsPair.getValue() != null && contactsPair.getValue().isBlf() &&
                contactsPair.getValue().getUserID().equals(ClientSingleton.getInstance().getUserID(contactInfo))) {
            ((BlfViewHolder) grid.getChildren().get(1)).setBLFState(contactInfo.getState());
            return true;
        }
        return false;
    }

    /**
     * The height argument sets the tile's height, while its width comes from the width field.
     */
    private BlfViewHolder addBLFContactInfo(ContactInfo contactInfo, double height) {
        ClientSingleton.toLog(
                this.getClass().getSimpleName(),
                "addBLFContactInfo contactInfo=" + contactInfo +
                        " BLF contactInfo.getState() = " + contactInfo.getState()
        );
        BlfViewHolder blfViewHolder = new BlfViewHolder(contactInfo);
        blfViewHolder.setMinHeight(height);
        blfViewHolder.setMaxHeight(height);
        blfViewHolder.setPrefHeight(height);
        blfViewHolder.setMinWidth(width);
        blfViewHolder.setMinWidth(width);
        blfViewHolder.setPrefWidth(width);
        return blfViewHolder;
    }

    /**
     * Builds an avatar tile and its context menu. Dial is always added. "Dial as" is added only
     * when there are more than one trunk. Delete is added only for custom speed dials.
     */
    private AvatarViewHolder addContactInfo(ContactInfo contactInfo) {
        MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
        // Caps the menu height at 300 and fixes its width at 150.
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(150);
        myContextMenu.setPrefWidth(150);
        myContextMenu.setMaxWidth(150);

        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);

        MenuItem menuItem =
                new MenuItem(ClientSingleton.getInstance().getString("call_menu_dial"));
        // Dials the speed-dial number with the same call a plain press on the tile uses.
        menuItem.setOnAction(event -> AudioCaller.makeCall(contactInfo.getSpeedDialNumber(), false));
        myContextMenu.getItems().add(menuItem);

        List<String> trunks = ClientSingleton.getInstance().getClientConnector().get().getTrunks(null);
        // With a null list, zero trunks or one trunk, no "dial as" item is added. With two or more
        // trunks, that item offers the single speed-dial number over the list of trunks.
        if (trunks != null && trunks.size() > 1) {
            menuItem =
                    new MenuItem(ClientSingleton.getInstance().getString("call_menu_dial_as"));
            menuItem.setOnAction(
                    event -> {
                        AudioCaller.makeAudioCallToExternal(
                                contactInfo.toString(), List.of(contactInfo.getSpeedDialNumber()), trunks);
                    });
            myContextMenu.getItems().add(menuItem);
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(),
                "SpeedDial contactInfo=" + contactInfo + " isCustomSpeedDial=" +
                        contactInfo.isCustomSpeedDial());

        // Delete shows a loading pane first, then does the deletion on the TimerExecutor. After
        // the deletion it waits 300 ms before notifying.
        if (contactInfo.isCustomSpeedDial()) {
            menuItem = new MenuItem(ClientSingleton.getInstance().getString("speed_dial_delete"));
            menuItem.setOnAction(
                    event -> {
                        ClientSingleton.getInstance()
                                .getClientConnector()
                                .ifPresent(
                                        clientConnector -> {
                                            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("speed_dial_deleting"));

                                            TimerExecutor.getInstance().start(() -> {
                                                try {
                                                    // If this throws, the catch removes the loading pane
                                                    // and prints the trace.
                                                    clientConnector.deleteSpeedDialContact(contactInfo);
                                                    Thread.sleep(300);
                                                } catch (Exception e) {
                                                    ClientSingleton.getInstance().removeLoadingPane();
                                                    e.printStackTrace();
                                                }
                                                ClientSingleton.toLog(
                                                        this.getClass().getSimpleName(),
                                                        "speed_dial_delete " + contactInfo + " IntentConstants.CONTACT_REMOVED");
                                                // This line is after the try block, so
                                                // CONTACT_REMOVED is sent whether or not the
                                                // deletion threw. The controller observes this
                                                // action and reloads the whole list.
                                                ClientSingleton.getInstance().doNotify(IntentConstants.CONTACT_REMOVED);
                                            });
                                        });
                    });
            myContextMenu.getItems().add(menuItem);
        }
        AvatarViewHolder avatarViewHolder = new AvatarViewHolder(contactInfo, (float) width);
        ClientSingleton.getInstance().setMouseCursor(avatarViewHolder);
        // The tile is highlighted while the pointer is over it.
        avatarViewHolder.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEvent -> avatarViewHolder.setSelected(true));
        avatarViewHolder.addEventHandler(MouseEvent.MOUSE_EXITED, mouseEvent -> avatarViewHolder.setSelected(false));
        avatarViewHolder.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
            // A press with the secondary button down opens the menu at the pointer's screen
            // position. Any other press dials at once.
            if (mouseEvent.isSecondaryButtonDown()) {
                myContextMenu.show(avatarViewHolder, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            } else {
                AudioCaller.makeCall(contactInfo.getSpeedDialNumber(), false);
            }
        });
        avatarViewHolder.setMinHeight(height);
        avatarViewHolder.setMaxHeight(height);
        avatarViewHolder.setPrefHeight(height);
        avatarViewHolder.setMinWidth(width);
        avatarViewHolder.setMinWidth(width);
        avatarViewHolder.setPrefWidth(width);

        return avatarViewHolder;
    }
}
