/*
 * Abstract base adapter for card lists that holds the layout mode, column and row counts, and an
 * optional analysis spread. Its hook methods do nothing here, so subclasses override only what
 * they need. Analysis mode is set only by the constructor that takes a spread, which also picks
 * the layout mode from that spread.
 */
package com.zalverel.tarotcore.view;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Spread;
import com.zalverel.tarotcore.activity.BaseActivity;

public abstract class CardListAdapter extends BaseAdapter {

	public DeckInfo selectedFilter = null;
	/**
	 * columnCount defaults to 3 and rowCount to 1; rowCount has no setter here.
	 */
	public int layoutMode, columnCount = 3, rowCount = 1;
	public boolean compact;
	BaseActivity host;
	final LayoutInflater inflater;
	/**
	 * Reports zero items unless a subclass overrides it.
	 */
	public int getItemCount(){ return 0;}
	public void reload(){};
	public void setColumnCount(int i){
		this.columnCount = i;
	}

	public void onItemSelected(int selectedIndex) {
	}
	
	public void onLayoutChanged(int layoutMode){}
	
	
	private boolean analysisMode = false;
	
	public boolean isAnalysisMode(){
		return analysisMode;
	}


	private Spread analysisData;

	public Spread getAnalysisData(){
		return analysisData;
	}
	

	public CardListAdapter(BaseActivity host, int layoutIndex, boolean isCompact) {
		this.host = host;
		layoutMode = layoutIndex;
		compact = isCompact;
		inflater = LayoutInflater.from(host);
	}
	
	public CardListAdapter(BaseActivity host, boolean isCompact, Spread analysisParams){
		this.host = host;
		analysisMode = true;
		this.analysisData = analysisParams;
		// A spread that uses only majors gets layout mode 1, and any other spread gets 0. The
		// other constructor takes the mode as given.
		if (analysisParams.usesMajorsOnly(host)){
			layoutMode = 1;
		} else {
			layoutMode = 0;
		}

		compact = isCompact;
		inflater = LayoutInflater.from(host);
	}

	public void onSpanChanged(int span){

	}

	public int getRowCount(){
		return rowCount;
	}

	public void release(){

	}

}
