/*
 * Holds one emoji code and derives from it both the Unicode text to insert and the image path to
 * draw.
 */
package net.calrora.client.views.emoji.utils;

/**
 * One emoji. Its code is the hex code points joined by "-" (e.g. "1f600"), the form
 * MyStyledTextArea turns back into text; the image, if one is shipped, is named after the code.
 */
public class EmojiClass {
    private final String emojiCode;

    public EmojiClass(String emojiCode) {
        this.emojiCode = emojiCode;
    }

    public String getEmojiCode() {
        return emojiCode;
    }

    /**
     * The emoji as Unicode text.
     */
    public String getUnicode() {
        StringBuilder stringBuilder = new StringBuilder();
        // Each hex part becomes one code point. For example, "1f469-200d-1f4bb" gives three code
        // points and five chars, since 1f469 and 1f4bb each take a surrogate pair. A part that is
        // not hex throws NumberFormatException.
        for (String codePoint : emojiCode.split("-")) {
            stringBuilder.appendCodePoint(Integer.parseInt(codePoint, 16));
        }
        return stringBuilder.toString();
    }

    public String getFileNameForChat() {
        // The folder is chosen the same way as in EmojiUtils.hasImage, so this path exists exactly
        // when the scan there kept the emoji as an image.
        return (EmojiUtils.isHasExternalEmoji() ? "/ext/emojis/" : "/emoji/emoji_chat/") + emojiCode + ".png";
    }

    @Override
    public String toString() {
        return emojiCode;
    }
}
