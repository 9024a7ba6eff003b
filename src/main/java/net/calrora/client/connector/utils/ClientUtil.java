/*
 * Provides the client's shared helpers: day and time labels for chat and call lists, text styling,
 * opening files and links, resize animations, alert and input dialogs, contact-picker popups for
 * call transfer, adding participants, sharing and creating chats, service-link panes, clipboard
 * copying and smooth scrolling. The popup flows share the contactsMultiColumnList field as an "a
 * picker is open" marker. transferCallTo and addParticipantToCall return early while it is set,
 * and closeContactListView hides the picker and clears it. Link preview data lives in the
 * linkMessages map, keyed by message id. Blocking work such as opening files or copying a
 * recording runs on MyThreadPoolManager, while dialogs are built on the UI thread through runLater
 * calls.
 */
package net.calrora.client.connector.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.Chronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.contactslist.ContactsMultiColumnList;
import net.calrora.client.views.servicescontacts.ServicesContactsController;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.reactfx.value.Var;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/*
 * Util class for ClientSingleton class
 */

public class ClientUtil {

    /**
     * Lower-case prefixes that addServiceLocation matches against the start of a service title. A
     * match selects the icon "crm/<prefix>.png", and because forEach keeps overwriting, the last
     * matching entry in this list wins.
     */
    private final List<String> services = Arrays.asList("zoho", "dynamics", "bitrix24", "azure", "google", "microsoft", "office365", "zendesk", "hubspot");

    private static final String TAG_LOG = "ClientUtil";

    public static int WEB_TITLE = 0;
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;

    /**
     * The dot separators of this pattern are what getDateMarker splits on, so changing the
     * separator breaks that parsing. checkedDateFormats reads the value when an instance is built,
     * so a later assignment only affects instances created afterwards.
     */
    public static String dayMessageFormat = "yyyy.MM.dd";

    /**
     * Make distinct with custom parameter
     *
     * @param keyExtractor  Function
     * @param <T>           Parametrized type
     * @return              Distinct result
     */
    public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Each call creates its own key set, captured by the returned predicate. The predicate
        // returns true only the first time a key is added, so in a stream filter it keeps the
        // first element for each key and drops later ones. The concurrent set lets the same
        // predicate serve a parallel stream. A null key throws NullPointerException, because
        // ConcurrentHashMap does not accept null keys.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     *  Converts a duration in milliseconds to a mm:ss string.
     * @param duration - value in milliseconds
     * @return call duration as mm:ss
     */
    public String getTimeDuration(long duration) {
        // Long division truncates before Math.floor sees the value. For 125500 ms: 125500 / 1000 =
        // 125 s, and 125 / 60 = 2 minutes. The seconds are the remainder, 125 - 120 = 5, so the
        // result is "02:05".
        int minutes = (int) Math.floor(duration / 1000 / 60);
        int seconds = (int) (duration / 1000 - minutes * 60L);

        // A leading zero is added only below ten minutes, and minutes are never wrapped into
        // hours. 3900000 ms gives "65:00" and 7500000 ms gives "125:00", while the seconds always
        // get two digits from %02d.
        return (minutes < 10 ? "0" : "") + minutes + ":" + String.format("%02d", seconds);
    }

    /**
     * Shared formatters used by the date methods. Index 0 gives the day of month without padding,
     * index 1 the four-digit year, and index 2 the day-key pattern from dayMessageFormat. All
     * three use the default locale and time zone.
     */
    private final SimpleDateFormat[] checkedDateFormats = new SimpleDateFormat[] { new SimpleDateFormat("d"), new SimpleDateFormat("yyyy"), new SimpleDateFormat(ClientUtil.dayMessageFormat) };
    /**
     * Returns the day representation (in dayMessageFormat) from milliseconds
     *
     * @param time the time in milliseconds
     * @return the day string representation
     */
    public String getDateWMonthString(long time) {
        // Formats in the system default time zone, so the same instant can give different day keys
        // on machines in different zones. The long is boxed, and DateFormat.format accepts a
        // Number as epoch milliseconds.
        return checkedDateFormats[2].format(time);
    }

    /**
     * Returns string marker
     *
     * @param value the value in yyyy.MM.dd format
     * @return the marker string representation
     */
    public String getDateMarker(String value) {
        // The value needs at least three dot-separated numeric parts in year, month, day order.
        // Fewer parts throw ArrayIndexOutOfBoundsException, non-numeric parts throw
        // NumberFormatException, and an impossible day such as month 2, day 30 throws
        // DateTimeException from LocalDateTime.of.
        String[] split = value.split("\\.");

        LocalDateTime localDateTime = LocalDateTime.of(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), 0, 0);
        // Local midnight of that day is converted to epoch milliseconds through the default zone,
        // so the SimpleDateFormat calls below can format it.
        long timeInMillis = localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;

        String yyyy = checkedDateFormats[1].format(timeInMillis);
        // Full month name in the default locale, cut to its first three characters below. That
        // substring requires the localized name to have at least three characters.
        String month = new SimpleDateFormat("MMMM").format(timeInMillis);

