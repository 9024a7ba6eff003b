/*
 * Builds one row of the chat list for a single message, which is either a date separator or a
 * message bubble with an avatar, a header, an optional quoted-reply block and one content holder
 * picked by message type. The constructor assembles the row, `bindMessageCell` picks and adds the
 * content holder, and `updateContent`, `invalidate`, `setSimpleMode` and `setLinkMap` change that
 * built row later. `updateContent` and `getHolder` take the last child of `fx_MainPane` as the
 * content holder, because the reply block is always inserted at index 0. `onRelease` and `dispose`
 * undo the handlers and holders set up during construction.
 */
package net.calrora.client.views.chat.cell;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.IOnSliderPlay;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.richtext.MentionLinkedText;
import net.calrora.client.views.chat.holders.viewerholders.AvatarViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.ChannelMessageViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.DateViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.EmailViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.FileInfoViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.HeaderViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.ImageHBoxViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.LinkHBoxViewHolder;
import net.calrora.client.views.chat.holders.viewerholders.MediaMessageViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.MeetingViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.TextInfoViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.VideoImageHBoxViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerHolder;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.MissedCallViewHolder;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ChatCellPane extends HBox implements IRepliedMessage, IActionOnRelease, IOnSliderPlay, Comparable<ChatCellPane>, IInvalidateListener {

    /**
     * Created only for non-date rows and kept even while simple mode removes it from the children,
     * so it can be put back later.
     */
    private AvatarViewHolder avatarViewHeader;

    private DateViewHolder dateViewHolder;
    /**
     * Holds the quoted replied message; it stays null when the message has no replied message, and
     * the height formulas then add 0 for it.
     */
    private VBox fx_CellReplayPane;
    private VBox cellPane;
    private HeaderViewHolder headerViewHolder;
    private VBox fx_MainPane;
    private ImageHBoxViewerHolder imageHBoxViewerHolder;
    private FileInfoViewerHolder fileInfoViewerHolder;
    private MessageInfo messageInfo;
    private IChatListCell iChatListCell;
    /**
     * Installed as an event filter, so scroll events reach the shared chat scroll handler before
     * any child node can consume them.
     */
    private final EventHandler<ScrollEvent> scrollEvent = event -> ClientSingleton.getInstance().chatFireScrollEvent(event);
    /**
     * Not final because `onRelease` sets it to null after removing it from every node it was added
     * to.
     */
    private EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> requestFocus();
    private VideoImageHBoxViewerHolder videoImageHBoxViewerHolder;
    private LinkHBoxViewHolder linkHBoxViewHolder;

    public VBox getMainPane() {
        return fx_MainPane;
    }


    /**
     * Any exception during construction is only printed, so a failure leaves a partly built row
     * that is still returned to the caller.
     */
    public ChatCellPane(IChatListCell iChatListCell, MessageInfo messageInfo) {
        try {
            this.messageInfo = messageInfo;
            this.iChatListCell = iChatListCell;
            addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            // Date rows get only a fixed 40 px date view; they have no header, bubble, avatar or
            // `cellPane`.
            if(isDateType()) {
                dateViewHolder = new DateViewHolder(messageInfo);
                setPrefHeight(40);
                getChildren().add(dateViewHolder);
            }
            else {
                this.setPadding(new Insets(5, 0, 5, 0));
                this.setAlignment(Pos.TOP_LEFT);
                cellPane = new VBox();
                getChildren().add(cellPane);
                headerViewHolder = new HeaderViewHolder(messageInfo, iChatListCell);
                cellPane.getChildren().add(headerViewHolder);
                fx_MainPane = new VBox();
                // `fx_MainPane` must exist before this block, because the reply pane binds its
                // preferred width to it.
                MessageInfo replayMessage = messageInfo.getRepliedMessage();
                if(replayMessage != null) {
                    fx_CellReplayPane = new VBox();
                    String incomingMessageBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND);
                    String outgoingMessageBackground = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND);
                    String sColor = MessageInfoCellLabels.isISendTheMessage(messageInfo)? outgoingMessageBackground:incomingMessageBackground;
                    Theme.getInstance().applyReplyMessageTo(fx_CellReplayPane, sColor);
                    Theme.getInstance().applyReplyMessageScrollTo(fx_CellReplayPane, sColor);
                    fx_CellReplayPane.prefWidthProperty().bind(fx_MainPane.prefWidthProperty());
                    fx_CellReplayPane.getChildren().clear();
                    setReplayMessagePane(replayMessage);
                    // Index 0 keeps the reply block above the content holder, which
                    // `bindMessageCell` appends later as the last child.
                    fx_MainPane.getChildren().add(0, fx_CellReplayPane);
                }

                // Simple view mode caps the bubble at 230 px and normal mode at 400 px, and the
                // same width is handed to the content holders.
                fx_MainPane.setMaxWidth(iChatListCell.isSimpleViewMode()? 230 : 400);
                bindMessageCell(iChatListCell.isSimpleViewMode()? 230 : 400);
                fx_MainPane.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
                cellPane.getChildren().add(fx_MainPane);
                cellPane.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
                // Cell height is header plus bubble plus, when a reply exists, reply height and 10
                // px of spacing; for example 30 + 60 + (40 + 10) = 140.
                cellPane.setPrefHeight(headerViewHolder.getPrefHeight() + fx_MainPane.getPrefHeight() + (fx_CellReplayPane!=null? (fx_CellReplayPane.getPrefHeight()+10): 0));
            }

            setId(messageInfo.getId());
            setNeedsLayout(true);
            addEventFilter(ScrollEvent.ANY, scrollEvent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes an existing row after its message changes; date rows have nothing to refresh.
     */
    public void updateContent() {
         if(isDateType()) {
                return;
         }

         try {
             headerViewHolder.update();
             String content = MessageInfoCellLabels.setContentLabel(messageInfo);

             // Only channel, text, link and call holders are refreshed here; other holder types
             // keep their content and only the header is updated.
             Pane pane = (Pane) fx_MainPane.getChildren().get(fx_MainPane.getChildren().size()-1);
             if(pane instanceof ChannelMessageViewerHolder) {
                 ChannelMessageViewerHolder holder = (ChannelMessageViewerHolder) pane;
                 holder.updateView();

             } else  if(pane instanceof TextInfoViewerHolder) {
                 TextInfoViewerHolder holder = (TextInfoViewerHolder) pane;
                 holder.updateMessage(content);

             } else if(pane instanceof LinkHBoxViewHolder) {
                 LinkHBoxViewHolder holder = (LinkHBoxViewHolder) pane;
                 holder.updateMessage(content);
             } else if(pane instanceof CallViewerHolder) {
                 CallViewerHolder holder = (CallViewerHolder) pane;
                 holder.setSubject();
             }
         }
         catch (Exception ex) {
             // Errors are logged and not rethrown, so one broken row does not stop the caller.
             ClientSingleton.toLog(getClass().getSimpleName(), "updateContent error: " + ex.getMessage());
         }
    }

    /**
     * Chooses the content holder in a fixed order: type 23, type 8 (missed call or call), email,
     * any message in a channel session, file (sound, non-HEIC image, other file), and finally text
     * with or without a link. Because the channel check comes before the file check, a file sent
     * in a channel gets the channel holder.
     */
    private void bindMessageCell(int width) {
        Pane pane = null;
        boolean isLostCall = MessageInfoCellLabels.isLostCall(messageInfo);
        SessionInfo sessionInfo = iChatListCell.getSessionInfo();
        // a comment: dialog type 3 with comment code, a mention, or code bit 0x400 set
        boolean isComment = (sessionInfo.getDialogType() == 3)&&
                        ((messageInfo.getCode() == 1024)|| !MentionLinkedText.getMentions(messageInfo.getContent()).isEmpty()
                        || ((messageInfo.getCode()& 0x400) != 0));
        // The background comes from the message, lost-call and comment flags, and a fixed grey
        // text fill is always appended.
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, isLostCall, isComment) + "-fx-text-fill: #656a7c;";

        if(messageInfo.getType() == 23) {
            pane = new MeetingViewerHolder(messageInfo, 200);

        } else if(messageInfo.getType() == 8) {
              if(isLostCall) {
                 pane = new MissedCallViewHolder(messageInfo, iChatListCell.isSimpleViewMode()? 230 : 300);

              } else {
                 pane = new CallViewerHolder(messageInfo, iChatListCell);
              }

        } else if(messageInfo instanceof EmailInfo) {
             pane = new EmailViewHolder(messageInfo);

        }  else if(sessionInfo.isChannel()) {
             pane = new ChannelMessageViewerHolder(this, messageInfo, width);

        } else if(messageInfo instanceof FileInfo) {
             FileInfo fileInfo = (FileInfo) messageInfo;
             if(ClientSingleton.getInstance().isSound(fileInfo)) {
                 pane = new MediaMessageViewerHolder(messageInfo, iChatListCell.isSimpleViewMode()? 230 : 300, isComment);

             }
             else if(!fileInfo.getContent().toLowerCase().endsWith(".heic") && fileInfo.isImage()) {
                 imageHBoxViewerHolder = new ImageHBoxViewerHolder(this, messageInfo);
                 pane = imageHBoxViewerHolder;
                 // The bubble follows the image holder's min and preferred width and min height,
                 // so it resizes with the loaded image.
                 fx_MainPane.minWidthProperty().bind(pane.minWidthProperty());
                 fx_MainPane.prefWidthProperty().bind(pane.prefWidthProperty());
                 fx_MainPane.minHeightProperty().bind(pane.minHeightProperty());
             } else {
                 fileInfoViewerHolder = new FileInfoViewerHolder(messageInfo, width, isComment);
                 pane = fileInfoViewerHolder;
             }
        }
        else {
            if(isMessageWithUrl(messageInfo.getContent())) {
                 linkHBoxViewHolder = new LinkHBoxViewHolder(this, iChatListCell, messageInfo, width, isComment);
                 pane = linkHBoxViewHolder;

            } else {
                 pane = new TextInfoViewerHolder(this, messageInfo, width, isComment);
            }
        }

        fx_MainPane.setStyle(style);
        fx_MainPane.getChildren().add(pane);
        // Adds the holder's preferred height to the bubble's current preferred height.
        fx_MainPane.setPrefHeight(fx_MainPane.getPrefHeight() + pane.getPrefHeight());

        // Each holder's `bind` runs only after the holder has been added to the bubble.
        if(imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.bind();

        } else if(videoImageHBoxViewerHolder != null) {
            videoImageHBoxViewerHolder.bind();

        }else if(fileInfoViewerHolder != null) {
            fileInfoViewerHolder.bind();
        }

        // The avatar is added last, at index 0 of the row, so it appears to the left of
        // `cellPane`.
        addAvatarView();
    }

    /**
     * Returns the bubble's last child, or null for date rows or an empty bubble.
     */
    public Pane getHolder() {
        if(fx_MainPane != null) {
            if(!fx_MainPane.getChildren().isEmpty()) {
                return (Pane) fx_MainPane.getChildren().get(fx_MainPane.getChildren().size()-1);
            }
        }

        return null;
    }

    private boolean isMessageWithUrl(String mContent) {
        // A message counts as a link message when `MyUtils.bindLink` finds at least one link in
        // its content.
        return !MyUtils.bindLink(mContent).isEmpty();
    }

    private void addAvatarView() {
           if(!isDateType()) {
                avatarViewHeader = new AvatarViewHolder(messageInfo, this);
                // The 20 px top margin lines the avatar up below the header, with 10 px on each
                // side.
                HBox.setMargin(avatarViewHeader, new Insets(20, 10, 0, 10));
                getChildren().add(0, avatarViewHeader);
           }
    }

    public boolean isAvatarViewContains() {
        // Returns false in simple mode, because `setSimpleMode` removes the avatar from the
        // children without clearing the field.
        return (avatarViewHeader != null&&getChildren().contains(avatarViewHeader));
    }

    public void updateAvatar() {
        if(avatarViewHeader != null) {
            avatarViewHeader.updateAvatar();
        }
    }

    /**
     * Matches the given message by id only; this overload does not override `Object.equals`.
     */
    public boolean equals(MessageInfo o) {
        return messageInfo.getId().equals(o.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageInfo);
    }


    /**
     * The parameter is the replied message and hides the field of the same name, so the sender
     * label, the click handler and the image all use the quoted message. The reply block has a 32
     * px header row (icon, sender name, growing spacer, jump button) and a body row with a
     * thumbnail or text.
     */
    private void setReplayMessagePane(MessageInfo messageInfo) {
        HBox pane = new HBox();
        ImageView imageView1 = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView1, "chat/reply.png");
        pane.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(imageView1, new Insets(8, 8, 3, 8));
        Pair<String, Integer> pair = MessageInfoCellLabels.getSenderName(messageInfo);
        Label label = new Label(pair.getKey());
        label.setStyle("-fx-font-family: \"Arial\";" +
                "-fx-font-size: 12 px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL) + "; " +
                "-fx-background-color:transparent;");
        HBox.setMargin(label, new Insets(8, 8, 0, 0));

        HBox empty = new HBox();
        empty.setStyle("-fx-padding: 8 8 8 8; -fx-background-color:transparent;");
        HBox.setHgrow(empty, Priority.ALWAYS);

        ImageButton arrowReplyImageButton = new ImageButton();
        arrowReplyImageButton.addMouseEventHandler(mouseEvent -> {
             ClientSingleton.toLog(getClass().getSimpleName(), "getReplayMessage setReplayMessagePane =" + messageInfo.getId());
             // Clicking the arrow asks the list to find the quoted message, passing false as the
             // second argument.
             iChatListCell.getReplayMessage(messageInfo, false);
        });

        arrowReplyImageButton.setBackgroundColor("#f1f2f5");
        arrowReplyImageButton.setSize(20, 20);
        arrowReplyImageButton.setIsRounded(true);
        arrowReplyImageButton.setImagePath("buttons/arrow_up.png");

        HBox.setMargin(arrowReplyImageButton, new Insets(8, 8, 8, 8));

        pane.setPrefHeight(32);
        pane.getChildren().addAll(imageView1, label, empty, arrowReplyImageButton);

        HBox pane2 = new HBox();
        pane2.setStyle("-fx-padding: 0 0 0 0;-fx-background-color:transparent;");

        // Only video and image files load a thumbnail; every other message shows its text in the
        // body row at once.
        if(messageInfo instanceof FileInfo && (((FileInfo)messageInfo).isVideo() || ((FileInfo)messageInfo).isImage())) {
            AtomicReference atomicReference = new AtomicReference();
            // Each thumbnail load gets its own single-thread executor, so decoding or downloading
            // runs off the FX thread.
            ExecutorService executors = Executors.newSingleThreadExecutor();
            ReplyImageTask imageTask = new ReplyImageTask(messageInfo);
            imageTask.setOnSucceeded(event -> {
                Image image = imageTask.getValue();
                if(image != null) {
                     // Node changes are posted to the FX thread, because the success handler's
                     // caller is not relied on to be that thread.
                     ClientSingleton.getInstance().runLater(() -> {
                             MyImageView myImageView = ClientSingleton.getInstance().getRoundedImage(image);
                             ClientSingleton.getInstance().setMouseCursor(myImageView);
                             HBox.setMargin(myImageView, new Insets(0, 8, 8, 30));
                             pane2.getChildren().add(myImageView);
                             pane.prefHeight(myImageView.getFitHeight());
                     });

                } else {
                    // With no thumbnail, the text fallback is used, just as for non-media replies.
                    ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);
                }

                // The executor is shut down from the success handler, after its single task has
                // finished.
                executors.shutdown();
            });

            executors.execute(imageTask);

        } else {
            ClientSingleton.getInstance().addTextAreaToReply(pane2, messageInfo);
        }



        // The height is taken before any thumbnail arrives and increased by 10 %; for example a 32
        // px header row and a 40 px body give (32 + 40) * 1.1 = 79.2.
        fx_CellReplayPane.setPrefHeight((pane.getPrefHeight() + pane2.getPrefHeight())*1.1);
        fx_CellReplayPane.getChildren().addAll(pane, pane2);
    }

    public void hideMenu() {
        if(headerViewHolder != null) {
           headerViewHolder.hideMenu();
        }
    }

    public String getDateLabel() {
        return messageInfo.getContent();
    }

    public boolean isDateType() {
        return messageInfo instanceof MessageInfoDate;
    }

    /**
     * Cleanup is delayed by 100 ms and run on the GUI thread; afterwards the click handler and the
     * image holder references are null.
     */
    @Override
    public void onRelease() {
        TimerExecutor.getInstance().setMyAction(() -> {
            if(fx_MainPane != null) {
              fx_MainPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
              cellPane.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            }

            removeEventFilter(ScrollEvent.ANY, scrollEvent);
            removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventEventHandler);
            ClientSingleton.getInstance().releaseViewResources(this);
            mouseEventEventHandler = null;
            videoImageHBoxViewerHolder = null;
            imageHBoxViewerHolder = null;
       }).startWithDelayInGUIThread(100L);
    }

    /**
     * Simple mode caps the bubble at 267 px and not the 230 px used at construction, and it hides
     * the avatar; leaving simple mode puts the avatar back at index 0, and the `contains` check
     * stops it being added twice.
     */
    public void setSimpleMode(boolean isSimpleMode) {
        if(fx_MainPane != null)
            fx_MainPane.setMaxWidth(isSimpleMode? 267 : 400);

         if(avatarViewHeader != null) {
             if(isSimpleMode) {
                 getChildren().remove(avatarViewHeader);

             } else if(!getChildren().contains(avatarViewHeader)) {
                 getChildren().add(0, avatarViewHeader);
             }
         }

    }

    @Override
    public void onStopPlaying(boolean isShow) {
        // Vertical padding is always 13 px; the left padding is 20 px only while `isShow` is true.
        setPadding(new Insets(13, 0, 13,  !isShow ? 0 : 20));
    }

    /**
     * A missing message is logged and reported as time 0, so such rows sort as the oldest.
     */
    public long getMessageTime() {
        if(messageInfo == null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "messageInfo is null" );
            return 0;
        }

        return messageInfo.getTime();
    }

    @Override
    public int compareTo(ChatCellPane chatCellPane) {
        // The arguments are reversed, so newer messages sort first; for example this at 100 and
        // the other at 200 gives `compare(200, 100)` = 1, which puts this after the other.
        return Long.compare(chatCellPane.getMessageTime(), getMessageTime());
    }

    /**
     * Only the link and image holders are disposed here; other holders are left to `onRelease` and
     * `releaseViewResources`.
     */
    public void dispose() {
        if(linkHBoxViewHolder != null) {
            linkHBoxViewHolder.dispose();
        }

        if(imageHBoxViewerHolder != null) {
            imageHBoxViewerHolder.dispose();
        }
    }

    /**
     * Link data reaches the holder only when this row shows a link message; otherwise it is
     * dropped.
     */
    public void setLinkMap(int linkIndex, Map<String, Object> lMessages) {
        if(linkHBoxViewHolder != null) {
            linkHBoxViewHolder.setLinkMap(linkIndex, lMessages);
        }
    }

    /**
     * Uses the same height formula as the constructor with the new content height; it needs a
     * non-date row, because only those have `cellPane` and `headerViewHolder`.
     */
    @Override
    public void invalidate(double height) {
        cellPane.setPrefHeight(headerViewHolder.getPrefHeight() + height + (fx_CellReplayPane!=null? (fx_CellReplayPane.getPrefHeight()+10): 0));
        super.applyCss();
        super.layoutChildren();
    }

    @Override
    public int getRepliedMessagePaneHeight() {
        // The height is cut to an int, and a row without a reply reports 0.
        return fx_CellReplayPane!=null? (int) fx_CellReplayPane.getPrefHeight(): 0;
    }
}
