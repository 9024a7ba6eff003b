/*
 * Small 15 by 15 round plus button with a transparent background, whose press handlers are
 * registered as filters.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class AddImageButton extends ImageButton
{
    public AddImageButton()
    {
        super.setSize(15,15);
        // Must follow setSize, because the radius comes from the max size, as in RemoveImageButton.
        super.setIsRounded(true);
        super.setBackgroundColor("transparent");

        super.setImagePath("search/plus_button.png");
    }

    /**
     * The handler goes in as a press filter, so it still gets the press when a handler on this
     * button consumes it.
     */
    @Override
    public void addMouseEventHandler(EventHandler<MouseEvent> eventHandler)
    {
        // Filters run in the capture phase, before any handlers.
        super.addEventFilter(MouseEvent.MOUSE_PRESSED, eventHandler);
    }
}
