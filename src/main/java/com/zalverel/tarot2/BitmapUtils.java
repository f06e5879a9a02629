/*
 * Decodes bitmap resources in ARGB_8888 and can also rotate, scale, pad, center-crop or overlay
 * them, or draw a laid-out view onto a bitmap. The size-aware decoders first read only the image
 * bounds, pass them to calculateInSampleSize, and then decode again with that sample size. The
 * rotating decoders then pass the decoded bitmap through a Matrix into Bitmap.createBitmap.
 * Drawable lookup builds its name from TarotRegistry.packageName, so TarotRegistry.initialize must
 * have run first. Every member is static, and the only state they share is a public counter.
 */
package com.zalverel.tarot2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.zalverel.tarot.util.ViewUtils;

public class BitmapUtils {

	public static int decodeCount = 0;

	/**
	 * Returns the smaller of the two rounded size ratios, or 1 when the image already fits inside
	 * both requested dimensions. Example: a 2000x1000 image requested at 500x500 gives heightRatio
	 * round(2.0)=2 and widthRatio round(4.0)=4, so 2 is returned. It does the same arithmetic as
	 * calculateInSampleSize, but takes raw dimensions instead of decoded Options.
	 */
	public static int calculateSampleSize(int imageWidth, int imageHeight,
			int requestedWidth, int requestedHeight) {
		int sampleSize = 1;

		if (imageHeight > requestedHeight || imageWidth > requestedWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) imageHeight
					/ (float) requestedHeight);
			final int widthRatio = Math.round((float) imageWidth
					/ (float) requestedWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return sampleSize;
	}

	/**
	 * Looks up a drawable by name in the app's package. Resources.getIdentifier returns 0 when no
	 * drawable has that name, so callers must check for 0.
	 */
	public static int getDrawableId(Resources resources, String drawableName) {
		return resources.getIdentifier(TarotRegistry.packageName
				+ ":drawable/" + drawableName, null, null);
	}

	/**
	 * Picks the plain drawable name when invertColors is true and the name with a "_light" suffix
	 * otherwise. For example, "star" resolves to star when inverting and to star_light when not.
	 * If the chosen name is missing the result is 0; the other variant is not tried.
	 */
	public static int getDrawableIdForTheme(Resources resources,
			String drawableName, boolean invertColors) {
		int drawableId;
		
		if (invertColors) {
			drawableId = resources.getIdentifier(TarotRegistry.packageName
					+ ":drawable/" + drawableName, null, null);
		} else {
			drawableId = resources.getIdentifier(TarotRegistry.packageName
					+ ":drawable/" + drawableName + "_light", null, null);
		}
		return drawableId;
	}

