package com.zalverel.tarotcore.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid of cards that can scroll a header view above its first row. The header fills the first
 * row across all columns; the other cells of that row are empty placeholders of the same height.
 * The header must be set before the adapter. scrollListBy comes from AbsListView.
 */
public class CardGridView extends GridView {

    View headerView;
    HeaderCell headerCell;
    HeaderAdapter headerAdapter;

    // The column count in use, which is also the number of cells in the header row.
    int columns = 1;

    public CardGridView(Context context) {
        super(context);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerView != null && adapter != null) {
            if (headerCell != null)
                headerCell.removeView(headerView);
            headerCell = new HeaderCell(getContext());
            headerCell.addView(headerView);
            headerAdapter = new HeaderAdapter(adapter);
            super.setAdapter(headerAdapter);
        } else {
            headerAdapter = null;
            super.setAdapter(adapter);
        }
    }

    /**
     * The header row grows or shrinks with the columns, so the item count changes as well.
     */
    @Override
    public void setNumColumns(int numColumns) {
        if (numColumns > 0)
            columns = numColumns;
        super.setNumColumns(numColumns);
        if (headerAdapter != null)
            headerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int numColumns = getNumColumns();
        if (numColumns > 0 && numColumns != columns) {
            columns = numColumns;
            if (headerAdapter != null)
                headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Measured and placed across the whole grid rather than one column.
     */
    class HeaderCell extends FrameLayout {

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = CardGridView.this.getMeasuredWidth() - CardGridView.this.getPaddingLeft()
                    - CardGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        /**
         * The grid places the cell as if it were one column wide (centred in it, with centre
         * gravity), so it is shifted back to the grid's left edge.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            setTranslationX(CardGridView.this.getPaddingLeft() - l);
        }
    }

    /**
     * Puts the header row in front of the cards of the wrapped adapter and passes its changes on.
     */
    class HeaderAdapter extends BaseAdapter {

        final ListAdapter cards;

        final DataSetObserver forward = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        int observers;

        HeaderAdapter(ListAdapter cards) {
            this.cards = cards;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (observers++ == 0)
                cards.registerDataSetObserver(forward);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (--observers == 0)
                cards.unregisterDataSetObserver(forward);
        }

        @Override
        public int getCount() {
            return columns + cards.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < columns ? null : cards.getItem(position - columns);
        }

        @Override
        public long getItemId(int position) {
            return position < columns ? -1 : cards.getItemId(position - columns);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= columns && cards.isEnabled(position - columns);
        }

        @Override
        public int getViewTypeCount() {
            return cards.getViewTypeCount() + 1;
        }

        /**
         * The header is never recycled; the placeholders get the one extra type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            if (position < columns)
                return cards.getViewTypeCount();
            return cards.getItemViewType(position - columns);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= columns)
                return cards.getView(position - columns, convertView, parent);
            if (position == 0)
                return headerCell;
            if (convertView != null)
                return convertView;
            // The row ends at its last cell, so each placeholder takes the header's height.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerCell.getMeasuredHeight());
                }
            };
        }
    }

}
