// Device-vendor-service stand-in: a plain stand-in of the headset vendor's local REST service
// that the program reaches at http://127.0.0.1:32017/Spokes/... (PlantronicsREST); not the
// vendor's service. One headset, which can be plugged in or out; sessions, registered plugins, the
// calls the program reports and the call events the headset raises are kept in memory.
// The headset's buttons: GET /standin/press?button=answer|hangup|mute|unmute (or press(...) from
// a test, or the same words typed on the console when run on its own); /standin/plug?in=true|false
// plugs it in or out; GET /standin/state shows what the program told the headset.
// Start: java -cp <classes>:<deps> standin.headset.HeadsetServiceStandIn [port]
package standin.headset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every HTTP request through handle, which, under the instance lock, records the paths that
 * are not under /standin/ and routes each request to answer, callService or standIn, which build a
 * JSON reply through result or error; only replies that carry notFound get status 404. Button
 * presses from press, from the HTTP thread or from the console take that same lock. Each press
 * queues one call event per registered plugin and one button event per attached session, and
 * polling CallEvents or Events returns that queue and empties it. Calls are keyed by the first
 * digits after "Id" in the callID parameter, and the buttons act on the last call in insertion
 * order.
 */
public class HeadsetServiceStandIn {

    public static final int PORT = 32017;

    // call event codes, as the program reads them ("Action")
    static final int ACCEPT_CALL = 1, TERMINATE_CALL = 2, MUTE_ON = 11, MUTE_OFF = 12;

    private static final Pattern CALL_ID = Pattern.compile("\"Id\"\\s*:\\s*\"?(\\d+)");
    private static final Pattern CONTACT_NAME = Pattern.compile("\"Name\"\\s*:\\s*\"(.*)\"");

    private final HttpServer server;
    private boolean pluggedIn = true;
    private boolean muted;
    private final Set<String> sessions = new LinkedHashSet<>();
    private final Map<String, List<JSONObject>> deviceEvents = new HashMap<>();   // session -> events
    private final Map<String, List<JSONString>> callEvents = new HashMap<>();     // plugin -> events
    private final Map<Integer, JSONObject> calls = new LinkedHashMap<>();         // call id -> call
    private final List<String> requests = new ArrayList<>();

