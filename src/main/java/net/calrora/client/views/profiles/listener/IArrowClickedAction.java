/*
 * Stores and returns lists of panes by string key, so a container can be collapsed and
 * re-expanded.
 */
package net.calrora.client.views.profiles.listener;

import java.util.List;

import javafx.scene.layout.Pane;

public interface IArrowClickedAction {

    public List<Pane> getNodesListFromCache(final String key);
    public void addNodesListToCache(final String key, final List<Pane> nodes);
}
