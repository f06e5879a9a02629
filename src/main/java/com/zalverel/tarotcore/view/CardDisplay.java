/*
 * Contract for a component that shows cards: its state flags, controller, appearance and labels,
 * plus a way to clear it.
 */
package com.zalverel.tarotcore.view;

public interface CardDisplay {

    void setLoading(boolean b);

    void setInteractive(boolean b);

    void setOverlay(boolean b);

    void setController(CardViewController controller);

    void setAlpha(int alpha);

    void setVisibility(int visibility);

    void setLabels(String label, String description);

    void clear();
}
