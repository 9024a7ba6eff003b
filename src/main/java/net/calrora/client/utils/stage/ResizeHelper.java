/*
 * Moves and resizes the window by hand. Scene-level mouse filters detect a press in the edge band
 * and resize from the bounds captured at that press, while handlers on one chosen pane move the
 * window. Two full-screen flags each save the prior bounds so a toggle can return to them. The
 * view mode sets the stage's min and max width, which the resize math clamps against.
 * getCurrentScreen, chosen by largest overlap, feeds every fit and centering step.
 */
package net.calrora.client.utils.stage;

import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;

/**
 * Moves and resizes the undecorated main window: its edges resize it, a drag pane moves it and a
 * double click there toggles full screen. It also keeps the view mode (0 with chat, 1 without),
 * which fixes the window width in mode 1.
 */
public class ResizeHelper {
    private static final String TAG = "ResizeHelper";

    // width of the band along the window edges where a press starts resizing
    private static final int BORDER = 5;
    /**
     * Window width in mode 1; there both min and max width are pinned to it.
     */
    private static final double COMPACT_WIDTH = Constants.TABS_PANE_WIDTH + Constants.TABS_MENU_PANE_WIDTH;

    private final Stage stage;

    private int currentViewMode = Constants.VIEW_MODE_WITH_CHAT;
    /**
     * Width to restore when leaving mode 1; it is only updated from a width larger than
     * COMPACT_WIDTH.
     */
    private double lastWideWidth = Constants.WINDOW_WIDTH;

    private boolean isFullScreen = false;
    private boolean isFullVideoScreen = false;
    // window bounds before full screen and before full video screen
    private Rectangle2D lastBounds;
    private Rectangle2D lastVideoBounds;

    /**
     * Cursor picked by the last move, read by press and drag to know which edges follow the
     * pointer; DEFAULT means a press starts no resize.
     */
    private Cursor resizeCursor = Cursor.DEFAULT;
    private boolean isResizing = false;
    private double startScreenX, startScreenY;
    /**
     * Pointer position and bounds at the press; each drag step works from these, so the result
     * depends only on the total travel since the press.
     */
    private Rectangle2D startBounds;

    private double dragOffsetX, dragOffsetY;
    private boolean isDragging = false;

    /**
     * Kept as fields so removeResizeListener removes the same handler instances that
     * addResizeListener added.
     */
    private final EventHandler<MouseEvent> movedFilter = this::onMouseMoved;
    private final EventHandler<MouseEvent> pressedFilter = this::onMousePressed;
    private final EventHandler<MouseEvent> draggedFilter = this::onMouseDragged;
    /**
     * The release is consumed only when it ends a resize, so nodes below never receive it.
     */
    private final EventHandler<MouseEvent> releasedFilter = event -> {
        if (isResizing) {
            isResizing = false;
            event.consume();
        }
    };

