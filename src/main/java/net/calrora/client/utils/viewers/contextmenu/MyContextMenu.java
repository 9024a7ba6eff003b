/*
 * Popup menu drawn in a separate transparent Stage. A VBox root holds a ScrollPane around a VBox
 * of Label rows, and each row's item object is stored in items at the same index as the row. The
 * size follows from the item count, is recomputed after every add or clear, and is capped at
 * MAX_MENU_HEIGHT. show places the stage below a node or at a point, flips it upward when it would
 * pass the screen bottom, and registers it with ClientSingleton's list of opened menus. hide
 * removes it from that list and notifies the listeners. onRelease hides the menu, empties it,
 * drops the listeners and closes the stage.
 */
package net.calrora.client.utils.viewers.contextmenu;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;

/**
 * Popup menu in its own transparent, owned, non-modal stage that hides when it loses focus. With
 * selection, a click selects the item and tells the listeners; without it, a click runs the item's
 * handler and hides the menu.
 */
public class MyContextMenu {
    /**
     * Default width in pixels. addItemsList never narrows the menu below the current width, which
     * starts here.
     */
    private static final int MENU_WIDTH = 145;
    /**
     * Row height. getMenuHeight adds 2 per row for the itemsBox spacing.
     */
    private static final int ITEM_HEIGHT = 40;
    private static final int MAX_MENU_HEIGHT = 300;
    // padding of the item list (20 + 20) plus the insets of the menu background (4 + 4)
    private static final int MENU_PADDING = 48;

    /**
     * Background of the hovered row and of the selected row.
     */
    private final String FOCUSED_BACKGROUND = "-fx-background-color: #dce0ec;";
    private final String labelStyle = "-fx-text-fill: #656a7c;" +
            "-fx-font-family: \"Roboto\";" +
            "-fx-font-size: 12px;" +
            "-fx-font-weight: bold;";

    private final Stage stage;
    private final VBox rootPane = new VBox();
    private final ScrollPane scrollPane = new ScrollPane();
    private final VBox itemsBox = new VBox();

    /**
     * Chooses what a row click does: select the row and notify the listeners, or run the row's
     * handler and hide the menu.
     */
    private boolean withSelection;
    private int selectedIndex = -1;
    /**
     * Current width; resize applies it to both the root pane and the stage.
     */
    private int width = MENU_WIDTH;
    private String backgroundColor = "white";

    // items runs parallel to itemsBox's children; selectedIndex indexes both
    private final List<Object> items = new ArrayList<>();
    /**
     * Each listener is registered once. Listeners are notified of every selection and every hide,
     * and the list is iterated over a copy, so a listener may register further listeners while it
     * is being called.
     */
    private final List<IMenuActionListener> listeners = new ArrayList<>();

    /**
     * Plain menu owned by the application's parent window, in which a click runs the row's handler
     * and hides the menu.
     */
    public MyContextMenu() {
        this(false, ClientSingleton.getInstance().getParentWindow());
    }

