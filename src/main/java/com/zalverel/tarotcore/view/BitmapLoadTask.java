/*
 * Decodes a resource bitmap on a background thread, then shows it in an ImageView and stores it in
 * a cache. The caller must call setParams before execute, because decoding reads the key and size
 * from fields and ignores the execute arguments.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.BitmapUtils;

import java.lang.ref.WeakReference;

class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap>
{
	/**
	 * The view is held weakly so a pending task does not keep a discarded view alive. A collected
	 * view is simply skipped.
	 */
	final WeakReference<ImageView> imageRef;
	Context context;
	BitmapCache cache;
	int key;
	int width;
	int height;

	public BitmapLoadTask(Context context, ImageView imageView, BitmapCache cache)
	{
		this.context = context;
		this.cache = cache;
		imageRef = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(Integer... ids)
	{
		return decodeBitmap(ids);
	}

	protected Bitmap decodeBitmap(Integer... ids)
	{
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(
				context.getResources(),
				key,
				width,
				height,
				cache);

		return bitmap;
	}

	public void setParams(int key, int width, int height)
	{
		this.key=key;
		this.width=width;
		this.height=height;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		showBitmap(bitmap);
	}

	/**
	 * A null bitmap does nothing. Otherwise the bitmap goes into the cache under key even if the
	 * view is gone, so a later load can reuse it.
	 */
	protected void showBitmap(final Bitmap bitmap)
	{
		if (imageRef != null && bitmap != null)
		{
			final ImageView imageView = imageRef.get();

			if (imageView != null)
			{
				imageView.setImageBitmap(bitmap);
			}

			if (cache != null && bitmap != null)
			{
				cache.put(key, bitmap);
			}
		}
	}
}
