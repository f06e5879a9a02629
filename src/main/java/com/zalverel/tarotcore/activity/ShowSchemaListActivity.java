/*
 * Shows the association list under a styled title and, on back, finishes with RESULT_OK and an
 * empty intent for the caller.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.ShowSchemaList;
import com.zalverel.tarotcore.view.TitleView;

public class ShowSchemaListActivity extends BaseActivity 
{
	TitleView titleView;
	ShowSchemaList schemaList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(AppResources.LayoutIds.show_schema_list);
        	        
        BackgroundView background = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(background);
		
		titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
		titleView.setListTitle(true);
		titleView.setLoading(false);		
		titleView.setLabels("Show Associations", null);
		
		schemaList = (ShowSchemaList) findViewById(android.R.id.list);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back always finishes with RESULT_OK instead of the default canceled result; other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
