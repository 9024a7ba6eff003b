/*
 * Holds a paragraph's style for the rich text area as an optional alignment and a folded flag. A
 * style is never changed in place: the update methods return a new instance. toCss turns it into
 * inline JavaFX CSS, and CODEC writes and reads it. Value equality makes paragraphs with the same
 * settings compare equal.
 */
package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.text.TextAlignment;

import org.fxmisc.richtext.model.Codec;

/**
 * Immutable style of a paragraph: its alignment and whether it is folded. A folded paragraph is
 * made invisible through its CSS, which the area shows as folded.
 */
public class ParStyle {

    /**
     * No alignment and not folded, so toCss gives an empty string.
     */
    public static final ParStyle EMPTY = new ParStyle(Optional.empty(), false);

    public static final Codec<ParStyle> CODEC = new Codec<ParStyle>() {
        // Writes the optional alignment as a presence flag followed by the enum value.
        private final Codec<Optional<TextAlignment>> alignmentCodec = Codec.optionalCodec(Codec.enumCodec(TextAlignment.class));

        @Override
        public String getName() {
            return "par-style";
        }

        @Override
        public void encode(DataOutputStream os, ParStyle style) throws IOException {
            // The field order here is the stream format: alignment first, then folded, the same
            // order decode reads.
            alignmentCodec.encode(os, style.alignment);
            os.writeBoolean(style.folded);
        }

        @Override
        public ParStyle decode(DataInputStream is) throws IOException {
            Optional<TextAlignment> alignment = alignmentCodec.decode(is);
            return new ParStyle(alignment, is.readBoolean());
        }
    };

    public final Optional<TextAlignment> alignment;
    private final boolean folded;

    private ParStyle(Optional<TextAlignment> alignment, boolean folded) {
        this.alignment = alignment;
        this.folded = folded;
    }

    public ParStyle updateAlignment(TextAlignment alignment) {
        // Keeps the fold state; for example EMPTY.updateAlignment(CENTER) gives
        // "-fx-text-alignment: center;".
        return new ParStyle(Optional.of(alignment), folded);
    }

    public ParStyle updateFold(boolean folded) {
        return new ParStyle(alignment, folded);
    }

    public boolean isFolded() {
        return folded;
    }

    // inline CSS for the paragraph's TextFlow
    public String toCss() {
        StringBuilder sb = new StringBuilder();
        // The lowercased enum name is the CSS value form; for example JUSTIFY becomes justify.
        alignment.ifPresent(a -> sb.append("-fx-text-alignment: ").append(a.name().toLowerCase()).append(";"));
        // For a folded, centered paragraph the result is "-fx-text-alignment: center;visibility:
        // collapse;".
        if (folded) sb.append("visibility: collapse;");
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParStyle)) return false;
        ParStyle that = (ParStyle) other;
        // Optional.equals compares presence and value, so no alignment and an explicit LEFT count
        // as different styles.
        return folded == that.folded && alignment.equals(that.alignment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alignment, folded);
    }

    @Override
    public String toString() {
        return "ParStyle[" + toCss() + "]";
    }
}
