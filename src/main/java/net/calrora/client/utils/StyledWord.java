/*
 * Holds one word from a message with its start and end offsets, as getLinks builds them, and tests
 * whether a text position falls within that range.
 */
package net.calrora.client.utils;

/**
 * StyledWord links in chat messages
 */
public class StyledWord {
    private int firstIndex = -1;
    private int lastIndex = -1;

    private final String word;

    public StyledWord(int firstIndex, int lastIndex, String word) {
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        this.word = word;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public String getWord() {
        return word;
    }

    /**
     * Both ends count: with offsets 4 and 10, positions 4 and 10 return true and 11 returns false.
     */
    public boolean inInterval(int position) {
        return position >= firstIndex && position <= lastIndex;
    }

    @Override
    public String toString() {
        return word + "[" + firstIndex + "," + lastIndex + "]";
    }
}
