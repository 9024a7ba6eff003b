// Replacement of the SDK utilities.
package smile.util;

import java.security.SecureRandom;
import java.util.UUID;

public class Utils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new GUID; the time goes into the high half, so GUIDs made later sort later in that half. */
    public static String generateGUID(long time) {
        return new UUID(time, RANDOM.nextLong()).toString();
    }
}
