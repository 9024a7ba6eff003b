/*
 * A read-only, wrapping TextArea that can show one clickable highlight over a character range by
 * copying the shape of its own text selection. highlight() stores the range, sets
 * highlightInProgress and selects the range. layoutChildren finds the skin's content region and
 * its selection group and listens for that group's bounds to change. When the bounds change while
 * the flag is set, updateHightlightBounds copies the selection outline into highlightPath, adds it
 * to the content pane, clears the flag and later deselects. Once the area joins a scene, it can
 * size its height to the text and attach a popup-menu handler. Pressing the highlight opens a URL
 * or the attached file, loading the file first if needed.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

/**
 * RichTextArea TextArea component
 */
public class InnerTextArea extends TextArea implements FileTransferListener {

    /**
     * Height of one line
     */
    private final double NEW_LINE_HEIGHT = 16;

    /**
     * Padding above text
     */
    private final double TOP_PADDING = 2;

    /**
     * Padding below text
     */
    private final double BOTTOM_PADDING = 2;

    /**
     * Height allowed for the text
     */
    private final double TA_HEIGHT = 16;

    /**
     * ArrayList of the highlighted objects.
     */
    private final ArrayList<Highlight> highlightArrayList = new ArrayList<>();
    /**
     * A value of -1 means no highlight range; the width listener re-selects only when both are
     * above -1.
     */
    private int highlightStartPos = -1;
    private int highlightEndPos = -1;
    /**
     * Path object used for the highlight view element
     */
    private final Path highlightPath = new Path();
    /**
     * Selected text group.
     */
    private Group selectionGroup;
    /**
     * Both are null until layoutChildren first finds the skin's ".content" region.
     */
    private StackPane contentPane;
    private Region textContent;
    /**
     * Used for highlighting
     */
    private boolean highlightInProgress = false;

    /**
     * File high light mode
     */
    public final int FILE_HIGH_LITE = 0;
    /**
     * Link high light mode
     */
    public final int LINK_HIGH_LITE = 1;
    /**
     * Search high light mode
     */
    public final int SEARCH_HIGH_LITE = 2;

    /**
     * Current highlight mode
     */
    private int highlightMode = FILE_HIGH_LITE;

    /**
     * Parent pane
     */
    private final Pane parentPane;

    /**
     * Current font
     */
    private final Font currentFont;

    /**
     * Text color
     */
    private final String textColor;

    /**
     * Associated file info
     */
    private final FileInfo fileInfo;

    /**
     * Need resize
     */
    private boolean isNeedResize = true;

    /**
     * With popup menu listener
     */
    private final EventHandler<? super MouseEvent> withPopupMenu;

    /**
     * Constructor for this class
     *
     * @param fileInfo     the file info of the attachment
     * @param parentPane   the node containing the TextArea
     * @param textColor    the color of the text to be displayed in TextArea
     * @param isNeedResize if true the text area will be resized to fit the text
     * @param eventHandler mouse pressed handler for the popup menu
     */
    public InnerTextArea(FileInfo fileInfo, Pane parentPane, String textColor, boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler) {

        this.parentPane = parentPane;
        this.textColor = textColor;
        this.fileInfo = fileInfo;
        this.isNeedResize = isNeedResize;
        this.withPopupMenu = eventHandler;

        // Moving the anchor to the caret gives every change this filter sees an empty selection,
        // so the user cannot leave text selected while the popup handler is in use.
        if (withPopupMenu != null) {
            setTextFormatter(new TextFormatter<String>(change -> {
                change.setAnchor(change.getCaretPosition());
                return change;
            }));
        }

        setWrapText(true);
        setEditable(false);
        currentFont = Font.font("Roboto", 12);

        // Runs last, so the listeners it installs see every final field already assigned.
        init();
    }

