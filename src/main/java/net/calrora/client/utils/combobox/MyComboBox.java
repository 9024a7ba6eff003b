/*
 * Builds a rounded drop-down from an arrow image and a text label, backed by a MyContextMenu in
 * selection mode that holds the items and the selected index. Pressing the image or the label
 * toggles the popup, and hovering switches between two styles that differ only by a drop shadow.
 * addItemsList registers this box as the menu's listener. Through that link, choosing an item
 * calls actionPerformed, which copies the menu's selection into the label and closes the popup.
 * Any hide of the menu, including focus loss, calls dropDownHided to restore the unfocused style.
 */
package net.calrora.client.utils.combobox;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.contextmenu.IMenuActionListener;
import net.calrora.client.utils.contextmenu.MyContextMenu;

public class MyComboBox extends HBox implements IMenuActionListener {
    /**
     * Created in selection mode, so clicking an item marks it selected instead of running a
     * per-item event handler.
     */
    private final MyContextMenu myContextMenu;
    private Label checkMenuLabel;

    private final String NOT_FOCUSED_STYLE = "-fx-border-radius: 10 10 10 10;" +
            "-fx-background-radius: 10 10 10 10;" +
            "-fx-background-insets: 0 0 0 0;" +
            "-fx-background-color:#f3f4f7;";
    /**
     * Same as the unfocused style plus a drop shadow, so focus shows only as a shadow.
     */
    private final String FOCUSED_STYLE = "-fx-border-radius: 10 10 10 10;" +
            "-fx-background-radius: 10 10 10 10;" +
            "-fx-background-insets: 0 0 0 0;" +
            "-fx-background-color:#f3f4f7;" +
            "-fx-effect: dropshadow(three-pass-box, #656a7c, 4, 0, 0, 0);";

    public MyComboBox() {
        super();
        setPrefWidth(90);
        setPrefHeight(20);
        setMaxHeight(20);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(0, 5, 0, 5));
        initComponents();

        // The mouse handlers made in initComponents read this field only when events arrive, which
        // is after construction, so creating the menu later is fine.
        myContextMenu = MyContextMenu.getInstance(true);
        setStyle(NOT_FOCUSED_STYLE);
    }

    /**
     * Also highlights the menu row whose id matches the text, which updates the selected index as
     * well.
     */
    public void setCheckMenuLabel(String text) {
        if (checkMenuLabel != null) {
            checkMenuLabel.setText(text);
            if (myContextMenu != null) {
                myContextMenu.setSelectedItem(text);
            }
        }
    }

    public void setComboBoxStyle(String style) {
        setStyle(style);
    }

    public int getSelectedIndex() {
        return myContextMenu.getSelectedIndex();
    }

    public Object getSelectedItem() {
        return myContextMenu.getSelectedItem();
    }

    /**
     * The label shows title.toString(), which is the same string the menu matches rows against.
     */
    public void setSelectedItem(Object title) {
        myContextMenu.setSelectedItem(title);
        checkMenuLabel.setText(title.toString());
    }


    public void addMenuItem(Object title, EventHandler eventHandler) {
        addMenuItem(title, eventHandler, null);
    }

    public void addMenuItem(Object title, IMenuActionListener listener) {
        addMenuItem(title, null, listener);
    }

    /**
     * In selection mode the menu does not attach eventHandler; a click only selects the item and
     * calls the listener.
     */
    public void addMenuItem(Object title, EventHandler eventHandler, IMenuActionListener listener) {
        myContextMenu.addMenuItem(title, eventHandler, listener);
    }

    /**
     * Passes this box as the listener. For a non-empty list the menu then selects the first item
     * and calls actionPerformed, so the label shows it at once.
     */
    public void addItemsList(List<?> items) {
        myContextMenu.addItemsList(items, this);
    }

    private void initComponents() {
        // Pressing while the popup is open closes it; otherwise the focused style is applied and
        // the popup opens at this box.
        EventHandler<MouseEvent> mouseEventHandler = event -> {
            if (myContextMenu.isShowing()) {
                myContextMenu.hide();
                setStyle(NOT_FOCUSED_STYLE);
            } else {
                setStyle(FOCUSED_STYLE);
                myContextMenu.show(this);
            }
        };
        EventHandler<MouseEvent> mouseEntered = event -> {
            ((Node) event.getSource()).setCursor(Cursor.HAND);
            setStyle(FOCUSED_STYLE);
        };
        // While the popup is open, leaving the box keeps the focused look and the hand cursor.
        EventHandler<MouseEvent> mouseExited = event -> {
            if (!myContextMenu.isShowing()) {
                ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
                setStyle(NOT_FOCUSED_STYLE);
            }
        };

        HBox imageHBox = new HBox();
        imageHBox.setMaxHeight(20);
        imageHBox.setMaxWidth(20);
        imageHBox.setAlignment(Pos.CENTER);
        ImageView imageView = new ImageView();
        imageView.setStyle("-fx-background-color: white");
        ClientSingleton.getInstance().setImageToImageView(imageView, "buttons/arrow_down.png");
        imageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        imageView.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        imageView.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);

        checkMenuLabel = new Label();
        // The label takes all the width left after the 20-pixel arrow area.
        HBox.setHgrow(checkMenuLabel, Priority.ALWAYS);
        checkMenuLabel.setPadding(new Insets(0, 0, 0, 5));
        checkMenuLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        checkMenuLabel.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        checkMenuLabel.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        checkMenuLabel.setMaxHeight(20);
        checkMenuLabel.setMinWidth(65);
        checkMenuLabel.setStyle("-fx-text-fill: #969aae;" +
                "-fx-font-size: 11px;");

        getChildren().addAll(imageView, checkMenuLabel);
    }

    @Override
    public void actionPerformed() {
        // Shows an empty string when the menu has no selection.
        checkMenuLabel.setText(myContextMenu.getSelectedItem().toString());
        myContextMenu.hide();
    }

    @Override
    public void dropDownHided() {
        // Called from MyContextMenu.hide, so it also runs when the popup closes because it lost
        // focus.
        setStyle(NOT_FOCUSED_STYLE);
    }

}
