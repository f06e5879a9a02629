/*
 * Static helpers that each create one styled view and append it to a LinearLayout with fixed
 * layout parameters, so screens can be assembled in code one call at a time. Sizes come from dp
 * values or integer resources converted to pixels, and styling goes through the shared settings
 * manager. parsePairs turns a pipe-delimited string into title/body pairs that callers can lay out
 * with these helpers.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.util.ArrayList;
import java.util.List;

public class LayoutBuilder
{
	static int sentinelValue = 666;

	public static LinearLayout createColumn(Context context)
	{
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	/**
	 * Creates the collapsible section, sets its index before setup, then appends it full-width to
	 * the parent and returns it so the caller can keep a reference.
	 */
	public static CollapseListener addSection(Context context,
											  LinearLayout parentLinearLayout,
											  String heading,
											  LinearLayout contentLayout,
											  DeepScrollView cardLabelLayout,
											  boolean isFirst,
											  boolean isLast,
											  int index,
											  CardTextCallbacks iCullDescridataCardFormat)
	{

		CollapseListener sl = new CollapseListener(context);
		sl.index = index;
		sl.setup(heading, contentLayout, cardLabelLayout, isFirst, isLast);
		parentLinearLayout.addView(sl, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		return sl;
	}

	/**
	 * Splits on a literal pipe. "Intro|b1|t1|b2|t2" gives a title-only pair "Intro", then body b1
	 * with title t1, then body b2 with title t2. Blank segments are skipped, so "A||b|t" gives the
	 * same pairs as "A|b|t". A body with no title after it, as in "A|b1", is dropped. A null
	 * string throws NullPointerException.
	 */
	public static List<TextPair> parsePairs(String s)
	{
		List<TextPair> list = new ArrayList<TextPair>();
		String[] sa = s.split("[|]");

		// The leading segment is a title on its own; the rest come as body/title pairs.
		if(sa.length > 0 && !ViewUtils.isEmpty(sa[0].trim()))
		{
			TextPair pair = new TextPair();
			pair.title = sa[0].trim();
			list.add(pair);
		}

		// Holds a body while waiting for the next non-blank segment, which becomes its title. A
		// pair is added to the list only once both parts are set.
		TextPair pair = null;
		for(int i=1;i<sa.length;++i)
		{
			String sb = sa[i].trim();
			if(!ViewUtils.isEmpty(sb))
			{
				if (null == pair)
				{
					pair = new TextPair();
					pair.body = sb;
				}
				else
				{
					pair.title = sb;
					list.add(pair);
					pair = null;
				}
			}
		}
		return list;
	}

	public static void addDivider(Context context, LinearLayout linearLayout)
	{
		Resources res = context.getResources();
		// Width and margin come from integer resources read as dp and converted to pixels. The
		// height resource is converted below, when the layout params are built.
		int width = ViewUtils.dpToPx(res, res.getInteger(AppResources.IntegerIds.divider_width));
		int height = res.getInteger(AppResources.IntegerIds.divider_height);
		int margin = res.getInteger(AppResources.IntegerIds.divider_margin);

		ImageView imageView = new ImageView(context);

		imageView.setBackgroundResource(AppResources.DrawableIds.black_white_gradient);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				ViewUtils.dpToPx(res, height));

		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = ViewUtils.dpToPx(res, margin);
		params.bottomMargin = ViewUtils.dpToPx(res, margin);

		linearLayout.addView(imageView, params);
	}

	/**
	 * The position value sets both the text gravity and the layout gravity. The 5 dp side margins
	 * are added only when it equals Gravity.CENTER exactly.
	 */
	public static void addLabel(Context context, LinearLayout linearLayout, String text, int position)
	{
		TextView labelTextView = new TextView(context);
		labelTextView.setText(text);
		labelTextView.setGravity(position);
		TarotAppController.settingsManager.styleTabText(labelTextView);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (Gravity.CENTER == position)
		{
			params.leftMargin = params.rightMargin = ViewUtils.dpToPx(context.getResources(), 5);
		}
		params.gravity = position;

		linearLayout.addView(labelTextView, params);
	}

	public static void addTouchButton(Context context,
									  LinearLayout linearLayout,
									  String text,
									  View.OnClickListener listener)
	{
		TextView buttonTextView = new TextView(context);
		buttonTextView.setText(text);
		TarotAppController.settingsManager.styleActionText(buttonTextView, true);

		TextColorTouchListener touchListener = new TextColorTouchListener(listener);
		buttonTextView.setOnTouchListener(touchListener);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER;

		linearLayout.addView(buttonTextView, params);
	}


	public static void addHeading(Context context, LinearLayout linearLayout,
								  String heading, boolean isMajor)
	{
		addAlignedHeading(context, linearLayout, heading, isMajor, false);
	}

	/**
	 * A null heading adds nothing. Otherwise the trimmed text fills the row's width, centred only
	 * when alignCenter is true.
	 */
	public static void addAlignedHeading(Context context, LinearLayout linearLayout,
										 String heading, boolean isMajor, boolean alignCenter)
	{
		if(heading == null)
			return;

		TextView headingTextView = new TextView(context);
		headingTextView.setText(heading.trim());

		TarotAppController.settingsManager.styleText(headingTextView, isMajor);

		if(alignCenter)
		{
			headingTextView.setGravity(Gravity.CENTER);
		}
		linearLayout.addView(headingTextView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A zero height with weight 1 makes the spacer take all leftover space in a vertical layout,
	 * pushing the views added after it to the far end.
	 */
	public static void addSpacer(Context context, LinearLayout linearLayout)
	{
		View spacer = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		params.weight = 1f;

		linearLayout.addView(spacer, params);
	}

	/**
	 * Text is always centred inside the view at size 25. The gravity argument only places the view
	 * within its parent, with 10 dp below it.
	 */
	public static void addTitle(Context context, LinearLayout linearLayout,
								String title, int gravity)
	{
		TextView textView = new TextView(context);
		textView.setText(title);
		textView.setTextSize(25);
		textView.setGravity(Gravity.CENTER);
		TarotAppController.settingsManager.styleTitle(textView, true);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = gravity;
		params.bottomMargin = ViewUtils.dpToPx(context.getResources(), 10);

		linearLayout.addView(textView, params);
	}

	/**
	 * Filled by parsePairs. The leading segment has only title set, and later pairs always have
	 * both fields set.
	 */
	public static class TextPair
	{
		public String title;
		public String body;
	}

	/**
	 * Adds a full-width gap whose height is the text_spacer integer resource, read as dp.
	 */
	public static void addTextSpacer(Context context, LinearLayout linearLayout)
	{
		View spacer = new View(context);
		Resources res = context.getResources();

		int height = ViewUtils.dpToPx(res, res.getInteger(AppResources.IntegerIds.text_spacer));

		linearLayout.addView(spacer, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
	}
}
