/*
 * Shows a scrolling credits screen with the Google Play services open-source licence text.
 * onCreate sets the content view, styles the background, configures the title and puts a
 * CreditsLayout holding the licence text, fetched from GoogleApiAvailability, into the scroll
 * view. onResume then attaches the activity to that layout.
 */
package com.zalverel.tarot.google;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.CreditsLayout;
import com.zalverel.tarotcore.view.TitleView;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayCreditsActivity extends BaseActivity {

    TitleView titleView;
    CreditsLayout creditsLayout;

    // Creates the Google credits activity.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Add analytics here.
        TarotRegistry.eventTracker.trackEvent(this, "credits");

        // Must come before the findViewById calls, which search this layout.
        setContentView(AppResources.LayoutIds.activity_scroll);

        BackgroundView background = (BackgroundView)findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(background);

        titleView = (TitleView)findViewById(AppResources.IdRes.title_view);
        titleView.setController(this);
        titleView.setInteractive(true);

        getResources();
        titleView.setLabels("GOOGLE CREDITS", null);

        ScrollView scrollView = (ScrollView) findViewById(AppResources.IdRes.scroll_view);

        creditsLayout = new CreditsLayout(this);

        // Passed straight to addHeading, along with the value 3.
        String realAccount = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(this);

        creditsLayout.addHeading(realAccount, 3);

        // Add the layout to the scroll.
        scrollView.addView(creditsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // creditsLayout is assigned in onCreate, which always runs before onResume, so it is set
        // here; the activity is attached again on every resume.
        creditsLayout.attachActivity(this);
    }

}
