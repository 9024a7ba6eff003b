/*
 * Shows text items in a transparent, undecorated, non-modal Stage owned by the client's parent
 * window, used as a popup menu. Each addMenuItem appends one label row to a VBox and the title to
 * items in the same order, so a row index found by scanning also indexes items. In selection mode
 * a click selects and highlights the row and calls the listener; otherwise a click runs the given
 * handler and hovering highlights the row. show places the stage below or above a node depending
 * on screen room. Focus loss or hide closes it and notifies the last registered listener.
 */
package net.calrora.client.utils.contextmenu;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;

public class MyContextMenu {

    private final Stage stage;
    private final String FOCUSED_BACKGROUND = "-fx-background-color: dce0ec;";
    private final String NOT_FOCUSED_BACKGROUND = "-fx-background-color: white;";
    private final String labelStyle = "-fx-text-fill: #656a7c;" +
            "-fx-font-family: \"Roboto\";" +
            "-fx-font-size: 12px;" +
            "-fx-font-weight: bold;" +
            "-fx-line-height: 1.19;";
    private final VBox rootPane;
    /**
     * Recomputed on each add; it caps the stage height and decides whether show opens upward.
     */
    private int maxHeight;
    private final int MAX_MENU_WIDTH = 145;
    private final int MAX_ITEM_HEIGHT = 40;
    private boolean withSelection = false;
    /**
     * -1 means no selection; getSelectedItem then returns an empty string.
     */
    private int selectedIndex = -1;
    private final List<Object> items = new ArrayList<>();

    private final String menuDownStyle = "-fx-background-color: white;" +
            "-fx-border-radius: 0 8 8 8;" +
            "-fx-background-radius: 0 8 8 8;" +
            "-fx-background-insets: 4 4 4 4; " +
            "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);";
    private final String menuUpStyle = "-fx-background-color: white;" +
            "-fx-border-radius: 8 8 8 0;" +
            "-fx-background-radius: 8 8 8 0;" +
            "-fx-background-insets: 4 4 4 4; " +
            "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 4, 0, 0, 0);";

    /**
     * Only the most recent listener is kept, because each addMenuItem replaces it, even with null.
     */
    private IMenuActionListener actionListener;

    public MyContextMenu() {
        this(false);
    }

    public boolean isShowing() {
        return stage.isShowing();
    }


    private MyContextMenu(boolean withSelection) {
        super();
        this.withSelection = withSelection;

        rootPane = getRootPane();
        rootPane.setMaxWidth(MAX_MENU_WIDTH);
        rootPane.setPrefWidth(MAX_MENU_WIDTH);
        rootPane.setMinHeight(50);

        stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);

