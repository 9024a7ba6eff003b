package net.calrora.client.click2dial;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

/**
 * The number to call given at launch, and calls asked for from outside (e.g. through the pipe
 * server). The launch number is the first program argument that is a number or address, with a
 * "tel:" or "callto:" prefix removed; such an argument may instead carry login data
 * ("domain=...;username=...;password=..."), which ClientSingleton reads and clears.
 */
public class Click2Dial {
    private static final String TAG = "Click2Dial";

    private static volatile String initCallNumber = null;

    // the launch number, "" when there is none or it has been cleared
    public static synchronized String getInitCallNumber() {
        if (initCallNumber == null) {
            initCallNumber = readLaunchArgument();
        }
        return initCallNumber;
    }

    public static synchronized void setInitCallNumber(String number) {
        initCallNumber = number == null ? "" : number;
    }

    /**
     * Dials the number when the client is connected and shows the window; before that the number
     * is kept and dialed once the connection is up. An empty number does nothing.
     */
    public static void makeCall(String number) {
        if (number == null || number.trim().isEmpty()) return;
        String toCall = strip(number.trim());
        if (ClientSingleton.getInstance().getClientConnector().isPresent()) {
            ClientSingleton.toLog(TAG, "makeCall " + toCall);
            ClientSingleton.getInstance().showWindow();
            AudioCaller.makeCall(toCall);
        } else {
            ClientSingleton.toLog(TAG, "makeCall kept until connected: " + toCall);
            setInitCallNumber(toCall);
        }
    }

    /**
     * The first argument after the main class or jar in the launch command that is a number, an
     * address or login data, or "". Other tokens (e.g. a main class put there by a launcher) are
     * skipped. The command joins the arguments with spaces, so the tokens after a number that
     * still form one number with it (e.g. "tel:+1 555 0123") are taken back into it.
     */
    private static String readLaunchArgument() {
        String command = System.getProperty("sun.java.command", "");
        String[] tokens = command.trim().split("\\s+");
        for (int i = 1; i < tokens.length; i++) {
            String value = strip(tokens[i]);
            if (!tokens[i].startsWith("-") && isCallArgument(value)) {
                while (i + 1 < tokens.length && (value + " " + tokens[i + 1]).matches("[+0-9*#(). -]+")) {
                    value += " " + tokens[++i];
                }
                return value;
            }
        }
        return "";
    }

    private static boolean isCallArgument(String value) {
        if (value.contains("domain") || value.contains("username") || value.contains("password")) return true;
        if (value.matches("[^@\\s]+@[^@\\s]+")) return true;
        return value.matches("[+0-9*#(). -]+") && value.matches(".*[0-9].*");
    }

    private static String strip(String value) {
        String lower = value.toLowerCase();
        if (lower.startsWith("tel:")) return value.substring(4).replace("//", "");
        if (lower.startsWith("callto:")) return value.substring(7).replace("//", "");
        return value;
    }
}
