/*
 * Builds a picker that fills its categories as soon as it is created and again every time its pane
 * is fetched, so recent choices appear on the next opening. Calling dispose clears the emoji in
 * between.
 */
package net.calrora.client.views.emoji;

import javafx.scene.layout.Pane;

/**
 * The picker used when an external emoji set is shipped (/ext/emojis). It adds the recently used
 * category, refreshed each time the pane is asked for.
 */
public class ExtEmojisController extends EmojisController {

    private ExtEmojisController() {
        super();
    }

    public static ExtEmojisController getInstance() {
        ExtEmojisController extEmojisController = new ExtEmojisController();
        extEmojisController.fillCategories(true);
        return extEmojisController;
    }

    @Override
    public Pane getPane() {
        // Refilling before delegating means the pane reflects emoji chosen since the last time it
        // was shown.
        fillCategories(true);
        return super.getPane();
    }

    /**
     * Empties the pane once it was closed; getPane fills it again.
     */
    public void dispose() {
        clearEmojis();
    }
}
