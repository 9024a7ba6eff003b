/*
 * Slides one SplitPane divider between an open position and the pane edge with a timed Transition,
 * hiding or revealing one of the two items beside it. The constructor picks which neighbour
 * collapses from the Direction and records both items' max sizes. moveDivider stores the target
 * visibility and position, rewrites the max widths and then either plays SlideTransition or jumps
 * the divider. Every frame moves the divider through setCurrentDividerPosition, and when the
 * transition stops, the status listener snaps the divider to its final place and tells the
 * listener whether it opened or closed.
 */
package net.calrora.client.utils.splitpane;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;

public class MySplitPaneDividerSlider {

    public enum Direction {

        UP, DOWN, LEFT, RIGHT;
    }

    private final Direction direction;
    private final SplitPane splitPane;
    private final int dividerIndex;
    /**
     * Target of the current move, true while opening and false while closing; both the frame step
     * and the stop listener read it.
     */
    private BooleanProperty aimContentVisibleProperty;
    /**
     * Position the divider should rest at once opened; moveDivider sets it and onResizeSplit
     * reapplies it.
     */
    private DoubleProperty lastDividerPositionProperty;
    /**
     * Mirror of the divider's position, kept in step by setCurrentDividerPosition.
     */
    private DoubleProperty currentDividerPositionProperty;

    /**
     * content is the item that collapses toward the edge; childContent is the item on the other
     * side of the divider.
     */
    private Region content;
    private Region childContent;

    private double contentInitialMaxWidth;
    private double contentInitialMaxHeight;
    private double childContentInitialMaxWidth;
    private double childContentInitialMaxHeight;

    private Transition slideTransition;

    private final Duration cycleDuration;
    private SplitPane.Divider dividerToMove;
    private final double visibilityMode = 1d;
    private final ISplitPaneDividerSlider mListener;

    private String id = "";

    public static final double START_DIVIDER_POSITION = 0f;
    public static final double END_DIVIDER_POSITION = 1f;
    public static final double MAX_CONTENT_WIDTH = 5000;
    public static final double MIN_CONTENT_WIDTH = 0;
    public static final boolean VISIBLE_CONTENT = true;
    public static final boolean INVISIBLE_CONTENT = false;

