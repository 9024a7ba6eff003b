/*
 * Lets the pane set with setICallPanesVisibility know when this button's menu opens and closes.
 * The constructor attaches two window handlers to the menu from getMyContextMenu. The handlers
 * read the listener field at every event, so the listener can be set or replaced at any time, and
 * while it is null they do nothing. onRelease detaches both handlers and drops the listener before
 * the superclass release runs.
 */
package net.calrora.client.utils.viewers.buttoncombobox;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

import net.calrora.client.views.chat.utils.ICallPanesVisibility;

/**
 * ContextMenuImageButton that can also tell a view when its menu opens and closes.
 */
public class MenuImageButton extends ContextMenuImageButton {

    private ICallPanesVisibility iCallPanesVisibility;

    /**
     * Both handlers are kept as fields so that onRelease can remove the same instances that the
     * constructor added.
     */
    private final EventHandler<WindowEvent> shownEvent = event -> {
        if (iCallPanesVisibility != null) iCallPanesVisibility.setCallPanesVisible();
    };

    private final EventHandler<WindowEvent> hiddenEvent = event -> {
        if (iCallPanesVisibility != null) iCallPanesVisibility.setCallPanesUnVisible();
    };

    public MenuImageButton() {
        super();
        getMyContextMenu().addEventHandler(WindowEvent.WINDOW_SHOWN, shownEvent);
        getMyContextMenu().addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenEvent);
    }

    // setCallPanesVisible when the menu has opened, setCallPanesUnVisible when it has closed
    public void setICallPanesVisibility(ICallPanesVisibility iCallPanesVisibility) {
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    /**
     * Passes a null color to addItemToMenu.
     */
    public void addMenuItemToList(String title, EventHandler<ActionEvent> eventHandler) {
        addItemToMenu(title, eventHandler, null);
    }

    // color: text color of this item, e.g. "red"
    public void addMenuItemToList(String title, EventHandler<ActionEvent> eventHandler, String color) {
        addItemToMenu(title, eventHandler, color);
    }

    @Override
    public void onRelease() {
        if (getMyContextMenu() != null) {
            getMyContextMenu().removeEventHandler(WindowEvent.WINDOW_SHOWN, shownEvent);
            getMyContextMenu().removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenEvent);
        }
        iCallPanesVisibility = null;
        super.onRelease();
    }
}
