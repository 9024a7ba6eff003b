// Replacement of the SDK message data type.
package smile.cti.client;

import java.util.List;

import org.json.JSONObject;

/**
 * One message of a session: chat text, call record (type 8), typing indicator (14), email (5, an
 * EmailInfo), file (a FileInfo) and others. Ordered by time.
 */
public class MessageInfo implements Comparable<MessageInfo> {

    private String id;
    private String sessionId;
    private String senderId;
    private String content;
    private int type;
    private int status;
    private int code;
    private long time;
    private boolean canBeDeleted = true;
    private MessageInfo repliedMessage;
    private List<String> recepients;
    private Activity activity;
    private String callCalledNumber;
    private String callCallerNumber;
    private String callPartyNumber;
    private int callCauseCode;
    private String callCauseDescription;
    private int callDuration;

    public MessageInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContent(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** 5 and 12 incoming (12 missed call), 6 outgoing, 4 read, -1 pending. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Bit set of flags (0x10, 0x20, 0x100, 0x200, 0x400 mention, ...). */
    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean canBeDeleted() {
        return canBeDeleted;
    }

    public MessageInfo getRepliedMessage() {
        return repliedMessage;
    }

    public List getRecepients() {
        return recepients;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getCallCalledNumber() {
        return callCalledNumber;
    }

    public String getCallCallerNumber() {
        return callCallerNumber;
    }

    public String getCallPartyNumber() {
        return callPartyNumber;
    }

    public int getCallCauseCode() {
        return callCauseCode;
    }

    public String getCallCauseDescription() {
        return callCauseDescription;
    }

    /** Seconds. */
    public int getCallDuration() {
        return callDuration;
    }

    // ---- JSON ----

    /**
     * Builds the right class for the data: type 5 → EmailInfo, a "fileName" key → FileInfo,
     * else MessageInfo. A nested "replied" object is read the same way.
     */
    public static MessageInfo fromJsonNew(JSONObject o) {
        MessageInfo m;
        if (o.optInt("type") == 5)
            m = new EmailInfo();
        else if (o.has("fileName"))
            m = new FileInfo();
        else
            m = new MessageInfo();
        m.fromJson(o);
        return m;
    }

    /** Updates this object in place; absent keys keep their value. */
    public void fromJson(JSONObject o) {
        id = o.optString("id", id);
        sessionId = o.optString("sessionId", sessionId);
        senderId = o.optString("senderId", senderId);
        content = o.optString("content", content);
        type = o.optInt("type", type);
        status = o.optInt("status", status);
        code = o.optInt("code", code);
        time = o.optLong("time", time);
        canBeDeleted = o.optBoolean("canBeDeleted", canBeDeleted);
        JSONObject r = o.optJSONObject("replied");
        if (r != null)
            repliedMessage = fromJsonNew(r);
        if (o.has("recepients"))
            recepients = ContactInfo.strings(o.optJSONArray("recepients"));
        JSONObject a = o.optJSONObject("activity");
        if (a != null)
            activity = Activity.fromJson(a);
        callCalledNumber = o.optString("callCalledNumber", callCalledNumber);
        callCallerNumber = o.optString("callCallerNumber", callCallerNumber);
        callPartyNumber = o.optString("callPartyNumber", callPartyNumber);
        callCauseCode = o.optInt("callCauseCode", callCauseCode);
        callCauseDescription = o.optString("callCauseDescription", callCauseDescription);
        callDuration = o.optInt("callDuration", callDuration);
    }

    @Override
    public int compareTo(MessageInfo o) {
        int c = Long.compare(time, o.time);
        if (c != 0)
            return c;
        return String.valueOf(id).compareTo(String.valueOf(o.id));
    }

    @Override
    public String toString() {
        return "MessageInfo[" + id + "," + type + "," + status + "," + content + "]";
    }
}
