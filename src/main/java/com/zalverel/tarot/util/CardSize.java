package com.zalverel.tarot.util;

/**
 * A card's width and height in pixels.
 */
public class CardSize {
    public int width;
    public int height;

    public CardSize() {
    }

    public CardSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
