// Replacement of the SDK phone line data type.
package smile.cti.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One phone line. The connector creates its lines once and keeps the same objects for its whole
 * life (the GUI matches lines by identity/hashCode); every change goes out through fireStateChanged().
 * States: 0, 8, 18 idle/ended; 1 dialing; 2 ringing; 3 connected; 4 hold; 5 conference;
 * 10 connected variant; 15 transferring; 16 held variant.
 */
public class LineInfo {

    private final int index;
    private String name;
    private String description;
    private int state;
    private String partyName;
    private String partyNumber;
    private String callerName;
    private String calledName;
    private boolean inbound;
    private boolean conference;
    private boolean recording;
    private boolean videoEnabled;
    private boolean video;
    private SessionInfo sessionInfo;
    private List<ContactInfo> contacts = new ArrayList<>();
    private final List<LineEventListener> listeners = new CopyOnWriteArrayList<>();

    public LineInfo(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getPartyNumber() {
        return partyNumber;
    }

    public void setPartyNumber(String partyNumber) {
        this.partyNumber = partyNumber;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCalledName() {
        return calledName;
    }

    public void setCalledName(String calledName) {
        this.calledName = calledName;
    }

    public boolean isInbound() {
        return inbound;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** The call carries video. */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** The user's wish to send video on this line: the connector starts capture when the call connects with video. */
    public void setVideo(boolean video) {
        this.video = video;
    }

    boolean isVideo() {
        return video;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /** The parties of the call (several in a conference). */
    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts == null ? new ArrayList<>() : new ArrayList<>(contacts);
    }

    public void addLineEventListener(LineEventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /** Connector hook: tells every listener that this line changed. */
    public void fireStateChanged() {
        for (LineEventListener l : listeners)
            l.stateChanged(this);
    }

    /** Resets the call data when the line goes idle (state kept as given). */
    public void clearCall(int idleState) {
        state = idleState;
        partyName = null;
        partyNumber = null;
        callerName = null;
        calledName = null;
        inbound = false;
        conference = false;
        recording = false;
        videoEnabled = false;
        video = false;
        sessionInfo = null;
        contacts = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "LineInfo[" + index + "," + state + "," + partyNumber + "]";
    }
}
