/*
 * Creates or edits a saved reading's title, question and notes. A saved_spread id above 0 loads an
 * existing reading; otherwise a new SavedReading is built from the spread in the extras, with its
 * question. Save inserts or updates and returns the row id. Remove, offered only for stored
 * readings, returns the caller's list position as remove_position. Spread id 2 is handled apart:
 * it hides title and question, uses its own header and prompt, and a double spread from today has
 * only its notes cleared.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.SoftInputResizer;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

/**
 * Edit Saved Spreads Activity.
 */

public class EditSavedSpreadActivity extends BaseActivity {

	private TextView header;
	
	private EditText titleField;
	private EditText questionField;
	private EditText notesField;

	/**
	 * Stays null without extras, and then no views are set up.
	 */
	public SavedReading savedSpread;
	
	/**
	 * Cleared when a reading is loaded by id; decides between insert and update on save.
	 */
	boolean isNew = true;
	boolean  inPager = false;
    /**
     * Given by the caller and sent back as remove_position so the caller can drop that entry; -1
     * when absent.
     */
    int position = -1;
	
	/**
	 * Save spread from cards and notes.
	 */
	private void saveSpread() {
		// Title and notes are trimmed but the question is kept as typed.
		String saveTitle = titleField.getText().toString().trim();
		savedSpread.title = saveTitle;
		
		String saveNotes = notesField.getText().toString().trim();
		savedSpread.notes = saveNotes;
		
		String saveQuestion = questionField.getText().toString();
		savedSpread.question = saveQuestion;
		
		// A new reading takes its row id from addReading so the result carries it; an existing one
		// reloads its cards before the update.
		if(isNew) {
			savedSpread.rowId = TarotRegistry.database.addReading(savedSpread);
		} else {
			savedSpread.loadCards();
			TarotRegistry.database.updateSavedSpread(savedSpread);
		}
		
		Intent intent = new Intent();
		intent.putExtra("saved_spread", savedSpread.rowId);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Confirm removal of the saved reading.
	 */
	private void confirmRemove() {

        // The prompt depends on spread id 2. For a double spread from today only the notes are
        // cleared and the reading kept, with no position returned. A double spread from another
        // day loses its card-of-day row and reading. Any other reading is deleted; both deleting
        // paths return remove_position.
        SpreadManager.showMessageDialog(this, (savedSpread.getSpread().id == 2) ? "Are you sure you want to remove this day card journal?" :  "Are you sure you want to remove this saved reading?", new Runnable() {
            @Override
            public void run() {
                if (savedSpread.isDoubleSpread()) {

                    if (savedSpread.isToday()) {
                        savedSpread.clearNotes();
                        savedSpread.loadCards();
                        TarotRegistry.database.updateSavedSpread(savedSpread);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        TarotRegistry.database.deleteCardOfDay(savedSpread.rowId);
                        TarotRegistry.database.deleteReading(savedSpread.rowId);
                        Intent intent = new Intent();
                        intent.putExtra("remove_position", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    TarotRegistry.database.deleteReading(savedSpread.rowId);
                    Intent intent = new Intent();
                    intent.putExtra("remove_position", position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

	}


	/*
	 * Lifecycle events.
	 */
	
	/**
	 * Activity created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_saved_spread);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		parentLayout.setBackgroundColor(0xFF000000);

        SoftInputResizer.assistActivity(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
            position = extras.getInt("position", -1);
			long id = extras.getLong("saved_spread");
			// A missing saved_spread reads as 0, so this falls through to building a new reading.
			if (id > 0) {
				savedSpread = TarotRegistry.database.getSavedSpread(id);
				inPager = extras.getBoolean("in_pager", inPager);
                isNew = false;
			} else {
				Spread spread = Spread.fromBundle(this, extras);
				savedSpread = new SavedReading(spread);
				savedSpread.question = extras.getString("question");
			}
		}

		if (savedSpread != null) {

			Resources res = getResources();

            header = (TextView) findViewById(R.id.header);
			// A stored reading with notes and a spread gets a header by kind: id 2 picks today's
			// or a past day-card title, others the spread title.
			if (savedSpread.rowId > 0 && savedSpread.hasNotes() && savedSpread.getSpread() != null) {
				if(savedSpread.getSpread().id == 2) {
					if(savedSpread.isToday()) {
                        header.setText(res.getString(R.string.journal_todaycard_title));
					} else {
                        header.setText(res.getString(R.string.journal_daycard_title));
					}
				} else {
                    header.setText(res.getString(R.string.journal_spread_title));
				}
			} else {
				// Logs the extras and closes when the reading has no spread.
				if(savedSpread.getSpread() == null) {
					long id = extras.getLong("saved_spread");
					ViewUtils.log(this, "onCreate", "Crash Situation - " + savedSpread.rowId + " :" + savedSpread.timestamp + " extras:" + id + "," + inPager + "," + position);
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				if(savedSpread.getSpread().id == 2) {
					header.setText(res.getString(R.string.journal_daycard_title));
				} else {
					header.setText(res.getString(R.string.journal_spread_title));
				}
			}
			
			// Reached only with a non-null spread, so the getSpread().id calls below are guarded
			// by the early return above.
			TarotAppController.settingsManager.styleTitle(header, false);

			titleField = (EditText) findViewById(R.id.title_text);
			titleField.setText(savedSpread.title);
			TarotAppController.settingsManager.styleEditText(titleField);
			
			questionField = (EditText) findViewById(R.id.question_text);
			questionField.setText(savedSpread.question);
			TarotAppController.settingsManager.styleEditText(questionField);
			
			notesField = (EditText) findViewById(R.id.notes_text);
			notesField.setText(savedSpread.notes);
			TarotAppController.settingsManager.styleEditText(notesField);

			// Day-card readings of id 2 edit only notes.
			if(savedSpread.getSpread().id == 2) {

				titleField.setVisibility(View.GONE);
				questionField.setVisibility(View.GONE);
			}

			Button cancel = (Button) findViewById(R.id.cancel_button);
			cancel.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}));
			TarotAppController.settingsManager.styleButton(cancel, true);

			Button save = (Button) findViewById(R.id.save_button);
			save.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					saveSpread();
				}
			}));
			TarotAppController.settingsManager.styleButton(save, true);

			Button remove = (Button) findViewById(R.id.remove_button);
			// Remove is wired only for a reading already stored; a new one hides the button.
			if (savedSpread.rowId > 0) {
				remove.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmRemove();
					}
				}));
				TarotAppController.settingsManager.styleButton(remove, true);
			} else {
				remove.setVisibility(View.INVISIBLE);
			}

		}
	}

}
