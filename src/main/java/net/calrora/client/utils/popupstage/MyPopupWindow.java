/*
 * Wraps a transparent, undecorated JavaFX Stage around a caller-supplied Pane to show popups and
 * notifications. The pane's max width and max height decide the stage size, which is usually the
 * pane size plus 10 pixels, and constructor listeners pull the stage back to that size whenever it
 * changes. Positioning methods centre the stage on screen, anchor it below or above a node, or
 * slide it in from the screen edge. On Windows the slide-in and slide-out use 100 ms Timeline
 * animations; on other systems the stage is placed directly. hide() takes the popup off
 * ClientSingleton's opened-popups list, and release() hands the pane's first child to
 * releaseViewResources, so content is freed only when the caller asks for it.
 */
package net.calrora.client.utils.popupstage;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;

public class MyPopupWindow {
    private final Stage stage;
    private final Pane rootPane;
    /**
     * Distance from the mouse press point to the stage's top-left corner, written on press and
     * read on each drag by initMotionListeners.
     */
    private double xOffset;
    private double yOffset;
    /**
     * Set by showAutoPosition and relocateStage when the popup had to be placed above its anchor
     * node because it would not fit below.
     */
    private boolean isUpStyle;
    /**
     * Fixed at false, so the focus listener added in the constructor does not hide the popup when
     * it loses focus.
     */
    private final boolean hideWhenLostFocus = false;

    public boolean isUpStyle() {
        return isUpStyle;
    }

    public boolean isHideWhenLostFocus() {
        return hideWhenLostFocus;
    }

    public boolean isShowing()
    {
        return stage.isShowing();
    }

