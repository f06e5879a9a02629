/*
 * Stand-in for the shrunk photo-view helper that holds the tap listener of the zoomable card
 * image (d_2). Only the listener type is used.
 */
package e.a.a.a;

import android.view.View;

public class e_2 {

    /** Told of a tap on the image view: a(view, x, y) with the tap's place as fractions of the view, a() for a tap with no place. */
    public interface d_2 {
        void a(View view, float x, float y);

        void a();
    }
}
