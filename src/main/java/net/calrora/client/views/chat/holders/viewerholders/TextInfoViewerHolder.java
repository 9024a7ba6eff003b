/*
 * Renders a message's text in a read-only, auto-height styled text area anchored to every edge of
 * a pane with fixed width. The text comes from MessageInfoCellLabels, and each literal backslash-n
 * sequence becomes a real line separator. The pane passes itself to the text area as its
 * IInnerMessageTextArea, and resizeParent sets the pane's height from the line count. The sending
 * and clearing members of that interface do nothing here. onRelease empties and drops the text
 * area on the FX thread.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.emoji.utils.EmojiUtils;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class TextInfoViewerHolder extends AnchorPane implements IActionOnRelease, IInnerMessageTextArea {

    private MyStyledTextArea myStyledTextArea;
    private final IInvalidateListener iInvalidateListener;
    private final MessageInfo messageInfo;

    /**
     * Defaults: background style applied, not a comment.
     */
    public TextInfoViewerHolder(final IInvalidateListener iInvalidateListener, final MessageInfo messageInfo, final int width) {
        this(iInvalidateListener, messageInfo, width, true, false);
    }


    public TextInfoViewerHolder(final IInvalidateListener iInvalidateListener, final MessageInfo messageInfo, final int width, boolean isComment) {
        this(iInvalidateListener, messageInfo, width, true, isComment);
    }

    /**
     * width fixes the minimum, preferred and maximum width alike. isWithStyle decides whether the
     * cell background style is applied.
     */
    public TextInfoViewerHolder(final IInvalidateListener iInvalidateListener, final MessageInfo messageInfo, final int width, final boolean isWithStyle, final boolean isComment) {

        this.iInvalidateListener = iInvalidateListener;

        this.messageInfo = messageInfo;

        String content = MessageInfoCellLabels.setContentLabel(messageInfo);

        // The check and the regex both match a literal backslash followed by n. For example, the
        // five characters a\nb become "a", the line separator and "b".
        if (content.contains("\\n")) {
            content = content.replaceAll("\\\\n", System.getProperty("line.separator"));
        }

        // Starts at 20 px with an unbounded maximum, so the pane can grow as the text area reports
        // more lines.
        final double height = 20;

        addStyledTextArea(content, isComment);
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);

        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);

        if (isWithStyle) setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
    }

    private void addStyledTextArea(String content, boolean isComment) {
        String color = Theme.getInstance().getCommentTextFill(isComment);

        // Sets the margin this pane uses when it sits inside a VBox parent.
        VBox.setMargin(this, new Insets(10, 10, 10, 0));

        // The text colour comes from the theme and depends on whether this is a comment.
        myStyledTextArea = new MyStyledTextArea(this, null, color, 12);

        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        AnchorPane.setTopAnchor(myStyledTextArea, 0.0);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0.0);
        AnchorPane.setRightAnchor(myStyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0.0);
        myStyledTextArea.setMinWidth(200);
        myStyledTextArea.setContentToStyledTextArea(content);



        getChildren().add(myStyledTextArea);

    }

    /**
     * Does nothing after onRelease. Content gets the same backslash-n conversion as in the
     * constructor.
     */
    public void updateMessage(String content) {
        if (myStyledTextArea == null) return;
        if (content.contains("\\n")) {
            content = content.replaceAll("\\\\n", System.getProperty("line.separator"));
        }

        myStyledTextArea.setContentToStyledTextArea(content);

    }

    @Override
    public void onRelease() {
        if (myStyledTextArea == null) return;
        // The area is cleared and set to null later on the FX thread, not within this call.
        ClientSingleton.getInstance().runLater(() -> {
            getChildren().clear();
            myStyledTextArea.prefWidthProperty().unbind();
            myStyledTextArea.clear();
            myStyledTextArea = null;
        });

    }

    /**
     * Update height of Holder when message size is increasing
     */
    @Override
    public void resizeParent(int height, int linesCount) {
        // Text under 3 characters gets 20 px. Otherwise the height is the larger of the given
        // height and 20 px per line, so height 30 with 4 lines gives 80. Unlike the constructor,
        // this also pins the maximum height.
        if (myStyledTextArea.getText().length() < 3) {
            height = 20;
        } else {
            height = Math.max(height, 20 * linesCount);
        }

        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(height);

    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void clearEditedMessage() {

    }

    @Override
    public void clearMessagePane(int height) {

    }

    public boolean isAddStyledField(String content) {

        if (EmojiUtils.isContainsEmoji(content)) {
            return true;
        }

        boolean ret = false;
        SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
        if (sessionInfo.isGroup()) {

            ret = sessionInfo.getParties().stream().parallel().anyMatch(member -> content.contains("@" + member.toString()));
        }
        return ret;
    }

}