    public MySplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction,
            ISplitPaneDividerSlider mListener) {
        this(splitPane, dividerIndex, direction, Duration.millis(350), mListener);
    }

    public MySplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction,
            Duration cycleDuration,
            ISplitPaneDividerSlider mListener) {
        this.direction = direction;
        this.splitPane = splitPane;
        this.dividerIndex = dividerIndex;
        this.cycleDuration = cycleDuration;
        this.mListener = mListener;
        init();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private void init() {
        slideTransition = new SlideTransition(cycleDuration);
        // Fires both when the cycle ends and when interpolate calls stop early, so the final snap
        // and the notification happen either way.
        slideTransition.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Animation.Status.STOPPED) {
                if (isAimContentVisible()) {
                    restoreContentSize();
                    if (mListener != null) {
                        mListener.dividerOpened(id);
                    }
                } else {
                    // Closing ends flush against the edge content sits on: 0 for LEFT/UP, where
                    // content is the item before the divider, and 1 for RIGHT/DOWN.
                    double position = (direction == Direction.LEFT || direction == Direction.UP) ? 0
                            : 1;
                    setCurrentDividerPosition(position);
                    if (mListener != null) {
                        mListener.dividerClosed(id);
                    }
                }
            }
        });
        // Items must be Regions and an item must exist at dividerIndex + 1, otherwise the casts or
        // get calls throw.
        switch (direction) {
            case LEFT, UP:
                this.content = ((Region) this.splitPane.getItems().get(dividerIndex));
                this.childContent = ((Region) this.splitPane.getItems().get(dividerIndex + 1));
                break;
            case RIGHT, DOWN:
                this.childContent = ((Region) this.splitPane.getItems().get(dividerIndex));
                this.content = ((Region) this.splitPane.getItems().get(dividerIndex + 1));
                break;
        }

        // The heights recorded here are reapplied on every move, while moveDivider overwrites the
        // widths.
        contentInitialMaxHeight = content.getMaxHeight();
        contentInitialMaxWidth = content.getMaxWidth();
        childContentInitialMaxHeight = childContent.getMaxHeight();
        childContentInitialMaxWidth = childContent.getMaxWidth();
        dividerToMove = ((SplitPane.Divider) this.splitPane.getDividers().get(dividerIndex));
    }

    /**
     * Places the divider at 0 with content visible, without animation.
     */
    public void initDividerOnStartPosition() {
        moveDivider(VISIBLE_CONTENT, START_DIVIDER_POSITION, MAX_CONTENT_WIDTH, false);
    }

    /**
     * Unlike the other moves, this hands the work to ClientSingleton's runLater instead of running
     * it in the caller.
     */
    public void moveDividerToStartPosition() {
        ClientSingleton.getInstance().runLater(() -> {
            moveDivider(VISIBLE_CONTENT, START_DIVIDER_POSITION, MAX_CONTENT_WIDTH);
        });
    }

    public void moveDividerToEndPosition() {
        moveDivider(INVISIBLE_CONTENT, END_DIVIDER_POSITION, MIN_CONTENT_WIDTH);
    }

    public void moveDivider(boolean visibility, double dividerPosition, double maxContentWidth) {
        moveDivider(visibility, dividerPosition, maxContentWidth, true);
    }

    /**
     * Example: moveDividerToEndPosition passes false, 1 and 0, so content's max width becomes 0,
     * childContent's becomes 5000, and the transition slides content shut.
     */
    public void moveDivider(boolean visibility, double dividerPosition, double maxContentWidth, boolean withTransition) {
        setAimContentVisible(visibility);
        setLastDividerPosition(dividerPosition);

        contentInitialMaxWidth = (double) maxContentWidth;
        // Any width other than MAX_CONTENT_WIDTH gives childContent the full 5000, so only the
        // start case caps childContent at 0.
        if (contentInitialMaxWidth == MAX_CONTENT_WIDTH) {
            childContentInitialMaxWidth = MIN_CONTENT_WIDTH;
        } else if (contentInitialMaxWidth == MIN_CONTENT_WIDTH) {
            childContentInitialMaxWidth = MAX_CONTENT_WIDTH;
        } else {
            childContentInitialMaxWidth = MAX_CONTENT_WIDTH;
        }

        content.setMaxHeight(contentInitialMaxHeight);
        content.setMaxWidth(contentInitialMaxWidth);
        childContent.setMaxHeight(childContentInitialMaxHeight);
        childContent.setMaxWidth(childContentInitialMaxWidth);
        // The minimum size is cleared so content can shrink below its preferred size as the
        // divider passes over it.
        if (withTransition) {
            content.setMinSize(0, 0);
            slideTransition.play();
        } else {
            // Without a transition the divider jumps straight to 0, whatever dividerPosition was
            // given, and no stop event fires, so the listener is not notified.
            setCurrentDividerPosition(START_DIVIDER_POSITION);
        }
    }

    /**
     * True when the last moveDivider call passed MAX_CONTENT_WIDTH, as the start-position methods
     * do.
     */
    public boolean isDividerOnStartPosition() {
        return contentInitialMaxWidth == MAX_CONTENT_WIDTH;
    }

    public void onResizeSplit() {
        setDividerPosition(getLastDividerPosition());
    }

    /**
     * Reads the position back from the divider, so the mirror holds the value the divider actually
     * accepted.
     */
    public void setDividerPosition(double position) {
        this.splitPane.getDividers().get(dividerIndex).setPosition(position);
        setCurrentDividerPosition(this.splitPane.getDividers().get(dividerIndex).getPosition());
    }

    /**
     * Runs only when an opening move stops; the final call pulls the divider back to the exact
     * target, undoing any overshoot from the last frame.
     */
    private void restoreContentSize() {
        content.setMaxHeight(contentInitialMaxHeight);
        content.setMaxWidth(contentInitialMaxWidth);

        childContent.setMaxHeight(childContentInitialMaxHeight);
        childContent.setMaxWidth(childContentInitialMaxWidth);

        setCurrentDividerPosition(getLastDividerPosition());
    }

    public DoubleProperty lastDividerPositionProperty() {
        if (lastDividerPositionProperty == null) {
            lastDividerPositionProperty = new SimpleDoubleProperty();
        }
        return lastDividerPositionProperty;
    }

    public double getLastDividerPosition() {
        return lastDividerPositionProperty().get();
    }

    public void setLastDividerPosition(double lastDividerPosition) {
        lastDividerPositionProperty().set(lastDividerPosition);
    }

    public DoubleProperty currentDividerPositionProperty() {
        if (currentDividerPositionProperty == null) {
            currentDividerPositionProperty = new SimpleDoubleProperty();
        }
        return currentDividerPositionProperty;
    }

    public double getCurrentDividerPosition() {
        return currentDividerPositionProperty().get();
    }

    /**
     * Every move goes through here, keeping the property and the real divider equal.
     */
    public void setCurrentDividerPosition(double currentDividerPosition) {
        currentDividerPositionProperty().set(currentDividerPosition);
        dividerToMove.setPosition(currentDividerPosition);
    }

    public BooleanProperty aimContentVisibleProperty() {
        if (aimContentVisibleProperty == null) {
            // Defaults to true, so before any move a stop would be handled as an opening.
            aimContentVisibleProperty = new SimpleBooleanProperty(true);
        }
        return aimContentVisibleProperty;
    }

    public void setAimContentVisible(boolean aimContentVisible) {
        aimContentVisibleProperty().set(aimContentVisible);
    }

    public boolean isAimContentVisible() {
        return aimContentVisibleProperty().get();
    }

    /**
     * Each frame adds the interpolation fraction d (0 to 1) to the current position or subtracts
     * it, so the steps grow as d grows.
     */
    private class SlideTransition extends Transition {

        public SlideTransition(Duration cycleDuration) {
            setCycleDuration(cycleDuration);
        }

        @Override
        protected void interpolate(double d) {
            switch (direction) {
                case LEFT, UP:
                    if (isAimContentVisible()) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "LEFT delta " + (getCurrentDividerPosition() + d) + " last=" + getLastDividerPosition());

                        // Example: opening from 0 toward a target of 0.3, frames at d=0.05, 0.1
                        // and 0.17 give 0.05, then 0.15, then 0.32, which exceeds 0.3, so stop is
                        // called and the listener sets 0.3.
                        if ((getCurrentDividerPosition() + d) <= getLastDividerPosition()) {
                            setCurrentDividerPosition(getCurrentDividerPosition() + d);
                        } else {
                            stop();
                        }
                    } else {
                        // Closing keeps subtracting until the position reaches 0 or below; the
                        // stop listener then sets exactly 0.
                        if (getCurrentDividerPosition() > START_DIVIDER_POSITION) {
                            setCurrentDividerPosition(getCurrentDividerPosition() - d);
                        } else {
                            stop();
                        }
                    }
                    break;
                case RIGHT, DOWN:
                    if (isAimContentVisible()) {
                        // Mirror image for RIGHT/DOWN: opening moves down from the far edge toward
                        // the target.
                        if ((getCurrentDividerPosition() - d) >= getLastDividerPosition()) {
                            setCurrentDividerPosition(getCurrentDividerPosition() - d);
                        } else {
                            stop();
                        }
                    } else {
                        // Closing moves up until it reaches 1; the listener then sets exactly 1.
                        if (getCurrentDividerPosition() < END_DIVIDER_POSITION) {
                            setCurrentDividerPosition(getCurrentDividerPosition() + d);
                        } else {
                            stop();
                        }
                    }
                    break;
            }
        }
    }
}
