// Replacement of the SDK contact data type.
package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A contact (user, phone, feature, parking slot, speed dial) as the connector knows it.
 * The connector keeps one object per contact id for its whole life and updates it in place;
 * the project subclasses it (headers), so getters are not final.
 */
public class ContactInfo implements Comparable<ContactInfo>, Serializable {

    public static class Detail implements Cloneable, Serializable {
        private String label;
        private Object value;
        private boolean editable;

        public Detail(String label, Object value, boolean editable) {
            this.label = label;
            this.value = value;
            this.editable = editable;
        }

        public String getLabel() {
            return label;
        }

        /** A String, or a Map with key "value". */
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public boolean isEditable() {
            return editable;
        }

        @Override
        public Detail clone() {
            try {
                Detail d = (Detail) super.clone();
                if (value instanceof Map)
                    d.value = new HashMap<>((Map<?, ?>) value);
                return d;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("label", label);
            o.put("value", value instanceof Map ? new JSONObject((Map<?, ?>) value) : value);
            o.put("editable", editable);
            return o;
        }

        static Detail fromJson(JSONObject o) {
            Object v = o.opt("value");
            if (v instanceof JSONObject)
                v = ((JSONObject) v).toMap();
            else if (v == JSONObject.NULL)
                v = null;
            return new Detail(o.optString("label", null), v, o.optBoolean("editable", true));
        }

        /** The value, as the profile shows it (a company name, say). */
        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private String id;
    private String userId;
    private String globalId;
    private String name;
    private String number;
    private String speedDialNumber;
    private int state = -1;
    private int status;
    private int conferenceState;
    private boolean admin;
    private boolean blf;
    private boolean customSpeedDial;
    private boolean favorite;
    private boolean feature;
    private boolean phone;
    private boolean slot;
    private boolean speedDial;
    private boolean user;
    private boolean canMakeCalls = true;
    private boolean canReceiveVideoCalls;
    private boolean avatar;
    private Detail descriptionDetail;
    private final List<Detail> customDetails = new ArrayList<>();
    private final List<Detail> userDetails = new ArrayList<>();
    private final List<Detail> phoneDetails = new ArrayList<>();
    private List<String> customTags = new ArrayList<>();
    private List<String> userTags = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private List<Activity> activities = new ArrayList<>();
    // saved contacts (e.g. the service-contact cache) come back without listeners
    private transient List<Object> listeners = new CopyOnWriteArrayList<>();

    private Object readResolve() {
        listeners = new CopyOnWriteArrayList<>();
        return this;
    }

    public ContactInfo() {
    }

    public ContactInfo(String userId) {
        this.userId = userId;
        this.id = userId;
    }

    /** A new, local contact (not yet on the server); the argument is its id, or null. */
    public static ContactInfo createContact(String id) {
        ContactInfo c = new ContactInfo(id);
        c.canMakeCalls = true;
        return c;
    }

    // ---- identity ----

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserID() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getSpeedDialNumber() {
        return speedDialNumber;
    }

    // ---- presence ----

    /** -1 unknown/offline, 3 DND, 6..8 one group. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getConferenceState() {
        return conferenceState;
    }

    // ---- kind and rights ----

    public boolean isAdmin() {
        return admin;
    }

    public boolean isBlf() {
        return blf;
    }

    public boolean isCustomSpeedDial() {
        return customSpeedDial;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFeature() {
        return feature;
    }

    public boolean isPhone() {
        return phone;
    }

    public boolean isSlot() {
        return slot;
    }

    public boolean isSpeedDial() {
        return speedDial;
    }

    public boolean isUser() {
        return user;
    }

    /** A contact that exists on the server (has an id). */
    public boolean isValid() {
        return id != null || userId != null;
    }

    public boolean canMakeCalls() {
        return canMakeCalls;
    }

    public boolean canReceiveVideoCalls() {
        return canReceiveVideoCalls;
    }

    public boolean hasAvatar() {
        return avatar;
    }

    public void setHasAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    // ---- details ----

    public Detail getDescriptionDetail() {
        return descriptionDetail;
    }

    public List<Detail> getCustomDetails() {
        return customDetails;
    }

    public List<Detail> getUserDetails() {
        return userDetails;
    }

    public List<Detail> getPhoneDetails() {
        return phoneDetails;
    }

    public Detail getCustomDetail(String label) {
        return find(customDetails, label);
    }

    public Detail getUserDetail(String label) {
        return find(userDetails, label);
    }

    public void addCustomDetail(String label, String value) {
        customDetails.add(new Detail(label, value, true));
    }

    public void addUserDetail(String label, String value) {
        userDetails.add(new Detail(label, value, true));
    }

    public void setCustomDetail(String label, String value) {
        set(customDetails, label, value);
    }

    public void setUserDetail(String label, String value) {
        set(userDetails, label, value);
    }

    public void removeCustomDetail(Detail detail) {
        customDetails.remove(detail);
    }

    public void removeUserDetail(Detail detail) {
        userDetails.remove(detail);
    }

    private static Detail find(List<Detail> list, String label) {
        for (Detail d : list)
            if (label != null && label.equals(d.getLabel()))
                return d;
        return null;
    }

    private static void set(List<Detail> list, String label, String value) {
        Detail d = find(list, label);
        if (d == null)
            list.add(new Detail(label, value, true));
        else
            d.setValue(value);
    }

    public List<String> getCustomTags() {
        return customTags;
    }

    public void setCustomTags(List<String> customTags) {
        this.customTags = customTags == null ? new ArrayList<>() : new ArrayList<>(customTags);
    }

    public List<String> getUserTags() {
        return userTags;
    }

    public void setUserTags(List<String> userTags) {
        this.userTags = userTags == null ? new ArrayList<>() : new ArrayList<>(userTags);
    }

    // ---- properties ----

    /** Free server properties, e.g. "extension", "ext", "group", "page", "serviceid". */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities == null ? new ArrayList<>() : activities;
    }

