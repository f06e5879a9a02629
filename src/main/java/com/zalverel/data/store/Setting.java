/*
 * Keeps one named theme setting in SharedPreferences under a key made from the theme title and the
 * setting name. getValue reads the stored value once and caches it, and setValue writes both the
 * cache and the preference. sanitize passes values through unchanged here and is a public hook
 * that subclasses can override.
 */
package com.zalverel.data.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting {
    public int sortOrder;
    public Theme theme;
    public String name;
    public String description;
    public String defaultValue;
    public String cachedValue;
    public String[] choices;

    public Setting(int sortOrder, Theme theme, String name, String choiceString, String defaultValue) {
      this.sortOrder = sortOrder;
      this.theme = theme;
      this.name = name;
      this.defaultValue = sanitize(defaultValue);
      this.choices = parseChoices(choiceString);
    }

    /**
     * Leaves theme null, so getKey, and with it getValue and setValue, needs theme assigned first.
     */
    public Setting(String name, String description, String defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * Splits on commas and trims whitespace around them: "a , b,c" becomes ["a","b","c"]. Space
     * before the first item or after the last is kept. A null string gives null choices.
     */
    private String[] parseChoices(String choiceString) {
      String[] choices = null;

      if (choiceString != null) {
        choices = choiceString.split("\\s*,\\s*");
        for (int i = 0; i < choices.length; i++)
            choices[i] = sanitize(choices[i]);
      }

      return choices;
    }

    /**
     * Later calls return the cached value without reading preferences, so a change made elsewhere
     * to the stored preference is not seen.
     */
    public String getValue(Context context) {
      if (cachedValue == null) {      
    	  cachedValue = sanitize(PreferenceManager.getDefaultSharedPreferences(context).getString(getKey(), defaultValue));
    	  if (cachedValue != defaultValue)
    		  cachedValue = sanitize(cachedValue);
      }
      return cachedValue;
    }
    
    public String sanitize(String value) {
        return value;
    }

    /**
     * commit writes synchronously before returning.
     */
    public void setValue(Context context, String value) {
      cachedValue = value;
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putString(getKey(), value);
      editor.commit();
    }

    public String[] getChoices() {
      return choices;
    }

    /**
     * Example: theme title "Classic" with name "font" gives "Classic--font".
     */
    public String getKey() {
      return theme.title+"--"+name;
    }
}
