/*
 * Builds a fixed-height emoji picker: a top line of category tabs, a spacer and a close button
 * above a scrolling flow of emoji labels. Category data comes from EmojiUtils.getCategories.
 * Clicking a tab refills the flow with that category. Clicking an emoji builds an EmojiActionEvent
 * and hands it straight to the stored handler. Both handlers are read at click time, so the
 * setters can be called after the picker is built. getInstance fills the tabs without the used
 * category.
 */
package net.calrora.client.views.emoji;

import java.util.List;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

/**
 * The built-in emoji picker: a row of category tabs and a grid of emoji drawn as Unicode text.
 */
public class EmojisController implements IEmojiController {
    /**
     * Used as both the preferred and the maximum height, so the picker never grows taller than
     * 220.
     */
    private static final int PANE_HEIGHT = 220;

    protected final VBox rootPane = new VBox();
    private final HBox categoriesBox = new HBox(4);
    private final FlowPane emojisPane = new FlowPane(2, 2);
    private EventHandler<EmojiActionEvent> emojiAction;
    private EventHandler<MouseEvent> closeAction;

    /**
     * Builds the layout only. The tabs and emoji come from fillCategories, which getInstance
     * calls.
     */
    protected EmojisController() {
        rootPane.setPrefHeight(PANE_HEIGHT);
        rootPane.setMaxHeight(PANE_HEIGHT);
        rootPane.setPadding(new Insets(5));
        rootPane.setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-radius: 8;" +
                " -fx-border-color: #dce0ec;");

        HBox topLine = new HBox();
        topLine.setAlignment(Pos.CENTER_LEFT);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.addMouseEventHandler(event -> {
            // The null check lets the button be clicked before any close handler is set.
            if (closeAction != null) closeAction.handle(event);
        });
        topLine.getChildren().addAll(categoriesBox, spacer, closeImageButton);

        ScrollPane scrollPane = new ScrollPane(emojisPane);
        // Fitting to width makes the flow wrap inside the viewport instead of scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        rootPane.getChildren().addAll(topLine, scrollPane);
    }

    public static EmojisController getInstance() {
        EmojisController emojisController = new EmojisController();
        emojisController.fillCategories(false);
        return emojisController;
    }

    /**
     * One tab per category, labelled with its first emoji; the "used" tab only when asked for and
     * not empty.
     */
    protected void fillCategories(boolean withUsed) {
        // Cleared first, so calling this again, for example with the used tab, replaces the tabs
        // instead of adding to them.
        categoriesBox.getChildren().clear();
        // Remembers the first tab shown, which opens at the end, so the grid is filled whenever
        // any tab exists.
        String first = null;
        for (Map.Entry<String, List<EmojiClass>> entry : EmojiUtils.getCategories().entrySet()) {
            boolean isUsed = EmojiUtils.USED_CATEGORY.equals(entry.getKey());
            // Empty categories get no tab, because a tab shows its category's first emoji.
            if (entry.getValue().isEmpty() || (isUsed && !withUsed)) continue;
            Label tab = getEmojiLabel(entry.getValue().get(0).getUnicode(), 16);
            // Each click looks the category up again in EmojiUtils, so the grid shows its content
            // at that moment.
            tab.setOnMouseClicked(event -> showCategory(entry.getKey()));
            categoriesBox.getChildren().add(tab);
            if (first == null) first = entry.getKey();
        }
        // When there is no tab at all, the grid is left as it was.
        if (first != null) showCategory(first);
    }

    private void showCategory(String category) {
        emojisPane.getChildren().clear();
        for (EmojiClass emoji : EmojiUtils.getCategories().get(category)) {
            Label label = getEmojiLabel(emoji.getUnicode(), 20);
            label.setOnMouseClicked(event -> {
                // Creates a new event on each click, holding the emoji this label was built for.
                if (emojiAction != null) emojiAction.handle(new EmojiActionEvent(emoji));
            });
            emojisPane.getChildren().add(label);
        }
    }

    protected void clearEmojis() {
        emojisPane.getChildren().clear();
    }

    private Label getEmojiLabel(String text, int size) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: " + size + "px;");
        // The minimum size is the font size plus 10, so grid cells are 30 and tabs are 26, which
        // keeps cells even.
        label.setMinSize(size + 10, size + 10);
        label.setAlignment(Pos.CENTER);
        label.setCursor(Cursor.HAND);
        return label;
    }

    @Override
    public Pane getPane() {
        return rootPane;
    }

    @Override
    public Pane getPaneForDispose() {
        // Returns the same node as getPane.
        return rootPane;
    }

    @Override
    public void setEmojiAction(EventHandler<EmojiActionEvent> emojiAction) {
        this.emojiAction = emojiAction;
    }

    @Override
    public void setCloseAction(EventHandler<MouseEvent> closeAction) {
        this.closeAction = closeAction;
    }

    @Override
    public void setWidth(int width) {
        rootPane.setPrefWidth(width);
        // Wraps 30 short of the given width. For example, a width of 300 wraps at 270, inside the
        // root's padding of 5 on each side.
        emojisPane.setPrefWrapLength(width - 30);
    }
}
