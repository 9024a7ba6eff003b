/*
 * Gathers the client's shared values in one place: window and layout sizes, integer mode codes,
 * event and action names, preference keys and style lookup keys. The class has no behaviour, and
 * other classes read these static fields directly. Fields marked final with a primitive or String
 * literal value are compile-time constants, which Java copies into each class that uses them when
 * that class is compiled. The fields without final are ordinary static variables that are read at
 * run time.
 */
package net.calrora.client.constants;

public class Constants {

    // Theme modes.
    public static final String SWITCH_LABEL_TEXT_FILL = "#969aae";
    /**
     * The two theme codes differ, 0 and 1, so one int is enough to record which theme is selected.
     */
    public static int WHITE_THEME_MODE = 0;
    public static int DARK_THEME_MODE = 1;


    public static final String PIN_CHAT= "PinChat";

    /**
     * The splash size is 330 by 625, so it is taller than it is wide. The main window opens at
     * 1200 by 728, which is 350 wider and 178 taller than the minimum of 850 by 550.
     */
    public static final double SPLASH_WIDTH = 330;
    public static final double SPLASH_HEIGHT = 625;
    public static final double WINDOW_WIDTH = 1200;
    public static final double WINDOW_HEIGHT = 728;
    public static final double MIN_WIDTH = 850;
    public static final double MIN_HEIGHT = 550;
    public static final int RADIUS = 13;
    public static final int ROW_HEIGHT = 30;
    public static final int PADDING = 5;
    /**
     * This float width of 300 plus TABS_MENU_PANE_WIDTH of 50 gives 350. Taking 350 from the
     * default width of 1200 leaves 850, which equals MIN_WIDTH. Adding a float to an int or double
     * widens the result to float or double.
     */
    public static final float TABS_PANE_WIDTH = 300;
    public static final int PROFILE_VIEW_WIDTH = 300;
    /**
     * At 815, this is 35 less than MIN_WIDTH (850).
     */
    public static final float CHAT_MIN_WIDTH = 815;

    public static final float TABS_MENU_PANE_WIDTH = 50;

    /**
     * The two view mode codes are 0 and 1, so an int mode can be compared directly against either
     * one.
     */
    public static final int VIEW_MODE_WITH_CHAT = 0;
    public static final int VIEW_MODE_WITHOUT_CHAT = 1;

    /**
     * Both coordinates share the value -500, so the point is -500 on each axis.
     */
    public static final double INVISIBLE_POSITION_X = -500;
    public static final double INVISIBLE_POSITION_Y = -500;
    /**
     * At 10, this is twice PADDING (5).
     */
    public static final int SHADOW_PADDING = 10;

    /**
     * Item heights are 32 for list items and 40 for date items. ROW_HEIGHT, at 30, is a separate
     * value.
     */
    public static final int LIST_ITEM_HEIGHT = 32;
    public static final int DATE_ITEM_HEIGHT = 40;

    /**
     * Reply text is 10, two points smaller than the main text size of 12.
     */
    public static final int RICH_TEXT_AREA_TEXT_SIZE = 12;
    public static final int RICH_TEXT_AREA_REPLY_TEXT_SIZE = 10;

    /**
     * Messages and calls share a small width of 230. Their maximum widths differ: 400 for messages
     * and 300 for calls.
     */
    public static final int MAX_MESSAGE_WIDTH = 400;
    public static final int SMALL_MESSAGE_WIDTH = 230;
    public static final int MAX_CALL_WIDTH = 300;
    public static final int SMALL_CALL_WIDTH = 230;

