/*
 * Handles a click by appending a new editable row (an EditDataPane with a combo box and a remove
 * button) to the given pane. The combo items come from TypeConstantsRT for the current mode, which
 * setMode can change between clicks.
 */
package net.calrora.client.views.profiles.listener;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.views.profiles.profileedit.EditDataPane;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

public class AddDataListener implements EventHandler<MouseEvent> {

    private final Pane pane;
    private int mode;

    public AddDataListener(final Pane pane) {
        this(pane, 0);
    }
    public AddDataListener(final Pane pane, int mode) {
        this.pane = pane;
        this.mode = mode;
    }
    public void setMode(final int mode) {
        this.mode = mode;
    }

    @Override
    public void handle(final MouseEvent mouseEvent) {
        final EditDataPane editDataPane = new EditDataPane(true, pane);
        final List<?> items = TypeConstantsRT.getContactDetailList(mode);
        editDataPane.addItemsList(items);
        editDataPane.setWithRemoveButton(true);
        pane.getChildren().add(editDataPane);
        // Only in mode 0 is the new row preselected, with key Phone and empty text.
        if (mode == 0) editDataPane.setSelectedValue("Phone", "");
    }

}
