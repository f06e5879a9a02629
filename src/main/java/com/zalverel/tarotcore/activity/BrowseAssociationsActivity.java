/*
 * Browses the entries of one deck as either icon rows or a picture grid inside a table. The deck
 * is found by the "schema" id, taken from saved state or the launch intent. showCard rebuilds the
 * screen only when the deck changes, then starts RowLoadTask or GridLoadTask. Each task reads the
 * deck's cards off the UI thread and builds one view per entry with createRowItem or
 * createGridItem. Every entry, like onItemClick, opens BrowseCardsActivity with the entry id under
 * "schema_option" and "show_info" set. The schema field is shared state: it is saved across
 * recreation, and both tasks check it to drop results for a deck no longer shown.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.view.AsyncImageView;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.BrowseTitleView;

import java.util.List;

public class BrowseAssociationsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Deck currently on screen; null until the first showCard, and compared by deckId so the same
	 * deck is not rebuilt.
	 */
	Deck schema;

	BrowseTitleView titleView;
	TextView descriptionView;
	TableLayout tableLayout;

	/**
	 * Blank bitmap of cellSize by cellSize, handed to image views as the placeholder while their
	 * picture loads; GridLoadTask builds it before creating any grid cell.
	 */
	Bitmap placeholderBitmap;

	/**
	 * Grid cell edge in pixels, set by GridLoadTask before createGridItem reads it.
	 */
	int cellSize;

	/**
	 * Entries of the deck last loaded, copied from a task only when that task's deck is still the
	 * current one.
	 */
	List<DeckInfo> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 stays when neither saved state nor extras carry an id, and the positive check below
		// then only logs an error.
		long schemaId = -1;

		if (savedInstanceState != null)
		{
			// Saved state takes priority over the intent, so a recreated activity reopens the deck
			// written by onSaveInstanceState; a missing key reads as 0 and counts as no id.
			schemaId = savedInstanceState.getLong("schema");
		}
		else
		{
			Bundle extras = getIntent().getExtras();

			if (extras != null)
			{
				schemaId = extras.getLong("schema");
			}
		}

		if (schemaId > 0)
		{
			Deck selectedSchema = TarotRegistry.database.getSchema(schemaId);

			if (selectedSchema == null)
			{
                ViewUtils.logError(this, "onCreate", "No schema found for id: " + schemaId);
			}
			else
			{
				initViews(selectedSchema);
				if (selectedSchema.name == null)
					TarotAppController.crashReporting = true;
			}

		}
		else
		{
            ViewUtils.logError(this, "onCreate", "No schema id found.");
		}

	}

	/**
	 * Must run before showCard, because showCard writes into titleView, descriptionView and
	 * tableLayout found here.
	 */
	public void initViews(Deck schema)
	{
		setContentView(R.layout.activity_browse_associations);
		BackgroundView bg = (BackgroundView) findViewById(R.id.background);
		TarotAppController.settingsManager.styleBackground(bg);

		titleView = (BrowseTitleView) findViewById(R.id.title_view);
		titleView.setController(this);
		titleView.setInteractive(true);

        tableLayout = (TableLayout) findViewById(R.id.table_layout);
		descriptionView = (TextView) findViewById(R.id.text_description);
		
		showCard(schema);
	}

    /**
     * Builds one row from an entry's title, optional subtitle and icon. Touch is handled by
     * TextAnimTouchListener, which is given the icon, both texts and clicker. Example for the icon
     * size: screenSize 3 with screenWidth 360 fails the second test and gets a 100 dp icon.
     */
    public View createRowItem(LayoutInflater inflater, Deck schema, final DeckInfo info, ViewGroup parent)
    {
        View item = inflater.inflate(R.layout.schema_row, parent, false);

        AsyncImageView iv = (AsyncImageView) item.findViewById(R.id.spread_icon);
        ViewGroup.LayoutParams ivParams = iv.getLayoutParams();

        TextView tv = (TextView) item.findViewById(R.id.title_text);
        TextView sub = (TextView) item.findViewById(R.id.subtitle_text);

        tv.setText(ViewUtils.formatTitle(info.title));
        TarotAppController.settingsManager.styleTitleText(tv, false);

        if (info.subtitle != null)
        {
            sub.setText(info.subtitle);
            TarotAppController.settingsManager.styleSchemaSmall(sub, false);
        }
        else
            sub.setVisibility(View.GONE);

        View.OnClickListener clicker = new View.OnClickListener () {
            public void onClick(View v) {
                Intent intent = new Intent(BrowseAssociationsActivity.this, BrowseCardsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("schema_option", info.id);
                intent.putExtra("show_info", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };

        View.OnTouchListener touch = new TextAnimTouchListener(iv, tv, sub, clicker);
        item.setOnTouchListener(touch);

        //The icon size depends on the screen size.

        int iconSize = 0;

        if (TarotAppController.settingsManager.screenSize >= 4)
            iconSize = ViewUtils.dpToPx(item.getResources(), 150);
        else if (TarotAppController.settingsManager.screenSize >= 3 && TarotAppController.settingsManager.screenWidth < 320)
            iconSize = ViewUtils.dpToPx(item.getResources(), 125);
        else
            iconSize = ViewUtils.dpToPx(item.getResources(), 100);

        ivParams.height = iconSize;

        // An entry with a full-size resource shows only its image. It is loaded with iconSize * 2
        // and 0 as its size arguments, its width wraps the picture, and both texts are hidden.
        if (info.fullResource != null){
            int iconId = info.getFullIconId(getResources());

            if (iconId > 0){
                iv.loadCard(iconId, iconSize * 2, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                // The cast requires the icon's parent in schema_row to be a LinearLayout.
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            else
                iv.setImageBitmap(null);

            tv.setVisibility(View.GONE);
            sub.setVisibility(View.GONE);
        }
        else
        {
            // Other entries get a square icon of iconSize on each side.
            ivParams.width = iconSize;

            int iconId = info.getIconId(getResources());

            // Any id not above 0 clears the image instead of loading one.
            if (iconId > 0)
                iv.loadCard(iconId, iconSize, iconSize);
            else
                iv.setImageBitmap(null);
        }

        iv.setLoadAsync(placeholderBitmap);
        iv.setCenterShadow(2);

        // A deck marked not visible has the icon hidden in every one of its rows.
        if (!schema.visible)
        {
            iv.setVisibility(View.GONE);
        }

        return item;
    }

    /**
     * Builds one square grid cell of cellSize, so it relies on GridLoadTask having set cellSize
     * and placeholderBitmap first. The entry is stored as the image's tag, and taps reach clicker
     * through ViewTouchListener.
     */
    public View createGridItem(LayoutInflater inflater, Deck schema, final DeckInfo info, ViewGroup parent)
    {
        View cell = inflater.inflate(R.layout.schema_option_grid, parent, false);
        final AsyncImageView iv = (AsyncImageView) cell.findViewById(R.id.image_view);
        iv.setCenterShadow(2);
        iv.setTag(info);

        TextView tv = (TextView) cell.findViewById(R.id.option_text);

        View.OnClickListener clicker = new View.OnClickListener () {
            public void onClick(View v) {
                Intent intent = new Intent(BrowseAssociationsActivity.this, BrowseCardsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("schema_option", info.id);
                intent.putExtra("show_info", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };

        ViewGroup.LayoutParams ivParams = iv.getLayoutParams();
        ivParams.width = cellSize;
        ivParams.height = cellSize;

        iv.setLoadAsync(placeholderBitmap);

        View.OnTouchListener touch = new ViewTouchListener(clicker);
        iv.setOnTouchListener(touch);

        int iconId = info.getIconId(this.getResources());

        if (iconId > 0)
            iv.loadCard(iconId, cellSize, cellSize);
        else
            iv.setImageBitmap(null);

        tv.setText(org.apache.commons.lang3.text.WordUtils.capitalize(info.title));

        // The deck's position picks the caption: 1 uses title styling, 3 hides the caption so only
        // the picture remains, and any other value uses the small style.
        if (schema.position == 1)
        {
            TarotAppController.settingsManager.styleTitleText(tv, false);
        }
        else if (schema.position == 3)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            TarotAppController.settingsManager.styleSchemaSmall(tv, false);
        }

        return cell;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a deck that was shown is saved; onCreate reads this key back before it looks at the
		// intent.
		if (schema != null)
		{
			outState.putLong("schema", schema.deckId);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Replaces this screen with BrowseCardsActivity opened at browser_page 3, and finishes this
	 * one so it does not stay on the back stack.
	 */
	@Override
	public void reset()
	{
		Intent intent = new Intent(this, BrowseCardsActivity.class);
		intent.putExtra("browser_page", 3);
		
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 232 is the id that onOptionsItemSelected matches to open the "browse" preference screen.
		menu.add(0, 232, 0, "Encyclopedia Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == 232)
		{
			TarotAppController.openPreference(this, "browse");
			handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

    @Override
    public void showCard(Deck cardStack)
    {
        // Only the first deck, or one with a different deckId, triggers a rebuild; showing the
        // same deck again leaves the current table as it is.
        if (schema == null || cardStack.deckId != schema.deckId)
        {
            schema = cardStack;

            titleView.setSchema(cardStack);

            // When present, the deck's group text is trimmed and shown in a rounded box with 5 dp
            // padding on every side; without it the description is hidden.
            if (schema.group != null)
            {
                descriptionView.setText(schema.group.trim());
                TarotAppController.settingsManager.styleRoundedBox(descriptionView, false, true, false);

                TarotAppController.settingsManager.styleBodyText(descriptionView, false);
                final int padding = ViewUtils.dpToPx(getResources(), 5);
                descriptionView.setPadding(padding, padding, padding, padding);
                descriptionView.setVisibility(View.VISIBLE);
            }
            else
                descriptionView.setVisibility(View.GONE);

            // Clearing and scrolling to the top before loading keeps rows of the previous deck
            // from staying above the new ones.
            tableLayout.removeAllViews();
            tableLayout.scrollTo(0, 0);

            // displayMode 1 picks the grid and every other value picks rows; each task captures
            // schema as it is constructed here.
            if (schema.displayMode == 1){

                //Launch the grid task that will display pictures and titles.
                new GridLoadTask().execute();
            }
            else
            {
                //Launch the row task that will display icons, titles and subtitles.
                new RowLoadTask().execute();
            }
        }
    }

    /**
     * Goes to the same target as the per-entry clickers, but takes the entry id from the adapter's
     * id argument.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(BrowseAssociationsActivity.this, BrowseCardsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("schema_option", id);
        intent.putExtra("show_info", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Chooses a square cell edge from the column argument, the orientation and the screen class;
     * GridLoadTask passes the deck's sortIndex here. Example: 2 in portrait on screenSize 3 gives
     * 300 dp, while 3 on screenSize 2 with screenWidth 300 gives 100 dp.
     */
    public int getCellSize (int cols)
    {
        Resources resources = getResources();
        int cellSize;

        if (cols == 2) //If the grid has only two columns
        {
            if (TarotAppController.settingsManager.landscape) //And is currently in landscape...
            {
                if (TarotAppController.settingsManager.screenSize >= 4) // Large screen.
                    cellSize = ViewUtils.dpToPx(resources, 300);
                else if (TarotAppController.settingsManager.screenSize == 3) // Normal screen.
                    cellSize = ViewUtils.dpToPx(resources, 250);
                else if (TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenWidth < 320) // Very small screen.
                    cellSize = ViewUtils.dpToPx(resources, 120);
                else // Small screen.
                    cellSize = ViewUtils.dpToPx(resources, 160);
            }
            else //And we're in portrait...
            {
                if (TarotAppController.settingsManager.screenSize >= 4) // Large screen.
                    cellSize = ViewUtils.dpToPx(resources, 350);
                else if (TarotAppController.settingsManager.screenSize == 3) // Normal screen.
                    cellSize = ViewUtils.dpToPx(resources, 300);
                else if (TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenWidth < 320) // Very small screen.
                    cellSize = ViewUtils.dpToPx(resources, 160);
                else // Small screen.
                    cellSize = ViewUtils.dpToPx(resources, 180);
            }
        }
        else //Any other column count... the same size in portrait or landscape.
        {
            if (TarotAppController.settingsManager.screenSize >= 4) // Large screen.
                cellSize = ViewUtils.dpToPx(resources, 250);
            else if (TarotAppController.settingsManager.screenSize >= 3) // Normal screen.
                cellSize = ViewUtils.dpToPx(resources, 200);
            else if (TarotAppController.settingsManager.screenSize < 3 && TarotAppController.settingsManager.screenWidth < 320) // Very small screen.
                cellSize = ViewUtils.dpToPx(resources, 100);
            else // Small screens.
                cellSize = ViewUtils.dpToPx(resources, 120);
        }

        return cellSize;
    }


    /**
     * sortIndex 3 gives 3 columns in portrait and the encyclopedia_columns_landscape resource in
     * landscape; any other sortIndex gives 2 in portrait and 4 in landscape.
     */
    public int getColumnCount(Deck cs)
    {
        int cols = 3;

        if (cs.sortIndex == 3)
        {
            Resources resources = getResources();

            if (TarotAppController.settingsManager.landscape)
                cols = resources.getInteger(R.integer.encyclopedia_columns_landscape);
        }
        else
        {
            cols = 2;

            if (TarotAppController.settingsManager.landscape)
                cols = 4;
        }

        return cols;
    }


    private class RowLoadTask extends AsyncTask <Void, Void, Void>
    {
        /**
         * Captured when showCard constructs the task, so onPostExecute can detect a later switch
         * to another deck.
         */
        private final Deck taskSchema = schema;
        private List<DeckInfo> taskItems;

        // can use UI thread here
        protected void onPreExecute()
        {
            showProgress(null);
        }

        // automatically done on worker thread (separate from UI thread)
        protected Void doInBackground(final Void... params)
        {
            // The list is read on the worker thread into this task's field. onPostExecute
            // stores it in the shared field on the UI thread.
            taskItems = taskSchema.getCards();

            return null;
        }

        // can use UI thread here
        protected void onPostExecute(final Void v)
        {
            // If showCard moved to another deck while this task was loading, these entries belong
            // to the old deck and are dropped rather than added to the new table.
            if (taskSchema != schema)
                return;

            items = taskItems;
            LayoutInflater inflater = LayoutInflater.from(BrowseAssociationsActivity.this);
            tableLayout.setStretchAllColumns(true);

            // Each entry gets its own TableRow, which gives a single column stretched to full
            // width.
            for (DeckInfo info : taskItems)
            {
                TableRow row = new TableRow(tableLayout.getContext());
                View cell = createRowItem(inflater, schema, info, row);
                row.addView(cell);
                tableLayout.addView(row);
            }

            dismissProgress();
        }
    }


    private class GridLoadTask extends AsyncTask <Void, Void, Void>
    {
        private final Deck taskSchema = schema;
        private List<DeckInfo> taskItems;

        // can use UI thread here
        protected void onPreExecute()
        {
            showProgress(null);
        }

        // automatically done on worker thread (separate from UI thread)
        protected Void doInBackground(final Void... params)
        {
            taskItems = taskSchema.getCards();

            return null;
        }

        // can use UI thread here
        protected void onPostExecute(final Void v)
        {
            if (taskSchema != schema)
                return;

            items = taskItems;
            LayoutInflater inflater = LayoutInflater.from(BrowseAssociationsActivity.this);

            // cellSize and placeholderBitmap must be set here, before the loop, because
            // createGridItem reads both for every cell.
            cellSize = getCellSize(schema.sortIndex);
            placeholderBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
            int cols = getColumnCount(schema);

            TableRow row = new TableRow(tableLayout.getContext());
            int index = 0;

            // Fills rows left to right. index counts the cells in the current row, and the row is
            // added and replaced once one more cell would exceed cols. Example: 5 entries with
            // cols 2 give rows of 2, 2 and 1.
            for (DeckInfo info : taskItems)
            {
                index++;

                if (index > cols)
                {
                    tableLayout.addView(row);
                    index = 1;
                    row = new TableRow(tableLayout.getContext());
                }

                View cell = createGridItem(inflater, schema, info, row);
                row.addView(cell);
            }

            // Adds the last row, which is partly filled or, when there are no entries, empty.
            tableLayout.addView(row);
            dismissProgress();
        }
    }
}
