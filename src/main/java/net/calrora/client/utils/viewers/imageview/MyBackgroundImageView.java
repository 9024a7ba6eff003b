/*
 * StackPane whose min, pref and max sizes are pinned to one value per axis, so layouts cannot
 * stretch it, and whose image is drawn as one centered background. setImage(String) loads the
 * resource through ClientSingleton. It keeps the current background when the path is null or empty
 * or no image is found. setImage(Image) with null removes the background. The BackgroundSize is
 * proportional 1 by 1 with contain set, so a 200 by 100 image in a 50 by 50 pane is drawn 50 by
 * 25.
 */
package net.calrora.client.utils.viewers.imageview;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.StackPane;

import net.calrora.client.connector.ClientSingleton;

/**
 * Pane of a fixed size that shows an image as its background, fitted into the pane with its ratio
 * kept.
 */
public class MyBackgroundImageView extends StackPane {

    public MyBackgroundImageView() {
        setAlignment(Pos.CENTER);
    }

    public static MyBackgroundImageView getInstance(int width, int height) {
        MyBackgroundImageView myBackgroundImageView = new MyBackgroundImageView();
        myBackgroundImageView.setButtonWidth(width);
        myBackgroundImageView.setButtonHeight(height);
        return myBackgroundImageView;
    }

    public void setButtonWidth(int width) {
        setMinWidth(width);
        setPrefWidth(width);
        setMaxWidth(width);
    }

    public void setButtonHeight(int height) {
        setMinHeight(height);
        setPrefHeight(height);
        setMaxHeight(height);
    }

    // the resource name as ImageUtil takes it, e.g. "activity/email.png"
    public void setImage(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) return;
        ClientSingleton.getInstance().getImageFromResources(imagePath).ifPresent(this::setImage);
    }

    public void setImage(Image image) {
        if (image == null) {
            setBackground(null);
            return;
        }
        setBackground(new Background(new BackgroundImage(image, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER, new BackgroundSize(1, 1, true, true, true, false))));
    }
}
