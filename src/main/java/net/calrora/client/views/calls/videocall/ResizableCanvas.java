/*
 * Canvas that reports itself resizable, so layout containers may size it.
 */
package net.calrora.client.views.calls.videocall;

import javafx.scene.canvas.Canvas;

public class ResizableCanvas extends Canvas {
    @Override
    public boolean isResizable() {
        return true;
    }
}
