/*
 * Loads a card bitmap on a background thread through BitmapUtils and the shared BitmapCache. If
 * the target ShadowImageView is still alive, it optionally rounds the bitmap and then adds a
 * shadow using that view. On the UI thread it hands both the raw and the processed bitmaps to the
 * view and stores the processed one in the cache. setParams must be called before execute, because
 * doInBackground reads the size, radius and effect flags from fields.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.BitmapUtils;

import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTask
{
	int                       width;
	int                       height;
	int                       radius;
	boolean                   applyEffect = true;
	boolean                   applyBorder = false;
	Bitmap                    originalBitmap;
	Bitmap                    resultBitmap;
	BitmapCache               bitmapCache;
	/**
	 * Held weakly so a pending load does not keep a discarded view alive; each use re-checks get()
	 * for null.
	 */
	final WeakReference<ShadowImageView> viewRef;
	Context                   context;
	
	public ImageLoadTask(Context context, ShadowImageView view, BitmapCache bitmapCache)
	{
		this.context = context;
		this.bitmapCache = bitmapCache;
		viewRef = new WeakReference<ShadowImageView>(view);
	}

	protected String loadBitmap(Integer... params)
	{
		originalBitmap = BitmapUtils.decodeSampledBitmap(context.getResources(), width, height, radius, bitmapCache);
		
		// If the view is already gone, the unprocessed bitmap stays as the result and is still
		// cached in applyResult.
		resultBitmap = originalBitmap;
		
		ShadowImageView imageView = viewRef.get();
		
		if (imageView != null)
		{
			if (applyEffect)
				resultBitmap = imageView.createRoundedBitmap(resultBitmap);
			
			resultBitmap = imageView.createShadowBitmap(resultBitmap, applyBorder);
		}
		
		return null;
	}
	
	public void setParams(int width, int height, int radius, boolean applyEffect, boolean applyBorder)
	{
		this.width = width;
		this.height = height;
		this.radius = radius;
		this.applyEffect = applyEffect;
		this.applyBorder = applyBorder;
	}
	
	protected void applyResult(String result)
	{
		if ((viewRef != null) && (resultBitmap != null))
		{
			ShadowImageView shadowImageView = viewRef.get();
			
			if (shadowImageView != null)
			{
				shadowImageView.setOriginalImageBitmap(originalBitmap);
				shadowImageView.setImageBitmapBackground(resultBitmap);
			}
			
			if ((bitmapCache != null) && (resultBitmap != null))
			{
				// Keyed by width alone; this runs even when the view was collected after the
				// background step.
				bitmapCache.put(width, resultBitmap);
			}
			
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return loadBitmap();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		applyResult((String)result);
	}
}
