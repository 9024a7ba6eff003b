/*
 * ImageView that keeps the image ratio and smooths scaling, with an optional fit box set at
 * construction. setImage(String) loads the resource through ClientSingleton. A resource that is
 * not found clears the image, while a null or empty path leaves the current image in place.
 */
package net.calrora.client.utils.viewers.imageview;

import java.util.Optional;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.calrora.client.connector.ClientSingleton;

/**
 * ImageView of a fixed fit size that also takes an image by its resource name.
 */
public class MyImageView extends ImageView {

    public MyImageView() {
        setPreserveRatio(true);
        setSmooth(true);
    }

    /**
     * With the ratio kept, the image fits inside the box; for example, a 100 by 50 image in a 20
     * by 20 box shows as 20 by 10.
     */
    public MyImageView(int width, int height) {
        this();
        setFitWidth(width);
        setFitHeight(height);
    }

    public static MyImageView getInstance(String imagePath, int width, int height) {
        MyImageView myImageView = new MyImageView(width, height);
        myImageView.setImage(imagePath);
        return myImageView;
    }

    // the resource name as ImageUtil takes it, e.g. "notify_emblem.png"; the fit size is kept
    public void setImage(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) return;
        Optional<Image> image = ClientSingleton.getInstance().getImageFromResources(imagePath);
        setImage(image.orElse(null));
    }
}
