package com.zalverel.tarotcore.view.zoom;

/**
 * The aspect ratio of the content divided by that of the view showing it: above 1 the content is
 * wider than the view.
 */
public class AspectQuotient {

    private float value = 1f;

    public float getValue() {
        return value;
    }

    public void setBounds(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        value = (contentWidth / contentHeight) / (viewWidth / viewHeight);
    }

}
