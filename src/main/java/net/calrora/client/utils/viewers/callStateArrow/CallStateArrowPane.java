/*
 * Centered HBox around one ImageView. The view's image is the arrow path that
 * MessageInfoCellLabels gives for a message, loaded through ClientSingleton. getInstance returns a
 * new pane on each call. setLostArrowImageView clears the view for a message that is not a missed
 * call, so a reused pane never keeps the arrow of an earlier message.
 */
package net.calrora.client.utils.viewers.callStateArrow;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import smile.cti.client.MessageInfo;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

/**
 * Shows the direction arrow of a call message: incoming, outgoing or missed.
 */
public class CallStateArrowPane extends HBox {

    private final ImageView imageView = new ImageView();

    private CallStateArrowPane() {
        setAlignment(Pos.CENTER);
        getChildren().add(imageView);
    }

    public static CallStateArrowPane getInstance() {
        return new CallStateArrowPane();
    }

    /**
     * isLost is passed to getArrowPngPath unchanged, so the caller decides which variant of the
     * arrow path is asked for.
     */
    public void setArrowImageView(MessageInfo messageInfo, boolean isLost) {
        ClientSingleton.getInstance().setImageToImageView(imageView, MessageInfoCellLabels.getArrowPngPath(messageInfo, isLost));
    }

    // shows the missed call arrow; false, with nothing shown, when the message is no missed call
    public boolean setLostArrowImageView(MessageInfo messageInfo) {
        if (!MessageInfoCellLabels.isLostCall(messageInfo)) {
            imageView.setImage(null);
            return false;
        }
        setArrowImageView(messageInfo, true);
        return true;
    }
}
