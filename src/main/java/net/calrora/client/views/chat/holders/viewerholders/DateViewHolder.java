/*
 * Displays a centered, rounded date badge between chat messages, with text from the date marker
 * that ClientSingleton derives from the message content. The text colour follows the dark-theme
 * setting at construction, and releasing the badge frees nothing.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.IActionOnRelease;

import smile.cti.client.MessageInfo;

public class DateViewHolder extends HBox implements IActionOnRelease {
    private final Label label;

    public DateViewHolder(MessageInfo messageInfo){
        setAlignment(Pos.CENTER);
        setHgrow(this, Priority.ALWAYS);
        label = new Label();
        label.setAlignment(Pos.CENTER);
        label.setPrefHeight(18);
        label.setPrefWidth(90);
        // The theme is read only once here, so a later theme switch does not restyle an existing
        // badge.
        label.setStyle("    -fx-text-fill: " + (Theme.getInstance().isDarkTheme() ? "#424242" : "#ffffff") +";\n" +
                "    -fx-font-family: \"Arial\";\n" +
                "    -fx-font-size: 11pt;\n" +
                "    -fx-line-height: 1.19;\n" +
                "    -fx-background-color: #969aae;\n" +
                "    -fx-border-radius: 9 9 9 9;\n" +
                "    -fx-background-radius: 9 9 9 9;\n");
        getChildren().add(label);
        label.setText(ClientSingleton.getInstance().getDateMarker(messageInfo.getContent()));
    }

    @Override
    public void onRelease(){
    }
}
