/*
 * Shows a studio page on a plain black background with a banner and a footer image, plus a menu
 * list that the default state listener fills. A single click listener opens the website and is
 * shared by the banner layout, the banner image and the footer. The footer is widened on medium
 * and large screens, and the menu list gets style 2 before the listener refreshes its items.
 */
package com.zalverel.tarotcore.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.MenuList;

public class ZalveRelActivity extends BaseActivity {

    MenuList menuList;

    /**
     * Shared by the banner layout, the banner image and the footer, so every tap on the header or
     * footer opens the website.
     */
    View.OnClickListener website = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextStyles.openWebsite(ZalveRelActivity.this);
        }
    };
			
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);


        TarotRegistry.eventTracker.trackEvent(this, "examplestudio");

        int layoutId = AppResources.LayoutIds.activity_header_menu_list;
        setContentView(layoutId);

        final BackgroundView backgroundView = (BackgroundView) findViewById(AppResources.IdRes.background);
        backgroundView.setBackgroundStyle("color");
        backgroundView.setColor(Color.BLACK);

        View gtHeader = findViewById(AppResources.IdRes.banner);
        TextStyles.applyLayoutPadding(gtHeader);
        gtHeader.setOnClickListener(website);

        ImageView bannerImageView = (ImageView) findViewById(AppResources.IdRes.bannerImage);
        bannerImageView.setImageResource(AppResources.DrawableIds.galaxy_tone_header);
        bannerImageView.setOnClickListener(website);

        ImageView websiteBot = (ImageView) findViewById(AppResources.IdRes.footer);
        websiteBot.setVisibility(View.VISIBLE);
        websiteBot.setImageResource(AppResources.DrawableIds.gt_website_text);
        // The footer takes the listener through a touch-listener wrapper rather than
        // setOnClickListener.
        websiteBot.setOnTouchListener(new ViewTouchListener(website));

        // The medium-screen check comes first: medium screens get 300dp, large ones 400dp, and
        // others keep the width from the layout.
        if (TarotAppController.settingsManager.isMediumScreen()) {
            websiteBot.getLayoutParams().width = ViewUtils.dpToPx(getResources(),300);
        }
        else if (TarotAppController.settingsManager.isLarge()) {
            websiteBot.getLayoutParams().width = ViewUtils.dpToPx(getResources(),400);
        }

        menuList = ((MenuList) findViewById(android.R.id.list));
        // Style 2 is set before the listener fills the list.
        menuList.setStyle((byte) 2);
        TarotAppController.defaultStateListener.refreshMenuList(this, menuList);
	}
	
}
