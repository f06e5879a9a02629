/*
 * Edits one card's personal text of one type. onCreate reads card_id, text_type and text from the
 * extras, shows the card image and name, and fills the editor. Save writes the trimmed text to the
 * database and the card's extras. Remove, offered only when existing text was passed in, clears
 * both after confirmation. Save and remove finish with RESULT_OK and cancel with RESULT_CANCELED.
 * If no card is found, no buttons are wired.
 */
package com.zalverel.tarotcore.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.SoftInputResizer;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.CardView;

/**
 * Edit Text Activity.
 */

public class EditCardTextActivity extends BaseActivity {

	private TextView header;

	private Card card;
	private String textType;
    private String text;

	private EditText editor;

	/**
	 * Save text from editor.
	 */
	private void saveText() {
		// Empty text after trimming only shows a toast and keeps the editor open. The card's
		// in-memory extra is updated only when the database save succeeds; on failure nothing
		// changes and the activity stays.
		String finalText = editor.getText().toString().trim();
		if (finalText.length() > 0) {
			if (TarotRegistry.database.saveCardText(card.getCardId(), textType, finalText)) {
				card.setExtra(textType, finalText);
				TarotRegistry.eventTracker.trackEvent("Database", "Notes", "Sove");
				setResult(RESULT_OK);
				finish();
			}
		} else {
			showToast("You did not add any personal text.", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Confirm remove notes.
	 */
	private void confirmRemoveNotes() {

        // Runs only on confirmation; null clears both the card's extra and the stored text.
        SpreadManager.showMessageDialog(this, "Are you sure you want to remove your notes for this card?", new Runnable() {
            @Override
            public void run() {
                card.setExtra(textType, null);
                TarotRegistry.database.saveCardText(card.getCardId(), textType, null);
                TarotRegistry.eventTracker.trackEvent("Database", "Notes", "Remove");
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Hide the header element.
     */
    public void hideHeader() {
        header.setVisibility(View.GONE);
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

		setContentView(R.layout.activity_edit_text);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		parentLayout.setBackgroundColor(0xFF000000);

        SoftInputResizer.assistActivity(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int cardId = extras.getInt("card_id");
			// A missing card_id reads as 0 from Bundle.getInt and so passes this check.
			if (cardId > -1) {
				card = TarotRegistry.cardManager.getCard(cardId);
				textType = extras.getString("text_type");
                text = extras.getString("text");
			}
		}

		if (card != null) {

			getResources();

            header = (TextView) findViewById(R.id.header);
            // The header is always hidden on this screen.
            hideHeader();

			CardView cardView = (CardView) findViewById(R.id.dialog_image);
			LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
			// The card view is sized to the card manager's dimensions before loading, so the image
			// matches those bounds.
			cardParams.width = TarotRegistry.cardManager.cardWidth;
			cardParams.height = TarotRegistry.cardManager.cardHeight;
			cardView.loadCard(card, cardParams.width, cardParams.height, 3);

            TextView titleView = (TextView) findViewById(R.id.title_text);
            titleView.setText(card.getName());
            TarotAppController.settingsManager.styleTitle(titleView, true);

			editor = (EditText) findViewById(R.id.edit_text);
			TarotAppController.settingsManager.styleEditText(editor);

			editor.setText(text);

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
					saveText();
				}
			}));
			TarotAppController.settingsManager.styleButton(save, true);

			Button remove = (Button) findViewById(R.id.remove_button);
			// Remove works only when text was passed in; otherwise it is made invisible but still
			// takes its layout space.
			if (text != null) {
				remove.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmRemoveNotes();
					}
				}));
				TarotAppController.settingsManager.styleButton(remove, true);
			} else {
				remove.setVisibility(View.INVISIBLE);
			}

		}
	}

}
