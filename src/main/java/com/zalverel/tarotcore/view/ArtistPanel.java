/*
 * A scrollable artist page that other code fills by appending views to a content column found in
 * the inflated layout. The constructor looks up and styles the layout's fixed parts and sends
 * touches on the previous and next buttons to this panel's onClick. The add methods build an
 * image, caption, spacer, text row or link view, set its pixel size and margins, and append it in
 * call order. setPosition stores the shown index and hides whichever arrow would leave the artist
 * list, and onClick asks the owning activity to show the neighbouring index.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;

import java.util.List;

public class ArtistPanel extends RelativeLayout implements ActivityAware,
		View.OnClickListener
{

	public ArtistPanel(ArtistActivity activity)
	{
		super(activity);

		this.activity = activity;

		// Inflating with this panel as root puts the layout's children inside the panel, so the
		// findViewById calls below only work after this line.
		LayoutInflater.from(activity).inflate(AppResources.LayoutIds.artist_layout, this);

		contentLayout = (LinearLayout) findViewById(AppResources.IdRes.add_to_layout);


		ImageView footerDivider = (ImageView) findViewById(AppResources.IdRes.footerDivider);

		TarotAppController.settingsManager.styleDivider(footerDivider);

		View buttonLayout = findViewById(AppResources.IdRes.buttons);

		TarotAppController.settingsManager.styleButtonBar(buttonLayout);

		View listView = findViewById(android.R.id.list);

		TarotAppController.settingsManager.styleListView(listView);

		previousButton = (TextView) findViewById(AppResources.IdRes.previous_button);

		TarotAppController.settingsManager.styleActionText(previousButton, false);

		nextButton = (TextView) findViewById(AppResources.IdRes.next_button);

		TarotAppController.settingsManager.styleActionText(nextButton, false);

		// Both arrows get this panel as their click target, so onClick must tell them apart by
		// comparing the view it receives.
		nextButton.setOnTouchListener(new TextColorTouchListener(this));

		previousButton.setOnTouchListener(new TextColorTouchListener(this));
	}

	/**
	 * The dp value is converted to pixels, and a full-width empty view of that height is appended
	 * to the content column.
	 */
	public void addSpacer(int spaceDp)
	{
		Context context = getContext();
		View spacer = new View(context);
		Resources res = context.getResources();

		int height = ViewUtils.dpToPx(res, spaceDp);

		contentLayout.addView(spacer, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
	}

	/**
	 * Width, height and margins are given in dp. A null listener leaves the image without touch
	 * handling.
	 */
	public void addImageButton(int resId,
							   int width,
							   int height,
							   int topMargin,
							   int bottomMargin,
							   View.OnClickListener listener)
	{
		Context context = getContext();
		Resources res = context.getResources();
		ImageView embed = new ImageView(context);

		embed.setScaleType(ImageView.ScaleType.FIT_CENTER);

		embed.setImageResource(resId);

		if(null != listener)
		{
			embed.setOnTouchListener(new ViewTouchListener(listener));
		}

		// Sizes become pixels before the screen-size factor is applied, so the factor works on
		// pixel values.
		width = ViewUtils.dpToPx(res, width);
		height = ViewUtils.dpToPx(res,height);

		// Enlarge the image on bigger screens
		if(TarotAppController.settingsManager.isExtraLarge())
		{
			width *= 2;
			height *= 2;
		}
		else if(TarotAppController.settingsManager.isLarge())
		{
			width *= 1.25;
			height *= 1.25;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width,
				height);

		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = ViewUtils.dpToPx(res, topMargin);
		params.bottomMargin = ViewUtils.dpToPx(res, bottomMargin);

		contentLayout.addView(embed, params);
	}

	/**
	 * The gravity argument aligns the text inside a full-width row, and the row gets 5 dp of space
	 * above and below.
	 */
	public void addCaption(String string, int gravity)
	{
		TextView captionText = new TextView(getContext());
		captionText.setGravity(gravity);
		captionText.setText(string);
		TarotAppController.settingsManager.styleText(captionText, false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.topMargin = params.bottomMargin = ViewUtils.dpToPx(getResources(), 5);

		contentLayout.addView(captionText, params);
	}

	/**
	 * The row spans the full width with centred text, and touches go through the colour-changing
	 * listener to the given listener.
	 */
	public void addButtonRow(String string, final View.OnClickListener listener)
	{
		TextView captionText = new TextView(getContext());
		captionText.setText(string);
		captionText.setGravity(Gravity.CENTER_HORIZONTAL);
		TarotAppController.settingsManager.styleActionText(captionText, false);
		captionText.setOnTouchListener(
				new TextColorTouchListener(listener));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		contentLayout.addView(captionText, params);
	}

	/**
	 * A tap opens the URL with an ACTION_VIEW intent from the panel's context, which must be an
	 * Activity. Any exception is logged and dropped, so a failed tap leaves the screen as it was.
	 */
	public void addLink(String string, final String url)
	{
		addButtonRow(string, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Activity parent = (Activity) getContext();
					parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					parent.overridePendingTransition(
							AppResources.AnimIds.fade_in,
							AppResources.AnimIds.fade_out);
				}
				catch(Exception e)
				{
					ViewUtils.logError(ArtistPanel.this, "getArtistPanel", e);
				}
			}
		});
	}

	/**
	 * ActivityAware callbacks are no-ops for this panel.
	 */
	@Override
	public void closeCursor()
	{
	}

	@Override
	public void attachActivity(BaseActivity previousActivity)
	{
	}

	@Override
	public void detach(BaseActivity nextActivity)
	{
	}

	@Override
	public void setScrollView(ScrollView view)
	{
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
									Intent data)
	{
		// Returning false reports that this panel did nothing with the result.
		return false;
	}

	/**
	 * The owning activity, used by onClick to move to another artist.
	 */
	protected ArtistActivity activity;
	/**
	 * The column that every add method appends to, in call order.
	 */
	LinearLayout contentLayout;
	TextView nextButton;
	TextView previousButton;

	@Override
	public void onClick(View v)
	{
		// Only the two arrows are told apart here. Bounds are not checked, so the buttons hidden
		// by setPosition are what keep the index in range.
		if(v == nextButton)
		{
			activity.showArtist(position + 1);
		}
		else if(v == previousButton)
		{
			activity.showArtist(position - 1);
		}
	}

	/**
	 * Index of the artist shown. It stays 0 until setPosition is called.
	 */
	int position;

	/**
	 * Call after construction and before the arrows are used. With position 0 in a list of 3,
	 * previous is hidden and next is shown. At position 2, next is hidden. An empty list gives
	 * size minus 1 = -1, so next is hidden.
	 */
	public void setPosition(int i)
	{
		position = i;

		List<LabelledItem> list = TarotAppController.defaultStateListener.getArtists();

		if(position == 0)
		{
			previousButton.setVisibility(View.GONE);
		}
		else
		{
			previousButton.setVisibility(View.VISIBLE);
		}

		if(position >= list.size() - 1)
		{
			nextButton.setVisibility(View.GONE);
		}
		else
		{
			nextButton.setVisibility(View.VISIBLE);
		}

	}

}
