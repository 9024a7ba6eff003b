// Replacement of the SDK session (dialog) data type.
package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat/call session. The connector keeps one object per session id and updates it in place;
 * getMessages() is a live list. The project subclasses it, so getters are not final.
 */
public class SessionInfo implements Comparable<SessionInfo> {

    private String sessionId;
    private String name;
    private String description;
    private int status;
    private int dialogType;
    private int conferenceState;
    private boolean group;
    private boolean channel;
    private boolean publicSession;
    private boolean slot;
    private boolean avatar;
    private boolean canChat = true;
    private boolean canGroup = true;
    private boolean canMakeCall = true;
    private boolean canMakeVideoCall;
    private boolean canSMS;
    private int missedCallsCount;
    private List<ContactInfo> parties = new ArrayList<>();
    private List<String> partyNumbers = new ArrayList<>();
    private List<String> admins = new ArrayList<>();
    private final List<MessageInfo> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private String lastMsgId;
    private boolean loadId;
    private boolean loadAfterSearch;
    private int nextMessageCount;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public SessionInfo() {
    }

    public SessionInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** 10 removed, 1 and 12 notify, below 0 closed/special, 3 admin-granting. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** 3 = group dialog. */
    public int getDialogType() {
        return dialogType;
    }

    public int getConferenceState() {
        return conferenceState;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isChannel() {
        return channel;
    }

    public boolean isPublic() {
        return publicSession;
    }

    public boolean isSlot() {
        return slot;
    }

    public boolean hasAvatar() {
        return avatar;
    }

    public void setHasAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public boolean canChat() {
        return canChat;
    }

    public boolean canGroup() {
        return canGroup;
    }

    public boolean canMakeCall() {
        return canMakeCall;
    }

    public boolean canMakeVideoCall() {
        return canMakeVideoCall;
    }

    public boolean canSMS() {
        return canSMS;
    }

    public List<ContactInfo> getParties() {
        return parties;
    }

    public void setParties(List<ContactInfo> parties) {
        this.parties = parties == null ? new ArrayList<>() : new ArrayList<>(parties);
    }

    public List<String> getPartyNumbers() {
        return partyNumbers;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins == null ? new ArrayList<>() : new ArrayList<>(admins);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** E.g. "nodisturb", "PinChat" (Boolean). */
    public void setProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    // ---- messages ----

    /** The live list, oldest first. */
    public List<MessageInfo> getMessages() {
        return messages;
    }

    public MessageInfo getFirstMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public MessageInfo getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The newest message that is not a call record (8) or typing indicator (14). */
    public MessageInfo getLastChatMessage() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if (m.getType() != 8 && m.getType() != 14)
                return m;
        }
        return null;
    }

