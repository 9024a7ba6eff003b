/*
 * ContextMenu that, each time it shows, clamps its skin content to the menu's max height and to a
 * width fixed at its min width, and records whether it is showing.
 */
package net.calrora.client.utils.viewers.combobox;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.layout.Region;

public class MaxSizedContextMenu extends ContextMenu {

    private boolean isShowing = false;

    public MaxSizedContextMenu( ) {
        super();
        // Min and max content width both take getMinWidth(), so setting the menu's min width alone
        // fixes the popup width.
        addEventHandler(Menu.ON_SHOWING, e -> {
                    isShowing = true;
                    Node content = this.getSkin().getNode();
                    if (content instanceof Region) {
                        ((Region) content).setMaxHeight(getMaxHeight());
                        ((Region) content).setMaxWidth(getMinWidth());
                        ((Region) content).setMinWidth(getMinWidth());
        }});

    }

    /**
     * Each call adds another ON_HIDDEN handler; the showing flag is reset before the listener
     * runs.
     */
    public void setHideListener(IOnHiddenListener iOnHiddenListener) {
        addEventHandler(Menu.ON_HIDDEN, e -> {
            isShowing = false;
            iOnHiddenListener.onHidden();
        });
    }

    public boolean isMenuShowing() {
        return isShowing;
    }

}
