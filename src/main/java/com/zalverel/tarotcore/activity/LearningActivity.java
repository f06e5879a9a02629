/*
 * Shows the "using the tarot" section, either as a menu of topics or as a single topic when a
 * "position" extra is supplied. The topics come from the default state listener, and showTopic
 * replaces the content frame with a view built by the view factory for the chosen index.
 * contentView keeps whichever view is on screen, the menu or the topic, and it is re-attached to
 * the activity on every resume.
 */
package com.zalverel.tarotcore.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.CardSlot;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.MenuList;
import com.zalverel.tarotcore.view.TitleView;

import com.zalverel.tarot2.TarotRegistry;

public class LearningActivity extends BaseActivity
	{
    /**
     * Entries supplied by the listener; showTopic indexes into this array, so a position must lie
     * within its bounds.
     */
    CardSlot[] topics;

    TitleView titleView;
    FrameLayout contentLayout;

    ActivityAware contentView;
	
	public void showTopic(int pos) {
        contentLayout.removeAllViews();

        CardSlot topic = topics[pos];
        Resources resources = getResources();
        // The subtitle is the string resource whose id is stored in the topic's position field.
        titleView.setLabels("USING THE TAROT", resources.getString(topic.position));

        contentView = TarotAppController.settingsManager.viewFactory.createLearningView(this, topics, pos);

        contentLayout.addView((View) contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        TarotRegistry.eventTracker.trackEvent(this, "about - using the tarot");

        setContentView(AppResources.LayoutIds.activity_frame);

        final BackgroundView backgroundView = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(backgroundView);

        titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
        titleView.setController(this);
        titleView.setInteractive(true);

        contentLayout = (FrameLayout) findViewById(AppResources.IdRes.layout);

        topics = TarotAppController.defaultStateListener.getMenuEntries(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // If the extras lack "position", getInt returns 0, so the first topic is shown.
            showTopic(extras.getInt("position"));
        }
        else {
            titleView.setLabels("USING THE TAROT", null);

            MenuList menuList = new MenuList(this);

            contentLayout.addView(menuList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            menuList.setStyle((byte) 3);

            TarotAppController.defaultStateListener.addMenuItems(this, menuList, topics);

            contentView = menuList;
        }
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // contentView is set on both paths of onCreate, so it is non-null here.
        contentView.attachActivity(this);
	}

	}
