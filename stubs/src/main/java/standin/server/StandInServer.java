// Stand-in server for local runs and tests; not a real telephony or chat server. It speaks a
// line-based JSON protocol: request {id, op, args} -> response {id, ok, result|error}, and pushes
// events {event, ...}. Accounts, trunks, services and PBX options come from /standin/accounts.json;
// everything else is what clients sent, kept in memory. No media.
// Start: java -cp <classes>:<deps> standin.server.StandInServer <port> [accounts.json]
// (or -Dstandin.accounts=accounts.json)
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

    private static final int PAGE = 20;

    private final JSONObject data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> presence = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> contacts = new HashMap<>();   // login -> own contacts
    private final Map<String, Map<String, JSONObject>> speedDial = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> contactStatus = new HashMap<>(); // status, favourite
    private final Map<String, JSONObject> options = new HashMap<>();
    private final Map<String, String> avatars = new HashMap<>();                     // id -> base64
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, String> files = new HashMap<>();                       // key -> base64
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Call> parked = new HashMap<>();                         // park slot number -> call
    private final Set<String> inConference = new HashSet<>();                        // users talking in a group's conference
    private final AtomicLong seq = new AtomicLong(1);
    private final Set<Integer> deliveredMail = new HashSet<>();
    private ServerSocket serverSocket;

    public StandInServer(JSONObject data) {
        this.data = data;
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            users.put(u.getString("login"), u);
        }
        // speed dials the accounts file gives a user; a "blf" one shows the lamp of the user it dials
        JSONObject dials = data.optJSONObject("speedDials");
        for (String login : dials == null ? Set.<String>of() : dials.keySet())
            for (Object o : dials.getJSONArray(login))
                speedDial(login, ((JSONObject) o).optString("name"), ((JSONObject) o).getString("number"), ((JSONObject) o).optBoolean("blf"));
        // channels: shared chats of the listed members; anyone else writing to a channel's id posts a chat request there
        JSONArray channels = data.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject ch = channels.getJSONObject(i);
            JSONArray members = ch.getJSONArray("members");
            newSession(members.getString(0), members, ch.getString("name"), true).put("channel", ch.getString("id")).put("admins", new JSONArray());
        }
    }

    /** Keeps a speed dial of the owner: the user's own (custom), or a lamp (blf) of the user it dials. */
    private JSONObject speedDial(String owner, String name, String number, boolean blf) {
        String id = "sd" + seq.getAndIncrement();
        JSONObject sd = new JSONObject().put("id", id).put("userId", id).put("speedDial", true).put("customSpeedDial", !blf)
                .put("name", name).put("speedDialNumber", number);
        String l = resolve(number);
        if (blf && l != null) sd.put("blf", true).put("properties", new JSONObject().put("user", l));
        own(speedDial, owner).put(id, sd);
        return sd;
    }

    /** The lamp of a user: 0 not signed in, 6 on a call, 4 free. */
    private int lamp(String login) {
        JSONObject p = presence.get(login);
        if (p == null || p.optInt("state") == -1) return 0;
        for (Call c : calls.values()) for (Leg l : c.legs) if (login.equals(l.login) && l.state != 0) return 6;
        return 4;
    }

    /** Tells the owners of lamps on this user its lamp state. */
    private void lampChanged(String login) {
        for (Map.Entry<String, Map<String, JSONObject>> e : speedDial.entrySet())
            for (JSONObject sd : e.getValue().values())
                if (sd.optBoolean("blf") && login.equals(sd.getJSONObject("properties").optString("user")))
                    toUser(e.getKey(), new JSONObject().put("event", "presence").put("id", sd.getString("id")).put("state", lamp(login)));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        int bound = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Stand-in server listening on 127.0.0.1:" + bound);
        Thread.currentThread().join();
    }

    /** Starts in-process on a daemon thread; port 0 picks a free one. Returns the bound port. */
    public static int start(int port, String accountsFile) throws Exception {
        String text;
        if (accountsFile == null) accountsFile = System.getProperty("standin.accounts");
        if (accountsFile != null) {
            text = new String(Files.readAllBytes(Paths.get(accountsFile)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin/accounts.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        StandInServer server = new StandInServer(new JSONObject(text));
        server.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(server::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
        return server.serverSocket.getLocalPort();
    }

    public static int start(int port) throws Exception {
        return start(port, null);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final PrintWriter out;
        String login;
        int lines = 4;

        Conn(Socket socket) throws Exception {
            this.socket = socket;
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(JSONObject o) {
            out.println(o.toString());
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    JSONObject req = new JSONObject(line);
                    JSONObject resp = new JSONObject().put("id", req.opt("id"));
                    try {
                        Object result;
                        synchronized (StandInServer.this) {
                            result = handle(this, req.getString("op"), req.optJSONObject("args") == null ? new JSONObject() : req.getJSONObject("args"));
                        }
                        resp.put("ok", true).put("result", result == null ? JSONObject.NULL : result);
                    } catch (Exception e) {
                        resp.put("ok", false).put("error", String.valueOf(e.getMessage()));
                    }
                    send(resp);
                }
            } catch (Exception ignored) {
            } finally {
                conns.remove(this);
                synchronized (StandInServer.this) {
                    if (login != null) signedOut(this);
                }
                try { socket.close(); } catch (Exception ignored) { }
            }
        }
    }

    private static final class Leg {
        String login;      // null for an external number
        String number;
        int line;
        int state;
        boolean inbound, answered;
        Leg peer;          // the party this leg's history record is written against
        String trunk;      // number of the trunk an outgoing call was placed through
        String device;     // a user's desk phone that took or placed the call for the user (login stays null)
    }

    private static final class Call {
        String id;
        final List<Leg> legs = new ArrayList<>();
        boolean conference, recording, video;
        String sessionId;  // the group chat a conference was started from
        long start = System.currentTimeMillis(), connectedAt, recordedAt;
    }

    // ---------------------------------------------------------------- dispatch

    private Object handle(Conn c, String op, JSONObject a) throws Exception {
        if (!op.equals("signIn") && !op.equals("checkUpdates") && c.login == null) throw new Exception("401 Not signed in");
        String me = c.login;
        switch (op) {
            case "signIn": return signIn(c, a);
            case "checkUpdates": {
                // the update offer of the accounts file: names of the packages on offer
                JSONArray names = new JSONArray();
                JSONArray offer = data.optJSONArray("updates");
                for (int i = 0; offer != null && i < offer.length(); i++) names.put(offer.getJSONObject(i).getString("name"));
                return names;
            }
            case "getContactLinks": {
                // the links (title, url) the accounts file gives a user, shown on the user's profile
                JSONObject u = users.get(a.optString("id"));
                return u == null || !u.has("links") ? new JSONArray() : u.getJSONArray("links");
            }
            case "loadUpdate": {
                JSONArray offer = data.optJSONArray("updates");
                for (int i = 0; offer != null && i < offer.length(); i++)
                    if (offer.getJSONObject(i).getString("name").equals(a.optString("name"))) return offer.getJSONObject(i).optString("data");
                throw new Exception("404 No such update: " + a.optString("name"));
            }
            case "setState": {
                // picking the desk-phone state (5) registers the desk phone, leaving it unregisters it
                boolean desk = presence.get(me).optInt("state") == 5;
                presence.put(me, new JSONObject().put("state", a.optInt("state")).put("text", a.optString("text")));
                broadcastAll(new JSONObject().put("event", "presence").put("id", me).put("state", a.optInt("state")).put("text", a.optString("text")));
                lampChanged(me);
                if (desk != (a.optInt("state") == 5)) assistant(me, desk ? "assistant_status_unregistered" : "assistant_status_registered");
                return null;
            }
            case "changePassword": {
                JSONObject u = users.get(me);
                if (!u.getString("password").equals(a.optString("old"))) throw new Exception("403 Forbidden: wrong password");
                u.put("password", a.getString("new"));
                return null;
            }
            case "setUserInfo": {
                JSONObject u = users.get(me);
                JSONObject ct = a.getJSONObject("contact");
                for (String k : new String[]{"name", "userDetails", "customDetails", "userTags", "customTags", "description"}) if (ct.has(k)) u.put(k, ct.get(k));
                broadcastAll(new JSONObject().put("event", "contact").put("contact", userContact(me)));
                return userContact(me);
            }
            case "setContact": {
                JSONObject ct = a.getJSONObject("contact");
                if (!ct.has("id") || ct.optString("id").isEmpty()) ct.put("id", "c" + seq.getAndIncrement());
                if (users.containsKey(ct.getString("id"))) throw new Exception("403 Forbidden: directory entry");
                ct.put("userId", ct.getString("id")).put("globalId", ct.getString("id")).put("user", false).put("phone", false);
                if (ct.optInt("status") == 0) ct.put("status", 4);
                // the contact's phone fields are its numbers, as a user's phone details are
                JSONArray phones = new JSONArray();
                for (Object d : ct.optJSONArray("customDetails") == null ? new JSONArray() : ct.getJSONArray("customDetails"))
                    if (((JSONObject) d).optString("label").toLowerCase().matches(".*(phone|mobile|number|tel).*")) phones.put(d);
                own(contacts, me).put(ct.getString("id"), ct.put("phoneDetails", phones));
                toUser(me, new JSONObject().put("event", "contact").put("contact", ct));
                return ct;
            }
            case "deleteContact": {
                String id = a.getString("id");
                if (own(contacts, me).remove(id) == null && own(speedDial, me).remove(id) == null) throw new Exception("404 No such contact");
                toUser(me, new JSONObject().put("event", "contactRemoved").put("id", id));
                return null;
            }
            case "setAvatar": {
                avatars.put(a.getString("id"), a.getString("data"));
                JSONObject ev = new JSONObject().put("event", "avatar").put("id", a.getString("id"));
                JSONObject s = sessions.get(a.getString("id"));
                if (s != null) { s.put("hasAvatar", true); toMembers(s, ev); }
                else if (a.getString("id").equals(me) || own(contacts, me).containsKey(a.getString("id"))) {
                    if (users.containsKey(a.getString("id"))) broadcastAll(ev); else toUser(me, ev);
                }
                return null;
            }
            case "getAvatar": return avatars.getOrDefault(a.getString("id"), null);
            case "updateContactStatus": {
                JSONObject st = new JSONObject().put("status", a.getInt("status")).put("favorite", a.optBoolean("favorite"));
                own(contactStatus, me).put(a.getString("id"), st);
                toUser(me, new JSONObject(st.toString()).put("event", "contactStatus").put("id", a.getString("id")));
                return null;
            }
            case "setSpeedDial": {
                JSONObject sd = speedDial(me, a.optString("name"), a.getString("number"), false);
                toUser(me, new JSONObject().put("event", "contact").put("contact", sd));
                return sd;
            }
            case "getServiceContacts": {
                JSONObject svc = service(a.getString("id"));
                if (svc == null) throw new Exception("404 No such service");
                JSONArray res = new JSONArray();
                JSONArray list = svc.getJSONArray("contacts");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject x = list.getJSONObject(i);
                    res.put(new JSONObject().put("id", x.getString("id")).put("userId", x.getString("id")).put("name", x.optString("name"))
                            .put("number", x.optString("number")).put("phone", true).put("state", -1)
                            .put("userDetails", new JSONArray().put(detail("email", x.optString("email"))))
                            .put("properties", new JSONObject().put("serviceid", svc.getString("id"))));
                }
                return res;
            }
            case "getSession": return sessionView(findOrCreateSession(me, a), me);
            case "createSession": {
                JSONObject s = newSession(me, a.getJSONArray("members"), a.optString("name"), true);
                s.put("dialogType", a.optInt("dialogType", 3));
                announce(s);
                // the members hear they were added, as when they are added later
                for (String l : members(s)) if (!l.equals(me)) sendMessage(me, s, new JSONObject().put("type", 3).put("content", users.get(l).getString("name")));
                return sessionView(s, me);
            }
            case "updateSession": return updateSession(me, a);
            case "closeSession": {
                // leaving a group: the user is no longer a member; a 1:1 chat is only hidden
                JSONObject s = session(a, me);
                if (s.getBoolean("group")) {
                    removeMember(s, me, me);
                    return null;
                }
            }
            // fall through
            case "deleteSession": {
                JSONObject s = session(a, me);
                s.getJSONObject("deleted").put(me, System.currentTimeMillis());
                toUser(me, new JSONObject().put("event", "sessionRemoved").put("id", s.getString("id")));
                return null;
            }
            case "sendMessage": return sendMessage(me, session(a, me), a);
            case "typing": {
                JSONObject s = session(a, me);
                JSONObject m = new JSONObject().put("id", "t" + seq.getAndIncrement()).put("sessionId", s.getString("id"))
                        .put("senderId", me).put("type", 14).put("content", "").put("time", System.currentTimeMillis());
                for (String u : members(s)) if (!u.equals(me)) toUser(u, new JSONObject().put("event", "message").put("message", m));
                return null;
            }
            case "updateMessage": {
                JSONObject s = session(a, me);
                JSONObject m = message(s, a.getString("messageId"));
                if (!me.equals(m.optString("senderId"))) throw new Exception("403 Forbidden: not the sender");
                m.put("content", a.optString("content")).put("edited", true).put("code", m.optInt("code") | 0x200);   // 0x200: edited
                for (String u : members(s)) toUser(u, new JSONObject().put("event", "messageUpdated").put("message", messageView(m, u)));
                return messageView(m, me);
            }
            case "deleteMessage": {
                JSONObject s = session(a, me);
                JSONObject m = message(s, a.getString("messageId"));
                if (!me.equals(m.optString("senderId"))) throw new Exception("403 Forbidden: not the sender");
                remove(s.getJSONArray("messages"), m);
                toMembers(s, new JSONObject().put("event", "messagesRemoved").put("sessionId", s.getString("id")).put("ids", new JSONArray().put(m.getString("id"))));
                return null;
            }
            case "removeMessages": {
                JSONObject s = session(a, me);
                JSONArray ids = a.getJSONArray("ids");
                JSONObject hidden = s.getJSONObject("hidden");
                for (int i = 0; i < ids.length(); i++) hidden.put(me + "/" + ids.getString(i), true);
                toUser(me, new JSONObject().put("event", "messagesRemoved").put("sessionId", s.getString("id")).put("ids", ids));
                return null;
            }
            case "deleteMessages": {
                JSONObject s = session(a, me);
                s.getJSONObject("cleared").put(me, System.currentTimeMillis());
                JSONArray ids = new JSONArray();
                for (Object o : s.getJSONArray("messages")) ids.put(((JSONObject) o).getString("id"));
                toUser(me, new JSONObject().put("event", "messagesRemoved").put("sessionId", s.getString("id")).put("ids", ids));
                return null;
            }
            case "markMessages": {
                JSONObject s = session(a, me);
                JSONArray ids = a.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject m = message(s, ids.getString(i));
                    m.getJSONObject("marks").put(me, a.getInt("code"));
                    if ((a.getInt("code") & 32) != 0) m.getJSONObject("readBy").put(me, System.currentTimeMillis());   // 32: an e-mail read
                    toUser(me, new JSONObject().put("event", "messageUpdated").put("message", messageView(m, me)));
                }
                if ((a.getInt("code") & 32) != 0) toUser(me, new JSONObject().put("event", "unread").put("sessionId", s.getString("id")).put("unread", 0));
                return null;
            }
            case "sendRead": {
                JSONObject s = session(a, me);
                JSONArray ids = new JSONArray();
                for (Object o : s.getJSONArray("messages")) {
                    JSONObject m = (JSONObject) o;
                    if (!me.equals(m.optString("senderId")) && !m.getJSONObject("readBy").has(me) && m.optInt("type") != 5) {   // an e-mail is read by mailRead
                        m.getJSONObject("readBy").put(me, System.currentTimeMillis());
                        ids.put(m.getString("id"));
                    }
                }
                boolean missed = s.getJSONObject("missed").remove(me) != null;
                if (ids.length() > 0) toMembers(s, new JSONObject().put("event", "read").put("sessionId", s.getString("id")).put("reader", me).put("ids", ids));
                if (ids.length() > 0 || missed) toUser(me, new JSONObject().put("event", "unread").put("sessionId", s.getString("id")).put("unread", 0));
                return null;
            }
            case "loadMessages": {
                JSONObject s = session(a, me);
                long before = a.optLong("before", Long.MAX_VALUE);
                List<JSONObject> vis = visible(s, me);
                JSONArray res = new JSONArray();
                int end = vis.size();
                while (end > 0 && vis.get(end - 1).getLong("time") >= before) end--;
                int from = Math.max(0, end - a.optInt("count", PAGE));
                if (a.has("since")) while (from > 0 && vis.get(from - 1).getLong("time") >= a.getLong("since")) from--;
                for (int i = from; i < end; i++) res.put(messageView(vis.get(i), me));
                return new JSONObject().put("messages", res).put("more", end - res.length() > 0);
            }
            case "findMessages": {
                JSONObject s = session(a, me);
                String text = a.optString("text").toLowerCase();
                String sender = a.optString("senderId", null);
                JSONArray res = new JSONArray();
                for (JSONObject m : visible(s, me)) {
                    if (!text.isEmpty() && !m.optString("content").toLowerCase().contains(text)
                            && !(m.has("file") && m.getJSONObject("file").optString("name").toLowerCase().contains(text))) continue;
                    if (sender != null && !sender.equals(m.optString("senderId"))) continue;
                    if (a.has("type") && a.getInt("type") != m.optInt("type")) continue;
                    if (a.has("code") && (messageView(m, me).optInt("code") & a.getInt("code")) == 0) continue;
                    res.put(messageView(m, me));
                }
                return res;
            }
            case "getMessage": {
                for (JSONObject s : sessions.values()) {
                    if (a.has("sessionId") && !a.optString("sessionId").isEmpty() && !s.getString("id").equals(a.getString("sessionId"))) continue;
                    if (!members(s).contains(me)) continue;
                    for (JSONObject m : visible(s, me)) if (m.getString("id").equals(a.getString("messageId"))) return messageView(m, me);
                }
                return null;
            }
            case "getFile": {
                String d = files.get(a.getString("key"));
                if (d == null) throw new Exception("404 No such file");
                return d;
            }
            case "acceptChatRequest": {
                JSONObject s = session(a, me);
                JSONObject m = message(s, a.getString("messageId"));
                if ((m.optInt("code") & 0x30) != 0x20) throw new Exception("409 Conflict: not an open request");
                m.put("code", m.optInt("code") | 0x10).put("recepients", new JSONArray().put(me));   // 0x10: answered
                for (String u : members(s)) toUser(u, new JSONObject().put("event", "messageUpdated").put("message", messageView(m, u)));
                return sessionView(findSession(me, m.getString("senderId")), me);
            }
            case "createMeeting": {
                JSONObject s = session(a, me);
                String link = data.optString("meetingUrl") + Long.toString(System.nanoTime(), 36);
                JSONObject args = new JSONObject().put("type", 23).put("content", link);
                return sendMessage(me, s, args);
            }
            case "sendSMS": {
                String number = a.getString("number");
                JSONObject s = externalSession(me, number, a.optString("trunk"));
                JSONObject args = new JSONObject().put("type", a.has("file") ? 2 : 0).put("content", a.optString("text"))
                        .put("trunk", a.optString("trunk"));
                if (a.has("file")) args.put("file", a.get("file"));
                return sendMessage(me, s, args);
            }
            case "getOptions": {
                JSONObject o = new JSONObject(data.getJSONObject("options").toString());
                JSONObject mine = options.get(me);
                if (mine != null) for (String k : mine.keySet()) o.put(k, mine.get(k));
                if (files.containsKey("prompt-" + me)) o.put("voicemailPromptBytes", java.util.Base64.getDecoder().decode(files.get("prompt-" + me)).length);
                return o;
            }
            case "setVoicemailPrompt": {
                files.put("prompt-" + me, a.getString("data"));
                return null;
            }
            case "setOptions": {
                JSONObject mine = options.computeIfAbsent(me, k -> new JSONObject());
                JSONObject o = a.getJSONObject("options");
                for (String k : o.keySet()) mine.put(k, o.get(k));
                return null;
            }
            case "getActivities": {
                JSONArray res = new JSONArray();
                String with = a.getString("contactId");
                for (JSONObject s : sessions.values()) {
                    for (Object o : s.getJSONArray("messages")) {
                        JSONObject m = (JSONObject) o;
                        if (m.optInt("type") == 8 && me.equals(m.optString("owner")) && m.has("activity")
                                && (with.equals(m.optString("partyId")) || with.equals(m.optString("callPartyNumber")))) res.put(m.getJSONObject("activity"));
                    }
                }
                return res;
            }
            case "updateActivity": {
                JSONObject act = a.getJSONObject("activity");
                for (JSONObject s : sessions.values()) {
                    for (Object o : s.getJSONArray("messages")) {
                        JSONObject m = (JSONObject) o;
                        if (me.equals(m.optString("owner")) && m.has("activity") && m.getJSONObject("activity").getString("id").equals(act.getString("id"))) {
                            m.getJSONObject("activity").put("subject", act.optString("subject")).put("comment", act.optString("comment"));
                            toUser(me, new JSONObject().put("event", "messageUpdated").put("message", messageView(m, me)));
                            return m.getJSONObject("activity");
                        }
                    }
                }
                throw new Exception("404 No such activity");
            }
            case "getActivitySubjects": return data.optJSONArray("activitySubjects");
            case "removeCallHistory": {
                String sid = a.optString("sessionId", null);
                for (JSONObject s : sessions.values()) {
                    if (sid != null && !sid.isEmpty() && !s.getString("id").equals(sid)) continue;
                    JSONArray ids = new JSONArray();
                    JSONArray msgs = s.getJSONArray("messages");
                    for (int i = msgs.length() - 1; i >= 0; i--) {
                        JSONObject m = msgs.getJSONObject(i);
                        if (m.optInt("type") == 8 && me.equals(m.optString("owner"))) { ids.put(m.getString("id")); msgs.remove(i); }
                    }
                    s.getJSONObject("missed").remove(me);
                    if (ids.length() > 0) toUser(me, new JSONObject().put("event", "messagesRemoved").put("sessionId", s.getString("id")).put("ids", ids));
                }
                return null;
            }
            case "clearMissed": {
                for (JSONObject s : sessions.values()) s.getJSONObject("missed").remove(me);
                toUser(me, new JSONObject().put("event", "missed").put("count", 0));
                return null;
            }
            // calls
            case "makeCall": return makeCall(c, a);
            case "answer": {
                Leg l = leg(me, a.getInt("line"));
                Call call = callOf(l);
                holdOthers(me, l);
                l.answered = true;
                if (a.optBoolean("video")) call.video = true;
                if (call.connectedAt == 0) call.connectedAt = System.currentTimeMillis();
                for (Leg x : call.legs) if (x == l || x.state == 1 || x.state == 15) { x.state = 3; x.answered = true; }
                update(call);
                return null;
            }
            case "drop": {
                Leg l = leg(me, a.getInt("line"));
                removeLeg(callOf(l), l, 16, "Normal call clearing");
                return null;
            }
            case "hold": {
                Leg l = leg(me, a.getInt("line"));
                Call call = callOf(l);
                l.state = 4;
                for (Leg x : call.legs) if (x != l && x.state == 3 && call.legs.size() == 2) x.state = 16;
                update(call);
                return null;
            }
            case "resume": {
                Leg l = leg(me, a.getInt("line"));
                Call call = callOf(l);
                holdOthers(me, l);
                if (l.state == 4) {
                    l.state = 3;
                    for (Leg x : call.legs) if (x.state == 16) x.state = 3;
                    update(call);
                }
                return null;
            }
            case "transfer": {
                Leg l = leg(me, a.getInt("line"));
                Call call = callOf(l);
                String number = a.getString("number");
                removeLeg(call, l, 16, "Transferred");
                if (call.legs.isEmpty()) return null;
                if (isSlot(number) && !parked.containsKey(number)) {
                    // parked: the other party waits on hold in the slot
                    for (Leg x : call.legs) x.state = 16;
                    update(call);
                    slotState(number, call);
                    return null;
                }
                Leg target = ring(me, number, call);
                for (Leg x : call.legs) if (x != target) x.state = target == null ? 18 : (x.state == 3 || x.state == 16 || x.state == 4 ? 15 : x.state);
                update(call);
                if (target == null) endCall(call, 1, "Unallocated number");
                return null;
            }
            case "transferLines": {
                Leg l1 = leg(me, a.getInt("line1")), l2 = leg(me, a.getInt("line2"));
                Call c1 = callOf(l1), c2 = callOf(l2);
                removeLeg(c1, l1, 16, "Transferred");
                removeLeg(c2, l2, 16, "Transferred");
                merge(c1, c2, false);
                return null;
            }
            case "conference": {
                Leg l = leg(me, a.getInt("line"));
                Leg other = null;
                for (Call k : calls.values()) for (Leg x : k.legs) if (me.equals(x.login) && x != l && (x.state == 3 || x.state == 4)) other = x;
                if (other == null) throw new Exception("No other call to join");
                Call target = callOf(other), from = callOf(l);
                from.legs.remove(l);
                l.state = 0;
                send(l, from);
                other.state = 3;
                merge(target, from, true);
                return null;
            }
            case "addToConference": {
                Leg l = activeLeg(me);
                Call call = callOf(l);
                call.conference = true;
                if (a.has("sessionId")) call.sessionId = a.getString("sessionId");
                if (ring(me, a.getString("number"), call) == null) throw new Exception("404 Not Found: " + a.getString("number"));
                update(call);
                return null;
            }
            case "dropFromConference": {
                Leg l = activeLeg(me);
                Call call = callOf(l);
                String number = a.getString("number");
                for (Leg x : new ArrayList<>(call.legs)) if (x != l && (number.equals(x.login) || number.equals(x.number))) removeLeg(call, x, 16, "Dropped");
                return null;
            }
            case "digit": {
                Leg l = activeLeg(me);
                for (Leg x : callOf(l).legs) if (x != l && x.login != null) toUser(x.login, new JSONObject().put("event", "digit").put("line", x.line).put("digit", a.getString("digit")));
                return null;
            }
            case "record": {
                Call call = callOf(activeLeg(me));
                call.recording = a.getBoolean("on");
                if (call.recording && call.recordedAt == 0) call.recordedAt = System.currentTimeMillis();
                update(call);
                return null;
            }
            case "video": {
                Call call = callOf(activeLeg(me));
                call.video = a.getBoolean("on");
                update(call);
                return null;
            }
            default: throw new Exception("400 Unknown op " + op);
        }
    }

    // ---------------------------------------------------------------- accounts and contacts

    private JSONObject signIn(Conn c, JSONObject a) throws Exception {
        JSONObject u = users.get(a.optString("login"));
        if (u == null || !u.getString("password").equals(a.optString("password"))) throw new Exception("403 Forbidden");
        String me = u.getString("login");
        c.login = me;
        c.lines = a.optInt("lines", 4);
        if (!presence.containsKey(me) || presence.get(me).optInt("state") == -1) presence.put(me, new JSONObject().put("state", 1).put("text", ""));
        JSONObject res = new JSONObject();
        res.put("user", userContact(me));
        JSONArray all = new JSONArray();
        for (String l : users.keySet()) if (!l.equals(me)) all.put(userContact(l));
        for (JSONObject ct : own(contacts, me).values()) all.put(ct);
        for (JSONObject ct : own(speedDial, me).values()) all.put(ct.optBoolean("blf") ? new JSONObject(ct.toString()).put("state", lamp(ct.getJSONObject("properties").getString("user"))) : ct);
        for (Object o : data.optJSONArray("parking") == null ? new JSONArray() : data.getJSONArray("parking")) all.put(slotContact((JSONObject) o));
        res.put("contacts", all);
        for (int i = 0; i < all.length(); i++) {
            JSONObject st = own(contactStatus, me).get(all.getJSONObject(i).getString("id"));
            if (st != null) all.getJSONObject(i).put("status", st.getInt("status")).put("favorite", st.getBoolean("favorite"));
        }
        deliverMail(me);
        JSONArray ss = new JSONArray();
        for (JSONObject s : sessions.values()) if (members(s).contains(me) && !isDeletedFor(s, me)) ss.put(sessionView(s, me));
        res.put("sessions", ss);
        res.put("trunks", data.optJSONArray("trunks"));
        res.put("sipDevice", deskPhone(me));
        // what the user may do: the user's own entry, else the file's default
        res.put("permissions", u.has("permissions") ? u.get("permissions") : data.optJSONObject("permissions"));
        JSONArray svcs = new JSONArray();
        JSONArray list = data.optJSONArray("services");
        for (int i = 0; list != null && i < list.length(); i++) svcs.put(new JSONObject().put("serviceid", list.getJSONObject(i).getString("id")).put("name", list.getJSONObject(i).getString("name")));
        res.put("services", svcs);
        res.put("meetingServices", new JSONArray().put(data.optString("meetingUrl")));
        // PBX web pages for the menu: the user's own list, else the file's
        res.put("customPages", u.has("customPages") ? u.get("customPages") : data.optJSONArray("customPages"));
        broadcastAll(new JSONObject().put("event", "presence").put("id", me).put("state", presence.get(me).optInt("state")).put("text", presence.get(me).optString("text")));
        lampChanged(me);
        return res;
    }

    /** E-mail for the user in the accounts file ("mail") arrives once, as a type 5 message in a chat with the sender's address; its body is the message's file. */
    private void deliverMail(String me) {
        JSONArray list = data.optJSONArray("mail");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject mail = list.getJSONObject(i);
            if (!me.equals(mail.optString("to")) || !deliveredMail.add(i)) continue;
            JSONObject s = externalSession(me, mail.getString("from"), "");
            String body = "From: " + mail.getString("from") + "\r\nSubject: " + mail.optString("subject") + "\r\n\r\n" + mail.optString("text") + "\r\n";
            String key = "f" + seq.getAndIncrement();
            files.put(key, java.util.Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
            s.getJSONArray("messages").put(new JSONObject().put("id", "m" + seq.getAndIncrement()).put("sessionId", s.getString("id"))
                    .put("senderId", mail.getString("from")).put("type", 5).put("content", mail.optString("subject")).put("time", System.currentTimeMillis())
                    .put("code", 0).put("from", mail.getString("from")).put("subject", mail.optString("subject")).put("text", mail.optString("text"))
                    .put("file", new JSONObject().put("name", "mail" + i + ".eml").put("key", key).put("size", body.length()))
                    .put("readBy", new JSONObject()).put("marks", new JSONObject()));
        }
    }

    private void signedOut(Conn c) {
        String me = c.login;
        for (Call call : new ArrayList<>(calls.values())) for (Leg l : new ArrayList<>(call.legs)) if (me.equals(l.login)) removeLeg(call, l, 41, "Connection lost");
        for (Conn o : conns) if (me.equals(o.login)) return;
        presence.put(me, new JSONObject().put("state", -1).put("text", ""));
        broadcastAll(new JSONObject().put("event", "presence").put("id", me).put("state", -1).put("text", ""));
        lampChanged(me);
    }

    private JSONObject userContact(String login) {
        JSONObject u = users.get(login);
        JSONObject p = presence.get(login);
        JSONArray details = u.optJSONArray("userDetails");
        if (details == null) details = new JSONArray().put(detail("email", u.optString("email")));
        JSONObject c = new JSONObject().put("id", login).put("userId", login).put("globalId", login).put("status", 1).put("user", true).put("name", u.getString("name"))
                .put("number", u.getString("ext")).put("userDetails", details).put("canReceiveVideoCalls", true)
                .put("state", inConference.contains(login) ? 7 : p == null ? -1 : p.optInt("state")).put("hasAvatar", avatars.containsKey(login))
                .put("conferenceState", inConference.contains(login) ? 1 : 0)
                .put("phoneDetails", u.optJSONArray("phoneDetails") == null ? new JSONArray() : u.getJSONArray("phoneDetails"))
                .put("properties", new JSONObject().put("ext", u.getString("ext")).put("extension", u.getString("ext"))
                        .put("email", u.optString("email")).put("stateText", p == null ? "" : p.optString("text")));
        for (String k : new String[]{"customDetails", "userTags", "customTags", "description"}) if (u.has(k)) c.put(k, u.get(k));
        return c;
    }

    /** A park slot: state 8 while a call waits in it. */
    private JSONObject slotContact(JSONObject slot) {
        String n = slot.getString("number");
        return new JSONObject().put("id", "park" + n).put("userId", "park" + n).put("name", slot.optString("name", n)).put("number", n)
                .put("slot", true).put("status", 1).put("state", parked.containsKey(n) ? 8 : 0);
    }

    private String deskPhone(String login) {
        return "Desk phone " + users.get(login).getString("ext");
    }

    /** 8 while the desk phone carries a call of the user (its name is sent along), 5 when it is free again. */
    private void deskPhoneState(String login, int state) {
        presence.put(login, new JSONObject().put("state", state).put("text", ""));
        broadcastAll(new JSONObject().put("event", "presence").put("id", login).put("state", state).put("text", "")
                .put("device", state == 8 ? deskPhone(login) : ""));
    }

    /** The user's desk phone reports its registration, or the progress of a call placed through it. */
    private void assistant(String login, String state) {
        toUser(login, new JSONObject().put("event", "assistant").put("state", state).put("device", deskPhone(login)));
    }

    private boolean isSlot(String number) {
        for (Object o : data.optJSONArray("parking") == null ? new JSONArray() : data.getJSONArray("parking"))
            if (((JSONObject) o).getString("number").equals(number)) return true;
        return false;
    }

    private void slotState(String number, Call call) {
        if (call == null) parked.remove(number); else parked.put(number, call);
        broadcastAll(new JSONObject().put("event", "presence").put("id", "park" + number).put("state", call == null ? 0 : 8).put("text", ""));
    }

    private static JSONObject detail(String label, String value) {
        return new JSONObject().put("label", label).put("value", value).put("editable", false);
    }

    private JSONObject service(String id) {
        JSONArray list = data.optJSONArray("services");
        for (int i = 0; list != null && i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    private static <T> Map<String, T> own(Map<String, Map<String, T>> map, String login) {
        return map.computeIfAbsent(login, k -> new LinkedHashMap<>());
    }

    /** Resolves a login, an extension or an e-mail to a login. */
    private String resolve(String number) {
        if (number == null) return null;
        String n = number.trim();
        if (n.startsWith("sip:")) n = n.substring(4);
        if (n.contains("@")) n = n.substring(0, n.indexOf('@'));
        for (JSONObject u : users.values()) {
            if (u.getString("login").equalsIgnoreCase(n) || u.getString("ext").equals(n) || u.optString("email").equalsIgnoreCase(number.trim())) return u.getString("login");
        }
        return null;
    }

    // ---------------------------------------------------------------- sessions and messages

    private JSONObject session(JSONObject a, String me) throws Exception {
        JSONObject s = sessions.get(a.optString("sessionId"));
        if (s == null || !members(s).contains(me)) throw new Exception("404 No such session");
        return s;
    }

    private static List<String> members(JSONObject s) {
        List<String> res = new ArrayList<>();
        for (Object o : s.getJSONArray("members")) res.add(o.toString());
        return res;
    }

    private boolean isDeletedFor(JSONObject s, String me) {
        long at = s.getJSONObject("deleted").optLong(me, 0);
        if (at == 0) return false;
        for (Object o : s.getJSONArray("messages")) if (((JSONObject) o).getLong("time") > at) return false;
        return true;
    }

    private JSONObject newSession(String me, JSONArray memberIds, String name, boolean group) {
        JSONObject s = new JSONObject().put("id", "s" + seq.getAndIncrement()).put("name", name == null ? "" : name)
                .put("group", group).put("dialogType", group ? 3 : 1).put("created", System.currentTimeMillis())
                .put("messages", new JSONArray()).put("admins", new JSONArray().put(me)).put("description", "")
                .put("deleted", new JSONObject()).put("cleared", new JSONObject()).put("hidden", new JSONObject())
                .put("missed", new JSONObject()).put("props", new JSONObject()).put("hasAvatar", false).put("owner", me);
        Set<String> m = new HashSet<>();
        m.add(me);
        for (Object o : memberIds) { String l = resolve(o.toString()); if (l != null) m.add(l); }
        s.put("members", new JSONArray(m));
        sessions.put(s.getString("id"), s);
        return s;
    }

    private JSONObject findOrCreateSession(String me, JSONObject a) throws Exception {
        if (a.has("sessionId")) return session(a, me);
        JSONArray ids = a.getJSONArray("members");
        Set<String> want = new HashSet<>();
        want.add(me);
        String external = null;
        for (Object o : ids) {
            String l = resolve(o.toString());
            if (l != null) want.add(l); else external = o.toString();
        }
        if (external != null && want.size() == 1) return externalSession(me, external, a.optString("trunk"));
        for (JSONObject s : sessions.values()) {
            if (s.has("number")) continue;
            if ((want.size() == 2) == s.getBoolean("group")) continue;
            if (new HashSet<>(members(s)).equals(want)) { s.getJSONObject("deleted").remove(me); return s; }
        }
        JSONObject s = newSession(me, new JSONArray(want), "", want.size() > 2);
        announce(s);
        return s;
    }

    private JSONObject externalSession(String me, String number, String trunk) {
        for (JSONObject s : sessions.values()) if (number.equals(s.optString("number")) && members(s).contains(me)) return s;
        JSONObject s = newSession(me, new JSONArray(), number, false).put("number", number).put("trunk", trunk == null ? "" : trunk);
        announce(s);
        return s;
    }

    private void announce(JSONObject s) {
        for (String u : members(s)) toUser(u, new JSONObject().put("event", "session").put("session", sessionView(s, u)));
    }

    private List<JSONObject> visible(JSONObject s, String me) {
        List<JSONObject> res = new ArrayList<>();
        long cleared = s.getJSONObject("cleared").optLong(me, 0);
        JSONObject hidden = s.getJSONObject("hidden");
        for (Object o : s.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            if (m.getLong("time") <= cleared || hidden.has(me + "/" + m.getString("id"))) continue;
            if (m.has("owner") && !me.equals(m.getString("owner"))) continue;
            res.add(m);
        }
        return res;
    }

    private JSONObject sessionView(JSONObject s, String me) {
        JSONObject v = new JSONObject();
        for (String k : new String[]{"name", "group", "dialogType", "members", "admins", "description", "hasAvatar", "number", "trunk", "created"}) v.putOpt(k, s.opt(k));
        if (s.has("channel")) v.put("channel", true);
        // status: -3 a number's chat (SMS, external); a group: 3 for its admins (the one who made it stays one), 2 for the other members
        v.put("sessionId", s.getString("id")).put("status", s.has("number") ? -3 : !s.getBoolean("group") ? 0 : isAdmin(s, me) ? 3 : 2).put("conferenceState", s.optInt("conference")).put("canSMS", s.has("number")).put("canChat", !s.has("number"))
                .put("canMakeVideoCall", !s.has("number")).put("partyNumbers", new JSONArray(s.has("number") ? List.of(s.getString("number")) : List.of()));
        v.put("properties", s.getJSONObject("props").optJSONObject(me) == null ? new JSONObject() : s.getJSONObject("props").getJSONObject(me));
        List<JSONObject> vis = visible(s, me);
        int unread = 0;
        for (JSONObject m : vis) if (!me.equals(m.optString("senderId")) && !m.has("owner") && !m.getJSONObject("readBy").has(me)) unread++;
        v.put("unread", unread).put("missedCallsCount", s.getJSONObject("missed").optInt(me, 0));
        JSONArray msgs = new JSONArray();
        for (int i = Math.max(0, vis.size() - PAGE); i < vis.size(); i++) msgs.put(messageView(vis.get(i), me));
        v.put("messages", msgs).put("more", vis.size() > PAGE).put("lastMsgId", vis.size() > PAGE ? msgs.getJSONObject(0).getString("id") : JSONObject.NULL);
        return v;
    }

    private JSONObject messageView(JSONObject m, String me) {
        JSONObject v = new JSONObject(m.toString());
        v.remove("readBy");
        v.remove("marks");
        if (!m.has("owner")) {
            boolean mine = me.equals(m.optString("senderId"));
            boolean readByOthers = false;
            for (String r : m.getJSONObject("readBy").keySet()) if (!r.equals(me)) readByOthers = true;
            v.put("status", mine ? (readByOthers ? 4 : 0) : (m.getJSONObject("readBy").has(me) ? 2 : 1));
        }
        if (m.getJSONObject("marks").has(me)) v.put("code", m.optInt("code") | m.getJSONObject("marks").getInt(me));
        v.put("canBeDeleted", me.equals(m.optString("senderId")));
        JSONObject f = (JSONObject) v.remove("file");
        if (f != null) v.put("fileName", f.getString("name")).put("fileSize", f.getLong("size")).put("fileKey", f.getString("key")).put("voice", f.optBoolean("voice"));
        if (m.has("replyId")) {
            JSONObject s = sessions.get(m.getString("sessionId"));
            for (Object o : s.getJSONArray("messages")) {
                JSONObject r = (JSONObject) o;
                if (r.getString("id").equals(m.getString("replyId"))) {
                    JSONObject rv = messageView(r, me);
                    rv.remove("replied");
                    v.put("replied", rv);
                }
            }
        }
        return v;
    }

    private JSONObject message(JSONObject s, String id) throws Exception {
        for (Object o : s.getJSONArray("messages")) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        throw new Exception("404 No such message");
    }

    private static void remove(JSONArray arr, Object item) {
        for (int i = 0; i < arr.length(); i++) if (arr.get(i) == item) { arr.remove(i); return; }
    }

    private JSONObject sendMessage(String me, JSONObject s, JSONObject a) {
        JSONObject m = new JSONObject().put("id", "m" + seq.getAndIncrement()).put("sessionId", s.getString("id")).put("senderId", me)
                .put("type", a.optInt("type", 0)).put("content", a.optString("content")).put("time", System.currentTimeMillis())
                .put("code", a.optInt("code", 0) | (a.optString("content").matches("(?s).*\\b(https?://|www\\.)\\S+.*") ? 8 : 0))   // 8: has a link
                .put("readBy", new JSONObject()).put("marks", new JSONObject());
        if (a.has("mentions")) m.put("mentions", a.getJSONArray("mentions"));
        if (a.has("replyId") && !a.optString("replyId").isEmpty()) m.put("replyId", a.getString("replyId"));
        if (a.has("trunk")) m.put("trunk", a.getString("trunk"));
        if (a.has("file")) {
            JSONObject f = a.getJSONObject("file");
            String key = "f" + seq.getAndIncrement();
            String b64 = f.optString("data");
            files.put(key, b64);
            m.put("file", new JSONObject().put("name", f.optString("name")).put("key", key)
                    .put("size", java.util.Base64.getDecoder().decode(b64).length).put("voice", f.optBoolean("voice")));
        }
        if (a.has("card")) m.put("card", a.getJSONObject("card"));
        s.getJSONObject("deleted").remove(me);
        // one who had deleted the chat gets it back as a new chat, then the message as any new message
        for (String u : members(s)) if (s.getJSONObject("deleted").remove(u) != null) toUser(u, new JSONObject().put("event", "session").put("session", sessionView(s, u)));
        s.getJSONArray("messages").put(m);
        JSONObject channel = channel(s.optString("number"));
        if (channel != null && !members(channel).contains(me) && m.optInt("type") == 0)
            sendMessage(me, channel, new JSONObject().put("content", m.getString("content")).put("code", 0x20));   // 0x20: a request, not answered yet
        for (String u : members(s)) toUser(u, new JSONObject().put("event", "message").put("message", messageView(m, u)));
        return messageView(m, me);
    }

    private JSONObject updateSession(String me, JSONObject a) throws Exception {
        JSONObject s = session(a, me);
        int op = a.optInt("op", -1);
        boolean admin = isAdmin(s, me);
        // a change of the name, the description, the admins or the members takes an admin; the props (pin, do not disturb) are each member's own
        boolean changes = op == 0 || op == 1 || op == 2 || !a.optString("name", s.optString("name")).equals(s.optString("name"))
                || !a.optString("description", s.optString("description")).equals(s.optString("description"))
                || (a.has("admins") && !new HashSet<>(a.getJSONArray("admins").toList()).equals(new HashSet<>(s.getJSONArray("admins").toList())));
        if (s.getBoolean("group") && !admin && changes) throw new Exception("403 Forbidden: not an admin");
        if (a.has("props")) s.getJSONObject("props").put(me, a.getJSONObject("props"));
        // a one-to-one chat has no name of its own: each side sees the other party
        if (s.getBoolean("group") && a.has("name")) s.put("name", a.getString("name"));
        if (a.has("description")) s.put("description", a.getString("description"));
        if (a.has("admins") && admin) s.put("admins", a.getJSONArray("admins"));
        if (a.has("hasAvatar") && !a.getBoolean("hasAvatar") && op == 0) { s.put("hasAvatar", false); avatars.remove(s.getString("id")); }
        JSONArray ids = a.optJSONArray("members");
        if (ids != null && (op == 0 || op == 1 || op == 2)) {
            Set<String> given = new HashSet<>();
            for (Object o : ids) { String l = resolve(o.toString()); if (l != null) given.add(l); }
            if (op == 0) given.add(me);
            List<String> cur = members(s);
            for (String l : given) if (op != 2 && !cur.contains(l)) {
                s.getJSONArray("members").put(l);
                sendMessage(me, s, new JSONObject().put("type", 3).put("content", users.get(l).getString("name")));
            }
            for (String l : cur) if ((op == 2 && given.contains(l)) || (op == 0 && !given.contains(l))) removeMember(s, l, me);
        }
        announce(s);
        return sessionView(s, me);
    }

    private static boolean isAdmin(JSONObject s, String login) {
        for (Object o : s.getJSONArray("admins")) if (login.equals(o)) return true;
        return login.equals(s.optString("owner")) && members(s).contains(login);
    }

    private void removeMember(JSONObject s, String login, String by) {
        if (!members(s).contains(login)) return;
        JSONArray arr = s.getJSONArray("members");
        for (int i = 0; i < arr.length(); i++) if (arr.getString(i).equals(login)) { arr.remove(i); break; }
        JSONArray ad = s.getJSONArray("admins");
        for (int i = 0; i < ad.length(); i++) if (ad.getString(i).equals(login)) { ad.remove(i); break; }
        // the others are told; the one who left is no longer a member and gets only the removal
        sendMessage(by, s, new JSONObject().put("type", 4).put("content", login.equals(by) ? "" : users.get(login).getString("name")));
        toUser(login, new JSONObject().put("event", "sessionRemoved").put("id", s.getString("id")));
        announce(s);
    }

    // ---------------------------------------------------------------- calls

    private Call callOf(Leg l) {
        for (Call c : calls.values()) if (c.legs.contains(l)) return c;
        return null;
    }

    private Leg leg(String login, int line) throws Exception {
        for (Call c : calls.values()) for (Leg l : c.legs) if (login.equals(l.login) && l.line == line) return l;
        throw new Exception("No call on line " + line);
    }

    private Leg activeLeg(String login) throws Exception {
        Leg best = null;
        for (Call c : calls.values()) for (Leg l : c.legs) if (login.equals(l.login) && (best == null || l.state == 3)) best = l;
        if (best == null) throw new Exception("No active call");
        return best;
    }

    private int freeLine(String login) {
        Conn conn = null;
        for (Conn c : conns) if (login.equals(c.login)) conn = c;
        if (conn == null) return -1;
        Set<Integer> busy = new HashSet<>();
        for (Call c : calls.values()) for (Leg l : c.legs) if (login.equals(l.login)) busy.add(l.line);
        for (int i = 0; i < conn.lines; i++) if (!busy.contains(i)) return i;
        return -1;
    }

    private void holdOthers(String me, Leg keep) {
        for (Call c : calls.values()) {
            if (c.legs.contains(keep)) continue;
            boolean changed = false;
            for (Leg l : c.legs) if (me.equals(l.login) && l.state == 3) {
                l.state = 4;
                for (Leg x : c.legs) if (x != l && x.state == 3 && c.legs.size() == 2) x.state = 16;
                changed = true;
            }
            if (changed) update(c);
        }
    }

    private Object makeCall(Conn c, JSONObject a) throws Exception {
        String me = c.login;
        for (Call k : calls.values())
            for (Leg d : k.legs)
                if (me.equals(d.device) && me.equals(resolve(a.getString("number")))) {
                    // the user calls himself: the call on his desk phone moves to this client
                    d.device = null;
                    d.login = me;
                    d.line = a.has("line") ? a.getInt("line") : freeLine(me);
                    holdOthers(me, d);
                    update(k);
                    deskPhoneState(me, 5);
                    return k.id;
                }
        Call waiting = parked.get(a.getString("number"));
        if (waiting != null) {
            // picks up the call parked in the slot
            slotState(a.getString("number"), null);
            Leg mine = new Leg();
            mine.login = me;
            mine.number = users.get(me).getString("ext");
            mine.line = a.has("line") ? a.getInt("line") : freeLine(me);
            mine.state = 3;
            mine.answered = true;
            mine.peer = waiting.legs.get(0);
            holdOthers(me, mine);
            waiting.legs.add(mine);
            for (Leg x : waiting.legs) x.state = 3;
            update(waiting);
            return waiting.id;
        }
        Call call = new Call();
        call.id = "k" + seq.getAndIncrement();
        call.video = a.optBoolean("video");
        Leg mine = new Leg();
        mine.login = me;
        mine.number = users.get(me).getString("ext");
        mine.line = a.has("line") ? a.getInt("line") : freeLine(me);
        mine.state = 1;
        if (presence.get(me).optInt("state") == 5) {
            // at the desk phone: the call is placed through the user's desk phone
            mine.device = me;
            mine.login = null;
            assistant(me, "assistant_state_dialing");
        }
        for (Object t : data.optJSONArray("trunks") == null ? new JSONArray() : data.getJSONArray("trunks"))
            if (((JSONObject) t).getString("id").equals(a.optString("trunk"))) mine.trunk = ((JSONObject) t).optString("number");
        call.legs.add(mine);
        calls.put(call.id, call);
        holdOthers(me, mine);
        Leg target = ring(me, a.getString("number"), call);
        mine.peer = target != null ? target : external(a.getString("number"));
        update(call);
        if (target == null) {
            String to = resolve(a.getString("number"));
            mine.state = 18;
            update(call);
            endCall(call, to != null ? 20 : 1, to != null ? "Subscriber absent" : "Unallocated number");
        }
        return call.id;
    }

    private Leg external(String number) {
        Leg l = new Leg();
        l.login = resolve(number);
        l.number = l.login != null ? users.get(l.login).getString("ext") : number;
        return l;
    }

    /** Adds a ringing leg for a signed-in user with a free line; null when no one can ring. */
    private Leg ring(String from, String number, Call call) {
        String to = resolve(number);
        Leg caller = null;
        for (Leg l : call.legs) if (from.equals(l.login) || from.equals(l.device)) caller = l;
        if (to == null || to.equals(from) || freeLine(to) < 0) {
            if (to != null && !to.equals(from) && caller != null) {
                // a signed-out or busy user still gets the missed call in the history
                Leg absent = new Leg();
                absent.login = to;
                absent.number = users.get(to).getString("ext");
                absent.inbound = true;
                absent.peer = caller;
                record(call, absent, 0, 20, "Subscriber absent");
            }
            return null;
        }
        if (presence.get(to) != null && presence.get(to).optInt("state") == 5 && call.legs.size() == 1) {
            // at the desk phone: the user's desk phone (the stand-in's plain device line) answers
            Leg d = new Leg();
            d.device = to;
            d.number = users.get(to).getString("ext");
            d.state = 3;
            d.answered = true;
            d.inbound = true;
            d.peer = caller;
            call.legs.add(d);
            for (Leg x : call.legs) x.state = 3;
            call.connectedAt = System.currentTimeMillis();
            deskPhoneState(to, 8);
            return d;
        }
        Leg l = new Leg();
        l.login = to;
        l.number = users.get(to).getString("ext");
        l.line = freeLine(to);
        l.state = 2;
        l.inbound = true;
        l.peer = caller;
        call.legs.add(l);
        return l;
    }

    private void merge(Call into, Call from, boolean conference) {
        if (into != from) {
            into.legs.addAll(from.legs);
            from.legs.clear();
            calls.remove(from.id);
        }
        if (conference) into.conference = true;
        if (into.connectedAt == 0) into.connectedAt = System.currentTimeMillis();
        for (Leg x : into.legs) { x.state = x.state == 2 ? 2 : 3; if (x.state == 3) x.answered = true; }
        if (into.legs.size() < 2) endCall(into, 16, "Normal call clearing"); else update(into);
    }

    private void removeLeg(Call call, Leg l, int cause, String why) {
        if (call == null) return;
        call.legs.remove(l);
        l.state = 0;
        send(l, call);
        if (l.login != null) record(call, l, l.answered && call.connectedAt > 0 ? (int) ((System.currentTimeMillis() - call.connectedAt) / 1000) : 0, cause, why);
        if (call.legs.size() < 2 && !"Transferred".equals(why)) endCall(call, cause, why);
        else if (!call.legs.isEmpty()) update(call);
    }

    private void endCall(Call call, int cause, String why) {
        calls.remove(call.id);
        for (Leg l : call.legs) if (l.device != null) {
            deskPhoneState(l.device, 5);
            // a call placed through the desk phone: its end, or why it never connected
            if (!l.inbound) assistant(l.device, call.connectedAt > 0 ? "assistant_state_disconnected" : l.state == 18 ? "assistant_state_exception" : "assistant_state_no_answered");
        }
        for (String slot : new ArrayList<>(parked.keySet())) if (parked.get(slot) == call) slotState(slot, null);
        for (Leg l : new ArrayList<>(call.legs)) {
            call.legs.remove(l);
            boolean failed = l.state == 18;
            l.state = failed ? 18 : 0;
            send(l, call);
            if (l.login != null) record(call, l, l.answered && call.connectedAt > 0 ? (int) ((System.currentTimeMillis() - call.connectedAt) / 1000) : 0, cause, why);
        }
        groupConference(call);
    }

    /** Writes the call into the owner's history: a type 8 message in the session with the peer. */
    private void record(Call call, Leg l, int duration, int cause, String why) {
        Leg peer = l.peer;
        if (peer == null) for (Leg x : call.legs) if (x != l) peer = x;
        if (peer == null) return;
        JSONObject s = peer.login != null ? findSession(l.login, peer.login) : externalSession(l.login, peer.number, "");
        int status = !l.inbound ? 6 : (l.answered ? 5 : 12);
        String callerNumber = l.inbound ? peer.number : l.number, calledNumber = l.inbound ? l.number : peer.number;
        String mid = "m" + seq.getAndIncrement();
        // what the program reads from a call's content: the numbers, the duration, why it was not answered
        JSONObject content = new JSONObject().put("caller", callerNumber).put("called", calledNumber).put("duration", duration);
        if (!l.answered) content.put("cause", cause);
        JSONObject activity = new JSONObject().put("id", "a" + seq.getAndIncrement()).put("messageId", mid).put("sessionId", s.getString("id"))
                .put("ownerId", l.login).put("ownerName", users.get(l.login).getString("name")).put("timestart", call.start)
                .put("type", "call").put("subject", "").put("comment", "").put("assignedDuration", (long) duration);
        JSONObject m = new JSONObject().put("id", mid).put("sessionId", s.getString("id")).put("senderId", l.inbound ? (peer.login != null ? peer.login : peer.number) : l.login)
                .put("owner", l.login).put("type", 8).put("status", status).put("time", call.start).put("code", 0)
                .put("callCallerNumber", callerNumber).put("callCalledNumber", calledNumber).put("callPartyNumber", peer.number)
                .put("partyId", peer.login != null ? peer.login : peer.number)
                .put("callDuration", duration).put("callCauseCode", l.answered ? 16 : cause).put("callCauseDescription", l.answered ? "" : why)
                .put("readBy", new JSONObject()).put("marks", new JSONObject()).put("activity", activity);
        if (call.recordedAt > 0) {
            // a recorded call: the server keeps the recording (silence of the recorded length, there is no media)
            String file = call.id + "-" + callerNumber + "_" + calledNumber + ".wav";
            files.computeIfAbsent(file, k -> silence(System.currentTimeMillis() - call.recordedAt));
            activity.put("file", file);
            content.put("file", file);
        }
        s.getJSONArray("messages").put(m.put("content", content.toString()));
        if (status == 12) s.getJSONObject("missed").put(l.login, s.getJSONObject("missed").optInt(l.login) + 1);
        boolean wasDeleted = s.getJSONObject("deleted").remove(l.login) != null;
        toUser(l.login, wasDeleted ? new JSONObject().put("event", "session").put("session", sessionView(s, l.login))
                : new JSONObject().put("event", "message").put("message", messageView(m, l.login)));
        if (status == 12) {
            int total = 0;
            for (JSONObject x : sessions.values()) total += x.getJSONObject("missed").optInt(l.login);
            toUser(l.login, new JSONObject().put("event", "missed").put("count", total));
        }
    }

    /** A WAV file (8 kHz, 16 bit, mono) of silence of the given length, base64. */
    private static String silence(long millis) {
        int bytes = (int) Math.max(8000, millis * 16);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        return java.util.Base64.getEncoder().encodeToString(b.array());
    }

    private JSONObject channel(String id) {
        for (JSONObject s : sessions.values()) if (!id.isEmpty() && id.equals(s.optString("channel"))) return s;
        return null;
    }

    private JSONObject findSession(String a, String b) {
        Set<String> want = new HashSet<>(List.of(a, b));
        for (JSONObject s : sessions.values()) if (!s.has("number") && !s.getBoolean("group") && new HashSet<>(members(s)).equals(want)) return s;
        JSONObject s = newSession(a, new JSONArray().put(b), "", false);
        announce(s);
        return s;
    }

    private void update(Call call) {
        for (Leg l : call.legs) {
            send(l, call);
            // a call placed through the desk phone is answered: the desk phone carries it (8)
            if (l.device != null && !l.inbound && l.state == 3 && presence.get(l.device).optInt("state") == 5) {
                deskPhoneState(l.device, 8);
                assistant(l.device, "assistant_state_connected");
            }
        }
        groupConference(call);
    }

    /** A group's conference: the chat counts the talking parties, and their contacts show them in it (state 7). */
    private void groupConference(Call call) {
        JSONObject s = call.sessionId == null ? null : sessions.get(call.sessionId);
        if (s == null) return;
        Set<String> talking = new HashSet<>();
        for (Leg l : call.legs) if (l.login != null && l.state == 3 && calls.containsKey(call.id)) talking.add(l.login);
        for (String u : members(s)) {
            if (talking.contains(u) == inConference.contains(u)) continue;
            if (talking.contains(u)) inConference.add(u); else inConference.remove(u);
            broadcastAll(new JSONObject().put("event", "contact").put("contact", userContact(u)));
        }
        if (s.optInt("conference") != talking.size()) {
            s.put("conference", talking.size());
            for (String u : members(s)) toUser(u, new JSONObject().put("event", "session").put("session", sessionView(s, u)));
        }
    }

    private void send(Leg l, Call call) {
        if (l.login == null) return;
        JSONArray parties = new JSONArray();
        for (Leg x : call.legs) if (x != l) parties.put(x.login != null ? userContact(x.login) : x.device != null ? userContact(x.device) : numberContact(x.number));
        if (parties.isEmpty() && l.peer != null) parties.put(l.peer.login != null ? userContact(l.peer.login) : numberContact(l.peer.number));
        toUser(l.login, new JSONObject().put("event", "line").put("line", l.line).put("state", l.state).put("callId", call.id)
                .put("inbound", l.inbound).put("conference", call.conference).put("video", call.video).put("recording", call.recording)
                .put("parties", parties).put("trunk", l.trunk == null ? "" : l.trunk));
        lampChanged(l.login);
    }

    private static JSONObject numberContact(String number) {
        return new JSONObject().put("id", number).put("userId", number).put("number", number).put("name", number).put("phone", true);
    }

    // ---------------------------------------------------------------- push

    private void toUser(String login, JSONObject ev) {
        for (Conn c : conns) if (login.equals(c.login)) c.send(ev);
    }

    private void toMembers(JSONObject s, JSONObject ev) {
        for (String u : members(s)) toUser(u, ev);
    }

    private void broadcastAll(JSONObject ev) {
        for (Conn c : conns) if (c.login != null) c.send(ev);
    }
}
