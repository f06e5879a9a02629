/*
 * Shows a scrolling list of promoted decks and sends the user to a deck's store details page when
 * one is tapped. onCreate loads the AppPromo list from the default state listener and hands it to
 * DeckAdapter, which creates or reuses a row view and its DeckViewHolder for each position. The
 * holder styles and wires the row's views once, then bind refills them for whichever deck the row
 * shows now. Its onClick reads that bound deck and calls openDeckLink on the enclosing activity.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppPromo;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;

import java.util.List;

/**
 * Lists the decks from getSections. Tapping a row's card images, title or free label opens that
 * deck's store page.
 */
public class MoreDecksActivity extends BaseActivity
{
	//on screen views
	ListView deckList;
	
	//data elements
	DeckAdapter adapter;
	/**
	 * Filled once in onCreate and given to DeckAdapter, so rows appear in this list's order.
	 */
	List<AppPromo> decks;
	
	/**
	 * Builds the URL by appending the package name to marketDetailsUrl, so package p gives
	 * marketDetailsUrl followed by p. When pro features are shown, a referrer query naming
	 * prefsName as the source is added. The URL goes out as an ACTION_VIEW intent, so whichever
	 * app handles it opens the page.
	 */
	public void openDeckLink(Activity activity, String packageName)
	{
		String url = TarotAppController.marketDetailsUrl + packageName;
		if(TarotAppController.showProFeatures)
		{
			url += "&referrer=utm_source=" +  TarotAppController.prefsName + "&utm_medium=app&utm_campaign=more decks";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
		activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);	
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        TarotRegistry.eventTracker.trackEvent(this, "More Decks");
        
        //set view
        setContentView(AppResources.LayoutIds.activity_more_decks);
        BackgroundView bg = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(bg);
        
        deckList = (ListView) findViewById(android.R.id.list);
        
        decks = TarotAppController.defaultStateListener.getSections(this);
        // The layout id reaches ArrayAdapter, but getView never calls the superclass and inflates
        // deck_ad itself.
        adapter = new DeckAdapter(this, AppResources.LayoutIds.deck_ad, decks);
        deckList.setAdapter(adapter);
	}
	
	public class DeckAdapter extends ArrayAdapter<AppPromo> 
	{
		public DeckAdapter(Context context, int resource, List<AppPromo> objects) 
		{
			super(context, resource, objects);
		}

		/**
		 * A new row gets a DeckViewHolder stored as its tag, and a recycled convertView takes its
		 * holder back from that tag, so the holder and the row view always travel together.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			
			try
			{
				//Call findViewById as little as possible
				DeckViewHolder viewHolder;
				if (rowView == null) 
				{
					LayoutInflater inflater = LayoutInflater.from(getContext());
				    rowView = inflater.inflate(AppResources.LayoutIds.deck_ad, parent, false);
				    viewHolder = new DeckViewHolder(rowView);
				    rowView.setTag(viewHolder);
				}
				else
				{
				    viewHolder = (DeckViewHolder) rowView.getTag();
				}
				
				//fill the row with the deck's data
				AppPromo rowDeck = getItem(position);
				viewHolder.bind(rowDeck, position);
			}
			catch(Exception e)
			{
				// Any failure while inflating or binding is logged and not rethrown; the method
				// then returns whatever rowView holds at that point.
				ViewUtils.logError(this, "getView", e);
			}
			
			return rowView;
		}
	}
	
	/**
	 * Holds one row's views and the deck last bound to it; since rows are reused, deck changes on
	 * each bind.
	 */
	public class DeckViewHolder implements View.OnClickListener
	{
		public AppPromo deck;
		View root;
		
		TextView title;
		TextView subtitle;
		TextView description;
		
		ImageView cardImage1;
		ImageView cardImage2;
		ImageView cardImage3;
		TextView freeLabel;
		
		public DeckViewHolder(View row)
		{
			root = row;
			TarotAppController.settingsManager.styleRoundedBox(root, true, false, false);
			
			title = (TextView) row.findViewById(AppResources.IdRes.deck_title);
			TextStyles.styleTitleText(title);
			subtitle = (TextView) row.findViewById(AppResources.IdRes.deck_subtitle);
			TextStyles.applyBodyFont(subtitle);
			description = (TextView) row.findViewById(AppResources.IdRes.deck_description);
			TextStyles.applyBodyFont(description);
			
			cardImage1 = (ImageView) row.findViewById(AppResources.IdRes.card_image_1);
			cardImage1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			cardImage2 = (ImageView) row.findViewById(AppResources.IdRes.card_image_2);
			cardImage2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			cardImage3 = (ImageView) row.findViewById(AppResources.IdRes.card_image_3);
			cardImage3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			freeLabel = (TextView) row.findViewById(AppResources.IdRes.free);
			
			// One listener serves all five tappable views, with this holder as its click target;
			// subtitle and description get no touch listener.
			ViewTouchListener touchListener = new ViewTouchListener(this);
			cardImage1.setOnTouchListener(touchListener);
			cardImage2.setOnTouchListener(touchListener);
			cardImage3.setOnTouchListener(touchListener);
			title.setOnTouchListener(touchListener);
			freeLabel.setOnTouchListener(touchListener);			
		}
		
		/**
		 * Every view is reset, not only the present values, because a reused row still carries the
		 * previous deck's text and visibility. A null tagline or description hides its view with
		 * GONE so it takes no space, and a deck that is not featured hides the label.
		 */
		public void bind(AppPromo data, int position)
		{
			deck = data;
			title.setText(deck.name);
			if(deck.tagline != null)
			{
				subtitle.setText(deck.tagline);
				subtitle.setVisibility(View.VISIBLE);
			}
			else
			{
				subtitle.setVisibility(View.GONE);
			}
			
			if(deck.description != null)
			{
				description.setText(deck.description);
				description.setVisibility(View.VISIBLE);
			}
			else
			{
				description.setVisibility(View.GONE);
			}			
			
			// Each image slot takes a drawable looked up by name in the app's resources: icon,
			// banner, then thumbnail.
			cardImage1.setImageResource(BitmapUtils.getDrawableId(getResources(), deck.iconName));
			cardImage2.setImageResource(BitmapUtils.getDrawableId(getResources(), deck.bannerName));
			cardImage3.setImageResource(BitmapUtils.getDrawableId(getResources(), deck.thumbnailName));
						
			if(deck.featured)
			{
				freeLabel.setText("free");
				TextStyles.styleLabelText(freeLabel);
				freeLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				freeLabel.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v)
		{
			// Uses the deck from the latest bind, so a recycled row opens the deck it currently
			// shows.
			openDeckLink(MoreDecksActivity.this, deck.packageName);
		}
	}
}
