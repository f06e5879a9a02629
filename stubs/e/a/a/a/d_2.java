/*
 * Stand-in for the shrunk zoomable photo view that ZoomableCardView builds on: a plain ImageView
 * whose image is drawn enlarged by a scale about its centre (getScale/setScale), and which reports
 * taps to a photo-tap listener.
 */
package e.a.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class d_2 extends ImageView {

    private float scale = 1f;
    private e_2.d_2 tapListener;
    private float tapX = -1f, tapY = -1f;

    public d_2(Context context) {
        super(context);
    }

    public d_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public d_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setOnPhotoTapListener(e_2.d_2 listener) {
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
                tapListener.a(this, tapX / getWidth(), tapY / getHeight());
            } else {
                tapListener.a();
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
