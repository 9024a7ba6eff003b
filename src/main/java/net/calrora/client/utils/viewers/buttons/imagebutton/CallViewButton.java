/*
 * ImageButton with no background by default. The two image constructors and init set the image
 * and, if asked, a white background, and register the press handler through addMouseEventHandler.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Round button of the call panels: one image and one press action. The image can be swapped
 * with setImageView, e.g. for mute on / off.
 */
public class CallViewButton extends ImageButton
{
    /**
     * Leaves the image and handler unset; call init to supply them.
     */
    public CallViewButton()
    {
        super(false);
    }

    public CallViewButton(String imagePath, EventHandler<MouseEvent> eventHandler)
    {
        this(false, imagePath, eventHandler);
    }

    public CallViewButton(boolean withBackground, String imagePath, EventHandler<MouseEvent> eventHandler)
    {
        super(false);
        init(withBackground, imagePath, eventHandler);
    }

    // withBackground = true -> white background, as in ImageButton
    public void init(boolean withBackground, String imagePath, EventHandler<MouseEvent> eventHandler)
    {
        if(withBackground) setBackgroundColor("white");
        setImageView(imagePath);
        // A null handler registers nothing.
        if(eventHandler != null) addMouseEventHandler(eventHandler);
    }

    /**
     * Swaps only the image; the handlers and background stay as they are.
     */
    public void setImageView(String imagePath)
    {
        super.setImagePath(imagePath);
    }
}
