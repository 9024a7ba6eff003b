// Replacement of the SDK email message data type (message type 5).
package smile.cti.client;

import org.json.JSONObject;

/**
 * An email in a session. Its body and attachments are loaded like a file (ClientConnector.loadFile).
 */
public class EmailInfo extends FileInfo {

    private String from;
    private String subject;
    private String text;

    public EmailInfo() {
        setType(5);
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    @Override
    public void fromJson(JSONObject o) {
        super.fromJson(o);
        from = o.optString("from", from);
        subject = o.optString("subject", subject);
        text = o.optString("text", text);
    }
}
