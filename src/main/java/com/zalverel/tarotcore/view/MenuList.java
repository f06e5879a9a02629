/*
 * A ListView that shows LabelledItem rows from a single row layout and styles each row by a
 * numeric style byte. setItems stores the list and click listener and builds a MenuAdapter. The
 * adapter inflates or recycles rows and keeps a MenuItemHolder in each row's tag. Each holder then
 * binds either a normal look or a centred banner look for selected items. The style is read when a
 * holder is built and again on every bind, so rows built before a style change keep the font and
 * margins chosen at their construction. The ActivityAware callbacks do nothing, and
 * handleActivityResult reports every result as unhandled.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;

import java.util.List;

public class MenuList extends ListView implements ActivityAware {

    /**
     * Style selector read by the holders. 2 gives transparent text with thick or thin dividers. 1
     * and 3 get 10dp title margins and the title font. Any other value, including the default 0,
     * uses plain menu text.
     */
    byte style = 0;
    List<LabelledItem> items;
    MenuAdapter adapter;
    OnClickListener itemClickListener;

    public MenuList(Context context) {
        super(context);
        TarotAppController.settingsManager.styleList(this);
    }

    public MenuList(Context context, AttributeSet set) {
        super(context, set);
        TarotAppController.settingsManager.styleList(this);
    }


    @Override
    public void closeCursor() {

    }

    @Override
    public void attachActivity(BaseActivity activity) {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        return false;
    }


    public byte getStyle() {
        return style;
    }

    /**
     * A new adapter is built on every call. The listener is stored first because each holder
     * created by getView hands this field to its touch listener.
     */
    public void setItems(List<LabelledItem> menuItems, OnClickListener itemClickListener) {
        items = menuItems;
        this.itemClickListener = itemClickListener;
        // The adapter wraps the same list object held in items, which bind uses for its last-row
        // check.
        adapter = new MenuAdapter(getContext(), AppResources.LayoutIds.menu_text_row, items);
        setAdapter(adapter);
    }

    @Override
    public void setScrollView(ScrollView scrollView) {
    }

    public void setStyle(byte style) {
        this.style = style;
    }

    @Override
    public void detach(BaseActivity activity) {
    }


    public class MenuAdapter extends ArrayAdapter<LabelledItem> {

        public MenuAdapter(Context context, int textViewResourceId,
                           List<LabelledItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // Selected items get view type 1 and others 0. A row recycled for a selected item was
            // therefore built for one, and the centring rule that bindSelected adds permanently to
            // the title never reaches a normal row.
            return getItem(position).selected ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MenuItemHolder holder;

            try {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(AppResources.LayoutIds.menu_text_row, parent, false);

                    holder = new MenuItemHolder(convertView);
                    convertView.setTag(holder);
                } else
                    holder = (MenuItemHolder) convertView.getTag();

                LabelledItem item = getItem(position);

                // Chooses the bind by the same selected flag that picks the view type, so the
                // holder's row type and the binding always agree.
                if (item.selected)
                    holder.bindSelected(item, position);
                else
                    holder.bind(item, position);
            } catch (Exception ex) {
                // Any failure while inflating or binding is only logged, and convertView is
                // returned as it stands.
                ViewUtils.logError(this, "getView", ex);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Selected items are laid out as a separate row type in every style
            return 2;
        }

    }



    /**
     * Holds one row's views and its current item. It is created once per inflated row and rebound
     * for every item that row later shows.
     */
    public class MenuItemHolder {

        TextView titleView;
        ImageView menuImage;
        ImageView divider;
        View view;
        TextAnimTouchListener touchListener;
        public LabelledItem item;

        public MenuItemHolder(View view) {
            this.view = view;
            titleView = (TextView) view.findViewById(AppResources.IdRes.title_text);
            // The title's tag points back to this holder, so code holding only the title view can
            // reach the holder and its bound item.
            titleView.setTag(this);
            menuImage = (ImageView) view.findViewById(AppResources.IdRes.menu_image);
            divider = (ImageView) view.findViewById(AppResources.IdRes.divider);

            // Fonts and margins are fixed here, once per row, from the style the list has at this
            // moment.
            if (MenuList.this.style == 2) {
                TextStyles.styleTransparentText(titleView);
            } else if (MenuList.this.style == 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                params.topMargin = params.bottomMargin = ViewUtils.dpToPx(MenuList.this.getResources(), 10);
                TarotAppController.settingsManager.styleTitleFont(titleView, true);
            } else if (MenuList.this.style == 3) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                params.topMargin = params.bottomMargin = ViewUtils.dpToPx(MenuList.this.getResources(), 10);
                TarotAppController.settingsManager.styleTitleFont(titleView, false);
            } else {
                TarotAppController.settingsManager.styleMenuText(titleView);
            }

            // Captures the click listener the list holds when this holder is built.
            touchListener = new TextAnimTouchListener(titleView, itemClickListener);
            view.setOnTouchListener(touchListener);

        }

        public void bind(LabelledItem item, int position) {
            this.item = item;

            titleView.setText(this.item.getLabel(getContext()));

            // Style 2 only swaps divider thickness by the checked flag and leaves the title as the
            // constructor styled it.
            if (MenuList.this.style == 2) {
                if (item.checked) {
                    TextStyles.styleThickDivider(divider);
                } else {
                    TextStyles.styleThinDivider(divider);
                }
            } else if (MenuList.this.style == 1) {

                // The last item hides its divider; with 4 items, position 3 gets GONE. Other rows
                // set VISIBLE again because a recycled row may have been a last row before.
                if (position == items.size() - 1)
                    divider.setVisibility(View.GONE);
                else {
                    divider.setVisibility(View.VISIBLE);
                    if (item.checked)
                        TarotAppController.settingsManager.styleCheckedDivider(divider);
                    else
                        TarotAppController.settingsManager.styleDivider(divider);
                }

                TarotAppController.settingsManager.styleRowTitle(titleView);
            } else if (MenuList.this.style != 3) {
                divider.setVisibility(View.VISIBLE);

                if (item.checked)
                    TarotAppController.settingsManager.styleCheckedDivider(divider);
                else
                    TarotAppController.settingsManager.styleDivider(divider);

                TarotAppController.settingsManager.styleRowTitle(titleView);
            }
        }

        public void bindSelected(LabelledItem item, int position) {
            this.item = item;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // The rule and the 2dp margins change the title's layout params object in place, so
            // they stay on this row for good. The view types keep such rows to selected items.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = params.bottomMargin = ViewUtils.dpToPx(MenuList.this.getResources(), 2);

            titleView.setText(this.item.getLabel(getContext()));

            TarotAppController.settingsManager.styleBanner(titleView);
            TarotAppController.settingsManager.styleBackground(view, false);
            TarotAppController.settingsManager.styleDivider(divider);
            // bind never re-enables this listener, which is safe only because selected rows are
            // recycled solely into selected rows.
            touchListener.setEnabled(false);
        }
    }


}
