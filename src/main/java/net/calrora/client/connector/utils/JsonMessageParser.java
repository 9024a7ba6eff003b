/*
 * Turns message content JSON into display values: caller and called pairs, trunk names, message
 * text with number, call summaries with a duration, and localized cause texts. Parsing goes
 * through JSONObject; when that fails, the text and number readers and getFrom fall back to
 * getJsonTag, which cuts a value out of the raw string by locating its key marker and the quote
 * that ends it. Status values 5 and 12 select the opposite party from all other statuses.
 * Localized texts come from ClientSingleton.getString and trunk names from the connector's trunk
 * list.
 */
package net.calrora.client.connector.utils;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;

/**
 * JSON parser
 * If JSON parsing fails we fall back to manual tag extraction
 */
public class JsonMessageParser
{
    /**
     * Each marker ends with the closing quote of the key, the colon and the opening quote of the
     * value, so index plus length points at the value's first character.
     */
    public static final String JSON_TAG_TEXT = "text\":\"";
    public static final String JSON_TAG_CONTENT = "content\":\"";
    public static final String JSON_TAG_NUMBER = "number\":\"";
    public static final String JSON_TAG_FROM = "from\":\"";
    public static final String JSON_TAG_FILE = "file\":\"";


    /**
     * Missing keys yield empty strings; content that is not JSON throws JSONException.
     */
    public static Pair<String, String> getCallerCalled(MessageInfo messageInfo) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(messageInfo.getContent());

        String caller = "";
        String called = "";
        if (jsonObject.has("caller"))
            caller = jsonObject.getString("caller");
        if (jsonObject.has("called"))
            called = jsonObject.getString("called");

