/*
 * Renders a channel message as a vertical card, with the message text on top and a bottom bar
 * holding a recipients or status line and, for some messages, a reply link. The constructor builds
 * the text holder first and then calls addAttributeMessage for the bottom bar, so the card width
 * can take the text's max width into account. Bits of messageInfo.getCode() choose the mode: with
 * 0x20 set and 0x10 clear the card shows the reply link and a no-reply text, otherwise it shows
 * who replied. updateView re-applies that choice after the message changes.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChannelMessageViewerHolder extends VBox {
    private final MessageInfo messageInfo;
    private final TextInfoViewerHolder textInfoViewerHolder;
    private MyLabel viewLabel;
    private HBox replyBox;
    private HBox bottomBox;
    private IInvalidateListener iInvalidateListener;

    public ChannelMessageViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width) {
        this.messageInfo = messageInfo;
        textInfoViewerHolder = new TextInfoViewerHolder(iInvalidateListener, messageInfo, width,false);
        getChildren().add(textInfoViewerHolder);
        addAttributeMessage();
        // The card is never narrower than the text plus 25 px; for example, width 300 with a text
        // max width of 320 becomes 345.
        width = (int) Math.max(width, textInfoViewerHolder.getMaxWidth() + 25);
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));
        // Adds 64 px below the text for the bottom bar and spacing.
        setPrefHeight(textInfoViewerHolder.getPrefHeight() + 64);
    }

    private void addAttributeMessage() {
        //layout
        bottomBox = new HBox();
        // Tracks the card width minus 20 px so the top border line follows resizes.
        bottomBox.prefWidthProperty().bind(widthProperty().subtract(20));
        bottomBox.setStyle("   -fx-border-color: #f1f2f5;    -fx-border-width: 1 0 0 0;");
        //recipients
        viewLabel = new MyLabel();
        viewLabel.setPrefHeight(32);
        viewLabel.setLabelFontColor("#252B40");
        viewLabel.setLabelFontSize(11);
        viewLabel.setLabelFontFamily("HelveticaNeue");
        HBox.setMargin(viewLabel, new Insets(0, 18, 0, 18));
        HBox.setHgrow(viewLabel, Priority.ALWAYS);
        bottomBox.getChildren().add(viewLabel);
        getChildren().add(bottomBox);
        // For example, code 0x20 or 0x21 selects reply mode, while 0x30 has 0x10 set and does not.
        // The same test is repeated in setRecipientMessage and updateView and must stay in step
        // with this one.
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            addReplyBox();
        }
        setRecipientMessage();
    }

    /**
     * Appends to bottomBox, so it may only run after addAttributeMessage has created that box. The
     * result is kept in replyBox so updateView can detach and reattach it.
     */
    private void addReplyBox(){
        replyBox = new HBox();
        replyBox.setAlignment(Pos.CENTER_RIGHT);
        //image
        MyImageView replayImageView = MyImageView.getInstance("chat/messagecell/groupsms_reply.png", 12, 10);
        replyBox.getChildren().add(replayImageView);
        //reply
        MyLabel replyLabel = new MyLabel();
        replyLabel.setPrefHeight(32);
        replyLabel.setLabelFontColor("#252B40");
        replyLabel.setLabelFontSize(11);
        replyLabel.setLabelFontFamily("HelveticaNeue");
        replyLabel.setText(ClientSingleton.getInstance().getString("reply"));
        HBox.setMargin(replyLabel, new Insets(0, 20, 0, 10));
        replyBox.getChildren().add(replyLabel);
        bottomBox.getChildren().add(replyBox);
        //actions
        ClientSingleton.getInstance().setMouseCursor(replyBox);
        ClientSingleton.getInstance().setMouseCursor(replayImageView);
        ClientSingleton.getInstance().setMouseCursor(replyLabel);
        // One handler is attached to the box and both its children. It accepts the chat request,
        // registers a listener on the returned session, asks for that session to be opened under
        // the key sessionInfo, and refreshes the session list. Without a connector, or with a null
        // session, nothing happens; exceptions are only printed.
        EventHandler<MouseEvent> mouseEvent = event -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            SessionInfo sessionInfo;
            try {
                sessionInfo = clientConnector.acceptChatRequest(messageInfo);
                if (sessionInfo != null) {
                    ClientSingleton.getInstance().addSessionListener(sessionInfo);
                    Map<String , Object> data = new HashMap<>();
                    data.put("sessionInfo", sessionInfo);
                    ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                    ClientSingleton.getInstance().doNotify(Constants.UPDATE_SESSIONS_LIST);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        replyBox.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replayImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
        replyLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent);
    }

    private void setRecipientMessage(){
        StringBuilder message = new StringBuilder();
        String mess;
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            mess = ClientSingleton.getInstance().getString("no_reply");
        } else {
            mess = ClientSingleton.getInstance().getString("replied_by");
        }
        message.append(mess);

        // In reply mode only the no-reply text is shown; otherwise the replied-by prefix is
        // followed by a contact.
        if (!isAttributeTask && messageInfo.getRecepients() != null) {
            for (Iterator itr = messageInfo.getRecepients().iterator(); itr.hasNext();) {
                try {
                    Object object = itr.next();
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        ContactInfo contactInfo = clientConnector.getContact(object.toString());
                        if (contactInfo != null) {
                            message.append(" ").append(contactInfo);
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // The loop exits after its first pass, so only the first recipient is looked up;
                // if that recipient has no matching contact, nothing follows the prefix.
                break;
            }
        }


        if(viewLabel != null) {
            viewLabel.setText(message.toString());
        }
    }

    public void updateView(){
        boolean isAttributeTask = (messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0;
        if (isAttributeTask) {
            // Creates the reply link on first need, or reattaches the existing one if an earlier
            // update removed it; nothing changes if it is already shown.
            if(replyBox == null || !bottomBox.getChildren().contains(replyBox)) {
                if(replyBox == null){
                    addReplyBox();
                }else {
                    bottomBox.getChildren().add(replyBox);
                }
            }
        } else {
            // Detaches replyBox but keeps the reference, so a later switch back to reply mode
            // reuses it.
            bottomBox.getChildren().remove(replyBox);
        }
        // In both modes the text and the background are recomputed from the current messageInfo.
        setRecipientMessage();
        setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false));
    }


}
