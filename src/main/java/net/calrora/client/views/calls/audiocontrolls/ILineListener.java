/*
 * Callbacks that add a LineInfoPane to the active line, remove it again, and report that the line
 * has connected.
 */
package net.calrora.client.views.calls.audiocontrolls;

public interface ILineListener
{
    void addToActiveLine(LineInfoPane iLineInfoPane);

    void removeFromActiveLine(LineInfoPane iLineInfoPane);

    void connectedLineState();
}