        Scene scene = new Scene(rootPane, 0, 0);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        // Minimum width and height are both taken from the pane's minimum height of 50.
        stage.setMinWidth(rootPane.minHeight(-1));
        stage.setMinHeight(rootPane.minHeight(-1));
        stage.initModality(Modality.NONE);
        stage.initOwner(ClientSingleton.getInstance().getParentWindow());
        stage.widthProperty().addListener((observable, oldValue, newValue) -> stage.setMaxWidth(MAX_MENU_WIDTH));
        // Reads maxHeight at each resize, so the cap follows items added after construction.
        stage.heightProperty().addListener((observable, oldValue, newValue) -> stage.setMaxHeight(maxHeight));
        // Losing focus, for example by clicking elsewhere, closes the menu and so triggers
        // dropDownHided.
        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                hide();
            }
        });

    }

    /**
     * Each call builds a new menu with its own stage; no instance is shared.
     */
    public static MyContextMenu getInstance() {
        return new MyContextMenu();
    }

    public static MyContextMenu getInstance(boolean withSelection) {
        return new MyContextMenu(withSelection);
    }

    /**
     * After adding, the first item is selected and the listener is told; an empty list leaves the
     * selection at -1.
     */
    public void addItemsList(List<?> list, IMenuActionListener listener) {
        for (Object item : list) {
            addMenuItem(item, listener);
        }
        if (!list.isEmpty()) {
            setSelectedItem(list.get(0).toString());
            listener.actionPerformed();
        }
    }

    public void addMenuItem(Object title, EventHandler eventHandler) {
        addMenuItem(title, eventHandler, null);
    }

    public void addMenuItem(Object title, IMenuActionListener listener) {
        addMenuItem(title, null, listener);
    }

    public void addMenuItem(Object title, EventHandler eventHandler, IMenuActionListener listener) {
        this.actionListener = listener;

        HBox hBox = new HBox();
        hBox.setMaxWidth(MAX_MENU_WIDTH);
        hBox.setMaxHeight(MAX_ITEM_HEIGHT);
        HBox.setHgrow(hBox, Priority.ALWAYS);

        Label label = new Label(title.toString());
        label.setStyle(NOT_FOCUSED_BACKGROUND + labelStyle);
        label.setPadding(new Insets(0, 0, 0, 16));
        label.setPrefHeight(MAX_ITEM_HEIGHT);
        label.setPrefWidth(MAX_MENU_WIDTH);
        // The id holds the title text, and setSelectedItem matches rows by this id.
        label.setId(title.toString());


        if (isWithSelection()) {
            // The row is found from the event source, and selection goes by its id, not by a
            // captured index.
            label.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                Label labelItem = (Label) event.getSource();
                setSelectedItem(labelItem.getId());
                labelItem.setStyle(FOCUSED_BACKGROUND + labelStyle);
                if (listener != null) {
                    listener.actionPerformed();
                }
            });

        } else {
            if (eventHandler != null) {
                label.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
            }
            label.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
                if (!isWithSelection()) {
                    Label labelItem = (Label) event.getSource();
                    labelItem.setStyle(FOCUSED_BACKGROUND + labelStyle);
                }
            });

            label.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
                if (!isWithSelection()) {
                    Label labelItem = (Label) event.getSource();
                    labelItem.setStyle(NOT_FOCUSED_BACKGROUND + labelStyle);
                }
            });
        }

        ClientSingleton.getInstance().setMouseCursor(label);

        hBox.getChildren().add(label);
        rootPane.getChildren().add(hBox);
        // Each row counts 40 plus 20 for the pane, e.g. three items give 3 * 40 + 20 = 140.
        maxHeight = (rootPane.getChildren().size() * MAX_ITEM_HEIGHT) + 20;
        rootPane.setMaxHeight(maxHeight);

        items.add(title);
    }

    private boolean isWithSelection() {
        return withSelection;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getSelectedItem() {
        if (selectedIndex >= 0) {
            return items.get(selectedIndex);
        }
        return "";
    }

    public void setSelectedItem(Object title) {
        // Every row is an HBox whose first child is its label. With duplicate titles each match is
        // highlighted and the last one's index is kept.
        for (int i = 0; i < rootPane.getChildren().size(); i++) {
            Node item = rootPane.getChildren().get(i);
            HBox hBox = (HBox) item;
            Label label = (Label) hBox.getChildren().get(0);
            if (label.getId().equals(title.toString())) {
                selectedIndex = i;
                label.setStyle(FOCUSED_BACKGROUND + labelStyle);
            } else {
                label.setStyle(NOT_FOCUSED_BACKGROUND + labelStyle);
            }
        }
    }

    /**
     * Changes only the index; row highlighting is left as it was.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * maxHeight keeps its old value until the next item is added. The menu is returned so calls
     * can be chained.
     */
    public MyContextMenu clearItems() {
        rootPane.getChildren().clear();
        items.clear();
        selectedIndex = -1;
        return this;
    }

    public void show(Node node) {

        Rectangle2D primaryScreenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();
        double width = primaryScreenBounds.getWidth() - primaryScreenBounds.getMinX();
        double height = primaryScreenBounds.getHeight() - primaryScreenBounds.getMinY();

        Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());

        double y = boundsInScreen.getMinY() + boundsInScreen.getHeight();

        // open upwards when the menu would not fit below the node
        if (boundsInScreen.getMinY() + boundsInScreen.getHeight() + maxHeight > height) {
            // E.g. node top 900, height 20, maxHeight 140, limit 1000: 900 + 20 + 140 = 1060 >
            // 1000, so the menu opens at y = 760. The up style squares the bottom-left corner next
            // to the node.
            y = boundsInScreen.getMinY() - maxHeight;
            rootPane.setStyle(menuUpStyle);
        } else {
            rootPane.setStyle(menuDownStyle);
        }

        // The menu's left edge lines up with the node's left edge on screen.
        stage.setX(boundsInScreen.getMinX());
        stage.setY(y);

        stage.show();
    }

    /**
     * The listener is notified on every call, whether or not the stage was showing.
     */
    public void hide() {
        stage.hide();
        if (actionListener != null) {
            actionListener.dropDownHided();
        }
    }

    /**
     * This style is replaced by the up or down style each time show runs.
     */
    private VBox getRootPane() {

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(20, 5, 20, 4));
        vBox.setStyle("-fx-background-color: white;" +
                "-fx-border-radius: 0 8 8 8;" +
                "-fx-background-radius: 0 8 8 8;" +
                "-fx-effect: dropshadow(three-pass-box, #f1f2f5, 4, 0, 0, 0);");
        vBox.setSpacing(2);

        return vBox;
    }

}
