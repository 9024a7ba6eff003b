/*
 * Implements IntFunction from paragraph index to graphic node, the shape the rich text area takes
 * as its paragraph graphic factory.
 */
package net.calrora.client.utils.viewers.richtext;

import java.util.function.IntFunction;

import javafx.scene.Node;

import org.fxmisc.richtext.GenericStyledArea;

/**
 * Paragraph graphic factory of the rich text area. ParStyle carries no list indentation, so no
 * paragraph gets a bullet graphic and the area is not read.
 */
public class BulletFactory implements IntFunction<Node> {

    public BulletFactory(GenericStyledArea<ParStyle, ?, ?> area) {
    }

    @Override
    public Node apply(int paragraph) {
        // Null means the paragraph at this index gets no graphic.
        return null;
    }
}
