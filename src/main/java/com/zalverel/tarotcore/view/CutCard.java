package com.zalverel.tarotcore.view;

import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarotcore.TarotAppController;

/**
 * One pile of the cut, drawn as the theme's card back. CutCardLayout keeps it in a slot; the
 * animations slide it from where it lies to another slot and then hand it to the layout's
 * placeCard, which either settles it there or, when the slot is taken, merges it away.
 */
public class CutCard extends View {

    final CutCardLayout layout;

    public CutCard(CutCardLayout layout) {
        super(layout.getContext());
        this.layout = layout;
    }

    public void initialize() {
        setSelected(false);
        setBackgroundResource(BitmapUtils.getDrawableId(getResources(),
                TarotAppController.settingsManager.getTheme().cardBackName));
    }

    public void select() {
        setSelected(true);
    }

    public void deselect() {
        setSelected(false);
    }

    /**
     * Used for a tap: the card is let go and slides to the slot.
     */
    public void moveToSlot(byte slot, Runnable onDone) {
        deselect();
        animateToSlot(slot, onDone);
    }

    /**
     * Brings the card into a slot that is empty.
     */
    public void animateIn(byte slot, Runnable onDone) {
        animateToSlot(slot, onDone);
    }

    /**
     * onDone, when not null, runs after the card has been placed. A slot without bounds
     * (SLOT_NONE) places the card at once.
     */
    public void animateToSlot(final byte slot, final Runnable onDone) {
        final Runnable place = new Runnable() {
            @Override
            public void run() {
                layout.placeCard(CutCard.this, slot);
                if (onDone != null)
                    onDone.run();
            }
        };

        CutCardLayout.SlotBounds bounds = layout.slotBounds(slot);
        if (bounds == null) {
            place.run();
            return;
        }

        Animation move = new TranslateAnimation(0, bounds.left - getLeft(), 0, bounds.top - getTop());
        move.setDuration(300);
        // The card stays at the end point until placeCard clears the animation.
        move.setFillAfter(true);
        move.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so the card is not removed from the layout inside the animation callback.
                layout.post(place);
            }
        });
        startAnimation(move);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected())
            TarotAppController.settingsManager.drawBorder(getContext(), canvas,
                    ViewUtils.dpToPx(getResources(), 3), ViewUtils.dpToPx(getResources(), 4));
    }

}
