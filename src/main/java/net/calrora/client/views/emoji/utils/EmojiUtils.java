/*
 * Keeps a lazily built, static table of emoji grouped into categories, plus a most-recent-first
 * "used" list persisted as a client property. A text scan groups each emoji with its modifiers and
 * joined parts into one dash-separated code. Emoji that have a shipped image are swapped for a
 * single object character, and their positions are recorded so a text area can draw images there.
 * Every public lookup calls readEmojiJson first, so callers need no set-up order.
 */
package net.calrora.client.views.emoji.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

/**
 * The emoji table and the text helpers around it. Emoji travel in messages as Unicode text;
 * in a text area an emoji is shown as an image only when an image for its code is shipped.
 */
public class EmojiUtils {
    private static final String TAG = "EmojiUtils";
    public static final String USED_CATEGORY = "used";
    private static final String USED_PROPERTY = "used_emoji";
    private static final int MAX_USED = 30;
    private static final char OBJECT_CHAR = '\uFFFC';

    /**
     * Both maps keep insertion order, so categories appear in the order added below, with "used"
     * always last. The emoji map resolves stored codes back to the same instances.
     */
    private static final Map<String, List<EmojiClass>> categories = new LinkedHashMap<>();
    private static final Map<String, EmojiClass> emojis = new LinkedHashMap<>();

    /**
     * Builds the table once. Categories are ranges of the Unicode emoji blocks.
     */
    public static synchronized void readEmojiJson() {
        // Guards against building twice; synchronized, so two first calls on different threads
        // cannot both fill the maps.
        if (!emojis.isEmpty()) return;
        addRange("smileys", 0x1F600, 0x1F64F);
        addRange("smileys", 0x1F910, 0x1F92F);
        addRange("people", 0x1F440, 0x1F450);
        addRange("people", 0x1F466, 0x1F478);
        addRange("nature", 0x1F400, 0x1F43F);
        addRange("nature", 0x1F330, 0x1F35F);
        addRange("food", 0x1F360, 0x1F37F);
        addRange("activities", 0x1F380, 0x1F3CA);
        addRange("travel", 0x1F680, 0x1F6C5);
        addRange("objects", 0x1F4A0, 0x1F4FC);
        // A one-value range adds just U+2764.
        addRange("symbols", 0x2764, 0x2764);
        addRange("symbols", 0x1F493, 0x1F49F);
        categories.put(USED_CATEGORY, new ArrayList<>());
        // The stored value is codes joined by commas, most recent first; codes no longer in the
        // table are dropped.
        ClientSingleton.getInstance().getStringProperty(USED_PROPERTY).ifPresent(value ->
                Arrays.stream(value.split(",")).map(emojis::get).filter(e -> e != null)
                        .forEach(categories.get(USED_CATEGORY)::add));
        ClientSingleton.toLog(TAG, "readEmojiJson emojis=" + emojis.size());
    }

    private static void addRange(String category, int from, int to) {
        for (int codePoint = from; codePoint <= to; codePoint++) {
            // Unassigned code points are skipped, so which emoji appear depends on the Unicode
            // version of the running JDK.
            if (!Character.isDefined(codePoint)) continue;
            // Codes are lowercase hex without padding; for example, 0x1F600 becomes "1f600",
            // matching the image file names.
            EmojiClass emojiClass = new EmojiClass(Integer.toHexString(codePoint));
            emojis.put(emojiClass.getEmojiCode(), emojiClass);
            categories.computeIfAbsent(category, k -> new ArrayList<>()).add(emojiClass);
        }
    }

    /**
     * Category name to its emoji, in display order; "used" holds the recently used ones.
     */
    public static Map<String, List<EmojiClass>> getCategories() {
        readEmojiJson();
        return categories;
    }

    public static EmojiClass getEmojiClass(String emojiCode) {
        readEmojiJson();
        return emojis.get(emojiCode);
    }

    public static boolean isHasExternalEmoji() {
        // Resource lookup runs on every call; nothing is cached.
        return EmojiUtils.class.getResource("/ext/emojis/") != null;
    }

    /**
     * Puts the emoji first in the "used" category and stores that list.
     */
    public static void addToUsedCategory(EmojiClass emoji) {
        readEmojiJson();
        List<EmojiClass> used = categories.get(USED_CATEGORY);
        // List removal uses Object equality, which EmojiClass keeps, so an older entry is moved
        // rather than duplicated only when the table's own instance is passed.
        used.remove(emoji);
        used.add(0, emoji);
        while (used.size() > MAX_USED) used.remove(used.size() - 1);
        ClientSingleton.getInstance().setProperty(USED_PROPERTY,
                used.stream().map(EmojiClass::getEmojiCode).collect(Collectors.joining(",")));
    }

    public static boolean isContainsEmoji(String text) {
        // Null gives false; a single code point in any emoji range is enough.
        return text != null && text.codePoints().anyMatch(EmojiUtils::isEmojiCodePoint);
    }

    /**
     * Positions of the emoji that have an image, counted in the text as removeEmoji returns it
     * (each such emoji there is one character), mapped to the emoji code.
     */
    public static TreeMap<Integer, String> containsEmojiAt(String text) {
        TreeMap<Integer, String> result = new TreeMap<>();
        scan(text, result);
        return result;
    }

    /**
     * Replaces every emoji that has an image by one object character; other emoji stay text.
     */
    public static String removeEmoji(String text) {
        return scan(text, new TreeMap<>());
    }

    /**
     * Shared by containsEmojiAt and removeEmoji, so their positions and output always agree; keys
     * are indexes into the returned string.
     */
    private static String scan(String text, TreeMap<Integer, String> positions) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (!isEmojiCodePoint(codePoint)) {
                out.appendCodePoint(codePoint);
                i += Character.charCount(codePoint);
                continue;
            }
            // an emoji with its modifiers, variation selectors and ZWJ parts
            int end = i + Character.charCount(codePoint);
            List<String> parts = new ArrayList<>();
            parts.add(Integer.toHexString(codePoint));
            while (end < text.length()) {
                int next = text.codePointAt(end);
                // True when the code point just consumed was a zero-width joiner, which allows a
                // following emoji to join the sequence.
                boolean joined = text.codePointBefore(end) == 0x200D;
                // Absorbs variation selector FE0F, joiners and skin tones 1F3FB–1F3FF. For
                // example, woman + ZWJ + laptop becomes "1f469-200d-1f4bb". Two regional
                // indicators with no joiner are scanned as two separate emoji.
                if (next == 0xFE0F || next == 0x200D || (next >= 0x1F3FB && next <= 0x1F3FF)
                        || (joined && isEmojiCodePoint(next))) {
                    parts.add(Integer.toHexString(next));
                    end += Character.charCount(next);
                } else {
                    break;
                }
            }
            String code = String.join("-", parts);
            if (hasImage(code)) {
                positions.put(out.length(), code);
                out.append(OBJECT_CHAR);
            } else {
                // Without an image, the whole sequence is copied unchanged, so it takes its
                // original length in the output.
                out.append(text, i, end);
            }
            i = end;
        }
        return out.toString();
    }

    private static boolean hasImage(String code) {
        String path = (isHasExternalEmoji() ? "/ext/emojis/" : "/emoji/emoji_chat/") + code + ".png";
        return EmojiUtils.class.getResource(path) != null;
    }

    private static boolean isEmojiCodePoint(int codePoint) {
        // Treats as emoji the pictograph blocks 1F300–1FAFF, the miscellaneous symbols and
        // dingbats 2600–27BF, and the regional indicators.
        return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF);
    }
}
