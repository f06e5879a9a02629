package com.zalverel.tarotcore;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Shrinks the activity's content view when the visible window area loses more than a quarter of the screen height (e.g. soft keyboard shown)
public class SoftInputResizer
	{
	private View contentView;
	private FrameLayout.LayoutParams contentParams;
	private int previousVisibleHeight;

	public static void assistActivity(Activity activity)
		{ new SoftInputResizer(activity); }

	/**
	 * Takes the first child of android.R.id.content. Its layout params must be
	 * FrameLayout.LayoutParams for the cast below.
	 */
	private SoftInputResizer(Activity activity)
		{
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);
		
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
			@Override
			public void onGlobalLayout()
				{ resizeContent(); }
			});
		
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		}

	private void resizeContent()
		{
		int visibleHeight = computeVisibleHeight();
		// Skips work when the visible height is unchanged. requestLayout triggers another global
		// layout, which then stops here.
		if (visibleHeight != previousVisibleHeight)
			{
			int screenHeight = contentView.getRootView().getHeight();
			int heightDifference = screenHeight - visibleHeight;
			// Example: root 1920, visible 1100, difference 820 > 480, so the height becomes 1100.
			// Visible 1800 gives difference 120, so the height stays 1920.
			if (heightDifference > (screenHeight / 4))
				contentParams.height = screenHeight - heightDifference;
			else
				contentParams.height = screenHeight;
			
			contentView.requestLayout();
			previousVisibleHeight = visibleHeight;
		} }

	private int computeVisibleHeight()
		{
		Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		// The visible frame excludes the area covered by the soft keyboard.
		return (r.bottom - r.top);
	} }
