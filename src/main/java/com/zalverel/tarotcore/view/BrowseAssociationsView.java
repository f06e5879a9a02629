/*
 * Shows one deck as a vertical layout: a title box on top and a table of the deck's entries below
 * it. setSchema resets both parts and starts a background load. Display mode 1 uses GridLoadTask,
 * which fills rows of square icons; any other mode uses RowLoadTask, which puts one wide row per
 * entry. Each task fetches the cards off the UI thread and builds the table in onPostExecute. It
 * drops its result if setSchema has switched decks in the meantime. While launchOnClick is set,
 * touching an item opens BrowseCardsActivity for that entry.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.TarotAppController;

import java.util.List;

public class BrowseAssociationsView extends LinearLayout implements AdapterView.OnItemClickListener {

	/**
	 * Set from the constructor's context, so this view can only be inflated inside a BaseActivity;
	 * any other context fails the cast.
	 */
	BaseActivity host;

	/**
	 * Read each time an item is built in onPostExecute, so a change through setLaunch only affects
	 * items built after it.
	 */
	boolean launchOnClick = true;

	TextView titleView;

	TableLayout gridLayout;

	Deck schema;

	/**
	 * Entries of the current deck, replaced each time a load task finishes for the deck that is
	 * still current.
	 */
	List<DeckInfo> options;

	/**
	 * Pixel size of grid icons; GridLoadTask sets it before any createGridItem call, and
	 * createRowItem uses its own local value instead.
	 */
	int iconSize;

	/**
	 * Square ARGB_8888 bitmap of iconSize pixels, made by GridLoadTask and passed to setLoadAsync;
	 * it stays null until a grid load has run.
	 */
	Bitmap iconBitmap;

	/**
	 * Picks a dp size from inflectionId (called with the deck's sortIndex) and the screen
	 * settings, then converts it to pixels. Once screenSize is below 3, only density decides the
	 * size. For example, id 2 in portrait with screenSize 2 gives 160dp at density 240 but 180dp
	 * at 320. Any other id with screenSize 3 gives 200dp.
	 */
	public static int computeIconSize(Resources r, int inflectionId) {
		if(inflectionId == 2) {
			if(TarotAppController.settingsManager.landscape) {

				//Landscape icon size
				return TarotAppController.settingsManager.screenSize >= 4 ? ViewUtils.dpToPx(r, 300) :
										TarotAppController.settingsManager.screenSize == 3 ? ViewUtils.dpToPx(r, 250) :
												(TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenDensity < 320) ?
										ViewUtils.dpToPx(r, 120) : ViewUtils.dpToPx(r, 160);
			} else {
				//Portrait icon size
				return TarotAppController.settingsManager.screenSize >= 4 ? ViewUtils.dpToPx(r, 350) :
						TarotAppController.settingsManager.screenSize == 3 ? ViewUtils.dpToPx(r, 300) :
								(TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenDensity < 320) ?
										ViewUtils.dpToPx(r, 160) : ViewUtils.dpToPx(r, 180);
			}
		} else {
			//Other inflections
			return TarotAppController.settingsManager.screenSize >= 4 ? ViewUtils.dpToPx(r, 250) :
					TarotAppController.settingsManager.screenSize >=3 ? ViewUtils.dpToPx(r, 200) :
							(TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenDensity < 320) ?
						ViewUtils.dpToPx(r, 100) : ViewUtils.dpToPx(r, 120);
		}
	}

	public BrowseAssociationsView(Context context) {
		this(context, null);
	}

	public BrowseAssociationsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		host = (BaseActivity) context;

		this.setOrientation(LinearLayout.VERTICAL);

		//Title view
		titleView = new TextView(context);
		titleView.setTextIsSelectable(false);

		// Added before the table, so the title always sits on top in this vertical layout.
		addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		//Grid layout
		gridLayout = new TableLayout(context);

		// The table wraps its own width and is centered, so a few narrow columns do not stretch
		// across the screen.
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		gridParams.topMargin = ViewUtils.dpToPx(getResources(), 5);
		gridParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(gridLayout, gridParams);
	}

	/**
	 * Columns per grid row: for sortIndex 3, landscape comes from an integer resource and portrait
	 * is 3; for any other sortIndex, landscape is 4 and portrait is 2.
	 */
	public int columnCount(Deck schema) {
		if(schema.sortIndex == 3) {
			Resources r = getResources();
			return TarotAppController.settingsManager.landscape ? r.getInteger(AppResources.IntegerIds.encyclopedia_columns_landscape) : 3;
		} else {
			return TarotAppController.settingsManager.landscape ? 4 : 2;
		}
	}

	/**
	 * Builds one grid cell, whose icon is a square of the iconSize field, so it must run only
	 * after GridLoadTask has set that field. The cell is tagged with its DeckInfo.
	 */
	public View createGridItem(LayoutInflater inflator, Deck schema, DeckInfo deckInfo, ViewGroup parent) {

		View itemView = inflator.inflate(AppResources.LayoutIds.schema_option_grid, parent, false);

		//Icon
		AsyncImageView imageView = (AsyncImageView) itemView.findViewById(AppResources.IdRes.image_view);
		imageView.setCenterShadow(2);
		imageView.setTag(deckInfo);

		//Title text
		TextView titleText = (TextView) itemView.findViewById(AppResources.IdRes.option_text);

		//Square icon of the computed size
		ViewGroup.LayoutParams iconParams = imageView.getLayoutParams();
		// Changes the inflated params in place before the cell is attached, so the table lays the
		// cell out at this size.
		iconParams.width = iconParams.height = iconSize;

		imageView.setLoadAsync(iconBitmap);

		// With launching off, the icon gets no touch handler at all.
		if(launchOnClick) {

			imageView.setOnTouchListener(new ViewTouchListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(host, BrowseCardsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					// Uses the same extras as onItemClick, so both ways of opening
					// BrowseCardsActivity pass the entry id the same way.
					i.putExtra("schema_option", deckInfo.id);
					i.putExtra("show_info", true);

					host.startActivity(i);
					host.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
				}
			}));
		}

		//Set the bitmap and text
		final int fullResId = deckInfo.getIconId(getResources());

		// A non-positive id means no icon resource, so the image is cleared.
		if(fullResId > 0)
			imageView.loadCard(fullResId, iconSize, iconSize);
		else
			imageView.setImageBitmap(null);

		titleText.setText(org.apache.commons.lang3.text.WordUtils.capitalize(deckInfo.title));

		// Positions 1 and every other value both get the label style; only position 3 hides the
		// title.
		if(schema.position == 1) {
			TarotAppController.settingsManager.styleLabel(titleText, false);
		} else if(schema.position == 3) {
			titleText.setVisibility(View.GONE);
		} else {
			TarotAppController.settingsManager.styleLabel(titleText, false);
		}

		return itemView;
	}

	/**
	 * Builds one list row. Its icon height depends on the screen: 150dp at screenSize 4 or more,
	 * 125dp at size 3 with density below 320, otherwise 100dp. For example, size 3 at density 480
	 * gives 100dp.
	 */
	public View createRowItem(LayoutInflater inflator, Deck schema, DeckInfo deckInfo, ViewGroup parent) {

		View itemView = inflator.inflate(AppResources.LayoutIds.schema_row, parent, false);

		//Icon
		int iconSize;
		AsyncImageView imageView = (AsyncImageView) itemView.findViewById(AppResources.IdRes.spread_icon);

		ViewGroup.LayoutParams iconParams = imageView.getLayoutParams();

		//Text
		TextView titleText = (TextView) itemView.findViewById(AppResources.IdRes.title_text);
		TextView descText = (TextView) itemView.findViewById(AppResources.IdRes.subtitle_text);

		//Title
		titleText.setText(ViewUtils.formatTitle(deckInfo.title));
		TarotAppController.settingsManager.applyTitleStyle(titleText, false);

		//Desc text
		if(deckInfo.subtitle != null) {
			descText.setText(deckInfo.subtitle);
			TarotAppController.settingsManager.applySubtitleStyle(descText, false);
		} else {
			descText.setVisibility(View.GONE);
		}

		View.OnClickListener iconClickListener = null;

		if(launchOnClick) {

			iconClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(host, BrowseCardsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					i.putExtra("schema_option", deckInfo.id);
					i.putExtra("show_info", true);

					host.startActivity(i);
					host.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
				}
			};

			// The whole row takes the touch, and the listener is given the image and both texts
			// along with the click action.
			itemView.setOnTouchListener(new TextAnimTouchListener(imageView, titleText, descText, iconClickListener));
		}

		iconSize = TarotAppController.settingsManager.screenSize >= 4 ? ViewUtils.dpToPx(itemView.getResources(), 150) :
									(TarotAppController.settingsManager.screenSize >=3 && TarotAppController.settingsManager.screenDensity < 320) ?
							ViewUtils.dpToPx(itemView.getResources(), 125) :  ViewUtils.dpToPx(itemView.getResources(), 100);

		iconParams.height = iconSize;

		// An entry with a full resource shows a wide image instead of text. It loads at twice the
		// icon size in width with height 0, so 100dp gives 200dp, and its layout width wraps the
		// content.
		if(deckInfo.fullResource != null) {

			//Wide image replaces the text
			final int fullResId = deckInfo.getFullIconId(getResources());

			if(fullResId > 0) {
				imageView.loadCard(fullResId, iconSize * 2, 0);

				((LayoutParams) imageView.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
			} else {
				imageView.setImageBitmap(null);
			}

			titleText.setVisibility(View.GONE);
			descText.setVisibility(View.GONE);
		} else {

			iconParams.width = iconSize;

			final int resId = deckInfo.getIconId(getResources());

			if(resId > 0)
				imageView.loadCard(resId, iconSize, iconSize);
			else
				imageView.setImageBitmap(null);
		}

		// In a view that has only loaded rows, iconBitmap is still null here.
		imageView.setLoadAsync(iconBitmap);

		// A deck that is not visible hides every row icon but keeps the texts.
		if(!schema.visible) {
			imageView.setVisibility(View.GONE);
		}

		return itemView;
	}

	/**
	 * Uses the adapter's item id as the entry id, with the same extras and transition as the item
	 * listeners.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(host, BrowseCardsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra("schema_option", id);
		i.putExtra("show_info", true);

		host.startActivity(i);
		host.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	}

	public void setLaunch(boolean enabled) {
		launchOnClick = enabled;
	}

	/**
	 * Does nothing when the new deck has the same deckId as the current one, even if other fields
	 * differ. The argument must be non-null.
	 */
	public void setSchema(Deck schema) {

		if(this.schema == null || schema.deckId != this.schema.deckId) {

			this.schema = schema;

			//Title view
			if(this.schema.group != null) {

				titleView.setText(this.schema.group.trim());

				TarotAppController.settingsManager.styleRoundedBox(titleView, false, true, false);
				TarotAppController.settingsManager.styleTitle(titleView, false);

				final int viewPad = ViewUtils.dpToPx(getResources(), 5);

				titleView.setPadding(viewPad, viewPad, viewPad, viewPad);

				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}

			//Reset the layout before scrolling it
			gridLayout.removeAllViews();
			// Clears the old entries and scroll offset so the new deck starts empty at the top.
			gridLayout.scrollTo(0, 0);

			//Load the options
			if(schema.displayMode == 1)
				new GridLoadTask().execute();
			else
				new RowLoadTask().execute();
		}
	}

	/**
	 * Builds one single-item TableRow per entry, with all columns stretched to fill the width.
	 */
	private class RowLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Captured when the task is constructed in setSchema, right after the schema field is
		 * assigned.
		 */
		final Deck deck = schema;

		List<DeckInfo> cards;

		@Override
		protected void onPreExecute() {
			host.showProgress(null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the loaded cards are only read afterwards in onPostExecute,
			// on the UI thread.
			cards = deck.getCards();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			// Checks identity against the current schema. A stale result is discarded, but the
			// progress started in onPreExecute is still dismissed.
			if(deck != schema) {
				host.dismissProgress();
				return;
			}

			options = cards;

			LayoutInflater inflator = LayoutInflater.from(host);

			gridLayout.setStretchAllColumns(true);

			for(DeckInfo deckInfo : options) {

				TableRow row = new TableRow(gridLayout.getContext());

				row.addView(createRowItem(inflator, schema, deckInfo, row));

				gridLayout.addView(row);
			}

			host.dismissProgress();
		}
	}

	/**
	 * Lays entries left to right, cols per row, after fixing iconSize and iconBitmap for the
	 * cells.
	 */
	private class GridLoadTask extends AsyncTask<Void, Void, Void> {

		final Deck deck = schema;

		List<DeckInfo> cards;

		@Override
		protected void onPreExecute() {
			host.showProgress(null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			cards = deck.getCards();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if(deck != schema) {
				host.dismissProgress();
				return;
			}

			options = cards;

			LayoutInflater inflator = LayoutInflater.from(host);

			iconSize = computeIconSize(getResources(), schema.sortIndex);

			// A new bitmap is made on each grid load, so a deck change with a different sortIndex
			// gets a matching size.
			iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

			int cols = columnCount(schema);

			int colC = 0;

			TableRow gridRow = new TableRow(gridLayout.getContext());

			// colC counts the cells in the current row, and a full row is added only when the next
			// entry overflows it. With 2 columns and 5 entries, the rows hold 1-2, 3-4 and 5.
			for(DeckInfo info : options) {

				colC += 1;

				if(colC > cols) {
					gridLayout.addView(gridRow);
					colC = 1;
					gridRow = new TableRow(gridLayout.getContext());
				}

				gridRow.addView(createGridItem(inflator, schema, info, gridRow));
			}

			// Adds the last, possibly partial row; with no entries this adds one empty row.
			gridLayout.addView(gridRow);

			host.dismissProgress();
		}
	}
}
