/*
 * Vertical variant of the data row; all behaviour comes from EditDataPaneBase, and this class only
 * supplies the container.
 */
package net.calrora.client.views.profiles.profileedit;

import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Data row of the create-contact and speed-dial forms: the label chooser above, the text field
 * below.
 */
public class EditDataPaneV extends EditDataPaneBase {

    public EditDataPaneV() {
        // The plain form passes no check menu and no parent pane.
        this(false, null);
    }

    public EditDataPaneV(final boolean withCheckMenu, final Pane parentPane) {
        super(withCheckMenu, parentPane);
        final VBox boxPane = new VBox();
        boxPane.setAlignment(Pos.CENTER_LEFT);
        // Handing a left-aligned VBox to the base makes its children stack top to bottom, which is
        // what distinguishes this from other row layouts.
        initComponents(boxPane);
    }
}
