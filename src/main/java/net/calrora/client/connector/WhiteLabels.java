/*
 * Answers feature and branding questions for the UI by combining the connected client's
 * capabilities, optional style settings and substrings of the application package name. Every
 * method reads the shared ClientSingleton on each call, so results follow the current package
 * name, style values and connector instead of being cached. The boolean custom-look checks first
 * read a style flag and then fall back to a fixed list of package-name substrings. Either source
 * can turn a feature on, but a style value alone cannot turn it off.
 */
package net.calrora.client.connector;

import java.util.concurrent.atomic.AtomicBoolean;

import net.calrora.client.constants.Constants;

import smile.cti.client.ClientConnector;

public class WhiteLabels {

    /**
     * True unless the package name contains either of two brand substrings; the substring checks
     * are case-sensitive.
     */
    public static boolean isTabBorderLineEnabled(){
        return !ClientSingleton.getInstance().getPackageName().contains("Ringotel") &&
                !ClientSingleton.getInstance().getPackageName().contains("Invoco");
    }

    /**
     * Reports the connector's canChangeState. The connector Optional must be present, because get
     * is called on it both for the log line and for the result.
     */
    public static boolean isChangeStateEnabled(){
        ClientSingleton.toLog("WhiteLabels","isChangeStateEnabled "+((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canChangeState());
        return ((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canChangeState();
    }

    /**
     * False only for one brand whose name appears in the package name; every other package keeps
     * call-log removal.
     */
    public static boolean isRemoveCallLogEnabled(){
        return !ClientSingleton.getInstance().getPackageName().contains("TTC Phone");
    }

    /**
     * Same pattern as isChangeStateEnabled but for the chat capability; the connector must be
     * present here too.
     */
    public static boolean isMessagePaneEnabled(){
        ClientSingleton.toLog("WhiteLabels","isMessagePaneEnabled "+((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canChat());
        return ((ClientConnector)ClientSingleton.getInstance().getClientConnector().get()).canChat();
    }

    public static boolean isCustomMenuOnlineStatus(){
        // An AtomicBoolean serves as a mutable holder the lambda can write to, since local
        // variables captured by a lambda must be effectively final.
        AtomicBoolean res = new AtomicBoolean();
        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_MENU_ONLINE_STATUS).ifPresent(
            s -> res.set(s.contains("true"))
        );
        // Reached when the style is absent or lacks "true". For example, a style value of "false"
        // on a package whose name contains one of the listed substrings still yields true.
        if(!res.get())
            res.set( ClientSingleton.getInstance().getPackageName().contains("SM Tech Connect") ||
            ClientSingleton.getInstance().getPackageName().contains("Nemerald") ||
            ClientSingleton.getInstance().getPackageName().contains("Bridge") ||
            ClientSingleton.getInstance().getPackageName().contains("Qubic") ||
            ClientSingleton.getInstance().getPackageName().contains("Sidekick") ||
            ClientSingleton.getInstance().getPackageName().contains("No1"));
        return res.get();
    }

    public static boolean isCustomAnswerButton(){
        AtomicBoolean res = new AtomicBoolean();
        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_ANSWER_BUTTON).ifPresent(
            s -> res.set(s.contains("true"))
        );
        // The last brand is matched after lowercasing the package name, so that check ignores case
        // while the others are case-sensitive.
        if(!res.get())
            res.set(
            ClientSingleton.getInstance().getPackageName().contains("Nemerald") ||
            ClientSingleton.getInstance().getPackageName().contains("Qubic") ||
            ClientSingleton.getInstance().getPackageName().contains("Bridge") ||
            ClientSingleton.getInstance().getPackageName().contains("No1") ||
            ClientSingleton.getInstance().getPackageName().contains("Sidekick") ||
            ClientSingleton.getInstance().getPackageName().toLowerCase().contains("ringmyapp")
            );
        return res.get();
    }

    public static boolean isCustomHangupButton(){
        AtomicBoolean res = new AtomicBoolean();
        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_HANGUP_BUTTON).ifPresent(
                s -> res.set(s.contains("true"))
        );
        // Only two brand substrings enable the custom hangup button when the style flag does not.
        if(!res.get())
            res.set(
                    ClientSingleton.getInstance().getPackageName().contains("Qubic") ||
                            ClientSingleton.getInstance().getPackageName().contains("Sidekick")
            );
        return res.get();
    }

    public static boolean isCustomIcons(){
        AtomicBoolean res = new AtomicBoolean();
        ClientSingleton.getInstance().getStyle(Constants.IS_CUSTOM_ICONS).ifPresent(
                s -> res.set(s.contains("true"))
        );
        if(!res.get())
            res.set(ClientSingleton.getInstance().getPackageName().contains("Qubic") ||
                    ClientSingleton.getInstance().getPackageName().contains("Sidekick")
            );
        return res.get();
    }

    /**
     * Branch order matters: the first group of package-name substrings that matches picks a fixed
     * hex color. Only when none matches is the BLUE_ALTERNATIVE_COLOR style read, and that style
     * must then be present because Optional.get is called on it.
     */
    public static String getCustomBlueColor(){
        if(ClientSingleton.getInstance().getPackageName().contains("Nemerald") ||
        ClientSingleton.getInstance().getPackageName().contains("No1") ||
        ClientSingleton.getInstance().getPackageName().contains("Bridge"))
            return  "#57ab02";
        else if(ClientSingleton.getInstance().getPackageName().contains("Qubic") ||
                ClientSingleton.getInstance().getPackageName().contains("Sidekick"))
            return  "#f08439";
        else if(ClientSingleton.getInstance().getPackageName().contains("CueTel"))
            return  "#37d4c4";
        else if(ClientSingleton.getInstance().getPackageName().toLowerCase().contains("ringmyapp"))
            return "#4aadd2";
        else
        return (String)ClientSingleton.getInstance().getStyle(Constants.BLUE_ALTERNATIVE_COLOR).get();
    }

    /**
     * True only when the package name and the update string both contain the paired markers of the
     * same brand; any other package name yields false whatever the update string holds.
     */
    public static boolean needToUpdate(String update){
        return (ClientSingleton.getInstance().getPackageName().contains("No1") && update.contains("numberone"))
                || (ClientSingleton.getInstance().getPackageName().contains("NetExpress") && update.contains("netphone"));
    }
}
