/*
 * Builds a vertical form for choosing what to analyse: an analysis-type spinner, a period spinner,
 * and start and end dates shown only when SearchFilter.isCustomRange accepts the chosen period.
 * The constructor inflates the form from a layout resource and styles it through the app's
 * settings manager, and revealFields switches the controls to their alternate styling. A caller
 * fills the form with setAnalysisParams and later reads it back with getAnalysisParams, which
 * writes the current choices into that same SearchFilter. The analyse button forwards clicks to
 * the listener set by setOnAnalyzeListener.
 */
package com.zalverel.tarotcore.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.util.Calendar;

public class EditReportView extends LinearLayout {

    /**
     * Restyles each row it builds and reads the outer fieldsRevealed flag each time, so rows drawn
     * after revealFields pick up the new look.
     */
    private class StringSpinnerAdapter extends ArrayAdapter<String> {

        private StringSpinnerAdapter ( Context context, int resId, String[] objects ) {

            super( context, resId, objects );

        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {

            // Drop-down rows always get the unrevealed body style; once fields are revealed, the
            // text color is forced to white on the dark theme and black otherwise.
            TextView v = (TextView) super.getDropDownView(position, view, parent);
            TarotAppController.settingsManager.styleBodyText(v, false);

            if ( fieldsRevealed ) {

                if ( settings.darkTheme ) {

                    v.setTextColor(0xFFFFFFFF);

                } else {

                    v.setTextColor(0xFF000000);

                }
            }

            return v;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView v = (TextView) super.getView(position, convertView, parent);
            TarotAppController.settingsManager.styleBodyText( v, fieldsRevealed );

            return v;

        }

    }

    TextView analyseText;
    TextView periodText;

    TextView startText;
    TextView startDate;

    TextView endText;
    TextView endDate;

    Button analyseButton;

    Spinner cardTypeSpinner;
    Spinner periodSpinner;

    /**
     * Set only by revealFields and read by the spinner adapter when it renders rows.
     */
    boolean fieldsRevealed = false;

    /**
     * Dates as epoch milliseconds, both starting at the current time; they feed the date labels
     * and seed the date dialogs.
     */
    long startMillis;
    long endMillis;

    /**
     * Used only for the heading text set in setFromCard.
     */
    Card card;

    Theme settings;

    /**
     * The filter given to setAnalysisParams; getAnalysisParams writes into and returns this same
     * instance, so it has to be set first.
     */
    SearchFilter analysisParams;

    View.OnClickListener analyzeListener;

    public EditReportView(Context context) {

        this(context, null);

    }

    public EditReportView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        settings = TarotAppController.settingsManager.getTheme();

        // 20 dp of padding on every side, converted to pixels for the screen density.
        int padding = ViewUtils.dpToPx( getResources(), 20 );

        setPadding(padding, padding, padding, padding);

        // With attachToRoot true, the inflated views go straight under this LinearLayout, which is
        // why the findViewById lookups below find them.
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.view_edit_report, this, true);

        analyseText = (TextView) findViewById(AppResources.IdRes.analyse_text);
        TarotAppController.settingsManager.styleLabel(analyseText, false);

        periodText = (TextView) findViewById(AppResources.IdRes.period_text);
        TarotAppController.settingsManager.styleLabel(periodText, false);

        cardTypeSpinner = (Spinner) findViewById(AppResources.IdRes.card_type_spinner);
        // Rows come from the app's name lists, so a spinner position is the index stored in
        // SearchFilter.analyzeType or period.
        StringSpinnerAdapter stringSpinnerAdapter = new StringSpinnerAdapter(context, android.R.layout.simple_spinner_dropdown_item, SearchFilter.getAnalyzeTypeNames(context));
        cardTypeSpinner.setAdapter(stringSpinnerAdapter);

