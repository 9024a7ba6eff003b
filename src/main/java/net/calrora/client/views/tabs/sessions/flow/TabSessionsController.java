/*
 * Drives the sessions tab: a virtualized list that shows group and direct sessions under two
 * collapsible header rows and keeps it current as messages arrive. The flat item list comes from
 * the cell factory's list supplier whenever updateList runs, which happens on an
 * UPDATE_SESSIONS_LIST notification and on header collapse or expand. Incoming messages pass
 * through runLater twice before onMessageReceived moves the session's row up under its header or
 * below the pinned chats, then refreshes the row's unread marker and its header's label. Headers
 * must exist before any lookup by GROUPS or DIRECT_SESSIONS, and the first updateListItems call
 * creates them.
 */
package net.calrora.client.views.tabs.sessions.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import javafx.scene.Node;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.tabs.TabBaseView;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.ISessionsTabActions;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class TabSessionsController extends TabBaseView<SessionInfo> implements IGUIObservable, ISessionsTabActions {
    /**
     * Holds the two header rows. updateListItems adds GROUPS first and DIRECT_SESSIONS second, so
     * the constants 0 and 1 double as indexes here; the list is empty until the first list update.
     */
    private final List<SessionInfoHeader> headers = new ArrayList<>();

    public TabSessionsController(INewMessagesNotification iNewMessagesNotification) {
        super(3, iNewMessagesNotification);
        initObservable();
        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);
        // The first function builds one cell per item; the second supplies the item list, clearing
        // the cached new-messages state before asking UpdateLists for rows derived from the
        // headers.
        setCellFactory(
                sessionInfo -> new SessionInfoCell(sessionInfo, this, iNewMessagesNotification)
                , integer -> {
                    iNewMessagesNotification.invalidateSessionsNewMessages();
                    return UpdateLists.updateSessionsList(headers);
                });
        addScrollPane();
    }

    @Override
    public void updateList() {
        updateList(SCROLL_TO_TOP);
    }

    @Override
    public void updateList(int pos) {
        updateListItems(pos);
    }

    @Override
    public void updateListItems(int position) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateList start");
        // Headers are created once and reused, so their member lists and collapse state carry over
        // to later refreshes.
        if (headers.isEmpty()) {
            headers.add(new SessionInfoHeader(SessionInfoHeader.GROUPS));
            headers.add(new SessionInfoHeader(SessionInfoHeader.DIRECT_SESSIONS));
        }
        super.updateListItems(position);
    }

    @Override
    public List<SessionInfo> getListOnSearch(String val) {
        // Copies the groups' members so adding the direct sessions leaves the header's own list
        // untouched; the search runs over the combined list in ClientSingleton.
        List<SessionInfo> members = new ArrayList<>(headers.get(SessionInfoHeader.GROUPS).getMemberLists());
        members.addAll(headers.get(SessionInfoHeader.DIRECT_SESSIONS).getMemberLists());
        return ClientSingleton.getInstance().getSessions(members, val);
    }

    private void initObservable() {
        var actions = new String[]{Constants.UPDATE_SESSIONS_LIST};
        ClientSingleton.getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        if (action.equals(Constants.UPDATE_SESSIONS_LIST)) {
            updateList(SCROLL_TO_TOP);
            // An optional tab index in the payload selects a tab after the refresh; a missing key
            // maps to -1, meaning no switch.
            var tab = data.get("tab") == null ? -1 : (Integer) data.get("tab");
            if (tab != -1) {
                ClientSingleton.getInstance().switchTab(tab);
            }
        }
        if (data != null) data.clear();
    }

    public void onMessageReceivedOrUpdated(SessionInfo sessionInfo,
                                           MessageInfo messageInfo) {
        ClientSingleton.getInstance().
                runLater(() -> onMessageROrU(sessionInfo, messageInfo));
    }

    private void onMessageROrU(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (messageInfo == null || sessionInfo == null) return;
        // Type 14 only redraws the session's cell (mode 0) and never reorders; otherwise only
        // statuses 0, 1, 3 and 12 go on, and all other statuses are ignored.
        if (messageInfo.getType() == 14) {
            updateHandler(sessionInfo, 0);
        } else if (messageInfo.getStatus() == 0
                || messageInfo.getStatus() == 3
                || messageInfo.getStatus() == 1
                || messageInfo.getStatus() == 12) {
            // A missing nodisturb property counts as false; a session with it set to true is left
            // unchanged.
            boolean noDisturb = sessionInfo.getProperty("nodisturb") != null
                    && (boolean) sessionInfo.getProperty("nodisturb");
            if (noDisturb) return;
            ClientSingleton.getInstance().runLater(
                    () -> onMessageReceived(sessionInfo)
            );
        }
    }

    private void onMessageReceived(SessionInfo sessionInfo) {
        SessionInfoHeader groups;
        groups = sessionInfo.isGroup() ?
                headers.get(SessionInfoHeader.GROUPS) : headers.get(SessionInfoHeader.DIRECT_SESSIONS);
        SessionHeaderCellView sessionHeaderCellView = getSessionHeaderCell(groups.getSessionId());
        // A message in an unpinned chat expands its collapsed section by clicking the header cell,
        // which works only while that header is visible.
        if (!ClientSingleton.getInstance().isPinnedChat(sessionInfo)) {
            if (groups.isCollapse() && sessionHeaderCellView != null) sessionHeaderCellView.click();
        }
        AtomicInteger atomicInteger = new AtomicInteger(-1);
        // Scans the whole list without stopping, so a repeated id would yield the last index; -1
        // means the session has no row, for instance because its section is collapsed.
        IntStream.range(0, dataInfoList.size())
                .forEach(i -> {
                    SessionInfo sessionInfo1 = dataInfoList.get(i);
                    if (sessionInfo1.getSessionId().equals(sessionInfo.getSessionId())) {
                        atomicInteger.set(i);
                    }
                });
        if (atomicInteger.get() != -1) {
            // A row directly below a header already leads its section, so only its unread marker
            // is refreshed; any other row, index 0 included, is moved by updateSessionsList.
            if (atomicInteger.get() > 0 && dataInfoList.get(atomicInteger.get() - 1) instanceof SessionInfoHeader) {
                if (iNewMessagesNotification.isNeedNotifyOnNewMessage(sessionInfo)) {
                    updateHandler(sessionInfo, 1);
                }
            } else updateSessionsList(atomicInteger);
        } else {
            // Without a row, a session that already leads its header's member list needs only the
            // marker; otherwise the whole list is rebuilt after a 50 ms delay.
            if (groups.isFirstIndex(sessionInfo.getSessionId())) {
                if (iNewMessagesNotification.isNeedNotifyOnNewMessage(sessionInfo)) {
                    updateHandler(sessionInfo, 1);
                }
            } else {
                TimerExecutor.getInstance().setMyAction(this::updateList)
                        .startWithDelay(50);
            }
        }
    }

    private void updateSessionsList(AtomicInteger atomicInteger) {
        synchronized (dataInfoList) {
            var removed = dataInfoList.remove((int) atomicInteger.get());
            var dGroups = headers.get(SessionInfoHeader.DIRECT_SESSIONS);
            var groups = headers.get(SessionInfoHeader.GROUPS);
            // Walks upward from the old position: an unpinned session stops at its header or the
            // nearest pinned chat, a pinned one only at its header, and is reinserted just below.
            // Example: [header, pinned A, B, C] with C unpinned at 3; index 2 is B, index 1 is
            // pinned A, so C goes to 2, giving [header, A, C, B]. If nothing matches, the row
            // returns to its old index.
            for (int i = atomicInteger.get() - 1; i >= 0; --i) {
                var sessionInfoHeader = removed.isGroup() ? groups : dGroups;
                if (!ClientSingleton.getInstance().isPinnedChat(removed)) {
                    if (dataInfoList.get(i).equals(sessionInfoHeader)
                            || ClientSingleton.getInstance().isPinnedChat(dataInfoList.get(i))) {
                        atomicInteger.set(i + 1);
                        break;
                    }
                } else if (dataInfoList.get(i).equals(sessionInfoHeader)) {
                    atomicInteger.set(i + 1);
                    break;
                }
            }
            dataInfoList.add(atomicInteger.get(), removed);
            // Sorts both headers' live member lists in place by SessionInfo's natural order, which
            // isFirstIndex and later rebuilds read.
            Collections.sort(groups.getMemberLists());
            Collections.sort(dGroups.getMemberLists());
            updateHandler(removed, 1);
        }
    }

    private void handlerUpdate(SessionInfo sessionInfo, int i) {
        // Does nothing while the session has no cell. Mode 0 redraws the whole cell; any other
        // value refreshes only the unread count and then its header's label.
        var sessionCell = getItemCell(sessionInfo.getSessionId());
        if (sessionCell != null) {
            if (i == 0) sessionCell.update();
            else {
                sessionCell.updateNewMessages();
                updateGroupsHandlers(sessionInfo);
            }
        }
    }

    private void updateGroupsHandlers(SessionInfo sessionInfo) {
        SessionInfoHeader groups = headers.get(SessionInfoHeader.GROUPS);
        SessionInfoHeader dGroups = headers.get(SessionInfoHeader.DIRECT_SESSIONS);
        // The groups header is checked first; a session in neither member list changes no label.
        if (groups.getMemberLists().contains(sessionInfo)) {
            SessionHeaderCellView sessionHeaderCellView = getSessionHeaderCell(groups.getSessionId());
            if (sessionHeaderCellView != null) sessionHeaderCellView.setNewMessagesLabel();
        } else {
            if (dGroups.getMemberLists().contains(sessionInfo)) {
                SessionHeaderCellView sessionHeaderCellView = getSessionHeaderCell(dGroups.getSessionId());
                if (sessionHeaderCellView != null) sessionHeaderCellView.setNewMessagesLabel();
            }
        }
    }

    @Override
    public void updateVisibleHandles() {
        super.updateVisibleHandles();
        // After the base refresh both header labels are refreshed too; a header scrolled out of
        // view is skipped.
        SessionInfoHeader groups = headers.get(SessionInfoHeader.GROUPS);
        SessionHeaderCellView sessionHeaderCellView = getSessionHeaderCell(groups.getSessionId());
        if (sessionHeaderCellView != null) sessionHeaderCellView.setNewMessagesLabel();
        SessionInfoHeader dGroups = headers.get(SessionInfoHeader.DIRECT_SESSIONS);
        sessionHeaderCellView = getSessionHeaderCell(dGroups.getSessionId());
        if (sessionHeaderCellView != null) sessionHeaderCellView.setNewMessagesLabel();
    }

    public void updateHandler(SessionInfo sessionInfo, int i) {
        // Defers the update through runLater; i selects the mode handled in handlerUpdate.
        ClientSingleton.getInstance().runLater(() -> handlerUpdate(sessionInfo, i));
    }

    public void setMute(SessionInfo sessionInfo) {
        var sessionCell = getItemCell(sessionInfo.getSessionId());
        // The cast expects the cell found for a session id to be a SessionCellView.
        if (sessionCell != null) ((SessionCellView) sessionCell).setMute();
    }

    @Override
    public void removeCells(SessionInfoHeader sessionInfoHeader) {
        // Any header collapse or expand rebuilds the whole list and scrolls to the top.
        updateList();
    }

    @Override
    public void addCells(SessionInfoHeader sessionInfoHeader) {
        updateList();
    }

    @SuppressWarnings("unused")
    private SessionHeaderCellView getSessionHeaderCell(String id) {
        AtomicReference<SessionHeaderCellView> aSessionCell = new AtomicReference<>();
        try {
            // Only the visible cells, the last one included, are scanned. A header view without a
            // session id is compared by its hash code as a string.
            for (int i = virtualFlow.getFirstVisibleIndex(); i <= virtualFlow.getLastVisibleIndex(); i++) {
                Node node = virtualFlow.getCell(i).getNode();
                if (node instanceof SessionHeaderCellView) {
                    SessionHeaderCellView sessionHeaderCellView = (SessionHeaderCellView) node;
                    if (id != null && id.equals(sessionHeaderCellView.getSessionId() == null
                            ? String.valueOf(sessionHeaderCellView.hashCode())
                            : sessionHeaderCellView.getSessionId())) {
                        aSessionCell.set(sessionHeaderCellView);
                        break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException | IllegalStateException | NullPointerException ex) {
            ex.printStackTrace();
        }
        // Returns null when the header is not among the visible cells or the scan failed; the
        // caught exceptions are printed rather than thrown, so callers only null-check.
        return aSessionCell.get();
    }

}
