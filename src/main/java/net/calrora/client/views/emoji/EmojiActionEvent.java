/*
 * Carries the picked emoji in its own event type, which has Event.ANY as its parent. Handlers read
 * the emoji back with getEmoji.
 */
package net.calrora.client.views.emoji;

import javafx.event.Event;
import javafx.event.EventType;

import net.calrora.client.views.emoji.utils.EmojiClass;

/**
 * Fired by an emoji pane when an emoji is picked.
 */
public class EmojiActionEvent extends Event {
    public static final EventType<EmojiActionEvent> EMOJI_ACTION = new EventType<>(Event.ANY, "EMOJI_ACTION");

    private final EmojiClass emoji;

    public EmojiActionEvent(EmojiClass emoji) {
        super(EMOJI_ACTION);
        this.emoji = emoji;
    }

    public EmojiClass getEmoji() {
        return emoji;
    }
}
