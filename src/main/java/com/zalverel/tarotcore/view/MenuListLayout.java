/*
 * A vertical LinearLayout that builds a static menu of TextViews from LabelledItem objects and is
 * rebuilt whole on each setItems call. In landscape, read from the settings manager at that call,
 * items are paired two per row in equal-weight halves, with a divider row between pairs. Otherwise
 * each item is centred on its own line, with a 120dp by 1dp divider between items. Each text view
 * carries its item as its tag and a TextColorTouchListener wrapping the given click listener.
 * setUseHeader affects only views created by later setItems calls.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.util.List;

public class MenuListLayout extends LinearLayout {

    boolean useHeader = false;

    public MenuListLayout(Context context) {
        super(context);
        this.setOrientation(VERTICAL);
    }

    public MenuListLayout(Context context, AttributeSet set) {
        super(context, set);
        this.setOrientation(VERTICAL);
    }


    /**
     * Both cells get width 0 and weight 1, so the row splits evenly. With no right view, the left
     * cell is the only weighted child and takes the full width.
     */
    private LinearLayout createRow(TextView left, TextView right) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        rowLayout.addView(left, params);

        left.setGravity(Gravity.CENTER_HORIZONTAL);

        if (right != null) {
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1;

            right.setGravity(Gravity.CENTER_HORIZONTAL);

            rowLayout.addView(right, params);
        }
        return rowLayout;
    }

    private TextView createItemView(LabelledItem item, OnClickListener clickListener) {
        TextView textView = new TextView(getContext());
        textView.setOnTouchListener(new TextColorTouchListener(clickListener));
        // The item itself is the tag, so the touched item can be read back from the view.
        textView.setTag(item);
        textView.setText(item.getLabel(getContext()));
        if (useHeader) {
            TarotAppController.settingsManager.styleHeader1(textView);
        } else {
            TarotAppController.settingsManager.styleMenuText(textView);
        }
        return textView;
    }


    /**
     * Builds a row of two equal halves, each holding a centred 120dp by 1dp divider with 20dp
     * above and below. The dividers therefore line up under the two columns of the item rows.
     */
    private void addDividerRow() {
        Resources resources = getResources();

        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Left
        FrameLayout frame = new FrameLayout(getContext());
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        rowLayout.addView(frame, params);

        // Divide
        FrameLayout.LayoutParams frameParams =
                new FrameLayout.LayoutParams(ViewUtils.dpToPx(resources, 120), ViewUtils.dpToPx(getResources(), 1));
        frameParams.gravity = Gravity.CENTER;
        int pad = ViewUtils.dpToPx(resources, 20);
        frameParams.topMargin = frameParams.bottomMargin = pad;
        addDivider(frame, frameParams);

        // Right
        frame = new FrameLayout(getContext());
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        rowLayout.addView(frame, params);

        // Divide
        frameParams =
                new FrameLayout.LayoutParams(ViewUtils.dpToPx(resources, 120), ViewUtils.dpToPx(getResources(), 1));
        frameParams.gravity = Gravity.CENTER;
        frameParams.topMargin = frameParams.bottomMargin = pad;
        addDivider(frame, frameParams);

        addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addDivider(ViewGroup layout, ViewGroup.LayoutParams params) {
        ImageView imageView = new ImageView(getContext());

        // The settings manager supplies the divider's look for the current context.
        TarotAppController.settingsManager.applyDivider(getContext(), imageView);

        layout.addView(imageView, params);
    }

    public void setItems(List<LabelledItem> items, OnClickListener clickListener) {

        // Clearing first makes a repeated call replace the menu instead of appending to it.
        removeAllViews();

        // Orientation is checked only here, so the layout follows a rotation only when setItems
        // runs again.
        if (TarotAppController.settingsManager.landscape) {

            // previousView holds a left item waiting for its partner, and firstRow suppresses the
            // divider before the first pair. Five items give rows (1,2), a divider, (3,4), then
            // item 5 alone after the loop with no divider before it.
            TextView previousView = null;
            boolean firstRow = true;

            for (LabelledItem item : items) {
                if (previousView == null) {
                    previousView = createItemView(item, clickListener);
                } else {
                    if (firstRow) {
                        firstRow = false;
                    } else {
                        addDividerRow();
                    }

                    TextView rightView = createItemView(item, clickListener);

                    LinearLayout rowLayout = createRow(previousView, rightView);
                    previousView = null;
                    addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }

            // An odd count leaves one item unpaired, and it gets a row of its own.
            if (previousView != null) {
                LinearLayout rowLayout = createRow(previousView, null);
                addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

        } else {
            // count is 1-based, so a divider follows all but the last item: 3 items give text,
            // divider, text, divider, text.
            int count = 0;
            for (LabelledItem item : items) {
                count++;
                TextView text = createItemView(item, clickListener);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                addView(text, params);

                if (count < items.size()) {
                    Resources resources = getResources();
                    params = new LayoutParams(ViewUtils.dpToPx(resources, 120), ViewUtils.dpToPx(getResources(), 1));
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    int pad = ViewUtils.dpToPx(resources, 20);
                    params.topMargin = params.bottomMargin = pad;
                    addDivider(this, params);
                }
            }
        }

    }

    public void setUseHeader(boolean useHeader) {
        this.useHeader = useHeader;
    }
}
