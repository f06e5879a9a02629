/*
 * Reads and writes app settings in the default SharedPreferences through static getter and setter
 * pairs. Each pair is bound to one fixed key, with a default used when nothing is stored. Each set
 * method writes its key and calls commit(), so the write finishes before the method returns. Some
 * settings are kept as strings and parsed to int. The theme id is resolved through
 * TarotRegistry.database, falling back to id 0. Tutorial flags share one key prefix. The auto day
 * card start time is computed from the clock and saved on first read.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;

public class TarotPreferences {

    public static String frequencySometimes = "sometimes";
    public static String frequencyAll = "all";

    public static List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    public static boolean isSkipCardSelect(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skipCardSelectPref", false);
    }

    public static void setSkipCardSelect(Context context, boolean flag) {
        // The boolean result of commit() is not checked here or in the other writes of this class.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("skipCardSelectPref", flag);
        prefs.commit();
    }

    public static boolean isSkipShuffle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skipShufflePref", false);
    }

    public static void setSkipShuffle(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("skipShufflePref", flag);
        prefs.commit();
    }

    public static boolean isSkipSaveWarning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skipSaveWarningPref", false);
    }

    public static void setSkipSaveWarning(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("skipSaveWarningPref", flag);
        prefs.commit();
    }

    public static boolean isSkipSpreadDescription(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skipSpreadDescriptionPref", false);
    }

    public static void setSkipSpreadDescription(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("skipSpreadDescriptionPref", flag);
        prefs.commit();
    }

    public static boolean isHidePosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hidePositionPref", false);
    }

    public static boolean isHideStars(Context context) {
        // Unlike most flags here, this one defaults to true, as do playAudioPref, autoDayCardPref
        // and showTutorial.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideStarsPref", true);
    }

    public static void setHideStars(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("hideStarsPref", flag);
        prefs.commit();
    }

    public static boolean isAutoCollapsePos(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoCollapsePosPref", false);
    }

    public static boolean isAutoFlip(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoFlipPref", false);
    }

    public static void setAutoFlip(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("autoFlipPref", flag);
        prefs.commit();
    }

    public static boolean isPlayAudio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playAudioPref", true);
    }

    public static void setPlayAudio(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("playAudioPref", flag);
        prefs.commit();
    }

    public static boolean isNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationPref", false);
    }

    public static void setNotification(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("notificationPref", flag);
        prefs.commit();
    }

    public static long getNotificationTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no time is stored, the default is today's date at 01:00:00 in the device time zone,
        // set through the 24-hour field. The millisecond part is left from the current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 1);  //1 AM
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return prefs.getLong("notificationTimePref", cal.getTimeInMillis());
    }

    public static void setNotificationTime(Context context, long millis) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("notificationTimePref", millis);
        prefs.commit();
    }

    public static boolean isAutoDayCard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoDayCardPref", true);
    }

    public static void setAutoDayCard(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("autoDayCardPref", flag);
        prefs.commit();
    }

    public static boolean isNotificationOrAutoDayCard(Context context) {
        // With nothing stored this returns true, because autoDayCardPref defaults to true even
        // though notificationPref defaults to false.
        return isNotification(context) || isAutoDayCard(context);
    }

    public static boolean isShowAnimations(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showAnimationsPref", false);
    }

    public static void setShowAnimations(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showAnimationsPref", flag);
        prefs.commit();
    }

    public static void setEnableWikipedia(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("enableWikipedia", flag);
        prefs.commit();
    }

    public static boolean isEnableAEWaite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableAEWaite", false);
    }

    public static void setEnableAEWaite(Context context, boolean flag) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("enableAEWaite", flag);
        prefs.commit();
    }

    public static int getJournalPref(Context context) {
        // The value is stored as a string and parsed on each read, so a non-numeric stored value
        // makes Integer.parseInt throw NumberFormatException. When absent, the result is 1.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("journalPref", String.valueOf(1)));
    }

    public static void setJournalPref(Context context, int val) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Writes the int as its decimal string so getJournalPref can parse it back.
        prefs.putString("journalPref", String.valueOf(val));
        prefs.commit();
    }

    public static int getBrowserPref(Context context) {
        // Uses the same string-to-int scheme and the same default of 1 as the journal setting.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("browserPref", String.valueOf(1)));
    }

    public static void setBrowserPref(Context context, int val) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("browserPref", String.valueOf(val));
        prefs.commit();
    }

    public static boolean isShowAlternative(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showAlternative", false);
    }

    public static void setShowAlternative(Context context, boolean val) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showAlternative", val);
        prefs.commit();
    }

    public static boolean isShowTutorial(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showTutorial", true);
    }

    public static void setShowTutorial(Context context, boolean val) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showTutorial", val);
        prefs.commit();
    }

    public static boolean isTutorialShown(Context context, TutorialStep step) {
        // Returns true when nothing is stored for this step, and TutorialManager shows nothing
        // when this is false. The key is the given step's own key, with no walk back to the first
        // step.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showTutorial_" + step.getKey(), true);
    }

    public static void setTutorialShown(Context context, TutorialStep step, boolean val) {
        //Always find the first step in the sequence
        while (step.previous != null) {
            step = step.previous;
        }

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showTutorial_" + step.getKey(), val);
        prefs.commit();
    }

    public static void resetTutorials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> keys = prefs.getAll();
        SharedPreferences.Editor edit = prefs.edit();
        // Only keys already present are set back to true, since absent keys already read as true.
        // The plain showTutorial key lacks the underscore, does not match the prefix and is left
        // alone.
        for (String key : keys.keySet()) {
            if (key.startsWith("showTutorial_")) {
                edit.putBoolean(key, true);
            }
        }
        edit.commit();
    }

    public static int getCardSizePref(Context context) {
        // The default comes from the integer resource default_browse_card_size. It is turned into
        // a string so it goes through the same parse as a stored value.
        int defaultVal = context.getResources().getInteger(R.integer.default_browse_card_size);
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("cardSizePref", String.valueOf(defaultVal)));
    }

    public static void setCardSizePref(Context context, int val) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("cardSizePref", String.valueOf(val));
        prefs.commit();
    }

    public static Theme getTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent stored id reads as 0.
        Theme theme = TarotRegistry.database.getTheme(prefs.getLong("themePref", 0));
        // An unknown id resets the stored id to 0 and fetches theme 0. If that is also missing,
        // the error is logged and null is returned, so callers may receive null.
        if (theme == null) {
            resetTheme(context);
            theme = TarotRegistry.database.getTheme(0);
            if (theme == null) {
                ViewUtils.logError("Preferences", "getTheme", "Theme[0] returns null");
            }
        }
        return theme;
    }

    public static void setTheme(Context context, Theme theme) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only the id is stored, so theme must be non-null; getTheme looks the Theme up again on
        // every call.
        prefs.putLong("themePref", theme.themeId);
        prefs.commit();
    }

    public static void resetTheme(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("themePref", 0);
        prefs.commit();
    }

    public static void resetTheme2(Context context) {
        // Touches no preference here and hands the work to
        // TarotAppController.defaultStateListener.
        TarotAppController.defaultStateListener.initialize(context);
    }

    public static void setDisableInApp(Context context, boolean value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("disableInAppPref", value);
        prefs.commit();
    }

    public static long getAutoDayCardStartDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored 0 means unset. The first call computes a start time and saves it, and later
        // calls return the saved value.
        long oldMillis = prefs.getLong("autoDayCardStartDate", 0);
        if (oldMillis == 0) {
            //Set Current Date to 12:05 (12-hour clock)
            long millis = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            // HOUR is the 12-hour field, so AM/PM is kept. At 15:40:20 this gives 12:05:20 PM the
            // same day, and at 09:10:20 it gives 00:05:20. Seconds and milliseconds come from the
            // current time.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 5);
            oldMillis = cal.getTimeInMillis();

            //Store it in preferences
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("autoDayCardStartDate", oldMillis);
            edit.commit();
        }
        return oldMillis;
    }

    public static void advanceAutoDayCardStart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //Increase By a Day and Set Time to 12:05 (12-hour clock)
        long millis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // The day is added before the time fields are set. Tuesday 15:40 becomes Wednesday 12:05
        // PM, and Tuesday 09:10 becomes Wednesday 00:05.
        cal.add(Calendar.DATE, 1);  //Increase Date by 1
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 5);
        millis = cal.getTimeInMillis();
        //Store it in preferences
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("autoDayCardStartDate", millis);
        edit.commit();
    }


}
