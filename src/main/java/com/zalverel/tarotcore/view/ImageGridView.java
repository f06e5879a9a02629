package com.zalverel.tarotcore.view;

/**
 * A card image in a grid or spread that can be raised, selected, highlighted and padded.
 */
public interface ImageGridView {

	void setRaised(boolean raised, int offset, float spacing);
	void setSelected(boolean selected);
	void setHighlighted(boolean highlighted);
	void setImagePadding(int padding);

}
