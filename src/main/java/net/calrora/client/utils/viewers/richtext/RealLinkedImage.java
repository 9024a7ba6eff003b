/*
 * An image segment for the rich text area that reports itself as real and builds its JavaFX node
 * lazily. It loads a resource image or an emoji image by path and caches the ImageView, so every
 * createNode call returns the same node. Emoji images are fitted to 20 by 20.
 */
package net.calrora.client.utils.viewers.richtext;

import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

public class RealLinkedImage implements LinkedImage {

    private final boolean isEmoji;
    private final String imagePath;
    private EmojiClass emoji;
    private ImageView imageView;

    /**
     * The emoji form takes its path from the emoji's chat file name and is always treated as an
     * emoji.
     */
    public RealLinkedImage(EmojiClass emoji) {
        this.emoji = emoji;
        this.imagePath = emoji.getFileNameForChat();
        this.isEmoji = true;
    }

    public RealLinkedImage(String imagePath, boolean isEmoji) {
        this.imagePath = imagePath;
        this.isEmoji = isEmoji;

        // For a ".png" path, the file name without its extension is looked up as an emoji code, so
        // "img/smile.png" gives "smile"; other paths leave emoji null.
        if (imagePath.endsWith(".png")) {
            String emCode = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.indexOf(".png"));
            emoji = EmojiUtils.getEmojiClass(emCode);
        }
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String toString() {
        return String.format("RealLinkedImage[path=%s, emoji=%s]", imagePath, emoji);
    }

    @Override
    public Node createNode() {
        // If the lookup finds no image, the ImageView is created with a null image and still
        // cached.
        if (imageView == null) {
            final AtomicReference<Image> atomicReference = new AtomicReference<>();
            if (!isEmoji) {
                ClientSingleton.getInstance().getImageFromResources(imagePath).ifPresent(atomicReference::set);
            } else {
                ClientSingleton.getInstance().getEmojiImage(imagePath).ifPresent(atomicReference::set);
            }
            final Image image = atomicReference.get();
            imageView = new ImageView(image);
            if (isEmoji) {
                imageView.setFitWidth(20.0);
                imageView.setFitHeight(20.0);
            }
        }
        return imageView;
    }

    /**
     * Empty string when no emoji was resolved.
     */
    public String getEmojiName() {
        return emoji != null ? emoji.getEmojiCode() : "";
    }
}
