/*
 * Represents a section header row as a SessionInfo so it can sit in the same flat list as real
 * sessions. Each header has a type, GROUPS or DIRECT_SESSIONS, a localized title, a collapse flag
 * stored in a client property, and a member list that callers fill, read and sort in place. The
 * filtering methods build new lists, while getMemberLists() returns the live one.
 */
package net.calrora.client.views.tabs.sessions.flow.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.SessionInfo;

public class SessionInfoHeader extends SessionInfo {
    public static final int GROUPS = 0;
    public static final int DIRECT_SESSIONS = 1;
    public static final String GROUP_COLLAPSED_TAG = "groups_collapsed";
    public static final String DIRECT_SESSIONS_COLLAPSED_TAG = "direct_session_collapsed";

    private final int type;
    private String title;
    private boolean isCollapse;

    private final List<SessionInfo> membersList = new ArrayList<>();

    public SessionInfoHeader(int type) {
        this.type = type;
        setTitle();
        // The id joins the title with the creation time in milliseconds; the tab controller finds
        // the header's cell by this id.
        super.setSessionId(title + ":" + System.currentTimeMillis());
        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(
                type == GROUPS ? GROUP_COLLAPSED_TAG : DIRECT_SESSIONS_COLLAPSED_TAG);
        // Restores the saved collapse state, defaulting to expanded, and writes it back through
        // setCollapse.
        setCollapse(isCollapsed.orElseGet(() -> false));
    }

    public void setCollapse(boolean collapse) {
        isCollapse = collapse;
        // Each change is stored under the type's tag, so a newly built header starts in the same
        // state.
        ClientSingleton.getInstance().setProperty(
                getType() == GROUPS ? GROUP_COLLAPSED_TAG : DIRECT_SESSIONS_COLLAPSED_TAG, isCollapse);
    }

    private void setTitle() {
        // Types other than the two constants leave title null.
        switch (this.getType()) {
            case GROUPS:
                title = ClientSingleton.getInstance().getString("session_group");
                break;
            case DIRECT_SESSIONS:
                title = ClientSingleton.getInstance().getString("session_direct");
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

    public void setMemberLists(List<SessionInfo> membersList) {
        this.membersList.clear();
        this.membersList.addAll(membersList);
    }

    public List<SessionInfo> getMemberLists() {
        return membersList;
    }

    public void clearMembers() {
        membersList.clear();
    }

    public boolean isFirstIndex(String sessionId) {
        // False for an empty member list or a null id; otherwise compares only with the first
        // member.
        if (!membersList.isEmpty())
            return sessionId != null
                    && sessionId.equals(membersList.get(0).getSessionId());
        return false;
    }

    public List<SessionInfo> getMemberLists(String val) {
        return membersList.stream()
                .filter(sessionInfo -> sessionInfo.toString().toLowerCase().contains(val.toLowerCase()))
                .collect(Collectors.toList());
    }

    public boolean isHasNewMessages() {
        return membersList.stream()
                .anyMatch(sessionInfo ->
                        ClientSingleton.getInstance().getNewMessagesCount(sessionInfo) > 0);
    }

    public SessionInfo getMemberById(String id) {
        // Returns the first member with the id, or null when none matches.
        var list = membersList.stream().filter(
                sessionInfo -> id.equals(sessionInfo.getSessionId()))
                .collect(Collectors.toList());
        if (list.isEmpty()) return null;
        return list.get(0);
    }

    public List<SessionInfo> getUnpinnedMembersList() {
        // When collapsed, returns a sorted copy without pinned chats; when expanded, the live
        // unsorted list including them.
        return isCollapse() ? getUnpinnedSessionsList() : getMemberLists();
    }

    public List<SessionInfo> getUnpinnedSessionsList() {
        return membersList.stream().filter(sessionInfo ->
                !ClientSingleton.getInstance().isPinnedChat(sessionInfo))
                .sorted().collect(Collectors.toList());
    }

    public List<SessionInfo> getPinnedMembersList() {
        return membersList.stream().filter(ClientSingleton.getInstance()::isPinnedChat)
                .sorted().collect(Collectors.toList());
    }

}
