/*
 * A JavaFX alert panel with a header holding an emblem and a title, a center text pane holding a
 * MyTextArea, and a footer of buttons, shown through a MyPopupWindow created in the constructor.
 * Callers set content with setMessage, buildDialog or setContentPane, add buttons, then show it.
 * The buttons made by buildDialog set the shared result flag and hide the popup, and showAndWait
 * returns that flag. setAutoClose affects only buttons added after it. Setting text clears the
 * footer, so buttons must be added after the text.
 */
package net.calrora.client.utils.viewers;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

public class MyAlert extends BorderPane {
    private final MyPopupWindow myPopupWindow;
    /**
     * The title is read once, at construction.
     */
    private final String title = ClientSingleton.getInstance().getPackageName();

    private final int HEADER_HEIGHT = 40;
    private final int PANE_WIDTH = 300;
    private final HBox footer;
    private final VBox textPane;
    /**
     * The constructor uses this as both the minimum and maximum height, fixing the alert at 200.
     */
    private final int MAX_HEIGHT = 200;
    private final HBox header;
    private MyTextArea myTextArea;
    /**
     * Only buildDialog's buttons write this, and it is never reset. A reused alert therefore
     * returns the previous answer if it is closed another way.
     */
    private final AtomicBoolean result = new AtomicBoolean(false);
    private boolean isAutoClose = false;

    /**
     * Only this constructor makes the popup modal; the owner constructor leaves modality
     * unchanged.
     */
    public MyAlert() {
        this(ClientSingleton.getInstance().getParentWindow());
        myPopupWindow.setWindowModality();
    }

