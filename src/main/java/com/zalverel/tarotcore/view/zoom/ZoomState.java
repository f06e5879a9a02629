package com.zalverel.tarotcore.view.zoom;

import java.util.Observable;

/**
 * Pan and zoom of a view over its content. Pan is the centre of the view as a fraction of the
 * content (0.5 is the middle); zoom 1 fits the whole content. Setters mark a change only when the
 * value differs, and observers hear of it on notifyObservers.
 */
public class ZoomState extends Observable {

    private float panX = 0.5f;
    private float panY = 0.5f;
    private float zoom = 1f;

    public float getCenterX() {
        return panX;
    }

    public float getCenterY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The zoom along x for a content-to-view aspect quotient: the wider side fits at zoom 1.
     */
    public float getScaleX(float aspectQuotient) {
        return Math.min(zoom, zoom * aspectQuotient);
    }

    public float getScaleY(float aspectQuotient) {
        return Math.min(zoom, zoom / aspectQuotient);
    }

    public void setPanX(float panX) {
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }

    /**
     * Marks a change without one, so the next notifyObservers reaches the observers.
     */
    void changed() {
        setChanged();
    }

}
