package net.calrora.client.views.calls.audiocontrolls;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Callbacks from a line pane. HoldCallLinePane calls openSession when its title is clicked.
 */
public interface ILineInfoPaneListener
{
    void openSession();

    void openHistoryViewer();

    void openCallActivityViewer();

    EventHandler<MouseEvent> getMouseHandler();
}
