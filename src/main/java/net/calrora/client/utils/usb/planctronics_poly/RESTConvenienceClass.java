/*
 * Sends blocking HTTP GET requests with five-second connect and read timeouts. Every failure
 * becomes an empty string, so callers can parse the result without catching exceptions. eCallState
 * turns the numeric call state codes from the service's replies into readable names and never
 * returns null.
 */
package net.calrora.client.utils.usb.planctronics_poly;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;

/**
 * Plain HTTP GET calls to the local headset service, and the names of its call state codes.
 */
public class RESTConvenienceClass
{
    private static final String TAG = "RESTConvenienceClass";
    private static final int TIMEOUT = 5_000;

    /**
     * Call state code, as the service sends it in "Action", to its name. An unknown code gives
     * "CALL_STATE_UNKNOWN", never null.
     */
    public static final Map<String, String> eCallState = new HashMap<String, String>()
    {
        {
            put("0", "CALL_STATE_UNKNOWN");
            put("1", "CALL_STATE_ACCEPT_CALL");
            put("2", "CALL_STATE_TERMINATE_CALL");
            put("3", "CALL_STATE_HOLD_CALL");
            put("4", "CALL_STATE_RESUME_CALL");
            put("5", "CALL_STATE_FLASH");
            put("6", "CALL_STATE_CALL_IN_PROGRESS");
            put("7", "CALL_STATE_CALL_RINGING");
            put("8", "CALL_STATE_CALL_ENDED");
            put("9", "CALL_STATE_TRANSFER_TO_HEADSET");
            put("10", "CALL_STATE_TRANSFER_TO_SPEAKER");
            put("11", "CALL_STATE_MUTEON");
            put("12", "CALL_STATE_MUTEOFF");
            put("13", "CALL_STATE_MOBILE_CALL_RINGING");
            put("14", "CALL_STATE_MOBILE_CALL_IN_PROGRESS");
            put("15", "CALL_STATE_MOBILE_CALL_ENDED");
            put("16", "CALL_STATE_DON");
            put("17", "CALL_STATE_DOFF");
            put("18", "CALL_STATE_CALL_IDLE");
            put("19", "CALL_STATE_PLAY");
            put("20", "CALL_STATE_PAUSE");
            put("21", "CALL_STATE_STOP");
            put("22", "CALL_STATE_DTMF_KEY");
            put("23", "CALL_STATE_REJECT_CALL");
        }

        @Override
        public String get(Object key)
        {
            // Only get trims string keys and falls back: " 7 " gives CALL_STATE_CALL_RINGING,
            // while "99" or null give CALL_STATE_UNKNOWN; containsKey and getOrDefault see keys
            // untrimmed.
            String name = super.get(key instanceof String ? ((String) key).trim() : key);
            return name != null ? name : "CALL_STATE_UNKNOWN";
        }
    };

    /**
     * GET on the URL; returns the response body, or "" when the service cannot be reached or
     * answers with an error.
     */
    public static String sendRESTCommand(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");

            // getResponseCode performs the request; status codes of 400 and above are treated as
            // errors.
            int code = connection.getResponseCode();
            // For errors the error stream is used, and it may be null; try-with-resources closes
            // whichever stream was opened.
            try (InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                String body = inputStream == null ? "" : readAll(inputStream);
                if (code >= 400) ClientSingleton.toLog(TAG, "sendRESTCommand " + url + " code=" + code);
                // An error body is read but dropped, and only "" is returned.
                return code < 400 ? body : "";
            }
        } catch (Exception e)
        {
            // Any exception, including a malformed URL or a timeout, is logged and answered with
            // "".
            ClientSingleton.toLog(TAG, "sendRESTCommand " + url + " " + e);
            return "";
        } finally
        {
            // Runs on every path, after the return value has been computed.
            if (connection != null) connection.disconnect();
        }
    }

    // as sendRESTCommand, and logs the prompt with the response
    public static String sendRESTCommandWithDebugPrompt(String url, String prompt)
    {
        String result = sendRESTCommand(url);
        // Failures are logged as well, as the prompt followed by an empty result.
        ClientSingleton.toLog(TAG, prompt + ": " + result);
        return result;
    }

    private static String readAll(InputStream inputStream) throws java.io.IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at end of stream, which ends the loop; the bytes are decoded as UTF-8
        // only once, so a multibyte character split across reads stays intact.
        while ((count = inputStream.read(buffer)) > 0)
            outputStream.write(buffer, 0, count);
        return outputStream.toString(StandardCharsets.UTF_8);
    }
}
