/*
 * Builds a scrolling reading page for a spread: the spread's intro text as headings and sections,
 * one expandable row per slot with its card image and two text blocks, and the question when
 * present. The constructor inflates the frame, finds its views and picks one card size from the
 * screen settings. setSpread fills the page and recreates cardViews, which inflateCard appends to,
 * so rows can only be inflated from within setSpread. Tapping a card opens its reading through
 * onClick, and each row's expand button animates its panel open or closed.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.OverlayActivity;
import com.zalverel.tarotcore.listeners.ColorTouchListener;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.TarotAppController;

import java.util.ArrayList;
import java.util.List;

public class SpreadCardsLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Set by setOverlayActivity; the background tap checks it for null, while onClick passes it on
     * as it is.
     */
    OverlayActivity overlayActivity;
    Spread spread;

    DeepScrollView scrollView;
    LayoutInflater inflater;
    LinearLayout textLayout;
    TextView questionHeader;
    TextView questionText;
    ViewGroup positionLayout;
    SpreadCardsListener listener;
    int footerHeight = 0;
    View footerView;

    /**
     * One entry per slot row, in slot order, replaced on every setSpread.
     */
    List<CardView> cardViews;

    int cardWidth;
    int cardHeight;
    /**
     * A single bitmap of the chosen card size, handed to every card view through setLoadAsynch.
     */
    Bitmap cardBitmap;

    public SpreadCardsLayout(Context context, SpreadCardsListener listener) {
        super(context);

        this.listener = listener;

        inflater = LayoutInflater.from(getContext());
        inflater.inflate(AppResources.layoutIds.spread_cards_view, this);

        scrollView = (DeepScrollView) findViewById(AppResources.idRes.scroll_view);
        footerView = findViewById(AppResources.idRes.footer);

        textLayout = (LinearLayout) findViewById(AppResources.idRes.text_layout);
        questionHeader = (TextView) findViewById(AppResources.idRes.question_header);
        questionText = (TextView) findViewById(AppResources.idRes.question_text);

        positionLayout = (ViewGroup) findViewById(AppResources.idRes.position_layout);

        // Taps on the page background bring back the overlay's title and bar when an activity has
        // been set.
        findViewById(AppResources.idRes.scroll_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( overlayActivity != null ) {
                    overlayActivity.showTitleAndBar();
                }
            }
        });

        // The card size scales the card manager's minimum, checked in this order: extra large
        // 1.75, large 1.2, density up to 240 0.75, otherwise 0.85. Example: a 200x320 minimum on a
        // large screen gives 240x384.
        if (TarotAppController.settingsManager.isExtraLarge()) {
            cardWidth = (int) (TarotRegistry.cardManager.minWidth*1.75);
            cardHeight = (int) (TarotRegistry.cardManager.minHeight*1.75);
        } else if (TarotAppController.settingsManager.isLarge()) {
            cardWidth = (int) (TarotRegistry.cardManager.minWidth*1.2);
            cardHeight = (int) (TarotRegistry.cardManager.minHeight*1.2);
        } else if (TarotAppController.settingsManager.screenDensity <= 240) {
            cardWidth = (int) (TarotRegistry.cardManager.minWidth*0.75);
            cardHeight = (int) (TarotRegistry.cardManager.minHeight*0.75);
        } else {
            cardWidth = (int) (TarotRegistry.cardManager.minWidth*0.85);
            cardHeight = (int) (TarotRegistry.cardManager.minHeight*0.85);
        }

        // ARGB_8888 takes 4 bytes per pixel, so a 240x384 bitmap holds 368,640 bytes.
        cardBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Inflated without a parent, so setSpread supplies the row's layout params when it adds the
     * row.
     */
    private View inflateCard(SpreadSlot spreadCard) {

        View view = inflater.inflate(AppResources.layoutIds.spread_text_view_card, null);

        final View parentLayout = view.findViewById(AppResources.idRes.parent_layout);
        TarotAppController.settingsManager.styleRoundedBox(parentLayout, true, true, false);

        TextView positionTitle = (TextView) view.findViewById(AppResources.idRes.position_title);
        positionTitle.setText(spreadCard.positionName);
        TarotAppController.settingsManager.styleTitle(positionTitle, true);
        ImageView divider = (ImageView) view.findViewById(AppResources.idRes.divider);
        TarotAppController.settingsManager.styleDivider(divider, true);
        TarotAppController.settingsManager.tintDivider(divider);

        TextView positionDescription = (TextView) view.findViewById(AppResources.idRes.position_description);
        // Without an override, both the description and its divider are hidden.
        if (spreadCard.titleOverride != null) {
            TarotAppController.settingsManager.styleBodyText(positionDescription, true);
            positionDescription.setText(spreadCard.titleOverride);
        } else {
            positionDescription.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        Card card = spreadCard.getCard();

        TextView cardTitle = (TextView) view.findViewById(AppResources.idRes.card_title);
        cardTitle.setText(card.name);

        TextView cardReversed = (TextView) view.findViewById(AppResources.idRes.card_reversed);

        // The reversed label is optional in the row layout and is shown only for a flagged card.
        if (cardReversed != null) {
            if (card.isFlagged()) {
                TarotAppController.settingsManager.applyTitleStyle(cardReversed, true);
                cardReversed.setVisibility(View.VISIBLE);
            } else {
                cardReversed.setVisibility(View.GONE);
            }
        }
        TarotAppController.settingsManager.styleTitle(cardTitle, true);

        final CardView cardView = (CardView) view.findViewById(AppResources.idRes.card_view);
        // This layout, which implements OnClickListener for card taps, is handed to the touch
        // listener.
        cardView.setOnTouchListener(new ViewTouchListener(this));

        // The existing params are changed in place, and loadCard is given the same width and
        // height.
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.width = cardWidth;
        params.height = cardHeight;

        // Relies on setSpread having created cardViews before its loop.
        cardViews.add(cardView);
        cardView.setLoadAsynch(cardBitmap);
        cardView.loadCard(card, params.width, params.height, 0);
        cardView.setSpreadCardInfo(spreadCard);

        TextView cardDescription = (TextView) view.findViewById(AppResources.idRes.card_description);
        TarotAppController.settingsManager.styleBodyText(cardDescription, true);
        // The description and the interpretation ask for different text codes for the same card
        // and flag.
        cardDescription.setText(TarotAppController.defaultStateListener.getText(getContext(), card, (byte) 10, card.isFlagged()));

        final LinearLayout expandPanel = (LinearLayout) view.findViewById(AppResources.idRes.expand_panel);

        final View expandButtonPanel = view.findViewById(AppResources.idRes.expand_button_panel);
        final ImageButton expandButton = (ImageButton) view.findViewById(AppResources.idRes.expand_button);

        // The strip and the button run the same toggle, so a tap on either opens or closes the
        // panel.
        View.OnClickListener expandClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand(expandButton, expandPanel, parentLayout);
           }
        };

        int defaultColor = Color.parseColor("#28282866");

        expandButtonPanel.setOnTouchListener(new ColorTouchListener(0, defaultColor, expandClick));
        expandButton.setOnTouchListener(new ImageButtonTouchListener(expandClick));
        expandButton.setBackgroundResource(AppResources.drawableIds.ic_action_expand);
        TarotAppController.settingsManager.styleView(expandButton);

        TextView interpretationText = (TextView) view.findViewById(AppResources.idRes.interpretation_text);
        interpretationText.setText(TarotAppController.defaultStateListener.getText(getContext(), card, (byte) 11, card.isFlagged()));
        TarotAppController.settingsManager.styleBodyText(interpretationText, true);

        return view;
    }

    /**
     * The panel's current visibility picks the direction. Either way the button starts rotating
     * when the animation starts; after an expand ends, a 50 ms delay passes before the panel is
     * scrolled into view.
     */
    public void toggleExpand(ImageButton expandButton, LinearLayout expandPanel, View parent) {
        if( expandPanel.getVisibility() == View.VISIBLE ) {
            ViewAnimations.collapse(expandPanel, new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animateExpandButton(expandButton, false);
                }
            });
        } else {
            ViewAnimations.expand(expandPanel, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    expandButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollToView(expandPanel);
                        }
                    }, 50);

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    animateExpandButton(expandButton, true);
                }
            });
        }
    }

    public void animateExpandButton(final ImageButton imageButton, final boolean expanded) {
        // Expanding turns the icon by -180 degrees and collapsing by +180, about its centre over
        // 500 ms; fillAfter holds the end angle until the end handler runs.
        float toRotation = expanded ? -180f : 180f;
        RotateAnimation mRotate = new RotateAnimation(0, toRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setDuration(500);
        mRotate.setFillAfter(true);
        mRotate.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Icons are swapped only when the expand drawable id is nonzero. clearAnimation
                // then drops the held rotation, so the swapped icon is drawn unrotated.
                if( AppResources.drawableIds.ic_action_expand != 0 ) {
                    if (expanded) {
                        imageButton.setBackgroundResource(AppResources.drawableIds.ic_action_collapse);
                    } else {
                        imageButton.setBackgroundResource(AppResources.drawableIds.ic_action_expand);
                    }
                }
                imageButton.clearAnimation();
            }
        });
        mRotate.start();
        imageButton.startAnimation(mRotate);
    }

    @Override
    public void onClick(View v) {
        CardView cardImage = (CardView) v;
        TarotAppController.cardManager.openCardReading(overlayActivity, spread, null, cardImage.getSpreadCardInfo());
    }

    /**
     * The height is written straight into the footer's params when the footer exists; no layout
     * request is made here.
     */
    public void setFooterHeight(int px) {
        footerHeight = px;
        if (footerView != null) {
            footerView.getLayoutParams().height = px;
        }
    }

    public void setOverlayActivity(OverlayActivity overlayActivity) {
        this.overlayActivity = overlayActivity;
    }

    /**
     * Clears and rebuilds both the text and the slot rows on every call.
     */
    public void setSpread(Spread spread) {

        this.spread = spread;

        Context context = getContext();
        Resources res = context.getResources();

        textLayout.removeAllViews();

        // inSpreadText takes precedence over initialText; each is trimmed, and when both are null
        // no intro text is added.
        String paste = spread.inSpreadText == null ? (spread.initialText == null ? null : spread.initialText.trim()) : spread.inSpreadText.trim();

        if (paste != null) {

            List<LayoutBuilder.TextPair> textPairs = LayoutBuilder.parsePairs(paste);

            for (LayoutBuilder.TextPair textPair : textPairs) {

                // A pair with a body gets a column holding its section, and its title is added to
                // that column; a title-only pair becomes a heading directly in textLayout.
                if (textPair.body != null) {

                    LinearLayout small = LayoutBuilder.createColumn(context);

                    LayoutBuilder.addSection(context, textLayout, textPair.body, small, scrollView, true, false, 0, null);
                    LayoutBuilder.addHeading(context, small, textPair.title, false);
                } else {
                    LayoutBuilder.addHeading(context, textLayout, textPair.title, false);
                }
            }
        }

        positionLayout.removeAllViews();
        int margin = ViewUtils.dpToPx(res, 2);

        // cardViews is sized to the slot count before any row is inflated, because inflateCard
        // appends to it. Each row fills the width and sits 2 dp above the next.
        List<SpreadSlot> spreadSlots = spread.loadSlots();
        cardViews = new ArrayList<CardView>(spreadSlots.size());

        for (SpreadSlot spreadSlot : spreadSlots) {
            View cardView = inflateCard(spreadSlot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            positionLayout.addView(cardView, params);
        }

        // Question views are only ever shown here; a blank question leaves them as they were.
        if (!ViewUtils.isBlank(spread.question)) {
            TarotAppController.settingsManager.styleTitle(questionHeader, true);
            TarotAppController.settingsManager.styleBodyText(questionText, true);
            questionHeader.setVisibility(View.VISIBLE);
            questionText.setVisibility(View.VISIBLE);

            questionText.setText(spread.question);
        }
        requestLayout();
    }
}