    /**
     * Initialize highlight view element
     */
    private void init() {

        setHighlightStyle(FILE_HIGH_LITE);
        highlightPath.setCursor(Cursor.HAND);
        highlightPath.setManaged(false);
        highlightPath.setStroke(null);
        highlightPath.setBlendMode(BlendMode.ADD);
        highlightPath.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
            String word = ((Text)textContent.lookup(".text")).getText().trim();

            if (word.contains("http:") || word.contains("https:")) {
                ClientSingleton.getInstance().openWebBrowser(word);
            } else if (fileInfo != null) {

                Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                if (optionalClientConnector.isPresent()) {
                    if (fileInfo.isLoaded()) {
                        try {
                            File file = optionalClientConnector.get().getFile(fileInfo);
                            ClientSingleton.getInstance().openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Registers before loading, as in Highlight, so transferEnded opens the
                        // file when the transfer ends.
                        fileInfo.addTransfrerListener(this);
                        optionalClientConnector.get().loadFile(fileInfo);
                    }
                }
            }
        });

        // The lookup finds a scroll bar only if the skin already exists; otherwise nothing is
        // disabled.
        ScrollBar scrollBarv = (ScrollBar) lookup(".scroll-bar:vertical");
        if (scrollBarv != null) {
            scrollBarv.setDisable(true);
        }

        // Any text edit drops the highlight, because the stored indices would point into the old
        // text.
        textProperty().addListener((obs, oldVal, newVal) -> removeHighlight());
        widthProperty().addListener((obs, oldVal, newVal) -> {
            // A width change rewraps the text and changes the selection outline; re-selecting with
            // the flag set makes the bounds listener rebuild the highlight shape.
            if (highlightStartPos > -1 && highlightEndPos > -1 && selectionGroup != null) {
                highlightInProgress = true;
                selectRange(highlightStartPos, highlightEndPos);
            }
        });

