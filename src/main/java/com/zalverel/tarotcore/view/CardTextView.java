/*
 * Shows the scrolling text panel for one card. The inflated layout supplies a scroll view that
 * holds one vertical column, and setState rebuilds that column from scratch. Callers first hand in
 * the card and its spread slot, the question, the saved reading and the controller. setState then
 * clears the scroll view, makes a padded column, picks one content builder from the state and the
 * slot's spread id, appends the card screen view and a bottom buffer, and scrolls back to the top.
 * The builders add rows through LayoutBuilder from card extras and string resources, and the top
 * and bottom buffer heights can change later without a rebuild.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;

/**
 * Displays a card text panel content within an activity.
 */
public class CardTextView extends RelativeLayout {

    /**
     * Source of the extras the builders read (interp, keywords, reverse texts, personal notes), so
     * it must be set through setCardInfo before setState builds card text.
     */
    protected Card card;
    protected String question;
    /**
     * Null means the card is shown outside a spread; otherwise its spread id chooses the builder
     * in setState and its position name heads the full interpretation.
     */
    protected SpreadSlot cardInfo;

    protected LinearLayout contentLayout;
    /**
     * Read only by addJournalSection, which dereferences it without a null check.
     */
    protected SavedReading savedSpread;
    protected DeepScrollView scrollView;
    protected View bottomBuffer;
    protected View titleBuffer;
    /**
     * Reset to null in the constructor and on every setState; toggleCollapsed does nothing while
     * it is null.
     */
    protected CollapseListener collapseListener;
    /**
     * Must be set before setState, which calls it unconditionally; the tap listeners check it for
     * null, but the note and journal edit buttons do not.
     */
    protected CardViewController controller;

    /**
     * Kept so that buffers created by later rebuilds get the last height passed to
     * setBottomBufferHeight.
     */
    protected int bottomBufferHeight = 0;
    /**
     * Only consulted when cardInfo is null and the state is 7: true shows the reversed text, false
     * the basic upright text.
     */
    public boolean autoShowReverse = true;

