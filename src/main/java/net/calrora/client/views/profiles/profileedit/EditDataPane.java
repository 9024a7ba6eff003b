/*
 * Builds a ready-to-use edit row on EditDataPaneBase. The constructor places the optional combo
 * box, the remove button and the text field in a growing, centred HBox via initComponents, then
 * applies the editable flag. Both shorter constructors default to an editable field; the
 * no-argument one also gives no combo box and no parent.
 */
package net.calrora.client.views.profiles.profileedit;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditDataPane extends EditDataPaneBaseWithContextMenu {

    public EditDataPane() {
        this(false, null);
    }
    public EditDataPane(final boolean withCheckMenu, final Pane parentPane) {
        this(withCheckMenu, parentPane, true);
    }

    public EditDataPane(final boolean withCheckMenu, final Pane parentPane, final boolean isEditDataField) {
        super(withCheckMenu, parentPane);

        final HBox boxPane = new HBox();
        HBox.setHgrow(boxPane, Priority.ALWAYS);
        VBox.setVgrow(boxPane, Priority.ALWAYS);
        boxPane.setAlignment(Pos.CENTER);

        initComponents(boxPane);
        setTextFieldEditable(isEditDataField);
        setIsEditable(isEditDataField);
    }

    @Override
    public void setTextFieldEditable(boolean isEditable) {
        super.setTextFieldEditable(isEditable);
    }
}
