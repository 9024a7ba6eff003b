/*
 * Immutable holder for a JavaFX image and the width and height to fit it to; a constructor sets
 * all three fields once.
 */
package net.calrora.client.connector.utils.resources;

import javafx.scene.image.Image;

/**
 * An image together with the fit size it is shown at.
 */
public class ImageResource {
    private final Image image;
    private final double fitWidth;
    private final double fitHeight;

    // the fit size is the image's own size, 0 x 0 for a null image
    public ImageResource(Image image) {
        this(image, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0);
    }

    /**
     * The values are stored as given, unchecked, and may differ from the image's own size.
     */
    public ImageResource(Image image, double fitWidth, double fitHeight) {
        this.image = image;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
    }

    public Image getImage() {
        return image;
    }

    public double getFitWidth() {
        return fitWidth;
    }

    public double getFitHeight() {
        return fitHeight;
    }
}
