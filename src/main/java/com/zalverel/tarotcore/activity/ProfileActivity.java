/*
 * Shows the About menu screen; its list and options menu are built and handled by the default
 * state listener. The pro status read in onCreate lets onResume rebuild the list once if the user
 * has become pro since.
 */
package com.zalverel.tarotcore.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.MenuList;
import com.zalverel.tarotcore.view.TitleView;

public class ProfileActivity extends BaseActivity
{
	TitleView titleView;
	MenuList menuList;
	
	boolean premium = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        premium = CardPrefs.isPro(this);
        
        TarotRegistry.eventTracker.trackEvent(this, "about");
        
        setContentView(AppResources.LayoutIds.activity_menu_list);
        BackgroundView bg = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(bg);
		
		titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
		titleView.setListTitle(true);
		titleView.setController(this);
		titleView.setLoading(true);		
		titleView.setLabels("About", null);
		
		menuList = (MenuList) findViewById(android.R.id.list);
		TarotAppController.defaultStateListener.buildMenuList(this, menuList);
    }
    
    @Override 
    protected void onResume()
    {
    	super.onResume();
        // Rebuilds only on the change from not pro to pro; an unchanged status or a change back
        // leaves the list as it is.
        if(!premium && CardPrefs.isPro(this))
        {
        	premium = true;
        	TarotAppController.defaultStateListener.buildMenuList(this, menuList);
        }
    }
    
    @Override
    public void addMenuItems(Menu menu)
    {
    	TarotAppController.defaultStateListener.populateMenu(this, menu);
    }
    
    /**
     * Items the listener does not handle fall through to the base onOptionsItemSelected.
     */
    @Override
    public boolean handleMenuItem(MenuItem item)
    {
    	 if(TarotAppController.defaultStateListener.handleMenuItem(this, item))
    	 {
    		 return true;
    	 }
    	 else
    	 {
    		 return super.onOptionsItemSelected(item);
    	 }
    }
}
