/*
 * A background JavaFX task that builds the flat row list for the speed-dial view from the
 * connector's contacts. It keeps BLF and speed-dial entries, optionally filters them by a text
 * fragment, sorts them, and groups them into a BLF section and a contacts section. For each
 * section it emits one header row, followed by the section's contacts two per row unless the
 * section is collapsed.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

public class UpdateSpeedDialListTask extends Task<List<Pair<ContactInfo, ContactInfo>>> {

    private final String prefix;

    public UpdateSpeedDialListTask(String prefix) {
        this.prefix = prefix;
    }

    @Override
    protected List<Pair<ContactInfo, ContactInfo>> call() throws Exception {
        List<Pair<ContactInfo, ContactInfo>> contactsPair = new ArrayList<>();
        List<ContactInfo> selectedContacts = new ArrayList<>();

        Optional<ClientConnector> oClientConnector = ClientSingleton.getInstance().getClientConnector();
        // With no connector, the task returns an empty list.
        if (oClientConnector.isPresent()) {
            List<ContactInfo> contacts = oClientConnector.get().getContacts();

            Function<ContactInfo, Integer> classifier = contactInfo -> {
                if (contactInfo.isBlf()) {
                    return SpeedDialHeader.FEATURE_BLF;
                }
                return SpeedDialHeader.CONTACTS;
            };

            Stream<ContactInfo> stream = contacts.stream().filter((contactInfo) -> (contactInfo.isBlf() || contactInfo.isSpeedDial())
                                                                                   && contactInfo.getStatus() != 3);
            // A null or empty prefix skips filtering; otherwise the match is case-sensitive and
            // can occur anywhere in the text.
            if (prefix != null && !prefix.isEmpty()) {
                stream = stream.filter(contactInfo -> contactInfo.toString().contains(prefix));
            }
            // Sorting before grouping keeps each section's members in sorted order, because
            // groupingBy preserves encounter order within each list.
            selectedContacts = stream.sorted().collect(Collectors.toList());

            Collector<ContactInfo, ?, Map<Integer, List<ContactInfo>>> collector = Collectors.groupingBy(classifier);
            Map<Integer, List<ContactInfo>> groupedContacts = selectedContacts.stream().collect(collector);
            // The order of the two sections follows the map's iteration order, which groupingBy
            // does not specify.
            groupedContacts.forEach((header, list) -> {
                SpeedDialHeader speedDialHeader = new SpeedDialHeader(header);

                // If this collapsed is true, the list won't be added.
                contactsPair.add(new Pair<>(speedDialHeader, null));

                List<Pair<ContactInfo, ContactInfo>> membersList = new ArrayList<>();
                // Pairs contacts two at a time, so five contacts give (0,1), (2,3) and (4,null).
                for (int index = 0; index < list.size(); index += 2) {
                    ContactInfo first = list.get(index);
                    ContactInfo second = null;
                    if (index + 1 < list.size()) {
                        second = list.get(index + 1);
                    }
                    membersList.add(new Pair<>(first, second));
                }

                // Members are stored on the header even when it is collapsed, so they are
                // available without running the task again.
                speedDialHeader.setMemberLists(membersList);

                if (!speedDialHeader.isCollapse()) {
                    contactsPair.addAll(membersList);
                }
            });

            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactsPair=" + contactsPair.size());
        }

        return contactsPair;
    }
}
