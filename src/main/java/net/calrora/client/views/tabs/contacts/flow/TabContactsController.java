/*
 * Shows contacts grouped under ContactInfoHeader rows in a virtualized list. setContactsList
 * rebuilds the header list: three fixed groups on tab 1, and on other tabs favorites, one header
 * per server service, then contacts. updateList hands the work to the base class. In the base
 * class, the cell factory lambda builds ContactInfoCell views and the second lambda asks
 * UpdateLists.updateContactsList for rows built from the headers. Expanding and collapsing come in
 * through addCells and removeCells, which splice header members into dataInfoList in place.
 * Service headers (type 4) instead fetch their members through the client singleton, possibly on a
 * pool thread, and insert them with runLater. Contact add and status events remove the contact
 * from service headers and refresh the list.
 */
package net.calrora.client.views.tabs.contacts.flow;

import static net.calrora.client.connector.ClientSingleton.getInstance;
import static net.calrora.client.connector.ClientSingleton.toLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.threadpool.UpdateListThreadPoolManager;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.TabBaseViewWithRemoveCells;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ContactInfo;
import smile.util.RedirectionException;

public class TabContactsController extends TabBaseViewWithRemoveCells<ContactInfo> implements IGUIObservable,
        IContactsTabActions, ICellSelection {

    /**
     * Group headers in the order setContactsList adds them; they are also read by search,
     * notifications and the row-builder lambda.
     */
    private final List<ContactInfoHeader> headers = new ArrayList<>();
    /**
     * Contacts keyed by service title; addServices copies an entry into a new service header with
     * the same title.
     */
    private final Map<String, List<ContactInfo>> servicesContacts = new HashMap<>();
    private final boolean isNewUnselect = false;
    private AnchorPane anchorScrollPane;

    public TabContactsController(INewMessagesNotification iNewMessagesNotification, int currentTab) {
        super(currentTab, iNewMessagesNotification);

        // Anchoring all four edges at 0 makes the main box fill this pane.
        AnchorPane.setTopAnchor(fx_bvMainBox, 0D);
        AnchorPane.setLeftAnchor(fx_bvMainBox, 0D);
        AnchorPane.setBottomAnchor(fx_bvMainBox, 0D);
        AnchorPane.setRightAnchor(fx_bvMainBox, 0D);
        getChildren().add(fx_bvMainBox);
        initObservable();


        Theme.getInstance().applyTo(Constants.TABS_VIRTUALIZED_SCROLL, this);
        // Tab 1 uses authorized contact items, and any other tab number uses not-authorized items.
        BaseCell.ITEM_MODE item_mode = (currentTab == 1) ? BaseCell.ITEM_MODE.AUTORIZED_CONTACT_ITEM : BaseCell.ITEM_MODE.NOT_AUTORIZED_CONTACT_ITEM;
        setCellFactory(contactInfo -> new ContactInfoCell(item_mode, contactInfo, this, iNewMessagesNotification),
                integer -> UpdateLists.updateContactsList(headers, getCurrentTab() == 1));
        addScrollPane();
    }

    public void setContactsList() {
        // Members are cleared before the headers are dropped, so old headers keep no contact
        // lists.
        for (ContactInfoHeader headers : headers) {
            headers.clearMembers();
        }
        headers.clear();
        // Tab 1 gets types 0, 1 and 2 titled favorites, users and extensions. Other tabs get type
        // 0, then the service headers, then a type 1 header carrying the title for index 3
        // (contacts).
        if (getCurrentTab() == 1) { //contacts, except  not autorized
            headers.add(new ContactInfoHeader(true, 0, getTitle(0)));
            headers.add(new ContactInfoHeader(true, 1, getTitle(1)));
            headers.add(new ContactInfoHeader(true, 2, getTitle(2)));
        } else {
            headers.add(new ContactInfoHeader(false, 0, getTitle(0)));
            addServices();
            headers.add(new ContactInfoHeader(false, 1, getTitle(3)));
        }
        updateList();
    }

    private void addServices() {

        getInstance().getClientConnector().ifPresent(clientConnector -> {
            try {
                // Each element is expected to be a map with "name" and "serviceid" keys. Any
                // exception, including a failed cast, is caught below and printed, and that ends
                // the loop for the remaining services.
                List list = clientConnector.getServices();
                toLog(getClass().getSimpleName(), "addServices list=" + list);
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> pair = (HashMap<String, String>) list.get(i);
                        String title = pair.get("name");
                        String serviceId = pair.get("serviceid");
                        toLog(getClass().getSimpleName(), "addServices title=" + title + " serviceId=" + serviceId);
                        ContactInfoHeader contactInfoHeader = new ContactInfoHeader(false, 4, title);
                        // A header equal to an existing one (by equalsHeader) is not added again;
                        // an exception from equalsHeader counts as not equal.
                        Optional<ContactInfoHeader> optionalContactInfoHeader = headers.stream().filter(existingHeader -> {
                            try {
                                return existingHeader.equalsHeader(contactInfoHeader);
                            } catch (Exception ex1) {
                                return false;
                            }
                        }).findAny();

                        if (optionalContactInfoHeader.isEmpty()) {
                            contactInfoHeader.setServiceId(serviceId);
                            // A service with cached contacts under its title gets a copy of them,
                            // and the collapsed parameter is set to true only when that copy is
                            // non-empty.
                            if (servicesContacts.containsKey(title)) {
                                List<ContactInfo> members = new ArrayList<>(servicesContacts.get(title));
                                contactInfoHeader.setMemberLists(members);
                                contactInfoHeader.setServiceCollapsedParameter(!members.isEmpty());
                            }
                            headers.add(contactInfoHeader);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void updateList() {
        updateList(SCROLL_TO_TOP);
    }

    @Override
    public void updateList(int mode) {
        super.updateListItems(mode);
    }

    @Override
    public List<ContactInfo> getListOnSearch(String prefix) {
        List<ContactInfo> members = new ArrayList<>();
        // Collects getMemberAllItems of every header in header order, then the singleton filters
        // the result by the prefix.
        headers.forEach(contactInfoHeader -> members.addAll(contactInfoHeader.getMemberAllItems()));
        return getInstance().getContactInfoList(members, prefix);
    }

    private void initObservable() {
        String[] actions = {IntentConstants.CONTACT_ADDED, IntentConstants.CONTACT_STATUS_CHANGED};
        getInstance().addObserver(this, actions);
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // When the event data has no "contactInfo", no member is removed but the list is still
        // rebuilt and scrolled to the top.
        ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
        for (ContactInfoHeader contactInfoHeader : headers) {
            // Only service headers (type 4) drop the contact.
            if ((contactInfoHeader.getType() == 4) && (contactInfo != null)) {
                contactInfoHeader.removeMember(contactInfo);
            }
        }
        updateList();
    }

    public void updateHandler(String userId) {
        // Nothing happens when no realized cell shows this user.
        ContactCellView contactCellView = getContactCell_New(userId);
        if (contactCellView != null) contactCellView.update();
    }

    private ContactCellView getContactCell_New(String userId) {
        AtomicReference<ContactCellView> contactCellRef = new AtomicReference<>();
        // Rows are keyed by user id, or by their hashCode as a string when they have none. When
        // several rows match, the last one with a realized cell wins.
        IntStream.range(0, dataInfoList.size()).forEach(i -> {
            ContactInfo contactInfo = dataInfoList.get(i);
            if (userId.equals(getInstance().getUserID(contactInfo) == null ? String.valueOf(contactInfo.hashCode())
                    : getInstance().getUserID(contactInfo))) {
                Cell cell = virtualFlow.getCell(i);
                if (cell != null) contactCellRef.set(((ContactCellView) cell.getNode()));
            }
        });
        return contactCellRef.get();
    }

    /**
     * Types 0 to 3 map to string resource keys; any other type yields an empty title.
     */
    private String getTitle(int type) {
        String title = "";
        switch (type) {
            case 0:
                title = getInstance().getString("contacts_favorites");
                break;
            case 1:
                title = getInstance().getString("contacts_users");
                break;
            case 2:
                title = getInstance().getString("contacts_extensions");
                break;
            case 3:
                title = getInstance().getString("contacts_contacts");
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public void removeCells(ContactInfoHeader contactInfoHeader) {
        toLog(getClass().getSimpleName(), "removeCells contactInfoHeader=" + contactInfoHeader.toString() +
                " getType()=" + contactInfoHeader.getType() + " list=" + contactInfoHeader.getMemberLists().size());
        // Collapsing a service header rebuilds the whole list and scrolls to the top. Other
        // headers cut their member block out in place: with [H, a, b, H2, c] and members [a, b],
        // the index is 1 and subList(1, 3) is cleared, leaving [H, H2, c]. If the members are not
        // found as one contiguous run, nothing is removed.
        if (contactInfoHeader.getType() == 4) {
            updateList();
        } else {
            int i = Collections.indexOfSubList(dataInfoList, contactInfoHeader.getMemberLists());
            if (i != -1) {
                dataInfoList.subList(i, i + contactInfoHeader.getMemberLists().size()).clear();
            }
            toLog(getClass().getSimpleName(), "removeCells i=" + i + " dataInfoList=" + dataInfoList.size());
        }
    }

    @Override
    public void addCells(ContactInfoHeader contactInfoHeader) {
        toLog(getClass().getSimpleName(), "addCells contactInfoHeader=" + contactInfoHeader.toString() +
                " getType()=" + contactInfoHeader.getType() + " list=" + contactInfoHeader.getMemberLists().size());
        if (contactInfoHeader.getType() == 4) {
            addServicesContactsToList(contactInfoHeader);
        } else {
            // Expanding inserts the members directly after the header: with [H, H2, c], H is found
            // at 0 and its members go in at index 1. If the header is not in the list, nothing is
            // inserted.
            int i = Collections.indexOfSubList(dataInfoList, Collections.singletonList(contactInfoHeader));
            if (i != -1) {
                dataInfoList.addAll(i + 1, contactInfoHeader.getMemberLists());
            }
        }
    }

    private void test(ContactInfoHeader contactInfoHeader) {
        final String relocate = "https://helpdesk.example/oauth/authorizations/new?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=https://services.example/services/Zendesk&scope=read%20write&state=YOUR_STATE";
        getInstance().openWebBrowser(relocate);
    }

    private final long lastSendedRequest = 0;

    /**
     * Fills an expanded service header, preferring cached data and refreshing from the server at
     * most once every 30 s.
     */
    public void addServicesContactsToList(ContactInfoHeader contactInfoHeader) {
        AtomicReference<String> serviceId = new AtomicReference<>(contactInfoHeader.getServiceId());
        toLog(getClass().getSimpleName(), "updateServiceContacts start serviceId " + serviceId);
        // A redirection stored from an earlier request opens its location in the browser, drops
        // the service's contacts and ends without loading anything.
        Exception exception = getInstance().getLastServiceContastsException(serviceId.get());
        if (exception instanceof RedirectionException) {
            getInstance().openWebBrowser(((RedirectionException) exception).getLocation());
            getInstance().removeServiceContacts(serviceId.get());
            return;
        }
        Optional<List<ContactInfo>> optionalContactInfos = getInstance().getServiceContacts(serviceId.get());
        // Records the rows inserted from the locally loaded list, so a later server refresh can
        // remove exactly those rows before inserting the new ones.
        AtomicReference<List<ContactInfo>> shownRows = new AtomicReference<>(Collections.emptyList());
        // When no list is in memory, a stored list is loaded and shown at once if present.
        if (optionalContactInfos.isEmpty()) {
            optionalContactInfos = getInstance().loadServiceContacts(serviceId.get());
            if (optionalContactInfos.isPresent()) {
                toLog(getClass().getSimpleName(), "loadedServiceContacts list count= " + optionalContactInfos.get().size());
                contactInfoHeader.setMemberLists(optionalContactInfos.get());
                shownRows.set(new ArrayList<>(optionalContactInfos.get()));
                updateServiceList(contactInfoHeader, false, serviceId);
            }
        }

        toLog(getClass().getSimpleName(), "Local updateServiceContacts requested list count= " + optionalContactInfos.map(List::size).orElse(0));
        // reuse the cached list if the server was asked within the last 30 seconds
        if (((System.currentTimeMillis() - getInstance().getLastServiceContastsRequest(serviceId.get())) <= 30000) && !optionalContactInfos.isEmpty()) {
            optionalContactInfos.ifPresent(list -> {
                toLog(getClass().getSimpleName(), "updateServiceContacts cached list count= " + list.size());
                contactInfoHeader.setMemberLists(list);
                updateServiceList(contactInfoHeader, false, serviceId);
            });
        } else {
            // The timestamp is set before the fetch starts, so another expand within 30 s uses the
            // cache instead of fetching again.
            getInstance().setLastServiceContastsRequest(serviceId.get());
            // The loading pane appears only when there is nothing to show in the meantime.
            if (optionalContactInfos.isEmpty() || optionalContactInfos.get().isEmpty()) {
                getInstance().addLoadingPane(getInstance().getString("loading_contacts"), false);
            }
            // The server call runs on the update-list pool; all changes to dataInfoList are posted
            // back with runLater.
            UpdateListThreadPoolManager.getInstance().execute(() -> {
                if (getInstance().getServiceContactsFromServer(serviceId.get())) {
                    Optional<List<ContactInfo>> list = getInstance().getServiceContacts(serviceId.get());
                    toLog(getClass().getSimpleName(), "updateServiceContacts requested list count= " + list.map(List::size).orElse(0));
                    list.ifPresent(contactInfos -> {
                        List<ContactInfo> shown = shownRows.get();
                        // Previously shown rows are removed first, so the refreshed members do not
                        // appear twice.
                        if (!shown.isEmpty()) {
                            getInstance().runLater(() -> {
                                int j = Collections.indexOfSubList(dataInfoList, shown);
                                if (j != -1) dataInfoList.subList(j, j + shown.size()).clear();
                            });
                        }
                        contactInfoHeader.setMemberLists(contactInfos);
                        updateServiceList(contactInfoHeader, false, serviceId);
                    });
                } else {
                    // On failure the loading pane is removed, and a redirection opens the browser
                    // and drops the service's contacts, as at the start.
                    Exception rException = getInstance().getLastServiceContastsException(serviceId.get());
                    toLog(getClass().getSimpleName(), "Local updateServiceContacts rException " + rException);
                    getInstance().removeLoadingPane();
                    if (rException instanceof RedirectionException) {
                        getInstance().openWebBrowser(((RedirectionException) rException).getLocation());
                        getInstance().removeServiceContacts(serviceId.get());
                    }
                }
            });
        }
    }

    /**
     * Runs on the FX thread. It inserts the header's members right after the header. For a large
     * member list it may show an alert, where "@" becomes 1000 and "#" becomes the service id, but
     * only when isMemberListEmpty is true. It then refreshes the visible handles. The loading pane
     * is removed in every case.
     */
    private void updateServiceList(ContactInfoHeader contactInfoHeader, boolean isMemberListEmpty, AtomicReference<String> serviceId) {
        getInstance().runLater(() -> {
            // A header that is no longer in dataInfoList gets no rows inserted, for example after
            // a rebuild in the meantime.
            int i = Collections.indexOfSubList(dataInfoList, Collections.singletonList(contactInfoHeader));
            toLog(getClass().getSimpleName(), "addServicesContactsToList start index = " + i + " dataInfoList=" + dataInfoList.size() + " contactInfoHeader.getMemberLists()=" + contactInfoHeader.getMemberLists().size());
            if (i != -1) {
                dataInfoList.addAll(i + 1, contactInfoHeader.getMemberLists());
            }
            toLog(getClass().getSimpleName(), "addServicesContactsToList dataInfoList=" + dataInfoList.size());
            if (contactInfoHeader.isLargeMemberList()) {
                if (isMemberListEmpty) {
                    String message = getInstance().getString("downloaded_service_contacts_warning");
                    message = message.replace("@", String.valueOf(1000));
                    message = message.replace("#", serviceId.get());
                    getInstance().showAlert(message);
                }
                updateHeader();
            }
            getInstance().removeLoadingPane();
        });
    }

    private void updateHeader() {
        updateVisibleHandles();
    }

    @Override
    public void addScrollPane() {
        // Releasing the previous pane first keeps repeated calls from stacking panes or leaving an
        // old width binding.
        releaseScrollPane();
        anchorScrollPane = new AnchorPane();
        anchorScrollPane.prefWidthProperty().bind(widthProperty());
        super.addScrollPane(anchorScrollPane);
        VBox.setVgrow(anchorScrollPane, Priority.ALWAYS);
        fx_bvMainBox.getChildren().add(anchorScrollPane);
    }

    private void releaseScrollPane() {
        // The old pane is removed and unbound only when the main box has children.
        if (!fx_bvMainBox.getChildren().isEmpty()) {
            fx_bvMainBox.getChildren().remove(anchorScrollPane);
            if (anchorScrollPane != null) anchorScrollPane.prefWidthProperty().unbind();
        }
    }

    public void contactInfoRemoved(ContactInfo contactInfo) {
        // Every row whose user id equals the removed contact's is dropped. The header rows still
        // in the list are then collected and each one drops the contact from its members.
        dataInfoList.removeIf(member -> getInstance().getUserID(contactInfo).equals(getInstance().getUserID(member)));

        dataInfoList.stream().filter(item -> item instanceof ContactInfoHeader).collect(Collectors.toList()).forEach((Consumer<ContactInfo>) header -> {
            ContactInfoHeader contactInfoHeader = (ContactInfoHeader) header;
            contactInfoHeader.removeMember(contactInfo);
        });
    }
}