        // The year is appended only when it differs from the current year. In an English locale, a
        // key for day 5 of the ninth month in the current year gives "5 Sep", and the same day in
        // another year gives "5 Sep" followed by a space and that year.
        if (!yyyy.equals(checkedDateFormats[1].format(System.currentTimeMillis())))
            return checkedDateFormats[0].format(timeInMillis) + " " + month.substring(0, 3) + " " + yyyy;
        else
            return checkedDateFormats[0].format(timeInMillis) + " " + month.substring(0, 3);
    }

    /**
     * Returns the localized medium date.
     * @param time the time in milliseconds
     * @return the formatted date.
     *
     */
    public String getDateLabel(long time) {
        // MEDIUM localized date in the default zone and the JVM default locale. getZonedDateTime
        // drops milliseconds, which cannot change a date-only result.
        return getZonedDateTime(time).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    private ZonedDateTime getZonedDateTime(long time) {
        // Dividing by 1000 truncates to whole seconds, so sub-second precision is lost before the
        // zone conversion.
        Instant instant = Instant.ofEpochSecond(time / 1000);
        return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * Only day and month are compared as "dd.MM" text, so the same day and month of a different
     * year also counts as today. Both strings have the same length, so startsWith amounts to
     * equality.
     */
    private boolean isToDate(ZonedDateTime zonedDateTime) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM");

        String current = LocalDate.now().format(dtf);         // yields 07.08
        String dateTime = zonedDateTime.format(dtf);         // yields 07.08
        return dateTime.startsWith(current);
    }

    /**
     * Returns the time in 24 or 12 hour format, depending on the locale.
     * @param time the time in milliseconds
     * @return the formatted time.
     *
     */
    public String getTimeLabel(long time) {
        // The pattern choice follows is24HourLocale. A time of 13:05 prints "13:05" in the 24-hour
        // case, or "01:05" followed by the locale's AM/PM marker otherwise.
        if (is24HourLocale()) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        } else {
            return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
        }
    }

    /**
     * Returns the time, followed by month and day when the date is not today
     *
     * @param time the time in milliseconds
     * @return the date and time interpreted in string via the format.
     *
     */
    public String getDateTimeString(long time) {
        // Same day test as isToDate, done inline: only day and month are compared, so a message
        // from the same day and month of an earlier year gets the time alone.
        Instant instant = Instant.ofEpochSecond(time / 1000);
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        LocalDate localDate = LocalDate.now();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM");

        String current = localDate.format(dtf);         // yields 07.08
        String dateTime = zonedDateTime.format(dtf);         // yields 07.08
        if (!dateTime.startsWith(current)) {
            // A null time style makes createMonthDayFormat build a date-only pattern. The result
            // is the time, a space, then the month-and-day text.
            Format format = createMonthDayFormat(FormatStyle.SHORT, null, Locale.getDefault());
            Date date = new Date(time);
            // The Format from DateTimeFormatter.toFormat accepts only temporal objects, so the
            // Date is turned into a ZonedDateTime in the default zone instead of being passed
            // directly.
            return getTimeLabel(time) + " " + format.format(date.toInstant().atZone(ZoneId.systemDefault()));
        }
        return getTimeLabel(time);
    }

    private Format createMonthDayFormat(FormatStyle dateStyle, FormatStyle timeStyle, Locale locale) {
        // The localized pattern comes from the JDK for the given styles and locale. The two
        // replacements below remove the year field only when a comma follows it. The first removes
        // separators, the year letters and the comma. The second removes a leading year, its
        // separators and the comma. A pattern without a comma after the year, such as "dd.MM.yy",
        // passes through unchanged and keeps its year.
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(dateStyle, timeStyle, Chronology.ofLocale(locale), locale);

        pattern = pattern.replaceFirst("\\P{IsLetter}+[Yy]+[,]+", "");
        pattern = pattern.replaceFirst("^[Yy]+\\P{IsLetter}+[,]+", "");

        // ofPattern throws IllegalArgumentException if the text left after the replacements is not
        // a valid pattern.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        return formatter.toFormat();
    }

    private boolean is24HourLocale() {
        // The default locale's LONG time pattern is checked for an unquoted 'H'. Only 'H' counts,
        // so a pattern that uses 'k' is treated as 12-hour. A DateFormat that is not a
        // SimpleDateFormat also gives false, which selects the "hh:mm a" branch.
        DateFormat natural = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
        boolean is24Hour = false;
        if(natural instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) natural;
            String pattern = sdf.toPattern();
            is24Hour = hasDesignator(pattern, 'H');
        }
        return is24Hour;
    }

    /**
     * Scans the pattern character by character and flips insideQuote at each apostrophe, so quoted
     * literal text is skipped. In "h 'H' a" the H is quoted and the result is false, while
     * "HH:mm:ss z" returns true at index 0. A doubled apostrophe flips twice and leaves the state
     * unchanged, which matches its meaning as an escaped quote. A null pattern returns false.
     */
    private boolean hasDesignator(CharSequence inFormat, char designator) {
        if (inFormat == null) {
            return false;
        }

        final int length = inFormat.length();
        boolean insideQuote = false;
        for (int i=0; i<length; i++) {
            final char c = inFormat.charAt(i);
            if (c == '\'') {
                insideQuote = !insideQuote;
            } else if (!insideQuote && c == designator) {
                return true;
            }
        }
        return false;
    }

    public void setArrowImage(ImageView imageView, MessageInfo lastMessage) {
        // The icon path comes from getArrowPngName and is an empty string when the message is
        // null.
        String path = getArrowPngName(lastMessage);
        ClientSingleton.getInstance().setCachedImage(imageView, path);
    }

    private String getArrowPngName(MessageInfo lastMessage) {
        if (lastMessage == null)
            return "";

        String arrow = "";
        // Status 12 always selects the missed arrow. Otherwise, status 6 or any non-zero call
        // duration counts as a connected call. Among connected calls, status 6 or a message that
        // isMyMessage accepts is outgoing, and anything else is incoming. For example, a status
        // other than 6 and 12 with a 40 s duration from another party gives
        // "tab/calls/arrow_inc.png", and the same message with duration 0 gives the missed arrow.
        if (lastMessage.getStatus() != 12 && (lastMessage.getStatus() == 6 || lastMessage.getCallDuration() != 0)) {
            if (lastMessage.getStatus() != 6 && !MessageInfoCellLabels.isMyMessage(lastMessage)) {
                arrow = "arrow_inc.png";
            } else {
                arrow = "arrow_out.png";
            }
        } else {
            arrow = "arrow_missed.png";
        }

        // Reached only for a non-null message, so the prefix is always joined to one of the three
        // arrow file names.
        return "tab/calls/" + arrow;
    }

    public void setStyledTextFont(Text text, boolean isHoovered, String color) {
        // Default point size for callers that pass none.
        final int size = 12;
        setStyledTextFont(text, isHoovered, color, size);
    }

    public void setStyledTextFont(Text text, boolean isHoovered, String color, int size) {
        // The underline turns on when the text contains "http:" or "https:" anywhere, or when
        // isHoovered is true, so any hovered text is underlined. Color.web runs before setStyle,
        // so an unparseable color string throws IllegalArgumentException and leaves the node's
        // previous style in place.
        boolean isLink = text.getText().contains("http:") || text.getText().contains("https:") || isHoovered;
        String style = "-fx-text-fill:" + color + ";-fx-font-family: \"Arial\";-fx-font-size: "+size+"pt;-fx-line-height: 1.19;-fx-background-color: transparent;";
        text.setFill(Color.web(color));
        text.setStyle(style);
        text.setUnderline(isLink);
    }

    /**
     * Unlike the four-argument form, the underline here depends only on isLink, and a different
     * font family is written into the CSS. addServiceLocation calls this form with isLink true, so
     * its link labels are always underlined.
     */
    public void setStyledTextFont(Text text, boolean isHoovered, String color, int size, boolean isLink) {
        String style = "-fx-text-fill:" + color +
                ";-fx-font-family: \"Roboto\";" +
                "-fx-font-size: "+size+"pt;" +
                "-fx-line-height: 1.19;" +
                "-fx-background-color: transparent;";
        text.setFill(Color.web(color));
        text.setStyle(style);
        text.setUnderline(isLink);
    }

    public void openWebBrowser(String url) {
        // The URI constructor throws URISyntaxException for strings with illegal characters such
        // as unescaped spaces. That exception, like any failure from the browse call or the
        // external process fallback, is caught and printed, so callers never see an exception or
        // get a result back.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Runtime.getRuntime().exec(new String[]{"firefox", url});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void openFile(File file) {
        openFile(file, false);
    }

    /**
     * Platform families returned by getOS and used by openFile to choose the launch command.
     */
    public enum OS {WINDOWS, LINUX, MAC, SOLARIS}

    public void openFile(File file, boolean autodelete) {
        // A file whose name FileInfo.isExecutable accepts is not opened, and the method returns
        // without an alert or log entry.
        if (FileInfo.isExecutable(file.getName()))
            return;

        // All launching runs on a pool thread, so the 5-second pause and the waitFor below never
        // block the caller's thread.
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    try {
                        // Desktop.open hands the file to the system's default application and
                        // returns. With autodelete, the file is deleted after a fixed 5-second
                        // pause. An interruption during the sleep is swallowed, and the deletion
                        // still happens.
                        Desktop.getDesktop().open(file);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "file=" + file.getAbsolutePath());
                        if (autodelete) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                            }
                            file.delete();
                        }
                        // A successful Desktop.open returns here, so the shell fallback below runs
                        // only when Desktop is unsupported or open threw.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Runtime runProcess = Runtime.getRuntime();
                String url[];
                if (getOS() == OS.WINDOWS) {
                    // On Windows, cmd /c receives the quoted path. Elsewhere, sh receives the path
                    // as positional argument $1 and runs "$1", so spaces and shell characters in
                    // the name stay part of one word. An unrecognized OS, where getOS returns
                    // null, also takes the sh branch.
                    url = new String[]{"cmd", "/c", "\"" + file.getAbsolutePath() + "\""};
                } else {
                    url = new String[]{"/bin/sh", "-c", "\"$1\"", "sh", file.getAbsolutePath()};
                }

                Process process = runProcess.exec(url);
                if (autodelete) {
                    // With autodelete, the thread waits until the launched process exits and only
                    // then deletes the file.
                    process.waitFor();
                    file.delete();
                }
            } catch (Exception e) {
                // On any failure an autodelete file is removed, the error is logged, and showAlert
                // queues a localized message onto the UI thread.
                if (autodelete && file != null)
                    file.delete();
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error opening file : " + e.getMessage());
                showAlert(ClientSingleton.getInstance().getString("open_file_error"));
            }
        });
    }

    private Optional<Element> getFirstElement(final NodeList nodeList) {
        // Returns a value only when the very first node is an Element. A leading text or comment
        // node gives an empty result even if later nodes are elements, and an empty list also
        // gives empty.
        if (nodeList.getLength() > 0 && nodeList.item(0) instanceof Element) {
            return Optional.of((Element) nodeList.item(0));
        }
        return Optional.empty();
    }

    /**
     * Recursive dump to standard output, one line per node, indented one space per level, printed
     * as name:value. Element nodes have a null DOM value, so they print as "name:null".
     */
    private void showNodeContent(final Node n, final int depth) {
        for (int i = 0; i < depth; i++) {
            System.out.print(" ");
        }
        System.out.println(n.getNodeName() + ":" + n.getNodeValue());
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            showNodeContent(children.item(i), depth + 1);
        }
    }

    public void setMouseCursor(javafx.scene.Node node) {
        // onMouseEntered and onMouseExited each hold a single handler, so these lambdas replace
        // any handler already set through those properties. removeMouseCursor sets both to null,
        // which also drops handlers set there by other code.
        node.setOnMouseExited(event -> {
            javafx.scene.Node n = (javafx.scene.Node) event.getSource();
            n.setCursor(Cursor.DEFAULT);
        });
        node.setOnMouseEntered(event -> {
            javafx.scene.Node n = (javafx.scene.Node) event.getSource();
            n.setCursor(Cursor.HAND);
        });
    }

    public void removeMouseCursor(javafx.scene.Node node) {
        node.setOnMouseExited(null);
        node.setOnMouseEntered(null);
    }

    static private OS os = null;

    /**
     * The result is cached in the static os field after the first recognized match. An os.name
     * that matches none of the substrings leaves the field null, so detection repeats on every
     * call and callers receive null.
     */
    public static OS getOS() {
        if (os == null) {
            String operSys = System.getProperty("os.name").toLowerCase();
            if (operSys.contains("win")) {
                os = OS.WINDOWS;
            } else if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix")) {
                os = OS.LINUX;
            } else if (operSys.contains("mac")) {
                os = OS.MAC;
            } else if (operSys.contains("sunos")) {
                os = OS.SOLARIS;
            }
        }
        return os;
    }

    private final Map<String, Map<String, Object>> linkMessages = new HashMap<>();

    /**
     * Returns the stored map, or creates an empty one and stores it, so repeated calls for the
     * same id share one mutable map and a caller's writes are visible later. setLinkData replaces
     * the whole entry, and removeLinkData drops it.
     */
    public Map<String, Object> getLinkData(String messageId) {
        Map<String, Object> data;
        if (linkMessages.containsKey(messageId)) {
            data = linkMessages.get(messageId);
        } else {
            data = new HashMap<>();
            linkMessages.put(messageId, data);
        }
        return data;
    }

    public void setLinkData(String messageId, Map<String, Object> map) {
        linkMessages.put(messageId, map);
    }

    public void removeLinkData(String messageId) {
        linkMessages.remove(messageId);
    }

    public void changeSize(Pane pane, double width, double height) {
        Duration cycleDuration = Duration.millis(500);

        // Both key frames sit at the same 500 ms time point, so width and height animate together
        // from their current values with ease-in and ease-out.
        Timeline timeline = new Timeline(new KeyFrame(
                cycleDuration,
                new KeyValue(pane.maxWidthProperty(), width, Interpolator.EASE_BOTH)
        ), new KeyFrame(cycleDuration
                , new KeyValue(pane.maxHeightProperty(), height, Interpolator.EASE_BOTH)
        ));
        timeline.play();
        timeline.setOnFinished(event -> {
        });
    }

    public void changeWidth(Control pane, double width) {
        Duration cycleDuration = Duration.millis(300);

        // Max, pref and min width all animate to the same target over 300 ms, so the control ends
        // fixed at exactly that width.
        Timeline timeline = new Timeline(new KeyFrame(
                cycleDuration,
                new KeyValue(pane.maxWidthProperty(), width, Interpolator.EASE_BOTH)
        ), new KeyFrame(cycleDuration
                , new KeyValue(pane.prefWidthProperty(), width, Interpolator.EASE_BOTH)
        ), new KeyFrame(cycleDuration
                , new KeyValue(pane.minWidthProperty(), width, Interpolator.EASE_BOTH)
        ));
        timeline.play();
        timeline.setOnFinished(event -> {
        });
    }

    public void changeHeight(Pane pane, double height) {
        Duration cycleDuration = Duration.millis(500);

        // Only the max height animates. The min height jumps to the target only in the finish
        // handler, so the old min height still applies while the animation runs.
        Timeline timeline = new Timeline(new KeyFrame(
                cycleDuration,
                new KeyValue(pane.maxHeightProperty(), height, Interpolator.EASE_BOTH)
        ));
        timeline.play();
        timeline.setOnFinished(event -> {
            pane.setMinHeight(height);
        });
    }

    public void showAlert(String text) {
        showAlert(text, null, null);
    }

    public void showAlert(String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent) {
        showAlert(text, buttonTitle, mouseEvent, false);
    }

    public void showAlert(String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent, boolean isAutoClose) {
        // Always defers to ClientSingleton.runLater, so callers on pool threads, such as
        // openFile's error path, can raise alerts. callAlert then builds the dialog.
        ClientSingleton.getInstance().runLater(() -> callAlert(text, buttonTitle, mouseEvent, isAutoClose));
    }

    private void callAlert(String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent, boolean isAutoClose) {
        MyAlert myAlert = new MyAlert();
        myAlert.setMessage(text)
                .setAutoClose(isAutoClose);

        // The positive button appears only when a handler is given, and buttonTitle is ignored
        // otherwise. A cancel button with the localized "cancel" label is always added and closes
        // the alert.
        if (mouseEvent != null) {
            myAlert.addPositiveButton(buttonTitle, mouseEvent);
        }
        myAlert.addNegativeButton(ClientSingleton.getInstance().getString("cancel"), event -> myAlert.close())
                .setAlwaysOnTop(true)
                .buildDialogAndShow();
    }

    public Optional<String> showInputAlert(String header, String text, String inputText, String buttonTitle) {
        TextInputDialog tid = new TextInputDialog(inputText);
        tid.setTitle(ClientSingleton.getInstance().getPackageName());
        tid.setHeaderText(header);
        tid.setContentText(text);

        // The default buttons are removed so that only the custom accept and cancel buttons below
        // are shown.
        tid.getDialogPane().getButtonTypes().clear();

        ButtonType accept = new ButtonType(buttonTitle, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(ClientSingleton.getInstance().getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        tid.getDialogPane().getButtonTypes().addAll(accept, cancel);

        // showAndWait blocks the calling thread until the dialog closes, so this must be called on
        // the JavaFX application thread. TextInputDialog's result converter returns the field text
        // only for an OK_DONE button, so cancel or closing the window yields an empty Optional.
        Optional<String> result = tid.showAndWait();
        return result;
    }

    public void saveCallRecordFile(String fileName) {
        // Nothing happens when no connector is present. The record arrives asynchronously, and
        // only transferEnded acts on it.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            clientConnector.getRecord(fileName, new FileTransferListener() {
                @Override
                public void transferStarted(FileInfo fileInfo) {

                }

                @Override
                public void transferProgress(FileInfo fileInfo) {

                }

                @Override
                public void transferEnded(FileInfo fileInfo) {
                    // The AtomicReference lets the UI lambda below read the file assigned inside
                    // the try. If getFile fails, the error is printed, the reference stays null,
                    // and the flow ends silently.
                    AtomicReference<File> file = new AtomicReference<>();
                    try {
                        file.set(clientConnector.getFile(fileInfo));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (file.get() == null)
                        return;

                    Platform.runLater(() -> {
                        String name = file.get().getName();
                        // Everything up to and including the first hyphen is dropped from the
                        // suggested name, so "12345-call.wav" becomes "call.wav". A name without a
                        // hyphen is kept as is.
                        int n = name.indexOf("-");
                        if (n != -1) {
                            name = name.substring(n + 1);
                        }

                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName(name);
                        Stage stage = ClientSingleton.getInstance().getMainViewModel().getParentWindow();
                        // The save dialog blocks the UI thread until the user chooses, and returns
                        // null on cancel, which ends the flow.
                        File selectedFile = fileChooser.showSaveDialog(stage);

                        if (selectedFile != null) {
                            if (selectedFile.exists()) {
                                selectedFile.delete();
                            }
                            // The copy runs on a pool thread with a 4096-byte buffer, writing only
                            // the count that read returned, since the last read is usually
                            // partial. A failure is printed only, with no alert to the user.
                            MyThreadPoolManager.getInstance().execute(() -> {
                                try {
                                    try (FileInputStream fis = new FileInputStream(file.get());
                                         FileOutputStream fos = new FileOutputStream(selectedFile)) {
                                        byte[] b = new byte[4096];
                                        int i = 0;
                                        while ((i = fis.read(b)) != -1) {
                                            fos.write(b, 0, i);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    });
                }
            });
        });
    }

    /**
     * Picker opened by showTransferPane, addParticipantToCall or createChat. A non-null value
     * means one is showing, and closeContactListView is the only place shown here that clears it.
     */
    private ContactsMultiColumnList contactsMultiColumnList;

    public void closeContactListView() {
        if (contactsMultiColumnList != null) {
            contactsMultiColumnList.hide();
            contactsMultiColumnList = null;
        }
    }

    public void transferCallTo(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        // With exactly one working line, an already open picker blocks, the line is held unless it
        // is in state 4, and the picker excludes that line's contacts. With more than one line, a
        // line in state 4 is transferred directly without a picker. Otherwise the contacts of
        // every line in state 4 are excluded, the line is held, and the picker opens with no line.
        // Zero working lines does nothing. The open-picker check applies only in the one-line
        // branch.
        if (AudioCaller.getWorkingLinesCount() == 1) {
            if (contactsMultiColumnList != null)
                return;

            if (lineInfo.getState() != 4) {
                AudioCaller.setHoldLine(lineInfo);
            }

            showTransferPane(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, new ArrayList<>(lineInfo.getContacts()));
        } else if (AudioCaller.getWorkingLinesCount() > 1) {
            if (lineInfo.getState() == 4) {
                AudioCaller.transferCallTo(lineInfo);
            } else {
                List<ContactInfo> list = new ArrayList<>(lineInfo.getContacts());
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    for (LineInfo li : clientConnector.getLines()) {
                        if (li.getState() == 4) {
                            list.addAll(li.getContacts());
                        }
                    }
                });
                if (lineInfo.getState() != 4) {
                    AudioCaller.setHoldLine(lineInfo);
                }
                showTransferPane(null, iCallPanesVisibility, isAddToOpenedPopupList, list);
            }
        }
    }

    private void showTransferPane(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, List<ContactInfo> excludeContacts) {
        AtomicReference<LineInfo> atomicReference = new AtomicReference<>();
        // When a line is given, its contacts replace the exclusion list passed in. Otherwise the
        // reference is filled from AudioCaller.getActiveLine.
        if (lineInfo != null) {
            excludeContacts = new ArrayList<>(lineInfo.getContacts());
            atomicReference.set(lineInfo);
        } else
            atomicReference.set(AudioCaller.getActiveLine());

        contactsMultiColumnList = ContactsMultiColumnList.getInstance(excludeContacts, isAddToOpenedPopupList);
        contactsMultiColumnList.setListTitle("call_transfer_to");
        contactsMultiColumnList.setSingleTouchSelection(true);
        contactsMultiColumnList.setShowSelectLabels(true);
        contactsMultiColumnList.setTransferMode(true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setExtraPane(getExtraPane(false));
        contactsMultiColumnList.setOnCloseEvent(event -> {
            closeContactListView();
        });


        contactsMultiColumnList.setWithButtonSelection(true);

        // Blind transfer: a selected contact takes precedence over a typed number, and a number
        // goes straight to the connector's transferCall. The picker closes only when something was
        // actually sent, so an empty selection with an empty number keeps it open.
        MyLabelButton blindTransfer = contactsMultiColumnList
                .addButton("call_blind_transfer", event -> {
                    boolean isHideDialog = false;
                    List<ContactInfo> list = contactsMultiColumnList.getSelectedIds();
                    if (!list.isEmpty()) {
                        AudioCaller.transferCall(list.get(0));
                        isHideDialog = true;
                    } else {
                        String number = contactsMultiColumnList.getNumber();

                        if (!number.isEmpty()) {
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                clientConnector.transferCall(number);
                            });
                            isHideDialog = true;
                        }
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "call_blind_transfer isHideDialog=" + isHideDialog);
                    if (isHideDialog) {
                        closeContactListView();
                    }
                }, false);
        // Attended transfer starts a new call to the target through AudioCaller.makeCall instead
        // of transferring. As with blind transfer, the picker closes only when a call was placed.
        MyLabelButton attendedTransfer = contactsMultiColumnList
                .addButton("call_attended_transfer", event -> {
                    boolean isHideDialog = false;
                    List<ContactInfo> list = contactsMultiColumnList.getSelectedIds();
                    if (!list.isEmpty()) {
                        ContactInfo contactInfo = list.get(0);
                        AudioCaller.makeCall(contactInfo);
                        isHideDialog = true;
                    } else {
                        if (!contactsMultiColumnList.getNumber().isEmpty()) {
                            String number = contactsMultiColumnList.getNumber();

                            if (!number.isEmpty()) {
                                AudioCaller.makeCall(number, false);
                                isHideDialog = true;
                            }
                        }
                    }
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "call_attended_transfer isHideDialog=" + isHideDialog);
                    if (isHideDialog) {
                        closeContactListView();
                    }
                }, false);

        contactsMultiColumnList.build();

        if (iCallPanesVisibility != null) {
            iCallPanesVisibility.setCallPanesVisible();
            contactsMultiColumnList.setICallPanesVisibility(iCallPanesVisibility);
        }

        // The listener reacts only to edges. Text going from empty to non-empty enables both
        // buttons. Text going back to empty disables them only if no contact is selected, so a
        // selection keeps them usable.
        contactsMultiColumnList.setTextFieldPropertyListener((observableValue, oldValue, newValue) -> {
            if (oldValue.isEmpty() && !newValue.isEmpty()) {
                blindTransfer.setEnabled(true);
                attendedTransfer.setEnabled(true);
            } else if (!oldValue.isEmpty() && newValue.isEmpty() && contactsMultiColumnList.getSelectedIds().isEmpty()) {
                blindTransfer.setEnabled(false);
                attendedTransfer.setEnabled(false);
            }
        });

        contactsMultiColumnList.show();
    }

    public void addParticipantToCall(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        addParticipantToCall(null, lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    public void addParticipantToCall(Stage stage, LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        // Only one picker at a time: a second request while one is open is ignored.
        if (contactsMultiColumnList != null)
            return;

        contactsMultiColumnList = ContactsMultiColumnList.getInstance(new ArrayList(lineInfo.getContacts()), isAddToOpenedPopupList);
        contactsMultiColumnList.setListTitle("call_add_participant");
        contactsMultiColumnList.setSingleTouchSelection(true);
        contactsMultiColumnList.setShowSelectLabels(true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setExtraPane(getExtraPane(false));
        contactsMultiColumnList.setAlwaysOnTop(isAlwaysOnTop);
        // Choosing a contact places the call at once if the line is in state 4. Otherwise the line
        // is held first and the call is placed 200 ms later through TimerExecutor. The picker
        // closes in both cases.
        contactsMultiColumnList.setIContactSelected((contactInfo, isSelected) -> {
            if(lineInfo.getState() != 4) {
                AudioCaller.setHoldLine(lineInfo);
                TimerExecutor.getInstance().setMyAction(() -> AudioCaller.makeCall(contactInfo)).startWithDelay(200);
            } else {
                AudioCaller.makeCall(contactInfo);
            }
            this.closeContactListView();
        });
        // Closing without a choice makes the line active again, but only when it is in state 4.
        contactsMultiColumnList.setOnCloseEvent(event -> {
            if(lineInfo.getState() == 4) {
                AudioCaller.setActiveLine(lineInfo);
            }
            this.closeContactListView();
        });

        MyLabelButton myLabelButton = contactsMultiColumnList
                .addButton("action_make_call", event -> {
                    String number = contactsMultiColumnList.getNumber();
                    if (!number.isEmpty()) {
                        AudioCaller.makeCall(number, true);
                        closeContactListView();
                    }
                }, false);

        // Make-call starts disabled and then follows the search text edges. Unlike the transfer
        // picker, the selection is not checked when the text is cleared.
        myLabelButton.setEnabled(false);
        if (iCallPanesVisibility != null) {
            iCallPanesVisibility.setCallPanesVisible();
            contactsMultiColumnList.setICallPanesVisibility(iCallPanesVisibility);
        }
        contactsMultiColumnList.build();
        contactsMultiColumnList.setTextFieldPropertyListener((observableValue, oldValue, newValue) -> {
            if (oldValue.isEmpty() && !newValue.isEmpty()) {
                myLabelButton.setEnabled(true);
            } else if (!oldValue.isEmpty() && newValue.isEmpty()) {
                myLabelButton.setEnabled(false);
            }
        });
        contactsMultiColumnList.show(stage);
    }

    public void addParticipantToSession(SessionInfo sessionInfo) {
        // This local variable hides the field, so this picker never sets the open-picker marker
        // and can appear alongside another picker. The session's current parties are excluded from
        // the list.
        ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(sessionInfo.getParties(), true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setListTitle("action_add_participant");
        contactsMultiColumnList
                .addButton("group_add", event -> {
                    contactsMultiColumnList.hide();
                    ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("action_adding_participant"));
                    // The picker hides and a loading pane appears first. The selection is read at
                    // click time and passed to updateSessionMembers on a pool thread.
                    MyThreadPoolManager.getInstance().execute(() -> updateSessionMembers(sessionInfo, contactsMultiColumnList.getSelectedIds()));
                }, false);
        contactsMultiColumnList.build()
                .show();
    }

    public void shareMessage(MessageInfo messageInfo) {
        if (messageInfo == null)
            return;

        AtomicReference<ContactInfo> atomicReference = new AtomicReference<>();
        // The sender is looked up by user id and, if found, excluded from the picker. An unknown
        // sender leaves the exclusion list empty.
        ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(atomicReference::set);

        List<ContactInfo> list = new ArrayList<>();
        if (atomicReference.get() != null) {
            list.add(atomicReference.get());
        }

        // Local picker that hides the field, so it does not block or get closed by the
        // call-transfer flows.
        ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(list, true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);

        contactsMultiColumnList.setWithButtonSelection(true);
        contactsMultiColumnList
                .addButton("message_menu_share", event -> {
                    sendSharedMessage(messageInfo, contactsMultiColumnList.getSelectedIds());
                });
        contactsMultiColumnList.build()
                .show();
    }

    public void shareContact(ContactInfo contactInfo) {
        if (contactInfo == null)
            return;

        AtomicReference<ContactInfo> atomicReference = new AtomicReference<>(contactInfo);

        // The contact being shared is excluded from the recipients offered.
        List<ContactInfo> list = new ArrayList<>();
        if (atomicReference.get() != null) {
            list.add(atomicReference.get());
        }

        ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(list, true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList
                .addButton("message_menu_share", event -> {
                    ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        List<ContactInfo> contacts = contactsMultiColumnList.getSelectedIds();

                        for (ContactInfo contact : contacts) {
                            SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contact, true);
                            try {
                                // Sent once per selected contact, each into its own session from
                                // getSessionInfo, else from the connector. One failure is printed
                                // and the rest are still sent.
                                if (sessionInfo == null)
                                    sessionInfo = clientConnector.getSession(contact);
                                clientConnector.sendContact(contactInfo, sessionInfo, 0);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                });
        contactsMultiColumnList.build()
                .show();
    }

    /**
     * The selection is treated as the wanted party list. Selected contacts that are not parties
     * are added, and parties that are not selected are removed, except the first party, matched by
     * user id, which is never removed. With parties A, B, C and selection B, D, the method adds D
     * and removes C, and A stays. An empty selection changes nothing. The loading pane is removed
     * here only when an update throws.
     */
    private void updateSessionMembers(SessionInfo sessionInfo, List<ContactInfo> checked) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "updateSessionMembers checked=" + checked);
        if (checked.isEmpty())
            return;

        List<ContactInfo> add = checked.stream()
                .filter(contactInfo -> !sessionInfo.getParties().contains(contactInfo))
                .collect(Collectors.toList());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "add members=" + add);
        if (!add.isEmpty()) {

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // 1 - add members
                    clientConnector.updateSession(sessionInfo, 1, new HashSet<>(add), sessionInfo.hasAvatar());
                } catch (Exception exception) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    exception.printStackTrace();
                }
            });
        }

        // Holds the first party so the filter lambda below can read it. With no parties it stays
        // null, and every party not selected is removed.
        AtomicReference<ContactInfo> firstContact = new AtomicReference<>();

        if (!sessionInfo.getParties().isEmpty()) {
            firstContact.set(sessionInfo.getParties().get(0));
        }

        List<ContactInfo> remove = sessionInfo.getParties().stream()
                .filter(contactInfo -> {
                    if (firstContact.get() != null) {
                        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(firstContact.get()))) {
                            return false;
                        }
                    }
                    return !checked.contains(contactInfo);
                })
                .collect(Collectors.toList());

        ClientSingleton.toLog(this.getClass().getSimpleName(), "remove members=" + remove);
        if (!remove.isEmpty()) {

            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // 2 - remove members
                    clientConnector.updateSession(sessionInfo, 2, new HashSet<>(remove), sessionInfo.hasAvatar());
                } catch (Exception exception) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * This assigns the shared picker without checking the open-picker marker. SMS trunks and chat
     * permissions are read from the connector. Without a connector, hasSMSTrunk stays false and
     * setWithoutUsers is not called.
     */
    public void createChat() {
        AtomicBoolean hasSMSTrunk = new AtomicBoolean();

        contactsMultiColumnList = ContactsMultiColumnList.getInstance(new ArrayList(), true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            hasSMSTrunk.set(!clientConnector.getSIPTrunksForSMS().isEmpty());
            contactsMultiColumnList.setWithoutUsers(!clientConnector.canChat() || !clientConnector.canSeeUsers());
        });

        contactsMultiColumnList.setShowSelectLabels(hasSMSTrunk.get());
        // The presence of SMS trunks switches the item count from 12 to 11, turns on select labels
        // and adds the new-contact pane below.
        contactsMultiColumnList.setItemOnList(!hasSMSTrunk.get() ? 12 : 11);
        contactsMultiColumnList.setListTitle("chat_create");
        contactsMultiColumnList.setSingleTouchSelection(true);
        contactsMultiColumnList.setColumnCount(1);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithMouseSelection(true);
        contactsMultiColumnList.setSelectWithArrow(true);
        contactsMultiColumnList.setWithSearchImage(true);

        if (hasSMSTrunk.get()) {
            contactsMultiColumnList.setExtraPane(getExtraPane(true));
        }

        // A chosen contact records SESSION_CREATED as the last action and sends OPEN_SESSION with
        // the contact under the "contactInfo" key. This happens only while a connector is present,
        // so without one the picker stays open.
        contactsMultiColumnList.setIContactSelected((contactInfo, isSelected) -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);

                Map<String, Object> data = new HashMap<>();
                data.put("contactInfo", contactInfo);

                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                closeContactListView();
            });
        });
        contactsMultiColumnList.setOnCloseEvent(event -> closeContactListView());
        contactsMultiColumnList.build()
                .show();
    }

    /**
     * Builds a fixed 50 px pane with a localized "new_contact" heading and a second label with id
     * "text", whose text is later read as a number. Only the chevron variant makes that label
     * clickable and adds hover theming.
     */
    private Pane getExtraPane(boolean withChevronImage) {
        VBox extraPane = new VBox();
        extraPane.setAlignment(Pos.CENTER);

        MyLabel labelBox = new MyLabel();
        VBox.setVgrow(labelBox, Priority.ALWAYS);
        labelBox.setText(ClientSingleton.getInstance().getString("new_contact"));
        labelBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        labelBox.setLabelFontSize(14);
        labelBox.setLabelFontFamily("Arial");
        labelBox.setTextAlignment(Pos.CENTER_LEFT);
        labelBox.prefWidthProperty().bind(extraPane.widthProperty());
        labelBox.setLabelMarginLeft(10);
        extraPane.getChildren().add(labelBox);

        MyLabel nameBox = new MyLabel();
        VBox.setVgrow(nameBox, Priority.ALWAYS);
        nameBox.setId("text");
        nameBox.setLabelMarginLeft(10);
        nameBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        nameBox.setLabelFontSize(14);
        nameBox.setLabelFontFamily("Arial");
        nameBox.setTextAlignment(Pos.BOTTOM_LEFT);
        nameBox.setAlignment(Pos.CENTER);
        nameBox.setMinHeight(30);
        nameBox.prefWidthProperty().bind(extraPane.widthProperty());
        if (withChevronImage) {
            ImageButton imageButton = new ImageButton();
            imageButton.setBackgroundColor("transparent");
            imageButton.setSize(20, 20);
            imageButton.setImagePath("other/dark_chevron_right.png");
            HBox.setMargin(imageButton, new Insets(0, 3, 0, 0));
            nameBox.getChildren().add(imageButton);

            // A click closes the picker and reads the label text as a number, and empty or null
            // text does nothing. An existing session for the number wins. Otherwise a contact
            // found by number or name is used. If neither exists, a new contact with a "Phone"
            // custom detail is created. The result is sent as OPEN_SESSION under "sessionInfo" or
            // "contactInfo".
            nameBox.addMouseEventHandler(event -> {
                if (contactsMultiColumnList != null) {
                    closeContactListView();
                }
                String number = nameBox.getText();

                if (number == null || number.isEmpty())
                    return;
                Optional<SessionInfo> oSessionInfo = ClientSingleton.getInstance().getSessionInfoByNumber(number);
                Optional<ContactInfo> oContactInfo = Optional.empty();

                ClientSingleton.toLog(this.getClass().getSimpleName(), "oSessionInfo 1 = " + oSessionInfo);

                if (oSessionInfo.isEmpty()) {
                    oContactInfo = ClientSingleton.getInstance().getContactInfoByNumberOrByName(number);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "oContactInfo 2 = " + oContactInfo);
                }
                Map<String, Object> data = new HashMap<>();

                if (oSessionInfo.isEmpty() && oContactInfo.isEmpty()) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "Create new contact with number = " + number);
                    ContactInfo contactInfo = ContactInfo.createContact(null);
                    contactInfo.addCustomDetail("Phone", number);
                    data.put("contactInfo", contactInfo);
                } else if (oSessionInfo.isPresent()) {
                    data.put("sessionInfo", oSessionInfo.get());
                } else {
                    data.put("contactInfo", oContactInfo.get());
                }
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
            });

            // These handlers replace any cursor handlers on the label and also switch the theme's
            // hover styling on and off.
            nameBox.setOnMouseEntered(event -> {
                Theme.getInstance().applyTabCellTo(nameBox, true, false);
                javafx.scene.Node node = (javafx.scene.Node) event.getSource();
                node.setCursor(Cursor.HAND);
            });
            nameBox.setOnMouseExited(event -> {
                Theme.getInstance().applyTabCellTo(nameBox, false, false);
                javafx.scene.Node node = (javafx.scene.Node) event.getSource();
                node.setCursor(Cursor.DEFAULT);
            });
        }
        extraPane.getChildren().add(nameBox);
        extraPane.setAlignment(Pos.CENTER_LEFT);
        extraPane.setMaxHeight(50);
        extraPane.setMinHeight(50);
        return extraPane;
    }

    private void sendSharedMessage(MessageInfo messageInfo, List<ContactInfo> list) {
        // Optional.get throws NoSuchElementException when no connector is present, before any
        // contact is processed.
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();

        for (ContactInfo contactInfo : list) {
            SessionInfo session = null;
            try {
                // An existing session is looked up by user id. A lookup failure is printed, and
                // the session is then created below as if none existed.
                session = ClientSingleton.getInstance().getExistSessionInfoByUserId(ClientSingleton.getInstance().getUserID(contactInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (session == null || session.getSessionId() == null) {
                try {
                    // The new session is named by the contact's toString. A creation failure is
                    // rethrown unchecked, which stops the loop for all remaining contacts.
                    session = clientConnector.createSession(List.of(contactInfo), contactInfo.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (messageInfo instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) messageInfo;

                File file = null;
                try {
                    file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A file already on disk is sent straight away. Otherwise the file is downloaded
                // first and sent from the transfer listener.
                if (file != null && file.exists()) {
                    try {
                        clientConnector.sendFile(file, session, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Effectively final copy of the session, so the listener below can capture it.
                    SessionInfo sessionInfo = session;
                    fileInfo.addTransfrerListener(new FileTransferListener() {
                        @Override
                        public void transferStarted(FileInfo fileInfo) {
                        }

                        @Override
                        public void transferProgress(FileInfo fileInfo) {
                        }

                        @Override
                        public void transferEnded(FileInfo fileInfo) {
                            // The listener removes itself first, so it sends at most once even if
                            // the transfer ends again.
                            fileInfo.removeTransfrerListener(this);
                            File file = null;
                            try {
                                file = clientConnector.getFile(fileInfo);
                                clientConnector.sendFile(file, sessionInfo, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The listener is registered before loadFile starts the transfer, so the end
                    // of a fast download is not missed.
                    clientConnector.loadFile(fileInfo);
                }
            } else {
                String text = messageInfo.getContent();
                clientConnector.sendMessage(text, session);
            }
        }
    }

    /**
     * Reads "url", "title" and "open_url" from the map. The icon is empty when open_url is
     * non-empty and the phone icon otherwise, and a title starting with a service prefix overrides
     * either choice. The link text shows open_url when non-empty, otherwise the localized
     * "profile_open". The copy link always copies url, not open_url.
     */
    public Pane addServiceLocation(Map<String, String> map, int rightPadding) {
        String url = map.get("url");
        String title = map.get("title");
        AtomicReference<String> png = new AtomicReference<>(map.containsKey("open_url") && !map.get("open_url").isEmpty() ? "" : "tab/res_tabs_on/tab_contacts_tel_on.png");
        services.forEach(s -> {
            if (title != null && title.toLowerCase().startsWith(s)) {
                png.set("crm/" + s + ".png");
            }
        });

        VBox vBox = new VBox();
        VBox.setMargin(vBox, new Insets(3, rightPadding, 8, 0));

        HBox titleBox = new HBox();
        VBox.setMargin(titleBox, new Insets(3, 5, 0, 0));
        titleBox.prefWidthProperty().bind(vBox.widthProperty());
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setMaxWidth(40);
        titleBox.setMinHeight(40);
        titleBox.prefHeight(40);

        HBox ivBox = new HBox();
        HBox.setHgrow(ivBox, Priority.ALWAYS);
        ivBox.setAlignment(Pos.CENTER);
        ivBox.setMinWidth(40);

        ImageView ivAvatarService = new ImageView();
        ivAvatarService.setPreserveRatio(true);
        ivAvatarService.setPickOnBounds(true);
        // With an empty path no image is added, and ivBox remains an empty 40 px wide slot, so the
        // title text keeps its position.
        if (!png.get().isEmpty()) {
            ClientSingleton.getInstance().setImageToImageView(ivAvatarService, png.get());
            ivBox.getChildren().add(ivAvatarService);
        }

        Text value = new Text(title);
        try {
            ClientSingleton.getInstance().setStyledTextFont(value, false, ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL), 9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleBox.getChildren().addAll(ivBox, value);

        HBox urlBox = new HBox();
        VBox.setMargin(urlBox, new Insets(0, 5, 3, 40));
        urlBox.prefWidthProperty().bind(vBox.widthProperty());

        HBox linkBox = new HBox();
        linkBox.setMinHeight(40);
        linkBox.prefHeight(40);
        HBox.setHgrow(linkBox, Priority.ALWAYS);
        linkBox.setAlignment(Pos.CENTER_LEFT);

        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(40);
        hbAvatarBox.prefHeight(40);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);

        ImageView ivAvatar = new ImageView();
        HBox.setMargin(ivAvatar, new Insets(0, 5, 0, 0));
        ivAvatar.setPreserveRatio(true);
        ivAvatar.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "crm/openurl.png");

        Text location = new Text(map.containsKey("open_url") && !map.get("open_url").isEmpty() ? map.get("open_url") : ClientSingleton.getInstance().getString("profile_open"));
        try {
            ClientSingleton.getInstance().setStyledTextFont(location, false, WhiteLabels.getCustomBlueColor(), 9, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(location);
        // The branch tests only whether the key exists. An empty open_url still opens url in the
        // browser, even though the icon and text above treated it as absent. Without the key, url
        // opens in ServicesContactsController with the map's title.
        location.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (map.containsKey("open_url")) {
                ClientSingleton.getInstance().openWebBrowser(url);
            } else {
                ServicesContactsController.getInstance().setLocation(url).setTitle(map.get("title")).buildAndShow();
            }
        });
        VBox.setMargin(location, new Insets(0, 5, 0, 0));
        linkBox.getChildren().addAll(ivAvatar, location);

        HBox copyLinkBox = new HBox();
        HBox.setHgrow(copyLinkBox, Priority.ALWAYS);
        copyLinkBox.setAlignment(Pos.CENTER_LEFT);

        HBox hbAvatarBoxCopy = new HBox();
        hbAvatarBoxCopy.setMinHeight(40);
        hbAvatarBoxCopy.prefHeight(40);
        hbAvatarBoxCopy.setFillHeight(true);
        hbAvatarBoxCopy.setAlignment(Pos.CENTER);

        ImageView ivAvatarCopy = new ImageView();
        HBox.setMargin(ivAvatarCopy, new Insets(0, 5, 0, 0));
        ivAvatarCopy.setPreserveRatio(true);
        ivAvatarCopy.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(ivAvatarCopy, "crm/copylink.png");

        Text copyLocation = new Text(ClientSingleton.getInstance().getString("profile_copy_link"));
        try {
            ClientSingleton.getInstance().setStyledTextFont(copyLocation, false, WhiteLabels.getCustomBlueColor(), 9, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(copyLocation);
        copyLocation.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(url);
            clipboard.setContent(content);
        });
        VBox.setMargin(copyLocation, new Insets(0, 5, 0, 0));
        copyLinkBox.getChildren().addAll(ivAvatarCopy, copyLocation);

        urlBox.getChildren().addAll(linkBox, copyLinkBox);
        vBox.getChildren().addAll(titleBox, urlBox);
        return vBox;
    }

    public void toClipBoard(MessageInfo messageInfo, boolean isLink) {
        String name = "";
        String text = messageInfo.getContent();

        // In link mode, the first extracted string that isLink accepts is copied alone. If none
        // qualifies, the clipboard is left unchanged.
        if (isLink) {
            List<String> list = MyUtils.bindLink(messageInfo.getContent());
            for (String url : list) {
                if (MessageInfoCellLabels.isLink(url)) {
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(url);
                    clipboard.setContent(content);
                    return;
                }
            }
            return;
        }

        // The prefix is "[<my_message text>] : " for the current user's own messages. Otherwise
        // the sender is found by user id and then by number, and an unknown sender gets no prefix.
        // Optional.get throws when no connector is present.
        if (ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(messageInfo.getSenderId())) {
            name = "[" + ClientSingleton.getInstance().getString("my_message") + "] : ";
        } else {
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId());
            if (!optionalContactInfo.isPresent()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                name = "[" + optionalContactInfo.get() + "] : ";
            }
        }

        // message content is JSON
        if (messageInfo.getType() == 20) {
            if (text.contains("text\":\"")) {
                text = JsonMessageParser.getJsonText(text);
            } else if (text.contains("content\":\"")) {
                text = JsonMessageParser.getJsonContent(text);
            }
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Only the non-link path reaches here, so the text is always wrapped in quotes, for
        // example [Contact] : "hello".
        content.putString(name + (!isLink ? "\"" : "") + text + (!isLink ? "\"" : ""));
        clipboard.setContent(content);
    }

    /**
     * Thumbnail names carry the original extension before a final ".jpg".
     */
    private static final String[] THUMBNAILS_IMAGE_SUFFIXES = new String[]{"png.jpg", "gif.jpg", "jpg.jpg", "jpeg.jpg", "bmp.jpg", "ico.jpg", "cur.jpg", "xbm.jpg"};

    /**
     * Case-sensitive suffix match: "photo.png.jpg" and "a.jpeg.jpg" return true, while "photo.jpg"
     * and "photo.PNG.jpg" return false.
     */
    public boolean isThumbnailImage(String fileName) {
        for (String thumbnailsImageSuffix : THUMBNAILS_IMAGE_SUFFIXES) {
            if (fileName.endsWith("." + thumbnailsImageSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Icon file names that isHasFileIcon matches as whole strings.
     */
    String[] extend = {
            "3ds.png",
            "3gp.png",
            "7z.png",
            "aac.png",
            "abc.png",
            "ai.png",
            "aif.png",
            "apk.png",
            "avi.png",
            "bat.png",
            "bmp.png",
            "c.png",
            "c4d.png",
            "c4d@2x.png",
            "cda.png",
            "cdr.png",
            "cgi.png",
            "class.png",
            "cpp.png",
            "css.png",
            "csv.png",
            "db.png",
            "dbf.png",
            "dmg.png",
            "doc.png",
            "docx.png",
            "dxf.png",
            "dxv.png",
            "eps.png",
            "exe.png",
            "fbx.png",
            "flac.png",
            "flv.png",
            "gif.png",
            "h.png",
            "hip.png",
            "html.png",
            "ico.png",
            "img.png",
            "ipa.png",
            "iso.png",
            "jar.png",
            "java.png",
            "jpg.png",
            "js.png",
            "json.png",
            "log.png",
            "m.png",
            "m4v.png",
            "m4v@2x.png",
            "a.png",
            "max.png",
            "mb.png",
            "mdb.png",
            "mdx.png",
            "midi.png",
            "mkv.png",
            "mov.png",
            "mp3.png",
            "mp4.png",
            "mpa.png",
            "mpg.png",
            "msi.png",
            "nrg.png",
            "obj.png",
            "odt.png",
            "ogg.png",
            "otf.png",
            "pages.png",
            "pdf.png",
            "php.png",
            ".png",
            "psd.png",
            "py.png",
            "rar.png",
            "raw.png",
            "rb.png",
            "rpm.png",
            "rtf.png",
            "sh.png",
            "sketch.png",
            "sql.png",
            "svg.png",
            "swf.png",
            "swift.png",
            "tar.png",
            "tga.png",
            "tiff.png",
            "ttf.png",
            "txt.png",
            "unknown.png",
            "vcd.png",
            "wav.png",
            "wma.png",
            "wmv.png",
            "xls.png",
            "xlsx.png",
            "xml.png",
            "zip.png"
    };

    public boolean isHasFileIcon(String suffix) {
        // Exact, case-sensitive whole-string match against the extend list: "pdf.png" is true,
        // while "PDF.png" and "pdf" are false. The array is wrapped and scanned linearly on every
        // call.
        return Arrays.asList(extend).contains(suffix);
    }

    public void setSmoothScrolling(VirtualFlow<?, ?> flow, Var<Double> scrollDirection) {
        // Each frictions entry damps one level of a 17-level derivative chain. pushes has one
        // entry, so a wheel event only changes the first level.
        double[] frictions = new double[]{0.99, 0.7, 0.5, 0.2, 0.1, 0.099, 0.08, 0.08, 0.07, 0.07, 0.06, 0.06, 0.05, 0.009, 0.005, 0.003, 0.001};
        double[] pushes = new double[]{1.0};

        // keep track of the current derivatives - the derivatives of the ith derivative are
        // stored as the value of i-1
        double[] derivatives = new double[frictions.length];

        Timeline timeline = new Timeline();
        // Starting a drag stops any scroll still coasting.
        EventHandler<MouseEvent> dragHandler = event -> timeline.stop();

        EventHandler<ScrollEvent> scrollHandler = event -> {
            if (event.getEventType() == ScrollEvent.SCROLL) {
                // Wheel up (positive deltaY) adds -1 to the first level and wheel down adds +1,
                // and the timeline starts if stopped. The event is consumed, so the flow's own
                // scroll handling does not also move it. Other scroll types such as SCROLL_STARTED
                // pass through unconsumed.
                int direction = event.getDeltaY() > 0 ? -1 : 1;
                for (int i = 0; i < pushes.length; i++) {
                    derivatives[i] += direction * pushes[i];
                }
                if (timeline.getStatus() == Animation.Status.STOPPED) {
                    timeline.play();
                }
                event.consume();
            }
        };

        // The drag filter goes on the current parent and follows later re-parenting through the
        // listener, so drags that start on the parent also stop coasting.
        if (flow.getParent() != null) {
            flow.getParent().addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
        }
        flow.parentProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                oldValue.removeEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
            }
            if (newValue != null) {
                newValue.addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
            }
        });

        flow.addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
        flow.addEventFilter(ScrollEvent.ANY, scrollHandler);


        // Each frame first damps every level by its friction and then adds each level into the
        // next, so the last level accumulates all levels before it and acts as the step. After one
        // wheel-down push, the first frame makes the first level 0.99 and each sum carries it
        // forward, giving a step of 0.99 added to scrollDirection. Later frames spread and decay
        // the value until the step falls below 0.001 and the timeline stops.
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(3), event -> {
                    for (int i = 0; i < derivatives.length; i++) {
                        derivatives[i] *= frictions[i];
                    }
                    for (int i = 1; i < derivatives.length; i++) {
                        derivatives[i] += derivatives[i - 1];
                    }
                    double dy = derivatives[derivatives.length - 1];
                    scrollDirection.setValue(scrollDirection.getValue() + dy);
                    if (Math.abs(dy) < 0.001) {
                        timeline.stop();
                    }
                })
        );
        // The timeline repeats indefinitely; only the threshold test or a drag stops it.
        timeline.setCycleCount(Timeline.INDEFINITE);
    }

    public void initImageAndTitle(Stage stage) {
        String path = "taskbar/logo.png";
        // The icon goes to the front of the stage's icon list. A missing image leaves the icons
        // untouched, and the title is still set.
        ClientSingleton.getInstance().getImageFromResources(path).ifPresent(image -> stage.getIcons().add(0, image));
        stage.setTitle(ClientSingleton.getInstance().getPackageName());
    }

    public static VBox getLoadingAnchorPane(String text) {
        final int PANE_WIDTH = 300;
        final int MAX_HEIGHT = 200;

        VBox vBox = new VBox();
        Theme.getInstance().applyTo(Constants.POPUP_WINDOWS_BACKGROUND, vBox);

        // Fixed 310 px width (300 plus 10) and a fixed 200 px height. The header takes 40 px, and
        // the message area below grows into the remainder, capped at 40 px tall.
        vBox.setMaxWidth(PANE_WIDTH + 10);
        vBox.setPrefWidth(PANE_WIDTH + 10);
        vBox.setMaxHeight(MAX_HEIGHT);
        vBox.setMinHeight(MAX_HEIGHT);
        Pane header = getHeader();
        header.setPadding(new Insets(10,0,0,0));
        header.prefWidthProperty().bind(vBox.widthProperty());
        vBox.getChildren().add(header);

        HBox textPane = new HBox();
        textPane.setAlignment(Pos.CENTER);
        textPane.setPadding(new Insets(10,10,10,10));
        VBox.setMargin(textPane, new Insets(0,0,10,0));
        textPane.prefWidthProperty().bind(vBox.widthProperty());
        VBox.setVgrow(textPane, Priority.ALWAYS);
        vBox.getChildren().add(textPane);

        MyTextArea myTextArea = new MyTextArea(text, textPane, false);
        myTextArea.setAlertBackground();
        myTextArea.prefWidthProperty().bind(textPane.widthProperty());
        myTextArea.setStyle("-fx-background-color:red;");
        myTextArea.setMaxHeight(40);
        textPane.getChildren().add(myTextArea);

        // A layout pass runs before the pane is returned, so children have sizes for the caller.
        vBox.layout();
        return vBox;
    }

    /**
     * 40 px header row with the emblem image and the application name, both indented 10 px from
     * the left.
     */
    private static HBox getHeader() {
        final int HEADER_HEIGHT = 40;

        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);

        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);

        hBox.setAlignment(Pos.CENTER_LEFT);
        HBox hbAvatarBox = new HBox();

        hbAvatarBox.setMinHeight(HEADER_HEIGHT);
        hbAvatarBox.prefHeight(HEADER_HEIGHT);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);

        ImageView ivAvatar = new ImageView();
        ivAvatar.setPreserveRatio(true);
        ivAvatar.setPickOnBounds(true);

        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
        hbAvatarBox.getChildren().add(ivAvatar);
        HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
        hBox.getChildren().add(hbAvatarBox);
        Label lbContactTitle = new Label(ClientSingleton.getInstance().getPackageName());
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, lbContactTitle);
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);
        return hBox;
    }

    public void addTextAreaToReply(Pane pane, MessageInfo messageInfo) {
        String text = MessageInfoCellLabels.setContentLabel(messageInfo);
        addTextAreaToPane(pane, text, true, new IInnerMessageTextArea() {
            @Override
            public void resizeParent(int height, int linesCount) {
                // The height is 20 px per line, capped at 100: 3 lines give 60 px and 7 or more
                // give 100 px. The other callbacks are empty because the reply preview is
                // read-only.
                pane.setPrefHeight(Math.min(100, 20*linesCount));
                pane.setMinHeight(Math.min(100, 20*linesCount));
                pane.setMaxHeight(Math.min(100, 20*linesCount));
            }

            @Override
            public void sendMessage(String message) {

            }

            @Override
            public void clearEditedMessage() {

            }

            @Override
            public void clearMessagePane(int height) {

            }
        });
    }

    public VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text, IInnerMessageTextArea iInnerMessageTextArea) {
        return addTextAreaToPane(pane, text, false, iInnerMessageTextArea);
    }

    private VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text, boolean isWithBigPaddings, IInnerMessageTextArea iInnerMessageTextArea) {
        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = createReplyTextArea(pane, text, iInnerMessageTextArea);
        // The scroll pane's preferred size follows the host pane. The big-padding variant caps
        // both at 100 px, and its VBox margin takes effect only when the pane sits in a VBox.
        virtualizedScrollPane.prefWidthProperty().bind(pane.widthProperty());
        virtualizedScrollPane.prefHeightProperty().bind(pane.heightProperty());
        pane.getChildren().add(virtualizedScrollPane);
        if (isWithBigPaddings) {
            virtualizedScrollPane.setMaxHeight(100);
            pane.setMaxHeight(100);
            VBox.setMargin(pane, new Insets(0, 10, 10, 16));
        }
        return virtualizedScrollPane;
    }

    private VirtualizedScrollPane<MyStyledTextArea> createReplyTextArea(Pane pane, String text, IInnerMessageTextArea iInnerMessageTextArea) {
        // A read-only styled area filled with the given text in the reply text colour at size 10.
        // Any stylesheets on the wrapping scroll pane are cleared before it is returned.
        MyStyledTextArea myStyledTextArea = new MyStyledTextArea(iInnerMessageTextArea, null, ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL), 10);
        myStyledTextArea.setContentToStyledTextArea(text);
        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
        myStyledTextArea.setEditable(false);
        virtualizedScrollPane.getStylesheets().clear();
        return virtualizedScrollPane;
    }
}
