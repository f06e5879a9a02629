package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.tarotcore.TarotAppController;

import java.lang.ref.WeakReference;

/**
 * Loads a card or custom back bitmap on a worker thread, then sets it on the ImageView on the UI
 * thread.
 */
class CardImageLoadTask extends AsyncTask
{
	Context context;

	/**
	 * Held weakly, so a pending task does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewRef;
	BitmapCache cache;

	Card card;

	String deckName;
	int sampleSize;
	int padding;

	boolean shouldDisplay = true;
	boolean supportReverse = false;
	boolean sideways = false;

	// If true, the custom back chosen for deckName is loaded instead of a card.
	boolean fromCustomSource = false;
	public String cacheKey = null;

	public CardImageLoadTask(Context context, ImageView imageView,
			BitmapCache bitmapCache)
	{
		this.context = context;
		cache = bitmapCache;
		imageViewRef = new WeakReference<ImageView>(imageView);
	}

	// get the bitmap
	protected Bitmap loadBitmap(Integer... noParams)
	{
		Bitmap bitmap;

		// A custom back is looked up by the deck name stored in deckName.
		if (fromCustomSource)
		{
            bitmap = TarotRegistry.cardManager.getBackBitmap(TarotAppController.settingsManager.getIntSetting(deckName, 0), deckName, cacheKey, sideways, sampleSize, padding, cache);
        }
		else
		{
            bitmap = TarotAppController.defaultStateListener.createCardBitmap(context, card,
                    deckName, supportReverse, sideways, sampleSize, padding, cache);
		}

		// Add the bitmap to the cache so it can be simply retrieved later.
		// A custom back is not cached: the cache is keyed by card id and holds fronts.
		if (cache != null && bitmap != null && !fromCustomSource)
		{
			// The bitmap is cached under the card's id.
			cache.put(card.cardId, bitmap);
		}

		return bitmap;
	}

	/**
	 * Called to set the card bitmap on the given view.
	 * @param result the loaded bitmap
	 */
	protected void showBitmap(Bitmap result)
	{
		// Nothing is shown if display was switched off, the load failed, or the view has been
		// collected.
		if (shouldDisplay && imageViewRef != null && result != null)
		{
			final ImageView imageView = imageViewRef.get();

			if (imageView != null)
			{
				imageView.setImageBitmap(result);
				imageView.invalidate();
			}
		}
	}

	/**
	 * This configures the loader to load a rendered card.
	 * @param card the card to be rendered
	 * @param deckName the deck whose image of the card is loaded
	 * @param supportReverse whether a flagged card is drawn reversed
	 * @param sideways whether the card is drawn sideways
	 * @param sampleSize the sample size the image is decoded with
	 * @param padding the padding added around the image
	 */
	public void setCardParams(Card card, String deckName, boolean supportReverse, boolean sideways, int sampleSize, int padding)
	{
		this.card = card;
		this.deckName = deckName;
		this.supportReverse = supportReverse;
		this.sideways = sideways;
		this.sampleSize = sampleSize;
		this.padding = padding;
	}

	/**
	 * This configures the loader to load a custom back.
	 * @param deckName the deck whose chosen back is loaded
	 * @param sideways whether the back is drawn sideways
	 * @param sampleSize the sample size the back is decoded with
	 */
	public void setCustomParams(String deckName, boolean sideways, int sampleSize)
	{
		// Only the sample size is set here. Padding keeps whatever value it already has.
		this.fromCustomSource = true;
		this.deckName = deckName;
		this.sideways = sideways;
		this.sampleSize = sampleSize;
	}

	public void setShouldDisplay(boolean displayFlag)
	{
		shouldDisplay = displayFlag;
	}

    @Override
    protected Object doInBackground(Object[] objects)
    {
        // Runs on the worker thread. onPostExecute then delivers the result on the UI thread.
        return loadBitmap();
    }

    @Override
    protected void onPostExecute(Object object)
    {
        showBitmap((Bitmap)object);
    }
}
