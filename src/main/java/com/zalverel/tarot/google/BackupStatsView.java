/*
 * Shows a backup's reading counts in a vertical panel with a title and an optional message. The
 * constructor inflates the layout into this view and styles each label through
 * TarotAppController's settings manager. setJournalBackup fills the three count fields from a
 * ReadingStats, and setMessageText and setTitle set the remaining text.
 */
package com.zalverel.tarot.google;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.data.store.ReadingStats;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;

public class BackupStatsView extends LinearLayout {

    TextView titleLabel;
    TextView readingsLabel;
    TextView daycardsLabel;
    TextView cardNotesLabel;

    TextView readingsView;
    TextView daycardsView;
    TextView cardNotesView;

    TextView messageText;

    ReadingStats journalBackup;

    public BackupStatsView(Context context, AttributeSet attrs) {
        // All child lookups depend on the inflate call below attaching the layout to this view;
        // without it, findViewById would return null.
        super(context, attrs);

        setOrientation(VERTICAL);
        int nSpace = ViewUtils.dpToPx(getResources(), 10);
        // The same 10 dp value is used as padding on all four sides.
        setPadding(nSpace,nSpace,nSpace,nSpace);

        // Get the inflater from the system services
        LayoutInflater inf = LayoutInflater.from(context);

        // inflate the controller view
        inf.inflate(AppResources.LayoutIds.view_backup_stats, this, true);

        titleLabel  = (TextView) findViewById(AppResources.IdRes.title_label);
        TarotAppController.settingsManager.styleHeader1(titleLabel);

        readingsLabel  = (TextView) findViewById(AppResources.IdRes.backup_readings_label);
        TarotAppController.settingsManager.styleLabel(readingsLabel, false);

        daycardsLabel  = (TextView) findViewById(AppResources.IdRes.backup_daycards_label);
        TarotAppController.settingsManager.styleLabel(daycardsLabel, false);

        cardNotesLabel  = (TextView) findViewById(AppResources.IdRes.backup_card_notes_label);
        TarotAppController.settingsManager.styleLabel(cardNotesLabel, false);

        readingsView   = (TextView) findViewById(AppResources.IdRes.backup_readings);
        TarotAppController.settingsManager.styleBodyText(readingsView, false);

        daycardsView = (TextView) findViewById(AppResources.IdRes.backup_daycards);
        TarotAppController.settingsManager.styleBodyText(daycardsView, false);

        cardNotesView   = (TextView) findViewById(AppResources.IdRes.backup_card_notes);
        TarotAppController.settingsManager.styleBodyText(cardNotesView, false);

        messageText = (TextView) findViewById(AppResources.IdRes.message_text);
        TarotAppController.settingsManager.styleBodyText(messageText, false);
    }

    public void setJournalBackup(ReadingStats journalBackup) {
        // journalBackup must not be null, or reading its counts throws before any field is set.
        this.journalBackup = journalBackup;

        // Populate the view.
        readingsView.setText("" + journalBackup.singleCount);
        daycardsView.setText("" + journalBackup.multiCount);
        cardNotesView.setText("" + journalBackup.personalNoteCount);
    }

    public void setMessageText (String message) {
        messageText.setText(message);
        // Shows the message field; nothing in this class hides it again.
        messageText.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }
}
