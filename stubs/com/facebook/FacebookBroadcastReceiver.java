/*
 * Stand-in for the Facebook SDK's receiver of results of calls made through the Facebook app. No
 * such call is made here; a broadcast it gets is reported as a failed call when its extras hold
 * an "error", else as a successful one, under the "call_id" extra.
 */
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String callId = intent.getStringExtra("call_id");
        if (extras != null && extras.containsKey("error")) {
            onFailedAppCall(callId, intent.getAction(), extras);
        } else {
            onSuccessfulAppCall(callId, intent.getAction(), extras);
        }
    }

    protected void onSuccessfulAppCall(String callId, String action, Bundle extras) {
    }

    protected void onFailedAppCall(String callId, String action, Bundle extras) {
    }
}
