/*
 * Turns each ContactInfo row of the contacts list into a JavaFX pane for a Flowless virtual flow.
 * A ContactInfoHeader row gets a ContactHeaderCellView, and any other row gets a ContactCellView.
 * The constructor and updateItem both go through initCell, which releases the previous pane before
 * building a new one, unless a contact view can simply be rebound. For contact rows the cell also
 * sets its selected style from the id that the new-messages notifier currently has selected.
 */
package net.calrora.client.views.tabs.contacts.flow;

import static net.calrora.client.connector.ClientSingleton.getInstance;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ContactInfoCell implements Cell<ContactInfo, Node> {

    private final IContactsTabActions iContactsTabActions;
    private final INewMessagesNotification iNewMessagesNotification;
    /**
     * Current pane; it is replaced when the row switches between header and contact, and it is
     * null after dispose.
     */
    private Pane contactCell;
    private final BaseCell.ITEM_MODE item_mode;

    public ContactInfoCell(BaseCell.ITEM_MODE item_mode, ContactInfo contactInfo,
                           IContactsTabActions iContactsTabActions,
                           INewMessagesNotification iNewMessagesNotification) {
        this.iContactsTabActions = iContactsTabActions;
        this.iNewMessagesNotification = iNewMessagesNotification;
        this.item_mode = item_mode;
        initCell(contactInfo);
    }

    private void initCell(ContactInfo contactInfo) {
        // Header rows always get a fresh view, so the old pane's width binding and resources are
        // released first.
        if (contactInfo instanceof ContactInfoHeader) {
            dispose();
            ContactInfoHeader contactInfoHeader = (ContactInfoHeader) contactInfo;
            contactCell = new ContactHeaderCellView(iContactsTabActions, contactInfoHeader);
            getInstance().setFocusNotTraversable(contactCell);
            // The width follows the controller's width minus 10 px, and the cast requires the
            // actions object to be a TabContactsController.
            contactCell.prefWidthProperty().bind(((TabContactsController)iContactsTabActions).widthProperty().subtract(10));
        } else {
            createContactInfoCell(contactInfo);
        }

    }

    private void createContactInfoCell(ContactInfo contactInfo) {

        // A pane that is already a ContactCellView is rebound to the new contact instead of being
        // rebuilt; a header pane is disposed and replaced.
        if (contactCell instanceof ContactCellView) {
            ContactCellView contactCellView = (ContactCellView) contactCell;
            contactCellView.bind(contactInfo);
        } else {
            dispose();
            contactCell = new ContactCellView(item_mode, iContactsTabActions, contactInfo);
            getInstance().setFocusNotTraversable(contactCell);
            contactCell.prefWidthProperty().bind(((TabContactsController)iContactsTabActions).widthProperty().subtract(10));
        }

        // Without a notifier, or with no selected id, the selected style is left as the view has
        // it.
        if (iNewMessagesNotification != null) {
            iNewMessagesNotification.getSelectedItemId().ifPresent(selectedId -> {
                // The selected id is first looked up as a session: a session with exactly one
                // party selects this cell when that party's user id equals the contact's, and a
                // session with zero or several parties clears the selection. When no session
                // matches, the id is compared directly with the contact's user id.
                Optional<SessionInfo> optional =  getInstance().getSessionInfo(selectedId);
                if(optional.isPresent()) {
                    SessionInfo sessionInfo = optional.get();
                    if (sessionInfo.getParties().size() == 1) {
                        ((ContactCellView) contactCell).setSelectedCellStyle(Objects.equals(
                                getInstance().getUserID(contactInfo),
                                getInstance().getUserID(sessionInfo.getParties().get(0))
                        ));
                    } else {
                        ((ContactCellView) contactCell).setSelectedCellStyle(false);
                    }
                } else {
                    ((ContactCellView) contactCell).setSelectedCellStyle(Objects.equals(getInstance().getUserID(contactInfo), selectedId));
                }
            });
        }
    }

    @Override
    public Pane getNode() {
        return contactCell;
    }

    /**
     * Returning true lets the flow move this cell to other items through updateItem.
     */
    public boolean isReusable() {
        return true;
    }

    @Override
    public void updateItem(ContactInfo contactInfo) {
        initCell(contactInfo);
    }

    @Override
    public void dispose() {
        // After the first call contactCell is null, so a second dispose does nothing.
        if (contactCell != null) {
            contactCell.prefWidthProperty().unbind();
            if (contactCell instanceof ContactCellView) {
                ((ContactCellView) contactCell).dispose();
            } else {
                getInstance().releaseViewResources(contactCell);
            }
            contactCell = null;
        }
    }
}
