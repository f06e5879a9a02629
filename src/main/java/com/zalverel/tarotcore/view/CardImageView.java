package com.zalverel.tarotcore.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.data.store.Card;

/**
 * One face of a card, as CardFlipperView holds its front and back. The View methods listed here
 * are the ones it calls through this type.
 */
public interface CardImageView extends ImageGridView {

	void loadCard(Card card, int width, int height, int sampleSize);
	void reload();
	void setCacheSlot(int slot);
	void setResourceIds(int resourceId, int selectedResourceId);
	void setAutoRecycle(boolean autoRecycle);
	void setCacheKey(String cacheKey);
	void setCardType(String cardType);
	void setShowBack(boolean showBack);
	void setSideways(boolean sideways);
	void setImageBitmap(Bitmap bitmap);

	void setTag(Object tag);
	ViewGroup.LayoutParams getLayoutParams();
	void setOnClickListener(View.OnClickListener listener);
	void setOnLongClickListener(View.OnLongClickListener listener);
	void clearAnimation();

}
