/*
 * Stand-in for PhotoView 1.x's zoomable PhotoView that ZoomableCardView builds on: a plain
 * ImageView whose image is drawn enlarged by a scale about its centre (getScale/setScale), and
 * which reports taps to a PhotoViewAttacher.OnPhotoTapListener.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private float scale = 1f;
    private PhotoViewAttacher.OnPhotoTapListener tapListener;
    private float tapX = -1f, tapY = -1f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        tapListener = listener;
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tapX = event.getX();
            tapY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (tapListener != null) {
            if (tapX >= 0 && getWidth() > 0 && getHeight() > 0) {
                // This stub gives the tap as fractions of the whole view, while PhotoView measures
                // it against the shown image's bounds and sends taps off the image to
                // onOutsidePhotoTap.
                tapListener.onPhotoTap(this, tapX / getWidth(), tapY / getHeight());
            } else {
                tapListener.onOutsidePhotoTap();
            }
            tapX = tapY = -1f;
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        try {
            super.onDraw(canvas);
        } finally {
            canvas.restoreToCount(saved);
        }
    }
}
