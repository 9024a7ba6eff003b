// Replacement of the SDK activity data type (a work item attached to a call or a contact).
package smile.cti.client;

import org.json.JSONObject;

public class Activity implements java.io.Serializable {

    private String id;
    private String type;
    private String subject;
    private String comment;
    private String file;
    private String messageId;
    private String ownerId;
    private String ownerName;
    private String serviceId;
    private String applicationUrl;
    private long timestart;
    private long assignedDuration;

    public Activity() {
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** Id of the recording file, if any. */
    public String getFile() {
        return file;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public long getTimestart() {
        return timestart;
    }

    public long getAssignedDuration() {
        return assignedDuration;
    }

    public static Activity fromJson(JSONObject o) {
        Activity a = new Activity();
        a.id = o.optString("id", null);
        a.type = o.optString("type", null);
        a.subject = o.optString("subject", null);
        a.comment = o.optString("comment", null);
        a.file = o.optString("file", null);
        a.messageId = o.optString("messageId", null);
        a.ownerId = o.optString("ownerId", null);
        a.ownerName = o.optString("ownerName", null);
        a.serviceId = o.optString("serviceId", null);
        a.applicationUrl = o.optString("applicationUrl", null);
        a.timestart = o.optLong("timestart");
        a.assignedDuration = o.optLong("assignedDuration");
        return a;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", type);
        o.put("subject", subject);
        o.put("comment", comment);
        o.put("file", file);
        o.put("messageId", messageId);
        o.put("ownerId", ownerId);
        o.put("ownerName", ownerName);
        o.put("serviceId", serviceId);
        o.put("applicationUrl", applicationUrl);
        o.put("timestart", timestart);
        o.put("assignedDuration", assignedDuration);
        return o;
    }
}
