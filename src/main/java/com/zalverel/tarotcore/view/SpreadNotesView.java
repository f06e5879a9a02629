/*
 * Shows a saved reading's title, notes and question, with an edit action. The constructor inflates
 * and styles the views through initViews. setActivity supplies the activity that background taps
 * and the edit button call into, and setSavedSpread fills in the text. Taps on the scroll view or
 * its content restore the activity's title and bar.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.data.store.SavedReading;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.TarotAppController;

public class SpreadNotesView extends RelativeLayout {

    BetaSpreadActivity activity;
    int bottomBufferHeight = 0;
    View titleBuffer;
    View notesFooterBuffer;
    ScrollView scrollView;
    TextView titleView;
    TextView notesView;
    TextView notesHeader;
    TextView questionHeader;
    TextView questionText;
    /**
     * Reading last given to setSavedSpread.
     */
    SavedReading savedSpread;
    TextView editButton;

    public SpreadNotesView(Context context) {
        super(context);
        initViews(context);
    }

    public void initViews(Context context) {

        LayoutInflater.from(getContext()).inflate(AppResources.layoutIds.spread_notes_view, this);

        OnClickListener toggle = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( activity != null ) {
                    activity.showTitleAndBar();
                }
            }
        };

        titleBuffer = findViewById(AppResources.idRes.titleBuffer);
        notesFooterBuffer = findViewById(AppResources.idRes.notesFooterBuffer);

        scrollView = (ScrollView) findViewById(AppResources.idRes.scroll_view);

        // The scroll view and its content layout share one toggle, so a tap anywhere on the page
        // reaches it.
        scrollView.setOnClickListener(toggle);

        titleView = (TextView) findViewById(AppResources.idRes.text_title_view);
        TarotAppController.settingsManager.styleHeader1(titleView);

        notesView = (TextView) findViewById(AppResources.idRes.notes_view);
        TarotAppController.settingsManager.styleBodyText(notesView, true);

        notesHeader = (TextView) findViewById(AppResources.idRes.notes_header);
        TarotAppController.settingsManager.styleTitle(notesHeader, true);

        questionHeader = (TextView)findViewById(AppResources.idRes.question_header);
        questionText = (TextView)findViewById(AppResources.idRes.question_text);

        editButton = (TextView) findViewById(AppResources.idRes.edit_button);
        editButton.setText("Edit Reading");
        TarotAppController.settingsManager.styleActionText(editButton, true);
        // The edit handler calls activity without a null check, so setActivity must run before the
        // button can be tapped.
        editButton.setOnTouchListener(new TextColorTouchListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editSavedSpread();
            }
        }));

        View simpleScroll = findViewById(AppResources.idRes.scroll_layout);
        simpleScroll.setOnClickListener(toggle);
    }

    public void setActivity(BetaSpreadActivity activity) {
        this.activity = activity;
    }

    /**
     * The height is stored at once but applied to the footer spacer in a posted runnable, which
     * runs after the work already queued for this view.
     */
    public void setBottomBufferHeight(final int height) {
        bottomBufferHeight = height;
        post( new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = notesFooterBuffer.getLayoutParams();
                params.height = height;
                notesFooterBuffer.setLayoutParams(params);
            }
        });
    }

    public void setSavedSpread(SavedReading spread) {
        this.savedSpread = spread;

        // A blank custom title falls back to the spread's own title, and blank notes show an
        // ellipsis instead.
        if( ViewUtils.isBlank(spread.title)) {
            titleView.setText(spread.getSpread().title);
        } else {
            titleView.setText(spread.title);
        }

        if( ViewUtils.isBlank(spread.notes)) {
            notesView.setText("...");
        } else {
            notesView.setText(spread.notes);
        }

        // The question views are hidden and cleared when the reading has no question.
        if(!ViewUtils.isBlank(spread.question)) {
            TarotAppController.settingsManager.styleTitle(questionHeader, true);
            TarotAppController.settingsManager.styleBodyText(questionText, true);
            questionHeader.setVisibility(View.VISIBLE);
            questionText.setVisibility(View.VISIBLE);
            questionText.setText(spread.question);
        } else {
            questionHeader.setVisibility(View.GONE);
            questionText.setVisibility(View.GONE);
            questionText.setText("");
        }
    }
}
