/*
 * Starts the program as if launched with a tel: argument and checks that the number waits in
 * Click2Dial until sign-in and is then dialed once, after a trunk is chosen. A second user's
 * connector is the callee, and the state of its first line shows whether anything was dialed.
 * Buttons in shown windows are found by their label text through a recursive search of each scene.
 */
package net.calrora.client.click2dial;

import static net.calrora.client.AppTestSupport.fx;
import static net.calrora.client.AppTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;
import org.junit.jupiter.api.*;

import net.calrora.client.AppTestSupport;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/** Job 89: a number given at launch (click-to-dial) is dialed once the user has signed in. */
class Click2DialJobsTest {

    /**
     * Searches every showing window for a MyLabelButton with exactly this label text; if several
     * windows hold one, any of them may be returned.
     */
    private static Optional<MyLabelButton> shownButton(String text) {
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> find(w.getScene().getRoot(), text)).filter(b -> b != null).findAny());
    }

    /**
     * A depth-first search in child order that returns the first match or null.
     */
    private static MyLabelButton find(Node node, String text) {
        if (node instanceof MyLabelButton && text.equals(((MyLabelButton) node).getButtonLabelText()))
            return (MyLabelButton) node;
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                MyLabelButton found = find(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    void launchNumberIsDialedAfterSignIn() throws Exception {
        // the launch command as a desktop's tel: handler gives it
        System.setProperty("sun.java.command", "net.calrora.client.UserClient tel:102");
        AppTestSupport.start();
        ClientConnector bob = AppTestSupport.secondConnector("bob", "bob123");
        LineInfo bobLine = bob.getLines().get(0);
        // A fixed pause, after which the callee's line must still be in its idle state.
        Thread.sleep(500);
        assertEquals(0, bobLine.getState(), "nothing dialed before sign-in");
        assertEquals("102", Click2Dial.getInitCallNumber(), "kept until sign-in");

        AppTestSupport.signIn("alice", "alice123");
        AppTestSupport.waitForMainView();
        // With trunks configured the program asks which one to use before dialing, and "Main line"
        // is the choice pressed here.
        waitUntil("the trunk choice for 102", () -> shownButton("Main line").isPresent());
        AppTestSupport.press(shownButton("Main line").get());
        waitUntil("bob rings", () -> bobLine.getState() == 2);
        assertEquals("101", bobLine.getPartyNumber());
        // The kept number is emptied after the call is placed, so it is not dialed a second time.
        assertEquals("", Click2Dial.getInitCallNumber(), "dialed once");

        bob.dropCall(bobLine);
        // Waits until the program's own line is free after the callee drops, so the registration
        // check sees a settled state.
        waitUntil("call over", () -> AudioCaller.getWorkingLinesCount() == 0);
        assertTrue(ClientSingleton.getInstance().isRegistered());
    }
}
