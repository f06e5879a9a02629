/*
 * Stand-in for the shrunk support-library Application base that TarotApplication extends: a plain
 * android.app.Application.
 */
package android.support.c;

import android.app.Application;

public class b_2 extends Application {
}
