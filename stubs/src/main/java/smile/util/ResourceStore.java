// Replacement of the SDK log entry points.
package smile.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timestamps each message and hands it to MyLogger; error adds the stack trace.
 */
public class ResourceStore {

    private static final ThreadLocal<SimpleDateFormat> TIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    public static void toLog(String message) {
        MyLogger.getInstance().log(TIME.get().format(new Date()) + " " + message);
    }

    public static void error(String tag, Throwable ex) {
        StringWriter sw = new StringWriter();
        if (ex != null)
            ex.printStackTrace(new PrintWriter(sw));
        toLog("ERROR " + tag + " : " + sw);
    }
}
