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

	String cardId;
	int width;
	int height;

	boolean shouldDisplay = true;
	boolean fullSize = false;
	boolean reversed = false;

	// If true, a custom back named by cardId is loaded instead of a card.
	boolean fromCustomSource = false;
	public String language = null;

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

		// A custom back is looked up by the name stored in cardId.
		if (fromCustomSource)
		{
            bitmap = TarotRegistry.cardManager.getBackBitmap(TarotAppController.settingsManager.getIntSetting(cardId, 0), cardId, language, reversed, width, height, cache);
        }
		else
		{
            bitmap = TarotAppController.defaultStateListener.createCardBitmap(context, card,
                    cardId, fullSize, reversed, width, height, cache);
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
	 * @param cardId the id of the card image
	 * @param fullSize whether to load a full size image, or just what's needed for thumbnails
	 * @param reversed whether the card should be reversed
	 * @param width the width the card will be rendered with
	 * @param height the height the card will be rendered with
	 */
	public void setCardParams(Card card, String cardId, boolean fullSize, boolean reversed, int width, int height)
	{
		this.card = card;
		this.cardId = cardId;
		this.fullSize = fullSize;
		this.reversed = reversed;
		this.width = width;
		this.height = height;
	}

	/**
	 * This configures the loader to load a custom back.
	 * @param backName the name of the back to be loaded
	 * @param reverse whether to return the back in reverse mode
	 * @param size the width of the returned bitmap
	 */
	public void setCustomParams(String backName, boolean reverse, int size)
	{
		// Only the width is set here. Height keeps whatever value it already has.
		this.fromCustomSource = true;
		this.cardId = backName;
		this.reversed = reverse;
		this.width = size;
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
