/*
 * Builds a credits page as a vertical stack of child views: text paragraphs, headings, a themed
 * logo and link sections, each added at the end so they appear in call order. The link helpers
 * turn URLs or listeners into parallel arrays of click listeners. They mark whole-word matches of
 * the link text with spans that forward clicks to those listeners, and the link-list variant also
 * builds the comma-separated text itself. addCopyright and addOpenSource combine these helpers
 * into fixed sections. The activity callback methods do nothing, and handleActivityResult returns
 * false.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.LicenseInfo;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//--------------------------------------------------------------------------------------------------

public class CreditsLayout extends LinearLayout implements ActivityAware
{

    /**
     * Activity held from construction; the license listener and the open-source links start their
     * intents through it.
     */
    protected BaseActivity activity;
    /**
     * 5dp padding applied to all four sides.
     */
    int padding;

    //----------------------------------------------------------------------------------------------

    public CreditsLayout(BaseActivity activity)
    {
        super(activity);
        this.activity = activity;

        setOrientation(LinearLayout.VERTICAL);

        padding = ViewUtils.dpToPx(getResources(),5);
        setPadding(padding,padding,padding,padding);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void closeCursor() {}

    //----------------------------------------------------------------------------------------------

    public void addLinkSection(final Activity activity, String section, int alignment, String linkText, final String url )
    {
        // Wraps a single link text and URL in one-element arrays.
        addLinks( activity, section, alignment, new String[]{linkText}, new String[] { url } );
    }

    //----------------------------------------------------------------------------------------------

    public void addLinks(final Activity activity, String section, int alignment, String[] linkText, String[] url )
    {
        // One listener per URL, each opening its URL with a view intent through the given
        // activity. linkText and url must be parallel arrays, because addLinkedText pairs text and
        // listener by index.
        View.OnClickListener[] clickListeners = new View.OnClickListener[url.length];

        for ( int a=0;a<clickListeners.length;a++ )
        {
            // Copied into a final local so that each listener keeps its own URL.
            final String urlString = url[a];

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {

                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    activity.startActivity(web);

                }
            };

            clickListeners[a] = listener;
        }

        addLinkedText(section, alignment, linkText, clickListeners );

    }

    //----------------------------------------------------------------------------------------------

    public void addLinkList( Activity activity, String[] names, String[] urls  )
    {
        // Same listener building as addLinks, with names and urls paired by index; addLinkNames
        // then builds the displayed text from the names.
        View.OnClickListener[] clickListeners = new View.OnClickListener[urls.length];

        for ( int a=0;a<clickListeners.length;a++ )
        {
            final String urlString = urls[a];

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {

                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    activity.startActivity(web);

                }
            };

            clickListeners[a] = listener;
        }

        addLinkNames( names, clickListeners );
    }


    /**
     * No-op; the activity stays the one given to the constructor.
     */
    @Override
    public void attachActivity(BaseActivity activity) {

    }

    //----------------------------------------------------------------------------------------------

    public void addHeading(String heading, int alignment) {
        // Plain styled text with 5dp above and below; addCopyright also uses it for body text.
        Context context = getContext();
        TextView tv = new TextView(context);
        tv.setGravity(alignment);
        tv.setText(heading);
        TarotAppController.settingsManager.styleText(tv, false);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = ViewUtils.dpToPx(getResources(), 5);
        lp.topMargin = margin;
        lp.bottomMargin = margin;

        addView(tv, lp);
    }

    //----------------------------------------------------------------------------------------------

    public void addLinkText(String text, int alignment, String linkText, View.OnClickListener l )
    {
        addLinkedText(text, alignment, new String[] { linkText }, new View.OnClickListener[] { l });
    }

    //----------------------------------------------------------------------------------------------

    public void addLinkedText(String text, int alignment, String[] contentText, View.OnClickListener[] clickListeners)
    {

        // Each link text is matched only at word boundaries, so every whole-word occurrence
        // becomes clickable. Example: link text Foo in "Foo and Foo" yields two spans, while
        // "Foobar" yields none.
        TextView tv = new TextView(getContext());
        tv.setGravity(alignment);

        SpannableStringBuilder spanText = new SpannableStringBuilder(text);

        // Cycle with clickable spans
        for ( int a=0;a<contentText.length;a++ )
        {
            // The pattern is built from the link text itself between word-boundary anchors, and
            // index a also selects the listener for its matches.
            Pattern p = Pattern.compile("\\b" + contentText[a] + "\\b");
            Matcher m = p.matcher(text);

            while ( m.find() )
            {
                final int start = m.start();
                final int end = m.end();
                String name = text.subSequence(start, end).toString();

                // Match offsets from text are valid in spanText because the builder was created
                // from the same string.
                spanText.setSpan(new ClickableURLSpan(name, clickListeners[a]), start, end, 0);
            }
        }

        tv.setText(spanText);

        // LinkMovementMethod routes taps on the text to the spans' onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        TarotAppController.settingsManager.styleText(tv, false);
        TarotAppController.settingsManager.styleLinks(tv, false);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = ViewUtils.dpToPx(getResources(), 5);
        lp.topMargin = margin;
        lp.bottomMargin = margin;

        addView(tv, lp);
    }

    //----------------------------------------------------------------------------------------------

    public void addLinkNames( String[] nameStrings, View.OnClickListener[] clickListeners ) {

        // Builds "A, B, C" from the names and links each name to the listener at the same index.
        TextView tv = new TextView(getContext());

        SpannableStringBuilder spanText = new SpannableStringBuilder();

        boolean first = true;

        // Cycle with clickable spans
        for (int a = 0; a < nameStrings.length; a++) {

            if (first)
                first = false;
            else
                spanText.append(", ");

            spanText.append(nameStrings[a]);

            // Each search scans all the text appended so far, so an earlier whole-word occurrence
            // of the same name gets another span carrying this listener.
            Pattern p = Pattern.compile("\\b" + nameStrings[a] + "\\b");
            Matcher m = p.matcher(spanText);

            while (m.find()) {
                final int start = m.start();
                final int end = m.end();

                String fullName = spanText.subSequence(start, end).toString();
                spanText.setSpan(new ClickableURLSpan(fullName, clickListeners[a]), start, end, 0);
            }

        }

        tv.setText(spanText);

        tv.setMovementMethod(LinkMovementMethod.getInstance());

        TarotAppController.settingsManager.styleText(tv, false);
        TarotAppController.settingsManager.styleLinks(tv, false);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = ViewUtils.dpToPx(getResources(), 5);
        lp.topMargin = margin;
        lp.bottomMargin = margin;

        addView(tv, lp);
    }

    //----------------------------------------------------------------------------------------------

    private class ClickableURLSpan extends URLSpan
    {

        View.OnClickListener clickListener;

        /**
         * The span's URL is the displayed word, but onClick goes to the supplied listener instead
         * of the span's own URL handling.
         */
        public ClickableURLSpan(String url, View.OnClickListener clickListener ) {
            super(url);

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View widget) {
            clickListener.onClick(widget);
        }
    }

    /**
     * Returns false for every request.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void detach(BaseActivity activity) {

    }

    public void addLogo()
    {
        // Themed title image whose drawable is chosen from the theme's home title; its width
        // depends on screenSize.
        Context context = getContext();

        ImageView logo = new ImageView(context);
        Theme theme = TarotAppController.settingsManager.getTheme();
        logo.setImageResource(BitmapUtils.getDrawableIdForTheme(getResources(), theme.homeTitle, true));
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LayoutParams lp;

        int cardWidth = 0;

        int scaleId = TarotAppController.settingsManager.screenSize;

        // A screenSize of 3 or more gives a 400dp wide logo, smaller values 260dp; the height
        // follows from adjustViewBounds.
        if ( scaleId >= 3 )
            cardWidth = ViewUtils.dpToPx(getResources(),400);
        else
            cardWidth = ViewUtils.dpToPx(getResources(), 260);

        lp = new LayoutParams( cardWidth, LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER_HORIZONTAL;

        lp.leftMargin = ViewUtils.dpToPx(getResources(), 20);
        lp.rightMargin = lp.leftMargin;
        lp.topMargin = ViewUtils.dpToPx(getResources(), 10);
        lp.bottomMargin = lp.topMargin;

        addView(logo, lp);

    }

    @Override
    public void setScrollView(ScrollView scrollView) {

    }

    public void addSubheading(String text, int alignment) {
        Context context = getContext();
        TextView tv = new TextView(context);
        tv.setGravity(alignment);
        tv.setText(text);
        TarotAppController.settingsManager.styleAccentText(tv, false);
        LayoutParams lp;
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewUtils.dpToPx(getResources(), 10);
        addView(tv, lp);
    }

    /**
     * Reads the activity field only when clicked, after the constructor has assigned it, so
     * running as a field initializer is not a problem.
     */
    public View.OnClickListener licenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           LicenseInfo.show(activity);
        }
    };

    public void addCopyright()
    {
        String companyLinkName = "Example Studio";

        String copyrightText = "All original programming © 2015, " + companyLinkName;

        addLinkText( copyrightText, Gravity.LEFT, companyLinkName,  licenseClickListener );

        String notices = "This product is protected by copyright and distributed under licenses restricting copying, distribution, and decompilation.";
        // Added through addHeading, so the notice carries no links.
        addHeading( notices, Gravity.LEFT );

    }

    /**
     * Adds a subheading and two paragraphs, each linking a project name to its page through the
     * activity field.
     */
    public void addOpenSource() {

        Resources resources = getResources();

        // The first paragraph takes the item name from string resources.
        String thingName = resources.getString(AppResources.StringIds.thing_name);

        addSubheading("Open Source", Gravity.LEFT);

        String vpi = "ViewPagerIndicator";

        String flipText = "When flipping between the " + thingName + " the indicator at the bottom of the screen is provided by the " + vpi + " project.";

        addLinkText( flipText, Gravity.LEFT, vpi,  new OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = v.getResources();
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://viewpagerindicator.com"));
                activity.startActivity(web);
            }
        });

        String sbp = "SmoothProgressBar";

        String progressText = "Progress dialog provided by the " + sbp + " project.";

        addLinkText( progressText, Gravity.LEFT, sbp,  new OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = v.getResources();
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://github.com/castorflex/SmoothProgressBar"));
                activity.startActivity(web);
            }
        });

    }
}
