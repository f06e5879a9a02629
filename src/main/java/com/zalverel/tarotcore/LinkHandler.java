/*
 * Opens the app's store page: perform starts an ACTION_VIEW intent for the market details URL plus
 * the package name, with a fade transition, and navigate does nothing.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalverel.tarotcore.view.ActionHandler;

public class LinkHandler implements ActionHandler
	{
	@Override
	public void perform(Activity activity)
		{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TarotAppController.marketDetailsUrl + TarotAppController.packageName)));
		activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		}

	@Override
	public void navigate(Activity activity, Class intentClass, String key, String payload)
		{
		}
}
