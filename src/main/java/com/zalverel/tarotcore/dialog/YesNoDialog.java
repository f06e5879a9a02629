/*
 * Builds a themed, cancelable, untitled dialog with yes and no buttons and, for pro users given
 * save text, a third save button. Each button's touch listener posts a runnable that, 200 ms after
 * the tap, calls the listener set through the matching setter with a null view. A listener must
 * therefore be set before its button is tapped. The message comes from setNotificationText or
 * setNotificationTextGravity, and regex matches in it can be turned into links.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.util.regex.Pattern;

/**
 * Dialog style for specifying a Yes/No question answer to user
 */
public class YesNoDialog extends Dialog {

	/**
	 * The runnables read the listener field when they run, so the delayed post calls whichever
	 * listener is set at that moment. The view argument is always null.
	 */
	Runnable yesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			yesListener.onClick(null);
		}
	};

	Runnable noRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			noListener.onClick(null);
		}
	};

    Runnable saveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            saveListener.onClick(null);
        }
    };

	View.OnClickListener yesListener, noListener, saveListener;

	TextView notificationView;
	TextView noButton, yesButton;

	public YesNoDialog(Context context)
	{
		this(context, context.getResources().getString(AppResources.StringIds.yes), context.getResources().getString(AppResources.StringIds.no));
	}

	public YesNoDialog(Context context, String yesText, String noText)
	{
		this(context, yesText, noText, null);
	}

	/**
	 * Main constructor. The other two default the yes and no texts from resources and pass no save
	 * text.
	 */
	public YesNoDialog(Context context, String yesText, String noText, String saveText)
	{

		super(context, AppResources.StyleIds.CustomDialog);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(AppResources.LayoutIds.dialog_yes_no);
		this.setCancelable(true);

		TarotAppController.settingsManager.setupDialog(this, context, false);

		View dialog = findViewById(AppResources.IdRes.dialog_layout);

		noButton  = (TextView)findViewById(AppResources.IdRes.no_button);
		yesButton = (TextView)findViewById(AppResources.IdRes.yes_button);

        TextView saveButton = (TextView) findViewById(AppResources.IdRes.save_button);

		boolean includeSave = false;

        // Save appears only for pro users with non-null saveText. Otherwise it is hidden and the
        // no and yes buttons get 50dp outer margins.
        if (CardPrefs.isPro(context) && saveText != null)
        {
            saveButton.setText(saveText);
            TarotAppController.settingsManager.styleActionText(saveButton, true);
            saveButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.postDelayed(saveRunnable, 200);
                }
            }));
            includeSave = true;
        }
        else
        {
            saveButton.setVisibility(View.GONE);
            int margin = ViewUtils.dpToPx(context.getResources(), 50);
            ((LinearLayout.LayoutParams)noButton.getLayoutParams()).leftMargin = margin;
            ((LinearLayout.LayoutParams)yesButton.getLayoutParams()).rightMargin = margin;
        }

		//tablet styles
		if(TarotAppController.settingsManager.isLarge())
		{
			// On large screens the padding is set and the outer margins become 40dp with save or
			// 100dp without, replacing the 50dp set above. For example, a free user's dialog ends
			// with 100dp on each side.
			int horizontalPadding = ViewUtils.dpToPx(context.getResources(), 20);
			int verticalPadding = ViewUtils.dpToPx(context.getResources(), 50);
			dialog.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

			//smaller button margin when the save button is shown
			int buttonMargin = ViewUtils.dpToPx(context.getResources(), includeSave ? 40 : 100);
			((LinearLayout.LayoutParams)noButton.getLayoutParams()).leftMargin = buttonMargin;
			((LinearLayout.LayoutParams)yesButton.getLayoutParams()).rightMargin = buttonMargin;
		}

		TarotAppController.settingsManager.styleDialogLayout(dialog);

		notificationView = (TextView)findViewById(AppResources.IdRes.notification_text);
		TarotAppController.settingsManager.styleBodyText(notificationView, true);

		yesButton.setText(yesText);
		TarotAppController.settingsManager.styleActionText(yesButton, true);
		yesButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					// The tap schedules yesRunnable on the tapped view 200 ms later instead of
					// calling the listener at once.
					view.postDelayed(yesRunnable, 200);
				}
			}));

		noButton.setText(noText);
		TarotAppController.settingsManager.styleActionText(noButton, true);
		noButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				view.postDelayed(noRunnable, 200);
			}
		}));
	}

	/**
	 * INVISIBLE keeps the no button's space in the layout, so the yes button does not shift.
	 */
	public void setCloseOnly()
	{
		noButton.setVisibility(View.INVISIBLE);
		yesButton.setText("close");
	}

	public void setYesListener(View.OnClickListener yesListener)
	{
		this.yesListener = yesListener;
	}

	public void setNotificationText(String notificationText)
	{
		notificationView.setText(notificationText);
	}

	/**
	 * Despite its name, the pattern parameter is set as plain text; gravity is applied to the
	 * message view.
	 */
	public void setNotificationTextGravity(String pattern, int gravity)
	{
		notificationView.setText(pattern);
		notificationView.setGravity(gravity);
	}

	public void setNoListener(View.OnClickListener noListener)
	{
		this.noListener = noListener;
	}

	public void linkifyNotification(String linkPattern)
	{
		Pattern pattern = Pattern.compile(linkPattern);
		Linkify.addLinks(notificationView, pattern, "http://");
	}

    public void setSaveListener(View.OnClickListener saveListener)
    {
        this.saveListener = saveListener;
    }
}
