/*
 * A combo-box-like control: an HBox holding a StackPane with a label for the current choice, an
 * optional pane and a down-arrow image, whose presses open a MyContextMenu popup after a 100 ms
 * delay. It is configured with chained setters and then build(), which applies the size, creates
 * the children once and computes the style strings. The popup reports picks back through
 * actionPerformed, which copies the item's text into the label and hides the popup, and
 * dropDownHided, which restores the unfocused style. onRelease detaches the mouse handlers and
 * releases the popup.
 */
package net.calrora.client.utils.viewers.combobox;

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
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.contextmenu.IMenuActionListener;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;

public class MyComboBox extends HBox implements IMenuActionListener, IActionOnRelease {

    /**
     * Read only in initComponents; CENTER_LEFT keeps the arrow on the left and any other value
     * puts it on the right, so set it before build.
     */
    private Pos          arrowPosition = Pos.CENTER_LEFT;
    private String       backgroundColor = "transparent";
    /**
     * Optional pane from addStateLabel, placed at the left of the stack only if set before the
     * components are created.
     */
    private Pane         component;
    private ImageView comboBoxArrow;
    private boolean      isRoundedCorners = true;
    /**
     * Width and height are only applied by build, so later changes need another build call.
     */
    private int          width = 40;
    private int          height = 25;
    private ImageView    imageView;
    private StackPane    stackPane;
    /**
     * Checked both when the components are created (handlers and arrow are added only if true) and
     * at each press.
     */
    private boolean      isShowEnabled = true;

    private MyContextMenu myContextMenu;
    private Label         checkMenuLabel;

    /**
     * Empty until setMenuStyle fills them, which happens in the constructor only when the theme
     * supplies TABS_SEARCH_BACKGROUND, and otherwise at build.
     */
    private String NOT_FOCUSED_STYLE = "";
    private String FOCUSED_STYLE     = "";

    private EventHandler<MouseEvent> mouseEventHandler = event -> {
        // A press on the arrow also reaches stackPane, which handles it there.
        if(event.getSource() == imageView) {
            return;
        }
        // Toggles the popup: a press while it shows hides it, otherwise it is shown on the GUI
        // thread 100 ms later if showing is enabled at press time.
        if(myContextMenu.isShowing()) {
            myContextMenu.hide();
        } else {
            if(isShowEnabled) {
                TimerExecutor.getInstance().setMyAction(()->{
                            myContextMenu.show(this);
                }).startWithDelayInGUIThread(100);
            }
        }
    };
    private final EventHandler<MouseEvent> mouseEntered = event ->
            ((Node) event.getSource()).setCursor(Cursor.HAND);

    /**
     * Keeps the hand cursor while the popup is open so leaving the box for the popup does not
     * reset it.
     */
    private EventHandler<MouseEvent> mouseExited = event -> {
        if(!myContextMenu.isShowing()) {
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
        }
    };

    public boolean isRoundedCorners() {
        return isRoundedCorners;
    }

    public MyComboBox setShowEnabled(boolean showEnabled) {
        isShowEnabled = showEnabled;
        return this;
    }

    /**
     * Needs build to have run, since it uses stackPane and checkMenuLabel directly; the arrow's
     * own handlers remain but it is no longer in the stack.
     */
    public void setRemoveComboBoxArrowArrow() {
        isShowEnabled = false;
        stackPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        stackPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        stackPane.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        stackPane.getChildren().remove(comboBoxArrow);
        checkMenuLabel.setAlignment(Pos.CENTER_LEFT);
    }

    public MyComboBox setWidth(int width) {
        this.width = width;
        return this;
    }

    public MyComboBox setHeight(int height) {
        this.height = height;
        return this;
    }

    public Pos getArrowPosition() {
        return arrowPosition;
    }

    public MyComboBox setArrowPosition(Pos arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    /**
     * Only recomputes the style strings; they reach the box when setNotFocusedStyle,
     * setComboBoxStyle or dropDownHided applies them.
     */
    public MyComboBox setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        setMenuStyle();
        return this;
    }

    public MyComboBox setRoundedCorners(boolean roundedCorners) {
        isRoundedCorners = roundedCorners;
        setMenuStyle();
        return this;
    }

    public void setNotFocusedStyle() {
        setStyle(NOT_FOCUSED_STYLE);
    }

    /**
     * Each call returns a new combo owned by the application's parent window.
     */
    public static MyComboBox getInstance() {
        return new MyComboBox(ClientSingleton.getInstance().getParentWindow());
    }