    // ---- listeners ----

    public void addListener(ContactEventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ContactEventListener listener) {
        listeners.remove(listener);
    }

    public List<Object> getContactEventListeners() {
        return new ArrayList<>(listeners);
    }

    /** Connector hook: presence state changed (call after setState). */
    public void fireStateChanged() {
        for (Object l : listeners)
            ((ContactEventListener) l).contactStateChanged(this);
    }

    /** Connector hook: status changed (call after setStatus). */
    public void fireStatusChanged() {
        for (Object l : listeners)
            ((ContactEventListener) l).contactStatusChanged(this);
    }

    /** Connector hook: the other data (name, details, tags, properties) changed. */
    public void fireInfoChanged() {
        for (Object l : listeners)
            ((ContactEventListener) l).contactInfoChanged(this);
    }

    /** Connector hook: the avatar changed (loaded = true when the file has just been downloaded). */
    public void fireImageChanged(boolean loaded) {
        for (Object l : listeners)
            ((ContactEventListener) l).contactImageChanged(this, loaded);
    }

    // ---- JSON ----

    /** Updates this object in place from server data; absent keys keep their value. */
    public void fromJson(JSONObject o) {
        id = o.optString("id", id);
        userId = o.optString("userId", userId);
        globalId = o.optString("globalId", globalId);
        name = o.optString("name", name);
        number = o.optString("number", number);
        speedDialNumber = o.optString("speedDialNumber", speedDialNumber);
        state = o.optInt("state", state);
        status = o.optInt("status", status);
        conferenceState = o.optInt("conferenceState", conferenceState);
        admin = o.optBoolean("admin", admin);
        blf = o.optBoolean("blf", blf);
        customSpeedDial = o.optBoolean("customSpeedDial", customSpeedDial);
        favorite = o.optBoolean("favorite", favorite);
        feature = o.optBoolean("feature", feature);
        phone = o.optBoolean("phone", phone);
        slot = o.optBoolean("slot", slot);
        speedDial = o.optBoolean("speedDial", speedDial);
        user = o.optBoolean("user", user);
        canMakeCalls = o.optBoolean("canMakeCalls", canMakeCalls);
        canReceiveVideoCalls = o.optBoolean("canReceiveVideoCalls", canReceiveVideoCalls);
        avatar = o.optBoolean("hasAvatar", avatar);
        if (o.has("description"))
            descriptionDetail = o.isNull("description") ? null : Detail.fromJson(o.getJSONObject("description"));
        readDetails(o, "customDetails", customDetails);
        readDetails(o, "userDetails", userDetails);
        readDetails(o, "phoneDetails", phoneDetails);
        if (o.has("customTags"))
            customTags = strings(o.optJSONArray("customTags"));
        if (o.has("userTags"))
            userTags = strings(o.optJSONArray("userTags"));
        JSONObject p = o.optJSONObject("properties");
        if (p != null) {
            properties.clear();
            properties.putAll(p.toMap());
        }
        JSONArray a = o.optJSONArray("activities");
        if (a != null) {
            List<Activity> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++)
                list.add(Activity.fromJson(a.getJSONObject(i)));
            activities = list;
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("userId", userId);
        o.put("globalId", globalId);
        o.put("name", name);
        o.put("number", number);
        o.put("speedDialNumber", speedDialNumber);
        o.put("state", state);
        o.put("status", status);
        o.put("conferenceState", conferenceState);
        o.put("admin", admin);
        o.put("blf", blf);
        o.put("customSpeedDial", customSpeedDial);
        o.put("favorite", favorite);
        o.put("feature", feature);
        o.put("phone", phone);
        o.put("slot", slot);
        o.put("speedDial", speedDial);
        o.put("user", user);
        o.put("canMakeCalls", canMakeCalls);
        o.put("canReceiveVideoCalls", canReceiveVideoCalls);
        o.put("hasAvatar", avatar);
        if (descriptionDetail != null)
            o.put("description", descriptionDetail.toJson());
        o.put("customDetails", writeDetails(customDetails));
        o.put("userDetails", writeDetails(userDetails));
        o.put("phoneDetails", writeDetails(phoneDetails));
        o.put("customTags", new JSONArray(customTags));
        o.put("userTags", new JSONArray(userTags));
        o.put("properties", new JSONObject(properties));
        return o;
    }

    public static ContactInfo fromJsonNew(JSONObject o) {
        ContactInfo c = new ContactInfo();
        c.fromJson(o);
        return c;
    }

    private static void readDetails(JSONObject o, String key, List<Detail> into) {
        JSONArray a = o.optJSONArray(key);
        if (a == null)
            return;
        into.clear();
        for (int i = 0; i < a.length(); i++)
            into.add(Detail.fromJson(a.getJSONObject(i)));
    }

    private static JSONArray writeDetails(List<Detail> list) {
        JSONArray a = new JSONArray();
        for (Detail d : list)
            a.put(d.toJson());
        return a;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null)
            for (Iterator<Object> it = a.iterator(); it.hasNext(); )
                list.add(String.valueOf(it.next()));
        return list;
    }

    @Override
    public int compareTo(ContactInfo o) {
        String a = getName() == null ? "" : getName();
        String b = o.getName() == null ? "" : o.getName();
        int c = a.compareToIgnoreCase(b);
        if (c != 0)
            return c;
        String x = getUserID() == null ? "" : getUserID();
        String y = o.getUserID() == null ? "" : o.getUserID();
        return x.compareTo(y);
    }

    @Override
    public String toString() {
        return name != null ? name : number != null ? number : String.valueOf(userId);
    }
}
