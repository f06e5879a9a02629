/*
 * A FrameLayout that previews a Theme, with the theme's swatch bitmap as the background and a
 * centred card-back image on top. The constructor adds the image at card size with 20dp margins.
 * setTheme picks the card-back drawable from the theme's "cardback" setting. onLayout then redraws
 * the background at the view's size and resizes the card. setTheme has to run before the first
 * layout, because onLayout reads theme.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;

public class PurchaseThemeView extends FrameLayout {

	ImageView cardImage;
	
	Theme theme;
	
	public PurchaseThemeView(Context context) {
		this(context, null);
	}
	
	public PurchaseThemeView(Context context, AttributeSet set) {
		super(context, set);
		Resources res = getResources();
		
		cardImage = new ImageView(context);
		
		// The starting size comes from the card manager's dimensions in dp; onLayout replaces it
		// once the view has a size.
		int w = ViewUtils.dpToPx(res, TarotRegistry.cardManager.cardWidth);
		int h = ViewUtils.dpToPx(res, TarotRegistry.cardManager.cardHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.gravity = Gravity.CENTER;
		
		int p = ViewUtils.dpToPx(res, 20);
		params.bottomMargin = p;
		params.topMargin = p;
		params.rightMargin = p;
		params.leftMargin = p;
		
		addView(cardImage, params);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Runs only when size or position changed. A 300px-wide view gets a 100px-wide card whose
		// height is 100 times cardAspectRatio.
		if(changed) {
			int w = right-left;
			Bitmap backBitmap = theme.getSwatchBitmap(getResources(), w, bottom-top, (byte) 0);
			setBackgroundDrawable(new BitmapDrawable(backBitmap));
			
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cardImage.getLayoutParams();
			p.width = w/3;
			p.height = (int) (p.width * TarotRegistry.cardManager.cardAspectRatio);
			cardImage.setLayoutParams(p);
		}
	}
	
	public void setTheme(Theme theme) {
		this.theme = theme;
		
		Resources res = getResources();
		
		Setting s = theme.settings.get("cardback");
		
		
		if(s != null) {
			// The drawable is looked up by name as package:drawable/<defaultValue>, and
			// getIdentifier returns 0 when nothing matches.
			int identifier = res.getIdentifier(TarotRegistry.packageName + ":drawable/" + s.defaultValue, null, null);
			cardImage.setImageResource(identifier);
			cardImage.setVisibility(View.VISIBLE);
		} else
			cardImage.setVisibility(View.GONE);
		
	}

}
