/*
 * Builds a combo-box-like control from an HBox. build() creates a StackPane holding a grey label
 * for the selected title and an arrow image, and a press on that pane toggles a
 * MaxSizedContextMenu below the box. Items are kept twice, as titles in items and as MenuItems in
 * the menu, at the same indexes, and selectedIndex points into both. Choosing an item sets the
 * label and calls the listener, while setSelectedItem only looks the title up. The style setters
 * rewrite the whole inline style, so the background color and the corner radius are always set
 * together.
 */
package net.calrora.client.utils.viewers.combobox;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;

/**
 * Combo box: a label with a down arrow that opens a MaxSizedContextMenu of the items. Set the width
 * and arrow position before build(); colors and corners may change later.
 */
public class MyContextComboBox extends HBox {

    private Pos arrowPosition = Pos.CENTER_LEFT;
    private String backgroundColor = "transparent";
    private boolean isRoundedCorners = true;
    private boolean isEditable = true;
    /**
     * In pixels; read only by build().
     */
    private int width = 40;
    /**
     * Fixed height, also used as the max height; applied by build().
     */
    private int height = 25;

    private final MaxSizedContextMenu contextMenu = new MaxSizedContextMenu();
    private final List<String> items = new ArrayList<>();
    /**
     * -1 means nothing is selected; otherwise it is an index into items.
     */
    private int selectedIndex = -1;

    /**
     * Null until build() runs, and used as the flag that build() has already run.
     */
    private StackPane stackPane;
    private Label checkMenuLabel;
    private ImageView comboBoxArrow;

    /**
     * A press while the menu is open hides it. Otherwise the menu opens only when the box is
     * editable and has items. The menu's min width follows the box's current on-screen width, so a
     * 120 px wide box gives a menu at least 120 px wide. localToScreen returns null while the box
     * is not in a shown window, and then the previous min width is kept.
     */
    private final EventHandler<MouseEvent> pressedEvent = event -> {
        if (contextMenu.isShowing()) {
            contextMenu.hide();
        } else if (isEditable && !contextMenu.getItems().isEmpty()) {
            Bounds bounds = localToScreen(getBoundsInLocal());
            if (bounds != null) contextMenu.setMinWidth(bounds.getWidth());
            contextMenu.show(this, Side.BOTTOM, 0, 0);
        }
    };

    private MyContextComboBox() {
        setAlignment(Pos.CENTER_LEFT);
        contextMenu.setMaxHeight(300);
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, this);
    }

    public static MyContextComboBox getInstance() {
        return new MyContextComboBox();
    }

    public MyContextComboBox setBackgroundColor(String backgroundColor) {
        if (backgroundColor == null) return this;
        // Every ';' is removed because setComboBoxStyle adds its own. For example, "white;"
        // becomes "white".
        this.backgroundColor = backgroundColor.replace(";", "").trim();
        setComboBoxStyle();
        return this;
    }

    /**
     * Read only by build(), so a call made after build() has no visible effect.
     */
    public MyContextComboBox setArrowPosition(Pos arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    /**
     * Read only by build(), so a call made after build() does not resize the box.
     */
    public MyContextComboBox setWidth(int width) {
        this.width = width;
        return this;
    }

    public MyContextComboBox setRoundedCorners(boolean roundedCorners) {
        isRoundedCorners = roundedCorners;
        setComboBoxStyle();
        return this;
    }

    public MyContextComboBox build() {
        // Repeated calls, including the one from setLabelText, return here and never add a second
        // pane.
        if (stackPane != null) return this;
        setPrefWidth(width);
        setPrefHeight(height);
        setMaxHeight(height);
        setPadding(new Insets(0, 5, 0, 0));

        stackPane = new StackPane();
        HBox.setHgrow(stackPane, Priority.ALWAYS);
        checkMenuLabel = new Label();
        checkMenuLabel.setTextFill(Color.web("#969aae"));
        // The label leaves 25 px of the pane's width for the arrow and its 5 px side margins.
        checkMenuLabel.prefWidthProperty().bind(stackPane.widthProperty().subtract(25));
        StackPane.setAlignment(checkMenuLabel, Pos.CENTER);
        stackPane.getChildren().add(checkMenuLabel);

        comboBoxArrow = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(comboBoxArrow, "buttons/arrow_down.png");
        StackPane.setMargin(comboBoxArrow, new Insets(0, 5, 0, 5));
        // Any position other than CENTER_LEFT puts the arrow on the right.
        StackPane.setAlignment(comboBoxArrow, arrowPosition == Pos.CENTER_LEFT ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        stackPane.getChildren().add(comboBoxArrow);

        // The handler sits on the inner pane, so a press on the 5 px right padding of the box does
        // not open the menu.
        stackPane.addEventHandler(MouseEvent.MOUSE_PRESSED, pressedEvent);
        stackPane.setCursor(Cursor.HAND);
        getChildren().add(stackPane);

        setComboBoxStyle();
        // Reapplies a setEditable call made before build(), when the arrow and pane did not exist
        // yet.
        setEditable(isEditable);
        return this;
    }

    public void setElementId(String elementId) {
        setId(elementId);
    }

    /**
     * A chosen item becomes the selected one and is passed, with its index, to the listener.
     */
    public void addItemsListToMenu(List<?> list, IContextMenuActionListener contextMenuActionListener) {
        // Appends to any items already present; calling this twice adds the items again. Titles
        // come from String.valueOf, so a null entry shows as "null".
        for (Object object : list) {
            String title = String.valueOf(object);
            int index = items.size();
            items.add(title);
            MenuItem item = new MenuItem(title);
            // index and title are captured for each item, so the handler reports the position the
            // item had when it was added.
            item.setOnAction(event -> {
                setSelectedIndex(index);
                if (contextMenuActionListener != null) contextMenuActionListener.actionPerformed(title, index);
            });
            contextMenu.getItems().add(item);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    // null when nothing is selected
    public String getSelectedItem() {
        return selectedIndex >= 0 ? items.get(selectedIndex) : null;
    }

    // a title that is not in the list is shown, but nothing is selected
    public void setSelectedItem(String title) {
        if (title == null) return;
        // indexOf matches the first equal title, so with duplicate titles the first one is
        // selected; an absent title gives -1.
        selectedIndex = items.indexOf(title);
        setLabelText(title);
    }

    // not editable: the menu does not open and the arrow is hidden
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        if (comboBoxArrow != null) comboBoxArrow.setVisible(isEditable);
        if (stackPane != null) stackPane.setCursor(isEditable ? Cursor.HAND : Cursor.DEFAULT);
        // Also hides a menu that is open at the moment the box becomes read-only.
        if (!isEditable) contextMenu.hide();
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        setLabelText(items.get(index));
    }

    private void setLabelText(String title) {
        // Setting a selection before build() builds the box first, using the width and arrow
        // position set at that moment.
        if (checkMenuLabel == null) build();
        checkMenuLabel.setText(title);
    }

    private void setComboBoxStyle() {
        // For example, rounded corners with background "white" give radius 10 for both the border
        // and the background, plus that color.
        int radius = isRoundedCorners ? 10 : 0;
        setStyle("-fx-border-radius: " + radius + "; -fx-background-radius: " + radius + ";"
                + "-fx-background-color: " + backgroundColor + ";");
    }
}
