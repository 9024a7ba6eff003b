/*
 * Adds image decoding to an HBox: getImage reads a file through a FileInputStream into a JavaFX
 * Image, scaled smoothly with its aspect ratio kept into a square box of 140 or 277 pixels, and
 * sets the box's minimum size to the image size plus 10. Nothing is read without a connector, and
 * read errors are logged and give an empty result.
 */
package net.calrora.client.views.chat.holders.viewerholders.imageviewers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Optional;

import javafx.scene.image.Image;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;

public class ImageViewerUtil extends HBox {
    private static final int VERTICAL_WIDTH = 182;
    public static final int HORIZONTAL_WIDTH = 182 + 95;
    private static final int SMALL_VERTICAL_WIDTH = 97 ;
    private static final int SMALL_HORIZONTAL_WIDTH = 140;

    public Optional<Image> getImage(String messageId, boolean isSmall, File file) throws Exception {
        int horizontalWidth = isSmall ? SMALL_HORIZONTAL_WIDTH : HORIZONTAL_WIDTH;
        int verticalWidth = isSmall ? SMALL_HORIZONTAL_WIDTH : HORIZONTAL_WIDTH;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // With preserveRatio the image fits inside the square box: a 1000×1000 source with
                // isSmall false becomes 277×277, so the minimum size becomes 287×287.
                Image image = new Image(fileInputStream, horizontalWidth, verticalWidth, true, true);
                setMinWidth(image.getWidth() + 10);
                setMinHeight(image.getHeight() + 10);
                return Optional.of(image);
            }catch(Exception ex){
                ClientSingleton.toLog(this.getClass().getSimpleName(),"Error : " + ex.getMessage());
            }
        }
        return Optional.empty();
    }
}