    protected CardTextCallbacks callbacks = new CardTextCallbacks() {
    };

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        collapseListener = null;

        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.view_card_text, this);

        titleBuffer = findViewById(AppResources.IdRes.titleBuffer);

        scrollView = (DeepScrollView) findViewById(AppResources.IdRes.scroll_view);
        // Tapping the text area asks the controller to show the cards again; nothing happens until
        // a controller is set.
        scrollView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.setCardsVisible(true);
                }
            }
        });
    }

    public CardTextView(Context context) {
        this(context, null);
    }

    /**
     * Creates a new column on each call; setState removes the scroll view's children first, so
     * only one column is present after a rebuild. Padding comes from an integer resource chosen by
     * screen layout size (xlarge, then large, else the default), is converted from dp to pixels,
     * and is applied to the left and right sides only.
     */
    public void buildContent() {
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        int padding;
        if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
            padding = getResources().getInteger(AppResources.IntegerIds.card_text_padding_xlarge);
        else if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            padding = getResources().getInteger(AppResources.IntegerIds.card_text_padding_large);
        else
            padding = getResources().getInteger(AppResources.IntegerIds.card_text_padding);

        padding = ViewUtils.dpToPx(getResources(), padding);
        contentLayout.setPadding(padding, 0, padding, 0);
        // Same action as the scroll view's listener, so a tap that lands on the column itself also
        // shows the cards.
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.setCardsVisible(true);
                }
            }
        });
    }

    /**
     * Appends an empty full-width view at the current bottomBufferHeight. The field keeps only the
     * last buffer added, so setBottomBufferHeight resizes that one; content from addPersonalNotes
     * or addJournalSection gets one buffer there and another from setState.
     */
    public void addBottomBuffer(LinearLayout container) {
        bottomBuffer = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bottomBufferHeight);
        container.addView(bottomBuffer, params);
    }

    /**
     * Only stores references; nothing is rebuilt until setState runs.
     */
    public void setCardInfo(Card card, SpreadSlot info) {
        cardInfo = info;
        if (this.card != card) {
            this.card = card;
        }
    }

    /**
     * Adds nothing here, so a slot in spread 99 shows only the card screen view and the bottom
     * buffer.
     */
    protected void addEmptyContent() {

    }

    /**
     * The state listener may return null, and then nothing is added; otherwise the view spans the
     * width with a 20 dp top margin.
     */
    public void addCardImage(LinearLayout container) {
        View view = TarotAppController.defaultStateListener
                .createScreenView(getContext(), scrollView, (byte) 2);

        if (view != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = ViewUtils.dpToPx(getResources(), 20);

            container.addView(view, params);
        }
    }

    /**
     * Shows a fixed credit title over the card extra stored under TarotDeck.waiteDeckName.
     */
    protected void addDeckCredit() {
        Context context = getContext();

        LayoutBuilder.addTextSpacer(context, contentLayout);
        LayoutBuilder.addTitle(context, contentLayout, "A.E. Waite", Gravity.LEFT);
        LayoutBuilder.addHeading(context, contentLayout,
                card.getExtra(TarotDeck.waiteDeckName), false);

        LayoutBuilder.addSpacer(context, contentLayout);
    }

    /**
     * With an empty personal extra nothing is added, leaving only what setState appends
     * afterwards. With notes it adds the text, an edit button and its own bottom buffer, then
     * turns loading back on after setState turned it off.
     */
    protected void addPersonalNotes() {
        String notes = card.getExtra("personal");

        if (!ViewUtils.isEmpty(notes)) {
            Context context = getContext();

            LayoutBuilder.addTextSpacer(context, contentLayout);
            LayoutBuilder.addTitle(context, contentLayout, "Your Card Notes", Gravity.LEFT);
            LayoutBuilder.addHeading(context, contentLayout, notes, false);
            LayoutBuilder.addSpacer(context, contentLayout);
            LayoutBuilder.addTextSpacer(context, contentLayout);
            LayoutBuilder.addTouchButton(context, contentLayout, "Edit Notes", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the controller to open the editor, passing this view's class with the
                    // keys edit and notes.
                    controller.navigateTo(CardTextView.this.getClass(), "edit", "notes");
                }
            });

            // try to always leave the buffer at the end as a target bottom alignment point
            addBottomBuffer(contentLayout);
            controller.setLoading(true);
        }
    }

    protected void addJournalSection() {
        Context context = getContext();
        Resources res = getResources();
        // size picks the title: spread id 2 gives 1 when the reading is today and 2 otherwise; any
        // other spread gives 0 and the literal journal title.
        int size = savedSpread.getSpread().id == 2L ?
                savedSpread.isToday() ? 1 : 2
                : 0;

        String title = size == 0 ? "Reading Journal:" :
                size == 1 ? res.getString(AppResources.StringIds.your_today_card_notes) :
                        res.getString(AppResources.StringIds.your_day_card_notes);

        // add the title
        LayoutBuilder.addTextSpacer(context, contentLayout);
        LayoutBuilder.addTitle(context, contentLayout, title, Gravity.LEFT);

        // The title, question and notes rows are each skipped when empty, and the divider appears
        // only under a question.
        if (!ViewUtils.isEmpty(savedSpread.title)) {
            LayoutBuilder.addLabel(context, contentLayout, savedSpread.title, Gravity.LEFT);
        }

        LayoutBuilder.addTextSpacer(context, contentLayout);

        if (!ViewUtils.isEmpty(savedSpread.question)) {
            LayoutBuilder.addHeading(context, contentLayout, savedSpread.question, false);
            LayoutBuilder.addTextSpacer(context, contentLayout);
            LayoutBuilder.addDivider(context, contentLayout);
        }

        if (!ViewUtils.isEmpty(savedSpread.notes)) {
            LayoutBuilder.addHeading(context, contentLayout, savedSpread.notes, false);
        }

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);

        // Without notes the button starts editing through the hosting CardViewPagerActivity and
        // does nothing in any other context; with notes it goes through the controller instead.
        if (!savedSpread.hasNotes()) {
            LayoutBuilder.addTouchButton(context, contentLayout, "Add Journal Entry", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (context instanceof CardViewPagerActivity) {
                        ((CardViewPagerActivity) context).editSpread();
                    }
                }
            });
        } else {
            LayoutBuilder.addTouchButton(context, contentLayout, "Edit Journal Entry", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.navigateTo(CardTextView.this.getClass(), "edit", "spread");
                }
            });
        }

        // try to always leave the buffer at the end as a target bottom alignment point
        addBottomBuffer(contentLayout);
        controller.setLoading(true);
    }

    /**
     * Reads the stored collapse_position, which must be a Boolean because it is unboxed, and
     * reports the opposite value to the listener.
     */
    public void toggleCollapsed() {
        if (collapseListener != null) {
            boolean collapsed = (Boolean) controller.getPreference("collapse_position");
            collapseListener.onCollapseChanged(!collapsed);
        }
    }

    /**
     * Used for spread slots other than ids 1, 2 and 99. The slot's position name and title head
     * the text; the card's flag then decides which orientation comes first, and the optional
     * alternative section adds the other orientation in a separate column.
     */
    protected void addFullInterpretation() {
        LinearLayout layout;
        Context context = getContext();
        Resources res = context.getResources();

        // spacer
        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);

        if (cardInfo.positionName != null) {
            LayoutBuilder.addTitle(context, contentLayout,
                    cardInfo.positionName, Gravity.CENTER);

            // Titles under 150 characters get a last flag of true, longer ones false.
            if (cardInfo.getTitle() != null)
                if (cardInfo
                        .getTitle().length() < 150)
                    LayoutBuilder.addAlignedHeading(context, contentLayout,
                            cardInfo.getTitle(), false, true);
                else
                    LayoutBuilder.addAlignedHeading(context, contentLayout,
                            cardInfo.getTitle(), false, false);

            LayoutBuilder.addDivider(context, contentLayout);
        }

        if (card.isFlagged()) {
            LayoutBuilder.addTitle(context, contentLayout, "Reverse Keywords", Gravity.CENTER);

            // Passed true here and false in the upright branch; a null result skips both the
            // keyword label and its divider.
            String keywords = TarotAppController.defaultStateListener.getText(context,
                    card, (byte) 1, true);
            if (keywords != null) {
                LayoutBuilder.addLabel(context, contentLayout, keywords, Gravity.CENTER);

                LayoutBuilder.addDivider(context, contentLayout);
            }

            LayoutBuilder.addTitle(context, contentLayout, "Reverse Interpretation", Gravity.CENTER);

            String genitem = card.getExtra("interpReverse");
            // Without a card-specific reverse text, the generic reverse text is shown and then
            // followed by the upright interpretation under its own title.
            if (genitem == null) {
                String alt = res.getString(AppResources.StringIds.reverse_general);
                LayoutBuilder.addHeading(context, contentLayout, alt, false);
                LayoutBuilder.addTextSpacer(context, contentLayout);
                LayoutBuilder.addTitle(context, contentLayout, "Interpretation", Gravity.CENTER);
                LayoutBuilder.addHeading(context, contentLayout, card.getExtra("interp"), false);
            } else {
                LayoutBuilder.addHeading(context, contentLayout, genitem, false);
            }

            // The other orientation goes into a column handed to addSection along with this scroll
            // view; the spacer after it is added to the main column, not inside that section.
            if (TarotPreferences.isShowAlternative(context)) {
                LayoutBuilder.addDivider(context, contentLayout);

                layout = LayoutBuilder.createColumn(context);
                LayoutBuilder.addSection(context, contentLayout, "Upright Interpretation", layout, scrollView, true, true, 0, null);
                LayoutBuilder.addTextSpacer(context, layout);
                LayoutBuilder.addLabel(context, layout, card.getExtra("keywords"), Gravity.CENTER);
                LayoutBuilder.addTextSpacer(context, layout);
                LayoutBuilder.addHeading(context, layout, card.getExtra("interp"), false);

                LayoutBuilder.addTextSpacer(context, contentLayout);
            }

        } else {
            LayoutBuilder.addTitle(context, contentLayout, "Keywords", Gravity.CENTER);

            String keywords = TarotAppController.defaultStateListener.getText(context, card,
                    (byte) 1, false);
            if (keywords != null) {
                LayoutBuilder.addLabel(context, contentLayout, keywords, Gravity.CENTER);

                LayoutBuilder.addDivider(context, contentLayout);
            }

            LayoutBuilder.addTitle(context, contentLayout, "Interpretation", Gravity.CENTER);

            LayoutBuilder.addHeading(context, contentLayout, card.getExtra("interp"), false);

            if (TarotPreferences.isShowAlternative(context)) {

                LayoutBuilder.addDivider(context, contentLayout);

                layout = LayoutBuilder.createColumn(context);
                LayoutBuilder.addSection(context, contentLayout, "Reverse Interpretation", layout, scrollView, true, true, 0, null);

                LayoutBuilder.addTextSpacer(context, layout);

                // Reverse keywords are optional here; when absent, neither the label nor its
                // spacer is added.
                String keywordsReverse = card.getExtra("keywordsReverse");
                if (keywordsReverse != null) {
                    LayoutBuilder.addLabel(context, layout, keywordsReverse, Gravity.CENTER);
                    LayoutBuilder.addTextSpacer(context, layout);
                }

                String interpReverse = card.getExtra("interpReverse");
                if (interpReverse == null) {
                    String alt = getResources().getString(AppResources.StringIds.reverse_general);
                    LayoutBuilder.addHeading(context, layout, alt, false);
                } else
                    LayoutBuilder.addHeading(context, layout, interpReverse, false);

                LayoutBuilder.addTextSpacer(context, contentLayout);
            }
        }

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);
    }

    /**
     * Used when no spread slot is set and the reversed view is not chosen: keywords with a divider
     * if the state listener returns any, then the upright interpretation.
     */
    protected void addBasicInfo() {
        Context context = getContext();

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);

        String keywords = TarotAppController.defaultStateListener.getText(context,
                card, (byte) 1, false);
        if (keywords != null) {
            LayoutBuilder.addLabel(context, contentLayout, keywords, Gravity.CENTER);

            LayoutBuilder.addDivider(context, contentLayout);
        }

        LayoutBuilder.addHeading(context, contentLayout, card.getExtra("interp"), false);

        LayoutBuilder.addSpacer(context, contentLayout);
    }

    /**
     * Used when no spread slot is set, the state is 7 and autoShowReverse is on; falls back to the
     * generic reverse text when the card has no interpReverse extra.
     */
    protected void addReversedInfo() {
        Context context = getContext();

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);

        LayoutBuilder.addTitle(context, contentLayout, "When Reversed", Gravity.CENTER);

        String keywords = card.getExtra("keywordsReverse");
        if (keywords != null) {
            LayoutBuilder.addLabel(context, contentLayout, keywords, Gravity.CENTER);

            LayoutBuilder.addDivider(context, contentLayout);
        }

        String interpReverse = card.getExtra("interpReverse");
        if (interpReverse == null) {
            interpReverse = getResources().getString(AppResources.StringIds.reverse_general);
        }

        LayoutBuilder.addHeading(context, contentLayout, interpReverse, false);

        LayoutBuilder.addSpacer(context, contentLayout);
    }

    /**
     * Used for slot spread id 1. The question block, including the Keywords title, appears only
     * for a non-empty question, while the keywords below it are shown either way.
     */
    protected void addQuestionInfo() {
        LinearLayout layout;
        Context context = getContext();

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);

        if (!ViewUtils.isEmpty(question)) {
            LayoutBuilder.addTitle(context, contentLayout, "Your Question", Gravity.CENTER);
            LayoutBuilder.addHeading(context, contentLayout, question, false);

            LayoutBuilder.addDivider(context, contentLayout);

            LayoutBuilder.addTitle(context, contentLayout, "Keywords", Gravity.CENTER);
        }
        // Flagged cards take the reverse keywords straight from the extras rather than from the
        // state listener.
        if (card.isFlagged()) {

            LayoutBuilder.addLabel(context, contentLayout,
                    card.getExtra("keywordsReverse"), Gravity.CENTER);

            LayoutBuilder.addDivider(context, contentLayout);

            LayoutBuilder.addTitle(context, contentLayout, "Reverse Interpretation", Gravity.CENTER);

            String interpReverse = card.getExtra("interpReverse");
            LayoutBuilder.addHeading(context, contentLayout, interpReverse != null ? interpReverse
                    : getResources().getString(AppResources.StringIds.reverse_general), false);

            if (TarotPreferences.isShowAlternative(context)) {
                LayoutBuilder.addDivider(context, contentLayout);

                layout = LayoutBuilder.createColumn(context);
                LayoutBuilder.addSection(context, contentLayout, "Upright Interpretation", layout, scrollView, true, true, 0, null);

                LayoutBuilder.addTextSpacer(context, layout);
                LayoutBuilder.addLabel(context, layout, card.getExtra("keywords"), Gravity.CENTER);
                LayoutBuilder.addTextSpacer(context, layout);

                LayoutBuilder.addAlignedHeading(context, layout, card.getExtra("interp"), false, true);

                LayoutBuilder.addTextSpacer(context, contentLayout);
            }
        } else {

            // This branch only runs for unflagged cards, so the last argument is always false
            // here.
            String keywords = TarotAppController.defaultStateListener.getText(context,
                    card, (byte) 1, card.isFlagged());
            if (keywords != null) {
                LayoutBuilder.addLabel(context, contentLayout, keywords, Gravity.CENTER);
            }

            // Unlike the other builders, this adds the divider even when no keywords came back.
            LayoutBuilder.addDivider(context, contentLayout);

            LayoutBuilder.addTitle(context, contentLayout,
                    "Interpretation", Gravity.CENTER);

            LayoutBuilder.addHeading(context, contentLayout, card.getExtra("interp"), false);

            if (TarotPreferences.isShowAlternative(context)) {
                LayoutBuilder.addDivider(context, contentLayout);

                layout = LayoutBuilder.createColumn(context);
                LayoutBuilder.addSection(context, contentLayout, "Reverse Interpretation", layout, scrollView, true, true, 0, null);

                LayoutBuilder.addTextSpacer(context, layout);

                LayoutBuilder.addLabel(context, layout, card.getExtra("keywordsReverse"), Gravity.CENTER);
                LayoutBuilder.addTextSpacer(context, layout);
                LayoutBuilder.addHeading(context, layout, card.getExtra("interpReverse"), false);
                LayoutBuilder.addTextSpacer(context, contentLayout);
            }
        }

        LayoutBuilder.addSpacer(context, contentLayout);
        LayoutBuilder.addTextSpacer(context, contentLayout);
    }

    /**
     * Used for slot spread id 2: keywords, then the optional daycard message, then the
     * interpretation for the card's orientation, with the other orientation in the optional
     * section.
     */
    protected void addDailyInfo() {
        LinearLayout layout;
        Context ctx = getContext();

        LayoutBuilder.addSpacer(ctx, contentLayout);
        LayoutBuilder.addTextSpacer(ctx, contentLayout);

        String keywords = TarotAppController.defaultStateListener.getText(ctx, card, (byte) 1, card.isFlagged());
        if (keywords != null) {
            LayoutBuilder.addLabel(ctx, contentLayout, keywords, Gravity.CENTER);
            LayoutBuilder.addDivider(ctx, contentLayout);
        }

        // add the quick and dirty daily message/advice

        String dailycard = card.getExtra("daycard");
        // The message block with its title and divider is skipped when the card has no daycard
        // extra.
        if (dailycard != null) {
            LayoutBuilder.addTitle(ctx, contentLayout, "Today's Message", Gravity.CENTER);
            LayoutBuilder.addHeading(ctx, contentLayout, dailycard, false);
            LayoutBuilder.addDivider(ctx, contentLayout);
        }


        if (card.isFlagged()) {
            // Reverse Interpretation
            LayoutBuilder.addTitle(ctx, contentLayout, "Reverse Interpretation", Gravity.CENTER);
            String interpReverse = card.getExtra("interpReverse");
            LayoutBuilder.addHeading(ctx, contentLayout, interpReverse != null ? interpReverse
                    : getResources().getString(AppResources.StringIds.reverse_general), false);

            if (TarotPreferences.isShowAlternative(ctx)) {
                LayoutBuilder.addDivider(ctx, contentLayout);

                layout = LayoutBuilder.createColumn(ctx);
                LayoutBuilder.addSection(ctx, contentLayout, "Upright Interpretation", layout, scrollView, true, true, 0, null);
                LayoutBuilder.addTextSpacer(ctx, layout);

                LayoutBuilder.addLabel(ctx, layout, card.getExtra("keywords"), Gravity.CENTER);
                LayoutBuilder.addTextSpacer(ctx, layout);

                LayoutBuilder.addHeading(ctx, layout, card.getExtra("interp"), false);
                LayoutBuilder.addTextSpacer(ctx, contentLayout);
            }
        } else {

            LayoutBuilder.addTitle(ctx, contentLayout, "Interpretation", Gravity.CENTER);
            LayoutBuilder.addHeading(ctx, contentLayout, card.getExtra("interp"), false);

            if (TarotPreferences.isShowAlternative(ctx)) {
                LayoutBuilder.addDivider(ctx, contentLayout);
                layout = LayoutBuilder.createColumn(ctx);
                LayoutBuilder.addSection(ctx, contentLayout, "Reverse Interpretation", layout, scrollView, true, true, 0, null);
                LayoutBuilder.addTextSpacer(ctx, layout);

                LayoutBuilder.addLabel(ctx, layout, card.getExtra("keywordsReverse"), Gravity.CENTER);
                LayoutBuilder.addTextSpacer(ctx, layout);

                LayoutBuilder.addHeading(ctx, layout, card.getExtra("interpReverse"), false);
                LayoutBuilder.addTextSpacer(ctx, contentLayout);
            }
        }

        LayoutBuilder.addSpacer(ctx, contentLayout);
        LayoutBuilder.addTextSpacer(ctx, contentLayout);
    }

    /**
     * Stores the height for buffers added later and resizes the current buffer in place by reusing
     * its LinearLayout params.
     */
    public void setBottomBufferHeight(int height) {
        bottomBufferHeight = height;
        if (bottomBuffer != null) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) bottomBuffer.getLayoutParams();
            params.height = bottomBufferHeight;
            bottomBuffer.setLayoutParams(params);
        }
    }

    public void setController(CardViewController controller) {
        this.controller = controller;
    }

    /**
     * Read by addQuestionInfo at the next setState.
     */
    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Read by addJournalSection at the next setState.
     */
    public void setSavedSpread(SavedReading spread) {
        savedSpread = spread;
    }

    /**
     * Sets the type of content to show in the scrollview.
     */
    public void setState(int state) {
        // Drops the previous column before buildContent adds a new one.
        scrollView.removeAllViews();

        buildContent();

        // Any listener tied to the old content is dropped on every rebuild.
        collapseListener = null;

        // Turned off before the builders run; the notes and journal builders turn it back on.
        controller.setLoading(false);

        // States 5, 6 and 4 show notes, journal or credit whatever the slot; any other state, for
        // example 7, falls through to the slot-based choice below.
        if (state == 5) {
            addPersonalNotes();
        } else if (state == 6) {
            addJournalSection();
        } else if (state == 4) {
            addDeckCredit();
        } else {
            // With no slot, state 7 and autoShowReverse true give addReversedInfo, while state 3
            // gives addBasicInfo.
            if (cardInfo == null) {
                if (autoShowReverse && state == 7)
                    addReversedInfo();
                else
                    addBasicInfo();
            } else if (cardInfo.spread.id == 2L) {
                addDailyInfo();
            } else if (cardInfo.spread.id == 1L) {
                addQuestionInfo();
            } else if (cardInfo.spread.id == 99L) {
                addEmptyContent();
            } else {
                addFullInterpretation();
            }
        }

        // Added after the builder's rows, with the buffer last so that it stays the final child.
        addCardImage(contentLayout);

        // try to always leave the buffer at the end as a target bottom alignment point
        addBottomBuffer(contentLayout);

        TarotAppController.notifySecondaryListener(controller.getActivity());

        // New content starts at the top rather than at the previous scroll offset.
        scrollView.scrollTo(0, 0);
    }

    public void setTopBufferHeight(int topInset) {
        // Changes the existing params and sets them back, so a new layout is requested; titleBuffer
        // comes from the inflated layout and is expected to have RelativeLayout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBuffer.getLayoutParams();
        params.height = topInset;
        titleBuffer.setLayoutParams(params);
    }


}
