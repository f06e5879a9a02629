/*
 * Displays one Collection2 artist entry in a rounded box inflated from a layout, with title,
 * subtitle and website texts, an icon, and a collapsible panel toggled by a rotating button. The
 * constructor styles the views and picks theme-matched expand and collapse icons. setSpreadArtist
 * fills the texts and icon and sends taps on the bottom link or the icon to the app's default
 * state listener. setExpanded and animateExpandIcon cooperate so the panel change happens before
 * the button icon swaps.
 */
package com.zalverel.tarotcore.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.data.store.Collection2;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

@SuppressLint("NewApi")
public class SpreadArtistView extends LinearLayout
{
	Collection2         spreadArtist;
	
	ImageButton         expandButton;
	LinearLayout        expandPanel;
	
	int                 collapseIconRes;
	int                 expandIconRes;
	
	TitleView           titleView;
	TextView            subtitleText;
	TextView            websiteLink;
	TextView            descriptionText;
	TextView            websiteText;
	TextView            websiteLinkBottom;
	ImageView           artistIcon;
	
	boolean             expanded = false;

	/**
	 * Takes a BaseActivity because the title view is given the activity as its controller.
	 */
	public SpreadArtistView(BaseActivity activity)
	{
		this(activity, null);
	}

	public SpreadArtistView(BaseActivity activity, AttributeSet attrs)
	{
		super(activity, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
	    inflater.inflate(AppResources.LayoutIds.spread_artist_view, this);
	    
	    RelativeLayout layout = (RelativeLayout) findViewById(AppResources.IdRes.layout);
	    
	    TarotAppController.settingsManager.styleRoundedBox(layout, false, true, false);
	    
	    titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
	    titleView.setController(activity);
	    titleView.setInteractive(true);

	    subtitleText = (TextView) findViewById(AppResources.IdRes.subtitle_text);
	    TarotAppController.settingsManager.applySubtitleStyle(subtitleText, false);
	    websiteLink = (TextView) findViewById(AppResources.IdRes.website_link);
	    TarotAppController.settingsManager.styleLinks(websiteLink, false);
	    descriptionText = (TextView) findViewById(AppResources.IdRes.description_text);
	    TarotAppController.settingsManager.styleBodyText(descriptionText, false);
	    websiteText = (TextView) findViewById(AppResources.IdRes.website_text);
	    TarotAppController.settingsManager.styleBodyText(websiteText, false);
	    websiteLinkBottom = (TextView) findViewById(AppResources.IdRes.website_link_bottom);
	    TarotAppController.settingsManager.styleLinks(websiteLinkBottom, false);
	    
	    artistIcon = (ImageView) findViewById(AppResources.IdRes.artist_icon);
	
	    expandPanel = (LinearLayout) findViewById(AppResources.IdRes.expand_panel);
	    expandButton = (ImageButton) findViewById(AppResources.IdRes.expand_button);
	    TarotAppController.settingsManager.styleView(expandButton);
	    
	    expandButton.setOnTouchListener(new ImageButtonTouchListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
	    		setExpanded(!expanded);
	    	}
	    }));

	    getResources();
		// The dark theme uses the plain collapse and expand drawables; any other theme uses the
		// _dark variants.
		if (TarotAppController.settingsManager.isDarkTheme())
		{
			collapseIconRes = AppResources.DrawableIds.ic_action_collapse;
			expandIconRes = AppResources.DrawableIds.ic_action_expand;
		}
		else
		{
			collapseIconRes = AppResources.DrawableIds.ic_action_collapse_dark;
			expandIconRes = AppResources.DrawableIds.ic_action_expand_dark;
		}
	    
    	// The button starts with the expand icon, matching expanded = false.
    	expandButton.setBackgroundResource(expandIconRes);
	}
	
	/**
	 * Below API 11 the panel is shown or hidden at once and the icon rotates immediately. From API
	 * 11 the panel animates and the icon turns when that animation ends.
	 */
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		
		if (this.expanded)
		{
			if (Build.VERSION.SDK_INT < 11)
			{
				expandPanel.setVisibility(View.VISIBLE);
				
				animateExpandIcon(this.expanded);
			}
			else
			{
				ViewAnimations.expand(expandPanel, new AnimationEndListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						// Reads the field when the animation ends, so a toggle made meanwhile is
						// reflected in the icon.
						animateExpandIcon(SpreadArtistView.this.expanded);
					}
				});
			}
		}
		else
		{
			if (Build.VERSION.SDK_INT < 11)
			{
				expandPanel.setVisibility(View.GONE);
				
				animateExpandIcon(expanded);
			}
			else
			{
				ViewAnimations.collapse(expandPanel, new AnimationEndListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						animateExpandIcon(SpreadArtistView.this.expanded);
					}
				});
			}
		}
	}
	
	/**
	 * Rotates the button half a turn about its centre over 150 ms, counter-clockwise when
	 * expanding. fillAfter holds the end pose until the listener swaps in the icon for the new
	 * state and clears the animation, which resets the rotation.
	 */
	public void animateExpandIcon(final boolean expanded)
	{
		float toDegrees = expanded ? -180 : 180;
		
		RotateAnimation rotateAnimation = new RotateAnimation(0, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(150);
		rotateAnimation.setFillAfter(true);
		expandButton.setAnimation(rotateAnimation);
		
		rotateAnimation.setAnimationListener(new AnimationEndListener()
		{
			public void onAnimationEnd(Animation animation1)
			{
				// Both icon ids are set in the constructor; the check leaves the background alone
				// if none was assigned.
				if (expandIconRes != 0)
				{
					if (expanded)
						expandButton.setBackgroundResource(collapseIconRes);
					else
						expandButton.setBackgroundResource(expandIconRes);
				}

				expandButton.clearAnimation();
			}
		});

		rotateAnimation.start();
	}

	public void setSpreadArtist(final Collection2 spreadArtist)
	{
		// spreadArtist must be non-null; its name, description, subtitle and website fill the
		// texts directly.
		this.spreadArtist = spreadArtist;

		titleView.setLabels(this.spreadArtist.name, null);
		
		descriptionText.setText(spreadArtist.description);
		
		websiteText.setText(spreadArtist.subtitle);
		websiteLink.setText(spreadArtist.website);
		websiteLinkBottom.setText(spreadArtist.website);
		
		OnClickListener artistClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				TarotAppController.defaultStateListener.onDataChanged((Activity) getContext(), spreadArtist);
			}
		};

		// Only the bottom link and the icon get the click listener; the top websiteLink is passed
		// to the icon's touch listener.
		websiteLinkBottom.setOnTouchListener(new TextColorTouchListener(artistClickListener));
		
		// The drawable id is looked up from the resource name stored on the artist.
		int drawableId = BitmapUtils.getDrawableId(getResources(), spreadArtist.resource);

		artistIcon.setImageResource(drawableId);
		artistIcon.setOnTouchListener(new TextAnimTouchListener(artistIcon, websiteLink, artistClickListener));
	}
}