	/**
	 * Reads outWidth and outHeight, so it must run after a bounds-only decode has filled the
	 * options. Example: a 1200x1800 image with a 300x400 request gives widthRatio 4 and
	 * heightRatio round(4.5)=5, so 4 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math
					.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Draws onto the bitmap passed in and returns that same bitmap, which must be mutable for the
	 * Canvas. The whole bitmap is first darkened with black at alpha 160 of 255. The view is then
	 * forced to exactly the bitmap's size and drawn on top, so the view's own layout params play
	 * no part.
	 */
	public static Bitmap drawViewOnBitmap(Context context, Bitmap theBitmap,
			View theView) {
		Canvas theCanvas = new Canvas(theBitmap);
		int h = theBitmap.getHeight();
		int w = theBitmap.getWidth();

		// Draw translucent background.
		Paint theMask = new Paint();
		theMask.setColor(Color.BLACK);
		theMask.setAlpha(160);
		theCanvas.drawPaint(theMask);

		// Measure and lay out the view to fill the whole bitmap
		theView.measure(
				View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		theView.layout(0, 0, w, h);

		// Draw the view on the image.
		theCanvas.save();
		theCanvas.translate(0, 0);
		theView.draw(theCanvas);
		theCanvas.restore();
		return theBitmap;
	}

	/**
	 * Decodes at full resolution with no sampling, so the bitmap takes width*height*4 bytes.
	 */
	public static Bitmap decodeArgbBitmap(Resources resources, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/**
	 * Decodes with the given sample size, then rotates half a turn, which leaves width and height
	 * unchanged. The unrotated bitmap is not recycled here, unlike in decodeRotatedRecycled.
	 */
	public static Bitmap decodeRotated180(Resources resources, int resId,
			int sampleSize) {
		Bitmap resultBitmap = decodeWithSampleSize(resources, resId,
				sampleSize, null);
		int width = resultBitmap.getWidth();
		int height = resultBitmap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(180);

		resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, width, height,
				matrix, true);
		return resultBitmap;
	}

	/**
	 * Decodes in two passes. With inJustDecodeBounds set, the first call only fills outWidth and
	 * outHeight and returns no pixels; the second call decodes with the computed sample size. Any
	 * Exception is logged and null is returned, but Errors are not caught.
	 */
	public static Bitmap decodeSampledBitmap(Resources resources, int resId,
			int reqWidth, int reqHeight, BitmapCache cache) {
		Bitmap resultBitmap = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, resId, options);

			// Calculate inSampleSize
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
					reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			resultBitmap = BitmapFactory.decodeResource(resources, resId,
					options);

		} catch (Exception e) {
			ViewUtils.logError("ImageManager",
					"decodeSampledBitmapFromResource-" + resId, e);
		}
		return resultBitmap;
	}

	/**
	 * Decodes once with a sample size the caller chooses; a sample size of 2 halves each
	 * dimension. If decoding throws an Exception, it is logged and null is returned.
	 */
	public static Bitmap decodeWithSampleSize(Resources resources, int resId,
			int sampleSize, BitmapCache cache) {
		Bitmap resultBitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			resultBitmap = BitmapFactory.decodeResource(resources, resId,
					options);

		} catch (Exception e) {
			ViewUtils.logError("ImageManager",
					"decodeSampledBitmapFromResource-" + resId, e);
		}
		return resultBitmap;
	}

	/**
	 * Rotates by +90 or -90 degrees, so width and height swap: a 300x500 decode becomes 500x300.
	 * The decoded source is recycled once the rotated copy exists, so only the returned bitmap
	 * stays usable.
	 */
	public static Bitmap decodeRotatedWithSampleSize(Resources resources,
			int resId, boolean rotateRight, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap resultBitmap = BitmapFactory.decodeResource(resources, resId,
				options);

		int width = resultBitmap.getWidth();
		int height = resultBitmap.getHeight();
		Matrix matrix = new Matrix();
		if (rotateRight)
			matrix.postRotate(90);
		else
			matrix.postRotate(-90);

		Bitmap rotated = Bitmap.createBitmap(resultBitmap, 0, 0, width, height,
				matrix, true);
		resultBitmap.recycle();
		return rotated;
	}

	/**
	 * Decodes with a sample size derived from the requested size, then rotates a quarter turn.
	 * Only the left rotation also scales. After rotating, the new width is the old height, so the
	 * factors are requestedWidth/height and requestedHeight/width. Example: a 400x600 decode
	 * requested as 300x200 becomes 600x400 after rotating, then scales by 0.5 both ways to
	 * 300x200. The right rotation returns the unscaled rotated size, and the source decode is not
	 * recycled.
	 */
	public static Bitmap decodeRotatedScaled(Resources resources, int resId,
			boolean rotateRight, int requestedWidth, int requestedHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(options, requestedWidth,
				requestedHeight);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap resultBitmap = BitmapFactory.decodeResource(resources, resId,
				options);

		int width = resultBitmap.getWidth();
		int height = resultBitmap.getHeight();
		Matrix matrix = new Matrix();
		if (rotateRight) {
			matrix.postRotate(90);
		} else {
			matrix.postRotate(-90);
			matrix.postScale(requestedWidth / (float) height, requestedHeight
					/ (float) width);
		}

		Bitmap rotated = Bitmap.createBitmap(resultBitmap, 0, 0, width, height,
				matrix, true);
		return rotated;
	}

	/**
	 * Samples and rotates the same way as decodeRotatedScaled but never scales. It recycles the
	 * decoded source after the rotated copy is made.
	 */
	public static Bitmap decodeRotatedRecycled(Resources resources, int resId,
			boolean rotateRight, int requestedWidth, int requestedHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(options, requestedWidth,
				requestedHeight);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap resultBitmap = BitmapFactory.decodeResource(resources, resId,
				options);

		int width = resultBitmap.getWidth();
		int height = resultBitmap.getHeight();
		Matrix matrix = new Matrix();
		if (rotateRight)
			matrix.postRotate(90);
		else
			matrix.postRotate(-90);

		Bitmap rotated = Bitmap.createBitmap(resultBitmap, 0, 0, width, height,
				matrix, true);
		resultBitmap.recycle();
		return rotated;
	}

	/**
	 * Returns a new ARGB_8888 bitmap grown by padding on every side, with the source drawn at
	 * (padding, padding) over transparent pixels. For example, 100x50 with padding 10 gives
	 * 120x70. The source bitmap is left unchanged.
	 */
	public static Bitmap addPadding(Bitmap bitmap, int padding) {
		int newWidth = bitmap.getWidth() + padding * 2;
		int newHeight = bitmap.getHeight() + padding * 2;
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);

		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		// Draw padded bitmap onto new canvas
		canvas.drawBitmap(bitmap, padding, padding, paint);

		return newBitmap;
	}

	/**
	 * Scales by the larger of the width and height factors so the image covers the requested box,
	 * then cuts out the centred requestedWidth x requestedHeight region. Example: 200x100 cropped
	 * to 100x100 gives factorH 0.5 and factorV 1.0, so scale is 1.0, x=(200-100)/2=50, and the
	 * crop starts at (50,0).
	 */
	public static Bitmap cropToCenter(Bitmap srcBitmap, int requestedWidth,
			int requestedHeight) {
		Bitmap dstBmp = null;
		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();
		float factorH = requestedWidth / (float) srcWidth;
		float factorV = requestedHeight / (float) srcHeight;
		float scale;
		int x = 0;
		int y = 0;

		int scaledImageWidth;
		int scaledImageHeight;
		if (factorH > factorV) {
			scale = factorH;
			y = (int) ((scale * srcHeight - requestedHeight) / 2.0f);
			scaledImageWidth = requestedWidth;
			scaledImageHeight = (int) (scale * srcHeight);
		} else {
			scale = factorV;
			x = (int) ((scale * srcWidth - requestedWidth) / 2.0f);
			scaledImageWidth = (int) (scale * srcWidth);
			scaledImageHeight = requestedHeight;
		}

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,
				scaledImageWidth, scaledImageHeight, true);
		dstBmp = Bitmap.createBitmap(scaledBitmap, x, y, requestedWidth,
				requestedHeight);

		return dstBmp;
	}

	// x/ycoords relative to target bitmap
	// right/bottom padding added to the size of a newly created target bitmap
	public static Bitmap overlayBitmap(Bitmap targetBitmap,
			Bitmap overlayedImage, int xcoord, int ycoord, int rightPadding,
			int bottomPadding) {
		// With no target, a new transparent bitmap is sized to hold the overlay at its offset plus
		// both paddings. For example, a 50x40 overlay at (10,5) with paddings 4 and 6 gives 64x51.
		// The paddings are ignored when a target is given.
		if (targetBitmap == null) {
			targetBitmap = Bitmap.createBitmap(xcoord + overlayedImage.getWidth()
					+ rightPadding, ycoord + overlayedImage.getHeight()
					+ bottomPadding, Bitmap.Config.ARGB_8888);
		} else {
			// Draws on a mutable copy, so the caller's target bitmap is not changed and a
			// different object is returned.
			targetBitmap = targetBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(targetBitmap);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		canvas.drawBitmap(overlayedImage, xcoord, ycoord, paint);

		return targetBitmap;
	}

}
