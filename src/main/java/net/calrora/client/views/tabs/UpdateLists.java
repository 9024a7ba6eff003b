/*
 * Turns client data held by ClientSingleton into flat lists for the chat, contacts, sessions and
 * calls views, where header or date marker objects sit in the same list as the items they
 * introduce. Each builder filters its source, buckets the items with Collectors.groupingBy (into a
 * reverse-ordered TreeMap when the key is date text) and then walks the buckets to append markers
 * and members in display order. Most builders read the optional ClientConnector and return an
 * empty list when it is absent. Caller-supplied header objects are changed as a side effect: the
 * contact and session builders store each header's computed member list on it.
 */
package net.calrora.client.views.tabs;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.threadpool.SingleThreadPoolManager;
import net.calrora.client.views.chat.cell.MessageInfoDate;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Stateless holder of static list builders; each call computes a fresh result list from the
 * singleton's current data.
 */
public class UpdateLists {

    private static final String TAG = "UpdateLists"; // TAG для сообщений в логе
    public static Scheduler scheduler = Schedulers.from(SingleThreadPoolManager.getInstance().getThreadPoolExecutor()); // выделяем обновлению единственный поток

    /**
     * Returns chat rows for one session: messages grouped by their date text, each group followed
     * by a MessageInfoDate marker. A null session yields an empty list. When filterMode is not 0,
     * find must be non-null because isEmpty() is called on it.
     */
    public static List<MessageInfo> getMessagesList(SessionInfo sessionInfo, int filterMode, String find) {
        ClientSingleton.toLog(TAG, "updateChatList sessionInfo = " + sessionInfo);
        List<MessageInfo> messageInfoNodeList = new ArrayList<>();
        if (sessionInfo == null) {
            return messageInfoNodeList;
        }
        ClientSingleton.toLog(TAG, "updateChatList sessionInfo.getMessages().size() = " + sessionInfo.getMessages().size() + " filterMode=" + filterMode);

        // Sorts the session's own message list in place by MessageInfo's natural order, so the
        // session object is changed too.
        Collections.sort(sessionInfo.getMessages());
        Optional<ClientConnector> clientConnector = ClientSingleton.getInstance().getClientConnector();
        // Without a connector every message maps to the same key, so all messages fall into a
        // single group with one marker.
        Function<MessageInfo, String> toDate = messageInfo -> {
            if (clientConnector.isPresent()) {
                return ClientSingleton.getInstance().getDateWMonthString(messageInfo.getTime());
            } else return "";
        };
        List<MessageInfo> list = new ArrayList<>();
        Map<String, Object> filterMap = new HashMap<>();
        // Mode 0 shows every message locally. Any other mode queries the connector, and a mode
        // outside 1 to 4 with no search text sends an empty filter map.
        if (filterMode == 0) {
            list.addAll(sessionInfo.getMessages());
        } else {
            // a search text takes precedence over the filter mode
            if (find.isEmpty()) {
                // Modes map to filter entries as follows: 1 and 4 set "type" (8 and 2), and 2 and
                // 3 set "code" (1 and 8).
                if (filterMode == 1) {
                    filterMap.put("type", 8);
                } else if (filterMode == 4) {
                    filterMap.put("type", 2);
                } else if (filterMode == 2) {
                    filterMap.put("code", 1);
                } else if (filterMode == 3) {
                    filterMap.put("code", 8);
                }
            } else {
                filterMap.put("find", find);
            }
            // Runs only when a connector is present; otherwise a filtered request leaves the list
            // empty and the method returns no rows.
            ClientSingleton.getInstance().getClientConnector().ifPresent(
                    clientConnector_ -> {
                        ClientSingleton.toLog(TAG, "updateChatList filterMap = " + filterMap + " " + sessionInfo.getFirstMessage().getTime());
                        try {
                            List<MessageInfo> list_ = clientConnector_.findMessages(
                                    sessionInfo,
                                    filterMap
                            );
                            // Server results are ordered newest first by time before grouping, so
                            // the per-group reversal below yields oldest first within each date.
                            list.addAll(list_.stream()
                                    .sorted((o1, o2) -> Long.compare(o2.getTime(), o1.getTime()))
                                    .collect(Collectors.toList()));
                        } catch (Exception e) {
                            // A failed search is only printed; the method continues with whatever
                            // is in the list, which may be nothing.
                            e.printStackTrace();
                        }
                    });
        }
        ClientSingleton.toLog(TAG, "updateChatList list = " + list.size());
        // Date keys are strings, so the TreeMap orders groups by descending string comparison of
        // the date text, not by timestamp.
        Supplier<TreeMap<String, List<MessageInfo>>> createTreeMap = () -> new TreeMap<>(Comparator.reverseOrder());
        Collector<MessageInfo, ?, List<MessageInfo>> downStream = Collectors.toList();
        Collector<MessageInfo, ?, TreeMap<String, List<MessageInfo>>> collector = Collectors.groupingBy(
                toDate,
                createTreeMap,
                downStream
        );
        TreeMap<String, List<MessageInfo>> map = list.stream()
                .collect(collector);
        // For each key, largest first, the group's messages are added in reverse of their stream
        // order and the date marker comes after them. For example, keys "B" and "A" with groups
        // [b1,b2] and [a1] produce b2, b1, Date B, a1, Date A.
        map.forEach((k, v) -> {
            for (int i = v.size() - 1; i >= 0; i--) {
                MessageInfo messageInfo = v.get(i);
                messageInfoNodeList.add(messageInfo);
            }
            messageInfoNodeList.add(new MessageInfoDate(k));
        });
        ClientSingleton.toLog(TAG, "messageInfoNodeList = " + messageInfoNodeList.size());
        return messageInfoNodeList;
    }


