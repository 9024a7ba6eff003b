/*
 * Static helpers for the login screen: one gives a text field a new TextFieldSkin subclass, and
 * one paints a pane with the theme's login background colour and a centred login image.
 */
package net.calrora.client.views.login;

import java.util.Collections;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;

public class LoginUtils {
    /**
     * Each call builds and installs a new skin instance; the controller calls it for every login
     * and settings text field.
     */
    public static void setCaretSkin(TextField textField) {
        class CaretSkin extends TextFieldSkin {
            public CaretSkin(TextField textField) {
                super(textField);
                ReadOnlyObjectWrapper<Color> color = new ReadOnlyObjectWrapper<>(Color.BLACK);
            }
        }
        textField.setSkin(new CaretSkin(textField));
    }

    /**
     * Optional.get() throws if the login background style is missing, and Color.web throws on a
     * string it cannot parse. If the image resource is null the pane is left untouched, colour
     * included. The size flags are all false, so the size is in pixels: an image with a fit of 400
     * by 300 is drawn at 470 by 380, centred and not repeated.
     */
    public static void setBackground(Pane pane) {
        Color color = Color.web(ClientSingleton.getInstance().getStyle(Constants.LOGIN_BACKGROUND_STYLE).get());
        ImageResource imageResource = ClientSingleton.getInstance().getImageResourceFromResourcesFile("login/ic_login_background.png");

        if (imageResource != null) {
            Background background = new Background(
                    Collections.singletonList(
                            new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)
                    ),
                    Collections.singletonList(
                            new BackgroundImage(
                                    imageResource.getImage(),
                                    BackgroundRepeat.NO_REPEAT,
                                    BackgroundRepeat.NO_REPEAT,
                                    BackgroundPosition.CENTER,
                                    new BackgroundSize(imageResource.getFitWidth() + 70, imageResource.getFitHeight() + 80, false, false, false, false)
                            )
                    )
            );

            pane.setBackground(background);
        }
    }
}