        periodSpinner = (Spinner) findViewById(AppResources.IdRes.period_spinner);
        stringSpinnerAdapter = new StringSpinnerAdapter(context, android.R.layout.simple_dropdown_item_1line, SearchFilter.getPeriodNames());
        periodSpinner.setAdapter(stringSpinnerAdapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Date-row visibility follows every period selection the spinner reports,
                // including one set through setAnalysisParams.
                setDateRowVisible(SearchFilter.isCustomRange(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        startText = (TextView) findViewById(AppResources.IdRes.start_text);
        TarotAppController.settingsManager.styleLabel(startText, false);

        startDate = (TextView) findViewById(AppResources.IdRes.start_date);
        TarotAppController.settingsManager.styleBodyText(startDate, false);

        // Tapping a date label opens the date dialog for that end of the range.
        startDate.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pickDate(true, "Start Date");

            }

        } ) );

        startMillis = System.currentTimeMillis();
        showDate(startDate, startMillis);

        endText = (TextView) findViewById(AppResources.IdRes.end_text);
        TarotAppController.settingsManager.styleLabel(endText, false);

        endDate = (TextView) findViewById(AppResources.IdRes.end_date);
        TarotAppController.settingsManager.styleBodyText(endDate, false);

        endDate.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pickDate(false, "End Date");

            }

        } ) );

        endMillis = System.currentTimeMillis();
        showDate(endDate, endMillis);

        analyseButton = (Button) findViewById(AppResources.IdRes.analyse_button);
        // Clicks that arrive before a listener is set do nothing.
        analyseButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (analyzeListener != null) {

                    analyzeListener.onClick(v);

                }

            }

        } ));

        TarotAppController.settingsManager.styleButton(analyseButton);

    }

    public void revealFields( ) {

        // The button's new top margin takes effect at the next layout pass; the style calls
        // re-apply label, body and button styles in their revealed variant.
        fieldsRevealed = true;

        ((LayoutParams) analyseButton.getLayoutParams()).topMargin = ViewUtils.dpToPx( getResources(), 10 );

        TarotAppController.settingsManager.styleLabel(analyseText, true);

        TarotAppController.settingsManager.styleLabel(periodText, true);

        TarotAppController.settingsManager.styleLabel(startText, true);
        TarotAppController.settingsManager.styleBodyText(startDate, true);

        TarotAppController.settingsManager.styleLabel(endText, true);
        TarotAppController.settingsManager.styleBodyText(endDate, true);

        TarotAppController.settingsManager.styleButton(analyseButton, true);

    }

    public void showDate ( TextView textView, long millis ) {

        // TarotRegistry.dateFormat formats the millisecond value directly.
        textView.setText(TarotRegistry.dateFormat.format(millis));

    }

    public void setDateRowVisible ( boolean startShow ) {

        if ( startShow ) {

            startText.setVisibility(View.VISIBLE);
            startDate.setVisibility(View.VISIBLE);
            endText.setVisibility(View.VISIBLE);
            endDate.setVisibility(View.VISIBLE);

            // Once laid out, give the end label the start label's width so both date rows line up.
            startText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself on its first call, so each
                    // setDateRowVisible(true) copies the width once.
                    startText.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int startTextWidth = startText.getWidth();
                    endText.setWidth(startTextWidth);

                }

            } );

        } else {

            // GONE rather than INVISIBLE, so the hidden rows take no space.
            startText.setVisibility(View.GONE);
            startDate.setVisibility(View.GONE);
            endText.setVisibility(View.GONE);
            endDate.setVisibility(View.GONE);

        }

    }

    /**
     * Opens a dialog seeded with the stored date for the chosen end; months are zero-based in both
     * Calendar and the dialog, so they pass through unchanged.
     */
    public void pickDate ( final boolean start, String title ) {

        Calendar cal = Calendar.getInstance();

        if ( start ) {

            cal.setTimeInMillis(startMillis);

        } else {

            cal.setTimeInMillis(endMillis);

        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // The new Calendar starts at the current moment and only its date fields are
                // replaced, so the stored time of day is when the date was picked.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);

                if ( start ) {

                    startMillis = cal.getTimeInMillis();
                    showDate(startDate, startMillis);

                } else {

                    endMillis = cal.getTimeInMillis();
                    showDate(endDate, endMillis);

                }
            }
        };

        DatePickerDialog datePicker  = new DatePickerDialog(getContext(), dateListener, year, month, day);
        datePicker.setTitle(title);
        datePicker.show();

    }

    public SearchFilter getAnalysisParams() {

        // Spinner positions become the filter's type and period; the dates are copied only for
        // period 7, and otherwise the filter keeps the dates it already held.
        analysisParams.analyzeType = cardTypeSpinner.getSelectedItemPosition();
        analysisParams.period = periodSpinner.getSelectedItemPosition();

        if ( analysisParams.period == 7 ) {

            analysisParams.startDate = startMillis;
            analysisParams.endDate = endMillis;

        }

        return analysisParams;

    }

    public void setAnalysisParams(SearchFilter params) {

        // The object is kept by reference, so later edits through getAnalysisParams change the
        // caller's filter.
        analysisParams = params;
        cardTypeSpinner.setSelection(analysisParams.analyzeType);
        periodSpinner.setSelection(analysisParams.period);

        // Stored dates are loaded into the form only for period 7; for other periods the form
        // keeps its current dates.
        if ( analysisParams.period == 7 ) {

            startMillis = params.startDate;
            showDate(startDate, startMillis);

            endMillis = params.endDate;
            showDate(endDate, endMillis);

        }

    }

    public void setFromCard ( Card card ) {

        this.card = card;

        if ( this.card != null ) {

            // A null card gives the plain heading in the else branch.
            analyseText.setText("Analyse " + this.card.name);

        } else {

            analyseText.setText("Analyse");

        }

    }

    public void setOnAnalyzeListener (View.OnClickListener listener ) {

        analyzeListener = listener;

    }

}
