/*
 * Flattens several card grids into one list of rows, with a header row showing each grid's section
 * title placed before its cards. The constructor chooses which category grids to build from the
 * spread and the card preferences, and every grid sends its card clicks back to this adapter.
 * Counting, view-type and view lookups walk the sections in the same order and subtract each
 * block's size (grid count plus one header) until the position falls inside a block. In layout
 * mode 0 every section is listed; in any other mode, counting and rendering use only the first
 * section whose grid has that same mode.
 */
package com.zalverel.tarotcore.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CardSectionAdapter extends CardListAdapter {

    /**
     * Built once in the constructor; the order of this list is the order of the header-and-card
     * blocks in every position calculation below.
     */
    private List<Section> sections;
    /**
     * Handed to every section's grid; null means the default category sections are built instead
     * of the single spread section.
     */
    private DeckInfo spread;

    /**
     * Pairs a category id with its title and its own grid adapter, which renders the card rows of
     * that block.
     */
    class Section {
        int sectionId;
        String title;
        CardGridAdapter adapter;

        public Section(BaseActivity activity, int sectionId) {
            this.sectionId = sectionId;
            title = TarotRegistry.cardManager.getCategoryName(sectionId);
            // The grid reads the outer spread field, so the constructor must assign spread before
            // any Section is created; card clicks in the grid are routed to this adapter.
            adapter = new CardGridAdapter(activity, sectionId, true, spread);
            adapter.setClickHandler(CardSectionAdapter.this);
        }
    }

    /**
     * Holds a header row's views, looked up once per inflated row and kept in the row's tag. The
     * divider is styled only when the row is created, while the title is restyled on every bind in
     * getSectionView.
     */
    class SectionHolder {
        LabelView titleView;
        ImageView divider;

        public SectionHolder(View view) {
            titleView = (LabelView) view.findViewById(AppResources.IdRes.title_text);
            divider = (ImageView) view.findViewById(AppResources.IdRes.divider);

            TarotAppController.settingsManager.styleDivider(divider);
        }
    }

    public CardSectionAdapter(BaseActivity activity, int listType, DeckInfo spread) {
        super(activity, listType, true);

        // Has to come before any Section is built, since each Section's grid takes this value.
        this.spread = spread;

        if (spread == null) {
            if (!CardPrefs.isMajorsOnly(activity)) {
                // One section is built per returned id, in the order returned.
                int[] sectionCategoryIds = TarotAppController.defaultStateListener.getColors(true);
                // The capacity is only a sizing hint; the list grows as sections are added.
                sections = new ArrayList<>(1);

                for (int catId : sectionCategoryIds) {
                    sections.add(new Section(activity, catId));
                }
            } else {
                sections = new ArrayList<>(5);
                sections.add(new Section(activity, 1));
            }

            // Added after the category sections, so its block comes last in the list.
            if (TarotDeck.hasBlankCard && CardPrefs.isBlankCard(activity)) {
                sections.add(new Section(activity, 6));
            }

        } else {
            // A non-null spread always yields exactly one section, id 10, and never the blank-card
            // section.
            sections = new ArrayList<>(1);
            sections.add(new Section(activity, 10));
        }
    }

    /**
     * Sums the grids' own item counts with no header rows, unlike getCount, which adds one row per
     * section.
     */
    @Override
    public int getItemCount() {
        int count = 0;

        if (layoutMode == 0) {
            for (Section section : sections) {
                count += section.adapter.getItemCount();
            }
        } else {
            // the first section with a matching layout mode decides the count
            for (Section section : sections) {
                if (section.adapter.layoutMode == layoutMode) {
                    count = section.adapter.getItemCount();
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns the start of grid's block counted without header rows: offset plus getCount of every
     * earlier grid. If the first grid's getCount is 22, offsetOf(second grid, 5) returns 27.
     * Outside layout mode 0 offset comes back unchanged, and a grid not in the list gets offset
     * plus all counts.
     */
    public int offsetOf(CardGridAdapter grid, int offset) {
        if (layoutMode == 0) {
            for (Section section : sections) {
                if (section.adapter == grid)
                    return offset;
                else
                    offset += section.adapter.getCount();
            }
        }
        return offset;
    }

    /**
     * Header rows are disabled, so this must be false for the list to ask isEnabled per position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Each block adds one header row: grids of 22 and 56 cards give 23 + 57 = 80 in layout mode 0,
     * while in another mode only the first matching grid counts, giving 57 if that grid has 56.
     */
    @Override
    public int getCount() {
        int count = 0;

        if (layoutMode == 0) {
            for (Section section : sections) {
                count += section.adapter.getCount() + 1;
            }
        } else {
            // the first section with a matching layout mode decides the count
            for (Section section : sections) {
                if (section.adapter.layoutMode == layoutMode) {
                    count = section.adapter.getCount() + 1;
                    break;
                }
            }
        }

        return count;
    }

    /**
     * The position itself serves as both item and id; no card object is looked up here.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position 0 of each section block is a header (type 0) and the rest are cards (type 1). With
     * 22 and 56 cards, positions 0 and 23 are headers. Past the end it returns -1. In layout mode
     * 0 this walks every section; in other modes only sections with a matching layout mode.
     */
    @Override
    public int getItemViewType(int position) {

        for (Section section : sections) {
            if (layoutMode != 0 && section.adapter.layoutMode != layoutMode)
                continue;
            if (position == 0) {
                return 0;
            } else {
                int count = section.adapter.getCount() + 1;
                if (position < count)
                    return 1;
                else
                    position -= count;
            }
        }

        return -1;
    }

    /**
     * Walks the blocks like getItemViewType: with grids of 22 and 56, position 25 is past the
     * first block of 23, becomes 2, and renders card index 1 of the second grid. Headers go to
     * getSectionView; card rows go to the grid with the header subtracted. Past the last block it
     * returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (layoutMode == 0) {
            for (Section section : sections) {
                if (position == 0) {
                    return getSectionView(section, convertView, parent);
                } else {
                    int count = section.adapter.getCount() + 1;
                    if (position < count) {
                        return section.adapter.getView(position - 1, convertView, parent);
                    } else
                        position -= count;
                }
            }
        } else {
            // The first section with a matching layout mode renders here, as getCount also uses the
            // first match.
            for (Section section : sections) {
                if (section.adapter.layoutMode == layoutMode) {
                    if (position == 0) {
                        return getSectionView(section, convertView, parent);
                    } else
                        return section.adapter.getView(position - 1, convertView, parent);
                }
            }
        }

        return null;
    }

    /**
     * convertView is treated as a header row because the list recycles rows by view type, so a
     * convertView arriving here came from a type-0 row and carries a SectionHolder tag.
     */
    public View getSectionView(Section section, View convertView, ViewGroup parent) {
        View view;
        SectionHolder holder;

        if (convertView == null) {
            view = inflater.inflate(AppResources.LayoutIds.card_section_row, parent, false);

            holder = new SectionHolder(view);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SectionHolder) view.getTag();
        }

        holder.titleView.setText(section.title);

        TarotAppController.settingsManager.styleLabel(holder.titleView, false);

        return view;
    }

    /**
     * Two types, header and card, matching the 0 and 1 returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header rows are not selectable; a position past the end yields -1 and so counts as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }
}
