/*
 * Provides an image button that, when pressed, opens a context menu under itself or under a
 * separately chosen node, and closes it when pressed again. Items are added one at a time with an
 * id that defaults to their title, or from a list where each id is the item's index. The id-based
 * methods later find, rename, remove or insert items by that id. An optional supplier runs before
 * each showing, and the menu's x position is shifted so its maximum width stays on the current
 * screen.
 */
package net.calrora.client.utils.viewers.buttoncombobox;

import java.util.List;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.IContextMenuActionListener;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;

public class ContextMenuImageButton extends ImageButton {

    private ContextMenu myContextMenu;
    /**
     * Runs for its side effect just before the menu is shown; its Void result is ignored, and it
     * may be null.
     */
    private Supplier<Void> supplier;
    /**
     * Optional anchor; when null the button itself is used for both positioning and ownership of
     * the menu.
     */
    private Node showNode;


    private EventHandler<MouseEvent> exitEvent = event -> {
        Node source = (Node) event.getSource();
        source.setCursor(Cursor.DEFAULT);
    };

    private EventHandler<MouseEvent> clickedEvent = event -> {
        // A press toggles the menu: it shows it when hidden and hides it when already open.
        if (!myContextMenu.isShowing()) {
            // Screen-coordinate bounds of the anchor, so the menu opens at its left edge and just
            // below its bottom.
            Bounds bounds = showNode == null ? localToScreen(getBoundsInLocal()) : showNode.localToScreen(showNode.getBoundsInLocal());
            double toX = bounds.getMinX();

            if (supplier != null) supplier.get();
            Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
            // Shift the menu left when it would run past the right edge of the screen
            if (bounds.getMinX() + myContextMenu.getMaxWidth() + 10 > screenBounds.getMaxX()) {
                // With anchor minX 1700, maxWidth 300 and screen maxX 1920, 1700+300+10=2010
                // exceeds 1920, so the menu moves to 1920-300-10=1610.
                toX = screenBounds.getMaxX() - myContextMenu.getMaxWidth() - 10;
            }
            myContextMenu.show(showNode == null ? ContextMenuImageButton.this : showNode, toX, bounds.getMaxY());
        } else {
            myContextMenu.hide();
        }
    };

    public ContextMenu getMyContextMenu() {
        return myContextMenu;
    }

    @Override
    public void setImagePath(String image) {
        super.setImagePath(image);
    }

    public void setShowNode(Node showNode) {
        this.showNode = showNode;
    }

    public ContextMenuImageButton(Supplier<Void> supplier) {
        this();
        this.supplier = supplier;
    }

    public ContextMenuImageButton() {
        // Field initializers run before this body, so clickedEvent is already set here; it only
        // reads myContextMenu on a press, after the menu below exists.
        super.addMouseEventHandler(MouseEvent.MOUSE_PRESSED, clickedEvent);

        myContextMenu = new MaxSizedContextMenu();
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
        // The default maximum height is 300, and the minimum width of 200 can later be replaced
        // through setMenuWidth.
        myContextMenu.setMaxHeight(300);
        myContextMenu.setMinWidth(200);
    }

    public void setMenuWidth(int width) {
        myContextMenu.setMinWidth(width);
    }

    public void clearItems() {
        if (myContextMenu != null) {
            myContextMenu.getItems().clear();
        }
    }


    public void setOnShowingHandler(EventHandler<WindowEvent> event) {
        myContextMenu.setOnShowing(event);
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }


    public void clear() {
        if (myContextMenu != null) {
            myContextMenu.getItems().clear();
        }
    }

    public void addMenuItem(Object title, EventHandler<ActionEvent> eventHandler) {
        addItemToMenu(title, eventHandler, null);
    }

    public void addMenuItem(MenuItem menuItem) {
        myContextMenu.getItems().add(menuItem);
    }

    public void addItemToMenu(Object title, EventHandler<ActionEvent> eventHandler, String color) {
        // The title's text doubles as the id, so the id-based lookups below can find this item by
        // its title.
        addItemToMenu(title, eventHandler, color, title.toString());
    }

    public void addItemToMenu(Object title, EventHandler<ActionEvent> eventHandler, String color, String id) {
        MenuItem item = new MenuItem(title.toString());
        item.setId(id);
        item.setOnAction(eventHandler);
        // The color string is inserted as-is into an inline CSS text-fill rule.
        if (color != null) item.setStyle("-fx-text-fill: " + color + ";");
        myContextMenu.getItems().add(item);
    }

    public void addItemsListToMenu(List<?> list, IContextMenuActionListener contextMenuActionListener) {
        for (int i = 0; i < list.size(); i++) {
            Object title = list.get(i);
            MenuItem item = new MenuItem(title.toString());
            // The id holds the list index as text; the handler parses it back, so the listener
            // gets the text and original position even when titles repeat.
            item.setId(String.valueOf(i));
            item.setOnAction(event -> {
                MenuItem source = (MenuItem) event.getSource();
                contextMenuActionListener.actionPerformed(source.getText(), Integer.parseInt(source.getId()));
            });
            myContextMenu.getItems().add(item);
        }
    }

    public void hideMenu() {
        if (myContextMenu != null && myContextMenu.isShowing()) {
            myContextMenu.hide();
        }
    }

    public boolean isShowing() {
        if (myContextMenu != null) {
            return myContextMenu.isShowing();
        }

        return false;
    }

    @Override
    public void onRelease() {
        // After the base release, the handler fields are dropped and the menu is emptied.
        super.onRelease();
        exitEvent = null;
        clickedEvent = null;
        if (myContextMenu != null) {
            myContextMenu.getItems().clear();
        }
    }

    public void removeMenuItemById(String menuItemId) {
        if (myContextMenu != null) {
            // Scanning from the end means only the last item with this id is removed, after which
            // the method returns.
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem menuItem = (MenuItem) myContextMenu.getItems().get(i);
                if (menuItem.getId().equals(menuItemId)) {
                    myContextMenu.getItems().remove(i);
                    return;
                }
            }
        }
    }

    public boolean containsMenuItemById(String menuItemId) {
        if (myContextMenu != null) {
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem menuItem = (MenuItem) myContextMenu.getItems().get(i);
                if (menuItem.getId().equals(menuItemId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setItemTitleById(String title, String menuItemId) {
        // Unlike removal, every item with a matching id is renamed, not just the first found.
        for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
            MenuItem menuItem = (MenuItem) myContextMenu.getItems().get(i);
            if (menuItem.getId().equals(menuItemId)) {
                menuItem.setText(title);
            }
        }
    }

    public void addIfAbsentMenuItemById(int index, String menuItemTitle, String menuItemId, EventHandler<ActionEvent> eventHandler) {
        if (myContextMenu != null) {
            for (int i = myContextMenu.getItems().size() - 1; i >= 0; i--) {
                MenuItem menuItem = (MenuItem) myContextMenu.getItems().get(i);
                if (menuItem.getId().equals(menuItemId)) {
                    return;
                }
            }
        }
        // Reached only when no item has this id; index must lie between 0 and the current item
        // count, and later items shift down by one.
        MenuItem item = new MenuItem(menuItemTitle);
        item.setId(menuItemId);
        item.setOnAction(eventHandler);
        myContextMenu.getItems().add(index, item);
    }
}
