/*
 * Wraps one inner text area that fills an anchor pane and, when built from a message, rewrites the
 * shown text so each http: or https: URL stands apart, then highlights either the first search
 * match or each link. bindToTextArea rebuilds the text and collects the link strings, spell picks
 * highlight offsets and a style and finally replaces the text with the message content or a file
 * label, and getSearchIndexes supplies case-insensitive match ranges. The other members forward
 * backgrounds, text, prompt and editability to the inner area and attach hover-cursor and mouse
 * handlers.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Pair;

import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

/**
 * MyTextArea - an anchor pane wrapping an InnerTextArea.
 * It can show different kinds of background (comment, alert, reply, incoming or outgoing message),
 * highlight links and search matches of a message,
 * and set listeners like onMouseEntered, onMouseExited, onMouseClicked.
 */
public class MyTextArea extends AnchorPane {
    private final InnerTextArea textArea;
    private MessageInfo messageInfo;
    private String searchingText;

    /**
     * Message constructor: the inner area starts with null content and spell() fills it, so
     * messageInfo and searchingText must be assigned before that final call; searchingText must be
     * non-null because spell calls isEmpty on it.
     */
    public MyTextArea(MessageInfo messageInfo, Pane node, String searchingText,
                      boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler) {
        this.messageInfo = messageInfo;
        this.searchingText = searchingText;
        textArea = new InnerTextArea(null, node, "rgb(69,90,100)", isNeedResize, eventHandler);
        getChildren().addAll(textArea);
        AnchorPane.setTopAnchor(textArea, 0.0d);
        AnchorPane.setBottomAnchor(textArea, 0.0d);
        AnchorPane.setRightAnchor(textArea, 0.0d);
        AnchorPane.setLeftAnchor(textArea, 0.0d);
        if (eventHandler != null) {
            addMenuEventHandler(eventHandler);
        }
        spell();
    }

    /**
     * MyTextArea constructor with text color "rgb(69,90,100)".
     */
    public MyTextArea(String mContent, Pane node) {
        this(mContent, node, " rgb(69,90,100)", true, null);
    }

    /**
     * MyTextArea constructor with text color "rgb(69,90,100)".
     */
    public MyTextArea(String mContent, Pane node, boolean isNeedResize) {
        this(mContent, node, " rgb(69,90,100)", isNeedResize, null);
    }

    public MyTextArea(String mContent, Pane node, boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler) {
        this(mContent, node, " rgb(69,90,100)", isNeedResize, eventHandler);
    }

    /**
     * MyTextArea constructor.
     */
    public MyTextArea(String mContent, Pane node, String textColor, boolean isNeedResize,
                      EventHandler<? super MouseEvent> eventHandler) {
        // Plain-text constructor: messageInfo and searchingText stay null and spell() is not run,
        // so nothing is highlighted; the inner area's preferred height follows this pane's height
        // through the binding below.
        textArea = new InnerTextArea(null, node, textColor, isNeedResize, eventHandler);
        HBox.setHgrow(textArea, Priority.ALWAYS);
        textArea.prefHeightProperty().bind(heightProperty());
        getChildren().add(textArea);
        AnchorPane.setTopAnchor(textArea, 0d);
        AnchorPane.setBottomAnchor(textArea, 0d);
        AnchorPane.setRightAnchor(textArea, 0d);
        AnchorPane.setLeftAnchor(textArea, 0d);
        if (eventHandler != null) {
            addMenuEventHandler(eventHandler);
        }
        if (mContent != null) {
            textArea.setText(mContent);
        }
    }

    /**
     * Method clears the style classes of the text area
     */
    public void clear() {
        if (textArea != null) {
            textArea.getStyleClass().clear();
        }
    }

    /**
     * Method returns text from TextArea
     *
     * @return messageText.
     */
    public String getText() {
        return textArea.getText();
    }

    public InnerTextArea getTextArea() {
        return textArea;
    }

    /**
     * Method set's editable mode(true-editable,false-no)
     *
     * @param mode.
     */
    public void setEditable(boolean mode) {
        textArea.setEditable(mode);
    }

    /**
     * A non-empty search text wins over links, and only its first match is highlighted, with style
     * 2. Links are highlighted one by one with style 1 or 0, and each link's end is its start plus
     * its length. The text set at the end replaces what bindToTextArea wrote.
     */
    private void spell() {
        ArrayList<String> linked = bindToTextArea(textArea);
        if (!searchingText.isEmpty()) {
            List<Pair<Integer, Integer>> searchIndexes = getSearchIndexes(searchingText);
            if (!searchIndexes.isEmpty()) {
                // highlight the first search match
                textArea.setHighlightStyle(2);
                Pair<Integer, Integer> pair = searchIndexes.get(0);
                textArea.highlight(pair.getKey(), pair.getValue());
            }
        } else if (!linked.isEmpty()) {
            linked.forEach(link -> {
                int startIndex;
                if (messageInfo instanceof FileInfo &&
                        (messageInfo.getType() == 2 && (((FileInfo) messageInfo).getFileName() == null ||
                                ((FileInfo) messageInfo).getFileName().isEmpty()))
                ) {
                    // For a type-2 file message without a file name, the offset is taken in the
                    // raw message content and shifted by one, not in the rebuilt text held by the
                    // area at this point.
                    StringBuilder text = new StringBuilder(messageInfo.getContent());
                    startIndex = text.indexOf(link) + 1;
                    textArea.setHighlightStyle(1);
                } else {
                    startIndex = textArea.getText().indexOf(link);
                    textArea.setHighlightStyle(0);
                }
                int endIndex = startIndex + link.length();
                textArea.highlight(startIndex, endIndex);
            });
        }
        if (messageInfo instanceof FileInfo) {
            textArea.setText(MessageInfoCellLabels.setContentLabel(messageInfo));
        } else {
            textArea.setText(messageInfo.getContent());
        }

    }