    /**
     * These three action names already include the "smile.uccproject." prefix. The names starting
     * with a dot further down carry no prefix in the stored text.
     */
    public static final String CHANGE_CAPTURING_STATE = "smile.uccproject.CHANGE_CAPTURING_STATE";
    public static final String GET_REPLY_MESSAGE_INFO = "smile.uccproject.GET_REPLY_MESSAGE_INFO";
    public static final String STAGE_RESIZED = "smile.uccproject.RESIZE_PANE";
    /**
     * These are plain key strings, with no package or dot prefix.
     */
    public static final String DO_NOT_DISTURB_DURATION = "DO_NOT_DISTURB_DURATION";
    public static final String ON_EXIT = "ON_EXIT";
    public static final String ON_ERROR_TEST = "ON_ERROR_TEST";
    public static final String LOAD_UPDATES = "Load_Updates";

    /**
     * Each value is the key name in lower or camel case. The fields hold the key text, not the
     * stored credentials.
     */
    public static final String DOMAIN = "domain";
    public static final String PROXY = "proxy";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String USER_NAME = "username";
    public static final String LAST_FOCUS_STATE = "lastFocusState";
    public static final String CLEAR_CHAT_MESSAGE_PANE = "clearChatMessagePane";
    /**
     * These start with a dot, the same suffix form that IntentConstants appends to the package
     * name. Here they are stored without any prefix.
     */
    public static String OPEN_URL_IN_EB = ".open_Url_In_EB";
    public static String OPEN_CHAT_AFTER_ANSWER = ".open_Chat_After_Answer";
    public static String SAVE_CALL_RECORDS = ".Save_Call_Records";
    public static String SAVE_CALL_RECORDS_PATH = ".Save_Call_Records_PATH";


    /**
     * This is a full name with the project prefix, unlike the dot-leading suffixes around it.
     */
    public static String SHOW_POPUP = "smile.uccproject.SHOW_POPUP";
    public static String OPEN_SESSION = ".openSession";
    public static String OPEN_SESSION_MODE = ".openSessionMode";

    /**
     * The four codes run 0 to 3 in a row, so each open-session mode has its own int.
     */
    public static int OPEN_SESSION_WITH_PROFILE = 0;
    public static int OPEN_SESSION_WITH_PROFILE_EDITOR = 1;
    public static int OPEN_SESSION_WITH_ACTIVITY = 2;
    public static int OPEN_SESSION_WITH_CALL_HISTORY = 3;

    public static String CHECK_NEW_MESSAGES = ".ocheckNewMessages";
    public static String SET_NEW_MESSAGES = ".setNewMessages";
    public static String REMOVE_HIDEN_MESSAGE = ".removeHidenMessage";

    /**
     * Like SHOW_POPUP, these first three are full prefixed names. REPAINT_CHAT_MESSAGE and the
     * names after it are dot suffixes again.
     */
    public static String SIP_CRENENTIAL_STATE = "smile.uccproject.SipCredencials";
    public static String GROUP_REMOVED = "smile.uccproject.GroupRemoved";
    public static String GROUP_UPDATED = "smile.uccproject.GroupUpdated";
    public static String REPAINT_CHAT_MESSAGE = ".repaintChatMessage";
    public static String AUDIO_DEVICES_NOTIFICATION = ".audioDevicesNotification";
    /**
     * This is final, unlike the non-final dot suffixes around it.
     */
    public static final String IS_FAVORITE = "isFavorite";
    public static String OPEN_EMAIL_APP = ".openEmailApp";
    public static String OPEN_CALL_DETAILS = ".openCallDetails";
    public static String OPEN_CALL_ACTIVITY = ".openCallActivity";
    public static String PROFILE_UPDATED = ".profileUpdated";

    public static String OPEN_PROFILE = ".openProfile";
    public static String OPEN_PROFILE_EDITOR = ".openProfileEditor";
    public static String RESIZE_TABS_PANE = ".resizeTabsPane";
    public static String DISMISS_SHARE_DESKTOP = ".dismissShareDesktop";
    public static String SHARE_DESKTOP = ".shareDesktop";
    public static String EDIT_MESSAGE = ".editMessage";

