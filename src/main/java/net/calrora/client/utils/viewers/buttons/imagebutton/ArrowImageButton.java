/*
 * Shows one image of a list, chosen by currentImage, and steps to the next one on each press and
 * on makeClick, wrapping around at the end. Two flags mark a mouse gesture. The press filter opens
 * the gesture and clears isClickedInGesture, and the release filter closes it one pulse later.
 * makeClick lets only the first call of a gesture through. makeClick(int) sets the index directly
 * and ignores the gesture flags.
 */
package net.calrora.client.utils.viewers.buttons.imagebutton;

import javafx.application.Platform;
import javafx.scene.input.MouseEvent;

import net.calrora.client.connector.ClientSingleton;

/**
 * Arrow that flips between two images on every press of its own and on every makeClick. Several
 * makeClick calls made by the handlers of one mouse press on the arrow (its own handlers and those
 * of the panes around it) flip it only once.
 */
public class ArrowImageButton extends ImageButton
{
    // index 0 is shown while opened, index 1 while collapsed
    private String[] images = new String[]{"buttons/arrow_up.png", "buttons/arrow_down.png"};
    private int currentImage;

    /**
     * True from the press until just after the release of the same gesture. Outside a gesture
     * every makeClick flips the arrow.
     */
    private boolean isInGesture = false;
    /**
     * Set by the first makeClick of a gesture, so that later calls in the same gesture return
     * early.
     */
    private boolean isClickedInGesture = false;

    public ArrowImageButton()
    {
        this(true);
    }

    public ArrowImageButton(boolean isOpened)
    {
        super(false);
        // An opened arrow starts at index 0 (arrow_up) and a collapsed one at index 1
        // (arrow_down).
        currentImage = isOpened ? 0 : 1;

        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            isInGesture = true;
            isClickedInGesture = false;
        });
        // The click of the same press is dispatched right after the release, so the gesture ends
        // after both.
        addEventFilter(MouseEvent.MOUSE_RELEASED, event -> Platform.runLater(() -> isInGesture = false));
        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> makeClick());

        showImage();
    }

    public void setImages(String[] images)
    {
        if(images == null || images.length == 0) return;
        this.images = images;
        // A shorter list resets an index that is now out of range. For example, index 1 with a
        // one-image list becomes 0.
        if(currentImage >= images.length) currentImage = 0;
        showImage();
    }

    @Override
    public void makeClick()
    {
        if(isInGesture)
        {
            if(isClickedInGesture) return;
            isClickedInGesture = true;
        }
        // With two images the index goes 0 -> 1 -> 0. With a one-image list it stays 0.
        currentImage = (currentImage + 1) % images.length;
        showImage();
    }

    // shows the image at the index: 0 opened, 1 collapsed
    @Override
    public void makeClick(int index)
    {
        // Indexes outside the list are ignored and the current image stays.
        if(index < 0 || index >= images.length) return;
        currentImage = index;
        showImage();
    }

    private void showImage()
    {
        // The image is put straight into the view, so ImageButton adds no click handler of its own.
        if(imageViewButton == null) return;
        if(!getChildren().contains(imageViewButton)) getChildren().setAll(imageViewButton);
        ClientSingleton.getInstance().setCachedImage(imageViewButton, images[currentImage]);
    }
}
