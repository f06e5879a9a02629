/*
 * Home screen activity that loads the home layout, builds a controller view inside it, and opens a
 * shared reading from a Facebook object id given in the launching intent. The id is read in
 * onCreate and used once, when setAccessToken is called: with a token the card manager opens the
 * reading, without one a separate activity gets the id. onResume reattaches the home view after a
 * theme change, may show the rate dialog from the second resume on, and clears the current spread.
 */
package com.zalverel.tarotcore.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.BackgroundView;

public class HomeActivity extends BaseActivity {

    ActivityAware homeController;

    boolean firstResume = true;

    BackgroundView background2;

    /**
     * Holds the shared-reading id from onCreate until setAccessToken uses it; null means nothing
     * is waiting.
     */
    String facebookObjectId = null;

    @Override
    public void setAccessToken(AccessToken token) {
        super.setAccessToken(token);
        if(facebookObjectId != null) {
            if (token != null) {
                TarotAppController.cardManager.openSharedReading(this, accessToken, facebookObjectId);
            } else {
                Intent intent = new Intent(this, ZalverelFacebookActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.putExtra("facebook_object_id", facebookObjectId);
                startActivity(intent);
            }
            // Cleared after use so later token changes don't open the reading again.
            facebookObjectId = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);

        // The id is read only on a fresh start, so a recreated activity does not open the reading
        // a second time.
        if(savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                facebookObjectId = bundle.getString("facebook_object_id");
                if(facebookObjectId != null) {
                    // Set before super.onCreate so the flag is already true while the parent's
                    // onCreate runs.
                    facebookEnabled = true;
                }
            }
        }

        super.onCreate(savedInstanceState);
        TarotRegistry.eventTracker.trackEvent(this, "home");

        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        try {
            setContentView(AppResources.LayoutIds.activity_home);
        } catch(Exception e) {
            ViewUtils.logError(this, "onCreate", e);
        }

        background2 = (BackgroundView)findViewById(AppResources.IdRes.background);

        ViewGroup parent = (ViewGroup)findViewById(AppResources.IdRes.home_layout);
        homeController = TarotAppController.settingsManager.viewFactory.createGroupView(this, parent);

        TarotAppController.defaultStateListener.attachTo(this);
    }

    @Override
    protected void onResume() {

        Theme theme = TarotAppController.settingsManager.getTheme();
        // Runs before super.onResume, while this.theme still holds the previous theme; a different
        // theme reattaches the home view and redraws the background.
        if(TarotAppController.settingsManager != null && theme != null && this.theme != theme) {
            homeController.attachActivity(this);
            background2.refreshLayout(true);
        }

        super.onResume();

        TarotAppController.initRuntimeDb(this);

        boolean rateDisplayed = false;
        // No rate dialog on the first resume; from the second one on it may show, and when it does
        // the state listener is not attached.
        if (firstResume) {
            firstResume = false;
        } else {
            rateDisplayed = TarotAppController.showRateDialogIfDue(this);
        }

        if (!rateDisplayed) {
            TarotAppController.defaultStateListener.attachTo(this);
        }

        // Returning home clears any current spread in the card manager.
        TarotAppController.cardManager.setSpread(null);
        TarotAppController.navigationListener.showTip(this, null, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("saved", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller is reattached to this activity on every start.
        homeController.attachActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
