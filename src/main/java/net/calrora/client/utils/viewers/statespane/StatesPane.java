/*
 * Shows one state icon inside a fixed-size HBox, choosing the image path from an integer state
 * code and the view mode. Instances come from getInstance, which builds a new pane on each call;
 * the mode fixed there decides the box size and mostly whether images come from the states10
 * folder or the plain states folder. setState passes the code to getResourcePBXStateImage, which
 * hides the icon for codes it does not match, or else makes it visible and hands the path to
 * ClientSingleton.setCachedImage.
 */
package net.calrora.client.utils.viewers.statespane;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;

/**
 * Sets the user executive state Image.
 *
 */
public class StatesPane extends HBox {

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public enum VIEW_MODE {
        MENU_MODE,
        HANDLER_MODE
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final ImageView fx_ivState;
    /**
     * Set once in the constructor and read again on every state lookup to pick the image path.
     */
    private final VIEW_MODE viewMode;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    private StatesPane(VIEW_MODE viewMode) {

        this.viewMode = viewMode;

        setAlignment(Pos.CENTER);

        // HANDLER_MODE boxes are 9 wide by 7 high, MENU_MODE boxes 20 by 20; setting min, max and
        // pref to the same values pins the size so the parent layout cannot stretch or shrink it.
        int width = this.viewMode == VIEW_MODE.HANDLER_MODE ? 9 : 20;
        int height = this.viewMode == VIEW_MODE.HANDLER_MODE ? 7 : 20;
        setMinHeight(height);
        setMinWidth(width);
        setMaxHeight(height);
        setMaxWidth(width);
        setPrefHeight(height);
        setPrefWidth(width);

        fx_ivState = new ImageView();
        this.getChildren().add(fx_ivState);

        // Picking on bounds makes mouse hits count over the whole image rectangle, transparent
        // pixels included.
        fx_ivState.setPreserveRatio(true);
        fx_ivState.setPickOnBounds(true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // getInstance
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static StatesPane getInstance(VIEW_MODE viewMode) {
        return new StatesPane(viewMode);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // setState
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setState(int state) {
        getResourcePBXStateImage(fx_ivState, state);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // isPaneVisibility & setPaneVisibility
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isPaneVisibility() {
        return fx_ivState.isVisible();
    }

    /**
     * Both branches leave the image managed, so a hidden icon keeps its slot in the layout; the
     * visibility checks only skip setter calls that would change nothing.
     */
    public void setPaneVisibility(boolean mode) {
        if (!mode) {
            if (fx_ivState.isVisible()) {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }

        } else {
            if (!fx_ivState.isVisible()) {
                fx_ivState.setVisible(true);
                fx_ivState.setManaged(true);
            }
        }
    }

    private void getResourcePBXStateImage(ImageView imageView, int clientState) {

        String path = null;

        // Status:
        // _____________________________________________________________
        // 0 === OFFLINE
        // 1 === ONLINE
        // 2 === EXTENDED AWAY
        // 3 === OFF CALL
        // 4 === AVAILABLE
        // 5 === AWAY
        // 6 === DO NOT DISTURB
        // 7 === ON THE PHONE
        // 8 === BUSY
        //

        switch (clientState) {

            // _____________________________________
            case 0:
                path = (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_offline.png" : "states/state_offline.png";
                break;

            // _____________________________________
            case 1:
                path = (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_online.png" : "states/state_online.png";
                // The white-label flag swaps in the green online icon, in either view mode.
                if (WhiteLabels.isCustomMenuOnlineStatus()) {
                    path =
                            (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_online_green.png" : "states/state_online_green.png";
                } else {
                    path = (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_online.png" : "states/state_online.png";
                }
                break;

            // _____________________________________
            case 2:

            // Codes 2 and 5 fall through to the same away image.
            case 5:
                path = (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_away.png" : "states/state_away.png";
                break;

            // _____________________________________
            case 3:

            case 6:

            case 7:

            case 8:
                // Codes 3, 6, 7 and 8 all share the busy image.
                path = (viewMode == VIEW_MODE.MENU_MODE) ? "states/states10/state_busy.png" : "states/state_busy.png";
                break;

            // _____________________________________
            case 4:
                // Code 4 shows the phone icon only in MENU_MODE when a SIP device is present and
                // the phone reports connected; otherwise, and in HANDLER_MODE, the at-desk icon
                // from states10 is used.
                if (viewMode == VIEW_MODE.MENU_MODE) {
                    if (ClientSingleton.getInstance().getConnectedSipDevice() != null && ClientSingleton.getInstance().isPhoneConnected()) {
                        path = "states/states10/state_phone.png";
                    } else {
                        path = "states/states10/state_atdesk.png";
                    }
                } else {
                    path = "states/states10/state_atdesk.png";
                }
                break;

        }

        // Codes outside 0 to 8, e.g. -1 or 9, match no case and leave path null, which hides the
        // icon without clearing the image it last showed.
        if (path == null) {
            setPaneVisibility(false);
        } else {
            // Visibility is restored before loading so that a pane hidden by an earlier unmatched
            // code shows again.
            if (!isPaneVisibility()) {
                setPaneVisibility(true);
            }
            ClientSingleton.getInstance().setCachedImage(imageView, path);
        }
    }
}
