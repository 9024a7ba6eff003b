/*
 * Callback for pushing a line's current LineInfo into a view.
 */
package net.calrora.client.views.calls.chatline;

import smile.cti.client.LineInfo;

public interface ICallLineState {
    void setLineViewState(LineInfo lineInfo);
}