    /**
     * The Scene starts at 0x0 and takes its real size later from the pane's max width and height;
     * minWidth(-1) and minHeight(-1) ask the pane for its minimum with no size constraint. The
     * constructor already sets WINDOW_MODAL, so the modality setters below replace that value and,
     * as with any JavaFX Stage, must be called before the stage is first shown.
     */
    private MyPopupWindow(Pane pane, Window owner, boolean isTransparent) {
        this.rootPane = pane;
        this.stage = new javafx.stage.Stage();
        stage.setTitle("");
        stage.initStyle(StageStyle.TRANSPARENT);

        Scene scene = new Scene(rootPane, 0, 0);
        scene.setFill(Color.TRANSPARENT);

        stage.setScene(scene);

        stage.setMinWidth(rootPane.minWidth(-1));
        stage.setMinHeight(rootPane.minHeight(-1));

        if( owner != null) {
            ClientSingleton.getInstance().initImageAndTitle(stage);
            stage.initOwner(owner);
        }

        stage.initModality(Modality.WINDOW_MODAL);

        // Any width change sets the stage back to the pane's max width plus 10, so a pane with max
        // width 300 keeps the stage at 310. Setting the same value again inside the listener
        // produces no further change event, so this does not loop.
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {
            stage.setMaxWidth(rootPane.getMaxWidth() + 10);
            stage.setWidth(rootPane.getMaxWidth() + 10);
        });

        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            stage.setMinHeight(rootPane.getMaxHeight() + 10);
            stage.setMaxHeight(rootPane.getMaxHeight() + 10);
            stage.setHeight(rootPane.getMaxHeight() + 10);
        });

        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && isHideWhenLostFocus()) {
                hide();
            }
        });

        if (!isTransparent) {
            Theme.getInstance().applyTo(Constants.POPUP_WINDOWS_BACKGROUND, rootPane);
        }

        // Styles are applied and focus requested only once the stage is visible, since a window
        // that is not showing cannot take focus.
        stage.setOnShown(event -> {
            rootPane.applyCss();
            rootPane.requestFocus();
            stage.requestFocus();
        });
    }

    public Stage getStage()
    {
        return stage;
    }

    public MyPopupWindow setApplicationModality()
    {
        stage.initModality(Modality.APPLICATION_MODAL);
        return this;
    }

    public MyPopupWindow setWindowModality()
    {
        stage.initModality(Modality.WINDOW_MODAL);
        return this;
    }

    public MyPopupWindow setNoneModality()
    {
        stage.initModality(Modality.NONE);
        return this;
    }

    public void setStageY(double y)
    {
        stage.setY(y);
    }

    /**
     * Keeps the stage 10 pixels larger than the pane, the same margin the resize listeners
     * enforce: a height of 200 gives a stage height of 210.
     */
    public MyPopupWindow setMaxHeight(double height)
    {
        rootPane.setMaxHeight(height);
        stage.setMaxHeight(height + 10);
        stage.setMinHeight(height + 10);
        stage.setHeight(height + 10);
        return this;
    }

    public MyPopupWindow setMaxWidth(double width)
    {
        rootPane.setMaxWidth(width);
        stage.setMaxWidth(width + 10);
        stage.setWidth(width + 10);
        return this;
    }

    private void setBackground() {
        String style = "-fx-border-radius: 13 13 13 13;" +
                       "-fx-background-radius: 13 13 13 13;" +
                       "-fx-background-insets: 4 4 4 4;" +
                       "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 8, 0, 0, 8)";
        rootPane.setStyle(style);
    }

    public static MyPopupWindow getNewInstance(Pane pane) {
        // The owner is the window holding the scene of ClientSingleton's parent window, so the
        // popup is modal to the main client window.
        return new MyPopupWindow(pane, ClientSingleton.getInstance().getParentWindow().getScene().getWindow(), false);
    }

    public static MyPopupWindow getNewInstance(Pane pane, Window owner) {
        return new MyPopupWindow(pane, owner, false);
    }

    public static MyPopupWindow getNewInstance(Pane pane, Window owner, boolean isTransparent) {
        return new MyPopupWindow(pane, owner, isTransparent);
    }

    public void showAndWait()
    {
        stage.setWidth(rootPane.getMaxWidth());
        stage.setHeight(rootPane.getMaxHeight());
        ClientSingleton.getInstance().toCenterInScreen(stage);
        stage.showAndWait();
    }

    public void showInCenter()
    {
        stage.setWidth(rootPane.getMaxWidth());
        stage.setHeight(rootPane.getMaxHeight());

        ClientSingleton.toLog(getClass().getSimpleName(), "showInCenter " + rootPane.getMaxWidth() + "x" + rootPane.getMaxHeight());

        ClientSingleton.getInstance().toCenterInScreen(stage);
        stage.show();
    }

    public MyPopupWindow setAlwaysOnTop( boolean mode)
    {
        stage.setAlwaysOnTop(mode);
        return this;
    }

    /**
     * The target is near the top-right corner: x is the current screen's right edge minus
     * paneWidth minus 10, so a screen ending at 1920 and a paneWidth of 300 give 1610, and y is
     * always 10. With more than one screen the stage slides down from the screen's top over 100
     * ms; with one screen it slides left from the right edge.
     */
    public void showFromRight( double  paneWidth)
    {
        stage.show();

        stage.setAlwaysOnTop(true);

        stage.setWidth(rootPane.getMaxWidth());
        stage.setHeight(rootPane.getMaxHeight());

        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

        double toX = screenBounds.getMaxX() - paneWidth - 10;
        double toY = 10;

        if( Screen.getScreens().size() > 1 ) {

            DoubleProperty moveY = new SimpleDoubleProperty(screenBounds.getMinY());

            Timeline timelineY = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY, toY)));

            moveY.addListener((observable, oldValue, newValue)    ->
                    stage.setY(newValue.doubleValue()));

            stage.setX(toX);
            timelineY.play();
        }
        else {

            DoubleProperty moveX = new SimpleDoubleProperty(screenBounds.getMaxX());

            Timeline timelineX = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX, toX)));
            moveX.addListener((observable, oldValue, newValue) ->
                    stage.setX(newValue.doubleValue()));

            stage.setY(toY);
            timelineX.play();
        }
    }

    public void showAtPosition(double height, boolean isAlwaysOnTop)
    {
        showAtPosition(height, isAlwaysOnTop, true);
    }

    /**
     * Places the popup in the bottom-right corner of the current screen. x is the right edge minus
     * the pane's max width minus 10, and y is the bottom minus height minus a padding of 0 on
     * macOS or 20 elsewhere. On a 1920x1080 Windows screen with a pane width of 350 and a height
     * of 200, that gives x 1560 and y 860.
     */
    public void showAtPosition(double height, boolean isAlwaysOnTop, boolean isShow)
    {
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

        ClientSingleton.toLog(getClass().getSimpleName(), "showAtPosition=" + screenBounds);

        double toX = screenBounds.getMaxX() - rootPane.getMaxWidth() - 10;
        double fromX = screenBounds.getMaxX();

        int screenPadding;

        if( ClientUtil.getOS() == ClientUtil.OS.MAC)
            screenPadding = 0;
        else
            screenPadding = 20;

        double toY = screenBounds.getMaxY() - height - screenPadding;

        stage.setAlwaysOnTop(isAlwaysOnTop);

        stage.setMaxWidth(rootPane.getMaxWidth());
        stage.setWidth(rootPane.getMaxWidth());
        stage.setHeight(rootPane.getMaxHeight());

        // A target closer than 30 pixels to the screen origin means the popup did not fit, so the
        // position is recalculated from the screen width or height and the stage's own size.
        if( toX < 30 ) {
            toX = screenBounds.getWidth() - stage.getWidth() - 10;
            ClientSingleton.toLog(getClass().getSimpleName(), "Screen new toX " + toX);
        }

        if( toY < 30 ) {
            toY = screenBounds.getHeight() - stage.getHeight() - screenPadding;
            ClientSingleton.toLog(getClass().getSimpleName(), "Screen new toY " + toY);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "Screen bounds toX " + toX + " toY " + toY + " stage.isShowing()=" + stage.isShowing());

        // Only Windows gets the slide-in animation, and there the stage is always shown, whatever
        // isShow says; on other systems the stage is placed directly and shown only when isShow is
        // true.
        if( ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            stage.show();

            if (Screen.getScreens().size() > 1) {
                DoubleProperty moveY = new SimpleDoubleProperty(screenBounds.getMaxY());
                Timeline timelineY = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY,
                        toY)));
                moveY.addListener((observable, oldValue, newValue) ->
                        stage.setY(newValue.doubleValue()));

                stage.setX(toX);
                timelineY.play();
            } else {
                DoubleProperty moveX = new SimpleDoubleProperty(fromX);
                Timeline timelineX = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX,
                        toX)));
                moveX.addListener((observable, oldValue, newValue) ->
                        stage.setX(newValue.doubleValue()));

                stage.setY(toY);
                timelineX.play();
            }
        }
        else {
            stage.setX(toX);
            stage.setY(toY);

            if( isShow)
                stage.show();
        }
    }

    public void printPosition()
    {
        ClientSingleton.toLog(getClass().getSimpleName(), "Screen stage.isShowing() " + stage.isShowing() + " stage.isAlwaysOnTop()=" + stage.isAlwaysOnTop());
        ClientSingleton.toLog(getClass().getSimpleName(),"Screen bounds " + ClientSingleton.getInstance().getCurrentScreenBounds());
        ClientSingleton.toLog(getClass().getSimpleName(), "Notification stage position x: " + stage.getX() + " y: " + stage.getY() + " size " + stage.getWidth() + "x" + stage.getHeight());
    }

    public void hideToRight(boolean withRelease)
    {
        hideToRight(withRelease, true);
    }

    public void hideToRight(boolean withRelease, boolean isWithHide)
    {
        // The slide-out runs later through ClientSingleton's runLater instead of directly inside
        // the caller's code.
        ClientSingleton.getInstance().runLater(  () -> onHideToRight(withRelease, isWithHide));
    }

    private void onHideToRight(boolean withRelease, boolean isWithHide)
    {
        // On Windows the stage slides back toward the bottom edge when several screens are present
        // and toward the right edge otherwise, taking 100 ms. It hides once it is within 5 pixels
        // of that edge if isWithHide is set, and releases its content when the animation finishes
        // if withRelease is set. Other systems hide and release at once.
        stage.setAlwaysOnTop(false);

        if( ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {

            Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

            if (Screen.getScreens().size() > 1) {
                DoubleProperty moveY = new SimpleDoubleProperty(stage.getY());
                Timeline timelineY = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY,
                        screenBounds.getMaxY())));

                moveY.addListener((observable, oldValue, newValue) -> {
                    stage.setY(newValue.doubleValue());

                    if (stage.getY() > screenBounds.getMaxY() - 5 && isWithHide) {
                        hide();
                    }
                });

                timelineY.setOnFinished(actionEvent -> {
                    if (withRelease)
                        release();
                });

                timelineY.play();
            } else {
                DoubleProperty moveX = new SimpleDoubleProperty(stage.getX());
                Timeline timelineX = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveX,
                        screenBounds.getMaxX())));

                moveX.addListener((observable, oldValue, newValue) -> {
                    stage.setX(newValue.doubleValue());

                    // The horizontal hide threshold is measured against the screen width, while
                    // the animation target is the screen's maxX.
                    if (stage.getX() > screenBounds.getWidth() - 5 && isWithHide) {
                        hide();
                    }
                });

                timelineX.setOnFinished(actionEvent -> {
                    if (withRelease)
                        release();
                });

                timelineX.play();
            }
        }
        else {
            if( isWithHide)
                hide();

            if( withRelease)
                release();
        }
    }

    /**
     * Only the first child is removed and cast to Pane, so a first child of another type throws
     * ClassCastException. Each call frees one child, and an empty pane makes this a no-op.
     */
    public void release()
    {
        if( !rootPane.getChildren().isEmpty()) {
            Pane pane = (Pane) rootPane.getChildren().remove(0);
            ClientSingleton.getInstance().releaseViewResources(pane);
        }
    }

    /**
     * Drag-to-move: a press at screen x 130 on a stage at x 100 stores an offset of -30, and a
     * drag to screen x 200 then moves the stage to 170, so the grabbed point stays under the
     * cursor.
     */
    public MyPopupWindow initMotionListeners(Node node) {
        node.setOnMousePressed(event -> {
            node.setCursor(Cursor.MOVE);
            xOffset = stage.getX() - event.getScreenX();
            yOffset = stage.getY() - event.getScreenY();
        });

        node.setOnMouseReleased(event -> node.setCursor(Cursor.DEFAULT));

        node.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() + xOffset);
            stage.setY(event.getScreenY() + yOffset);
        });

        return this;
    }

    public Pane getContent()
    {
        return rootPane;
    }

    public void hide()
    {
        // The popup leaves the opened-popups list at once, but the stage is hidden and its
        // always-on-top flag cleared only in the later runLater task.
        ClientSingleton.getInstance().removeFromOpenedPopupsList(this);
        ClientSingleton.getInstance().runLater( () -> {
            stage.hide();
            stage.setAlwaysOnTop(false);
        });
    }

    public void show()
    {
        if( !isShowing())
            show(null, true);
    }

    /**
     * With no anchor node the stage is centred on screen. With isListDown the popup opens below
     * the node, 10 pixels in from its left edge. Otherwise it opens above the node, with its right
     * edge 5 pixels inside the node's right edge and its bottom 10 pixels above the node's top.
     */
    public void show(Node pane, boolean isListDown)
    {
        if( pane == null) {
            stage.setWidth(rootPane.getMaxWidth());
            stage.setHeight(rootPane.getMaxHeight());
            ClientSingleton.getInstance().toCenterInScreen(stage);
        }
        else {
            Bounds boundsInScene = pane.localToScreen(pane.getBoundsInLocal());

            double x;
            double y;

            if( isListDown) {
                x = boundsInScene.getMinX() + 10;
                y = boundsInScene.getMinY() + pane.getLayoutBounds().getHeight();
            }
            else {
                x = (boundsInScene.getMinX() + boundsInScene.getWidth()) - rootPane.getMaxWidth() - 5;
                y = boundsInScene.getMinY() - rootPane.getMaxHeight() - 10;
            }

            stage.setMaxWidth(rootPane.getMaxWidth());
            stage.setWidth(rootPane.getMaxWidth());
            stage.setHeight(rootPane.getMaxHeight());
            stage.setX(x);
            stage.setY(y);

            ClientSingleton.toLog(getClass().getSimpleName(), "show boundsInScene=" + boundsInScene);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "show window x=" + stage.getX() + " y=" +
                stage.getY() + " size=" + stage.getWidth() + "x" + stage.getHeight());

        // showAndWait blocks until the stage closes. JavaFX throws IllegalStateException if it is
        // called off the FX thread or during animation or layout processing; any exception here
        // ends in hide() instead of reaching the caller.
        try {
            stage.showAndWait();
        } catch (Exception ex) {
            try {
                hide();
            } catch (Exception ex1) {
                //Empty
            }
        }
    }

    public void showAutoPosition(Node node)
    {
        showAutoPosition(node, true);
    }

    /**
     * width and height are the screen's width and height minus its minX and minY, and they serve
     * as the limits the popup must fit inside. The popup goes below the node, 4 pixels under it,
     * unless the node's bottom plus the stage height (pane max height plus 10) goes past that
     * limit; in that case it goes above the node, clamped to 10 pixels below the screen top.
     */
    public void showAutoPosition(Node node, boolean isWait)
    {
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

        double width = (screenBounds.getWidth() - screenBounds.getMinX());
        double height = (screenBounds.getHeight() - screenBounds.getMinY());

        Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());

        double y = boundsInScreen.getMinY() + (boundsInScreen.getHeight()) + 4;
        double x = boundsInScreen.getMinX();

        double maxHeight = rootPane.getMaxHeight() + 10;
        double maxWidth = rootPane.getMaxWidth() + 10;

        isUpStyle = ((boundsInScreen.getMinY() + boundsInScreen.getHeight()) + maxHeight) > height;

        // This checks whether the popup, left-aligned with the node, would cross the right limit;
        // if so it is centred on the node. Example: a node at x 1700 with width 100 and a popup
        // width of 310 on a 1920 limit gives 1800 plus 210, which is 2010, so x becomes 1700 plus
        // (100 minus 310) divided by 2, which is 1595.
        boolean isLeftStyle =
                boundsInScreen.getMinX() + boundsInScreen.getWidth() +
                        ((maxWidth > boundsInScreen.getWidth()) ?
                                maxWidth - boundsInScreen.getWidth() : 0)  > width;

        if (isUpStyle) {
            y = boundsInScreen.getMinY() - maxHeight;

            if( y <screenBounds.getMinY())
                y = screenBounds.getMinY() + 10;

            if (isLeftStyle)
                x = boundsInScreen.getMinX() + ((boundsInScreen.getWidth() - maxWidth)/2);
        }
        else {
            if (isLeftStyle)
                x = boundsInScreen.getMinX() + ((boundsInScreen.getWidth() - maxWidth)/2);
        }

        stage.setMaxWidth(rootPane.getMaxWidth());
        stage.setWidth(rootPane.getMaxWidth());
        stage.setHeight(rootPane.getMaxHeight());

        stage.setX(x);
        stage.setY(y);

        // A stage that is already showing is only moved and resized, never shown a second time.
        if( !stage.isShowing()) {
            if( isWait)
                stage.showAndWait();
            else
                stage.show();
        }
    }

    public void goToYLocation( int height)
    {
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

        // Slides the stage over 100 ms from its current y to the screen height minus height: on a
        // 1080-high screen a height of 200 ends at 880.
        double toY = screenBounds.getHeight() - height;

        DoubleProperty moveY = new SimpleDoubleProperty(stage.getY());

        Timeline timelineX = new Timeline(new KeyFrame(Duration.millis(100), new KeyValue(moveY,
                toY)));

        moveY.addListener((observable, oldValue, newValue) ->
                stage.setY(newValue.doubleValue()));

        timelineX.play();
    }

    /**
     * Makes the same above-or-below and left-shift decision as showAutoPosition, with two
     * differences. The vertical size comes from paneHeight plus 10 instead of the pane's max
     * height. A left shift aligns the popup's right edge with the node's right edge instead of
     * centring it: a node at 1700 with width 100 and a popup width of 310 gives x 1490. The stage
     * is only moved, never resized or shown.
     */
    public void relocateStage(Pane node, int paneHeight)
    {
        Rectangle2D screenBounds = ClientSingleton.getInstance().getCurrentScreenBounds();

        double width = (screenBounds.getWidth() - screenBounds.getMinX());
        double height = (screenBounds.getHeight() - screenBounds.getMinY());

        Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());

        double y = boundsInScreen.getMinY() + (boundsInScreen.getHeight()) + 4;
        double x = boundsInScreen.getMinX();

        paneHeight = paneHeight + 10;
        double maxWidth = rootPane.getMaxWidth() + 10;

        isUpStyle = ((boundsInScreen.getMinY() + boundsInScreen.getHeight()) + paneHeight) > height;

        boolean isLeftStyle =
                boundsInScreen.getMinX() + boundsInScreen.getWidth() +
                        ((maxWidth > boundsInScreen.getWidth()) ?
                                maxWidth - boundsInScreen.getWidth() : 0) > width;

        if (isUpStyle) {
            y = boundsInScreen.getMinY() - paneHeight;

            if( y < screenBounds.getMinY())
                y = screenBounds.getMinY() + 10;

            if (isLeftStyle)
                x = boundsInScreen.getMinX() + boundsInScreen.getWidth() - maxWidth;
        }
        else {
            if (isLeftStyle)
                x = boundsInScreen.getMinX() + boundsInScreen.getWidth() - maxWidth;
        }

        stage.setX(x);
        stage.setY(y);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " isShowing=" + isShowing();
    }
}
