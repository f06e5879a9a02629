package com.zalverel.tarotcore.view.zoom;

/**
 * Changes a ZoomState by zoom and pan steps, keeping the zoom between 1 and MAX_ZOOM and the view
 * inside the content.
 */
public class ZoomControl {

    static final float MAX_ZOOM = 4f;

    private final ZoomState zoomState = new ZoomState();
    private AspectQuotient aspectQuotient;

    public ZoomState getZoomState() {
        return zoomState;
    }

    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        this.aspectQuotient = aspectQuotient;
    }

    public void notifyZoomChanged() {
        zoomState.notifyObservers();
    }

    /**
     * Applies the limits again, as the aspect quotient may have changed, and tells the observers.
     */
    public void refresh() {
        limitPan();
        zoomState.changed();
        notifyZoomChanged();
    }

    /**
     * Zooms by factor about a point of the view given as fractions of its width and height; that
     * point stays where it is.
     */
    public void zoom(float factor, float x, float y) {
        final float aspect = aspectQuotient.getValue();
        final float oldZoomX = zoomState.getScaleX(aspect);
        final float oldZoomY = zoomState.getScaleY(aspect);

        zoomState.setZoom(Math.max(1f, Math.min(MAX_ZOOM, zoomState.getZoom() * factor)));

        final float newZoomX = zoomState.getScaleX(aspect);
        final float newZoomY = zoomState.getScaleY(aspect);
        zoomState.setPanX(zoomState.getCenterX() + (x - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
        zoomState.setPanY(zoomState.getCenterY() + (y - 0.5f) * (1f / oldZoomY - 1f / newZoomY));

        limitPan();
        notifyZoomChanged();
    }

    /**
     * Pans by distances given as fractions of the view's width and height.
     */
    public void pan(float dx, float dy) {
        final float aspect = aspectQuotient.getValue();
        zoomState.setPanX(zoomState.getCenterX() + dx / zoomState.getScaleX(aspect));
        zoomState.setPanY(zoomState.getCenterY() + dy / zoomState.getScaleY(aspect));

        limitPan();
        notifyZoomChanged();
    }

    /**
     * The view spans 1/zoom of the content on each axis; where it spans all of it, it stays
     * centred.
     */
    private void limitPan() {
        final float aspect = aspectQuotient.getValue();
        zoomState.setPanX(limit(zoomState.getCenterX(), 0.5f / zoomState.getScaleX(aspect)));
        zoomState.setPanY(limit(zoomState.getCenterY(), 0.5f / zoomState.getScaleY(aspect)));
    }

    private static float limit(float pan, float halfSpan) {
        if (halfSpan >= 0.5f)
            return 0.5f;
        return Math.max(halfSpan, Math.min(1f - halfSpan, pan));
    }

}
