/*
 * Alarms do not survive a reboot, so this re-creates the daily alarm through NotificationReceiver
 * when notifications or the automatic day card are on. It first calls getAutoDayCardStartDate when
 * the automatic day card is on.
 */
package com.zalverel.tarotcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver 
	{
	@Override 
	public void onReceive(final Context context, Intent intent) 
		{
		// if either setting is on, set alarm 
		if (TarotPreferences.isNotificationOrAutoDayCard(context))
			{
			if (TarotPreferences.isAutoDayCard(context))
				TarotPreferences.getAutoDayCardStartDate(context);

			NotificationReceiver.scheduleDailyNotification(context);
		} } }
