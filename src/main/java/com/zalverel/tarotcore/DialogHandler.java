/*
 * Declares dialog callbacks keyed by an action id string and a Spread: showing a tip, handling a
 * dismissed action dialog through a dismiss listener, and a closed notice.
 */
package com.zalverel.tarotcore;

import android.content.DialogInterface;

import com.zalverel.data.store.Spread;
import com.zalverel.tarotcore.activity.BaseActivity;

public interface DialogHandler {

	boolean showTip(BaseActivity aActivity, String aActionId, Spread dialogReading);
	boolean onDialogActionDismiss(BaseActivity aActivity, String aActionId, Spread dialogReading,
			DialogInterface.OnDismissListener dismissListener);
	void onDialogClosed();

}