    private HeadsetServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one). */
    public static HeadsetServiceStandIn start(int port) throws IOException {
        return new HeadsetServiceStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------- the headset's side ----------

    /**
     * A button on the headset: answer takes the ringing call, hangup ends the latest call, mute
     * and unmute switch the microphone. Returns false when the button has nothing to act on.
     */
    public synchronized boolean press(String button) {
        if (!pluggedIn)
            return false;
        JSONObject call = latestCall();
        switch (button) {
            case "answer":
                if (call == null || !"ringing".equals(call.getString("state")))
                    return false;
                call.put("state", "talking");
                raise(ACCEPT_CALL, call.getInt("id"), "Talk");
                return true;
            case "hangup":
                if (call == null)
                    return false;
                calls.remove(call.getInt("id"));
                raise(TERMINATE_CALL, call.getInt("id"), "Talk");
                return true;
            case "mute":
            case "unmute":
                muted = "mute".equals(button);
                raise(muted ? MUTE_ON : MUTE_OFF, call == null ? 0 : call.getInt("id"), "Mute");
                return true;
            default:
                return false;
        }
    }

    /** Plugging out ends every session, so a program polling one is told it is invalid. */
    public synchronized void plug(boolean in) {
        pluggedIn = in;
        if (!in) {
            sessions.clear();
            deviceEvents.clear();
        }
    }

    /** What the program told the headset: plugged, sessions, plugins, mute and its calls. */
    public synchronized JSONObject state() {
        JSONObject state = new JSONObject();
        state.put("pluggedIn", pluggedIn);
        state.put("sessions", sessions.size());
        state.put("plugins", new JSONArray(callEvents.keySet()));
        state.put("muted", muted);
        state.put("calls", new JSONArray(calls.values()));
        return state;
    }

    /** The paths with queries of the program's requests, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private JSONObject latestCall() {
        JSONObject latest = null;
        for (JSONObject call : calls.values())
            latest = call;
        return latest;
    }

    private void raise(int action, int callId, String button) {
        // written in this order: the program reads the call id that follows each "Action"
        String event = "{\"Action\":" + action + ",\"CallId\":{\"Id\":" + callId + ",\"InConference\":false},\"CallSource\":\"headset\"}";
        for (List<JSONString> events : callEvents.values())
            events.add(() -> event);
        for (List<JSONObject> events : deviceEvents.values())
            events.add(new JSONObject().put("Event_Name", button).put("Order", events.size()));
    }

    // ---------- the REST service ----------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject answer;
        synchronized (this) {
            if (!path.startsWith("/standin/"))
                requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            answer = answer(path, query);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("notFound") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> query) {
        String name = query.getOrDefault("name", "");
        switch (path) {
            case "/Spokes/DeviceServices/Info":
                if (!pluggedIn)
                    return error("There are no supported devices");
                return result(new JSONObject().put("ProductName", "Stand-in headset").put("VendorId", 0x047f)
                        .put("ProductId", 0xc056).put("SerialNumber", "STANDIN0001"));
            case "/Spokes/DeviceServices/Attach":
                if (!pluggedIn)
                    return error("There are no supported devices");
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                deviceEvents.put(session, new ArrayList<>());
                return result(session);
            case "/Spokes/DeviceServices/Release":
            case "/Spokes/DeviceServices/Events": {
                String sess = query.getOrDefault("sess", "");
                if (sess.isEmpty())
                    return error("Empty session id");
                if (!sessions.contains(sess))
                    return error("Invalid session id");
                if (path.endsWith("Release")) {
                    sessions.remove(sess);
                    deviceEvents.remove(sess);
                    return result(true);
                }
                JSONArray events = new JSONArray(deviceEvents.get(sess));
                deviceEvents.get(sess).clear();
                return result(events);
            }
            case "/Spokes/SessionManager/Register":
                if (name.isEmpty())
                    return error("Empty plugin name");
                callEvents.putIfAbsent(name, new ArrayList<>());
                return result(true);
            case "/Spokes/SessionManager/UnRegister":
                return callEvents.remove(name) != null ? result(true) : error("Plugin not registered");
            case "/Spokes/CallServices/CallManagerState":
                return result(new JSONObject().put("Calls", new JSONArray(calls.values())).put("HasActiveCall", !calls.isEmpty()));
            default:
                if (path.startsWith("/Spokes/CallServices/"))
                    return callService(path.substring("/Spokes/CallServices/".length()), name, query);
                if (path.startsWith("/standin/"))
                    return standIn(path.substring("/standin/".length()), query);
                return new JSONObject().put("notFound", path).put("isError", true);
        }
    }

    private JSONObject callService(String command, String name, Map<String, String> query) {
        if (!callEvents.containsKey(name))
            return error("Plugin not registered");
        if (command.equals("CallEvents")) {
            JSONArray events = new JSONArray(callEvents.get(name));
            callEvents.get(name).clear();
            return result(events);
        }
        if (command.equals("MuteCall")) {
            muted = Boolean.parseBoolean(query.get("muted"));
            return result(true);
        }
        Matcher id = CALL_ID.matcher(query.getOrDefault("callID", ""));
        if (!id.find())
            return error("Invalid call id");
        int callId = Integer.parseInt(id.group(1));
        JSONObject call = calls.get(callId);
        switch (command) {
            case "IncomingCall":
            case "OutgoingCall":
                Matcher contact = CONTACT_NAME.matcher(query.getOrDefault("contact", ""));
                calls.put(callId, new JSONObject().put("id", callId).put("inbound", command.startsWith("Incoming"))
                        .put("contact", contact.find() ? contact.group(1) : "")
                        .put("state", command.startsWith("Incoming") ? "ringing" : "dialing"));
                return result(true);
            case "TerminateCall":
                return calls.remove(callId) != null ? result(true) : error("Unknown call id");
            case "AnswerCall":
            case "ResumeCall":
            case "HoldCall":
                if (call == null)
                    return error("Unknown call id");
                call.put("state", command.equals("HoldCall") ? "held" : "talking");
                return result(true);
            default:
                return new JSONObject().put("notFound", command).put("isError", true);
        }
    }

    private JSONObject standIn(String command, Map<String, String> query) {
        switch (command) {
            case "press":
                return result(press(query.getOrDefault("button", "")));
            case "plug":
                plug(!"false".equals(query.get("in")));
                return result(pluggedIn);
            case "state":
                return result(state());
            default:
                return new JSONObject().put("notFound", command).put("isError", true);
        }
    }

    private static JSONObject result(Object value) {
        return new JSONObject().put("Description", "").put("Result", value).put("isError", false);
    }

    private static JSONObject error(String description) {
        return new JSONObject().put("Description", description)
                .put("Err", new JSONObject().put("Description", description)).put("isError", true);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        HeadsetServiceStandIn headset = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Headset service stand-in on 127.0.0.1:" + headset.port()
                + "; type answer, hangup, mute, unmute, plug, unplug or state");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("plug") || line.equals("unplug")) {
                headset.plug(line.equals("plug"));
                System.out.println(line + "ged");
            } else if (line.equals("state")) {
                System.out.println(headset.state().toString(2));
            } else if (!line.isEmpty()) {
                System.out.println(line + (headset.press(line) ? ": done" : ": nothing to act on"));
            }
        }
    }
}