    public static MyComboBox getInstance(Stage owner) {
        return new MyComboBox(owner);
    }

    public void setElementId(String elementId) {
        if(myContextMenu != null) {
            myContextMenu.setElementId(elementId);
        }
    }

    public MyComboBox() {
        this(ClientSingleton.getInstance().getParentWindow());
    }

    /**
     * The popup is created first because later calls such as setBackgroundColor and addItemsList
     * forward to it.
     */
    public MyComboBox(Stage owner) {
        setAlignment(Pos.CENTER_LEFT);
        myContextMenu = MyContextMenu.getInstance(true, owner);
        myContextMenu.addIMenuActionListener(this);
        myContextMenu.removeScrollBar();
        ClientSingleton.getInstance().getStyle(Constants.TABS_SEARCH_BACKGROUND).ifPresent(this::setBackgroundColor);

    }

    /**
     * Call after the configuration setters; if setSelectedItem already created the children,
     * initComponents returns early and only size, padding and style are applied here.
     */
    public MyComboBox build() {
        setPrefWidth(width);
        setPrefHeight(height);
        setMaxHeight(height);
        setPadding(new Insets(0,5,0,0));
        initComponents();
        setMenuStyle();
        return this;
    }

    /**
     * Passes the current colour, so call it after any setBackgroundColor.
     */
    public MyComboBox setExtraBackgroundColor() {
        myContextMenu.setExtraBackgroundColor(backgroundColor);
        return this;
    }

    /**
     * Does nothing before the label exists.
     */
    public void setCheckMenuLabel(String text) {
        if(checkMenuLabel != null) {
            checkMenuLabel.setText(text);
            if(myContextMenu != null) {
                myContextMenu.setSelectedItem(text);
            }
        }
    }

    public void setComboBoxStyle() {
        setStyle(NOT_FOCUSED_STYLE);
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
     * The popup's selection changes at once, while the label updates later on the GUI thread,
     * creating the children if build has not run yet.
     */
    public void setSelectedItem(Object title) {
        if(title == null) {
            return;
        }
        myContextMenu.setSelectedItem(title);

        ClientSingleton.getInstance().runLater(() -> {
            if(checkMenuLabel == null) {
                initComponents();
                checkMenuLabel.setText(title.toString());
            } else {
                checkMenuLabel.setText(title.toString());
            }
        });

    }

    public void changeLabel(String title) {
        checkMenuLabel.setText(title);
    }
    public void addMenuItem(Object title, EventHandler eventHandler) {
        addMenuItem(title, eventHandler, null);
    }
    public void addMenuItem(Object title, IMenuActionListener IMenuActionListener) {
        addMenuItem(title, null, IMenuActionListener);
    }

    /**
     * Forwards to the popup; either the handler or the listener may be null.
     */
    public void addMenuItem(Object title, EventHandler eventHandler, IMenuActionListener IMenuActionListener) {
        myContextMenu.addMenuItem(title, eventHandler, IMenuActionListener);
    }

    /**
     * Registers this combo as the listener, so a pick updates the label through actionPerformed.
     */
    public void addItemsList(List<?> items){
        myContextMenu.addItemsList(items, this, false);
    }

    public void addItemsList(List<?> items, boolean withResize){
        myContextMenu.addItemsList(items, this, withResize);
    }

    public void addItemsList(List<?> items, IMenuActionListener iMenuActionListener, boolean withResize){
        myContextMenu.addItemsList(items, iMenuActionListener, withResize);
    }

    /**
     * Runs once, guarded by the stackPane null check. The label's preferred size tracks the stack
     * minus 20 in height and 10 in width, e.g. a 40 by 200 stack gives a 20 by 190 label.
     */
    private void initComponents() {
        if(stackPane != null) {
            return;
        }
        stackPane = new StackPane();
        checkMenuLabel = new Label();
        VBox.setVgrow(stackPane, Priority.ALWAYS);
        HBox.setHgrow(stackPane, Priority.ALWAYS);
        checkMenuLabel.setAlignment(Pos.CENTER);
        checkMenuLabel.prefHeightProperty().bind(stackPane.heightProperty().subtract(20));
        checkMenuLabel.prefWidthProperty().bind(stackPane.widthProperty().subtract(10));
        checkMenuLabel.setTextFill(Color.web("#969aae"));
        stackPane.getChildren().add(checkMenuLabel);
        StackPane.setAlignment(checkMenuLabel, Pos.CENTER);

        if(component != null) {
            stackPane.getChildren().add(component);
            StackPane.setMargin(component, new Insets(0,0,0,5));
            StackPane.setAlignment(component, Pos.CENTER_LEFT);
        }

        if(isShowEnabled) {
            stackPane.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            stackPane.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            stackPane.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);

            comboBoxArrow = getArrowHBox();
            StackPane.setMargin(comboBoxArrow, new Insets(0,5,0,0));
            stackPane.getChildren().add(comboBoxArrow);
            StackPane.setAlignment(comboBoxArrow, arrowPosition == Pos.CENTER_LEFT ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        }

        getChildren().add(stackPane);
    }

    public MyComboBox addStateLabel(Pane pane) {
        component = pane;
        return this;
    }

    public void setLabelAlignment(Pos position) {
        if(checkMenuLabel != null) {
            checkMenuLabel.setAlignment(position);
        }
    }

    public void setLabelForegroundColor(String color){
        if(checkMenuLabel != null) {
            checkMenuLabel.setTextFill(Color.web(color));
        }
    }

    public void setLabelFont(Font font) {
        if(checkMenuLabel != null) {
            checkMenuLabel.setFont(font);
        }
    }

    public MyComboBox setLabelStyle(String style) {
        if(checkMenuLabel != null) {
            checkMenuLabel.setStyle(style);
        }
        return this;
    }

    /**
     * Each margin call replaces the arrow's previous margin; without an arrow it does nothing.
     */
    public void setArrowRightMargin(int margin){
        if(imageView != null) {
            StackPane.setMargin(imageView, new Insets(0,margin,0,0));
        }
    }

    public void setArrowLeftMargin(int margin){
        if(imageView != null) {
            StackPane.setMargin(imageView, new Insets(0,0,0,margin));
        }
    }

    /**
     * Returns the arrow image with the same handlers as the stack; the source check in
     * mouseEventHandler lets only the stack's copy act on a press.
     */
    private ImageView getArrowHBox(){
        imageView = new ImageView();
        imageView.setStyle("-fx-background-color: transparent");
        ClientSingleton.getInstance().setImageToImageView(imageView,"buttons/arrow_down.png");
        imageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
        imageView.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
        imageView.addEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);

        return imageView;
    }


