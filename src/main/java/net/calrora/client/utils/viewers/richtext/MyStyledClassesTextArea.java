/*
 * A RichTextFX style-classed text area that serves as a read-only message viewer or, when given a
 * focus listener, as an editable compose box with a placeholder. Text edits feed a 500 ms
 * debounced pass that rebuilds the word underline spans. Listeners on text, estimated height and
 * caret bounds prune newline offsets, ask the parent pane to resize and remember the caret's
 * screen position. Content is replaced either directly through replaceText or later through the
 * client's runLater. The key handlers from addInputMap send on Enter, paste while recording
 * newlines, and insert line breaks, and the context menu is rebuilt from the link list and
 * clipboard each time it shows.
 */
package net.calrora.client.utils.viewers.richtext;

import java.text.BreakIterator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.StyledWord;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.emoji.utils.EmojiClass;

import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.fxmisc.richtext.model.SegmentOps;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.fxmisc.richtext.model.TextOps;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MyStyledClassesTextArea extends StyleClassedTextArea {

    /**
     * Used as a pixel height when resizing the parent pane, and in the text listener as a
     * character-count threshold.
     */
    public static final int lineHeight = 20;

    private final IInnerMessageTextArea iInnerMessageTextArea;
    private final String helloMessage = ClientSingleton.getInstance().getString("write_message");
    /**
     * Words with character intervals; the context menu offers browser actions for the first one
     * containing the caret. Each full content replacement through setContentToStyledTextArea or
     * clearMessage empties it.
     */
    private final List<StyledWord> styledLinkList = new ArrayList<>();
    /**
     * -1 means unknown; the caret-bounds listener overwrites both with the caret's right edge and
     * top, and while still -1 the getters fall back to the area's screen position.
     */
    private double caretPositionX = -1;
    private double caretPositionY = -1;
    /**
     * Character offsets where line breaks were inserted or pasted; the text listener drops offsets
     * past the current length and clears them all when the text becomes empty.
     */
    private final List<Integer> newLines = new ArrayList<>();
    private static final TextOps<String, TextStyle> styledTextOps = SegmentOps.styledTextOps();
    private static final LinkedImageOps<TextStyle> linkedImageOps = new LinkedImageOps<>();

    /**
     * Strings of "@" plus each party name for the current group session; computeHighlighting
     * leaves any word found in this list without an underline.
     */
    private List<String> mentions = new ArrayList<>();

    private StyleSpansBuilder<Collection<String>> defaultStyleSpans;

    /**
     * Viewer form: no focus listener, so no placeholder, and the area is made read-only after
     * construction.
     */
    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea) {
        this(iInnerMessageTextArea, null, "#252b40");
        setEditable(false);
    }

    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, String textColor) {
        this(iInnerMessageTextArea, null, textColor);
        setEditable(false);
    }

    /**
     * Listener form stays editable and gets the placeholder.
     */
    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        this(iInnerMessageTextArea, listener, "#252b40");
    }

    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor) {
        this(iInnerMessageTextArea, listener, textColor, 12);
    }

    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor, int size) {
        super(true);
        setWrapText(true);
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        init();
        // Only callers that pass a focus listener get the placeholder.
        if (listener != null) {
            this.focusedProperty().addListener(listener);
            createPalaceHolder();
        }

        // Re-highlights the whole text once plain-text changes pause for 500 ms, so a burst of
        // typing causes one span rebuild instead of one per keystroke.
        multiPlainChanges()
                .successionEnds(Duration.ofMillis(500))
                .subscribe(ignore -> {
                    setStyleSpans(0, computeHighlighting(getText()));
                });
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        spansBuilder.add(Collections.singleton("underlined"), 0);
        setStyleSpans(0, spansBuilder.create());
    }

    /**
     * For a one-to-one session the list stays empty; otherwise it is replaced by "@" plus each
     * party's toString. Collecting the parallel stream into a list keeps the party order.
     */
    public void initMentions(SessionInfo sessionInfo) {
        mentions.clear();
        if (!sessionInfo.isGroup()) return;
        mentions = sessionInfo.getParties()
                .stream()
                .parallel()
                .map(member -> "@" + member.toString())
                .collect(Collectors.toList());
    }

    /**
     * Gray prompt text boxed to the width and height the client computes for the prompt at
     * lineHeight; a font failure is printed and the placeholder is still installed.
     */
    private void createPalaceHolder() {
        Text placeHolder = new Text(helloMessage);

        try {
            ClientSingleton.getInstance().setStyledTextFont(placeHolder, false, "#A7AAB2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = ClientSingleton.getInstance().getContentWidth(lineHeight, helloMessage);
        int height = ClientSingleton.getInstance().getContentHeight(lineHeight, helloMessage);

        HBox hBox = new HBox();
        hBox.setMaxSize(width, height);
        hBox.getChildren().add(placeHolder);

        setPlaceholder(hBox);
    }

    @Override
    protected void configurePlaceholder(Node placeholder) {
        placeholder.layoutYProperty().bind(Bindings.createDoubleBinding(() ->
                        0.0,
                heightProperty(), placeholder.layoutBoundsProperty()));
        placeholder.layoutXProperty().bind(Bindings.createDoubleBinding(() ->
                        10.0,
                widthProperty(), placeholder.layoutBoundsProperty()));
    }

    public String getTextString() {
        return getText();
    }

    private void moveCaretToEnd() {
        lineEnd(NavigationActions.SelectionPolicy.CLEAR);
    }

    private void setCaretPosition(int position) {
        moveTo(position);
    }

    /**
     * Replaces any existing text.
     */
    public void setContentToStyledTextArea(String text) {
        // Stored link intervals are dropped together with the text they point into, and the parent
        // is resized right after the immediate replace.
        styledLinkList.clear();
        replaceText(0, getLength(), text);
        notifyResizePane();
    }

    public void setText(String text) {
        setTAText(text);
    }

    /**
     * Unlike setContentToStyledTextArea, the replace is deferred through the client's runLater and
     * leaves styledLinkList and the parent size alone; any exception during the replace is
     * swallowed.
     */
    private void setTAText(String text) {
        ClientSingleton.getInstance().runLater(() -> {
            try {
                replaceText(0, getText().length(), text);
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * A non-empty message replaces the content. Clearing happens only when a parent pane is
     * present.
     */
    public void clearMessage(String message) {
        if (message != null && !message.isEmpty()) {
            setContentToStyledTextArea(message);
        } else if (iInnerMessageTextArea != null) {
            iInnerMessageTextArea.clearMessagePane(lineHeight);
            setTAText("");
            styledLinkList.clear();
        }
    }

    /**
     * Builds the context menu and the listeners that tie this area to its parent pane; runs once
     * from the main constructor, before any focus listener is attached.
     */
    private void init() {
        setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        final ContextMenu contextMenu = new ContextMenu();
        final MenuItem menuItem1 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_copy"));
        final MenuItem menuItem2 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_select_all"));
        final MenuItem menuItem3 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_past"));
        menuItem1.setOnAction(event -> copy());
        menuItem2.setOnAction(event -> selectAll());
        // The Paste item inserts the clipboard string at the caret only when style codecs are
        // present; it is added to the menu only while the menu is showing.
        menuItem3.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            if (getStyleCodecs().isPresent()) {
                insertText(getCaretPosition(), clipboard.getString());
            }
        });
        // Copy and Select all are the fixed items; link items and Paste are appended or removed on
        // each showing.
        contextMenu.getItems().addAll(menuItem1, menuItem2);
        setContextMenu(contextMenu);
        contextMenu.setOnShowing(windowEvent -> {
            if (!styledLinkList.isEmpty()) {
                // With more than three items the last two entries are removed before a link at the
                // caret is looked up; for example, Copy, Select all and two link items make four,
                // and both link items go.
                if (contextMenu.getItems().size() > 3) {
                    contextMenu.getItems().remove(contextMenu.getItems().size() - 1);
                    contextMenu.getItems().remove(contextMenu.getItems().size() - 1);
                }
                // Only the first link whose interval contains the caret offset adds items: the
                // first opens the word in a browser, the second copies it to the clipboard and
                // then also opens it, and a clipboard failure is printed without stopping the
                // browser call.
                styledLinkList.stream()
                        .filter(styledWord -> styledWord.inInterval(this.getCaretPosition()))
                        .findAny()
                        .ifPresent(styledWord -> {
                            final MenuItem linkItem1 = new MenuItem(ClientSingleton.getInstance().getString("linkItem1"));
                            linkItem1.setOnAction(event -> ClientSingleton.getInstance().openWebBrowser(styledWord.getWord()));
                            contextMenu.getItems().add(linkItem1);

                            final MenuItem linkItem2 = new MenuItem(ClientSingleton.getInstance().getString("linkItem2"));
                            linkItem2.setOnAction(event -> {
                                try {
                                    GetSelectedText.setClipboardText(styledWord.getWord());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ClientSingleton.getInstance().openWebBrowser(styledWord.getWord());
                            });
                            contextMenu.getItems().add(linkItem2);
                        });
            }
            // Read-only areas never get a Paste item.
            if (!isEditable()) {
                return;
            }
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            // Paste shows only while the clipboard holds non-empty text; without style codecs the
            // menu is left as it was.
            if (getStyleCodecs().isPresent() && clipboard != null) {
                final String clipboardText = clipboard.getString();
                if (clipboardText != null && !clipboardText.isEmpty()) {
                    if (!contextMenu.getItems().contains(menuItem3)) {
                        contextMenu.getItems().add(menuItem3);
                    }
                } else {
                    contextMenu.getItems().remove(menuItem3);
                }
            }
        });
        // Height changes are reported to the parent in a later runLater pass, and only when a
        // parent exists.
        totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && iInnerMessageTextArea != null) {
                ClientSingleton.getInstance().runLater(this::notifyResizePane);
            }
        });
        textProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing a text longer than lineHeight characters shrinks the parent back to one
            // line: clearing 25 characters calls resizeParent(20, 1), while clearing 15 does not.
            if (oldValue != null && oldValue.length() > lineHeight && newValue.length() == 0) {
                iInnerMessageTextArea.resizeParent(lineHeight, 1);
            }

            if (newValue.isEmpty()) {
                newLines.clear();
            } else if (newLines.stream().anyMatch(integer -> integer > newValue.length())) {
                for (int index = newLines.size() - 1; index >= 0; index--) {
                    if (newLines.get(index) > newValue.length()) {
                        newLines.remove(index);
                    }
                }
            }
        });
        // An empty Optional leaves the last known caret position in place.
        caretBoundsProperty().addListener((observable, oldValue, newValue) -> {
            newValue.ifPresent(bounds -> {
                this.caretPositionX = bounds.getMaxX();
                this.caretPositionY = bounds.getMinY();
            });
        });
    }

    /**
     * Counts the visual lines of all paragraphs, wrapped lines included, and sends that count with
     * the preferred height for the current width to the parent; any exception is ignored.
     */
    private void notifyResizePane() {
        try {
            int count = 0;
            for (int i = 0; i < getParagraphs().size(); i++) {
                count += getParagraphLinesCount(i);
            }
            iInnerMessageTextArea.resizeParent(
                (int) computePrefHeight(getLayoutBounds().getWidth()),
                count
            );
        } catch (Exception ignore) {
        }
    }

    /**
     * Splits the text at word boundaries and underlines each segment that starts with a letter or
     * digit, unless its lowercase form is in mentions. Gaps get an empty style, and a final empty
     * span covers the tail so the spans add up to text.length(). For "hi there" the spans are
     * empty 0, underlined 2, empty 1, underlined 5, empty 0.
     */
    private StyleSpans<Collection<String>> computeHighlighting(String text) {
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        final BreakIterator wb = BreakIterator.getWordInstance();
        wb.setText(text);
        int last_kw_end = 0;
        int firstIndex, lastIndex = wb.first();
        while (lastIndex != BreakIterator.DONE) {
            firstIndex = lastIndex;
            lastIndex = wb.next();
            // The DONE check comes before charAt because the last pass has no following boundary.
            if (lastIndex != BreakIterator.DONE && Character.isLetterOrDigit(text.charAt(firstIndex))) {
                String word = text.substring(firstIndex, lastIndex).toLowerCase();
                if (!mentions.contains(word)) {
                    spansBuilder.add(Collections.emptyList(), firstIndex - last_kw_end);
                    spansBuilder.add(Collections.singleton("underlined"), lastIndex - firstIndex);
                    last_kw_end = lastIndex;
                }
                System.err.println();
            }
        }
        spansBuilder.add(Collections.emptyList(), text.length() - last_kw_end);
        return spansBuilder.create();
    }

    /**
     * Maps the start offset of every "@" plus party name in content to that party, for the current
     * group session; the map is empty when content has no "@" or the session isn't a group. A
     * concurrent map is used because the parties are scanned on a parallel stream.
     */
    public static Map<Integer, ContactInfo> getMentions(String content) {
        Map<Integer, ContactInfo> map = new ConcurrentHashMap<>();
        if (!content.contains("@")) {
            return map;
        }

        final SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
        if (!sessionInfo.isGroup()) return map;

        sessionInfo.getParties()
                .stream()
                .parallel()
                .filter(member -> content.contains(member.toString()))
                .forEach(member -> {
                    final String mention = "@" + member;

                    int index = 0;
                    int mentionLen = 0;

                    while (index != -1) {
                        // The first search starts at 0 because mentionLen is still 0, and later
                        // searches resume after the previous match; for "@ann hi @ann" the hits
                        // are 0 and 8, then the search from 12 returns -1.
                        index = content.indexOf(mention, index + mentionLen);
                        if (index != -1) {
                            map.put(index, member);
                        }
                        mentionLen = mention.length();
                    }
                });

        return map;
    }

    /**
     * While the caret is unknown, falls back to the area's left screen edge plus 25 and caches
     * that value until the caret listener replaces it.
     */
    public double getCaretPositionX() {
        if (caretPositionX == -1) {
            final Bounds boundsInScene = localToScreen(getBoundsInLocal());
            caretPositionX = boundsInScene.getMinX() + 25;
        }
        return caretPositionX;
    }

    /**
     * Same fallback for Y, using the area's top screen edge.
     */
    public double getCaretPositionY() {
        if (caretPositionY == -1) {
            final Bounds boundsInScene = localToScreen(getBoundsInLocal());
            caretPositionY = boundsInScene.getMinY();
        }
        return caretPositionY;
    }

    /**
     * The key handlers exist only after this is called. Enter, with or without the shortcut key,
     * sends the trimmed text through the parent and then calls clearMessage(null); blank text or a
     * missing parent leaves the text untouched.
     */
    public void addInputMap() {
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER,
        KeyCombination.SHORTCUT_ANY)), event -> {
            String message = getTextString().trim();
            if (!message.isEmpty() && iInnerMessageTextArea != null) {
                iInnerMessageTextArea.sendMessage(message);
                clearMessage(null);
            }
        }));
        
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.C,
        KeyCombination.CONTROL_DOWN)), event -> copy()));
        
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.V,
        KeyCombination.CONTROL_DOWN)), event -> {
            // Records the index of each '\n' within the clipboard string, then inserts the string
            // at the caret and resizes the parent; without style codecs or clipboard text nothing
            // happens.
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            if (getStyleCodecs().isPresent() && clipboard != null) {
                int position = getCaretPosition();
                final String text = clipboard.getString();
                if (text != null) {
                    final char[] chars = text.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        if (chars[index] == '\n') {
                            newLines.add(index);
                        }
                    }
                    insertText(position, clipboard.getString());

                    notifyResizePane();
                }
            }
        }));

        // Ctrl+Enter inserts a line break instead of sending.
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER,
        KeyCombination.CONTROL_DOWN)), event -> insertNewLineInText()));
        
    }

    /**
     * Empty text gets a single "\n" and the caret moves to the line end. Otherwise the caret
     * offset, clamped to the last index if it lies past the text, receives a newline in a rebuilt
     * copy that replaces the content: immediately in the mention branch, through the deferred
     * setText otherwise. The offset is recorded in newLines and the caret advances by one, capped
     * at the text length.
     */
    public void insertNewLineInText() {
        if (getText().isEmpty()) {
            insertText(getText().length(), "\n");
            moveCaretToEnd();
        } else {
            int position = getCaretPosition() > getText().length() ? getText().length() - 1 : getCaretPosition();
            if (!getMentionsList().isEmpty()) {
                String text = getTextString();
                if (text.length() > getText().length()) {
                    position += text.length() - getText().length();
                }
                final StringBuilder sbText = new StringBuilder(text);
                sbText.insert(position, "\n");
                setContentToStyledTextArea(sbText.toString());
            } else {
                final StringBuilder sbText = new StringBuilder(getText());
                sbText.insert(position, "\n");
                setText(sbText.toString());
            }
            newLines.add(position);
            setCaretPosition(Math.min(getCaretPosition() + 1, getText().length()));
        }
    }

    public void insertEmoji(EmojiClass emoji) {

    }

    public void insertMentionText(ContactInfo contactInfo) {

    }

    public List<String> getMentionsList() {
        return new ArrayList<>();
    }
}
