/*
 * Signs alice in against a Rig test server whose user data is edited first, then checks the row
 * lists UpdateLists builds for the contacts and sessions tabs. Both tests share the static
 * connector and three contacts looked up by number. Header objects go in and come back interleaved
 * with the rows sorted under them, so one list equality checks both grouping and order.
 */
package net.calrora.client.views.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import smile.cti.client.*;

/** The contacts and sessions tabs' row lists, as UpdateLists builds them for a signed-in user. */
class UpdateListsSortTest {

    /**
     * Alice's connector, shared by both tests; changes sent through it come back from the server.
     */
    private static ClientConnector cc;
    private static ContactInfo zack, carol, bella;

    @BeforeAll
    static void signIn() throws Exception {
        Rig.init();
        // names out of login order, so the sort shows
        int port = Rig.server(data -> {
            // Two entries of the server's user list are renamed before sign-in; under these names
            // the contacts read as zack and bella no longer sort in number order.
            data.getJSONArray("users").getJSONObject(1).put("name", "Zack Young");
            data.getJSONArray("users").getJSONObject(3).put("name", "Bella Brown");
        });
        cc = Rig.signInSingleton(port, "alice", "alice123");
        zack = ClientSingleton.getInstance().getContactInfoByNumber("102").orElseThrow();
        carol = ClientSingleton.getInstance().getContactInfoByNumber("103").orElseThrow();
        bella = ClientSingleton.getInstance().getContactInfoByNumber("104").orElseThrow();
    }

    @Test
    void contactsTabPutsFavoritesFirstThenMembersByNameWithoutTheUser() throws Exception {
        carol.setFavorite(true);
        // The favorite mark is sent to the server through updateContactStatus, with her status
        // passed back unchanged.
        cc.updateContactStatus(carol, carol.getStatus());
        Rig.await("favorite mark back from the server", () -> carol.isFavorite());
        List<ContactInfoHeader> headers = List.of(new ContactInfoHeader(true, ContactInfoHeader.FAVORITES, "Favorites"),
                new ContactInfoHeader(true, ContactInfoHeader.MEMBERS, "Members"));
        List<String> rows = UpdateLists.updateContactsList(headers, true).stream().map(Object::toString).collect(Collectors.toList());
        // Carol appears only under Favorites, Bella and Zack follow by name under Members, and
        // alice herself is left out.
        assertEquals(List.of("Favorites", "Carol Clark", "Members", "Bella Brown", "Zack Young"), rows);
    }

    @Test
    void sessionsTabPutsGroupsThenDirectChatsNewestFirstWithPinnedOnTop() throws Exception {
        SessionInfo withZack = cc.getSession(zack);
        SessionInfo withBella = cc.getSession(bella);
        SessionInfo team = cc.createSession(List.of(zack, bella), "Team");
        // Messages go out in this order with a 15 ms pause, so withZack, written to last, holds
        // the newest message; each send is awaited before the next.
        for (SessionInfo s : List.of(withZack, withBella, team, withZack)) {
            int before = s.getMessages().size();
            cc.sendMessage("text", s);
            Rig.await("message in " + s, () -> s.getMessages().size() > before);
            Thread.sleep(15);
        }
        SessionInfoHeader groups = new SessionInfoHeader(SessionInfoHeader.GROUPS);
        SessionInfoHeader direct = new SessionInfoHeader(SessionInfoHeader.DIRECT_SESSIONS);
        // The group chat sits under GROUPS; direct chats follow newest first, Zack before Bella.
        assertEquals(List.of(groups, team, direct, withZack, withBella), UpdateLists.updateSessionsList(List.of(groups, direct)));

        // Pinning Bella's chat lifts it above the newer chat with Zack.
        withBella.setProperty("PinChat", true);
        assertEquals(List.of(groups, team, direct, withBella, withZack), UpdateLists.updateSessionsList(List.of(groups, direct)));
        // a collapsed header keeps only its pinned chats
        direct.setCollapse(true);
        assertEquals(List.of(groups, team, direct, withBella), UpdateLists.updateSessionsList(List.of(groups, direct)));
    }
}
