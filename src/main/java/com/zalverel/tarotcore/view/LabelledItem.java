/*
 * A keyed list item with checked and selected flags and an optional tag. Its label is either a
 * string or a resource id resolved on demand.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;

public class LabelledItem {

	public long key = 0;
	public Object tag;
	public boolean checked = false, selected =false;
	private String label;
	
	private int labelResId = 0;
	
	// Resolves the label from the resource id on first use
	public String getLabel(Context context){
		// Only the resource-id constructors leave label null, so only those items do the resource
		// lookup.
		if (label == null) { label = context.getResources().getString(labelResId); }
		return label;
	}
	
	/**
	 * The label string is left null here and looked up from the resource id on the first getLabel
	 * call.
	 */
	public LabelledItem(long id, int pLabelResId){
		key = id;
		labelResId = pLabelResId;
	}
	
	public LabelledItem(long id, int pLabelResId, Object tag){
		this(id, pLabelResId);
		this.tag = tag;
	}
	
	/**
	 * A string label given here means getLabel never reads resources, as long as the string is not
	 * null.
	 */
	public LabelledItem(long id, String pLabel){
		key = id;
		label = pLabel;
	}
	
	public LabelledItem(long id, String pLabel, Object tag){
		this(id, pLabel);
		this.tag = tag;
	}

	public void setChecked(boolean checked){
		this.checked = checked;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

}
