/*
 * Builds one row as a name box, holding the name, a mute icon and a count badge, followed by a
 * time label. The constructor builds the nodes once and calls bind. bind can later point the same
 * nodes at another session, and update redraws every part from the current session. Name style,
 * mute icon and badge are each refreshed by their own method, so single parts can be updated
 * alone.
 */
package net.calrora.client.views.tabs.sessions.flow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Cell of one chat in the chats list: name, a do-not-disturb mark, the new message count and the
 * time of the last message.
 */
public class SessionCellView extends BaseCell {
    /**
     * Not final, because bind swaps it when the view is reused.
     */
    private SessionInfo sessionInfo;
    private final Label fx_lbSessionName;
    private final Label fx_lbNewMessageCount;
    private final Label fx_lbTime;
    private final ImageView fx_ivMute;

    public SessionCellView(ICellSelection iCellSelection, SessionInfo sessionInfo) {
        super(ITEM_MODE.SESSION_ITEM, iCellSelection, sessionInfo);
        HBox fx_hbSessionName = new HBox();
        fx_hbSessionName.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(fx_hbSessionName, Priority.ALWAYS);
        fx_lbSessionName = new Label();
        fx_lbSessionName.setPrefHeight(32);
        fx_ivMute = new ImageView();
        fx_ivMute.setFitWidth(12);
        fx_ivMute.setFitHeight(12);
        HBox.setMargin(fx_ivMute, new Insets(0, 0, 0, 5));
        // A radius of half the 14 px height rounds the badge ends, making a one-digit count a near
        // circle.
        final int radius = 7;
        fx_lbNewMessageCount = new Label();
        fx_lbNewMessageCount.setAlignment(Pos.CENTER);
        fx_lbNewMessageCount.setMaxHeight(14);
        fx_lbNewMessageCount.setPrefHeight(14);
        fx_lbNewMessageCount.setTextFill(Color.BLACK);
        fx_lbNewMessageCount.setStyle("-fx-background-color: #f7bd40;-fx-border-radius: " + radius + "; -fx-background-radius: " + radius + "; ");
        HBox.setMargin(fx_lbNewMessageCount, new Insets(0, 3, 0, 5));
        fx_hbSessionName.getChildren().addAll(fx_lbSessionName, fx_ivMute, fx_lbNewMessageCount);
        // Added in this order, the name box grows to fill the row and pushes the time to the right
        // end.
        addToContainerView(fx_hbSessionName);
        fx_lbTime = new Label();
        fx_lbTime.setPrefHeight(32);
        HBox.setMargin(fx_lbTime, new Insets(0, 5, 0, 0));
        addToContainerView(fx_lbTime);
        setMinWidth(205);
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
        bind(sessionInfo);
    }

    /**
     * Reuses this view for another session.
     */
    public void bind(SessionInfo sessionInfo) {
        // Both the base cell and this field point at the new session before update redraws, so
        // base styling and labels agree.
        super.setInfoCell(sessionInfo);
        this.sessionInfo = sessionInfo;
        update();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public String getCellObjectId() {
        // Selection and lookup match on the session id, so a rebound view takes on the new
        // session's identity.
        return sessionInfo.getSessionId();
    }

    @Override
    public void update() {
        setName();
        setCellTextStyle(fx_lbSessionName);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, fx_lbTime);
        MessageInfo lastMessage = sessionInfo.getLastMessage();
        // A session without messages shows no time.
        fx_lbTime.setText(lastMessage != null ? ClientSingleton.getInstance().getTimeLabel(lastMessage.getTime()) : "");
        setMute();
        updateNewMessages();
    }

    @Override
    public void setName() {
        fx_lbSessionName.setText(sessionInfo.toString());
    }

    /**
     * Shows the do-not-disturb mark while the session's "nodisturb" property is true.
     */
    public void setMute() {
        // Absent counts as false; when present, the property must be a Boolean or the cast throws.
        boolean noDisturb = sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb");
        if (noDisturb) {
            ClientSingleton.getInstance().setImageToImageView(fx_ivMute, "group/not_disturb.png");
        } else {
            fx_ivMute.setImage(null);
        }
        fx_ivMute.setVisible(noDisturb);
        // Unmanaged when off, so the icon takes no space and the badge sits right after the name.
        fx_ivMute.setManaged(noDisturb);
    }

    @Override
    public void updateNewMessages() {
        long count = ClientSingleton.getInstance().getNewMessagesCount(sessionInfo);
        // Zero or negative counts empty the badge and shrink it to width 0 instead of hiding it.
        if (count <= 0) {
            fx_lbNewMessageCount.setText("");
            fx_lbNewMessageCount.setMaxWidth(0);
            fx_lbNewMessageCount.setPrefWidth(0);
        } else {
            // Width is the count's text width in the default font plus 10 px padding, so a longer
            // count widens the pill.
            double width = new Text(String.valueOf(count)).getLayoutBounds().getWidth() + 10;
            fx_lbNewMessageCount.setText(String.valueOf(count));
            fx_lbNewMessageCount.setMaxWidth(width);
            fx_lbNewMessageCount.setPrefWidth(width);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Drops the image reference once the cell is discarded.
        fx_ivMute.setImage(null);
    }
}
