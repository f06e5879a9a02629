package com.zalverel.tarotcore.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A section with a heading that folds its content away: tapping the heading, or
 * onCollapseChanged, shows or hides the content below it. index is the caller's number for the
 * section.
 */
public class CollapseListener extends LinearLayout {

    public int index;

    LinearLayout content;
    boolean collapsed = false;

    public CollapseListener(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * The heading is added above the content; a null heading leaves the content always shown.
     * isFirst and isLast say where the section stands among its siblings.
     */
    public void setup(String heading, LinearLayout content, DeepScrollView scrollView, boolean isFirst, boolean isLast) {
        this.content = content;
        LayoutBuilder.addHeading(getContext(), this, heading, true);
        if (getChildCount() > 0) {
            getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCollapseChanged(!collapsed);
                }
            });
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void onCollapseChanged(boolean collapsed) {
        this.collapsed = collapsed;
        content.setVisibility(collapsed ? GONE : VISIBLE);
    }

}