    /**
     * Builds date-grouped rows for an arbitrary message list, with each marker placed before its
     * group, and also returns the last marker created. An empty input gives an empty list and a
     * reference holding null.
     */
    public static Pair<AtomicReference<MessageInfoDate>, List<MessageInfo>> addDateCells(List<MessageInfo> list) {
        List<MessageInfo> messageInfoNodeList = new ArrayList<>();
        // Unlike getMessagesList, the date is computed without checking for a connector.
        Function<MessageInfo, String> toDate = messageInfo -> ClientSingleton.getInstance().getDateWMonthString(messageInfo.getTime());
        ClientSingleton.toLog(TAG, "addDateCells list = " + list.size());
        Supplier<TreeMap<String, List<MessageInfo>>> createTreeMap = () -> new TreeMap<>(Comparator.reverseOrder());
        Collector<MessageInfo, ?, List<MessageInfo>> downStream = Collectors.toList();
        Collector<MessageInfo, ?, TreeMap<String, List<MessageInfo>>> collector = Collectors.groupingBy(
                toDate,
                createTreeMap,
                downStream
        );
        TreeMap<String, List<MessageInfo>> map = list.stream()
                .collect(collector);
        // AtomicReference serves as a mutable holder the lambda can update, since locals captured
        // by lambdas must be effectively final.
        AtomicReference<MessageInfoDate> lastDate = new AtomicReference<>();
        // descendingMap reverses the reverse-ordered map, so groups are visited in ascending key
        // order and lastDate ends as the marker of the greatest key. For example, keys "A" and "B"
        // give Date A, the A messages reversed, then Date B, the B messages reversed, and lastDate
        // holds Date B.
        map.descendingMap().forEach((k, v) -> {
            MessageInfoDate lastDateM = new MessageInfoDate(k);
            lastDate.set(lastDateM);
            messageInfoNodeList.add(lastDateM);
            for (int i = v.size() - 1; i >= 0; i--) {
                MessageInfo messageInfo = v.get(i);
                messageInfoNodeList.add(messageInfo);
            }
        });
        ClientSingleton.toLog(TAG, "addDateCells messageInfoNodeList = " + messageInfoNodeList.size());
        return new Pair<>(lastDate, messageInfoNodeList);
    }

