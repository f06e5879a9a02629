/*
 * Builds a detail panel for one DeckInfo. The constructor lays out a rounded content box holding a
 * centred header line and a RelativeLayout with summary text and an AsyncImageView, and places an
 * associated-cards TitleView below that box. setSchemaOption then fills it: it splits the
 * description into lines, where the first line decides how summary and image are arranged and each
 * later line becomes a paragraph or heading, and finally appends a Wikipedia link row.
 * launchLinkedApp, reached through LaunchLinkedAppListener, opens the deck's own app when a new
 * enough version is installed and a web page otherwise. Both it and createWikipediaRow read the
 * schema field, so setSchemaOption has to run first.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class SchemaDetailView extends LinearLayout
{
	DeckInfo          schema;
	
	LinearLayout      contentLayout;
	TextView           descriptionText;
	TextView           summaryText;
	TextView             schemaText;
	TextView             wikipediaLink;
	AsyncImageView          imageView;
	/**
	 * Starts at a screen-dependent size set in the constructor; a description whose first line is
	 * "---" overrides it with 175 dp.
	 */
	int                imageSize;
	TitleView            titleView;
	

	public SchemaDetailView(Context context)
	{
		this(context, null);
	}

	public SchemaDetailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
		
		Resources resources = context.getResources();
	
		contentLayout = new LinearLayout(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		int padding = ViewUtils.dpToPx(resources, 5);
		int sidePadding = ViewUtils.dpToPx(resources, 1);
		layoutParams.rightMargin = sidePadding;
		layoutParams.leftMargin = sidePadding;
		layoutParams.topMargin = sidePadding;
		
		addView(contentLayout, layoutParams);
		
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(padding, padding, padding, padding);
		
		TarotAppController.settingsManager.styleRoundedBox(contentLayout, false, true, false);
		
		descriptionText = new TextView(context);
		
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		contentLayout.addView(descriptionText, layoutParams);
		
		RelativeLayout relativeLayout = new RelativeLayout(context);
		
		summaryText = new TextView(context);
		
		TarotAppController.settingsManager.styleBodyText(summaryText, false);
		
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		relativeLayout.addView(summaryText, relativeLayoutParams);
		
		imageView = new AsyncImageView(context);
		// A fixed id is needed so the short-summary layout can place summaryText RIGHT_OF this
		// view.
		imageView.setId(834759);
		
		// Large screens get 250 dp, medium screens 200 dp, everything else 150 dp.
		if (TarotAppController.settingsManager.isLarge())
			imageSize = ViewUtils.dpToPx(resources, 250);
		else if (TarotAppController.settingsManager.isMediumScreen())
			imageSize = ViewUtils.dpToPx(resources, 200);
		else
			imageSize = ViewUtils.dpToPx(resources, 150);
		
		relativeLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
		
		relativeLayoutParams.topMargin = ViewUtils.dpToPx(resources, 10);
		// The resource value is in dp; zero or a negative value leaves the right margin unset.
		int offsetPadding = resources.getInteger(AppResources.IntegerIds.association_padding);
		if (offsetPadding > 0)
			relativeLayoutParams.rightMargin = ViewUtils.dpToPx(resources, offsetPadding);

		relativeLayout.addView(imageView, relativeLayoutParams);
		
		contentLayout.addView(relativeLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		titleView = new TitleView(context);
		titleView.setHeader2(true);
		titleView.setLabels(resources.getString(AppResources.StringIds.associated_cards), null);
		
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = padding;
		
		// Added to this outer layout rather than to contentLayout, so the title sits below the
		// rounded box with a gap of padding.
		addView(titleView, layoutParams);
	}
	
	
	/**
	 * A zero-width child with weight 1 takes whatever horizontal space the other children of a
	 * horizontal LinearLayout leave.
	 */
	public static void addSpacer(Context context, LinearLayout layout)
	{
		View free = new View(context);
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		layout.addView(free, layoutParams);
	}
	
	/**
	 * Returns an empty row when schema.wikipedia is null. Otherwise it returns a right-aligned
	 * tappable link whose tap opens the article named by that field in a browser via ACTION_VIEW.
	 */
	public View createWikipediaRow(Context context)
	{
		Resources resources = getResources();
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		schema.getProduct();
		
		int padding = ViewUtils.dpToPx(resources, 10);
		
		LinearLayout.LayoutParams layoutParams;
		
		if (schema.wikipedia != null)
		{
			wikipediaLink = new TextView(context);
			
			wikipediaLink.setText(resources.getString(AppResources.StringIds.wikipedia));
			TarotAppController.settingsManager.styleActionText(wikipediaLink, false);
	
			wikipediaLink.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/" + schema.wikipedia));
					getContext().startActivity(browserIntent);
				}
			}));
	
			 
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.rightMargin = padding;
			layout.setGravity(Gravity.RIGHT);
			
			layout.addView(wikipediaLink, layoutParams);
		}

		return layout;
	}

	/**
	 * Compares the installed version of the package named by deck.tag with deck.level. At or above
	 * that level it launches the explicit component deck.tag/deck.badge; otherwise it opens
	 * deck.longName as a web address. Both paths use the same fade transition.
	 */
	public void launchLinkedApp(Activity activity)
	{
		Deck deck = schema.getProduct();
		String packageName = deck.tag;

		if (ViewUtils.getAppVersion(activity, packageName) >= deck.level)
		{
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.setClassName(deck.tag, deck.badge);
			activity.startActivity(launchIntent);
			
			activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		}
		else
		{
			String url = deck.longName;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
			
			activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		}
	}

	public void setSchemaOption(DeckInfo schemaOption)
	{
		schema = schemaOption;
		
		Context context = getContext();
		Resources resources = context.getResources();
		
		LinearLayout.LayoutParams layoutParams;
		
		if (schema.subtitle != null)
		{
			// Line breaks become spaces so the header stays on one line; a CR LF pair becomes two
			// spaces.
			descriptionText.setText(schema.subtitle.replaceAll("[\n\r]", " "));
			TarotAppController.settingsManager.styleHeader1(descriptionText);
		}
		
		// description must be non-null, as trim is called on it directly; an all-whitespace value
		// ends up as no lines.
		String description = schema.description.trim();
		
		BufferedReader reader = new BufferedReader(new StringReader(description));
		String line;
		List<String> lines = new ArrayList<String>();
	    try
	    {
			// readLine splits on LF, CR or CRLF and drops the terminators.
			while ((line = reader.readLine()) != null)
			{
				lines.add(line);
			}
			reader.close();
		}
	    catch (IOException e)
	    {
			ViewUtils.logError(this, "setSchemaOption", e);
		}
		
		boolean firstLine = true;
		
		if (!lines.isEmpty())
		{
			String summaryLine = lines.get(0);
			
			// A first line of exactly "---" means no summary: the image is centred and resized to
			// 175 dp, and the summary is hidden.
			if (summaryLine.equals("---"))
			{
				imageSize = ViewUtils.dpToPx(resources, 175);
				RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	
				relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				relativeLayoutParams.width = imageSize;
				relativeLayoutParams.height = imageSize;
				
				imageView.loadCard(schema.getIconId(resources), imageSize, imageSize);
				
				summaryText.setVisibility(View.GONE);
			}
			else if (summaryLine.length() > 180)
			{
				// Summaries over 180 characters leave the image at its default top-left place and
				// get the indent span below, so the text is laid out around the image instead of
				// in a column beside it.
				imageView.loadCard(schema.getIconId(resources), imageSize, imageSize);
				
				SpannableString ss = new SpannableString(summaryLine);
				
				int padding = ViewUtils.dpToPx(resources, 10);
				
				// Indent as many lines as fit beside the image
				float lineHeight = summaryText.getPaint().getFontSpacing() * summaryText.getLineSpacingMultiplier() + summaryText.getLineSpacingExtra();
				// Example: icon plus padding of 160 px with a 40 px line height gives 4 indented
				// lines. Rounding up means any partial line counts as a full indented line.
				int indentLines = (int)Math.ceil((imageSize + padding) / lineHeight);
				
				// Flag 0 over the range 0 to length applies the indent to the whole summary
				// string.
				ss.setSpan(new IndentSpan(indentLines, imageSize + padding), 0, ss.length(), 0);
				
				summaryText.setText(ss);
			}
			else
			{
				// Shorter summaries sit to the right of the image, vertically centred against it.
				imageView.loadCard(schema.getIconId(resources), imageSize, imageSize);
				
				summaryText.setText(summaryLine);
				
				RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) summaryText.getLayoutParams();
				relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
				relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			if (lines.size() > 1)
			{
				// Iterates all lines; firstLine skips index 0, which was already used as the
				// summary.
				for (String paragraph : lines)
				{
					if (firstLine)
					{
						firstLine = false;
					}
					else
					{
						TextView otherText = new TextView(context);
						otherText.setTextIsSelectable(false);
						layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// The params are attached before topMargin is set below. The margin still
						// applies because the view holds this same object and has not been laid
						// out yet.
						contentLayout.addView(otherText, layoutParams);
					
						// Lines starting with "---" are section headings
						if (paragraph.startsWith("---"))
						{
							layoutParams.topMargin = ViewUtils.dpToPx(resources, 10);
							// Drops the three-character marker, so "---Meaning" shows as
							// "Meaning"; a bare "---" here gives an empty heading.
							otherText.setText(paragraph.substring(3, paragraph.length()));
							TarotAppController.settingsManager.styleLinks(otherText, false);
						}
						else
						{
							layoutParams.topMargin = ViewUtils.dpToPx(resources, 5);
							otherText.setText(paragraph);
							TarotAppController.settingsManager.styleBodyText(otherText, false);
						}
					}
				}
			}
		}
		else
		{
			// With no description lines, the card is loaded at a fixed 150 dp regardless of screen
			// size and summaryText stays empty.
			int size = ViewUtils.dpToPx(resources, 150);
			imageView.loadCard(schema.getIconId(resources), size, size);
		}
		
		View linkRow = createWikipediaRow(context);
		
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The link row is appended even when it is empty.
		contentLayout.addView(linkRow, layoutParams);
	}

}
