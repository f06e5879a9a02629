package com.zalverel.tarotcore.view;

import android.content.Intent;
import android.widget.ScrollView;

import com.zalverel.tarotcore.activity.BaseActivity;

/**
 * A content view that an activity attaches, detaches, passes its results and scroll view to, and
 * releases when it is done.
 */
public interface ActivityAware {

	void attachActivity(BaseActivity activity);
	void detach(BaseActivity activity);
	void closeCursor();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	void setScrollView(ScrollView scrollView);

}
