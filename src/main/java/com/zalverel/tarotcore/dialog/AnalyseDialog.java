/*
 * Modal dialog that shows a report editor and, on its analyze action, copies the editor's filter
 * into the shared card manager and closes. Callers build it, then call setAnalysisParams to load a
 * filter into the editor and setCard to store the card and set the title. The analyze click reads
 * the editor's current filter back, so what reaches cardManager is whatever the user left in the
 * editor, not necessarily what was loaded.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.view.EditReportView;
import com.zalverel.tarotcore.view.LabelView;

public class AnalyseDialog extends Dialog {

    EditReportView reportView;
    Card card;
    LabelView titleView;
    SearchFilter analysisParams;

    /**
     * Delegates to the three-argument constructor, loading the two label strings from the app's
     * string resources.
     */
    public AnalyseDialog ( Context context ) {
        this ( context, context.getResources().getString ( AppResources.StringIds.yes ), context.getResources().getString ( AppResources.StringIds.no ) );
    }

	public AnalyseDialog ( Context context, String yes, String no ) {
		super ( context );

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature ( Window.FEATURE_NO_TITLE );
        this.setContentView ( AppResources.LayoutIds.dialog_analyse );
		setCancelable ( true );

        // Shared window setup runs before any view lookup; the layout root and divider are then
        // styled through the same settings manager.
        TarotAppController.settingsManager.setupDialog ( this, context, true );

        View contentView = findViewById ( AppResources.IdRes.dialog_layout );
        TarotAppController.settingsManager.styleDialogLayout ( contentView, true, false );

        titleView = ( LabelView ) findViewById (AppResources.IdRes.title_view );

        ImageView divider = (ImageView)findViewById ( AppResources.IdRes.divider );
        TarotAppController.settingsManager.styleDivider( divider, true );

        reportView = ( EditReportView ) findViewById ( AppResources.IdRes.edit_report_view );
        // The editor's fields are revealed at build time, before any filter is loaded into it.
        reportView.revealFields();
        reportView.setOnAnalyzeListener ( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The filter is kept in analysisParams as well as handed to cardManager, so the
                // field always holds the last filter sent for analysis.
                analysisParams = reportView.getAnalysisParams();
                TarotAppController.cardManager.setAnalysisParams ( analysisParams );
                dismiss();
            }
        } );


	}


    /**
     * The extras the screen was launched with, or null when it has none.
     */
    public static Bundle getLaunchParams ( Context context, Intent intent ) {
        return intent.getExtras();
    }

    public void setAnalysisParams ( SearchFilter params ) {

        // A null filter is replaced by a new SearchFilter, so reportView never receives null from
        // this method.
        if ( params == null ) {
            analysisParams = new SearchFilter();
        } else {
            analysisParams = params;
        }
        reportView.setAnalysisParams ( analysisParams );
    }

    public void setCard( Card card ) {

        this.card = card;

        // The title is fixed text whatever card is passed; styleLabel is applied after the text is
        // set.
        titleView.setText ( "Analyse card in your Journal" );
        TarotAppController.settingsManager.styleLabel( titleView );

    }
}
