/*
 * Hosts the speed-dial tab as a virtualized vertical list of contact pairs. The cell factory
 * builds a header row when the pair's key is a SpeedDialHeader, and a contact row otherwise. The
 * whole list is reloaded through a background UpdateSpeedDialListTask when contacts are added or
 * removed. BLF status changes are pushed into existing rows on the UI thread. Header collapse
 * removes a section's member pairs from the backing list, and expand reinserts them.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.speeddial.flow.utils.UpdateSpeedDialListTask;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.ContactInfo;

public class TabSpeedDialController extends AnchorPane implements IGUIObservable, ISpeedDialTabActions {

    /**
     * Backing list shown by virtualFlow, where each element is one row. Header rows carry a
     * SpeedDialHeader as the key. Editing this list is how rows are shown or hidden.
     */
    private final ObservableList<Pair<ContactInfo, ContactInfo>> contactInfoPairList = FXCollections.observableArrayList();
    private SpeedDialHeader speedDialBLFHeader, speedDialHeader;

    private final VirtualFlow<Pair<ContactInfo, ContactInfo>,?> virtualFlow;
    private final VirtualizedScrollPane<VirtualFlow<Pair<ContactInfo, ContactInfo>,?>> scrollPane;

    public TabSpeedDialController() {
        super();
        virtualFlow = VirtualFlow.createVertical(
                contactInfoPairList,
                contactInfoPair -> {
                    ContactInfo contactInfo = contactInfoPair.getKey();
                    HBox cell;
                    if (contactInfo instanceof SpeedDialHeader) {
                        cell = new SpeedDialHeaderCellView(this, (SpeedDialHeader) contactInfo);
                    } else {
                        cell = new SpeedDialCellView(contactInfoPair);
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "speed cell=" + cell);
                    // Each row's preferred width follows this pane's width minus 10.
                    cell.prefWidthProperty().bind(widthProperty().subtract(10));
                    cell.applyCss();
                    cell.layout();
                    return Cell.wrapNode(cell);
                }
        );
        // Horizontal scrolling is turned off, and the vertical bar appears only when needed.
        scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
        getChildren().add(scrollPane);
        setTopAnchor(scrollPane, 0.);
        setLeftAnchor(scrollPane, 0.);
        setBottomAnchor(scrollPane, 0.);
        setRightAnchor(scrollPane, 0.);
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);

        // Subscribes to contact added and removed actions, which are handled in onNotifiedMessage.
        String[] actions = {IntentConstants.CONTACT_ADDED, IntentConstants.CONTACT_REMOVED};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void refreshSpeedDialList() {
    }

    //when init list pass null
    public void refreshList() {
        refreshList(null);
    }

    /**
     * Builds the rows on UpdateListThreadPoolManager with the given filter. When the task
     * succeeds, its result replaces the list.
     */
    public void refreshList(String filter) {
        UpdateListThreadPoolManager executorService = UpdateListThreadPoolManager.getInstance();

        UpdateSpeedDialListTask getSelectedContacts = new UpdateSpeedDialListTask(filter);
        getSelectedContacts.setOnSucceeded(event -> {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setList setOnSchedulerSucceeded=" + getSelectedContacts.getValue());
            setList(getSelectedContacts.getValue());
        });

        executorService.execute(getSelectedContacts);
    }

    /**
     * Replaces all rows with the new ones and scrolls back to the first row.
     */
    private void setList(List<Pair<ContactInfo, ContactInfo>> members) {
        contactInfoPairList.clear();
        contactInfoPairList.addAll(members);
        virtualFlow.showAsFirst(0);
        virtualFlow.visibleCells();
        virtualFlow.applyCss();
        virtualFlow.layout();
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "notifyMessage_ action=" + action + " data=" + data);
        // CONTACT_REMOVED always reloads the list. CONTACT_ADDED reloads only when the payload has
        // no "contactInfo" entry, or that contact is a speed dial or BLF.
        if(action.equals(IntentConstants.CONTACT_REMOVED) ||
                action.equals(IntentConstants.CONTACT_ADDED)) {
            if (action.equals(IntentConstants.CONTACT_ADDED)) {
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                if (contactInfo == null || contactInfo.isSpeedDial() || contactInfo.isBlf()) {
                    refreshList();
                }
            } else {
                refreshList();
            }
        }
    }

    /**
     * Null and non-BLF contacts are ignored. Other updates go through runLater so the row nodes
     * are changed on the UI thread.
     */
    public void updateSpeedDialHandler(ContactInfo contactInfo) {
        if(contactInfo != null && contactInfo.isBlf()) {
            ClientSingleton.getInstance().runLater(() -> {
                onUpdateHandler(contactInfo);
            });
        }
    }

    private void onUpdateHandler(final ContactInfo contactInfo) {
        // Scans rows in order and stops at the first contact row that takes the update. Header
        // rows are skipped.
        for (int index = 0; index < contactInfoPairList.size(); index++) {
            Cell cell = virtualFlow.getCell(index);
            if (cell.getNode() instanceof SpeedDialCellView) {
                boolean changed = ((SpeedDialCellView) cell.getNode()).setSpeedDialCellState(contactInfo);
                if(changed) {
                    return;
                }
            }
        }
    }

    @Override
    public void removeCells(SpeedDialHeader speedDialHeader) {
        // Looks for the header's members as one contiguous run matching getMemberLists and clears
        // that run. If no match is found, i is -1 and nothing happens. For example, members at
        // indices 4 through 7 give subList(4, 8).clear().
        int i = Collections.indexOfSubList(contactInfoPairList, speedDialHeader.getMemberLists());
        if (i != -1) {
            contactInfoPairList.subList(i, i + speedDialHeader.getMemberLists().size()).clear();
        }
    }

    @Override
    public void addCells(SpeedDialHeader speedDialHeader) {
        // Finds the header row with equals and inserts its members right after it. If the header
        // is not in the list, nothing is inserted.
        for (int index = 0; index < contactInfoPairList.size(); index++) {
            ContactInfo contactInfo = contactInfoPairList.get(index).getKey();
            if (contactInfo instanceof SpeedDialHeader) {
                if (speedDialHeader.equals(contactInfo)) {
                    contactInfoPairList.addAll(index + 1, speedDialHeader.getMemberLists());
                    break;
                }
            }
        }
    }
}