        return new Pair<>(caller, called);
    }

    public static Pair<String, String> getCallerCalled(String contentLabel, int messageStatus) throws JSONException
    {
        // Returns null, not a pair, when chat with trunks is off, so callers must handle null.
        if (!ClientSingleton.getInstance().isChatWithTrunks())
        {
            return null;
        }

        JSONObject jsonObject = new JSONObject(contentLabel);

        String caller = "";
        String called = "";
        if (jsonObject.has("caller"))
            caller = jsonObject.getString("caller");
        if (jsonObject.has("called"))
            called = jsonObject.getString("called");


        // Statuses 5 and 12 replace the called number with a trunk name; every other status
        // replaces the caller.
        if ((messageStatus != 5) && (messageStatus != 12))
        {
            caller = getTrunkName(caller);
        }
        else
        {
            called = getTrunkName(called);
        }

        return new Pair<>(caller, called);
    }

    public static String getTrunkName(String number)
    {
        // Expected to be a list of maps holding "number" and "name"; a null list returns the
        // number unchanged.
        List trunksList = ((ClientConnector) ClientSingleton.getInstance().getClientConnector().get()).getTrunks();
        if (trunksList == null)
        {
            return number;
        }

        String trunkName = number;
        for (int i = 0; i < trunksList.size(); i++)
        {
            Map trunkMap = (Map) trunksList.get(i);
            if (trunkMap.get("number") != null && trunkMap.get("number").toString().equals(number))
            {
                // The first matching entry wins, compared by toString, so a numeric 200 matches
                // "200"; a match without a name yields null rather than the number.
                trunkName = trunkMap.get("name") != null ? trunkMap.get("name").toString() : null;
                break;
            }
        }

        return trunkName;
    }

    public static String getFrom(String contentLabel)
    {
        String from = null;
        // The substring check skips parsing when there is no "from" key, in which case null is
        // returned.
        if (contentLabel.contains(JSON_TAG_FROM))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(contentLabel);
                from = jsonObject.getString("from");
            }
            catch (JSONException ignored)
            {
                from = getJsonFrom(contentLabel);
            }
        }
        return from;
    }

    public static Pair<String, Integer> getMessageString(final String contentLabel, int messageStatus, boolean withMissedCall) throws JSONException
    {
        String result = "";
        int duration = 0;

        // Content with a "number" key becomes text plus number, content with "caller" or "called"
        // becomes a call summary, and anything else returns ("", 0).
        if (contentLabel.contains("\"number\""))
        {
            String text = "", number = "";
            try
            {
                JSONObject jsonObject = new JSONObject(contentLabel);
                if (jsonObject.has("text"))
                    text = jsonObject.getString("text");
                else
                    text = getJsonText(contentLabel);

                if (jsonObject.has("number"))
                    number = jsonObject.getString("number");
                else
                    number = getJsonNumber(contentLabel);
            }
            catch (JSONException je)
            {
                je.printStackTrace();
                // Malformed JSON falls back to raw tag extraction for both values.
                text = getJsonText(contentLabel);
                number = getJsonNumber(contentLabel);
            }

            // Braced segments become lines: "{a}{b}" turns into "a\nb".
            if (text.startsWith("{") && text.endsWith("}"))
            {
                text = text.replace("}{", "\n");
                text = text.replace("{", "");
                text = text.replace("}", "");
            }

            // The number follows on a new line after a space, e.g. "hi\n 100".
            result = text + "\n " + number;
        }
        else if (contentLabel.contains("\"caller\"") || contentLabel.contains("\"called\""))
        {
            JSONObject jsonObject = new JSONObject(contentLabel);

            duration = jsonObject.getInt("duration");
            String caller = "", called = "";
            if (jsonObject.has("caller"))
                caller = jsonObject.getString("caller");
            if (jsonObject.has("called"))
                called = jsonObject.getString("called");

            int cause = -1;
            // Only zero-duration calls get a status text; others fall through to a party name
            // below.
            if (duration == 0)
            {
                if ((messageStatus == 5) || (messageStatus == 12))
                {
                    if ((messageStatus == 5) && jsonObject.has("cause"))
                    {
                        cause = jsonObject.getInt("cause");
                        // For status 5, cause 26 gives AnsweredElsewhere and duration -1, which
                        // lets callers tell this case apart from a plain zero.
                        if (cause == 26)
                        {
                            result = ClientSingleton.getInstance().getString("AnsweredElsewhere");
                            duration = -1;
                        }
                        else
                        {
                            // With withMissedCall false, result stays empty and a party name is
                            // used instead.
                            if (withMissedCall)
                            {
                                result = ClientSingleton.getInstance().getString("call_missed");
                            }
                        }
                    }
                    else
                    {
                        if (withMissedCall)
                        {
                            result = ClientSingleton.getInstance().getString("call_missed");
                        }
                    }
                }
                else
                {
                    if (jsonObject.has("cause"))
                    {
                        cause = jsonObject.getInt("cause");
                        result = getCauseDescription(cause, messageStatus);
                    }
                }
            }

            // Statuses other than 5 and 12 prefer called, the others prefer caller; e.g. status 6
            // with caller "100" and called "" gives "100".
            if (result.isEmpty())
            {
                if ((messageStatus != 5) && (messageStatus != 12))
                {
                    result = called.isEmpty() ? caller : called;
                }
                else
                {
                    result = caller.isEmpty() ? called : caller;
                }
            }
        }

        return new Pair<>(result, duration);
    }

    /**
     * Applies the same party choice as getMessageString's fallback, without duration or cause.
     */
    public static String getCaller(String contentLabel, int messageStatus) throws JSONException
    {
        String result = "";
        if (contentLabel.contains("\"caller\"") || contentLabel.contains("\"called\""))
        {
            JSONObject jsonObject = new JSONObject(contentLabel);
            String caller = "", called = "";
            if (jsonObject.has("caller"))
                caller = jsonObject.getString("caller");
            if (jsonObject.has("called"))
                called = jsonObject.getString("called");

            if ((messageStatus != 5) && (messageStatus != 12))
            {
                result = called.isEmpty() ? caller : called;
            }
            else
            {
                result = caller.isEmpty() ? called : caller;
            }
        }

        return result;
    }

    public static String getCauseDescription(int cause, int messageStatus)
    {
        // -1 is the "no cause" value set by getMessageString and yields an empty string.
        if (cause == -1)
        {
            return "";
        }

        // Only the low 7 bits are used: cause 144 (0x90) masks to 16 and gives NoAnswer.
        switch (cause & 0x7F)
        {
            case 1: // unassigned number
            case 31:
            {
                return ClientSingleton.getInstance().getString("UserAbsent");
            }
            case 2: // no route to transit network
            case 3: // no route to destination
                return ClientSingleton.getInstance().getString("NoRouteToDestination");

            case 16:
                return ClientSingleton.getInstance().getString("NoAnswer");

            case 17: // user busy
            case 55:
            {
                return ClientSingleton.getInstance().getString("UserBusy");
            }

            case 19:
                return ClientSingleton.getInstance().getString("NoAnswer");

            case 20: // subscriber absent
                return ClientSingleton.getInstance().getString("SubscriberAbsent");

            case 21: // call rejected
                return ClientSingleton.getInstance().getString("CallRejected");

            case 22: // number changed
            case 23:
                return ClientSingleton.getInstance().getString("NumberChanged");

            case 26:
                return ClientSingleton.getInstance().getString("AnsweredElsewhere");

            case 27: // destination out of order
                return ClientSingleton.getInstance().getString("DestinationOutOfOrder");

            case 28: // invalid number format (address incomplete)
                return ClientSingleton.getInstance().getString("InvalidNumberFormat");

            case 34:
            case 63:
            {
                return ClientSingleton.getInstance().getString("ServiceNotAvailable");
            }

            // Unlisted causes give CallRejected for status 6 and call_missed for any other status.
            default:
            {
                if (messageStatus == 6)
                {
                    return ClientSingleton.getInstance().getString("CallRejected");
                }
                return ClientSingleton.getInstance().getString("call_missed");
            }
        }
    }



    /**
     *
     * @return JsonString between json "from" tag
     */
    public static String getJsonFrom(String contentLabel)
    {
        return getJsonTag(contentLabel, JSON_TAG_FROM);
    }

    /**
     * @return JsonString between json "number" tag
     */
    public static String getJsonNumber(String contentLabel)
    {
        return getJsonTag(contentLabel, JSON_TAG_NUMBER);
    }

    /**
     * @return JsonString between json "text" tag
     */
    public static String getJsonText(String contentLabel)
    {
        return getJsonTag(contentLabel, JSON_TAG_TEXT);
    }

    /**
     *
     * @return JsonString between json "content" tag
     */
    public static String getJsonContent(String contentLabel)
    {
        return getJsonTag(contentLabel, JSON_TAG_CONTENT);
    }

    /**
     *
     * @return JsonString between json specific tag
     */
    public static String getJsonTag(String contentLabel, String tag)
    {
        // Curly opening quotes are made straight so the markers still match.
        String tagContent = contentLabel.replace("“", "\"");
        int indexOfTag = tagContent.indexOf(tag);
        int indexOfParentheses;
        // A value normally ends where the next quoted key begins.
        String parenthesesObj = "\",\"";

        boolean textTag = tag.equals(JSON_TAG_TEXT) ||
                tag.equals(JSON_TAG_CONTENT) ||
                tag.equals(JSON_TAG_FILE);

        // For text, content and file the end marker is the shorter quote-comma.
        if(textTag) {
            parenthesesObj = "\",";
        }

        // Trace for {"text":"hi","number":"5"} with the text marker: the value starts at h,
        // quote-comma follows "hi", giving "hi".
        if (indexOfTag != -1) {
            indexOfParentheses = tagContent.indexOf(parenthesesObj, indexOfTag + tag.length());
            // The last field has no comma after it, so the value ends at a lone quote, or at
            // quote-brace for text-like tags; {"from":"100"} gives "100".
            if(indexOfParentheses == -1) {
                parenthesesObj = "\"";

                if (tag.equals(JSON_TAG_TEXT) ||
                        tag.equals(JSON_TAG_CONTENT) ||
                        tag.equals(JSON_TAG_FILE)) {
                    parenthesesObj += "}";
                }

                indexOfParentheses = tagContent.indexOf(parenthesesObj, indexOfTag + tag.length());
            }

            try {
                // When the tag is absent, or the end marker is not found and substring throws, the
                // whole content is returned with only the quote replacement.
                tagContent = tagContent.substring(indexOfTag + tag.length(), indexOfParentheses);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tagContent;
    }


    /**
     * simple @return true false for tag in content
     */
    public static boolean hasTag(String contentLabel, String tag)
    {
        // Null content or tag gives false instead of an exception.
        if (contentLabel == null || tag == null) {
            return false;
        }

        return contentLabel.contains(tag);
    }


}
