/*
 * Defines intent extra keys and action names. The KEY_ fields are fixed literal strings. Each
 * action name is built once, when the class loads, by taking ClientSingleton's package name and
 * appending a dot suffix. Because of this, the singleton must be able to return its package name
 * before any code first touches this class.
 */
package net.calrora.client.constants;

import net.calrora.client.connector.ClientSingleton;

public class IntentConstants {
    /**
     * These literals are compile-time constants, so using them does not load this class or call
     * the singleton.
     */
    public static final String KEY_SERVICE_ACTION = "serviceAction";
    public static final String KEY_MESSAGE_INFO = "messageInfo";
    public static final String KEY_SESSION_INFO = "sessionInfo";
    public static final String KEY_SESSION_EVENT = "event";
    public static final String KEY_CONTACT_INFO = "contactInfo";
    public static final String KEY_LINE_INFO = "lineInfo";
    /**
     * The key text is "mode", whatever the field name suggests.
     */
    public static final String KEY_REGISTRATION_RESULT = "mode";
    public static final String KEY_CLIENT_STATE = "state";
    public static final String KEY_LAST_ACTION = "lastAction";

    /**
     * This is not a compile-time constant, so the first read runs every static initializer here.
     * If getPackageName() fails, loading fails with ExceptionInInitializerError, and later uses
     * get NoClassDefFoundError. A package name of "pkg" gives "pkg.initOk". The result is fixed
     * from then on.
     */
    public static final String INIT_OK = ClientSingleton.getInstance().getPackageName() + ".initOk";

    public static final String SHOW_SPLASH = ClientSingleton.getInstance().getPackageName() + ".showSplash";
    public static final String ON_FOCUSED = ClientSingleton.getInstance().getPackageName() + ".onFocused";
    public static final String NOTIFY_MESSAGE_RECEIVED = ClientSingleton.getInstance().getPackageName() + ".notifyMessageReceived";
    public static final String CLEAR_NOTIFICATION = ClientSingleton.getInstance().getPackageName() + ".clearNotification";
    public static final String SESSION_REMOVED = ClientSingleton.getInstance().getPackageName() + ".sessionRemoved";
    public static final String SESSION_CREATED = ClientSingleton.getInstance().getPackageName() + ".sessionCreated";
    public static final String SESSION_CREATED_CALL = ClientSingleton.getInstance().getPackageName() + ".sessionCreated_CALL";
    public static final String SESSION_IMAGE_LOAD = ClientSingleton.getInstance().getPackageName() + ".sessionImageLoad";
    public static final String CONTACT_IMAGE_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactImageChanged";
    public static final String CONTACT_STATUS_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactStatusChanged";
    public static final String CONTACT_REMOVED = ClientSingleton.getInstance().getPackageName() + ".contactRemoved";
    public static final String CONTACT_ADDED = ClientSingleton.getInstance().getPackageName() + ".contactAdded";
    public static final String CONTACT_STATE_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactStateChanged";
    public static final String CONTACT_IMAGE_LOAD = ClientSingleton.getInstance().getPackageName() + ".contactImageLoad";
    public static final String CONTACT_DATA_UPDATED = ClientSingleton.getInstance().getPackageName() + ".contactDataUpdated";

    /**
     * This is built the same way as the session and contact names: the package name followed by
     * ".fileLoaded".
     */
    public static final String FILE_LOADED = ClientSingleton.getInstance().getPackageName() + ".fileLoaded";

    /**
     * Both line-info names use the package name as prefix. The mute one ends in ".muteRecordLine".
     */
    public static final String LINE_INFO_RECORD_LINE = ClientSingleton.getInstance().getPackageName() + ".lineRecordLine";
    public static final String LINE_INFO_MUTE_LINE = ClientSingleton.getInstance().getPackageName() + ".muteRecordLine";
}
