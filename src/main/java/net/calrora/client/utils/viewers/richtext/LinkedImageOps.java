/*
 * Tells the rich text model how long each LinkedImage segment is and gives the base class the
 * shared empty segment.
 */
package net.calrora.client.utils.viewers.richtext;

import javafx.scene.Node;

import org.fxmisc.richtext.model.NodeSegmentOpsBase;

/**
 * Segment operations for LinkedImage segments: a real one is one character long, the empty one
 * none.
 */
public class LinkedImageOps<S> extends NodeSegmentOpsBase<LinkedImage, S> {

    /**
     * One shared instance; its null node and empty path mark it as a placeholder rather than
     * content.
     */
    private static final LinkedImage EMPTY = new LinkedImage() {
        @Override
        public boolean isReal() {
            return false;
        }

        @Override
        public String getImagePath() {
            return "";
        }

        @Override
        public Node createNode() {
            return null;
        }
    };

    public LinkedImageOps() {
        super(EMPTY);
    }

    @Override
    public int length(LinkedImage linkedImage) {
        // Counting a real segment as one character keeps caret and selection offsets in step with
        // the document text.
        return linkedImage.isReal() ? 1 : 0;
    }
}