    private ArrayList<String> bindToTextArea(TextArea messagePane) {
        ArrayList<String> linked = new ArrayList<>();
        String mContent = messageInfo.getContent();
        if (mContent.contains("http:") || mContent.contains("https:")) {
            StringBuilder text = new StringBuilder(messagePane.getText());
            do {
                int index1 = mContent.indexOf("http:");
                if (index1 == -1) {
                    index1 = mContent.indexOf("https:");
                }
                // A URL ends at the first space or newline, whichever comes first, else at the end
                // of the content.
                int index2 = mContent.indexOf(" ", index1);
                int newline = mContent.indexOf("\n", index1);
                if (index2 == -1 || (newline != -1 && newline < index2)) {
                    index2 = newline;
                }
                if (index2 == -1) {
                    index2 = mContent.length();
                }
                String url = mContent.substring(index1, index2);
                // Trailing characters that are neither letters nor digits, such as the period in
                // the example, are stripped; they are not added back, so they vanish from the
                // rebuilt text as well.
                while (!Character.isDigit(url.charAt(url.length() - 1)) && !Character.isLetter(url.charAt(url.length() - 1))) {
                    url = url.substring(0, url.length() - 1);
                }
                String mess = mContent.substring(0, index1);
                if (!mess.isEmpty()) {
                    text.append(mess);
                }
                linked.add(url);
                text.append(" ").append(url).append(" ");
                // The remainder starts at the delimiter, so the next prefix or the tail keeps that
                // space or newline.
                mContent = mContent.substring(index2);
            } while (mContent.contains("http:") || mContent.contains("https:"));

            if (mContent.length() > 0) {
                text.append(mContent);
            }
            messagePane.setText(text.toString());
        } else if (messageInfo.getType() == 2) {
            FileInfo fileInfo = (FileInfo) messageInfo;
            if (fileInfo.getFileName() != null && fileInfo.getFileName().length() > 0) {
                mContent = fileInfo.getFileName();
                String mess = mContent.replace("\\", "/");
                String fn = mess.substring(mess.lastIndexOf("/") + 1);
                if (fn.contains("_")) {
                    fn = fn.substring(fn.indexOf("_") + 1);
                }
                messagePane.setText(fn);
                linked.add(fn);
            }
        }
        return linked;
    }

    /**
     * Collects every case-insensitive occurrence of search in the raw content as start and end
     * pairs; advancing by one rather than by the match length keeps overlapping matches, so "aa"
     * in "aaa" gives (0,2) and (1,3). A null or empty search gives an empty list.
     */
    private List<Pair<Integer, Integer>> getSearchIndexes(String search) {
        int index = 0;
        List<Pair<Integer, Integer>> indexes = new ArrayList<>();
        if (search != null && !search.isEmpty()) {
            while ((index = messageInfo.getContent().toLowerCase().indexOf(search.toLowerCase(), index)) >= 0) {
                Pair<Integer, Integer> pair = new Pair<>(index, index + search.length());
                indexes.add(pair);
                index++;
            }
        }
        return indexes;
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    public void setWhiteBackground() {
        textArea.setWhiteBackground();
    }

    /**
     * Sets alert background of the TextArea
     */
    public void setAlertBackground() {
        textArea.setAlertBackground();
    }

    /**
     * Sets reply background of the TextArea
     */
    public void setReplayBackground() {
        textArea.setReplayBackground();
    }

    /**
     * Sets outgoing message background of the TextArea
     */
    public void setOutgoingBackground() {
        textArea.setOutgoingBackground();
    }

    /**
     * Sets incoming message background of the TextArea
     */
    public void setIncomingBackground() {
        textArea.setIncomingBackground();
    }

    /**
     * Sets comment background of the TextArea
     */
    public void setCommentBackground() {
        textArea.setCommentBackground();
    }

    /**
     * Sets profile background of the TextArea
     */
    public void setProfileBackground() {
        textArea.setProfileBackground();
    }

    /**
     * Each call adds another pair of hover-cursor handlers, while setOnMouseClicked replaces any
     * previous click handler.
     */
    public void setEventHandler(EventHandler<? super MouseEvent> eventHandler) {
        textArea.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            textArea.setCursor(Cursor.HAND);
        });
        textArea.addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            textArea.setCursor(Cursor.DEFAULT);
        });
        textArea.setOnMouseClicked(eventHandler);
    }

    /**
     * Blocks the context menu on both this pane and the inner area by consuming the request, and
     * registers the given handler for mouse presses on both of them, along with hover cursors.
     */
    private void addMenuEventHandler(EventHandler<? super MouseEvent> eventHandler) {
        setOnContextMenuRequested(Event::consume);
        textArea.setOnContextMenuRequested(Event::consume);
        textArea.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            textArea.setCursor(Cursor.HAND);
        });
        textArea.addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            textArea.setCursor(Cursor.DEFAULT);
        });
        textArea.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);

        addEventHandler(MouseEvent.MOUSE_ENTERED,event -> {
            textArea.setCursor(Cursor.HAND);
        });
        addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            textArea.setCursor(Cursor.DEFAULT);
        });
        addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
    }

    public StringProperty getTextProperty() {
        return textArea.getTextProperty();
    }

    public void setPromptText(String value) {
        textArea.setPromptText(value);
    }
}
