package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends TextView {

	private static final Spannable.Factory factory = Spannable.Factory.getInstance();

	//Multiple to use when determining the the pixel height and width of the icon found in a given string
	double imageHeightMultiple = 1;


	public TextViewWithImages(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setText(getText());
	}	

	public TextViewWithImages(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(getText());
	}

	public TextViewWithImages(Context context) {
		super(context);
		setText(getText());
	}

	private static Spannable toSpannable(Context context, CharSequence chars, int imageHeight) {

		//Prepare the spannable object
		Spannable spannableMoodText = factory.newSpannable(chars);
		insertImages(context, spannableMoodText, imageHeight);

		return spannableMoodText;

	}

	//Processes the Spannable text passed to it and looks for images
	private static boolean insertImages(Context context, Spannable spannableMoodText, int imageHeight) {

		//Assume that no spans were added by default
		boolean addedSpan = false;

		// Create the pattern to look for images
		Pattern imgPattern = Pattern .compile( "\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E" );
		Matcher matcher = imgPattern.matcher(spannableMoodText);

		while (matcher.find()) {

			// Test to see if the span already exists
			ImageSpan spans[] = spannableMoodText.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
			boolean add = true;

			// Remove spans inside the match; if one reaches beyond it, do not add a new span
			for (ImageSpan span: spans) {
				// An ImageSpan lying wholly inside the match is replaced. One reaching past the
				// match blocks a new span, so overlapping spans are not stacked.
				if (spannableMoodText.getSpanStart(span) >= matcher.start() && spannableMoodText.getSpanEnd(span) <= matcher.end())
					spannableMoodText.removeSpan(span);
				else {
					add = false;
					break;
				}
			}

			// Get the image for our Span
			CharSequence jstImageTag = spannableMoodText.subSequence(matcher.start(1), matcher.end(1));
			String imgTitle = jstImageTag.toString().trim();
			int resId = context.getResources().getIdentifier(imgTitle, "drawable", context.getPackageName());
			if (resId == 0)
				continue;
			Drawable d = context.getResources().getDrawable(resId);
			// The icon is drawn square, with its side equal to the computed image height.
			d.setBounds(0, 0, imageHeight, imageHeight);

			// Set the span to replace the image tag with the icon
			if (add) {
				// Exclusive bounds keep text typed at either edge of the tag out of the image
				// span.
				spannableMoodText.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				addedSpan = true;
			}
		}

		return addedSpan;

	}

	//Sets the multiple to use when determining the char icon's height
	public void setImageHeightMultiple(double multiple) {
		imageHeightMultiple = multiple;
	}

	//Processes the passed string and inserts images before setting the text
	@Override
	public void setText(CharSequence text, BufferType type) {

		//Determine the image height
		int imageHeight = (int)(getLineHeight() * imageHeightMultiple);

		// The text is always stored as SPANNABLE, whatever type was asked for, so the image spans
		// are kept.
		super.setText(toSpannable(this.getContext(), text, imageHeight), BufferType.SPANNABLE);

	}

}
