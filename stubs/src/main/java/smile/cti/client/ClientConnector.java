// Replacement of the SDK connector: talks the line-based JSON protocol of the stand-in server
// (standin.server.StandInServer) and turns its events into the SDK listener callbacks. Settings,
// saved objects and downloaded files stay local, per user, under ~/.<package name> (the folder the program
// keeps its own files in; or the folder named by the system property "calrora.settings.dir").
package smile.cti.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import smile.cti.phone.PhoneDevice;
import smile.util.RedirectionException;

public class ClientConnector {

    public static final String SETTINGS_DIR_PROPERTY = "calrora.settings.dir";
    private static final int DEFAULT_PORT = 7070;
    private static final int LINE_COUNT = 4;
    private static final Set<String> GLOBAL_KEYS = Set.of("login", "password", "domain", "proxy", "savepass");

    private static ClientConnector instance;
    private static String packageName;

    private final List<LineInfo> lines = new ArrayList<>();
    private final PhoneDevice phoneDevice = new PhoneDevice();
    private final Map<String, ContactInfo> contacts = new ConcurrentHashMap<>();
    private final Map<String, ContactInfo> numberContacts = new ConcurrentHashMap<>();
    private final Map<String, ContactInfo> pendingContacts = new ConcurrentHashMap<>();
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> fileKeys = new ConcurrentHashMap<>();
    private final Map<String, FileInfo> filesByPath = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicLong requestId = new AtomicLong(1);
    private volatile Thread eventThread;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> eventThread = daemon(r, "connector-events"));
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "connector-worker"));
    private final Map<String, Object> globalProperties;
    private Map<String, Object> userProperties;
    private String propertiesLogin;
    private ClientEventListener clientEventListener;
    private String serverAddress;
    private String login;
    private ContactInfo userInfo;
    private JSONArray trunks = new JSONArray();
    private JSONArray services = new JSONArray();
    private JSONArray meetingServices = new JSONArray();
    private JSONObject permissions = new JSONObject();
    private JSONArray customPages = new JSONArray();
    private String sipDevice;
    private Socket socket;
    private PrintWriter out;
    private boolean mute;
    private String deviceInfo;
    private String terminalId;
    private volatile String connectedDevice;

    private ClientConnector() {
        for (int i = 0; i < LINE_COUNT; i++) {
            LineInfo line = new LineInfo(i);
            line.setName("Line " + (i + 1));
            lines.add(line);
        }
        globalProperties = readMap(new File(baseDir(), "settings.ser"));
        phoneDevice.watchLines(this::deviceEvent);
    }

    public static synchronized ClientConnector getInstance(String packageName, String key) {
        ClientConnector.packageName = packageName;
        if (instance == null)
            instance = new ClientConnector();
        return instance;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- connection

    public void setServerAddress(String address) {
        serverAddress = address;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setClientEventListener(ClientEventListener listener) {
        clientEventListener = listener;
    }

    /** 0 no saved credentials, 1 saved credentials refused or server unreachable, 2 signed in. */
    public int init(boolean restart) {
        if (isConnected())
            return 2;
        String savedLogin = (String) globalProperties.get("login");
        char[] password = (char[]) globalProperties.get("password");
        if (savedLogin == null || savedLogin.isEmpty() || password == null || password.length == 0
                || Boolean.FALSE.equals(globalProperties.get("savepass")))
            return 0;
        if (serverAddress == null)
            serverAddress = (String) globalProperties.get("domain");
        String proxy = (String) globalProperties.get("proxy");
        try {
            return signIn(savedLogin, password, proxy == null || proxy.isEmpty() ? null : proxy, true) ? 2 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Connects to proxy, else to the server address ("host:port", port 7070 when left out). */
    public boolean signIn(String login, char[] password, String proxy, boolean save) throws Exception {
        String address = proxy != null && !proxy.isEmpty() ? proxy : serverAddress;
        if (address == null || address.isEmpty())
            throw new Exception("No server address");
        disconnect();
        String host = address.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            String digits = host.substring(colon + 1).replaceAll("[^0-9].*$", "");
            if (!digits.isEmpty())
                port = Integer.parseInt(digits);
            host = host.substring(0, colon);
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 5000);
        socket = s;
        out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        daemon(() -> readLoop(s, in), "connector-reader").start();
        JSONObject result;
        try {
            result = (JSONObject) request("signIn", new JSONObject().put("login", login).put("password", new String(password))
                    .put("lines", LINE_COUNT).put("device", deviceInfo).put("terminal", terminalId));
        } catch (Exception e) {
            disconnect();
            throw e;
        }
        this.login = login;
        setProperty("login", login);
        setProperty("password", save ? password.clone() : new char[0]);
        setProperty("savepass", save);
        onEvents(() -> {
            load(result);
            return null;
        });
        return true;
    }

    private void load(JSONObject r) {
        // signing in again as the same user (e.g. after sleep) updates the objects the views hold
        boolean resync = userInfo != null && userInfo.getId().equals(r.getJSONObject("user").optString("id"));
        if (!resync) {
            contacts.clear();
            sessions.clear();
            userInfo = ContactInfo.fromJsonNew(r.getJSONObject("user"));
        } else {
            userInfo.fromJson(r.getJSONObject("user"));
        }
        JSONArray list = r.getJSONArray("contacts");
        for (int i = 0; i < list.length(); i++) {
            ContactInfo known = contacts.get(list.getJSONObject(i).getString("id"));
            if (known != null) {
                known.fromJson(list.getJSONObject(i));
                known.fireStateChanged();
                continue;
            }
            ContactInfo c = ContactInfo.fromJsonNew(list.getJSONObject(i));
            contacts.put(c.getId(), c);
        }
        trunks = r.optJSONArray("trunks") == null ? new JSONArray() : r.getJSONArray("trunks");
        services = r.optJSONArray("services") == null ? new JSONArray() : r.getJSONArray("services");
        meetingServices = r.optJSONArray("meetingServices") == null ? new JSONArray() : r.getJSONArray("meetingServices");
        permissions = r.optJSONObject("permissions") == null ? new JSONObject() : r.getJSONObject("permissions");
        customPages = r.optJSONArray("customPages") == null ? new JSONArray() : r.getJSONArray("customPages");
        sipDevice = r.isNull("sipDevice") ? null : r.optString("sipDevice", null);
        JSONArray ss = r.getJSONArray("sessions");
        for (int i = 0; i < ss.length(); i++) {
            SessionInfo known = sessions.get(ss.getJSONObject(i).getString("sessionId"));
            List<String> had = new ArrayList<>();
            if (known != null)
                known.getMessages().forEach(m -> had.add(m.getId()));
            SessionInfo s = putSession(ss.getJSONObject(i));
            if (resync && known == null && clientEventListener != null)
                clientEventListener.sessionCreated(s);
            for (MessageInfo m : known == null ? List.<MessageInfo>of() : new ArrayList<>(s.getMessages()))
                if (!had.contains(m.getId()))
                    s.fireMessageReceived(m);
        }
        if (clientEventListener != null) {
            clientEventListener.clientStateChanged(userInfo.getState());
            clientEventListener.clientReady();
        }
    }

    private boolean isConnected() {
        return socket != null && !socket.isClosed() && login != null;
    }

    private void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void readLoop(Socket s, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if (o.has("event")) {
                    events.execute(() -> {
                        try {
                            onEvent(o);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    CompletableFuture<JSONObject> f = pending.remove(o.optLong("id"));
                    if (f != null)
                        f.complete(o);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            s.close(); // a connection lost (e.g. during sleep) counts as closed from now on
        } catch (Exception ignored) {
        }
        if (socket == s || socket == null) { // not the requests already sent on a new connection
            for (CompletableFuture<JSONObject> f : pending.values())
                f.completeExceptionally(new Exception("Connection closed"));
            pending.clear();
        }
        if (socket == s || socket == null) {
            events.execute(() -> {
                for (LineInfo li : lines) {
                    if (li.getState() != 0) {
                        li.clearCall(0);
                        li.fireStateChanged();
                    }
                }
                if (clientEventListener != null && login != null)
                    clientEventListener.clientStateChanged(5);
            });
        }
    }

    private Object request(String op, JSONObject args) throws Exception {
        PrintWriter w = out;
        if (w == null || socket == null || socket.isClosed())
            throw new Exception("Not connected");
        long id = requestId.getAndIncrement();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(id, f);
        synchronized (w) {
            w.println(new JSONObject().put("id", id).put("op", op).put("args", args).toString());
        }
        JSONObject resp;
        try {
            resp = f.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            pending.remove(id);
        }
        if (!resp.optBoolean("ok"))
            throw new Exception(resp.optString("error"));
        return resp.isNull("result") ? null : resp.get("result");
    }

    /**
     * Runs on the event thread after the events that came before the answer, so that an object
     * the server announced is not created twice.
     */
    private <T> T onEvents(java.util.concurrent.Callable<T> task) {
        try {
            return Thread.currentThread() == eventThread ? task.call() : events.submit(task).get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** For members without a throws clause: a server error becomes an unchecked exception. */
    private Object send(String op, JSONObject args) {
        try {
            return request(op, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static JSONObject args() {
        return new JSONObject();
    }

    private JSONObject sessionArgs(SessionInfo s) {
        return args().put("sessionId", s.getSessionId());
    }

    public boolean onExit(boolean force) {
        login = null;
        disconnect();
        saveProperties();
        return true;
    }

    /** Reconnects with the saved credentials when the connection was lost during sleep. */
    public void onWakeUp() {
        if (socket == null || socket.isClosed())
            workers.execute(() -> init(false));
    }

    // ---------------------------------------------------------------- events

    private void onEvent(JSONObject e) {
        switch (e.getString("event")) {
            case "presence": {
                String id = e.getString("id");
                if (id.equals(login) && userInfo != null) {
                    connectedDevice = e.optString("device").isEmpty() ? null : e.getString("device");
                    userInfo.setState(e.getInt("state"));
                    if (clientEventListener != null)
                        clientEventListener.clientStateChanged(e.getInt("state"));
                }
                ContactInfo c = contacts.get(id);
                if (c != null) {
                    c.setState(e.getInt("state"));
                    c.fireStateChanged();
                }
                break;
            }
            case "contact": {
                JSONObject json = e.getJSONObject("contact");
                String id = json.getString("id");
                if (id.equals(login)) {
                    userInfo.fromJson(json);
                    userInfo.fireInfoChanged();
                    break;
                }
                ContactInfo c = contacts.get(id);
                if (c != null) {
                    c.fromJson(json);
                    c.fireInfoChanged();
                } else {
                    c = pendingContacts.remove(id);
                    if (c == null)
                        c = new ContactInfo();
                    c.fromJson(json);
                    contacts.put(id, c);
                    if (clientEventListener != null)
                        clientEventListener.contactAdded(c);
                }
                break;
            }
            case "contactRemoved": {
                ContactInfo c = contacts.remove(e.getString("id"));
                if (c != null && clientEventListener != null)
                    clientEventListener.contactRemoved(c);
                break;
            }
            case "contactStatus": {
                ContactInfo c = contacts.get(e.getString("id"));
                if (c != null) {
                    c.setStatus(e.getInt("status"));
                    c.setFavorite(e.optBoolean("favorite"));
                    c.fireStatusChanged();
                }
                break;
            }
            case "avatar": {
                String id = e.getString("id");
                avatarFile(id).delete();
                SessionInfo s = sessions.get(id);
                ContactInfo c = id.equals(login) ? userInfo : contacts.get(id);
                if (s != null) {
                    s.setHasAvatar(true);
                    loadAvatar(s);
                } else if (c != null) {
                    c.setHasAvatar(true);
                    c.fireImageChanged(false);
                    loadAvatar(c);
                }
                break;
            }
            case "session": {
                boolean known = sessions.containsKey(e.getJSONObject("session").getString("sessionId"));
                SessionInfo s = putSession(e.getJSONObject("session"));
                if (!known) {
                    if (clientEventListener != null)
                        clientEventListener.sessionCreated(s);
                } else {
                    s.fireSessionUpdated(4);
                }
                break;
            }
            case "sessionRemoved": {
                SessionInfo s = sessions.remove(e.getString("id"));
                if (s != null) {
                    s.setStatus(5);
                    s.fireSessionUpdated(5);
                    if (clientEventListener != null)
                        clientEventListener.sessionRemoved(s);
                }
                break;
            }
            case "message": {
                JSONObject json = e.getJSONObject("message");
                SessionInfo s = sessions.get(json.getString("sessionId"));
                if (s == null)
                    break;
                MessageInfo m = toMessage(json);
                if (m.getType() == 14) {
                    s.fireMessageReceived(m);
                    break;
                }
                MessageInfo known = s.findMessage(m.getId());
                if (known == null && s.putMessage(m)) {
                    if (m.getType() == 8 && m.getStatus() == 12)
                        s.setMissedCallsCount(s.getMissedCallsCount() + 1);
                    s.fireMessageReceived(m);
                } else {
                    // the views hold the session's object: it is updated in place
                    known.fromJson(json);
                    s.fireMessageUpdated(known);
                }
                break;
            }
            case "messageUpdated": {
                JSONObject json = e.getJSONObject("message");
                SessionInfo s = sessions.get(json.getString("sessionId"));
                MessageInfo m = s == null ? null : s.findMessage(json.getString("id"));
                if (m != null) {
                    m.fromJson(json);
                    if (m.getActivity() != null)
                        m.setActivity(Activity.fromJson(json.getJSONObject("activity")));
                    s.fireMessageUpdated(m);
                }
                break;
            }
            case "messagesRemoved": {
                SessionInfo s = sessions.get(e.getString("sessionId"));
                if (s == null)
                    break;
                JSONArray ids = e.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    MessageInfo m = s.findMessage(ids.getString(i));
                    if (m != null && s.dropMessage(m))
                        s.fireMessageRemoved(m);
                }
                break;
            }
            case "read": {
                SessionInfo s = sessions.get(e.getString("sessionId"));
                if (s == null)
                    break;
                boolean byMe = login.equals(e.getString("reader"));
                JSONArray ids = e.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    MessageInfo m = s.findMessage(ids.getString(i));
                    if (m == null)
                        continue;
                    if (byMe && m.getStatus() == 1)
                        m.setStatus(2);
                    else if (!byMe && login.equals(m.getSenderId()) && m.getStatus() == 0)
                        m.setStatus(4);
                    else
                        continue;
                    s.fireMessageUpdated(m);
                }
                break;
            }
            case "unread": {
                SessionInfo s = sessions.get(e.getString("sessionId"));
                if (s != null) {
                    s.setMissedCallsCount(0);
                    s.fireSessionUpdated(101);
                }
                break;
            }
            case "missed": {
                if (e.getInt("count") == 0) {
                    for (SessionInfo s : sessions.values()) {
                        if (s.getMissedCallsCount() != 0) {
                            s.setMissedCallsCount(0);
                            s.fireSessionUpdated(101);
                        }
                    }
                }
                break;
            }
            case "line":
                onLine(e);
                break;
            case "assistant":
                deviceEvent(e.getString("state"), e.getString("device"));
                break;
            default:
                break;
        }
    }

    /** The desk phone's events from the server, and audio lines of this machine coming and going (from the phone device). */
    private void deviceEvent(String event, String device) {
        if (clientEventListener != null && login != null)
            clientEventListener.deviceEvent(event, device);
    }

    private void onLine(JSONObject e) {
        int index = e.getInt("line");
        if (index < 0 || index >= lines.size())
            return;
        LineInfo li = lines.get(index);
        int state = e.getInt("state");
        int previous = li.getState();
        // the ringer plays while an incoming line rings
        if (previous == 2 && state != 2 && lines.stream().noneMatch(l -> l != li && l.getState() == 2))
            phoneDevice.stopRing();
        if (state == 0 || state == 8 || state == 18) {
            li.clearCall(state);
            li.fireStateChanged();
            return;
        }
        List<ContactInfo> parties = new ArrayList<>();
        JSONArray ps = e.getJSONArray("parties");
        for (int i = 0; i < ps.length(); i++)
            parties.add(contactFor(ps.getJSONObject(i)));
        li.setInbound(e.optBoolean("inbound"));
        li.setConference(e.optBoolean("conference"));
        li.setRecording(e.optBoolean("recording"));
        li.setVideoEnabled(e.optBoolean("video"));
        if (state == 3 && li.isVideoEnabled() && li.isVideo()) {
            // a call made or answered with video sends the camera once it connects
            li.setVideo(false);
            phoneDevice.getVideoDevice().setCapturing(true);
        }
        li.setContacts(parties);
        if (state == 2 && li.isInbound() && previous != 2)
            phoneDevice.playRing(60);
        String myNumber = userInfo == null ? login : userInfo.getNumber();
        if (!parties.isEmpty()) {
            ContactInfo p = parties.get(0);
            li.setPartyName(parties.size() > 1 ? String.join(", ", names(parties)) : p.getName());
            li.setPartyNumber(p.getNumber());
            li.setCallerName(li.isInbound() ? p.getNumber() : myNumber);
            li.setCalledName(li.isInbound() ? myNumber : e.optString("trunk").isEmpty() ? p.getNumber() : e.getString("trunk"));
            li.setDescription(li.isConference() ? "conference" : p.getNumber());
            if (li.getSessionInfo() == null || !li.getSessionInfo().getParties().contains(p))
                li.setSessionInfo(sessionFor(p));
        }
        // the state last, so a reader that sees it sees the call's parties too
        li.setState(state);
        li.fireStateChanged();
    }

    private static List<String> names(List<ContactInfo> list) {
        List<String> res = new ArrayList<>();
        for (ContactInfo c : list)
            res.add(c.toString());
        return res;
    }

    private ContactInfo contactFor(JSONObject json) {
        String id = json.optString("id");
        ContactInfo c = contacts.get(id);
        if (c != null)
            return c;
        // an outside number that is one of the user's own contacts is that contact
        for (ContactInfo own : contacts.values())
            if (!own.isUser() && !own.isSpeedDial() && json.has("number") && json.getString("number").equals(numberOf(own)))
                return own;
        return numberContacts.computeIfAbsent(json.optString("number", id), k -> ContactInfo.fromJsonNew(json));
    }

    private SessionInfo sessionFor(ContactInfo party) {
        for (SessionInfo s : sessions.values()) {
            if (!s.isGroup() && s.getParties().size() == 1 && s.getParties().get(0) == party)
                return s;
        }
        try {
            return getSession(party);
        } catch (Exception ex) {
            return null;
        }
    }

    private SessionInfo putSession(JSONObject json) {
        String id = json.getString("sessionId");
        SessionInfo s = sessions.get(id);
        if (s == null)
            s = new SessionInfo(id);
        s.fromJson(json);
        List<ContactInfo> parties = new ArrayList<>();
        if (json.has("number")) {
            parties.add(contactFor(new JSONObject().put("id", json.getString("number")).put("number", json.getString("number"))
                    .put("name", json.getString("number")).put("phone", true)));
        } else {
            JSONArray members = json.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                ContactInfo c = contacts.get(members.getString(i));
                if (c != null)
                    parties.add(c);
            }
        }
        s.setParties(parties);
        if (s.getName() == null || s.getName().isEmpty()) {
            if (!s.isGroup() && parties.size() == 1)
                s.setName(parties.get(0).toString());
        }
        JSONArray msgs = json.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++)
            if (s.findMessage(msgs.getJSONObject(i).optString("id")) != null)
                s.findMessage(msgs.getJSONObject(i).optString("id")).fromJson(msgs.getJSONObject(i));   // kept: the views hold it
            else
                s.putMessage(toMessage(msgs.getJSONObject(i)));
        s.setLastMsgId(json.optBoolean("more") && !s.getMessages().isEmpty() ? s.getMessages().get(0).getId() : null);
        sessions.put(id, s);
        return s;
    }

    private MessageInfo toMessage(JSONObject json) {
        MessageInfo m = MessageInfo.fromJsonNew(json);
        if (json.has("fileKey"))
            fileKeys.put(m.getId(), json.getString("fileKey"));
        if (m instanceof FileInfo && getFile((FileInfo) m).exists())
            ((FileInfo) m).setFilePath(getFile((FileInfo) m).getPath());
        return m;
    }

    // ---------------------------------------------------------------- user, permissions, settings

    public String getUserId() {
        return login;
    }

    public ContactInfo getUserInfo(boolean reload) {
        return userInfo;
    }

    public void setUserInfo(ContactInfo contactInfo, boolean hasAvatar) {
        JSONObject json = (JSONObject) send("setUserInfo", args().put("contact", contactInfo.toJson()));
        if (json != null && userInfo != null && userInfo != contactInfo)
            userInfo.fromJson(json);
    }

    public void setState(int state, String text) {
        send("setState", args().put("state", state).put("text", text == null ? "" : text));
    }

    public void changePassword(String oldPassword, String newPassword) {
        send("changePassword", args().put("old", oldPassword).put("new", newPassword));
        if (globalProperties.get("password") instanceof char[] && ((char[]) globalProperties.get("password")).length > 0)
            setProperty("password", newPassword.toCharArray());
    }

    public boolean canChangeState() {
        return permissions.optBoolean("changeState");
    }

    public boolean canChat() {
        return permissions.optBoolean("chat");
    }

    public boolean canRecord() {
        return permissions.optBoolean("record");
    }

    public boolean canSeeUsers() {
        return permissions.optBoolean("seeUsers");
    }

    public boolean canSendSMS() {
        return !getSIPTrunksForSMS().isEmpty();
    }

    public boolean canSendSMS(ContactInfo contactInfo) {
        return contactInfo != null && !contactInfo.isUser() && contactInfo.getNumber() != null && canSendSMS();
    }

    public boolean canSetPBXOptions() {
        return permissions.optBoolean("setPBXOptions");
    }

    public boolean canVideo() {
        return permissions.optBoolean("video");
    }

    public Map getOptions() {
        JSONObject o = (JSONObject) send("getOptions", args());
        return o == null ? new HashMap<>() : new HashMap<>(o.toMap());
    }

    public void setOptions(Map options) {
        send("setOptions", args().put("options", new JSONObject(options)));
    }

    public List<String> checkUpdates(File dir, String version) throws Exception {
        List<String> res = new ArrayList<>();
        Object r = request("checkUpdates", args().put("version", version));
        if (r instanceof JSONArray)
            for (Object o : (JSONArray) r) {
                // a package that the folder already holds as it is offered is not offered again
                File f = new File(dir, String.valueOf(o));
                if (!f.isFile() || !Arrays.equals(Files.readAllBytes(f.toPath()),
                        Base64.getDecoder().decode((String) request("loadUpdate", args().put("name", String.valueOf(o))))))
                    res.add(String.valueOf(o));
            }
        return res;
    }

    /** Fetches each offered package from the server into the folder, then starts the program again and ends this one. */
    public void loadUpdates(List<String> updates, File dir, String a, String b) {
        dir.mkdirs();
        for (String name : updates) {
            String data = (String) send("loadUpdate", args().put("name", name));
            File f = new File(dir, name);
            f.getParentFile().mkdirs();
            try {
                java.nio.file.Files.write(f.toPath(), Base64.getDecoder().decode(data));
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        // the same command line, run once this process has ended (as an installer does)
        ProcessHandle.Info me = ProcessHandle.current().info();
        List<String> command = new ArrayList<>(List.of("/bin/sh", "-c",
                "while kill -0 " + ProcessHandle.current().pid() + " 2>/dev/null; do sleep 0.1; done; exec \"$@\"", "sh"));
        try {
            if (me.arguments().isPresent()) {
                command.add(me.command().orElseThrow());
                command.addAll(List.of(me.arguments().get()));
            } else // the JDK gives no arguments for a command line longer than a page: Linux's own copy of it
                command.addAll(List.of(new String(Files.readAllBytes(new File("/proc/self/cmdline").toPath())).split("\0")));
            new ProcessBuilder(command).inheritIO().start();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        System.exit(0);
    }

    /** The desk phone while it carries a call of this user, else null. */
    public String getConnectedDeviceInfo() {
        return connectedDevice;
    }

    /** The user's desk phone on the server (its own plain device line). */
    public String getSIPDevice() {
        return sipDevice;
    }

    public List<HashMap<String, String>> getCustomPages() {
        List<HashMap<String, String>> res = new ArrayList<>();
        for (int i = 0; i < customPages.length(); i++) {
            HashMap<String, String> page = new HashMap<>();
            page.put("title", customPages.getJSONObject(i).optString("title"));
            page.put("url", customPages.getJSONObject(i).optString("url"));
            res.add(page);
        }
        return res;
    }

    /** The links (title, url) the server keeps for the contact. */
    public List getContactLinks(ContactInfo contactInfo) {
        List<Object> res = new ArrayList<>();
        for (Object o : (JSONArray) send("getContactLinks", args().put("id", contactInfo.getUserID())))
            res.add(new HashMap<>(((JSONObject) o).toMap()));
        return res;
    }

    public List getMeetingServices() {
        List<String> res = new ArrayList<>();
        for (Object o : meetingServices)
            res.add(String.valueOf(o));
        return res;
    }

    private static File baseDir() {
        String dir = System.getProperty(SETTINGS_DIR_PROPERTY);
        File f = dir != null && !dir.isEmpty() ? new File(dir) : new File(System.getProperty("user.home"), "." + packageName.toLowerCase());
        f.mkdirs();
        return f;
    }

    /** The signed-in (or last saved) user's folder, or the base folder when there is none. */
    private File userDir() {
        String l = login != null ? login : (String) globalProperties.get("login");
        File f = l == null || l.isEmpty() ? baseDir() : new File(baseDir(), l.replaceAll("[^A-Za-z0-9._@-]", "_"));
        f.mkdirs();
        return f;
    }

    private synchronized Map<String, Object> userProperties() {
        String l = login != null ? login : (String) globalProperties.get("login");
        if (l == null || l.isEmpty())
            return globalProperties;
        if (userProperties == null || !l.equals(propertiesLogin)) {
            propertiesLogin = l;
            userProperties = readMap(new File(userDir(), "settings.ser"));
        }
        return userProperties;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(File f) {
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                return new ConcurrentHashMap<>((Map<String, Object>) in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ConcurrentHashMap<>();
    }

    private static void writeMap(File f, Map<String, Object> map) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            if (e.getValue() instanceof Serializable)
                copy.put(e.getKey(), e.getValue());
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(f))) {
            o.writeObject(copy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void saveProperties() {
        writeMap(new File(baseDir(), "settings.ser"), globalProperties);
        Map<String, Object> u = userProperties();
        if (u != globalProperties)
            writeMap(new File(userDir(), "settings.ser"), u);
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> res = new HashMap<>(globalProperties);
        res.putAll(userProperties());
        return res;
    }

    public Object getProperty(String key) {
        Object v = GLOBAL_KEYS.contains(key) ? null : userProperties().get(key);
        return v != null ? v : globalProperties.get(key);
    }

    public void setProperty(String key, Object value) {
        Map<String, Object> map = GLOBAL_KEYS.contains(key) ? globalProperties : userProperties();
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
        saveProperties();
    }

    public void setProperties(Map<String, Object> properties) {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Map<String, Object> map = GLOBAL_KEYS.contains(e.getKey()) ? globalProperties : userProperties();
            if (e.getValue() == null)
                map.remove(e.getKey());
            else
                map.put(e.getKey(), e.getValue());
        }
        saveProperties();
    }

    public void saveObject(String name, Object object) throws Exception {
        File f = new File(new File(userDir(), "objects"), name.replaceAll("[^A-Za-z0-9._-]", "_") + ".ser");
        f.getParentFile().mkdirs();
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(f))) {
            o.writeObject(object);
        }
    }

    public Object loadObject(String name) throws Exception {
        File f = new File(new File(userDir(), "objects"), name.replaceAll("[^A-Za-z0-9._-]", "_") + ".ser");
        if (!f.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return in.readObject();
        }
    }

    public String getFilesDir() {
        File f = new File(userDir(), "files");
        f.mkdirs();
        return f.getPath();
    }

    public PhoneDevice getPhoneDevice() {
        return phoneDevice;
    }

    public float getPlaybackLevel() {
        return phoneDevice.getPlaybackLevel();
    }

    public float getRecordLevel() {
        return phoneDevice.getRecordLevel();
    }

    public float getRingLevel() {
        return phoneDevice.getRingLevel();
    }

    public int getVideoMode() {
        return phoneDevice.getVideoMode();
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** Silences the ringer; the call stays offered. */
    public void stopPlayRing() {
        phoneDevice.stopRing();
    }

    /** Plays a prompt (a WAV file) on the ringer's line, as the ringtone is played. */
    public void playFile(File file, int a, int b, Object listener) {
        phoneDevice.playPagingLine(file.getPath(), 60);
    }

    /** The recorded greeting goes to the server, which keeps it as the user's voicemail prompt. */
    public void setVoicemailPrompt(File file) throws Exception {
        send("setVoicemailPrompt", args().put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
    }

    // ---------------------------------------------------------------- contacts

    public Iterator<ContactInfo> getContactInfos() {
        return new ArrayList<>(contacts.values()).iterator();
    }

    public List<ContactInfo> getContacts() {
        return new ArrayList<>(contacts.values());
    }

    public ContactInfo getContact(String id) {
        if (id == null)
            return null;
        if (id.equals(login))
            return userInfo;
        ContactInfo c = contacts.get(id);
        return c != null ? c : numberContacts.get(id);
    }

    public ContactInfo getContact(String id, String senderId) {
        ContactInfo c = getContact(id);
        return c != null ? c : getContact(senderId);
    }

    public ContactInfo findContactByPhoneNumber(String number) {
        if (number == null)
            return null;
        for (ContactInfo c : contacts.values()) {
            if (number.equals(c.getNumber()))
                return c;
            for (ContactInfo.Detail d : c.getPhoneDetails())
                if (d.getValue() != null && number.equals(String.valueOf(d.getValue())))
                    return c;
        }
        return null;
    }

    public void setContactInfo(ContactInfo contactInfo, boolean hasAvatar) throws RedirectionException {
        if (contactInfo.getId() == null || contactInfo.getId().isEmpty()) {
            String id = "c" + Long.toString(System.nanoTime(), 36);
            contactInfo.setId(id);
            contactInfo.setUserId(id);
            pendingContacts.put(id, contactInfo);
        }
        contactInfo.setHasAvatar(hasAvatar || contactInfo.hasAvatar());
        send("setContact", args().put("contact", contactInfo.toJson()));
    }

    /** Imported contacts are stored one by one as own contacts. */
    public void setContacts(List<ContactInfo> list) {
        for (ContactInfo c : list) {
            try {
                setContactInfo(c, false);
            } catch (RedirectionException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteContact(ContactInfo contactInfo) throws RedirectionException {
        send("deleteContact", args().put("id", contactInfo.getId()));
    }

    public void updateContactStatus(ContactInfo contactInfo, int status) {
        send("updateContactStatus", args().put("id", contactInfo.getId()).put("status", status).put("favorite", contactInfo.isFavorite()));
    }

    public ContactInfo setSpeedDialContact(String name, String number) {
        JSONObject json = (JSONObject) send("setSpeedDial", args().put("name", name).put("number", number));
        return onEvents(() -> contacts.computeIfAbsent(json.getString("id"), k -> ContactInfo.fromJsonNew(json)));
    }

    public void deleteSpeedDialContact(ContactInfo contactInfo) {
        send("deleteContact", args().put("id", contactInfo.getId()));
    }

    public List getServices() {
        List<HashMap<String, String>> res = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            HashMap<String, String> m = new HashMap<>();
            m.put("serviceid", services.getJSONObject(i).getString("serviceid"));
            m.put("name", services.getJSONObject(i).getString("name"));
            res.add(m);
        }
        return res;
    }

    public String getServiceName(String serviceId) {
        for (int i = 0; i < services.length(); i++)
            if (services.getJSONObject(i).getString("serviceid").equals(serviceId))
                return services.getJSONObject(i).getString("name");
        return null;
    }

    public List<ContactInfo> getServiceContacts(String serviceId) throws RedirectionException {
        JSONArray list = (JSONArray) send("getServiceContacts", args().put("id", serviceId));
        List<ContactInfo> res = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            res.add(ContactInfo.fromJsonNew(list.getJSONObject(i)));
        return res;
    }

    // ---------------------------------------------------------------- avatars and files

    private File avatarFile(String id) {
        File dir = new File(userDir(), "avatars");
        dir.mkdirs();
        return new File(dir, id.replaceAll("[^A-Za-z0-9._@+-]", "_") + ".img");
    }

    /** A contact's avatar the server has and this machine has not yet is loaded first. */
    public File getAvatar(ContactInfo contactInfo) {
        File f = contactInfo == null || contactInfo.getUserID() == null ? null : avatarFile(contactInfo.getUserID());
        if (f != null && !f.exists() && contactInfo.hasAvatar())
            downloadAvatar(contactInfo.getUserID());
        return f != null && f.exists() ? f : null;
    }

    public File getAvatar(SessionInfo sessionInfo) {
        File f = sessionInfo == null || sessionInfo.getSessionId() == null ? null : avatarFile(sessionInfo.getSessionId());
        return f != null && f.exists() ? f : null;
    }

    private boolean downloadAvatar(String id) {
        try {
            Object data = request("getAvatar", args().put("id", id));
            if (data == null)
                return false;
            File part = new File(avatarFile(id).getPath() + ".part");
            Files.write(part.toPath(), Base64.getDecoder().decode((String) data));
            Files.move(part.toPath(), avatarFile(id).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void loadAvatar(ContactInfo contactInfo) {
        if (contactInfo == null || contactInfo.getUserID() == null)
            return;
        workers.execute(() -> {
            if (downloadAvatar(contactInfo.getUserID()))
                contactInfo.fireImageChanged(true);
        });
    }

    public void loadAvatar(SessionInfo sessionInfo) {
        if (sessionInfo == null || sessionInfo.getSessionId() == null)
            return;
        workers.execute(() -> {
            if (downloadAvatar(sessionInfo.getSessionId()))
                sessionInfo.fireImageChanged();
        });
    }

    private void uploadAvatar(String id, File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            Files.write(avatarFile(id).toPath(), data);
            send("setAvatar", args().put("id", id).put("data", Base64.getEncoder().encodeToString(data)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setAvatar(ContactInfo contactInfo, File file) throws RedirectionException {
        if (contactInfo.getId() == null)
            setContactInfo(contactInfo, true);
        uploadAvatar(contactInfo == userInfo || login.equals(contactInfo.getUserID()) ? login : contactInfo.getId(), file);
    }

    public void setAvatar(SessionInfo sessionInfo, File file) throws RedirectionException {
        uploadAvatar(sessionInfo.getSessionId(), file);
    }

    /** The local place of a message's file ("<message id>-<file name>" in getFilesDir()); it may not exist yet. */
    public File getFile(FileInfo fileInfo) {
        if (fileInfo.getFilePath() != null && new File(fileInfo.getFilePath()).exists())
            return new File(fileInfo.getFilePath());
        String name = fileInfo.getFileName() == null ? "file" : new File(fileInfo.getFileName()).getName();
        File f = new File(getFilesDir(), fileInfo.getId() + "-" + name);
        filesByPath.put(f.getPath(), fileInfo);
        return f;
    }

    public void loadFile(FileInfo fileInfo) {
        workers.execute(() -> download(fileInfo));
    }

    public void loadFile(EmailInfo emailInfo) {
        loadFile((FileInfo) emailInfo);
    }

    /** Loads the message file whose local place is the given file (as returned by getFile). */
    public void loadFile(File file, FileTransferListener listener) {
        FileInfo fileInfo = file == null ? null : filesByPath.get(file.getPath());
        if (fileInfo == null)
            return;
        fileInfo.addTransfrerListener(listener);
        loadFile(fileInfo);
    }

    private void download(FileInfo fileInfo) {
        if (fileInfo.isLoading())
            return;
        fileInfo.fireTransferStarted();
        String path = null;
        try {
            String key = fileKeys.get(fileInfo.getId());
            if (key == null)
                throw new Exception("No file on the server for message " + fileInfo.getId());
            byte[] data = Base64.getDecoder().decode((String) request("getFile", args().put("key", key)));
            File target = getFile(fileInfo);
            File part = new File(target.getPath() + ".part");
            try (FileOutputStream o = new FileOutputStream(part)) {
                int chunk = Math.max(1, data.length / 4);
                for (int off = 0; off < data.length; off += chunk) {
                    o.write(data, off, Math.min(chunk, data.length - off));
                    fileInfo.fireTransferProgress((float) Math.min(data.length, off + chunk) / data.length);
                }
            }
            Files.move(part.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            path = target.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileInfo.fireTransferEnded(path);
        SessionInfo s = sessions.get(fileInfo.getSessionId());
        if (s != null && path != null)
            s.fireFileLoaded(fileInfo);
    }

    /** Loads a call recording the server keeps (the name is the record activity's file); the transfer ends without a file when there is none. */
    public void getRecord(String name, FileTransferListener listener) {
        FileInfo f = new FileInfo();
        f.setId("record");
        f.setFileName(name);
        f.addTransfrerListener(listener);
        workers.execute(() -> {
            f.fireTransferStarted();
            String path = null;
            try {
                File target = getFile(f);
                if (!target.exists())
                    Files.write(target.toPath(), Base64.getDecoder().decode((String) request("getFile", args().put("key", name))));
                f.setFilePath(target.getPath());
                f.setLoaded(true);
                path = target.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            f.fireTransferEnded(path);
        });
    }

    public void mailRead(EmailInfo emailInfo, SessionInfo sessionInfo) {
        markMessages(sessionInfo, List.<MessageInfo>of(emailInfo), 32);
    }

    // ---------------------------------------------------------------- sessions

    public Iterator<SessionInfo> getSessionInfos() {
        return new ArrayList<>(sessions.values()).iterator();
    }

    public SessionInfo getSessionInfo(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        for (SessionInfo s : sessions.values())
            if (s.findMessage(messageId) != null)
                return s;
        return null;
    }

    public MessageInfo getMessageInfo(String messageId, String sessionId) {
        SessionInfo s = sessions.get(sessionId);
        MessageInfo m = s == null ? null : s.findMessage(messageId);
        if (m != null)
            return m;
        Object json = send("getMessage", args().put("messageId", messageId).put("sessionId", sessionId == null ? "" : sessionId));
        return json == null ? null : toMessage((JSONObject) json);
    }

    private SessionInfo sessionFromServer(JSONObject args) {
        JSONObject json = (JSONObject) send("getSession", args);
        return onEvents(() -> sessions.containsKey(json.getString("sessionId")) ? sessions.get(json.getString("sessionId")) : created(putSession(json)));
    }

    /** A session first met in an answer (not in an event, e.g. while a line event is handled) is announced too. */
    private SessionInfo created(SessionInfo s) {
        if (clientEventListener != null)
            clientEventListener.sessionCreated(s);
        return s;
    }

    /** By session id, else by login, extension or external number. */
    public SessionInfo getSession(String idOrNumber) {
        SessionInfo s = sessions.get(idOrNumber);
        return s != null ? s : sessionFromServer(args().put("members", new JSONArray().put(idOrNumber)));
    }

    public SessionInfo getSession(ContactInfo contactInfo) {
        return getSession(List.of(contactInfo));
    }

    public SessionInfo getSession(List<ContactInfo> list) {
        return sessionFromServer(args().put("members", memberIds(list)));
    }

    private static JSONArray memberIds(Iterable<ContactInfo> list) {
        JSONArray ids = new JSONArray();
        for (ContactInfo c : list)
            ids.put(numberOf(c));
        return ids;
    }

    public SessionInfo createSession(List<ContactInfo> list, String name) {
        return createSession(list, name, 3);
    }

    public SessionInfo createSession(List<ContactInfo> list, String name, int dialogType) {
        JSONObject json = (JSONObject) send("createSession", args().put("members", memberIds(list)).put("name", name == null ? "" : name)
                .put("dialogType", dialogType));
        return onEvents(() -> sessions.containsKey(json.getString("sessionId")) ? sessions.get(json.getString("sessionId")) : putSession(json));
    }

    /** op: -1 name/description/admins/own properties only, 0 also sets the members, 1 adds, 2 removes them. */
    public void updateSession(SessionInfo sessionInfo, int op, Set<ContactInfo> members, boolean hasAvatar) {
        JSONObject a = sessionArgs(sessionInfo).put("op", op).put("hasAvatar", hasAvatar)
                .put("props", sessionInfo.toJson().getJSONObject("properties"))
                .put("admins", new JSONArray(sessionInfo.getAdmins()));
        if (sessionInfo.getName() != null)
            a.put("name", sessionInfo.getName());
        if (sessionInfo.getDescription() != null)
            a.put("description", sessionInfo.getDescription());
        if (members != null)
            a.put("members", memberIds(members));
        send("updateSession", a);
    }

    public void closeSession(SessionInfo sessionInfo) {
        send("closeSession", sessionArgs(sessionInfo));
    }

    public void deleteSession(SessionInfo sessionInfo) {
        send("deleteSession", sessionArgs(sessionInfo));
    }

    /** Takes a request posted in a channel: the message is marked answered by this user, and the chat with the requester is returned. */
    public SessionInfo acceptChatRequest(MessageInfo messageInfo) {
        JSONObject json = (JSONObject) send("acceptChatRequest", args().put("sessionId", messageInfo.getSessionId()).put("messageId", messageInfo.getId()));
        return onEvents(() -> sessions.containsKey(json.getString("sessionId")) ? sessions.get(json.getString("sessionId")) : putSession(json));
    }

    public void createMeeting(SessionInfo sessionInfo, String service) {
        send("createMeeting", sessionArgs(sessionInfo).put("service", service == null ? "" : service));
    }

    // ---------------------------------------------------------------- messages

    public void sendMessage(String text, SessionInfo sessionInfo) {
        sendMessage(text, sessionInfo, 0, null, null);
    }

    public void sendMessage(String text, SessionInfo sessionInfo, int type, List<String> mentions) {
        sendMessage(text, sessionInfo, type, mentions, null);
    }

    /** type: the chat pane's message kind, 0 or the comment bit 0x400; it is the message's code. 14 is a typing notice. */
    public void sendMessage(String text, SessionInfo sessionInfo, int type, List<String> mentions, MessageInfo reply) {
        if (type == 14) {
            send("typing", sessionArgs(sessionInfo));
            return;
        }
        JSONObject a = sessionArgs(sessionInfo).put("type", 0).put("code", Math.max(type, 0)).put("content", text);
        if (mentions != null && !mentions.isEmpty())
            a.put("mentions", new JSONArray(mentions));
        if (reply != null)
            a.put("replyId", reply.getId());
        send("sendMessage", a);
    }

    private JSONObject fileArg(File file, boolean voice) {
        try {
            return new JSONObject().put("name", file.getName()).put("voice", voice)
                    .put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFile(File file, SessionInfo sessionInfo, int code, boolean voice) {
        JSONObject m = (JSONObject) send("sendMessage", sessionArgs(sessionInfo).put("type", 2).put("code", Math.max(code, 0))
                .put("content", file.getName()).put("file", fileArg(file, voice)));
        keepLocalCopy(m, file);
    }

    /** The sender already has the file: it is copied to where getFile looks for it. */
    private void keepLocalCopy(JSONObject m, File file) {
        if (m == null)
            return;
        SessionInfo s = sessions.get(m.getString("sessionId"));
        MessageInfo mi = s == null ? null : onEvents(() -> s.findMessage(m.getString("id")));
        FileInfo fi = mi instanceof FileInfo ? (FileInfo) mi : (FileInfo) toMessage(m);
        try {
            File target = getFile(fi);
            Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            fi.setFilePath(target.getPath());
            fi.setLoaded(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFile(File file, SessionInfo sessionInfo, int code) {
        sendFile(file, sessionInfo, code, false);
    }

    public void sendVoiceMessage(File file, SessionInfo sessionInfo, int code) {
        sendFile(file, sessionInfo, code, true);
    }

    public void sendContact(ContactInfo contactInfo, SessionInfo sessionInfo, int code) {
        String number = contactInfo.getNumber() == null ? "" : contactInfo.getNumber();
        send("sendMessage", sessionArgs(sessionInfo).put("type", 10).put("code", code)
                .put("content", contactInfo + " <" + number + ">").put("card", contactInfo.toJson()));
    }

    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        send("sendSMS", args().put("number", number).put("text", text).put("trunk", trunk == null ? "" : trunk));
    }

    public void sendMMS(SessionInfo sessionInfo, String number, File file, String trunk) {
        JSONObject m = (JSONObject) send("sendSMS", args().put("number", number).put("text", file.getName())
                .put("trunk", trunk == null ? "" : trunk).put("file", fileArg(file, false)));
        keepLocalCopy(m, file);
    }

    public void updateMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
        send("updateMessage", sessionArgs(sessionInfo).put("messageId", messageInfo.getId()).put("content", messageInfo.getContent()));
    }

    public void deleteMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
        send("deleteMessage", sessionArgs(sessionInfo).put("messageId", messageInfo.getId()));
    }

    public void deleteMessages(SessionInfo sessionInfo) {
        send("deleteMessages", sessionArgs(sessionInfo));
    }

    public void removeMessages(SessionInfo sessionInfo, List<MessageInfo> list) {
        JSONArray ids = new JSONArray();
        for (MessageInfo m : list)
            ids.put(m.getId());
        send("removeMessages", sessionArgs(sessionInfo).put("ids", ids));
    }

    public void markMessages(SessionInfo sessionInfo, List<MessageInfo> list, int code) {
        JSONArray ids = new JSONArray();
        for (MessageInfo m : list)
            ids.put(m.getId());
        send("markMessages", sessionArgs(sessionInfo).put("ids", ids).put("code", code));
    }

    public void sendRead(SessionInfo sessionInfo) {
        send("sendRead", sessionArgs(sessionInfo));
    }

    public void loadPreviousMessages(SessionInfo sessionInfo) {
        loadPrevious(sessionInfo, -1);
    }

    /** Loads everything from the given time up to the oldest loaded message. */
    public void loadPreviousMessages(SessionInfo sessionInfo, long since) {
        loadPrevious(sessionInfo, since);
    }

    private void loadPrevious(SessionInfo s, long since) {
        s.setLoadId(true);
        workers.execute(() -> {
            List<MessageInfo> loaded = new ArrayList<>();
            try {
                JSONObject a = sessionArgs(s);
                MessageInfo first = s.getFirstMessage();
                if (first != null)
                    a.put("before", first.getTime());
                if (since >= 0)
                    a.put("since", since);
                JSONObject r = (JSONObject) request("loadMessages", a);
                JSONArray msgs = r.getJSONArray("messages");
                for (int i = 0; i < msgs.length(); i++) {
                    MessageInfo m = toMessage(msgs.getJSONObject(i));
                    // the page goes out newest first: the program (UpdateLists.addDateCells) reads it from its end
                    if (s.findMessage(m.getId()) == null && s.putMessage(m))
                        loaded.add(0, m);
                }
                s.setLastMsgId(r.optBoolean("more") && !s.getMessages().isEmpty() ? s.getMessages().get(0).getId() : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            s.setLoadId(false);
            events.execute(() -> s.fireMessagesLoaded(loaded));
        });
    }

    /** Keys read: "text" (or "content", "find"), "senderId", "type", "code" (messages with any of its bits). */
    public List<MessageInfo> findMessages(SessionInfo sessionInfo, Map<String, Object> filter) {
        JSONObject a = sessionArgs(sessionInfo);
        Object text = filter.get("text") != null ? filter.get("text") : filter.get("content") != null ? filter.get("content") : filter.get("find");
        if (text != null)
            a.put("text", text.toString());
        if (filter.get("senderId") != null)
            a.put("senderId", filter.get("senderId").toString());
        if (filter.get("type") instanceof Number)
            a.put("type", ((Number) filter.get("type")).intValue());
        if (filter.get("code") instanceof Number)
            a.put("code", ((Number) filter.get("code")).intValue());
        JSONArray list = (JSONArray) send("findMessages", a);
        List<MessageInfo> res = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            MessageInfo m = toMessage(list.getJSONObject(i));
            MessageInfo known = sessionInfo.findMessage(m.getId());
            res.add(known != null ? known : m);
        }
        return res;
    }

    // ---------------------------------------------------------------- call history and activities

    public List<SessionInfo> getCalls(String prefix) {
        List<SessionInfo> res = new ArrayList<>();
        String p = prefix == null ? "" : prefix.toLowerCase();
        for (SessionInfo s : sessions.values()) {
            MessageInfo call = s.getLastCall();
            if (call == null)
                continue;
            if (!p.isEmpty() && !String.valueOf(s).toLowerCase().contains(p)
                    && (call.getCallPartyNumber() == null || !call.getCallPartyNumber().contains(p)))
                continue;
            res.add(s);
        }
        res.sort(null);
        return res;
    }

    /** null removes the whole history. */
    public void removeCallHistory(String sessionId) {
        send("removeCallHistory", sessionId == null ? args() : args().put("sessionId", sessionId));
    }

    public void clearMissedCallsIndication() {
        send("clearMissed", args());
    }

    /** Fills contactInfo.getActivities() before returning. */
    public void getActivities(ContactInfo contactInfo) {
        String id = numberOf(contactInfo);
        JSONArray list = (JSONArray) send("getActivities", args().put("contactId", id));
        List<Activity> res = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            res.add(Activity.fromJson(list.getJSONObject(i)));
        contactInfo.setActivities(res);
    }

    public void updateActivity(Activity activity) {
        send("updateActivity", args().put("activity", activity.toJson()));
    }

    public List<String> getActivitySubjects(int kind) {
        List<String> res = new ArrayList<>();
        Object list = send("getActivitySubjects", args().put("kind", kind));
        if (list instanceof JSONArray)
            for (Object o : (JSONArray) list)
                res.add(String.valueOf(o));
        return res;
    }

    // ---------------------------------------------------------------- trunks

    private List<String> trunkNames(String flag) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < trunks.length(); i++)
            if (flag == null || trunks.getJSONObject(i).optBoolean(flag))
                res.add(trunks.getJSONObject(i).getString("name"));
        return res;
    }

    private String trunkId(String name) {
        for (int i = 0; i < trunks.length(); i++)
            if (trunks.getJSONObject(i).getString("name").equals(name) || trunks.getJSONObject(i).getString("id").equals(name))
                return trunks.getJSONObject(i).getString("id");
        return name;
    }

    /** The trunks as maps (id, name, number, sms, mms), as JsonMessageParser reads them. */
    public List<Object> getTrunks() {
        return trunks.toList();
    }

    /** Trunks for calling a number: none for a number of this PBX (a user's login or extension). */
    public List<String> getTrunks(String number) {
        if (number != null && isInternal(number))
            return new ArrayList<>();
        return trunkNames(null);
    }

    private boolean isInternal(String number) {
        for (ContactInfo c : contacts.values())
            if (c.isUser() && (number.equals(c.getNumber()) || number.equals(c.getUserID())))
                return true;
        return userInfo != null && (number.equals(userInfo.getNumber()) || number.equals(login));
    }

    /** The trunk's name for its number (or name), else null. */
    public String getTrunkName(String number, boolean byNumber) {
        for (int i = 0; i < trunks.length(); i++) {
            JSONObject t = trunks.getJSONObject(i);
            if (t.optString("number").equals(number) || t.getString("name").equals(number))
                return t.getString("name");
        }
        return null;
    }

    public List<String> getSIPTrunksForSMS() {
        return trunkNames("sms");
    }

    public List<String> getSIPTrunksForSMS(SessionInfo sessionInfo) {
        return sessionInfo != null && sessionInfo.canSMS() ? trunkNames("sms") : new ArrayList<>();
    }

    public List<String> getSIPTrunksForMMS() {
        return trunkNames("mms");
    }

    public List<String> getSIPTrunksForMMS(SessionInfo sessionInfo) {
        return sessionInfo != null && sessionInfo.canSMS() ? trunkNames("mms") : new ArrayList<>();
    }

    // ---------------------------------------------------------------- calls

    public List<LineInfo> getLines() {
        return lines;
    }

    public boolean hasActiveCalls() {
        for (LineInfo li : lines)
            if (li.getState() != 0 && li.getState() != 8 && li.getState() != 18)
                return true;
        return false;
    }

    private LineInfo freeLine() {
        for (LineInfo li : lines)
            if (li.getState() == 0 || li.getState() == 8 || li.getState() == 18)
                return li;
        return null;
    }

    private LineInfo activeLine() {
        for (int state : new int[]{3, 10, 5, 4, 16, 2, 1, 15})
            for (LineInfo li : lines)
                if (li.getState() == state)
                    return li;
        return null;
    }

    private void dial(String number, String trunk, boolean video) {
        LineInfo li = freeLine();
        if (li == null || number == null || number.isEmpty())
            return;
        JSONObject a = args().put("line", li.getIndex()).put("number", number).put("video", video);
        li.setVideo(video);
        if (trunk != null)
            a.put("trunk", trunkId(trunk));
        send("makeCall", a);
    }

    private static String numberOf(ContactInfo c) {
        if (c.isUser())
            return c.getUserID();
        if (c.getSpeedDialNumber() != null)
            return c.getSpeedDialNumber();
        if (c.getNumber() != null && !c.getNumber().isEmpty())
            return c.getNumber();
        List<ContactInfo.Detail> details = new ArrayList<>(c.getPhoneDetails());
        for (ContactInfo.Detail d : c.getCustomDetails())
            if (d.getLabel() != null && d.getLabel().toLowerCase().matches(".*(phone|mobile|number|tel).*"))
                details.add(d);
        for (ContactInfo.Detail d : details) {
            Object v = d.getValue() instanceof Map ? ((Map<?, ?>) d.getValue()).get("value") : d.getValue();
            if (v != null && !v.toString().isEmpty())
                return v.toString();
        }
        return c.getUserID();
    }

    public void makeCall(String number) {
        dial(number, null, false);
    }

    public void makeCall(String number, String trunk) {
        dial(number, trunk, false);
    }

    public void makeCall(ContactInfo contactInfo) {
        dial(numberOf(contactInfo), null, false);
    }

    /** A group session calls its first party and adds the others to the conference. */
    public void makeCall(SessionInfo sessionInfo, boolean video) {
        List<ContactInfo> parties = sessionInfo.getParties();
        if (parties.isEmpty())
            return;
        dial(numberOf(parties.get(0)), null, video);
        for (int i = 1; i < parties.size(); i++)
            send("addToConference", args().put("number", numberOf(parties.get(i))).put("sessionId", sessionInfo.getSessionId()));
    }

    public void answerCall(LineInfo lineInfo, boolean video) {
        lineInfo.setVideo(video);
        send("answer", args().put("line", lineInfo.getIndex()).put("video", video));
    }

    public void dropCall(LineInfo lineInfo) {
        send("drop", args().put("line", lineInfo.getIndex()));
    }

    public void holdCall(LineInfo lineInfo) {
        send("hold", args().put("line", lineInfo.getIndex()));
    }

    /** Resumes a held line (the other connected line goes on hold). */
    public void setActiveLine(LineInfo lineInfo) {
        send("resume", args().put("line", lineInfo.getIndex()));
    }

    public void transferCall(String number) {
        LineInfo li = activeLine();
        if (li != null)
            send("transfer", args().put("line", li.getIndex()).put("number", number));
    }

    public void transferCall(ContactInfo contactInfo) {
        transferCall(numberOf(contactInfo));
    }

    /** Connects the parties of both lines with each other; this user leaves both calls. */
    public void transferCall(LineInfo line1, LineInfo line2) {
        send("transferLines", args().put("line1", line1.getIndex()).put("line2", line2.getIndex()));
    }

    /** Joins the call on the given line into this user's other call. */
    public void joinToConference(LineInfo lineInfo) {
        send("conference", args().put("line", lineInfo.getIndex()));
    }

    public void addToConference(ContactInfo contactInfo) {
        send("addToConference", args().put("number", numberOf(contactInfo)));
    }

    public void dropFromConference(ContactInfo contactInfo) {
        send("dropFromConference", args().put("number", numberOf(contactInfo)));
    }

    public void sendDigit(char digit) {
        if (activeLine() != null)
            send("digit", args().put("digit", String.valueOf(digit)));
    }

    public void setRecordingState(boolean on) {
        send("record", args().put("on", on));
    }

    public void startVideo() {
        send("video", args().put("on", true));
    }

    public void stopVideo() {
        send("video", args().put("on", false));
    }
}
