/*
 * Lists tarot spreads in expandable groups and opens the chosen spread or artist page. The adapter
 * is built in onCreate, and each onResume refreshes the pro flag, reloads the groups and
 * re-expands them from saved state. Expand and collapse events store each group's state in the
 * activity's private preferences under spreadExpand_ plus the group id, and restoreExpandedGroups
 * reads the same keys, so the two must stay in step. Row clicks read a SpreadRowHolder from the
 * view's tag to decide where to go.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;

import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.SpreadListAdapter;
import com.zalverel.tarotcore.view.TitleView;

public class SectionSpreadListActivity extends BaseActivity
{	
	BackgroundView background4;
	
	TitleView titleView;
	
	SpreadListAdapter adapter;
	ExpandableListView spreadList;
    
    boolean hasResumed = false;
    /**
     * Refreshed on each resume so openSpread checks availability against the current pro status.
     */
    boolean premium;

	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.expandable_list);
        
        background4 = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(background4);
        
        spreadList = (ExpandableListView) findViewById(android.R.id.list);
        spreadList.setGroupIndicator(null);
        		
        ViewTreeObserver vto = spreadList.getViewTreeObserver(); 
        // Runs on every global layout, once widths are known. The indicator spans from right minus
        // offset to the list width: with right 1080, a section height of 120 and 6 dp converting
        // to 18 px, offset is 102 and the left bound 978.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override
            public void onGlobalLayout() { 
                int offset = adapter.getSectionHeight() - ViewUtils.dpToPx(getResources(), 6);
                
                // The relative variant exists only from API 18, so older versions use the absolute
                // call.
                if(Build.VERSION.SDK_INT < 18)
                {
                	spreadList.setIndicatorBounds(spreadList.getRight() - offset, spreadList.getWidth());
                }
                else
                {
                	spreadList.setIndicatorBoundsRelative(spreadList.getRight() - offset, spreadList.getWidth()); 
                }
    	    }
        }); 
        spreadList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{				
			@Override
			public void onGroupExpand(int groupPosition)
			{
	            long groupID = spreadList.getExpandableListAdapter().getGroupId(groupPosition);
	            SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
	            // commit writes synchronously, so the state is stored before the listener returns.
	            edit.putBoolean("spreadExpand_" + groupID,true).commit();
			}
		});
        spreadList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
		{				
			@Override
			public void onGroupCollapse(int groupPosition)
			{				
	            long groupID = spreadList.getExpandableListAdapter().getGroupId(groupPosition);
	            SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
	            edit.putBoolean("spreadExpand_" + groupID,false).commit();
			}
		});
    
        // A spread takes priority over an artist; a holder with neither does nothing.
        View.OnClickListener spreadClickListener = new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				SpreadListAdapter.SpreadRowHolder holder = (SpreadListAdapter.SpreadRowHolder) v.getTag();
				if(holder.spread != null)
				{
					openSpread(holder.spread);
				}
				else if(holder.artist != null)
				{
					openArtistPage(holder.artist);
				}
			}
        };
                
        adapter = new SpreadListAdapter(SectionSpreadListActivity.this, spreadClickListener);
        spreadList.setAdapter(adapter);
        
        TarotAppController.settingsManager.styleList(spreadList);
      
        titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
		titleView.setLabels(getResources().getString(AppResources.StringIds.select_tarot_spread), null);
		titleView.setController(this);
		titleView.setLoading(false);
		  
        TarotAppController.navigationListener.showTip(this, null, null);
    }
    
    @Override    
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item id 232 is what onOptionsItemSelected matches, so both places must change together.
    	menu.add(Menu.NONE, 232, Menu.NONE, "Spread Settings");
        return super.onCreateOptionsMenu(menu);	
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
 
    	if(adapter != null)
    	{
    		adapter.notifyCallback();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId())
		{
			case 232:
			    Intent preferencesActivity = new Intent(this, AppPreferenceActivity.class);	
				preferencesActivity.putExtra("preference", "spread");
				startActivity(preferencesActivity);
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
    }
    
    @Override
    public void onResume()
    {   	
        super.onResume();
        premium = CardPrefs.isPro(this);
        // Groups are reloaded first so the restore loop sees the current group count and ids.
        adapter.reloadGroups();
        restoreExpandedGroups();
        hasResumed = true;
    }
    
    
    
    /**
     * Groups with no saved state default to expanded. The loop only expands; a group saved as
     * false is never collapsed here.
     */
    public void restoreExpandedGroups()
    {
        for(int i = 0; i < adapter.getGroupCount(); i++)
        {
            long groupID = adapter.getGroupId(i);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            boolean expand = prefs.getBoolean("spreadExpand_" + groupID,true);
            if(expand)
            {
            	spreadList.expandGroup(i);
            }
        }
    }
    
    private void openArtistPage(Collection2 collection)
    {
		
        Intent descriptionActivity = new Intent(this, SpreadArtistActivity.class);
        descriptionActivity.putExtra("spread_artist", collection.id);
        this.startActivity(descriptionActivity);
		overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	
    }
    
    private void openSpread(Spread spread)
    {
    	try
		{
    		// Spreads that are not available always go to the description page, whatever the skip
    		// setting. Only an available spread with skip-description on opens directly, after the
    		// full spread is loaded from the database by id.
    		if(!spread.isAvailable(premium))
    		{
	            Intent descriptionActivity = new Intent(SectionSpreadListActivity.this, SpreadDescriptionActivity.class);
	            descriptionActivity.putExtra("spread", spread.id);
	            SectionSpreadListActivity.this.startActivity(descriptionActivity);
				overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);	
    		}
    		else if(TarotPreferences.isSkipSpreadDescription(SectionSpreadListActivity.this))
    		{
		        Spread loadedSpread = TarotRegistry.database.getSpread(spread.id);
		        TarotAppController.cardManager.openSpread(SectionSpreadListActivity.this, loadedSpread);
    		}
			else
			{
	            Intent descriptionActivity = new Intent(SectionSpreadListActivity.this, SpreadDescriptionActivity.class);
	            descriptionActivity.putExtra("spread", spread.id);
	            SectionSpreadListActivity.this.startActivity(descriptionActivity);
				overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);					
			}
		}
		catch (Exception e)
		{	
			// Failures are logged under viewSpread and the user stays on the list.
			ViewUtils.logError(this, "viewSpread", e);
		}
    }
}
