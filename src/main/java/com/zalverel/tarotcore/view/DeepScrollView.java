/*
 * Scrolls vertically so that a view nested at any depth inside this scroll view comes into sight.
 * The private helper walks up the parent chain to turn the view's position into this scroll view's
 * content coordinates. Both public methods build the view's rectangle from that position and let
 * ScrollView compute the vertical delta.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public class DeepScrollView extends ScrollView {

    public DeepScrollView(Context context) {

        super(context);

    }

    public DeepScrollView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public DeepScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

    }

    // Sums the child's offsets up the parent chain until this scroll view is reached.
    private void accumulateOffset(ViewParent parent, View child, Point accum) {

        // The cast and the recursion need every ancestor up to this scroll view to be a ViewGroup,
        // with the child inside it. Left and top are relative to the immediate parent, so summing
        // them level by level gives a position that does not change with the current scroll.
        ViewGroup group = (ViewGroup) parent;
        accum.x += child.getLeft();
        accum.y += child.getTop();

        if (group != this) {

            accumulateOffset(group.getParent(), group, accum);

        }

    }

    public void scrollToView(View child) {

        final Point offset = new Point();
        accumulateOffset(child.getParent(), child, offset);

        Rect childRect = new Rect(offset.x, offset.y,
                offset.x + child.getWidth(), offset.y + child.getHeight());

        // computeScrollDeltaToGetChildRectOnScreen returns 0 when the rectangle is already fully
        // visible; horizontal scroll is never changed.
        smoothScrollBy(0, computeScrollDeltaToGetChildRectOnScreen( childRect ) );

    }

    /**
     * Works like scrollToView, then shifts the scroll by offset pixels more, with positive values
     * going further down; the offset applies even when the view is already visible.
     */
    public void scrollToViewWithOffset(View child, int offset) {

        final Point point = new Point();
        accumulateOffset(child.getParent(), child, point);

        Rect childRect = new Rect(point.x, point.y,
                point.x + child.getWidth(), point.y + child.getHeight());

        smoothScrollBy(0, computeScrollDeltaToGetChildRectOnScreen( childRect ) + offset );

    }

}
