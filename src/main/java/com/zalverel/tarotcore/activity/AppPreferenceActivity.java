/*
 * Shows the app's settings screen from one of four preference XML resources, chosen by pro status
 * and by an optional preference intent extra. After loading, it looks up preferences by key and
 * attaches handlers only to those the loaded XML defines. Two handlers open other screens, one
 * resets the theme and relaunches this activity, and one re-arms the tutorials. Two more keep the
 * daily notification schedule in step with the enable switch and the chosen time. Every handler
 * catches and logs its own exceptions, and back and the home action leave with a fade or through
 * the app controller.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.NotificationReceiver;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;

public class AppPreferenceActivity extends PreferenceActivity
{

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The fade is applied once the activity begins finishing, matching the fades used when
        // opening the linked screens.
        overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		TarotRegistry.eventTracker.trackEvent(this, "app settings");

		Resources resources = getResources();
		// Pro status picks the full or free variant of whichever screen is loaded.
		boolean isPro = CardPrefs.isPro(this);

        int resId = AppResources.XmlIds.preferences;

		if (!isPro)
        {
			resId = AppResources.XmlIds.free_preferences;
        }

		setTitle(resources.getString(AppResources.StringIds.app_settings));

		//if directed
		Bundle extras = getIntent().getExtras();
		// A preference extra equal to cardoftheday, in any letter case, swaps in the day card
		// screen and its title. Any other value, or no extras at all, keeps the general screen.
		if(extras != null)
		{
			String command = extras.getString("preference");

			if ("cardoftheday".equalsIgnoreCase(command))
			{
				resId = isPro ? AppResources.XmlIds.cardofthedaypreferences : AppResources.XmlIds.free_cardofthedaypreferences;

				setTitle(resources.getString(AppResources.StringIds.day_card_settings));
			}
		}

		addPreferencesFromResource(resId);

        // findPreference returns null when the loaded XML has no such key, so each handler below
        // is attached only if its preference exists.
        Preference prefButton = (Preference)findPreference("socialnetworking");

        if (prefButton != null)
        {
            prefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {

                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {

                            try
                            {
                                Intent intent = new Intent(AppPreferenceActivity.this, ZalverelFacebookActivity.class);
                                startActivity(intent);
                                overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                            }
                            catch (Exception e)
                            {
                                ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceClick", e);
                            }

                            // Returning true marks the click as handled, even after a logged
                            // failure.
                            return true;
                        }

                    }
            );
        }


        prefButton = (Preference) findPreference("associations");

        if (prefButton != null)
        {
            prefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {

                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {

                            try
                            {
                                Intent intent = new Intent(AppPreferenceActivity.this, ShowSchemaListActivity.class);
                                startActivity(intent);
                                overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                            }
                            catch (Exception e)
                            {
                                ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceClick-associationsPref", e);
                            }

                            return true;
                        }

                    }
            );
        }


        // Resets the theme preferences and applies theme 0 from the settings manager. It then
        // finishes and relaunches this activity so the screen is rebuilt. The relaunch intent
        // carries no extras, so a reset started from the day card screen reopens on the general
        // settings screen.
        prefButton = (Preference) findPreference("reset");

        if (prefButton != null)
        {
            prefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {

                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {

                            try
                            {
                                TarotPreferences.resetTheme(AppPreferenceActivity.this);
                                TarotAppController.settingsManager.applyTheme(AppPreferenceActivity.this, TarotAppController.settingsManager.getTheme(AppPreferenceActivity.this, 0));

                                finish();

                                Intent intent = new Intent(AppPreferenceActivity.this, AppPreferenceActivity.class);
                                startActivity(intent);

                                // Zero animation ids turn off the transition for the relaunch.
                                overridePendingTransition(0, 0);

                                Toast.makeText(AppPreferenceActivity.this, "App Preferences Reset", Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception e)
                            {
                                ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceClick", e);
                            }

                            return true;
                        }

                    }
            );
        }


        prefButton = (Preference) findPreference("resetTutorial");

        if (prefButton != null)
        {
            prefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {

                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {

                            try
                            {
                                //show the notification dialog again
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppPreferenceActivity.this);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                editor.putBoolean("showNotificationDialog", true);

                                // commit writes synchronously, so the flag is stored before the
                                // toast appears.
                                editor.commit();

                                //reset tutorials
                                TarotPreferences.resetTutorials(AppPreferenceActivity.this);
                                TarotPreferences.setShowTutorial(AppPreferenceActivity.this, true);

                                Toast.makeText(AppPreferenceActivity.this, "Tutorial Reset", Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception e)
                            {
                                ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceClick", e);
                            }

                            return true;
                        }

                    }
            );
        }

        // notificationPref acts as a boolean switch. Enabling cancels any current daily
        // notification and schedules it again, while disabling only cancels. Each change is also
        // sent to the event tracker.
        Preference pref = (Preference) findPreference("notificationPref");

        if(pref != null)
        {
            pref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    try
                                    {
                                        if ("notificationPref".equals(preference.getKey()))
                                        {
                                            // A non-Boolean or null value throws here and is
                                            // caught below; the method still returns true.
                                            if ((Boolean) newValue)
                                            {
                                                TarotRegistry.eventTracker.trackEvent("Notification", "Enable", "Settings");

                                                NotificationReceiver.cancelDailyNotification(AppPreferenceActivity.this);
                                                NotificationReceiver.scheduleDailyNotification(AppPreferenceActivity.this);
                                            }
                                            else
                                            {
                                                TarotRegistry.eventTracker.trackEvent("Notification", "Disable", "Settings");

                                                NotificationReceiver.cancelDailyNotification(AppPreferenceActivity.this);
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceChange", e);
                                    }

                                    // Returning true lets the preference save newValue, and that
                                    // save happens after this listener returns.
                                    return true;
                                }
                            }
                    );
        }


        pref = (Preference) findPreference("notificationTimePref");

        if(pref != null)
        {
            pref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    try
                                    {
                                        // The time is stored explicitly because the preference has
                                        // not yet saved newValue when this listener runs, so
                                        // anything reading TarotPreferences during rescheduling
                                        // already sees the new time. The value must be a Long,
                                        // otherwise the cast throws and is logged.
                                        TarotPreferences.setNotificationTime(AppPreferenceActivity.this, (Long) newValue);
                                        //update an existing notification
                                        if(TarotPreferences.isNotification(AppPreferenceActivity.this))
                                        {
                                            NotificationReceiver.cancelDailyNotification(AppPreferenceActivity.this);
                                            NotificationReceiver.scheduleDailyNotification(AppPreferenceActivity.this);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        ViewUtils.logError(AppPreferenceActivity.this, "onPreferenceChange-time", e);
                                    }

                                    return true;
                                }
                            }
                    );
        }
    }

	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
        // Home goes through TarotAppController.navigateAfterRestore. Other items fall to the
        // default handling, whose result is returned.
        boolean result = true;

        switch (item.getItemId())
		{

			case android.R.id.home:

                TarotAppController.navigateAfterRestore(this, null, true);
			break;

			default:
                result = super.onMenuItemSelected(featureId, item);
			break;
		}

        return result;
	}




}
