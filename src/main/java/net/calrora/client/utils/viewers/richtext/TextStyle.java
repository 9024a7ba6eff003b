/*
 * Holds the character style of a run of rich text as five optional properties. Each update method
 * returns a new instance with one property set and the rest carried over. toCss emits CSS only for
 * the properties that are set. CODEC writes one presence flag per property, followed by its value
 * when set. Two styles are equal only when the same properties are set to equal values.
 */
package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.paint.Color;

import org.fxmisc.richtext.model.Codec;

/**
 * Immutable style of a run of text; an empty Optional leaves that property to the area's CSS.
 */
public class TextStyle {

    /**
     * All properties unset, so toCss returns "".
     */
    public static final TextStyle EMPTY = new TextStyle(Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());

    public static final Codec<TextStyle> CODEC = new Codec<TextStyle>() {
        @Override
        public String getName() {
            return "text-style";
        }

        @Override
        public void encode(DataOutputStream os, TextStyle style) throws IOException {
            // The order italic, underline, size, family, color is the stream format and must match
            // decode field for field.
            encodeOptional(os, style.italic, os::writeBoolean);
            encodeOptional(os, style.underline, os::writeBoolean);
            encodeOptional(os, style.fontSize, os::writeInt);
            encodeOptional(os, style.fontFamily, os::writeUTF);
            encodeOptional(os, style.textColor, color -> Codec.COLOR_CODEC.encode(os, color));
        }

        @Override
        public TextStyle decode(DataInputStream is) throws IOException {
            // Each line reads the presence flag first and then, only if it is true, the value.
            Optional<Boolean> italic = is.readBoolean() ? Optional.of(is.readBoolean()) : Optional.empty();
            Optional<Boolean> underline = is.readBoolean() ? Optional.of(is.readBoolean()) : Optional.empty();
            Optional<Integer> fontSize = is.readBoolean() ? Optional.of(is.readInt()) : Optional.empty();
            Optional<String> fontFamily = is.readBoolean() ? Optional.of(is.readUTF()) : Optional.empty();
            // Colour goes through the library's colour codec, the same one encode uses.
            Optional<Color> textColor = is.readBoolean() ? Optional.of(Codec.COLOR_CODEC.decode(is)) : Optional.empty();
            return new TextStyle(italic, underline, fontSize, fontFamily, textColor);
        }
    };

    public final Optional<Boolean> italic;
    public final Optional<Boolean> underline;
    public final Optional<Integer> fontSize;
    public final Optional<String> fontFamily;
    public final Optional<Color> textColor;

    private TextStyle(Optional<Boolean> italic, Optional<Boolean> underline, Optional<Integer> fontSize,
                      Optional<String> fontFamily, Optional<Color> textColor) {
        this.italic = italic;
        this.underline = underline;
        this.fontSize = fontSize;
        this.fontFamily = fontFamily;
        this.textColor = textColor;
    }

    public TextStyle updateItalic(boolean italic) {
        // For example EMPTY.updateItalic(true).updateFontSize(14) has italic and size set and the
        // other three empty.
        return new TextStyle(Optional.of(italic), underline, fontSize, fontFamily, textColor);
    }

    public TextStyle updateUnderline(boolean underline) {
        return new TextStyle(italic, Optional.of(underline), fontSize, fontFamily, textColor);
    }

    public TextStyle updateFontSize(int fontSize) {
        return new TextStyle(italic, underline, Optional.of(fontSize), fontFamily, textColor);
    }

    public TextStyle updateFontFamily(String fontFamily) {
        return new TextStyle(italic, underline, fontSize, Optional.of(fontFamily), textColor);
    }

    public TextStyle updateTextColor(Color textColor) {
        return new TextStyle(italic, underline, fontSize, fontFamily, Optional.of(textColor));
    }

    // inline CSS for the Text node of the run
    public String toCss() {
        StringBuilder sb = new StringBuilder();
        // False writes "normal" rather than nothing, so an explicit false stays in the CSS instead
        // of leaving the property unset.
        italic.ifPresent(b -> sb.append("-fx-font-style: ").append(b ? "italic" : "normal").append(";"));
        underline.ifPresent(b -> sb.append("-fx-underline: ").append(b).append(";"));
        // The size is in pixels; for example 14 gives "-fx-font-size: 14px;".
        fontSize.ifPresent(size -> sb.append("-fx-font-size: ").append(size).append("px;"));
        // The family is quoted so that a name containing spaces stays a single CSS value.
        fontFamily.ifPresent(family -> sb.append("-fx-font-family: \"").append(family).append("\";"));
        textColor.ifPresent(color -> sb.append("-fx-fill: ").append(cssColor(color)).append(";"));
        return sb.toString();
    }

    static String cssColor(Color color) {
        // Channels in 0..1 are scaled to 0..255 and rounded, and opacity is printed as a double;
        // pure red at half opacity gives "rgba(255, 0, 0, 0.5)".
        return String.format("rgba(%d, %d, %d, %s)", (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255), color.getOpacity());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TextStyle)) return false;
        TextStyle that = (TextStyle) other;
        // Optional.equals compares presence and value, so an unset property and one set to its
        // default make different styles.
        return italic.equals(that.italic) && underline.equals(that.underline) && fontSize.equals(that.fontSize)
                && fontFamily.equals(that.fontFamily) && textColor.equals(that.textColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(italic, underline, fontSize, fontFamily, textColor);
    }

    @Override
    public String toString() {
        return "TextStyle[" + toCss() + "]";
    }

    /**
     * Like Consumer, but allowed to throw IOException, so DataOutputStream writers fit as method
     * references.
     */
    private interface IOConsumer<T> {
        void accept(T t) throws IOException;
    }

    // a presence flag, then the value when present
    private static <T> void encodeOptional(DataOutputStream os, Optional<T> optional, IOConsumer<T> encoder) throws IOException {
        // For example Optional.of(14) writes true and then the int 14, while Optional.empty()
        // writes only false.
        os.writeBoolean(optional.isPresent());
        if (optional.isPresent()) encoder.accept(optional.get());
    }
}