    public MyAlert(Window owner) {
        footer = getFooter();
        textPane = new VBox();
        myPopupWindow = MyPopupWindow.getNewInstance(this, owner);
        textPane.setPadding(new Insets(10, 10, 10, 10));
        VBox.setVgrow(textPane, Priority.ALWAYS);
        header = getHeader();
        textPane.prefWidthProperty().bind(widthProperty());
        header.prefWidthProperty().bind(widthProperty());
        footer.prefWidthProperty().bind(widthProperty());
        footer.maxWidthProperty().bind(maxWidthProperty());
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(10, 0, 20, 10));
        header.setPadding(new Insets(10, 0, 10, 0));
        setMaxWidth(PANE_WIDTH + 10);
        setPrefWidth(PANE_WIDTH + 10);
        setMaxHeight(MAX_HEIGHT);
        setMinHeight(MAX_HEIGHT);
    }

    public MyAlert setAlwaysOnTop(boolean mode) {
        myPopupWindow.setAlwaysOnTop(mode);
        return this;
    }

    public MyAlert moveToFront() {
        myPopupWindow.getStage().toFront();
        return this;
    }

    public void show() {
        myPopupWindow.show();
    }

    /**
     * Blocks until the popup is hidden.
     */
    public boolean showAndWait() {
        myPopupWindow.showAndWait();
        return result.get();
    }

    private HBox getFooter() {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }

    private HBox getHeader() {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER_LEFT);
        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(HEADER_HEIGHT);
        hbAvatarBox.prefHeight(HEADER_HEIGHT);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar,"notify_emblem.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        hBox.getChildren().add(hbAvatarBox);
        Label lbContactTitle = new Label(title);
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, lbContactTitle);
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        // Binds the label to the alert's own preferred height, not to the header's.
        lbContactTitle.prefHeightProperty().bind(prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);
        return hBox;
    }

    private void addButton(String buttonTitle, EventHandler<MouseEvent> event) {
        addButton(buttonTitle, event, false);
    }

    public MyAlert addButton(String buttonTitle, EventHandler<MouseEvent> event, boolean isPositive) {
        // The button is 40 − 10 = 30 high. Its width is the text's default-font width plus 20, so
        // text 48 wide gives 68, capped at 300/2 − 5 = 145.
        MyLabelButton myLabelButton = new MyLabelButton(buttonTitle, HEADER_HEIGHT - 10);
        double width = new Text(buttonTitle).getLayoutBounds().getWidth();
        myLabelButton.setButtonWidth((int) width + 20);
        myLabelButton.setMaxWidth(PANE_WIDTH / 2 - 5);
        HBox.setHgrow(myLabelButton, Priority.ALWAYS);
        myLabelButton.addMouseEventHandler(event);
        // The added handler calls close(), which both hides and releases the popup.
        if (isAutoClose) {
            myLabelButton.addMouseEventHandler(mouseEvent -> close());
        }
        // A positive button goes first with a 50 left margin; all others are appended in call
        // order.
        if (isPositive) {
            HBox.setMargin(myLabelButton, new Insets(0.0, 5.0, 0.0, 50.0));
            footer.getChildren().add(0, myLabelButton);
        } else {
            HBox.setMargin(myLabelButton, new Insets(0.0, 5.0, 0.0, 5.0));
            footer.getChildren().add(myLabelButton);
        }
        return this;
    }

    public void buildDialog(String text, String buttonTitle) {
        // A null cancel title falls back to the localized "cancel" string.
        buildDialog(text, null, buttonTitle);
    }

    /**
     * Builds the text area itself, as setMessage does, so it needs no setMessage before it.
     */
    public void buildDialog(String text, String cancelButton, String buttonTitle) {
        setTextAndPositionOnScreen(text);
        footer.getChildren().clear();
        // With a null buttonTitle only the cancel button is shown. Otherwise both are appended,
        // confirm before cancel.
        if (buttonTitle != null) {
            addButton(buttonTitle, event -> {
                result.set(true);
                myPopupWindow.hide();
            });
        }
        addButton(cancelButton == null ? ClientSingleton.getInstance().getString("cancel") : cancelButton, event -> {
                    result.set(false);
                    myPopupWindow.hide();
                }
        );
        setCoordinates(text);
        ClientSingleton.toLog(getClass().getSimpleName(), "result = " + result);
    }

    /**
     * Leaves a dialog with text and no buttons; it does not open the popup.
     */
    public void buildDialogAndShow(String message) {
        setTextAndPositionOnScreen(message);
        footer.getChildren().clear();
        setCoordinates(message);
        ClientSingleton.toLog(getClass().getSimpleName(), "result = " + result);
    }

    // resizes the text pane to fit the message, shortly after in the GUI thread
    private void setCoordinates(String message){
        TimerExecutor.getInstance().setMyAction(()->{
            // Runs 30 ms later on the GUI thread and pins min, pref and max to one height. For
            // content height 60 that height is 60 + 40 = 100.
            int textHeight = ClientSingleton.getInstance().getContentHeight(PANE_WIDTH, message) + HEADER_HEIGHT;
            textPane.setMinHeight(textHeight);
            textPane.setPrefHeight(textHeight);
            textPane.setMaxHeight(textHeight);
            textPane.setManaged(true);
            textPane.layout();
        }).startWithDelayInGUIThread(30);
    }

    public void hide() {
        myPopupWindow.hide();
    }

    public void release() {
        myPopupWindow.release();
    }

    /**
     * Hides before releasing.
     */
    public void close() {
        myPopupWindow.hide();
        myPopupWindow.release();
    }

    public MyAlert setMessage(String text) {
        // Deferred through runLater, so the text appears after this returns. No delayed resize
        // follows, unlike in buildDialog.
        ClientSingleton.getInstance().runLater(() -> setTextAndPositionOnScreen(text));
        return this;
    }

    /**
     * Replaces all center content, including panes from setContentPane, and removes all buttons.
     */
    private void setTextAndPositionOnScreen(String text) {
        footer.getChildren().clear();
        myTextArea = new MyTextArea(text, textPane);
        myTextArea.setAlertBackground();
        myTextArea.prefWidthProperty().bind(textPane.widthProperty());
        textPane.getChildren().clear();
        textPane.setAlignment(Pos.CENTER);
        textPane.getChildren().add(myTextArea);
        int textHeight = ClientSingleton.getInstance().getContentHeight(PANE_WIDTH, text) + HEADER_HEIGHT;
        myTextArea.setMinHeight(textHeight);
        // Here only the preferred height is set and the pane may still grow, unlike
        // setCoordinates.
        textPane.setMinHeight(0);
        textPane.setPrefHeight(textHeight);
        textPane.setMaxHeight(Double.MAX_VALUE);
        textPane.setStyle("-fx--background-color:red");
        myTextArea.setStyle("-fx--background-color:blue");
        setTop(header);
        setCenter(textPane);
        setBottom(footer);
    }

    public MyAlert setContentPane(Pane pane){
        // Appends after existing center content without clearing it.
        textPane.getChildren().add(pane);
        setTop(header);
        setCenter(textPane);
        setBottom(footer);
        return this;
    }

    public MyAlert setAutoClose(boolean autoClose) {
        isAutoClose = autoClose;
        return this;
    }

    public MyAlert addPositiveButton(String title, EventHandler<MouseEvent> eventHandler){
        // Like addNegativeButton, this appends a button without positive placement.
        addButton(title, eventHandler);
        return this;
    }

    public MyAlert addNegativeButton(String title, EventHandler<MouseEvent> eventHandler){
        addButton(title, eventHandler);
        return this;
    }

    public void buildDialogAndShow() {
        // Blocks until hidden and ignores the result.
        myPopupWindow.showAndWait();
    }

    public void showInCenter() {
        // Deferred to the GUI thread, so it returns before the popup appears.
        ClientSingleton.getInstance().runLater(myPopupWindow::showInCenter);
    }
}
