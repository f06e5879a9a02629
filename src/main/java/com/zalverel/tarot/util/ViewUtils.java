/*
 * Static helpers with no state beyond the log tag. They convert between dp and px through the
 * display metrics and write Logcat lines under one tag, each prefixed with the caller's name. They
 * also read screen size and UI mode from the current configuration, check installed packages and
 * network connectivity, turn HTML into styled text, and size card images. Each method works only
 * from its arguments and the platform services those arguments reach, so the methods can be called
 * in any order.
 */
package com.zalverel.tarot.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;

import java.text.DateFormatSymbols;

/**
 * Small static helpers shared by the screens and the data layer: unit conversion, logging,
 * screen-size tests and text helpers.
 */
public final class ViewUtils {

    private static final String TAG = "Tarot";

    private ViewUtils() {
    }

    public static int dpToPx(Resources res, int dp) {
        // applyDimension multiplies by the display density and the result is rounded to the
        // nearest pixel, so 123 dp at density 2.0 gives 246 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int pxToDp(Resources res, int px) {
        // This reverses dpToPx with rounding, so 246 px at density 2.0 gives 123 dp, and 100 px at
        // density 1.5 gives 66.67, rounded to 67.
        return Math.round(px / res.getDisplayMetrics().density);
    }

    private static String name(Object source) {
        // A String source is used as the name itself, so static code can pass a label such as
        // "Tarot". Any other object gives its class's simple name, and a null source reaches
        // getClass and throws.
        return (source instanceof String) ? (String) source : source.getClass().getSimpleName();
    }

    public static void log(Object source, String message) {
        Log.d(TAG, name(source) + ": " + message);
    }

    public static void log(Object source, String method, String message) {
        Log.d(TAG, name(source) + "." + method + ": " + message);
    }

    public static void log(Object source, String method, Throwable error) {
        Log.d(TAG, name(source) + "." + method, error);
    }

    public static void log(Object source, String method, String message, Throwable error) {
        Log.d(TAG, name(source) + "." + method + ": " + message, error);
    }

    public static void logWarning(Object source, String method, String message) {
        Log.w(TAG, name(source) + "." + method + ": " + message);
    }

    public static void logError(Object source, String method, String message) {
        Log.e(TAG, name(source) + "." + method + ": " + message);
    }

    public static void logError(Object source, String method, Throwable error) {
        Log.e(TAG, name(source) + "." + method, error);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // trim strips leading and trailing spaces and control characters, so text made only of
        // whitespace counts as blank.
        return text == null || text.trim().length() == 0;
    }

    private static int screenLayout(Context context) {
        // The mask keeps only the size bits. The size constants rise from undefined (0) through
        // small, normal and large to xlarge, so the >= tests below mean "at least this size".
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isMediumScreen(Context context) {
        return screenLayout(context) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeScreen(Context context) {
        return screenLayout(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isExtraLargeScreen(Context context) {
        return screenLayout(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The UI mode type, 1 (Configuration.UI_MODE_TYPE_NORMAL) on phones and tablets.
     */
    public static int getDeviceType(Activity activity) {
        // The mask drops the night-mode bits and keeps only the device type.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    /**
     * The version code of an installed package, or -1 when it is not installed.
     */
    public static int getAppVersion(Activity activity, String packageName) {
        try {
            return activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both end as false.
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static CharSequence formatText(String text) {
        // Null becomes an empty string rather than null, so the result can be set on a view
        // directly.
        return (text == null) ? "" : Html.fromHtml(text);
    }

    public static CharSequence formatTitle(String text) {
        return formatText(text);
    }

    /**
     * The size of a card of width by height, raised to the minimum pair when it is smaller.
     */
    public static CardSize clampSize(int minWidth, int minHeight, int width, int height) {
        // If either side is below its minimum, both sides are replaced, so the aspect ratio is
        // lost: 100x300 with a minimum of 120x200 gives 120x200.
        if (width < minWidth || height < minHeight) {
            return new CardSize(minWidth, minHeight);
        }
        return new CardSize(width, height);
    }

    /**
     * The largest size with the drawable's aspect ratio that fits in maxWidth by maxHeight; a
     * bound of 0 (unspecified) does not limit.
     */
    public static CardSize fitCardSize(int drawableWidth, int drawableHeight, int maxWidth, int maxHeight) {
        int width = (maxWidth > 0) ? maxWidth : drawableWidth;
        // Integer division truncates here, and a drawableWidth of 0 throws ArithmeticException.
        // For example, a 300x500 drawable with bounds 240x360 first gets a height of 400.
        int height = width * drawableHeight / drawableWidth;
        if (maxHeight > 0 && height > maxHeight) {
            height = maxHeight;
            // Continuing that example, the height is capped at 360 and the width is recomputed as
            // 360*300/500, which is 216.
            width = height * drawableWidth / drawableHeight;
        }
        return new CardSize(width, height);
    }

    public static int darkenColor(int color, float factor) {
        // Alpha is kept and each colour channel is scaled and truncated, so a red of 200 at factor
        // 0.8 becomes 160.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    public static String getMonthName(int month) {
        // month is a 0-based index into the default locale's month names, with 0 for January.
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Not a decoder: the billing key stays as it is given (the billing stand-in needs no key).
     */
    public static String decode(String text, int key) {
        return text;
    }
}