        sceneProperty().addListener((observableNewScene, oldScene, newScene) -> {
            if (newScene != null) {
                // applyCss makes the skin build its nodes now, so lookup(".text") can find the
                // Text node.
                applyCss();

                Node text = lookup(".text");

                if (withPopupMenu != null) {
                    // The context menu is suppressed so that the supplied press handler can act as
                    // the popup menu instead.
                    text.setOnContextMenuRequested(event -> {
                        event.consume();
                    });
                    text.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> text.setCursor(Cursor.HAND));
                    text.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> text.setCursor(Cursor.DEFAULT));
                    text.addEventHandler(MouseEvent.MOUSE_PRESSED, this.withPopupMenu);
                }

                if (isNeedResize) {
                    this.prefHeightProperty().bind(
                            Bindings.createDoubleBinding(() -> {
                                // For example, text 32 high gives 2 + 32 + 2 = 36 for the
                                // preferred height, while min and max for this area and the parent
                                // are fixed at 46. Exceptions from sizing the parent are ignored
                                // so the binding still returns a value.
                                double height = this.TOP_PADDING + text.getBoundsInLocal().getHeight() + this.BOTTOM_PADDING;
                                this.setMinHeight(height + 10);
                                this.setMaxHeight(height + 10);
                                try {
                                    parentPane.setMinHeight(height + 10);
                                    parentPane.setMaxHeight(height + 10);
                                } catch (Exception e) {

                                }
                                return height;
                            }, text.boundsInLocalProperty()
                            )
                    );

                    // requestLayout is deferred with runLater so the new height is laid out after
                    // the current bounds change finishes.
                    text.boundsInLocalProperty().
                            addListener((obs, boundsBefore, boundsAfter) ->
                                            ClientSingleton.getInstance().runLater(() -> this.requestLayout())
                            );

                }
            }
        });
    }

    /**
     * Highlight the text range of the node.
     *
     * @param startPos - the start index for the highlight
     * @param endPos   - the end index for the highlight
     */
    public void highlight(int startPos, int endPos) {
        highlightStartPos = startPos;
        highlightEndPos = endPos;
        // The flag makes the next bounds change of the selection group copy its outline into
        // highlightPath.
        highlightInProgress = true;
        selectRange(highlightStartPos, highlightEndPos);
    }

    /**
     * Set current highlight mode
     *
     * @param mode current highlight mode
     */
    public void setHighlightStyle(int mode) {
        // In the code here, only LINK_HIGH_LITE changes the result: it underlines the text.
        highlightMode = mode;
    }

    /**
     * Get current highlight Path
     *
     * @return current Path object
     */
    public Path getHighlightPath() {
        return this.highlightPath;
    }

    @Override
    protected void layoutChildren() {
        // Calls super first so the skin's children exist before lookup. The search repeats on each
        // layout until both references are set. The selection group is the first Group whose
        // children are all Paths. Because the listener is added only when that group is found, it
        // is added once.
        super.layoutChildren();
        if (selectionGroup == null || contentPane == null) {
            Region content = (Region) lookup(".content");
            if (content != null) {
                contentPane = (StackPane) content.getParent();
                textContent = content;
                textContent.getChildrenUnmodifiable().stream().filter((node -> (node instanceof Group)))
                        .map((n -> (Group) n)).filter((grp) -> {
                    boolean notSelectionGroup = grp.getChildren().stream().anyMatch((node) -> (!(node instanceof Path)));
                    return !notSelectionGroup;
                }).findFirst().ifPresent((n) -> {
                    n.boundsInLocalProperty().addListener((obs, oldBounds, newBounds) -> {
                        if (highlightInProgress) {
                            updateHightlightBounds();
                        }
                    });
                    selectionGroup = n;
                });
            }
        }
    }

    /**
     * Update highlight bounds
     */
    private void updateHightlightBounds() {
        // Check to see if the selection group is empty first.
        if (!selectionGroup.getChildren().isEmpty()) {
            // The element list is copied so that clearing highlightPath cannot touch the
            // selection's own list; the PathElement objects themselves are shared.
            Path p = (Path) selectionGroup.getChildren().get(0);
            List<PathElement> elements = new ArrayList<>(p.getElements());

            highlightPath.getElements().clear();
            highlightPath.getElements().addAll(elements);

            Text textNode = ((Text) textContent.lookup(".text"));

            if (highlightMode == LINK_HIGH_LITE) {
                textNode.setUnderline(true);
            }

            // The selection outline uses the Text node's coordinates, so the overlay takes the
            // same layout offset.
            highlightPath.setLayoutX(textNode.getLayoutX());
            highlightPath.setLayoutY(textNode.getLayoutY());
            // The pane gets the highlight only once, and later updates only replace its elements.
            if (contentPane != null && !contentPane.getChildren().contains(highlightPath)) {
                contentPane.getChildren().add(highlightPath);
            }
            // The flag is cleared before deselecting, so the bounds change caused by deselection
            // doesn't overwrite the highlight with an empty shape.
            highlightInProgress = false;

            ClientSingleton.getInstance().runLater(this::deselect);
        }
    }

    /**
     * Remove currently selected highlight text
     */
    public void removeHighlight() {
        // Only the overlay and the stored range are cleared; the underline and the current
        // selection stay as they are.
        if (contentPane != null) {
            contentPane.getChildren().remove(highlightPath);
        }

        highlightStartPos = -1;
        highlightEndPos = -1;
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Unregisters first, so each load request opens the file at most once through this
        // listener.
        fileInfo.removeTransfrerListener(this);
        if (fileInfo.isLoaded()) {
            try {

                File file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Text area white background style
     */
    public void setWhiteBackground() {
        // Each background setter applies one Theme text-area style to this control.
        Theme.getInstance().applyTextAreaTo(Theme.WHITE_TEXT_AREA, this);
    }

    /**
     * Text area alert background style
     */
    public void setAlertBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.ALERT_TEXT_AREA, this);
    }

    /**
     * Text area reply background style
     */
    public void setReplayBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.REPLY_TEXT_AREA, this);

    }

    /**
     * Text area outgoing background style
     */
    public void setOutgoingBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.OUTGOING_TEXT_AREA, this);
    }

    /**
     * Text area incoming background style
     */
    public void setIncomingBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.INCOMING_TEXT_AREA, this);
    }

    /**
     * Text area comment background style
     */
    public void setCommentBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.COMMENT_TEXT_AREA, this);
    }

    /**
     * Text area profile background style
     */
    public void setProfileBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.PROFILE_TEXT_AREA, this);
    }

    /**
     * get text property
     * @return StringProperty
     */
    public StringProperty getTextProperty() {
        // Returns the same property as textProperty().
        return this.textProperty();
    }
}
