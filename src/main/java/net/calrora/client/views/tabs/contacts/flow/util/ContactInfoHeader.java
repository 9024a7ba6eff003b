/*
 * A contact-list section header that is also a ContactInfo row, holding its section's members and
 * a collapsed flag. The constructor restores that flag from client properties, with the key chosen
 * by section type and authorization, and the no-argument setCollapse toggles the flag and writes
 * it back. Members are replaced in bulk and capped at LIMIT_ITEMS_FOR_VIEW for display. They are
 * searched by name, extension or number text, and removed or looked up by the user ID that the
 * client singleton derives.
 */
package net.calrora.client.views.tabs.contacts.flow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;

public class ContactInfoHeader extends ContactInfo {
    /**
     * Section type codes held in type. Only FAVORITES and MEMBERS have their own keys for
     * unauthorized users.
     */
    public static final int FAVORITES = 0;
    public static final int MEMBERS = 1;
    public static final int EXTERNALS = 2;
    public static final int CONTACTS = 3;
    public static final int SERVICES = 4;

    private final List<ContactInfo> memberLists = new ArrayList<>();
    private boolean isCollapse = false;
    private String title;
    private final int type;
    private final boolean isAuthorized;
    private String serviceId;

    public boolean isCollapse() {
        return isCollapse;
    }

    public void setCollapse(boolean collapse) {
        isCollapse = collapse;
    }

    /**
     * Toggles and persists the flag. When authorized, every type other than FAVORITES or MEMBERS,
     * including CONTACTS and SERVICES, shares the externals key. When unauthorized, those types
     * use the title as the key, which setServiceCollapsedParameter reads back.
     */
    public void setCollapse() {
        this.isCollapse = !this.isCollapse;

        if (isAuthorized)
            ClientSingleton.getInstance().setProperty(getType() == FAVORITES
                    ? FAVORITES_COLLAPSED_TAG
                    : getType() == MEMBERS ? MEMBERS_COLLAPSED_TAG : EXTERNALS_COLLAPSED_TAG, this.isCollapse);
        else if (getType() == FAVORITES)
            ClientSingleton.getInstance().setProperty(EX_FAVORITES_COLLAPSED_TAG, this.isCollapse);
        else if (getType() == MEMBERS)
            ClientSingleton.getInstance().setProperty(EX_MEMBERS_COLLAPSED_TAG, this.isCollapse);
        else ClientSingleton.getInstance().setProperty(this.toString(), this.isCollapse);
    }

    /**
     * Reads type and isAuthorized, so it must run after both are assigned. A missing property
     * leaves isCollapse false. Unauthorized sections other than favorites and members always start
     * collapsed.
     */
    private void getCollapseParameter() {
        if (isAuthorized) {
            var ic = ClientSingleton.getInstance().getBooleanProperty(getType() == FAVORITES
                    ? FAVORITES_COLLAPSED_TAG
                    : getType() == MEMBERS ? MEMBERS_COLLAPSED_TAG : EXTERNALS_COLLAPSED_TAG);
            ic.ifPresent(aBoolean -> isCollapse = aBoolean);
        } else {
            Optional<Boolean> ic;
            if (getType() == FAVORITES)
                ic = ClientSingleton.getInstance().getBooleanProperty(EX_FAVORITES_COLLAPSED_TAG);
            else if (getType() == MEMBERS)
                ic = ClientSingleton.getInstance().getBooleanProperty(EX_MEMBERS_COLLAPSED_TAG);
            else ic = Optional.of(true);

            ic.ifPresent(aBoolean -> isCollapse = aBoolean);
        }

        ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfoHeader title " + title + " isCollapse=" + isCollapse);
    }

    private static final String
            FAVORITES_COLLAPSED_TAG = "favorites_collapsed",
            EX_FAVORITES_COLLAPSED_TAG = "ex_favorites_collapsed",
            MEMBERS_COLLAPSED_TAG = "members_collapsed",
            EX_MEMBERS_COLLAPSED_TAG = "ex_members_collapsed",
            EXTERNALS_COLLAPSED_TAG = "externals_collapsed",
            EX_EXTERNALS_COLLAPSED_TAG = "ex_externals_collapsed";

    public ContactInfoHeader(boolean isAuthorized, int type, String title) {
        super(title);
        this.title = title;
        this.type = type;
        this.isAuthorized = isAuthorized;
        // Runs last so that type, isAuthorized and title (used in the log) are already set.
        getCollapseParameter();
    }

    public int getType() {
        return type;
    }

