package com.zalverel.tarotcore.view;

/**
 * How a card image is scaled.
 */
public class CardScaling {

    public enum ScaleMode {
        SCALE_SPREAD,
        SCALE_SPREAD_AUTO
    }

}
