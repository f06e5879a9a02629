/*
 * Runs the daily card-of-the-day notification. scheduleDailyNotification sets a repeating alarm
 * whose PendingIntent broadcasts back to this receiver. onReceive then loads the database and
 * cards, takes the current reading and posts a notification built from its first card.
 * cancelDailyNotification removes both the alarm and that PendingIntent. Schedule and cancel match
 * the same PendingIntent through request code 2332 and this class, and the notification is posted
 * under id 2332, so each new one replaces the previous one.
 */
package com.zalverel.tarotcore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.activity.SingleCardActivity;

import java.util.Calendar;

public class NotificationReceiver extends BroadcastReceiver
	{

	public static void scheduleDailyNotification(Context context)
		{
		try
			{
			Intent pIntent = new Intent(context, NotificationReceiver.class);
			AlarmManager aIntent = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm that
			// is already set is left unchanged. A changed notification time only takes effect
			// after cancelDailyNotification has run.
			PendingIntent pIntentCheck = PendingIntent.getBroadcast(context, 2332, pIntent, PendingIntent.FLAG_NO_CREATE);
			if (pIntentCheck == null) // Not yet scheduled
				{
				PendingIntent pIntentReally = PendingIntent.getBroadcast(context, 2332, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				long time = TarotPreferences.getNotificationTime(context);
				
				// offset millis 0 to next day if that time has passed
				Calendar cal = Calendar.getInstance();
				
				// Only the hour and minute of the stored time are used; its date is ignored.
				cal.setTimeInMillis(time);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				
				cal.setTimeInMillis(System.currentTimeMillis());
				// Hours and minutes are compared. Example: stored 08:30, now 14:10, so the alarm goes to
				// tomorrow 08:30. Within the same hour the date stays today only before the stored minute.
				if (cal.get(Calendar.HOUR_OF_DAY) > hour || (cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) >= minute))
					cal.add(Calendar.DAY_OF_MONTH, 1);
				// Seconds are set to 0; set does not touch the milliseconds, which keep the
				// current time's value.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, minute, 0);

				// RTC alarms do not wake the device, so a due alarm is delivered when it next
				// wakes. INTERVAL_DAY repeats it every 24 hours from the first trigger.
				aIntent.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntentReally);
				}
			}
		catch (Exception e)
			{ ViewUtils.logError("NotificationReceiver", "startServiceTimer", e); }
		}
	
	/**
	 * Builds the notification from the spread's first card. Any exception is logged, and a
	 * failure shows nothing.
	 */
	private static void showDayCardNotification(Context context, Spread spread)
		{
		try
			{
			Card card = spread.getCardAt(0);
			Resources res = context.getResources();
			int minWidth = res.getInteger(AppResources.IntegerIds.card_file_width);
			int minHeight = res.getInteger(AppResources.IntegerIds.card_file_height);
			// The decode sample size is computed from the card file dimensions against the card
			// manager's major card minimum.
			int sampleSize = BitmapUtils.calculateSampleSize(minWidth, minHeight, TarotRegistry.cardManager.majorMinWidth, TarotRegistry.cardManager.majorMinHeight);

			// When the listener is null, the application's getStateListener() is called first. The
			// next statement dereferences TarotAppController.defaultStateListener directly.
			if (TarotAppController.defaultStateListener == null)
				((TarotApplication)context.getApplicationContext()).getStateListener();
				
			// The card is drawn from the Rider deck and reversed when CardPrefs.isReverseDay is
			// true.
			Bitmap bitmap = TarotAppController.defaultStateListener.createCardBitmap(context, card, TarotDeck.riderDeckName, CardPrefs.isReverseDay(context), false, sampleSize, 0, null);
			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setAutoCancel(true);
			builder.setSmallIcon(res.getIdentifier("icon", "drawable", context.getPackageName()));
			builder.setLargeIcon(bitmap);
			builder.setContentTitle(res.getString(AppResources.StringIds.card_of_the_day));
			builder.setContentText(card.name);

			Intent intent = new Intent(context, SingleCardActivity.class);
			intent.putExtra("appWidgetId", 1);
			Bundle extras = new Bundle();
			spread.saveToBundle(extras);
			intent.putExtras(extras);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// PendingIntent matching compares data but ignores extras, so putting the full intent
			// URI, extras included, into the data keeps one reading's PendingIntent from matching
			// another's.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))); // Set the data part to the generated Intent URI.
			
			// FLAG_UPDATE_CURRENT swaps new extras into an existing matching PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(2332, builder.getNotification());
			}
		catch (Exception e)
			{ ViewUtils.logError("NotificationReceiver", "showDayCardNotification", e); }
		}

	public static void cancelDailyNotification(Context context)
		{
		try
			{
			Intent pIntent = new Intent(context, NotificationReceiver.class);
			AlarmManager aIntent = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			// FLAG_UPDATE_CURRENT returns the existing PendingIntent or makes one, so both cancels
			// get an object. Cancelling the PendingIntent too lets the FLAG_NO_CREATE check in
			// scheduleDailyNotification find nothing and schedule again.
			PendingIntent pIntentCheck = PendingIntent.getBroadcast(context, 2332, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			aIntent.cancel(pIntentCheck);
			pIntentCheck.cancel();
			}
		catch (Exception e)
			{ ViewUtils.logError("NotificationReceiver", "clearServiceTimer", e); }
		}
	
	@Override
	public void onReceive(Context context, Intent intent)
		{
		try
			{
			// Nothing is loaded or shown while notifications are turned off.
			if (TarotPreferences.isNotification(context))
				{
				// A broadcast can arrive in a process where no activity has run, so the database
				// and cards are loaded before a reading is requested.
				TarotRegistry.initDatabase(context);
				TarotRegistry.reloadCards(context);

				Spread spread = TarotAppController.cardManager.handler.getCurrentReading(context);
				
				if (TarotPreferences.isNotification(context))
					showDayCardNotification(context, spread);
				}
			}
		catch (Exception e)
			{ ViewUtils.logError(this, "onReceive", e); }
	} }
