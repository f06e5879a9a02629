/*
 * Forwards a click to SchemaDetailView.launchLinkedApp, casting the clicked view's context to
 * Activity, so the view must be shown in an Activity context or the cast throws.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.view.View;

class LaunchLinkedAppListener implements View.OnClickListener
{
	final SchemaDetailView schemaDetailView;
	
	
	LaunchLinkedAppListener(SchemaDetailView schemaDetailView)
	{
		this.schemaDetailView = schemaDetailView;
	}
	
	public void onClick(View view)
	{
		schemaDetailView.launchLinkedApp((Activity)view.getContext());
	}

}
