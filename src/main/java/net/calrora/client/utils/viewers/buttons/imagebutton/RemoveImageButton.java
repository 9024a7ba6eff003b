/*
 * An ImageButton fixed at 15 by 15, rounded, with a transparent background and a minus icon; the
 * default handler method installs a filter for presses instead of a recorded handler.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class RemoveImageButton extends ImageButton
{
    public RemoveImageButton()
    {
        super.setSize(15,15);
        super.setIsRounded(true);
        super.setBackgroundColor("transparent");

        super.setImagePath("profiles/profile_minus.png");

    }

    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> eventHandler)
    {
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, eventHandler);
    }
}
