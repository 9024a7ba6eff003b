/*
 * Callbacks that a call-line row uses to open the session, history or call-activity views and to
 * get a shared mouse handler. The interface extends ICallPanesVisibility, so one object can fill
 * both roles.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

import net.calrora.client.views.chat.utils.ICallPanesVisibility;

public interface ILineInfoPaneListener extends ICallPanesVisibility
{
    void openSession();

    void openHistoryViewer();

    void openCallActivityViewer();

    EventHandler<MouseEvent> getMouseHandler();
}
