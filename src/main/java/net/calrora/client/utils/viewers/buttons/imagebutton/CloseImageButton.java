/*
 * 20 by 20 close button with the profiles close icon, with no background unless the constructor
 * flag asks for one.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

public class CloseImageButton extends ImageButton
{
    public CloseImageButton()
    {
        this(false);
    }

    // withBackground = true -> white background, as in ImageButton
    public CloseImageButton(boolean withBackground)
    {
        super(withBackground);
        super.setSize(20,20);
        super.setImagePath("profiles/close.png");
    }
}
