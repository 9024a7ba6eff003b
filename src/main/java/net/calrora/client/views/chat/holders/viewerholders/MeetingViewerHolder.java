/*
 * Builds a chat cell for a meeting message. It holds a localized title, the message content shown
 * as the link text, and a join button whose click passes that same content to the connector's
 * browser opener. The width comes from the caller. The preferred height is set to 110 after the
 * three children are added.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;

import smile.cti.client.MessageInfo;

/**
 * Meeting message (type 23): the meeting link and a button that opens it in the browser.
 */
public class MeetingViewerHolder extends VBox implements IActionOnRelease {
    private final MyLabelButton fx_JoinButton;

    public MeetingViewerHolder(MessageInfo messageInfo, int width) {
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(5, 10, 5, 10));
        setSpacing(8);
        setPrefWidth(width);
        setMaxWidth(width);

        Label fx_lbTitle = new Label(ClientSingleton.getInstance().getString("create_meeting_message"));
        fx_lbTitle.setWrapText(true);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbTitle);

        Label fx_lbLink = new Label(messageInfo.getContent());
        fx_lbLink.setWrapText(true);
        // Subtracts 20 to match the left and right padding of 10 each, so the wrapped link fits
        // inside the cell. For example, a width of 300 gives a link at most 280 wide.
        fx_lbLink.setMaxWidth(width - 20);
        fx_lbLink.setStyle("-fx-font-size: 11px; -fx-text-fill: #969aae;");

        fx_JoinButton = new MyLabelButton(ClientSingleton.getInstance().getString("join_meeting"), 30);
        ClientSingleton.getInstance().setMouseCursor(fx_JoinButton);
        // The handler reads the content when clicked, so the link that opens is always the one
        // shown above.
        fx_JoinButton.addMouseEventHandler(event -> ClientSingleton.getInstance().openWebBrowser(messageInfo.getContent()));

        getChildren().addAll(fx_lbTitle, fx_lbLink, fx_JoinButton);
        setPrefHeight(110);
    }

    /**
     * Passes the release on to the join button so it can reset its pressed state.
     */
    @Override
    public void onRelease() {
        fx_JoinButton.onRelease();
    }
}