    /**
     * The two do-not-disturb names differ only by a trailing underscore. Their values,
     * ".doNotDisturb" and ".doNotDisturbMute", are distinct.
     */
    public static String DO_NOT_DISTURB = ".doNotDisturb";
    public static String DO_NOT_DISTURB_ = ".doNotDisturbMute";
    /**
     * The stored text is ".deleteSession". Anything matching on this string sees that value, not
     * the field name.
     */
    public static String CLOSE_SESSION = ".deleteSession";
    public static String UPDATE_SESSIONS_LIST = ".updateSessionsList";
    public static String THROW_MESSAGE = ".throwMessage";
    public static String LAST_VISIBLE_SESSION = ".lastVisibleSession";
    public static String LAST_VISIBLE_TAB = ".lastVisibleTab";
    public static String FRAME_SIZE_CHANGED = ".frameSizeChanged";
    public static String START_VIDEO = ".startVideo";
    public static String STOP_VIDEO = ".stopVideo";



    // Constants for styles.
    public static String RESOURCES_PREFIX = "res_";
    /**
     * Each style constant holds a camelCase key name. The field carries only the key text, not a
     * colour or style value.
     */
    public static String BASE_COLOR = "baseColor";
    public static String SECOND_BASE_COLOR = "secondBaseColor";
    public static String POPUP_WINDOWS_BACKGROUND = "popupWindowsBackground";

    public static String SCROLL_PANE_STYLE = "scrollPaneStyle";
    public static String SCROLL_PANE_SECOND_STYLE = "scrollPaneSecondStyle";
    public static String CONTEXT_MENU = "myContextMenu";
    public static String PROFILES_PANE_BACKGROUND = "profilesPaneBackground";
    public static String TABS_SEARCH_BACKGROUND = "tabSearchBackground";
    public static String TABS_VIRTUALIZED_SCROLL = "tabVirtualizedScroll";
    public static String PROFILE_VIRTUALIZED_SCROLL = "profileVirtualizedScroll";
    public static String REPLY_VIRTUALIZED_SCROLL = "replyVirtualizedScroll";

    public static String TAB_CELL_TEXT_FILL = "tabCellTextFill";
    public static String SUBJECT_TEXT_FILL = "subjectTextFill";
    public static String TAB_CELL_DATE_TEXT_FILL = "tabCellTextFill";
    public static String TABS_PANE_STYLE = "tabsPaneStyle";
    public static String TABS_TITLE_TEXT_FILL = "tabsTitleTextFill";
    public static String TABS_SELECTED_CELL = "tabSelectedCell";
    public static String TABS_UNSELECTED_CELL = "tabUnelectedCell";
    public static String CONTACT_SELECTED_CELL = "contactSelectedCell";
    public static String SELECTED_LINE_STYLE = "selectedLineStyle";
    public static String CHAT_DATE_LABEL_STYLE = "chatDateLabelStyle";
    public static String CHAT_TOP_AND_BOTTOM_BACKGROUND = "chatTopAndBottomBackground";
    public static String CHAT_MESSAGE_TEXT_FILL = "chatMessageTextFill";
    public static String CHAT_CELL_HEADER_TEXT_FILL = "chatHeaderTextFill";
    public static String CHAT_PLAYER_TEXT_FIELD = "chatPlayerTextFill";


    public static String CHAT_COMMENT_MESSAGE_BACKGROUND = "chatCommentMessageBackground";
    public static String CHAT_REPLY_MESSAGE_BACKGROUND = "chatReplyMessageBackground";
    public static String CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND = "chatReplyIncomingMessageBackground";
    public static String CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND = "chatReplyOutgoingMessageBackground";
    public static String CHAT_REPLY_MESSAGE_TEXT_FILL = "chatReplyMessageTextFill";
    public static String CHAT_INCOMING_MESSAGE_BACKGROUND = "chatIncomingMessageBackground";
    public static String CHAT_OUTGOING_MESSAGE_BACKGROUND = "chatOutgoingMessageBackground";
    public static String CHAT_MISSED_CALL_BACKGROUND = "chatMissedCallBackground";

