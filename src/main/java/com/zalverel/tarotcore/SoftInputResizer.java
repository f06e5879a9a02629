package com.zalverel.tarotcore;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Shrinks the activity's content view when the visible part of the content frame loses more than a quarter of its height (e.g. soft keyboard shown)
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
			int screenHeight = ((View) contentView.getParent()).getHeight();
			int heightDifference = screenHeight - visibleHeight;
			// Example: frame 1800, visible 1000, difference 800 > 450, so the height becomes 1000.
			// Visible 1800 gives difference 0, so the height stays 1800.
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
		int[] frameTop = new int[2];
		((View) contentView.getParent()).getLocationOnScreen(frameTop);
		// The visible frame excludes the area covered by the soft keyboard; the content frame
		// starts below the action bar.
		return (r.bottom - frameTop[1]);
	} }
