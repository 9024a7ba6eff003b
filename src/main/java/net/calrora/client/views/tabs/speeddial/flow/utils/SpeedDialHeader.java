/*
 * A section header that poses as a ContactInfo so it can sit in the same pair list as real
 * contacts. Its type picks a localized title and the client property key that remembers whether
 * the section is collapsed. The header also holds its section's rows as contact pairs, so they are
 * kept while the section is collapsed.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

public class SpeedDialHeader extends ContactInfo {

    public static final int FEATURE_BLF = 0;
    public static final int CONTACTS = 1;

    public static final String FEATURE_COLLAPSED_TAG = "speed_dial_feature";
    public static final String CONTACTS_COLLAPSED_TAG = "speed_dial_contact";

    private final int type;
    private String title;
    private boolean isCollapse;
    private List<Pair<ContactInfo, ContactInfo>> membersList = new ArrayList<>();

    public SpeedDialHeader(int type) {
        this.type = type;

        setTitle();
        // Appending the creation time in milliseconds gives headers built at different moments
        // different user ids.
        super.setUserId(title + ":" + System.currentTimeMillis());

        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(type == FEATURE_BLF ? FEATURE_COLLAPSED_TAG : CONTACTS_COLLAPSED_TAG);
        // Defaults to expanded when nothing is stored; passing the value through setCollapse
        // writes it back to the property.
        setCollapse(isCollapsed.orElse(false));
    }

    public void setCollapse(boolean isCollapse) {
        this.isCollapse = isCollapse;
        // Each change is saved under the type's property key, so the state carries over to headers
        // built later.
        ClientSingleton.getInstance().setProperty(getType() == FEATURE_BLF ? FEATURE_COLLAPSED_TAG : CONTACTS_COLLAPSED_TAG, isCollapse);
    }

    private void setTitle() {
        // Any type other than the two constants leaves the title null.
        switch (getType()) {
            case FEATURE_BLF:
                title = ClientSingleton.getInstance().getString("speed_dial_feature");
                break;
            case CONTACTS:
                title = ClientSingleton.getInstance().getString("speed_dial_contact");
                break;
        }
    }

    public boolean isCollapse() {
        return isCollapse;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setMemberLists(List<Pair<ContactInfo, ContactInfo>> membersList) {
        this.membersList = membersList;
    }

    public List<Pair<ContactInfo, ContactInfo>> getMemberLists() {
        return membersList;
    }

    public void clearMembers() {
        membersList.clear();
    }

    public List<Pair<ContactInfo, ContactInfo>> getMemberLists(String prefix) {
        // Keeps the pairs whose toString starts with the prefix, ignoring case; a null prefix
        // throws.
        return membersList.stream().filter(pane -> pane.toString().toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return title;
    }

}