    /**
     * Requires the label to exist, so picks arriving before the components are created throw
     * NullPointerException.
     */
    @Override
    public void actionPerformed(Object item) {
        checkMenuLabel.setText(item.toString());
        myContextMenu.hide();
    }

    public void hide() {
        myContextMenu.hide();
    }

    /**
     * Called by the popup when it closes, restoring the unfocused look.
     */
    @Override
    public void dropDownHided() {
        setStyle(NOT_FOCUSED_STYLE);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Radius is 10 or 0; e.g. rounded with "transparent" yields "-fx-border-radius: 10 10 10 10;
     * -fx-background-radius: 10 10 10 10; -fx-background-color:transparent;".
     */
    private void setMenuStyle() {
        int radius = isRoundedCorners ? 10 : 0;
        String border = "-fx-border-radius: "     + radius + " " + radius + " " + radius + " " + radius + ";" +
                " -fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ";
        NOT_FOCUSED_STYLE = border + "-fx-background-color:" + backgroundColor + ";";
        FOCUSED_STYLE = border + "-fx-background-insets: 0 0 0 0;-fx-background-color:" + backgroundColor +
                ";-fx-effect: dropshadow(three-pass-box, #656a7c, 4, 0, 0, 0);";
    }

    /**
     * The press and exit handlers are nulled after removal, so no further handlers can be attached
     * with them afterwards.
     */
    @Override
    public void onRelease() {
        if(myContextMenu != null) {
            myContextMenu.onRelease();
        }
        if(stackPane != null) {
            stackPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            stackPane.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            stackPane.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        }
        if(imageView != null) {
            imageView.removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            imageView.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseEntered);
            imageView.removeEventHandler(MouseEvent.MOUSE_EXITED, mouseExited);
        }
        mouseEventHandler = null;
        mouseExited = null;
    }

    /**
     * Sets the popup's width, separate from setWidth, which sizes this control at build.
     */
    public void setPopUpWidth(int width) {
        if(myContextMenu != null) {
            myContextMenu.setWidth(width);
        }
    }

    /**
     * Empties the popup's items without touching the label text.
     */
    public void clearePopUp() {
        if(myContextMenu != null) {
            myContextMenu.clear();
        }
    }
}