    public ResizeHelper(Stage stage) {
        this.stage = stage;
        if (stage.getScene() != null) addResizeListener(stage.getScene());
        // The login and the main view come with their own scenes.
        stage.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (oldScene != null) removeResizeListener(oldScene);
            if (newScene != null) addResizeListener(newScene);
        });
    }

    private void addResizeListener(Scene scene) {
        // Filters run before the scene's nodes see the event, so a press in the edge band is taken
        // even over a control.
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, movedFilter);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedFilter);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, draggedFilter);
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, releasedFilter);
    }

    private void removeResizeListener(Scene scene) {
        scene.removeEventFilter(MouseEvent.MOUSE_MOVED, movedFilter);
        scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, pressedFilter);
        scene.removeEventFilter(MouseEvent.MOUSE_DRAGGED, draggedFilter);
        scene.removeEventFilter(MouseEvent.MOUSE_RELEASED, releasedFilter);
    }

    private void onMouseMoved(MouseEvent event) {
        Scene scene = stage.getScene();
        if (scene == null) return;
        // No resize cursor while the window fills its screen or the stage is not resizable;
        // setCursor runs only when the cursor actually changes.
        Cursor cursor = isFullScreen() || !stage.isResizable() ? Cursor.DEFAULT : getEdgeCursor(event.getSceneX(), event.getSceneY(), scene);
        if (cursor != resizeCursor) {
            resizeCursor = cursor;
            scene.setCursor(cursor);
        }
    }

    private Cursor getEdgeCursor(double x, double y, Scene scene) {
        // The band lies BORDER pixels inside each edge in scene coordinates; with a scene 800
        // wide, any x above 795 counts as the right edge.
        boolean isLeft = x < BORDER;
        boolean isRight = x > scene.getWidth() - BORDER;
        boolean isTop = y < BORDER;
        boolean isBottom = y > scene.getHeight() - BORDER;
        // In mode 1 the width is fixed, so only the top and bottom edges resize.
        if (currentViewMode == Constants.VIEW_MODE_WITHOUT_CHAT) {
            return isTop ? Cursor.N_RESIZE : isBottom ? Cursor.S_RESIZE : Cursor.DEFAULT;
        }
        // Corners are tested before single edges, so a point inside two bands resizes diagonally.
        if (isTop && isLeft) return Cursor.NW_RESIZE;
        if (isTop && isRight) return Cursor.NE_RESIZE;
        if (isBottom && isLeft) return Cursor.SW_RESIZE;
        if (isBottom && isRight) return Cursor.SE_RESIZE;
        if (isTop) return Cursor.N_RESIZE;
        if (isBottom) return Cursor.S_RESIZE;
        if (isLeft) return Cursor.W_RESIZE;
        if (isRight) return Cursor.E_RESIZE;
        return Cursor.DEFAULT;
    }

    private void onMousePressed(MouseEvent event) {
        // Only the primary button inside the edge band starts a resize; consuming the press keeps
        // the drag pane from also starting a move.
        if (resizeCursor == Cursor.DEFAULT || event.getButton() != MouseButton.PRIMARY) return;
        isResizing = true;
        startScreenX = event.getScreenX();
        startScreenY = event.getScreenY();
        startBounds = getStageBounds();
        event.consume();
    }

    private void onMouseDragged(MouseEvent event) {
        if (!isResizing) return;
        event.consume();
        double dx = event.getScreenX() - startScreenX;
        double dy = event.getScreenY() - startScreenY;
        double x = startBounds.getMinX();
        double y = startBounds.getMinY();
        double width = startBounds.getWidth();
        double height = startBounds.getHeight();

        // East edges grow with dx. West edges keep the right edge fixed: start x 100, width 800
        // and dx 50 give width 750 at x 150, and with a min width of 780 the width stays 780 at x
        // 120.
        if (resizeCursor == Cursor.E_RESIZE || resizeCursor == Cursor.NE_RESIZE || resizeCursor == Cursor.SE_RESIZE) {
            width = clamp(startBounds.getWidth() + dx, stage.getMinWidth(), stage.getMaxWidth());
        }
        if (resizeCursor == Cursor.W_RESIZE || resizeCursor == Cursor.NW_RESIZE || resizeCursor == Cursor.SW_RESIZE) {
            width = clamp(startBounds.getWidth() - dx, stage.getMinWidth(), stage.getMaxWidth());
            x = startBounds.getMaxX() - width;
        }
        if (resizeCursor == Cursor.S_RESIZE || resizeCursor == Cursor.SE_RESIZE || resizeCursor == Cursor.SW_RESIZE) {
            height = clamp(startBounds.getHeight() + dy, stage.getMinHeight(), stage.getMaxHeight());
        }
        // North edges likewise keep the bottom at startBounds.getMaxY() while the height is
        // clamped to the stage limits.
        if (resizeCursor == Cursor.N_RESIZE || resizeCursor == Cursor.NE_RESIZE || resizeCursor == Cursor.NW_RESIZE) {
            height = clamp(startBounds.getHeight() - dy, stage.getMinHeight(), stage.getMaxHeight());
            y = startBounds.getMaxY() - height;
        }
        setStageBounds(new Rectangle2D(x, y, width, height));
    }

    /**
     * The pane moves the window. Dragging a full screen window first restores its size under the
     * pointer. A double click toggles full screen.
     */
    public void initDragListener(Pane pane) {
        pane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // A press already taken for a resize starts no move; the offset is the pointer's
            // distance from the window's top-left corner.
            if (isResizing || event.getButton() != MouseButton.PRIMARY) return;
            isDragging = true;
            dragOffsetX = event.getScreenX() - stage.getX();
            dragOffsetY = event.getScreenY() - stage.getY();
        });
        pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            if (!isDragging || isResizing) return;
            // Normal full screen restores to lastBounds and full video screen to lastVideoBounds;
            // with neither saved, the window just moves.
            Rectangle2D bounds = isFullScreen ? lastBounds : lastVideoBounds;
            if (isFullScreen() && bounds != null) {
                // The restored window keeps the pointer at the same relative place along its width.
                double ratio = stage.getWidth() > 0 ? dragOffsetX / stage.getWidth() : 0.5;
                isFullScreen = false;
                isFullVideoScreen = false;
                lastVideoBounds = null;
                // Both flags are cleared first, so the restored window counts as normal; the lines
                // below then move it under the pointer.
                setStageBounds(new Rectangle2D(stage.getX(), stage.getY(), bounds.getWidth(), bounds.getHeight()));
                // Example: a pointer at 960 in a window 1920 wide gives ratio 0.5, so after
                // restoring to 1000 wide the offset becomes 500.
                dragOffsetX = bounds.getWidth() * ratio;
            }
            stage.setX(event.getScreenX() - dragOffsetX);
            stage.setY(event.getScreenY() - dragOffsetY);
        });
        pane.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!isDragging) return;
            isDragging = false;
            // A window released above the screen's top edge is pulled back so its drag pane stays
            // reachable.
            Rectangle2D visualBounds = getCurrentScreen().getVisualBounds();
            if (stage.getY() < visualBounds.getMinY()) stage.setY(visualBounds.getMinY());
        });
        pane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Only a click count of exactly two toggles, so a third click does not toggle back.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) setFullScreen();
        });
    }

    public void setIconified(boolean mode) {
        stage.setIconified(mode);
    }

    /**
     * Toggles full screen: the window fills the visual bounds of its screen (the taskbar stays
     * visible), or gets back its former bounds.
     */
    public void setFullScreen() {
        // Leaving full video screen first puts back the bounds from before it, so the bounds saved
        // or restored below are the normal ones.
        if (isFullVideoScreen) {
            clearLastVideoBounds();
        }
        if (isFullScreen) {
            isFullScreen = false;
            if (lastBounds != null) setStageBounds(lastBounds);
        } else {
            // Saved before the change, so a later toggle, or a drag that restores, returns to this
            // size and place.
            lastBounds = getStageBounds();
            isFullScreen = true;
            setStageBounds(getCurrentScreen().getVisualBounds());
        }
        ClientSingleton.toLog(TAG, "setFullScreen isFullScreen=" + isFullScreen);
    }

    /**
     * Toggles full video screen: the window covers its whole screen, taskbar included, or gets back
     * the bounds it had before.
     */
    public void setFullVideoScreen() {
        if (isFullVideoScreen) {
            clearLastVideoBounds();
        } else {
            // If normal full screen is on, these saved bounds are its visual bounds and
            // isFullScreen stays true, so leaving video mode returns to normal full screen.
            lastVideoBounds = getStageBounds();
            isFullVideoScreen = true;
            setStageBounds(getCurrentScreen().getBounds());
        }
        ClientSingleton.toLog(TAG, "setFullVideoScreen isFullVideoScreen=" + isFullVideoScreen);
    }

    // leaves full video screen, back to the bounds before it; nothing when not in it
    public void clearLastVideoBounds() {
        if (!isFullVideoScreen) return;
        isFullVideoScreen = false;
        if (lastVideoBounds != null) setStageBounds(lastVideoBounds);
        lastVideoBounds = null;
    }

    // fits a full screen window to its screen again, e.g. after the layout or the screen changed
    public void setFullScreenByLayout() {
        // Video full screen is checked first, since it covers the whole screen bounds rather than
        // the visual bounds.
        if (isFullVideoScreen) {
            setStageBounds(getCurrentScreen().getBounds());
        } else if (isFullScreen) {
            setStageBounds(getCurrentScreen().getVisualBounds());
        }
    }

    // true while the window fills its screen, in either full screen mode
    public boolean isFullScreen() {
        return isFullScreen || isFullVideoScreen;
    }

    public boolean isFullVideoScreen() {
        return isFullVideoScreen;
    }

    /**
     * Sets the view mode: 1 (without chat) fixes the width to the tabs pane, 0 (with chat) gives
     * back the width the window had before, at least the minimum width.
     */
    public void setMinWidth(int viewMode) {
        // Stored before the width changes, so getEdgeCursor offers only the top and bottom edges
        // as soon as mode 1 starts.
        currentViewMode = viewMode;
        if (viewMode == Constants.VIEW_MODE_WITHOUT_CHAT) {
            // Example: switching a window 1200 wide to mode 1 stores 1200; a window already at
            // COMPACT_WIDTH keeps the earlier value.
            if (stage.getWidth() > COMPACT_WIDTH) lastWideWidth = stage.getWidth();
            // The minimum is set before the maximum here, and the maximum before the minimum
            // below, so at no step is the minimum above the maximum.
            stage.setMinWidth(COMPACT_WIDTH);
            stage.setMaxWidth(COMPACT_WIDTH);
            stage.setWidth(COMPACT_WIDTH);
        } else {
            stage.setMaxWidth(Double.MAX_VALUE);
            stage.setMinWidth(Constants.MIN_WIDTH);
            // Only a window narrower than the minimum is widened; a last wide width of 1200 on a
            // screen 1024 wide gives 1024, and keepInScreen then pulls the right edge back in.
            if (stage.getWidth() < Constants.MIN_WIDTH) {
                double width = Math.min(Math.max(lastWideWidth, Constants.MIN_WIDTH), getCurrentScreen().getVisualBounds().getWidth());
                stage.setWidth(width);
                keepInScreen();
            }
        }
    }

    public int getCurrentViewMode() {
        return currentViewMode;
    }

    // grows the window to at least this height, within the screen
    public void checkWindowHeight(int height) {
        // Never shrinks the window; a height taller than the screen's visual bounds is capped to
        // them.
        if (stage.getHeight() >= height) return;
        stage.setHeight(Math.min(height, getCurrentScreen().getVisualBounds().getHeight()));
        keepInScreen();
    }

    /**
     * Places the window on its screen. For the main screen a window smaller than the minimum size
     * or not sized yet (e.g. still sized for the login view) gets the default size, fitted to the screen; in both
     * cases it is centered.
     */
    public void setPosition(boolean isMainScreen) {
        Rectangle2D visualBounds = getCurrentScreen().getVisualBounds();
        if (isMainScreen) {
            // The minimum height is capped by the screen, so a small screen can still hold the
            // window.
            stage.setMinHeight(Math.min(Constants.MIN_HEIGHT, visualBounds.getHeight()));
            // The negation sends a NaN width, from a stage not yet shown, to the default too,
            // since NaN >= x is false.
            double width = !(stage.getWidth() >= Constants.MIN_WIDTH) ? Constants.WINDOW_WIDTH : stage.getWidth();
            double height = !(stage.getHeight() >= Constants.MIN_HEIGHT) ? Constants.WINDOW_HEIGHT : stage.getHeight();
            // Mode 1 always gets COMPACT_WIDTH, without the screen cap that mode 0 applies.
            stage.setWidth(currentViewMode == Constants.VIEW_MODE_WITHOUT_CHAT ? COMPACT_WIDTH : Math.min(width, visualBounds.getWidth()));
            stage.setHeight(Math.min(height, visualBounds.getHeight()));
        }
        toCenterInScreen(stage);
    }

    // centers the given stage (e.g. a popup) on the main window's screen
    public void toCenterInScreen(Stage stageToCenter) {
        Rectangle2D visualBounds = getCurrentScreen().getVisualBounds();
        // A stage not yet shown has NaN size; counting it as 0 puts its top-left corner at the
        // screen center.
        double width = Double.isNaN(stageToCenter.getWidth()) ? 0 : stageToCenter.getWidth();
        double height = Double.isNaN(stageToCenter.getHeight()) ? 0 : stageToCenter.getHeight();
        stageToCenter.setX(visualBounds.getMinX() + (visualBounds.getWidth() - width) / 2);
        stageToCenter.setY(visualBounds.getMinY() + (visualBounds.getHeight() - height) / 2);
    }

    // the screen holding most of the window, the primary one when none does
    public Screen getCurrentScreen() {
        // Before the stage is placed, its position or size is NaN and no overlap can be computed.
        if (Double.isNaN(stage.getX()) || Double.isNaN(stage.getWidth())) return Screen.getPrimary();
        List<Screen> screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
                Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()));
        if (screens.isEmpty()) return Screen.getPrimary();
        Screen best = screens.get(0);
        double bestArea = 0;
        // Largest overlap wins: a window at x 1800 and 400 wide, over screens split at 1920,
        // overlaps the first by 120 and the second by 280, so the second is chosen.
        for (Screen screen : screens) {
            Rectangle2D bounds = screen.getBounds();
            double w = Math.min(bounds.getMaxX(), stage.getX() + stage.getWidth()) - Math.max(bounds.getMinX(), stage.getX());
            double h = Math.min(bounds.getMaxY(), stage.getY() + stage.getHeight()) - Math.max(bounds.getMinY(), stage.getY());
            double area = Math.max(0, w) * Math.max(0, h);
            if (area > bestArea) {
                bestArea = area;
                best = screen;
            }
        }
        return best;
    }

    public Bounds getCurrentBounds() {
        return new BoundingBox(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    // false also when the pointer position cannot be read (e.g. headless)
    public boolean isMousePointerUnderWindow() {
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            if (pointerInfo == null) return false;
            double x = pointerInfo.getLocation().getX();
            double y = pointerInfo.getLocation().getY();
            // Edges count as inside the window.
            return x >= stage.getX() && x <= stage.getX() + stage.getWidth()
                    && y >= stage.getY() && y <= stage.getY() + stage.getHeight();
        } catch (Exception e) {
            // AWT throws, for example, when there is no display; that case is reported as not
            // under the window.
            return false;
        }
    }

    private Rectangle2D getStageBounds() {
        return new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    private void setStageBounds(Rectangle2D bounds) {
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
    }

    // moves the window back inside its screen's visual bounds where it sticks out
    private void keepInScreen() {
        Rectangle2D visualBounds = getCurrentScreen().getVisualBounds();
        // Only the right and bottom edges are checked; Math.max keeps the left and top edges on
        // screen when the window is larger than the screen.
        if (stage.getX() + stage.getWidth() > visualBounds.getMaxX())
            stage.setX(Math.max(visualBounds.getMinX(), visualBounds.getMaxX() - stage.getWidth()));
        if (stage.getY() + stage.getHeight() > visualBounds.getMaxY())
            stage.setY(Math.max(visualBounds.getMinY(), visualBounds.getMaxY() - stage.getHeight()));
    }

    private static double clamp(double value, double min, double max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }
}
