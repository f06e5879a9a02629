/*
 * Shows a horizontal, scrollable row of image buttons, one per option key, with the selected key's
 * button held in the pressed state. bind clears the row, asks the ThemeOption for the option keys
 * and one button per key, and wires each button so a tap records the key, moves the pressed state
 * onto that button and calls applyOption. selectedKey and the buttons list are shared by bind,
 * refresh and setButtonPressed. refresh can only be called after bind, because until then
 * selectedKey is null.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.data.store.Setting;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ThemeOption;
import com.zalverel.tarotcore.listeners.ViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class SelectorStripView extends HorizontalScrollView implements CardLayout {

    /**
     * Only child of the scroll view; bind fills it with the buttons, in the same order as the
     * buttons list.
     */
    LinearLayout container;

    ThemeOption buttonFactory;
    Setting model;
    String selectedKey;

    TextView label;

    List<ImageButton> buttons = new ArrayList<>();

    /**
     * The same animation object is reused on every bind; each child's start is delayed by 0.3 of
     * the animation's length relative to the one before.
     */
    LayoutAnimationController layoutAnimation = new LayoutAnimationController(ViewAnimations.createBounceInFromRight(), .3f);

    @Override
    public void refresh() {
        for (ImageButton button : buttons) {
            // The button's tag, cast to String, is compared case-insensitively, so two keys that
            // differ only in case would both show as pressed.
            boolean selected = selectedKey.equalsIgnoreCase((String)button.getTag());
            button.setPressed(selected);
            if (selected) {
                scrollToButton(button, false);
            }
        }
    }

    /**
     * The scroll target is one third of the button's width to the left of its left edge, so some
     * of the previous button stays in view. For example, a button at left 300 px and 90 px wide
     * gives 300 - 30 = 270; one at left 20 gives -10, which is clamped to 0.
     */
    public void scrollToButton(final View v, final boolean scrollTo) {
        v.requestFocus();
        // Posting defers the position read to a later pass of the calling thread's looper, after a
        // fresh bind may have laid out its buttons, so getLeft and getWidth are not read as 0. The
        // Handler is built on the calling thread, so that thread needs a Looper.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                int left = v.getLeft() - (v.getWidth() / 3);
                if (left < 0) left = 0;
                if (scrollTo) smoothScrollTo(left, 0);
                else scrollTo(left, 0);
            }
        });
    }

    @Override
    public void bind(final ThemeOption optionFactory, final Setting model, boolean animate) {
        this.model = model;
        this.buttonFactory = optionFactory;

        final Context context = getContext();

        selectedKey = model.getValue(context);

        setVisibility(VISIBLE);
        // The container and the list are cleared together so that the buttons list keeps matching
        // the container's children.
        container.removeAllViews();
        buttons.clear();

        // Once set, the layout animation stays on the container, so later binds with animate false
        // still play it.
        if (animate)
            container.setLayoutAnimation(layoutAnimation);

        List<String> optionKeys = optionFactory.getOptions(context, model);
        for (final String key : optionKeys) {
            final ImageButton newButton = optionFactory.createButton(context, model, key);
            buttons.add(newButton);

            if (key.equalsIgnoreCase(selectedKey))
                newButton.setPressed(true);

            newButton.setOnTouchListener(new ViewTouchListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedKey is updated before applyOption, so a refresh that applyOption
                    // triggers already sees the new key.
                    selectedKey = key;
                    setButtonPressed((ImageButton)v);
                    optionFactory.applyOption(v.getContext(), model, key);
                }
            }));

            container.addView(newButton);
        }

        // Always starts at the beginning. refresh later scrolls to the selected button.
        scrollTo(0, 0);
    }

    @Override
    public TextView getLabel() {
        return label;
    }

    public SelectorStripView(Context context) {
        super(context);
        setPadding(ViewUtils.dpToPx(getResources(), 10), 0, 0, 0);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(container, lp);
    }

    /**
     * Buttons are compared by identity. Only the given button ends up pressed; if it isn't in the
     * list, every button is released.
     */
    public void setButtonPressed(ImageButton buttonPressed) {
        for (ImageButton b : buttons) {
            if (b == buttonPressed) {
                b.setPressed(true);
                scrollToButton(b, false);
            } else {
                b.setPressed(false);
            }
        }
    }

    @Override
    public void setLabel(TextView label) {
        this.label = label;
    }

}
