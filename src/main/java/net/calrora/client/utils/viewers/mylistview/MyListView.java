/*
 * Hosts a vertical list of panes inside a themed ScrollPane that never shows a horizontal bar and
 * stretches its content to the list's width. All list operations (add, getChildrenPanes, removals)
 * act on whichever VBox is currently the content. A single listener on the vertical scroll value
 * forwards every scroll change to the callback given with setContent.
 */
package net.calrora.client.utils.viewers.mylistview;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;

/**
 * Vertical list of panes in a scroll pane. The panes live in the VBox given to setContent.
 */
public class MyListView extends StackPane {

    private final ScrollPane scrollPane = new ScrollPane();
    private VBox content = new VBox();
    private IOnScrollAction iOnScrollAction;

    /**
     * Reads iOnScrollAction when each change arrives, so a callback set later through setContent
     * is used without registering the listener again.
     */
    private final ChangeListener<Number> scrollListener = (observable, oldValue, newValue) -> {
        if (iOnScrollAction != null) iOnScrollAction.scrolling();
    };

    public MyListView() {
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setContent(content);
        scrollPane.vvalueProperty().addListener(scrollListener);
        Theme.getInstance().applyTo(Constants.SCROLL_PANE_SECOND_STYLE, scrollPane);
        getChildren().add(scrollPane);
    }

    // iOnScrollAction may be null
    public void setContent(VBox content, IOnScrollAction iOnScrollAction) {
        // The old VBox is dropped, and panes added to it are not carried over; later add and
        // remove calls work only on the new one.
        this.content = content;
        this.iOnScrollAction = iOnScrollAction;
        scrollPane.setContent(content);
    }

    // the list can be scrolled by dragging it with the mouse
    public void setWithMouseDrag() {
        scrollPane.setPannable(true);
    }

    public void add(Node node) {
        content.getChildren().add(node);
    }

    /**
     * Returns the current VBox's live child list, so changes made to it show in the view.
     */
    public ObservableList<Node> getChildrenPanes() {
        return content.getChildren();
    }

    // removes the panes whose id is the given one
    public void removeItem(String id) {
        if (id == null) return;
        // Panes with no id return null from getId, so they never match.
        content.getChildren().removeIf(node -> id.equals(node.getId()));
    }

    public void removeItemByHash(int hash) {
        // Matches on hashCode, so every pane with that hash is removed, not only the first.
        content.getChildren().removeIf(node -> node.hashCode() == hash);
    }
}
