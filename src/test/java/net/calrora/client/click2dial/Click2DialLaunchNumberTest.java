package net.calrora.client.click2dial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 89: a launch number given as one argument with spaces, which the launch command splits. */
class Click2DialLaunchNumberTest {

    @Test
    void aNumberWithSpacesIsKeptWhole() {
        System.setProperty("sun.java.command", "net.calrora.client.UserClient tel:+1 555 0123");
        assertEquals("+1 555 0123", Click2Dial.getInitCallNumber());
    }
}