    public void setMemberLists(List<ContactInfo> membersList) {
        memberLists.clear();
        memberLists.addAll(membersList);
        // Adds the suffix once. For example, 1001 members turn "Team" into "Team (1000+)", and the
        // "+)" check stops a second suffix on later calls. Shrinking the list does not remove it.
        if (memberLists.size() > LIMIT_ITEMS_FOR_VIEW && !title.contains("+)"))
            title = title + " (" + LIMIT_ITEMS_FOR_VIEW + "+)";
    }

    /**
     * Above the cap it returns a new list of the first 1000 items. Otherwise it returns the
     * backing list itself, so a caller's changes reach this header.
     */
    public List<ContactInfo> getMemberLists() {
        // limit
        if (memberLists.size() > LIMIT_ITEMS_FOR_VIEW)
            return new ArrayList<>(memberLists.subList(0, LIMIT_ITEMS_FOR_VIEW));
        else return memberLists;
    }

    /**
     * Uncapped backing list, shared with the caller.
     */
    public List<ContactInfo> getMemberAllItems() {
        return memberLists;
    }

    public boolean isLargeMemberList() {
        return memberLists.size() > LIMIT_ITEMS_FOR_VIEW;
    }

    public void clearMembers() {
        memberLists.clear();
    }

    /**
     * Case-insensitive substring match on each member's display text. An empty prefix matches
     * every member.
     */
    public List<ContactInfo> getMemberViewers(String prefixName) {
        return memberLists.stream().filter(pane -> pane.toString().toLowerCase()
                .contains(prefixName.toLowerCase())).collect(Collectors.toList());
    }

    public List<ContactInfo> findMemberViewers(String prefix) {
        // Tries the display text, then the "extension" property, then "ext", then the number, and
        // stops at the first match. The flag is an AtomicBoolean because the lambdas cannot assign
        // a local variable.
        Predicate<ContactInfo> find = (contactInfo) -> {
            AtomicBoolean isFind = new AtomicBoolean(contactInfo.toString().toLowerCase().contains(prefix.toLowerCase()));
            if (!isFind.get()) {
                Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
                if (prop.isPresent())
                    prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(prefix.toLowerCase())));
                if (!isFind.get()) {
                    prop = Optional.ofNullable(contactInfo.getProperty("ext"));
                    prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(prefix.toLowerCase())));
                }
                if (!isFind.get()) {
                    prop = Optional.ofNullable(contactInfo.getNumber());
                    prop.ifPresent(o -> isFind.set(o.toString().toLowerCase().contains(prefix.toLowerCase())));
                }
            }
            return isFind.get();
        };

        return memberLists.stream().filter(find).collect(Collectors.toList());
    }

    public void removeMember(ContactInfo contactInfo) {
        if (contactInfo == null) return;

        synchronized (memberLists) {
            // Walks backwards so that remove(i) never shifts an index that is still to be visited.
            // Every member with the same user ID is removed, duplicates included.
            for (int i = memberLists.size() - 1; i >= 0; i--) {
                ContactInfo contactInfo1 = memberLists.get(i);
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance()
                        .getUserID(contactInfo1))) memberLists.remove(i);
            }
        }
    }

    /**
     * Returns the first member whose derived user ID equals id, or null when none matches.
     */
    public ContactInfo getMemberById(String id) {
        List<ContactInfo> list = memberLists.stream().filter(contactInfo ->
                id.equals(ClientSingleton.getInstance().getUserID(contactInfo)))
                .collect(Collectors.toList());

        if (list.isEmpty()) return null;

        return list.get(0);
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Compares by title and service ID rather than identity. The argument is cast without a check,
     * so it must be a ContactInfoHeader.
     */
    public boolean equalsHeader(Object o) {
        ContactInfoHeader contactInfoHeader = (ContactInfoHeader) o;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "equalsHeader "
                + "contactInfoHeader=" + contactInfoHeader
                + " contactInfoHeader.getServiceId()=" + contactInfoHeader.getServiceId()
                + " serviceId=" + serviceId);

        return contactInfoHeader.toString().equals(title)
                && contactInfoHeader.getServiceId().equals(serviceId);
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Cap applied to the view list and the title suffix. Search, lookup and removal still use the
     * full list.
     */
    public static final int LIMIT_ITEMS_FOR_VIEW = 1000;

    /**
     * Only when mode is true, it restores the title-keyed flag that setCollapse stores for
     * unauthorized sections other than favorites and members.
     */
    public void setServiceCollapsedParameter(boolean mode) {
        if (mode) {
            Optional<Boolean> optional = ClientSingleton.getInstance().getBooleanProperty(this.toString());
            optional.ifPresent(aBoolean -> isCollapse = aBoolean);
        }
    }
}
