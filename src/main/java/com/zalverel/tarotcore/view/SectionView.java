package com.zalverel.tarotcore.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;

/**
 * The Home menu, from the home layout: single card, card of the day, spreads, browse cards,
 * journal, about and themes. Each button calls the TarotAppController helper that opens its job.
 */
public class SectionView extends FrameLayout implements ActivityAware, View.OnClickListener {

    static final int[] buttonIds = {
            AppResources.IdRes.single_card_button,
            AppResources.IdRes.day_card_button,
            AppResources.IdRes.spreads_button,
            AppResources.IdRes.browse_card_button,
            AppResources.IdRes.journal_button,
            AppResources.IdRes.about_button,
            AppResources.IdRes.settings_button };

    BaseActivity activity;

    public SectionView(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(AppResources.LayoutIds.home, this);
        for (int id : buttonIds)
            findViewById(id).setOnClickListener(this);
    }

    /**
     * The buttons are text views in the theme's home text style.
     */
    private void styleButtons() {
        for (int id : buttonIds)
            TarotAppController.settingsManager.styleHomeText((TextView) findViewById(id), false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.single_card_button)
            TarotAppController.selectSingleCard(activity);
        else if (id == AppResources.IdRes.day_card_button)
            TarotAppController.openSavedSpread(activity);
        else if (id == AppResources.IdRes.spreads_button)
            TarotAppController.selectSpreadTutorial(activity);
        else if (id == AppResources.IdRes.browse_card_button)
            TarotAppController.openBrowseCards(activity);
        else if (id == AppResources.IdRes.journal_button)
            TarotAppController.openJournal(activity);
        else if (id == AppResources.IdRes.about_button)
            TarotAppController.openProfile(activity);
        else if (id == AppResources.IdRes.settings_button)
            TarotAppController.defaultStateListener.onScreenDestroyed(activity);
    }

    /**
     * Called on start and after a change of theme, so the buttons take the current theme.
     */
    @Override
    public void attachActivity(BaseActivity activity) {
        this.activity = activity;
        styleButtons();
    }

    @Override
    public void detach(BaseActivity activity) {
    }

    @Override
    public void closeCursor() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void setScrollView(ScrollView scrollView) {
    }

}
