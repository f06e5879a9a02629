/*
 * Shows the credits screen with a styled background, a title carrying the credits label, and a
 * scroll view holding a content view built by the view factory. The content is handed the activity
 * through attachActivity on every resume, not only at creation.
 */
package com.zalverel.tarotcore.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.TitleView;

public class CreditsActivity extends BaseActivity {

    TitleView titleView;
    ActivityAware creditsContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TarotRegistry.eventTracker.trackEvent(this, "credits");

        setContentView(R.layout.activity_scroll);

        BackgroundView background = (BackgroundView) findViewById(R.id.background);
        TarotAppController.settingsManager.styleBackground(background);

        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setController(this);
        titleView.setInteractive(true);

        Resources res = getResources();
        titleView.setLabels(res.getString(R.string.zalverel_credits), null);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // The factory result is cast to View when added, so it must be both a View and
        // ActivityAware.
        creditsContent = TarotAppController.settingsManager.viewFactory.createDefaultView(this);
        scrollView.addView((View) creditsContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        creditsContent.attachActivity(this);
    }
}
