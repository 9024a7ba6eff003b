/*
 * Builds an artificial MessageInfo that acts as a day separator, either from a day string or from
 * an epoch-millisecond time. It keeps both the text and the time, so the separator's id, content
 * and time all describe the same day.
 */
package net.calrora.client.views.chat.cell;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;

import smile.cti.client.MessageInfo;

/**
 * Day separator row of the chat list. Its content is the day in ClientUtil.dayMessageFormat
 * (shown by DateViewHolder), its time is that day's local midnight or the time given.
 */
public class MessageInfoDate extends MessageInfo {
    private final String date;
    private final long time;

    /**
     * @param date the day in yyyy.MM.dd format; any other text gives time 0
     */
    public MessageInfoDate(String date) {
        this.date = date;
        this.time = parseTime(date);
    }

    /**
     * Parses the text with ClientUtil.dayMessageFormat and takes the start of that day in the
     * system zone. For example, in a zone at UTC+2 the result is the epoch millis of 22:00 UTC on
     * the previous day.
     */
    private static long parseTime(String date) {
        try {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern(ClientUtil.dayMessageFormat))
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // Only parse failures are caught, so the constructor does not throw for text in the
            // wrong format.
            return 0;
        }
    }

    /**
     * In this form the text comes from the connector's date formatting, so the id depends on that
     * formatting.
     */
    public MessageInfoDate(long time) {
        this.time = time;
        this.date = ClientSingleton.getInstance().getDateWMonthString(time);
    }

    @Override
    public String getId() {
        // The prefix keeps separator ids apart from message ids. Two separators with the same day
        // text get the same id.
        return "date:" + date;
    }

    @Override
    public String getContent() {
        return date;
    }

    @Override
    public long getTime() {
        return time;
    }
}
