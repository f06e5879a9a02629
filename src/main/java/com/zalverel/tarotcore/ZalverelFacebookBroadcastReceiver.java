/*
 * Receives Facebook app-call results and only logs them. The success or failure of a photo upload
 * goes to the debug log with its call id, and reason and extras are unused.
 */
package com.zalverel.tarotcore;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

public class ZalverelFacebookBroadcastReceiver extends FacebookBroadcastReceiver
	{
	@Override
	protected void onSuccessfulAppCall(String callId, String reason, Bundle extras)
		{
		Log.d("HelloFacebook", String.format("Photo uploaded by call " + callId + " succeeded."));
		}

	@Override
	protected void onFailedAppCall(String callId, String reason, Bundle extras)
		{
		Log.d("HelloFacebook", String.format("Photo uploaded by call " + callId + " failed."));
		}
	}