    /**
     * Builds the contacts view: each header is followed by its deduplicated, sorted members unless
     * it is collapsed. groupName selects authorized contacts (excluding the current user) bucketed
     * as favorite 0, user 1 or other 2, or non-authorized contacts bucketed as favorite 0 or other
     * 1.
     */
    public static List<ContactInfo> updateContactsList(List<ContactInfoHeader> headers, boolean groupName) {
        ArrayList<ContactInfo> items = new ArrayList<>();
        // Without a connector no headers are added and an empty list is returned.
        ClientSingleton.getInstance().getClientConnector().ifPresent(
                clientConnector -> {
                    Stream<ContactInfo> stream = ClientSingleton.getInstance().getContactInfoStream();

                    long lStartTime = System.currentTimeMillis();
                    List<ContactInfo> contactsList;
                    Function<ContactInfo, Integer> toFavorite;
                    // Bucket numbers are matched against ContactInfoHeader.getType() below, so
                    // header types decide which bucket each header shows.
                    if (groupName) {
                        contactsList = stream.distinct()
                                .filter(getAutorizedContacts())
                                .filter(item -> !ClientSingleton.getInstance().getUserID(item).equals(clientConnector.getUserId()))
                                .collect(Collectors.toList());

                        toFavorite = ContactInfoCell -> {
                            if (ContactInfoCell.isFavorite()) {
                                return 0;
                            } else if (ContactInfoCell.isUser()) {
                                return 1;
                            } else {
                                return 2;
                            }
                        };
                    } else {
                        contactsList = stream.distinct()
                                .filter(getNotAutorizedContacts())
                                .collect(Collectors.toList());
                        toFavorite = ContactInfoCell -> {
                            if (ContactInfoCell.isFavorite()) {
                                return 0;
                            } else {
                                return 1;
                            }
                        };
                    }

                    Collector<ContactInfo, ?, Map<Integer, List<ContactInfo>>> collector = Collectors.groupingBy(toFavorite);
                    Map<Integer, List<ContactInfo>> contactInfoLists = contactsList.stream()
                            .collect(collector);
                    // contacts already shown among favorites are dropped from the group of type 1
                    List<ContactInfo> list = contactInfoLists.get(0);
                    // distinct() compares with equals, so separate ContactInfo objects sharing a
                    // user ID can land in both bucket 0 and bucket 1. This pass removes from
                    // bucket 1 every entry whose user ID matches a favorite.
                    if (list != null && !list.isEmpty()) {
                        List<ContactInfo> list2 = contactInfoLists.get(1);
                        if (list2 != null&&!list2.isEmpty()) {
                            list.forEach(contactInfo ->
                                    list2.removeIf(contactInfo1 -> ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(contactInfo1))));
                        }
                    }

                    // Every header is added, even one whose bucket is empty; such a header shows
                    // no members and keeps its previous member list.
                    for (ContactInfoHeader contactInfoHeader : headers) {
                        List<ContactInfo> contactList = contactInfoLists.get(contactInfoHeader.getType());
                        items.add(contactInfoHeader);
                        // a header of type 4 keeps its own member list
                        if (contactInfoHeader.getType() == 4) {

                            // An empty own list becomes null, so setMemberLists is skipped and the
                            // header is shown alone.
                            contactList = contactInfoHeader.getMemberLists().isEmpty() ? null : contactInfoHeader.getMemberLists();
                        }
                        if (contactList != null) {
                            // Members are deduplicated by user ID, with a contact that has no ID
                            // falling back to its hashCode text. They are then sorted by
                            // ContactInfo's natural order before being stored on the header.
                            List<ContactInfo> membersList = contactList.stream()
                                    .filter(ClientSingleton.getInstance().distinctByKey(
                                            contactInfo -> ClientSingleton.getInstance().getUserID(contactInfo) == null ?
                                                    String.valueOf(contactInfo.hashCode()) : ClientSingleton.getInstance().getUserID(contactInfo)))
                                    .sorted()
                                    .collect(Collectors.toList());
                            contactInfoHeader.setMemberLists(membersList);
                            if (!contactInfoHeader.isCollapse()) {
                                items.addAll(membersList);
                            }
                        }

                    }
                }
        );
        return items;
    }

    /**
     * Builds the sessions view for the given headers. Bucket 0 holds group chats and sessions with
     * more than one party; bucket 1 holds the rest, and each header shows the bucket equal to its
     * type. Without a connector the result is empty.
     */
    public static List<SessionInfo> updateSessionsList(List<SessionInfoHeader> headers) {
        List<SessionInfo> items = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(
                clientConnector -> {
                    Function<SessionInfo, Integer> toFavorite = SessionInfo -> {
                        if (SessionInfo.isGroup() || SessionInfo.getParties().size() > 1) {
                            return 0;
                        } else {
                            return 1;
                        }
                    };
                    Collector<SessionInfo, ?, Map<Integer, List<SessionInfo>>> collector = Collectors.groupingBy(toFavorite);
                    Stream<SessionInfo> stream = ClientSingleton.getInstance().getSessionInfoStream();

                    // Keeps sessions that have an ID, are not slots and whose status is not 10, 5
                    // or 4, then deduplicates them by session ID.
                    Map<Integer, List<SessionInfo>> sessionInfoLists = stream
                            .filter(filterSessionInfo -> filterSessionInfo.getSessionId() != null &&
                                    filterSessionInfo.getStatus() != 10 &&
                                    filterSessionInfo.getStatus() != 5 &&
                                    filterSessionInfo.getStatus() != 4 && !filterSessionInfo.isSlot())
                            .filter(ClientSingleton.getInstance().distinctByKey(SessionInfo::getSessionId))
                            .filter(filterLastMessage -> {
                                        // Group sessions pass regardless of content, while other
                                        // sessions need a last chat message to be listed.
                                        if (filterLastMessage.isGroup()) {
                                            return true;
                                        }
                                        return filterLastMessage.getLastChatMessage() != null;
                                    }

                            ).collect(collector);
                    for (SessionInfoHeader sessionInfoHeader : headers) {
                        long lEndTime = System.currentTimeMillis();
                        // A header whose type has no bucket is still added but gets no members and
                        // keeps its previous member list.
                        List<SessionInfo> list = sessionInfoLists.get(sessionInfoHeader.getType());
                        items.add(sessionInfoHeader);
                        if (list != null) {
                            List<SessionInfo> membersList = list.stream()
                                    .filter(ClientSingleton.getInstance().distinctByKey(SessionInfo::getSessionId))
                                    .sorted()
                                    .collect(Collectors.toList());
                            // Rows are read back from the header's pinned and unpinned getters
                            // after this call, so the header decides how the stored members are
                            // split and ordered.
                            sessionInfoHeader.setMemberLists(membersList);
                            // pinned sessions stay visible even when the header is collapsed
                            if (!sessionInfoHeader.isCollapse()) {
                                items.addAll(sessionInfoHeader.getPinnedMembersList());
                                items.addAll(sessionInfoHeader.getUnpinnedSessionsList());
                            } else {
                                items.addAll(sessionInfoHeader.getPinnedMembersList());
                            }
                        }

                    }
                }
        );
        return items;
    }

    /**
     * Builds the calls view: the header, then for each call date a CallDateHandler followed by
     * that day's calls wrapped in CallHandler, newest first. A collapsed header limits the list to
     * the calls matched below.
     */
    public static List<SessionInfo> updateCallsList(CallSessionHeader callSessionHeader) {
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        List<SessionInfo> calls = ClientSingleton.getInstance().getCalls();
        // Sessions with no last message get time 0, so all of them share one date key.
        Function<SessionInfo, String> toCallDate = callsInfoCell -> ClientSingleton.getInstance().getDateWMonthString(getLastCallTime(callsInfoCell));
        Supplier<TreeMap<String, List<SessionInfo>>> createTreeMap = () -> new TreeMap<>(Collections.reverseOrder());
        Collector<SessionInfo, ?, List<SessionInfo>> downStream = Collectors.toList();
        Collector<SessionInfo, ?, TreeMap<String, List<SessionInfo>>> collector = Collectors.groupingBy(
                toCallDate,
                createTreeMap,
                downStream
        );

        TreeMap<String, List<SessionInfo>> treeMap;
        // The header's collapse flag is read here to pick the filter; the header itself is always
        // added as the first row.
        if (!callSessionHeader.isCollapse()) {
            treeMap = calls.stream()
                    .collect(collector);
        } else {
            // collapsed header: only calls with status 5 and zero duration
            treeMap = calls.stream()
                    .filter(callsInfoCell -> {
                        MessageInfo call = callsInfoCell.getLastCall();
                        if (call == null || call.getStatus() != 5) {
                            return false;
                        }
                        // Matched by plain substring on the call content, so the text must contain
                        // exactly "duration":0 with no spaces.
                        return call.getContent().contains("\"duration\":0");
                    })
                    .collect(collector);
        }
        sessionInfoList.add(callSessionHeader);
        treeMap.forEach((k, l) -> {
            CallDateHandler date = new CallDateHandler(k);
            // The count is taken before deduplication and slot filtering, so it can exceed the
            // number of call rows added under this date.
            date.setCallsCount(l.size());
            sessionInfoList.add(date);
            // Each surviving session is wrapped with the date marker's session ID and sorted by
            // last call time descending. This relies on every CallHandler having a non-null last
            // call.
            List<SessionInfo> list = l.stream()
                    .filter(ClientSingleton.getInstance().distinctByKey(SessionInfo::getSessionId))
                    .filter(item -> !item.isSlot())
                    .map(t -> new CallHandler(t, date.getSessionId()))
                    .sorted((o1, o2) -> Long.compare(o2.getLastCall().getTime(), o1.getLastCall().getTime()))
                    .collect(Collectors.toList());
            sessionInfoList.addAll(list);
            // addAll has already copied the rows, so clearing this local list does not affect the
            // result.
            list.clear();
        });
        treeMap.clear();
        // Empties the list returned by getCalls once its contents have been turned into rows.
        calls.clear();
        return sessionInfoList;
    }


    /**
     * Returns the last call's time when the session has a last message, and 0 otherwise.
     */
    private static long getLastCallTime(SessionInfo item) {
        if (item.getLastMessage() != null) {
            return item.getLastCall().getTime();
        } else {
            return 0L;
        }
    }

    /**
     * Passes contacts that are users or phones, not features or slots, whose status is neither 0
     * nor 3, with a non-empty name and toString and a non-null global ID.
     */
    public static Predicate<? super ContactInfo> getAutorizedContacts() {
        return filterFeature -> !filterFeature.isFeature() && !filterFeature.isSlot() && filterFeature.getStatus() != 0 &&
                (filterFeature.isUser() || filterFeature.isPhone()) &&
                filterFeature.getName() != null && !filterFeature.getName().isEmpty() &&
                filterFeature.toString() != null && !filterFeature.toString().isEmpty() &&
                filterFeature.getStatus() != 3 && !"".equals(filterFeature.getName()) &&
                filterFeature.getGlobalId() != null
                ;
    }

    /**
     * Passes contacts that are neither users, phones nor features, whose status is neither 0 nor
     * 3, with a non-empty name and toString. The user or phone test makes it disjoint from
     * getAutorizedContacts, and neither slot status nor global ID is checked.
     */
    public static Predicate<? super ContactInfo> getNotAutorizedContacts() {
        return filterFeature -> filterFeature.getStatus() != 0 && !filterFeature.isFeature() &&
                !filterFeature.isUser() && !filterFeature.isPhone() &&
                filterFeature.getName() != null && !filterFeature.getName().isEmpty() &&
                filterFeature.toString() != null && !filterFeature.toString().isEmpty() &&
                filterFeature.getStatus() != 3 && !"".equals(filterFeature.getName())
                ;
    }


}
