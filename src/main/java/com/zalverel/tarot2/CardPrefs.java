/*
 * Static helpers that read and write boolean settings in the app's default SharedPreferences, one
 * key per setting. Each setter commits at once, and each getter returns a fixed default until its
 * key has been written. The fallbacks of isAllowSave and isPro come from runtime state rather than
 * a constant.
 */
package com.zalverel.tarot2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class CardPrefs {

    public static void setReverseCards(Context anContext, boolean reverse) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("reverseCardPref", reverse);
        // commit() writes synchronously, so a getter called right after this returns the new
        // value.
        editor.commit();
    }

    static public boolean isReverseCards(Context anContext) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        // Returns false until setReverseCards has stored a value.
        return prefs.getBoolean("reverseCardPref", false);

    }

    static public void setReverseDay(Context anContext, boolean reverse) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("reverseDayPref", reverse);
        editor.commit();
    }

    static public boolean isReverseDay(Context anContext) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        return prefs.getBoolean("reverseDayPref", false);

    }

    static public void setMajorsOnly(Context anContext, boolean majorsonly) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("majorsOnlyPref", majorsonly);
        editor.commit();
    }

    /**
     * Reads "blankCardPref" and is false when the key is absent; TarotDeck uses it to decide
     * whether type 6 cards enter the deck.
     */
    static public boolean isBlankCard(Context anContext) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        return prefs.getBoolean("blankCardPref", false);

    }

    /**
     * The value passed as majorsonly is stored under "allowSavePref", the key isAllowSave reads.
     */
    static public void setAllowSave(Context anContext, boolean majorsonly) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("allowSavePref", majorsonly);
        editor.commit();
    }

    static public boolean isMajorsOnly(Context anContext) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        return prefs.getBoolean("majorsOnlyPref", false);

    }

    static public boolean isAllowSave(Context anContext) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        // While the key is absent, the result follows TarotRegistry.ready as read at each call, so
        // it can change with no write at all.
        return prefs.getBoolean("allowSavePref", TarotRegistry.ready);
    }

    static public boolean isPro(Context anContext) {
        Resources aRes = anContext.getResources();
        // The boolean resource is only the fallback; once "isProPref" is stored, the stored value
        // wins.
        boolean flag = aRes.getBoolean(ResourceIds.FeatureResourceIds.hasMonkey);
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(anContext);

        return prefs.getBoolean("isProPref", flag);
    }

}
