/*
 * Shows the app's artists either as a tappable list or one artist at a time inside a single frame
 * container, replacing the container's only child on each switch. onCreate picks the starting mode
 * from the launch extras: "list" set to true opens the list, otherwise "position" (default 0)
 * opens that artist. Tapping a list entry calls showArtist with that entry's index. In list mode
 * the back key returns from an artist to the list before it leaves the activity.
 */
package com.zalverel.tarotcore.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;
import com.zalverel.tarotcore.view.TitleView;

import java.util.List;

public class ArtistActivity extends BaseActivity
{
	FrameLayout container;
	TitleView titleView;
	ActivityAware contentView;

	List<LabelledItem> artists;
	/**
	 * Index of the artist on screen; -1 means the list is showing, which onKeyDown uses to decide
	 * whether back returns to the list.
	 */
	int position = 0;

	/**
	 * True only when launched with "list" set; an activity opened straight at one artist lets back
	 * leave at once.
	 */
	boolean showList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TarotRegistry.eventTracker.trackEvent(this, "about - artist");

		setContentView(R.layout.activity_frame);
		BackgroundView bg = (BackgroundView) findViewById(R.id.background);
		TarotAppController.settingsManager.styleBackground(bg);

		container = (FrameLayout) findViewById(R.id.layout);
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setController(this);
		titleView.setInteractive(true);

		artists = TarotAppController.defaultStateListener.getArtists();
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			showList = extras.getBoolean("list", showList);
			if (showList)
			{
				showList();
			}
			else
			{
				position = extras.getInt("position", position);
				showArtist(position);
			}
		}
		else
			showArtist(position);

	}

	/**
	 * p must be a valid index into artists, or get throws; the view factory builds the content
	 * from the same index.
	 */
	public void showArtist(int p)
	{
		position = p;
		LabelledItem item = artists.get(p);
		titleView.setLabels(item.getLabel(this), null);
		contentView = TarotAppController.settingsManager.viewFactory.createArtistView(this, position);
		container.removeAllViews();
		container.addView((View) contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void showList()
	{
		position = -1;

		MenuList menuList = new MenuList(this);
		View.OnClickListener listener = new View.OnClickListener () {
			public void onClick(View v) {
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder) v.getTag();

				final int index = artists.indexOf(holder.item);
				showArtist(index);
			}
		};

		titleView.setLabels(this.getResources().getString(R.string.about_the_artist), null);
		menuList.setItems(artists, listener);
		contentView = menuList;
		container.removeAllViews();
		container.addView((View) contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && showList && position != -1)
		{
			showList();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;

	}
}
