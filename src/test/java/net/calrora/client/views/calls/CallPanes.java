/*
 * Finds the client's call windows and buttons by walking every shown JavaFX window's scene graph
 * and acts on them as a user would. The lookups run on the FX thread through fx() and return null
 * when nothing matches, so callers poll them with waitUntil. Buttons are found by their slot id,
 * and label buttons by their text. Presses that open dialogs which wait are posted for later so
 * the test thread is not blocked. allIdle ends leftover calls between tests.
 */
package net.calrora.client.views.calls;

import static net.calrora.client.AppTestSupport.fx;
import static net.calrora.client.AppTestSupport.get;
import static net.calrora.client.AppTestSupport.press;
import static net.calrora.client.AppTestSupport.waitUntil;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.views.calls.audiocallnotification.CallBigNotificationPane;
import net.calrora.client.views.calls.audiocallnotification.CallLineNotification;
import net.calrora.client.views.calls.audiocallnotification.inoutcall.CallInOutNotificationPane;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Finds the call windows the program shows and clicks their buttons as a user does. */
final class CallPanes {

    private CallPanes() {
    }

    /** The incoming-call window's pane, when it is shown on screen. */
    static CallInOutNotificationPane incoming() {
        // Windows placed left of x = -400 are skipped, and the pane counts only if its parent is
        // visible; the first match is returned.
        return fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getX() > -400 && w.getScene() != null) {
                    Node n = find(w.getScene().getRoot(), CallInOutNotificationPane.class);
                    if (n != null && n.getParent().isVisible())
                        return (CallInOutNotificationPane) n;
                }
            return null;
        });
    }

    /** The in-call window's pane of the given line, when it is shown. */
    static CallBigNotificationPane inCall(LineInfo line) {
        return fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null) {
                    // Each shown window is searched in turn and the first window that has the
                    // line's in-call pane wins.
                    CallBigNotificationPane p = findLine(w.getScene().getRoot(), line);
                    if (p != null)
                        return p;
                }
            return null;
        });
    }

    private static CallBigNotificationPane findLine(Node n, LineInfo line) {
        // The line's notification is matched by identity, and its connected pane is returned only
        // while it is attached as a child; otherwise this subtree gives null and the search moves
        // on to siblings.
        if (n instanceof CallLineNotification && ((CallLineNotification) n).getLineInfo() == line)
            return ((Parent) n).getChildrenUnmodifiable().contains(((CallLineNotification) n).getConnectedBigCallPane())
                    ? ((CallLineNotification) n).getConnectedBigCallPane() : null;
        if (n instanceof Parent)
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                CallBigNotificationPane p = findLine(c, line);
                if (p != null)
                    return p;
            }
        return null;
    }

    static Node find(Node n, Class<?> type) {
        // Depth-first in child order, testing the node before its children; the start node itself
        // may match.
        if (type.isInstance(n))
            return n;
        if (n instanceof Parent)
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                Node f = find(c, type);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** The first child of the button slot with the given id. */
    static Node button(Node pane, String slotId) {
        return fx(() -> {
            Parent slot = (Parent) pane.lookup("#" + slotId);
            // Returns null when the slot is missing or holds nothing, so callers can poll until
            // the button appears.
            return slot == null || slot.getChildrenUnmodifiable().isEmpty() ? null : slot.getChildrenUnmodifiable().get(0);
        });
    }

    /** A primary-button click (the line panes' icons listen to clicks). */
    static void click(Node node) {
        fx(() -> {
            // MOUSE_CLICKED with the primary button and stillSincePress set, so handlers read it
            // as a click and not a drag.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** The image an ImageButton shows now. */
    static String image(Node button) {
        // Element 0 of the button's private clickImages array, read by reflection, is the path of
        // the image shown now; tests compare its ending.
        return fx(() -> ((String[]) get(button, "clickImages"))[0]);
    }

    /** A label button with the given text in a shown window (e.g. a trunk in the trunk picker). */
    static Node labelButton(String text) throws Exception {
        waitUntil("button " + text, () -> findLabelButton(text) != null);
        // Looked up again after the wait; it returns the button found at return time.
        return findLabelButton(text);
    }

    static Node findLabelButton(String text) {
        return fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null) {
                    // Windows are searched in order and the first match wins, so two shown buttons
                    // with the same text resolve to the first window's.
                    Node n = findText(w.getScene().getRoot(), text);
                    if (n != null)
                        return n;
                }
            return null;
        });
    }

    static Node findText(Node n, String text) {
        // A label button matches when the first Label inside it carries the text exactly.
        if (n instanceof MyLabelButton && find(n, Label.class) != null && text.equals(((Label) find(n, Label.class)).getText()))
            return n;
        if (n instanceof Parent)
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                Node f = findText(c, text);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** A press whose handler opens a window that waits (showAndWait): not waited for. */
    static void pressLater(Node node) {
        // Posting the press lets showAndWait open its nested loop without blocking the test
        // thread, which then presses buttons in the dialog.
        javafx.application.Platform.runLater(() -> press(node));
    }

    /** Ends what is left of the calls, then waits until every line of these users is idle (or failed). */
    static void allIdle(ClientConnector... users) throws Exception {
        // Every line not at state 0 or 18 is dropped, user by user in the order given.
        for (ClientConnector c : users)
            for (LineInfo l : c.getLines())
                if (l.getState() != 0 && l.getState() != 18)
                    try {
                        // Dropping one party's line may end the same call on another user's line,
                        // which then throws when its turn comes.
                        c.dropCall(l);
                    } catch (IllegalStateException ended) {
                        // the call ended with another party's hang-up
                    }
        // States 0 and 18 both count as finished; the wait covers all users passed in.
        waitUntil("all lines idle", () -> java.util.Arrays.stream(users).allMatch(c -> c.getLines().stream().allMatch(l -> l.getState() == 0 || l.getState() == 18)));
    }
}
