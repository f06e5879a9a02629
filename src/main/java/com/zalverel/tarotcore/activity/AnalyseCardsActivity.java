/*
 * Hosts a journal analysis screen with three tabs (a statistics report, a list of matched cards
 * and a list of common themes) plus an editor for the analysis period. The activity opens on the
 * editor. Its Analyze action stores the editor's SearchFilter in analysisParams and on
 * cardManager, then BuildReportTask tallies it off the UI thread and reveals the three tab
 * buttons. Each tab's view is built once by its AsyncTask and cached in a field, and later taps
 * re-attach the cached view. Reopening the editor nulls all three caches so they are rebuilt for
 * the new filter. Every path clears contentLayout before adding its own view.
 */
package com.zalverel.tarotcore.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalverel.data.store.CardMatch;
import com.zalverel.data.store.ResultEntry;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.AnalysisListView;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.EditReportView;
import com.zalverel.tarotcore.view.EmptyStateView;
import com.zalverel.tarotcore.view.ReportStatsView;
import com.zalverel.tarotcore.view.RuleListView;

import java.util.List;

public class AnalyseCardsActivity extends OverlayActivity
{
    /**
     * Cached tab views, together with cardsView and themesView. Null means the tab has not been
     * built for the current analysisParams, and the tab listeners then run the matching task
     * instead of re-attaching the view.
     */
    ReportStatsView reportView;
    AnalysisListView cardsView;
    FrameLayout contentLayout;

    /**
     * Filter shared by all three tasks and their views; it is replaced only by the editor's
     * Analyze action.
     */
    SearchFilter analysisParams;

    /**
     * Tab buttons are hidden while the editor is shown and made visible again by showReport.
     */
    ImageButton reportButton, cardsButton, themesButton;

    RuleListView themesView;

    /**
     * Rebuilt on every showEditor call; the Analyze listener reads params from whichever instance
     * is current.
     */
    EditReportView editReportView;


	/**
	 * Follows AsyncTask order: onPreExecute clears the content and shows progress on the UI
	 * thread, doInBackground calls buildReport off it, and onPostExecute hands over to showReport
	 * back on the UI thread.
	 */
	private class BuildReportTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs on the worker thread and tallies the report into analysisParams. The list returned
		 * by getSortedMatches is not kept here; LoadDayCardsTask calls the same method when it
		 * needs the list.
		 */
		protected Void buildReport(Void... params)
		{
            //tally up this report
            TarotRegistry.database.tallyReport(analysisParams);

            analysisParams.getSortedMatches();
            return null;
		}


