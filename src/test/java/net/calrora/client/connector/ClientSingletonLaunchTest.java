/*
 * Calls ClientSingleton's private createClientConnector directly, with Rig's recording view model
 * in place of the views. It checks how a kept Click2Dial value is used when the connector is made,
 * and how service contacts are fetched, cached and saved. Before the server starts, its data is
 * changed to have no trunks and one more contact in the first service. The tests share cs and the
 * second user's connector and run in order: the second test uses the connector the first one left
 * signed in.
 */
package net.calrora.client.connector;

import static org.junit.jupiter.api.Assertions.*;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import net.calrora.client.click2dial.Click2Dial;
import smile.cti.client.*;

/** Start-up with a launch argument (Click2Dial) and the service-contact cache, through ClientSingleton. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientSingletonLaunchTest {

    private static int port;
    private static ClientConnector bob;
    private static ClientSingleton cs;

    @BeforeAll
    static void start() throws Exception {
        Rig.init();
        Rig.startFx();
        cs = ClientSingleton.getInstance();
        port = Rig.server(data -> {
            // without trunks a launch number is dialed at once (with several the trunk menu asks first)
            data.put("trunks", new JSONArray());
            // Adds a third contact to the first service; the second test expects it first in the
            // sorted list.
            data.getJSONArray("services").getJSONObject(0).getJSONArray("contacts")
                    .put(new JSONObject().put("id", "svc-support-0").put("name", "Adam Ames").put("number", "+15550200"));
        });
        bob = Rig.second(port, "bob", "bob123");
    }

    private static void createClientConnector() throws Exception {
        // The method is private, so it is called by reflection, and an exception it throws arrives
        // wrapped in InvocationTargetException.
        Method m = ClientSingleton.class.getDeclaredMethod("createClientConnector");
        m.setAccessible(true);
        m.invoke(cs);
    }

    @Test
    @Order(1)
    void launchCredentialsSignInAndAKeptNumberIsDialedOnceConnected() throws Exception {
        // A credential string rather than a number: the asserts below show that
        // createClientConnector signs in with it, saves the domain, and then empties it.
        Click2Dial.setInitCallNumber("default:domain=127.0.0.1:" + port + ";username:alice;password=alice123");
        createClientConnector();
        ClientConnector cc = cs.getClientConnector().orElseThrow();
        assertEquals("alice", cc.getUserId());
        assertTrue(Rig.viewModel.events.contains("registered"), Rig.viewModel.events.toString());
        assertEquals(Optional.of("127.0.0.1:" + port), cs.getStringProperty("domain"));
        assertEquals("", Click2Dial.getInitCallNumber(), "the credential string is not a number to dial");
        LineInfo bobLine = bob.getLines().get(0);
        // A fixed pause, after which the callee's line must still be idle because nothing was
        // dialed.
        Thread.sleep(400);
        assertEquals(0, bobLine.getState());

        // a call asked for before the connector exists waits, and connection() dials it
        Rig.set(cs, "clientConnector", null);
        Click2Dial.makeCall("tel:102");
        assertEquals("102", Click2Dial.getInitCallNumber());
        createClientConnector();
        Rig.await("bob's line rings", () -> bobLine.getState() == 2);
        // The call is dropped from the program's side, and the wait below confirms the callee's
        // line is idle again.
        cc.dropCall(cc.getLines().get(0));
        Rig.await("call ended", () -> bobLine.getState() == 0);
    }

    @Test
    @Order(2)
    void serviceContactsAreFetchedSortedCachedAndSaved() throws Exception {
        // If the fetch fails, the assert message shows the last exception.
        assertTrue(cs.getServiceContactsFromServer("support"), String.valueOf(cs.getLastServiceContastsException("support")));
        List<String> names = cs.getServiceContacts("support").orElseThrow().stream().map(ContactInfo::getName).collect(Collectors.toList());
        assertEquals(List.of("Adam Ames", "Erin Ellis", "Frank Fisher"), names);
        assertTrue(cs.getLastServiceContastsRequest("support") > 0);
        assertTrue(cs.getServiceContactsFromServer("sales"), String.valueOf(cs.getLastServiceContastsException("sales")));

        assertFalse(cs.getServiceContactsFromServer("nope"));
        // An unknown service fails with the server's 404 and leaves nothing cached.
        assertTrue(cs.getLastServiceContastsException("nope").getMessage().contains("404"));
        assertEquals(Optional.empty(), cs.getServiceContacts("nope"));

        // the saved cache holds what was fetched
        cs.removeServiceContacts("support");
        assertEquals(0, cs.getLastServiceContastsRequest("support"));
        assertEquals(3, cs.loadServiceContacts("support").orElseThrow().size());
        assertEquals(1, cs.getServiceContacts("sales").orElseThrow().size());
    }
}
