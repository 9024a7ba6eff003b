/*
 * Shows a missed-call row: message text on the left, growing to fill the width, and a round
 * callback button on the right. Clicking the button looks up the message's session and, if one is
 * found, places a call through AudioCaller. bind sets the text and background once from the
 * message, and onRelease empties the row.
 */
package net.calrora.client.views.chat.holders.viewerholders.callviewer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.MessageInfo;

public class MissedCallViewHolder extends HBox implements IActionOnRelease {

    private final ImageButton fx_ivCallBack;

    private final Label fx_tfCallMessage;

    /**
     * width sets only the minimum width; the preferred height is fixed at 64.
     */
    public MissedCallViewHolder(final MessageInfo messageInfo, int width) {

        setMinWidth(width);

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(vBox,
                Priority.ALWAYS);

        fx_tfCallMessage = new Label();
        vBox.getChildren()
                .add(fx_tfCallMessage);
        Theme.getInstance()
                .applyTo(Constants.CHAT_MESSAGE_TEXT_FILL,
                        fx_tfCallMessage);

        fx_ivCallBack = new ImageButton();
        setMargin(fx_ivCallBack, new Insets(10, 10, 10, 0));
        fx_ivCallBack.setBackgroundColor("white");
        fx_ivCallBack.setSize(32,
                32);
        fx_ivCallBack.setIsRounded(true);
        fx_ivCallBack.setImagePath("chat/messagecell/inmes_callback.png");
        fx_ivCallBack.addMouseEventHandler((event) -> ClientSingleton.getInstance()
                .getSessionInfo(messageInfo.getSessionId())
                .ifPresent((sessionInfo) -> AudioCaller.makeCall(sessionInfo,
                        false)));

        setMargin(vBox, new Insets(9, 5, 9, 16));

        getChildren().addAll(vBox,
                fx_ivCallBack);

        bind(messageInfo);

        setPrefHeight(64);
    }

    private void bind(final MessageInfo message) {

        ClientSingleton.getInstance()
                .getDateTimeString(message.getTime());
        fx_tfCallMessage.setText(MessageInfoCellLabels.setContentLabel(message));

        // Appends a fixed text fill to the cell background style; setStyle replaces any earlier
        // inline style.
        String style = MessageInfoCellLabels.getCellBackground(message,
                true)
                + "-fx-text-fill: #656a7c;";
        setStyle(style);
    }

    @Override
    public void onRelease() {
        // Clears the label and removes both children, leaving the row empty afterwards.
        fx_tfCallMessage.setText("");
        getChildren().clear();
    }
}
