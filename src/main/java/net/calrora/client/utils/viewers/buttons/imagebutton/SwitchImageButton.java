/*
 * An ImageButton that switches between two image paths, the left one at index 0 and the right one
 * at index 1; the default handler method installs a press filter, which runs before the button's
 * own handlers.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class SwitchImageButton extends ImageButton
{
    public void setImages(String leftImagePath, String rightImagePath, boolean withPressedEvent)
    {
        super.setClickImages(new String[]{leftImagePath, rightImagePath},withPressedEvent);
    }

    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> eventHandler)
    {
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, eventHandler);
    }

    @Override
    public int getSelectedImage()
    {
        return super.getSelectedImage();
    }
}