		/**
		 * Back on the UI thread, this reveals the tab buttons, builds and caches a new reportView
		 * and selects the report tab. It then dismisses the progress shown in onPreExecute. The
		 * report's edit button reopens the editor.
		 */
		protected void showReport( Void result)
		{
            reportButton.setVisibility(View.VISIBLE);
            cardsButton.setVisibility(View.VISIBLE);
            themesButton.setVisibility(View.VISIBLE);

            reportView = new ReportStatsView(AnalyseCardsActivity.this);

            reportView.setEditClickListener
                    (
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    showEditor();

                                }
                            }
                    );

            FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentLayout.addView(reportView, viewAttr);

            selectTab(reportButton);

            reportView.setAnalysisParams(analysisParams);

            // These are activity-private preferences. The hint toast shows while showReportToast
            // is missing or true, and the flag is then committed as false so later reports skip
            // it.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            //show a toast once
            if (preferences.getBoolean("showReportToast", true))
            {

                //text offset given in dp, not pixels
                int textTopOffset = ViewUtils.dpToPx(getResources(), 200);
                Resources resources = getResources();
                String notificationText = resources.getString(AppResources.StringIds.common_cards_toast);
                showToastAt(notificationText, Toast.LENGTH_LONG, Gravity.BOTTOM, textTopOffset, false);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("showReportToast", false);
                editor.commit();
            }

			dismissProgress();
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			return buildReport(params);
		}


		protected void onPostExecute(Void result)
		{
			showReport(result);
		}


		protected void onPreExecute()
		{
            contentLayout.removeAllViews();
			titleBar.setLabels(getResources().getString(AppResources.StringIds.journal), "Your Analysis Report");
			showProgress(null);
		}
	}
	

	/**
	 * Fetches the sorted matches in the background, then shows either the card list or an empty
	 * state whose action leads back to the editor.
	 */
	private class LoadDayCardsTask extends AsyncTask<Void, Void, Void>
	{
        List<CardMatch> cards;
		
		protected Void loadCards(Void... params)
		{
			cards = analysisParams.getSortedMatches();
			return null;
		}
		
		
		protected void showCards(Void result)
		{
			// With no matches cardsView stays null, so the next tap on the cards tab runs this
			// task again rather than re-showing the empty state.
			if (cards.isEmpty())
            {
                Resources resources = getResources();

                EmptyStateView nosavedView = new EmptyStateView(AnalyseCardsActivity.this);
                nosavedView.setIconName(resources.getString(AppResources.StringIds.icon_no_day_cards));

                // The description is the resource text, a space, then the filter's own search
                // description.
                nosavedView.setDescription(resources.getString(AppResources.StringIds.no_saved_readings_text) + " " + analysisParams.getSearchDescription(AnalyseCardsActivity.this));

                nosavedView.setAction("Edit Analysis Period", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showEditor();
                    }
                });
                FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The empty state sits 30dp below the top; the list view gets no margin.
                viewAttr.topMargin = ViewUtils.dpToPx(getResources(), 30);
                contentLayout.addView(nosavedView, viewAttr);
            }
			else
			{
                cardsView = new AnalysisListView(AnalyseCardsActivity.this);
                FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLayout.addView(cardsView, viewAttr);
                cardsView.setAnalysisParams(analysisParams);
            }

			dismissProgress();
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			return loadCards(params);
		}


		protected void onPostExecute(Void result)
		{
			showCards(result);
		}


		/**
		 * The cards tab is selected before loading, so its button stays disabled while the task
		 * runs.
		 */
		protected void onPreExecute()
		{
			Resources resources = getResources();
            contentLayout.removeAllViews();

			titleBar.setLabels(resources.getString(AppResources.StringIds.journal), resources.getString(AppResources.StringIds.analyze_cards_title));
            selectTab(cardsButton);


			showProgress(resources.getString(AppResources.StringIds.analyze_cards_progress));
		}
	}


    /**
     * Same flow as LoadDayCardsTask, but it uses getResults (which takes the activity as context)
     * and a RuleListView. With no results, themesView stays null so a later tap retries.
     */
    private class LoadThemesTask extends AsyncTask<Void, Void, Void>
    {
        List<ResultEntry> themes;

        protected Void loadThemes(Void... params)
        {
            themes = analysisParams.getResults(AnalyseCardsActivity.this);
            return null;
        }


        protected void showThemes(Void result)
        {
            if (themes.isEmpty())
            {
                Resources resources = getResources();

                EmptyStateView nosavedView = new EmptyStateView(AnalyseCardsActivity.this);
                nosavedView.setIconName(resources.getString(AppResources.StringIds.icon_no_analysis));

                nosavedView.setDescription(resources.getString(AppResources.StringIds.analyze_no_themes_text) + " " + analysisParams.getSearchDescription(AnalyseCardsActivity.this));

                nosavedView.setAction("Edit Analysis Period", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showEditor();
                    }
                });
                FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                viewAttr.topMargin = ViewUtils.dpToPx(getResources(), 30);
                contentLayout.addView(nosavedView, viewAttr);
            }
            else
            {
                themesView = new RuleListView(AnalyseCardsActivity.this);
                FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLayout.addView(themesView, viewAttr);

                themesView.setAnalysisParams(analysisParams);
            }

            dismissProgress();
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            return loadThemes(params);
        }


        protected void onPostExecute(Void result)
        {
            showThemes(result);
        }


        /**
         * Unlike BuildReportTask, this selects the tab before loading, which disables the themes
         * button during the task.
         */
        protected void onPreExecute()
        {
            Resources resources = getResources();
            selectTab(themesButton);

            titleBar.setLabels(resources.getString(AppResources.StringIds.journal), "Common Themes in these Readings");

            contentLayout.removeAllViews();

            showProgress("Finding Common Themes...");
        }
    }

    /**
     * Disables the current tab's button and enables the other two, so the shown tab cannot be
     * tapped again. For example, selectTab(cardsButton) leaves report and themes enabled and cards
     * disabled. A button not among the three enables all of them.
     */
    private void selectTab(ImageButton button)
    {
        reportButton.setEnabled(reportButton != button);
        cardsButton.setEnabled(cardsButton != button);
        themesButton.setEnabled(themesButton != button);
    }


    /**
     * Returns to the editor. It clears the content, drops the cached tab views so each will be
     * rebuilt for new params, and hides the tabs until a report is built.
     */
    private void showEditor()
    {
        contentLayout.removeAllViews();

        reportView = null;
        cardsView = null;
        themesView = null;

        reportButton.setVisibility(View.GONE);
        cardsButton.setVisibility(View.GONE);
        themesButton.setVisibility(View.GONE);

        editReportView = new EditReportView(this) ;

        editReportView.setOnAnalyzeListener
                (
                    new View.OnClickListener() {

                            @Override
                            public void onClick(View view)
                            {
                                //take fresh params from the editor view
                                analysisParams =  editReportView.getAnalysisParams();
                                // The filter is also stored on cardManager, which is where this
                                // method reads it back when the editor is reopened.
                                TarotAppController.cardManager.setAnalysisParams(analysisParams);

                                new BuildReportTask().execute();
                        }


                        }
                );
        FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.addView(editReportView, viewAttr);


        Resources resources = getResources();
        titleBar.setLabels(resources.getString(AppResources.StringIds.journal), resources.getString(AppResources.StringIds.journal_title));

        selectTab(reportButton);

        // Starts from the filter cardManager holds, or from a fresh SearchFilter when it returns
        // null, e.g. after onKeyDown stored null on back.
        SearchFilter saved = TarotAppController.cardManager.getAnalysisParams();
        if (saved == null) saved = new SearchFilter();

        editReportView.setAnalysisParams(saved);
    }

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


		TarotRegistry.eventTracker.trackEvent(this, "analyze cards");

        setContentView(AppResources.LayoutIds.activity_analyse_cards);

        BackgroundView bgView = (BackgroundView)findViewById(AppResources.IdRes.background);
		TarotAppController.settingsManager.styleBackground(bgView);

        initViews(false);

         titleBar.setController(this);
        titleBar.setInteractive(true);
		
		reportButton = (ImageButton)findViewById(AppResources.IdRes.button_report);
		TarotAppController.settingsManager.styleView(reportButton);
		// Report tab: it rebuilds through BuildReportTask when the cache was cleared, otherwise it
		// swaps the cached reportView back in.
		reportButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View view) {
				
				//make sure report is generated
				if(reportView == null)
                {
					new BuildReportTask().execute();
                }
				else
				{
                    contentLayout.removeAllViews();

                    FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    contentLayout.addView(reportView, viewAttr);
                    selectTab(reportButton);
				}

			}
		}));

		// All tabs start hidden; showReport reveals them after the first Analyze.
		reportButton.setVisibility(View.GONE);

		//allow button touch effects
		cardsButton = (ImageButton)findViewById(AppResources.IdRes.button_cards);
		TarotAppController.settingsManager.styleView(cardsButton);
		// Same pattern for the cards tab, using LoadDayCardsTask and cardsView.
		cardsButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(cardsView == null)
                {
					new LoadDayCardsTask().execute();
                }
				else
				{
                    contentLayout.removeAllViews();

                    FrameLayout.LayoutParams viewAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    contentLayout.addView(cardsView, viewAttr);
                    selectTab(cardsButton);
				}

			}
		}));

        cardsButton.setVisibility(View.GONE);


		//allow button touch effects
		themesButton = (ImageButton)findViewById(AppResources.IdRes.button_themes);
		TarotAppController.settingsManager.styleView(themesButton);

		// Same pattern for the themes tab, using LoadThemesTask and themesView.
		themesButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View view)
			{
			if(themesView == null)
                {
					new LoadThemesTask().execute();
                }
				else
				{
                    contentLayout.removeAllViews();

                    FrameLayout.LayoutParams RuleView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    contentLayout.addView(themesView, RuleView);
                    selectTab(themesButton);
				}

			}
		}));
        themesButton.setVisibility(View.GONE);


        // Must be assigned before showEditor, which clears and fills this layout. The tab
        // listeners above read it only when tapped.
        contentLayout = (FrameLayout)findViewById(AppResources.IdRes.main_layout);

        showEditor();


        // When the auto day card preference is on, readings are reset through cardManager's
        // handler each time this screen is created.
        if (TarotPreferences.isAutoDayCard(this))
        {
            TarotAppController.cardManager.handler.resetReadings(this);
        }
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back stores a null filter where showEditor reads it from. The key is still passed on to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//clear any saved params
			TarotAppController.cardManager.setAnalysisParams((SearchFilter)null);
		}
			
		return super.onKeyDown(keyCode, event);
	}
    
}
