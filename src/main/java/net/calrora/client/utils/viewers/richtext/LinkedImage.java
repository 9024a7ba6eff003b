/*
 * Defines the object segment type of the rich text area and a binary codec for it. A segment is
 * either a real one that builds its own node or the empty filler. The codec writes a one-byte tag
 * followed by one UTF string, and reading it back rebuilds a mention or an image from that tag.
 */
package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javafx.scene.Node;

import org.fxmisc.richtext.model.Codec;

/**
 * A segment of the rich text area shown as a node: an image (RealLinkedImage) or a mention
 * (MentionLinkedText). A non-real one is the empty segment.
 */
public interface LinkedImage {

    boolean isReal();

    // "" for a segment without an image
    String getImagePath();

    Node createNode();

    /**
     * Images are written by their path, mentions by their text. A path read back counts as an
     * emoji when it is an emoji resource path, the same rule as in ImageUtil.
     */
    static Codec<LinkedImage> codec() {
        return new Codec<LinkedImage>() {
            @Override
            public String getName() {
                return "LinkedImage";
            }

            @Override
            public void encode(DataOutputStream os, LinkedImage linkedImage) throws IOException {
                if (linkedImage instanceof MentionLinkedText) {
                    os.writeByte('M');
                    os.writeUTF(((MentionLinkedText) linkedImage).getText());
                } else {
                    os.writeByte('I');
                    // writeUTF cannot take null, so a null path is written as an empty string; the
                    // empty segment therefore also encodes as 'I' with an empty value.
                    os.writeUTF(linkedImage.getImagePath() == null ? "" : linkedImage.getImagePath());
                }
            }

            @Override
            public LinkedImage decode(DataInputStream is) throws IOException {
                // Reads in the order encode wrote: the tag byte, then the one UTF string.
                byte type = is.readByte();
                String value = is.readUTF();
                if (type == 'M') return new MentionLinkedText(value);
                // Any tag other than 'M' gives an image; for example "res/emoji/smile.png" becomes
                // an emoji image and "res/pics/a.png" a plain one.
                return new RealLinkedImage(value, value.contains("/emoji/") || value.contains("/ext/"));
            }
        };
    }
}
