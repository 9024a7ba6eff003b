/*
 * Toggles a pane between expanded and collapsed on each click. Expanding pulls its child panes
 * from a cache keyed by the pane's id; collapsing unbinds them and stores them there before
 * clearing the pane. The cache itself belongs to the IArrowClickedAction passed in.
 */
package net.calrora.client.views.profiles.listener;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class ArrowClickedListener implements EventHandler<MouseEvent> {

    final private IArrowClickedAction iArrowClickedAction;
    final private Pane parentPane;

    public ArrowClickedListener(final IArrowClickedAction iArrowClickedAction, final Pane parentPane) {
        this.iArrowClickedAction = iArrowClickedAction;
        this.parentPane = parentPane;
    }

    @Override
    public void handle(final MouseEvent mouseEvent) {
        try {
            if(parentPane.getChildren().isEmpty()) {
                final List<Pane> details = iArrowClickedAction.getNodesListFromCache(parentPane.getId());
                if (details != null) {
                    for (Pane pane : details) {
                        // Each restored child is capped at the parent width minus 10, so a parent
                        // 300 wide gives children at most 290 wide. The binding follows later
                        // resizes.
                        pane.maxWidthProperty().bind(parentPane.widthProperty().subtract(10));
                        parentPane.getChildren().add(pane);
                    }
                }
                parentPane.applyCss();
                parentPane.layout();
            } else {
                final List<Pane> details = new ArrayList<>();
                for(int i = 0; i <= parentPane.getChildren().size()-1; i++) {
                    // A child that is not a Pane throws here, and the catch below then skips both
                    // caching and clearing.
                    final Pane pane = (Pane) parentPane.getChildren().get(i);
                    pane.maxWidthProperty().unbind();
                    details.add(pane);
                }
                iArrowClickedAction.addNodesListToCache(parentPane.getId(), new ArrayList<>(details));
                parentPane.getChildren().clear();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