    public static String CHAT_DATE_LABEL_TEXT_FILL = "chatDateLabelTextFill";
    public static String CHAT_LINKS_TEXT_FILL = "chatLinksTextFill";
    public static String BUTTON_BACKGROUND_STYLE = "buttonBackgroundStyle";
    public static String BUTTON_INNER_BACKGROUND_STYLE = "buttonInnerBackgroundStyle";
    public static String LOGIN_BUTTON_TEXT_FILL = "loginButtonTextFillStyle";
    public static String LOGIN_BUTTON_BACKGROUND_STYLE = "loginButtonBackgroundStyle";
    public static String LOGIN_BACKGROUND_STYLE = "loginBackgroundStyle";
    public static String LOGIN_LABEL_TEXT_FILL = "loginLabelTextFill";
    public static String PROGRESS_INDICATOR_STYLE = "progressIndicatorStyle";
    public static String PROGRESS_BAR_STYLE = "progressBarStyle";
    public static String SLIDER_BAR_STYLE = "sliderBarStyle";
    public static String CALLS_PANES_AND_SEARCH_TEXT_FILL = "callsPanesAndSearchTextFill";

    public static String CALL_LINE_STYLE = "callLineStyle";
    public static String CALL_CHAT_LINE_STYLE = "callChatLineStyle";
    public static String CALL_NOTIFICATION_STYLE = "callNotificationStyle";
    public static String CALL_HOLD_STYLE = "callHoldStyle";
    public static String CALL_TRANSFER_STYLE = "callTransferStyle";
    public static String NOTIFICATION_STYLE = "notificationStyle";
    public static String BUTTONS_COLOR = "buttonsColor";
    public static String BLUE_ALTERNATIVE_COLOR = "blueAlternativeColor";

    /**
     * These hold key names for custom-appearance switches. The field is the key string, not the on
     * or off state.
     */
    public static String IS_CUSTOM_ICONS = "customIcons";
    public static String IS_CUSTOM_MENU_ONLINE_STATUS = "customMenuOnlineStatus";
    public static String IS_CUSTOM_HANGUP_BUTTON = "customHangupButton";
    public static String IS_CUSTOM_ANSWER_BUTTON = "customAnswerButton";

    public static String DEFAULT_ROUNDED_STYLE = "defaultRoundedBackground";
    public static String DEFAULT_BACK_ROUNDED_STYLE = "defaultBackRoundedBackground";

    /**
     * CURRENT_VIEW_MODE is a key name. The two final ints after it, 0 and 1, are separate codes
     * for new messages and missed calls.
     */
    public static String CURRENT_VIEW_MODE = "currentViewMode";
    public static final int NEW_MESSAGES = 0;
    public static final int MISSED_CALLS = 1;

    /**
     * Assistant status and state names use lowercase words joined by underscores, with no prefix.
     */
    public static String ASSISTANT_STATUS_REGISTERED = "assistant_status_registered";
    public static String ASSISTANT_STATUS_UNREGISTERED = "assistant_status_unregistered";
    public static String ASSISTANT_STATE_DIALING = "assistant_state_dialing";
    public static String ASSISTANT_STATE_CONNECTED = "assistant_state_connected";
    /**
     * The value is "assistant_state_disconnected". Code comparing strings gets that text whatever
     * the field is called.
     */
    public static String ASSISTANT_HIDE_NITIFICATION = "assistant_state_disconnected";
    public static String ASSISTANT_STATE_REJECTED = "assistant_state_rejected";
    public static String ASSISTANT_STATE_NO_ANSWERED = "assistant_state_no_answered";
    public static String ASSISTANT_STATE_EXCEPTION = "assistant_state_exception";
    /**
     * The values say "connected" and "disconnected" while the field names say added and removed.
     * Matching uses the values.
     */
    public static String PHONE_DEVICE_ADDED = "phone_device_connected";
    public static String PHONE_DEVICE_REMOVED = "phone_device_disconnected";

    public static String DEVICE_INFO = "device_info";
}