    private MyContextMenu(boolean withSelection, Stage owner) {
        this.withSelection = withSelection;

        itemsBox.setPadding(new Insets(20, 5, 20, 4));
        itemsBox.setSpacing(2);
        itemsBox.setStyle("-fx-background-color: transparent;");

        scrollPane.setContent(itemsBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        rootPane.getChildren().add(scrollPane);
        setMenuStyle(false);

        stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.NONE);
        if (owner != null) stage.initOwner(owner);

        Scene scene = new Scene(rootPane);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        // Losing focus, e.g. after a click elsewhere, hides the menu.
        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) hide();
        });
        // Sizes the empty menu: with 0 items it is 48 px high and MENU_WIDTH wide.
        resize();
    }

    public static MyContextMenu getInstance(boolean withSelection, Stage owner) {
        return new MyContextMenu(withSelection, owner);
    }

    public void setWithSelection(boolean withSelection) {
        this.withSelection = withSelection;
    }

    // told of every chosen item and of every hide
    public void addIMenuActionListener(IMenuActionListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Adds every item of the list; a click selects it and calls the listener. withResize widens the
     * menu to its longest item.
     */
    public void addItemsList(List<?> list, IMenuActionListener listener, boolean withResize) {
        for (Object item : list) {
            // Items are added with no handler, so in a menu without selection a click on one of
            // them only hides the menu.
            addMenuItem(item, null, listener);
        }
        if (withResize) {
            double maxWidth = width;
            for (Object item : list) {
                Text text = new Text(String.valueOf(item));
                text.setStyle(labelStyle);
                // 45 px is added to each measured text width, so a 120 px text needs 165 px. The
                // result never goes below the current width.
                maxWidth = Math.max(maxWidth, text.getLayoutBounds().getWidth() + 45);
            }
            setWidth((int) Math.ceil(maxWidth));
        }
    }

    public void addMenuItem(Object title, EventHandler eventHandler) {
        addMenuItem(title, eventHandler, null);
    }

    /**
     * The handler gets the click (a MouseEvent). The listener given here is called besides the
     * registered ones when this item is selected.
     */
    public void addMenuItem(Object title, EventHandler eventHandler, IMenuActionListener listener) {
        Label label = new Label(String.valueOf(title));
        label.setPadding(new Insets(0, 0, 0, 16));
        label.setPrefHeight(ITEM_HEIGHT);
        label.setMinHeight(ITEM_HEIGHT);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setStyle(getItemStyle(false));

        // The index is looked up at click time. After clear() the label is no longer in itemsBox,
        // and its click is ignored.
        label.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            int index = itemsBox.getChildren().indexOf(label);
            if (index < 0) return;
            if (withSelection) {
                setSelectedIndex(index);
                Object item = items.get(index);
                // The per-item listener is called first, then each registered listener. A listener
                // that is both is called only once.
                if (listener != null) listener.actionPerformed(item);
                for (IMenuActionListener menuActionListener : new ArrayList<>(listeners)) {
                    if (menuActionListener != listener) menuActionListener.actionPerformed(item);
                }
                // In selection mode the menu stays open after the click, and the handler runs
                // after the listeners.
                if (eventHandler != null) eventHandler.handle(event);
            } else {
                if (eventHandler != null) eventHandler.handle(event);
                // The handler runs before the hide, so it sees the menu still showing.
                hide();
            }
        });
        label.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> label.setStyle(getItemStyle(true)));
        // Leaving a row restores its normal look, unless it is the selected row of a selection
        // menu.
        label.addEventHandler(MouseEvent.MOUSE_EXITED, event ->
                label.setStyle(getItemStyle(withSelection && itemsBox.getChildren().indexOf(label) == selectedIndex)));
        ClientSingleton.getInstance().setMouseCursor(label);

        itemsBox.getChildren().add(label);
        items.add(title);
        // The height grows by 42 px per row: with 3 items it is 3 * 42 + 48 = 174.
        resize();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    // an empty string, never null, when nothing is selected
    public Object getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : "";
    }

    // an unknown item clears the selection
    public void setSelectedItem(Object item) {
        int index = -1;
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Items are compared by their string forms, so an item of another type with the
                // same text still matches; the first match wins.
                if (String.valueOf(items.get(i)).equals(item.toString())) {
                    index = i;
                    break;
                }
            }
        }
        // An index of -1 restyles every row as unselected.
        setSelectedIndex(index);
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < itemsBox.getChildren().size(); i++) {
            itemsBox.getChildren().get(i).setStyle(getItemStyle(i == index));
        }
    }

    public void setWidth(int width) {
        this.width = width;
        resize();
    }

    public void setElementId(String elementId) {
        rootPane.setId(elementId);
    }

    // background of the menu and of its unselected items
    public void setExtraBackgroundColor(String color) {
        // A value that is blank or only ';' is ignored. The ';' is removed because the style
        // strings add their own.
        if (color == null || color.replace(";", "").trim().isEmpty()) return;
        backgroundColor = color.replace(";", "").trim();
        setMenuStyle(false);
        // Reapplies the row styles, so unselected rows take the new color and the selected row
        // keeps its highlight.
        setSelectedIndex(selectedIndex);
    }

    public void removeScrollBar() {
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    }

    public void clear() {
        itemsBox.getChildren().clear();
        items.clear();
        // The selection is reset because the old index no longer points at any row.
        selectedIndex = -1;
        resize();
    }

    public boolean isShowing() {
        return stage.isShowing();
    }

    // below the node, or above it when there is no room below
    public void show(Node node) {
        // localToScreen is null while the node is not in a shown window, and then nothing is
        // shown.
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        if (bounds == null) return;
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
        double height = getMenuHeight();
        // For example, a node bottom at 900 on a screen ending at 1000 with a 174 px menu gives
        // 1074 > 1000, so the menu opens upward with its bottom at the node's top.
        boolean isUp = bounds.getMaxY() + height > screenBounds.getMaxY();
        // Only the vertical side is chosen here; x is always the node's left edge.
        show(bounds.getMinX(), isUp ? bounds.getMinY() - height : bounds.getMaxY(), isUp);
    }

    // with its top left corner at the screen point, moved inside the screen where needed
    public void show(double x, double y) {
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
        double height = getMenuHeight();
        boolean isUp = y + height > screenBounds.getMaxY();
        // Pulls the menu left so its right edge meets the screen edge. For example, x 1900 with
        // width 145 on a screen ending at 1920 gives 1775. The left edge is not checked.
        if (x + width > screenBounds.getMaxX()) x = screenBounds.getMaxX() - width;
        show(x, isUp ? y - height : y, isUp);
    }

    private void show(double x, double y, boolean isUp) {
        setMenuStyle(isUp);
        stage.setX(x);
        stage.setY(y);
        // Registering only on the first show keeps the menu in the opened list just once when it
        // is moved while open.
        if (!stage.isShowing()) {
            stage.show();
            ClientSingleton.getInstance().addToOpenedMenusList(this);
        }
        // Focus is requested so that losing it later triggers the hide from the focus listener.
        stage.requestFocus();
    }

    /**
     * The listeners are told only when the menu was showing.
     */
    public void hide() {
        // Returns when the menu is already hidden, so a later hide notifies nobody again.
        if (!stage.isShowing()) return;
        stage.hide();
        ClientSingleton.getInstance().removeFromOpenedMenusList(this);
        for (IMenuActionListener listener : new ArrayList<>(listeners)) {
            listener.dropDownHided();
        }
    }

    public void onRelease() {
        hide();
        // clear runs after hide, so the items are still present while dropDownHided runs.
        clear();
        listeners.clear();
        stage.close();
    }

    private double getMenuHeight() {
        // For example, 6 items give 6 * 42 + 48 = 300, so from 6 items on the height stays at 300
        // and the list scrolls.
        return Math.min(items.size() * (ITEM_HEIGHT + 2) + MENU_PADDING, MAX_MENU_HEIGHT);
    }

    private void resize() {
        double height = getMenuHeight();
        // The root and the stage get the same size, so the transparent stage matches the drawn
        // menu.
        rootPane.setPrefSize(width, height);
        rootPane.setMaxSize(width, height);
        stage.setWidth(width);
        stage.setHeight(height);
    }

    private String getItemStyle(boolean isFocused) {
        // A row gets the hover color when focused and the menu background otherwise, always
        // followed by the shared label font and color.
        return (isFocused ? FOCUSED_BACKGROUND : "-fx-background-color: " + backgroundColor + ";") + labelStyle;
    }

    // the corner next to the anchor stays square
    private void setMenuStyle(boolean isUp) {
        // CSS radii go top-left, top-right, bottom-right, bottom-left, so opening upward squares
        // the bottom-left corner and opening downward squares the top-left one.
        String radius = isUp ? "8 8 8 0" : "0 8 8 8";
        rootPane.setStyle("-fx-background-color: " + backgroundColor + ";" +
                "-fx-border-radius: " + radius + ";" +
                "-fx-background-radius: " + radius + ";" +
                "-fx-background-insets: 4 4 4 4; " +
                "-fx-padding: 4;" +
                "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);");
    }
}
