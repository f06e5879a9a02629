package com.zalverel.tarotcore.view.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch listener of a spread: two fingers pinch to zoom, one finger drags to pan, both through
 * the ZoomControl. Touches are passed on until the spread has loaded.
 */
public class SpreadCallback implements View.OnTouchListener {

    /**
     * Set by the spread layout once its cards are in place.
     */
    public boolean loaded = false;

    private ZoomControl zoomControl;
    private final ScaleGestureDetector scaleDetector;
    private View touchedView;
    private float lastX;
    private float lastY;

    public SpreadCallback(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomControl.zoom(detector.getScaleFactor(), detector.getFocusX() / touchedView.getWidth(),
                        detector.getFocusY() / touchedView.getHeight());
                return true;
            }
        });
    }

    public void setZoomControl(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    /**
     * Back to the whole spread, centred.
     */
    public void reset() {
        ZoomState state = zoomControl.getZoomState();
        state.setPanX(0.5f);
        state.setPanY(0.5f);
        state.setZoom(1f);
        zoomControl.notifyZoomChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!loaded || zoomControl == null)
            return false;

        touchedView = v;
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left down takes over the drag from where it is.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    float x = event.getX();
                    float y = event.getY();
                    zoomControl.pan(-(x - lastX) / v.getWidth(), -(y - lastY) / v.getHeight());
                    lastX = x;
                    lastY = y;
                }
                break;
        }
        return true;
    }

}
