/*
 * Stand-in for PhotoView 1.x's PhotoViewAttacher, which holds the tap listener of the zoomable
 * card image (PhotoView). Only the listener type is used.
 */
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    /** Told of a tap on the image view: onPhotoTap(view, x, y) with the tap's place as fractions of the view, onOutsidePhotoTap() for a tap with no place. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }
}
