/*
 * Drives the calls tab, filling its scrollable list with one CallCell per call session and
 * rebuilding that list on request. updateList checks that no sessions are being deleted and that a
 * connector exists, creates the CallSessionHeader lazily, then hands the mode to updateListItems.
 * The list producer given to setCellFactory builds the rows from that header through UpdateLists,
 * and switchToCallsTab passes the CLEAR_CALLS mode so the connector also drops its missed-call
 * indication. Search results come from getListOnSearch, which wraps each session in a CallHandler.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICallsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class TabCallsController extends TabBaseViewWithRemoveCells<SessionInfo> implements ICallsTabActions, IRemovebleCellInterface {
    private CallSessionHeader callSessionHeader;
    private AnchorPane anchorScrollPane;

    public TabCallsController(INewMessagesNotification iNewMessagesNotification) {
        super(4, iNewMessagesNotification);
        // Anchoring all four sides at 0 stretches the main box over the whole tab.
        AnchorPane.setTopAnchor(fx_bvMainBox, 0.0);
        AnchorPane.setLeftAnchor(fx_bvMainBox, 0.0);
        AnchorPane.setBottomAnchor(fx_bvMainBox, 0.0);
        AnchorPane.setRightAnchor(fx_bvMainBox, 0.0);
        this.getChildren().add(fx_bvMainBox);
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);
        // The second function receives an integer mode. On CLEAR_CALLS it clears the missed-call
        // indication when a connector is present, and in every mode it resets the new-calls
        // notification before building the rows from callSessionHeader.
        this.setCellFactory(sessionInfo -> new CallCell(sessionInfo, this, iNewMessagesNotification), integer -> {
            if (integer == CLEAR_CALLS) {
                ClientSingleton.getInstance().getClientConnector().ifPresent(ClientConnector::clearMissedCallsIndication);
            }
            iNewMessagesNotification.invalidateCallsNewMessages();
            return UpdateLists.updateCallsList(callSessionHeader);
        });
        addScrollPane();
    }

    @Override
    public void addScrollPane() {
        // Releasing first keeps only one scroll pane in the main box. Calling addScrollPane again,
        // as invalidateTabView does, swaps in a fresh pane that follows the tab width and takes
        // all spare height.
        releaseScrollPane();
        anchorScrollPane = new AnchorPane();
        super.addScrollPane(anchorScrollPane);
        anchorScrollPane.prefWidthProperty().bind(widthProperty());
        VBox.setVgrow(anchorScrollPane, Priority.ALWAYS);
        fx_bvMainBox.getChildren().add(anchorScrollPane);
    }

    private void releaseScrollPane() {
        if (!fx_bvMainBox.getChildren().isEmpty()) {
            fx_bvMainBox.getChildren().remove(anchorScrollPane);
            // Unbinding stops the old pane's preferred width from tracking the tab after the pane
            // leaves the box.
            if (anchorScrollPane != null) {
                anchorScrollPane.prefWidthProperty().unbind();
            }
        }
    }


    @Override
    public void updateList(int mode) {
        // Both early returns skip the refresh silently, and the header stays null until a
        // connector is present.
        if (isDeletingSessions) return;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (!optionalClientConnector.isPresent()) return;
        if (callSessionHeader == null) {
            callSessionHeader = new CallSessionHeader();
        }
        super.updateListItems(mode);
    }

    @Override
    public List<SessionInfo> getListOnSearch(String prefix) {
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        // Without a connector the search yields an empty list rather than null.
        if (!optionalClientConnector.isPresent()) return new ArrayList<>();
        if (callSessionHeader == null)
            callSessionHeader = new CallSessionHeader();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateList prefix=" + prefix);
        List<SessionInfo> calls = ClientSingleton.getInstance().getCalls(prefix);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateList calls=" + calls.size());
        // Each CallHandler computes its date string on construction, so formatting happens once
        // per search result.
        return calls.stream().map(CallHandler::new).collect(Collectors.toList());
    }

    public void updateHandler(SessionInfo sessionInfo) {
        // Deferred to the UI thread, where getItemCell searches at once, so it can be called from
        // any thread. getItemCell returns null when the session has no cell in the current list.
        // Then nothing is updated.
        ClientSingleton.getInstance().runLater(() -> {
            BaseCell callCell = getItemCell(sessionInfo.getSessionId());
            if (callCell != null)
                callCell.updateNewMessages();
        });
    }

    @Override
    public void refreshCallList() {
        this.updateList(TabBaseView.SCROLL_TO_TOP);
    }

    @Override
    public void updateList() {
        updateList(SCROLL_TO_TOP);
    }

    public void switchToCallsTab() {
        updateList(CLEAR_CALLS);
    }

    public void invalidateTabView() {
        addScrollPane();
    }
}