    /** The newest call record (type 8). */
    public MessageInfo getLastCall() {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getType() == 8)
                return messages.get(i);
        return null;
    }

    public int getMissedCallsCount() {
        return missedCallsCount;
    }

    public void setMissedCallsCount(int missedCallsCount) {
        this.missedCallsCount = missedCallsCount;
    }

    /** Connector hook: puts a message in time order, replacing one with the same id. Returns false when it replaced. */
    public boolean putMessage(MessageInfo m) {
        for (int i = 0; i < messages.size(); i++) {
            if (m.getId() != null && m.getId().equals(messages.get(i).getId())) {
                messages.set(i, m);
                return false;
            }
        }
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).getTime() > m.getTime())
            i--;
        messages.add(i, m);
        return true;
    }

    public MessageInfo findMessage(String id) {
        for (MessageInfo m : messages)
            if (id != null && id.equals(m.getId()))
                return m;
        return null;
    }

    public boolean dropMessage(MessageInfo m) {
        return messages.remove(m);
    }

    // ---- paging ----

    /** Id of the oldest loaded message while older ones exist on the server, else null. */
    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    /** True while a page is being loaded. */
    public boolean isLoadId() {
        return loadId;
    }

    public void setLoadId(boolean loadId) {
        this.loadId = loadId;
    }

    public boolean isLoadAfterSearch() {
        return loadAfterSearch;
    }

    public int getNextMessageCount() {
        return nextMessageCount;
    }

    // ---- listeners ----

    public void addSessionEventListener(SessionEventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSessionEventListener(SessionEventListener listener) {
        listeners.remove(listener);
    }

    public List<Object> getSessionEventListeners() {
        return new ArrayList<>(listeners);
    }

    /** Connector hook: a new message arrived (already put in getMessages()). */
    public void fireMessageReceived(MessageInfo m) {
        for (Object l : listeners)
            ((SessionEventListener) l).messageReceived(this, m);
    }

    /** Connector hook: a message changed in place (status, content, code). */
    public void fireMessageUpdated(MessageInfo m) {
        for (Object l : listeners)
            ((SessionEventListener) l).messageUpdated(this, m);
    }

    /** Connector hook: a message was deleted (call dropMessage first). */
    public void fireMessageRemoved(MessageInfo m) {
        for (Object l : listeners)
            ((SessionEventListener) l).messageRemoved(this, m);
    }

    /** Connector hook: a page of older/found messages arrived (put them first, then set the paging fields). */
    public void fireMessagesLoaded(List<MessageInfo> loaded) {
        for (Object l : listeners)
            ((SessionEventListener) l).messagesLoaded(this, loaded);
    }

    /**
     * Connector hook: session data changed. Event codes the GUI acts on: 1 renamed, 4 parties
     * changed (both refresh the names), 5 with status 5 or 7 removed/closed, 101 anything else
     * (lists and unread counts refresh).
     */
    public void fireSessionUpdated(int event) {
        for (Object l : listeners)
            ((SessionEventListener) l).sessionUpdated(this, event);
    }

    /** Connector hook: the avatar file of the session is downloaded (getAvatar now returns it). */
    public void fireImageChanged() {
        for (Object l : listeners)
            ((SessionEventListener) l).sessionImageChanged(this);
    }

    /** Connector hook: a file of this session finished loading (besides its own transfer listeners). */
    public void fireFileLoaded(FileInfo f) {
        for (Object l : listeners)
            ((SessionEventListener) l).fileLoaded(this, f);
    }

    // ---- JSON ----

    /**
     * Updates this object in place from server data; absent keys keep their value. Parties are
     * resolved by the connector (pass the stable ContactInfo objects to setParties); messages
     * go through putMessage.
     */
    public void fromJson(JSONObject o) {
        sessionId = o.optString("sessionId", sessionId);
        name = o.optString("name", name);
        description = o.optString("description", description);
        status = o.optInt("status", status);
        dialogType = o.optInt("dialogType", dialogType);
        conferenceState = o.optInt("conferenceState", conferenceState);
        group = o.optBoolean("group", group);
        channel = o.optBoolean("channel", channel);
        publicSession = o.optBoolean("public", publicSession);
        slot = o.optBoolean("slot", slot);
        avatar = o.optBoolean("hasAvatar", avatar);
        canChat = o.optBoolean("canChat", canChat);
        canGroup = o.optBoolean("canGroup", canGroup);
        canMakeCall = o.optBoolean("canMakeCall", canMakeCall);
        canMakeVideoCall = o.optBoolean("canMakeVideoCall", canMakeVideoCall);
        canSMS = o.optBoolean("canSMS", canSMS);
        missedCallsCount = o.optInt("missedCallsCount", missedCallsCount);
        if (o.has("partyNumbers"))
            partyNumbers = ContactInfo.strings(o.optJSONArray("partyNumbers"));
        if (o.has("admins"))
            admins = ContactInfo.strings(o.optJSONArray("admins"));
        JSONObject p = o.optJSONObject("properties");
        if (p != null) {
            properties.clear();
            properties.putAll(p.toMap());
        }
        if (o.has("lastMsgId"))
            lastMsgId = o.isNull("lastMsgId") ? null : o.getString("lastMsgId");
        nextMessageCount = o.optInt("nextMessageCount", nextMessageCount);
    }

    /** Party user ids are written as "parties"; messages are not written. */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("sessionId", sessionId);
        o.put("name", name);
        o.put("description", description);
        o.put("status", status);
        o.put("dialogType", dialogType);
        o.put("conferenceState", conferenceState);
        o.put("group", group);
        o.put("channel", channel);
        o.put("public", publicSession);
        o.put("slot", slot);
        o.put("hasAvatar", avatar);
        o.put("canChat", canChat);
        o.put("canGroup", canGroup);
        o.put("canMakeCall", canMakeCall);
        o.put("canMakeVideoCall", canMakeVideoCall);
        o.put("canSMS", canSMS);
        o.put("missedCallsCount", missedCallsCount);
        JSONArray ps = new JSONArray();
        for (ContactInfo c : parties)
            ps.put(c.getUserID());
        o.put("parties", ps);
        o.put("partyNumbers", new JSONArray(partyNumbers));
        o.put("admins", new JSONArray(admins));
        o.put("properties", new JSONObject(properties));
        return o;
    }

    /** Newest activity first (last message or last call, so subclasses that override getLastCall sort too). */
    @Override
    public int compareTo(SessionInfo o) {
        return Long.compare(o.lastTime(), lastTime());
    }

    private long lastTime() {
        MessageInfo m = getLastMessage();
        MessageInfo c = getLastCall();
        return Math.max(m == null ? 0 : m.getTime(), c == null ? 0 : c.getTime());
    }

    @Override
    public String toString() {
        return name != null ? name : String.valueOf(sessionId);
    }
}
