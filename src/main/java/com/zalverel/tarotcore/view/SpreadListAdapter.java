/*
 * Builds the rows of an expandable list of tarot spreads, grouped into favourites, spread
 * packages, artists and locked premium packages. reloadGroups reads the readable database through
 * TarotRegistry and rebuilds the group list, and which groups appear depends on the premium flag
 * from CardPrefs. The BaseExpandableListAdapter callbacks then read each SpreadGroup for counts,
 * items, titles and ids. SpreadRowHolder and SectionRowHolder cache the views of recycled rows.
 * The constructor picks one icon size for the screen and creates a placeholder bitmap of that
 * size, which every row holder shares. onScreenChanged stores the callback that notifyCallback
 * later fires, and reloads the groups when a setting or the readings change.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;

import java.util.ArrayList;
import java.util.List;

public class SpreadListAdapter extends BaseExpandableListAdapter implements SelectionListener {

    /*
     * Reference members
     */
    SectionSpreadListActivity    activity;
    /**
     * Height of the last measured section title, written by getGroupView and read through
     * getSectionHeight.
     */
    int                  sectionHeight = 0;
    View.OnClickListener clickListener;
    /**
     * Set by onScreenChanged; it stays null until then, and notifyCallback does nothing while it
     * is null.
     */
    ActivityResultHandler  callback;
    /**
     * Refreshed on every reloadGroups call; row binding reads it to pick icons and decide lock
     * visibility.
     */
    boolean              hasPremium;
    Bitmap               placeholderBitmap;
    /**
     * Icon edge length in pixels, fixed in the constructor and applied to every spread and artist
     * row icon.
     */
    int                  iconSize;

    /*
     * Source data members
     */
    List<Collection2> featuredArtists;

    /*
     * Groups shown in the list
     */
    private List<SpreadGroup> groups;






    @SuppressWarnings("deprecation")
    public SpreadListAdapter(SectionSpreadListActivity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;

        Resources res = activity.getResources();

        // screenSize 4 or more gives 200dp portrait or 150dp landscape. Size 3 or more with
        // screenWidth under 320 gives 150dp or 125dp. Anything else gives 100dp, converted to
        // pixels by ViewUtils.dpToPx.
        if (TarotAppController.settingsManager.screenSize >= 4) {
            if (TarotAppController.settingsManager.landscape) {
                iconSize = ViewUtils.dpToPx(res, 150);
            } else {
                iconSize = ViewUtils.dpToPx(res, 200);
            }
        } else if (TarotAppController.settingsManager.screenSize >= 3 && TarotAppController.settingsManager.screenWidth < 320) {
            if (TarotAppController.settingsManager.landscape) {
                iconSize = ViewUtils.dpToPx(res, 125);
            } else {
                iconSize = ViewUtils.dpToPx(res, 150);
            }
        } else {
            iconSize = ViewUtils.dpToPx(res, 100);
        }

        // A blank square bitmap of the icon size, passed to each row icon's setLoadAsync to show
        // while a card image is loaded.
        placeholderBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onReadingSelected(Spread reading, boolean isOnTablet) {

    }

    @Override
    public void onEntrySelected(Deck spread, boolean isOnTablet) {

    }

    @Override
    public void onNoteSelected(Product item, boolean isOnTablet) {

    }

    @Override
    public void onSettingSelected(Theme setting, boolean isOnTablet) {
    }

    /**
     * Stores the callback on every call, but rebuilds the groups and restores the activity's
     * expanded state only when a setting changed or readings need refreshing.
     */
    @Override
    public void onScreenChanged(ActivityResultHandler callback, boolean settingChanged, boolean refreshReadings) {
        this.callback = callback;

        if (settingChanged || refreshReadings) {
            // The groups are rebuilt before the activity restores expansion, so the restore works
            // on the new group list.
            reloadGroups();
            activity.restoreExpandedGroups();
        }

    }

    @Override
    public void onMessage(String message) {
        activity.showToast(message, Toast.LENGTH_LONG);
    }







    /**
     * Rebuilds the whole group list from the database in display order: favourites first, then
     * spread packages and artists that have a refresh available. For non-premium users this is
     * followed by an optional premium header and the locked package parts, and the
     * featured-artists list comes last. It returns true only on the first call, when groups is
     * still null; that call also registers this adapter with the default state listener, so later
     * reloads do not register again.
     */
    public boolean reloadGroups() {
        boolean reloadUI = false;
        hasPremium = CardPrefs.isPro(activity);

        if (groups == null) {
            // First time run most likely
            TarotAppController.defaultStateListener.register(activity, this, (byte) 2);
            reloadUI = true;
        }

        // Reload
        SQLiteDatabase database = TarotRegistry.openReadableDatabase();

        // A new list replaces the old one, so getGroupCount keeps reporting the old size until
        // notifyDataSetChanged runs at the end.
        groups = new ArrayList<>();

        // Held for later presentation
        List<Product> lockedSpreads = new ArrayList<>();

        // A favourites group is added only when at least one favourite exists, so an empty
        // favourites list never shows as a header.
        List<Spread> list = TarotRegistry.database.getFavouriteSpreads(database);
        if (! list.isEmpty()) {
            SpreadGroup spreadGroup = new SpreadGroup(activity);
            spreadGroup.setFavorites(list);
            groups.add(spreadGroup);
        }

        // featuredArtists is read again only while reverseEnabled is set; otherwise the field
        // keeps whatever list it already holds.
        if (TarotAppController.reverseEnabled) {
            // List of featured artists
            featuredArtists = TarotRegistry.database.getSpreadArtists(database);
        }

        List<Product> spreadList = TarotRegistry.database.getArtistSpreadPackages(database, (Collection2) null);

        // With premium, each package becomes one group holding all of its spreads (spreadType
        // stays 0), and no header or locked groups are added.
        if (hasPremium) {
            // No intervention, simply display all spreads
            for (Product spread : spreadList) {
                SpreadGroup spreadGroup = new SpreadGroup(activity);
                spreadGroup.setSpread(spread);
                groups.add(spreadGroup);
            }
            if (featuredArtists != null) {
                for (Collection2 colItem : featuredArtists) {
                    if (colItem.refreshAvailable()) {
                        SpreadGroup spreadGroup = new SpreadGroup(activity);
                        spreadGroup.setArtist(colItem);
                        groups.add(spreadGroup);
                    }
                }
            }
        } else {
            // Premium locked groups will hang out at the bottom
            for (Product spread : spreadList) {
                // A premium package is split into unlocked and locked spreads. The unlocked part
                // is shown here with the free packages, and the package is kept in lockedSpreads
                // so that its locked part is added after the header further down.
                if (! hasPremium && spread.premium) {
                    spread.partitionSpreads();
                    if (!spread.getUnlockedSpreads().isEmpty()) {
                        SpreadGroup spreadGroup = new SpreadGroup(activity);
                        spreadGroup.setSpreadWithType(spread, SpreadGroup.SPREAD_TYPE_UNLOCKED);
                        groups.add(spreadGroup);
                    }
                    if (!spread.getLockedSpreads().isEmpty()) {
                        lockedSpreads.add(spread);
                    }
                } else {
                    SpreadGroup spreadGroup = new SpreadGroup(activity);
                    spreadGroup.setSpread(spread);
                    groups.add(spreadGroup);
                }
            }
            if (featuredArtists != null) {
                for (Collection2 colItem : featuredArtists) {
                    if (colItem.refreshAvailable()) {
                        SpreadGroup spreadGroup = new SpreadGroup(activity);
                        spreadGroup.setArtist(colItem);
                        groups.add(spreadGroup);
                    }
                }
            }

            // The premium header group only carries a title, so it has no children and
            // getGroupView draws it without an expand icon.
            if (TarotAppController.showAds) {
                SpreadGroup spreadGroup = new SpreadGroup(activity);
                spreadGroup.setHeaderTitle(SpreadGroup.PREMIUM_SPREADS_TITLE);
                groups.add(spreadGroup);
            }

            for (Product spreadItem : lockedSpreads) {
                // Locked part of the premium packages
                SpreadGroup spreadGroup = new SpreadGroup(activity);
                // premiumLocked makes getTitle prefix the package title with "Premium " when ads
                // are off.
                spreadGroup.premiumLocked = true;
                spreadGroup.setSpreadWithType(spreadItem, SpreadGroup.SPREAD_TYPE_LOCKED);
                groups.add(spreadGroup);
            }
        }

        if (featuredArtists != null) {
            SpreadGroup spreadGroup = new SpreadGroup(activity);
            spreadGroup.setArtists(featuredArtists);
            groups.add(spreadGroup);
        }
        notifyDataSetChanged();

        return reloadUI;
    }

    /**
     * Tells the stored ActivityResultHandler that the screen closed; it is safe to call before
     * onScreenChanged, because a null callback is skipped.
     */
    public void notifyCallback() {
        if (callback != null) {
            callback.onScreenClosed();
        }
    }

    public int getSectionHeight() {
        return sectionHeight;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        SpreadGroup spreadGroup = groups.get(groupPosition);
        if (spreadGroup != null) {
            return spreadGroup.getItem(childPosition);
        }
        return null;
    }

    /**
     * Ids are offset by item type so that different types do not share a number (hasStableIds is
     * true). For example, a Spread with id 5 gives 5, a Collection2 with id 5 gives 1005, and a
     * Product with productId 5 gives 100005.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long childId = 0;
        SpreadGroup group = groups.get(groupPosition);
        if (group != null) {
            Object item = group.getItem(childPosition);
            if (item instanceof Spread) {
                childId = ((Spread)item).id;
            } else if (item instanceof Collection2) {
                // Slightly offset for no collisions
                childId = ((Collection2)item).id + 1000;
            } else if (item instanceof Product) {
                childId = ((Product)item).productId + 100000;
            }
        }

        return childId;
    }

    /**
     * Returns 0 for Spread, 1 for Product and 2 for Collection2 (null also maps to 0). The list
     * uses this to hand getChildView only a recycled view of the same type, which keeps the holder
     * cast valid.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int type = 0;
        Object child = getChild(groupPosition, childPosition);
        if (! (child instanceof Spread)) {
            if (child instanceof Product) {
                type = 1;
            } else if (child instanceof Collection2) {
                type = 2;
            }
        }
        return type;
    }

    @Override
    public int getChildTypeCount() {
        return 4;
    }

    /**
     * Inflates a layout chosen by item type only when there is no recycled view: spread_row for
     * Spread and Collection2, spread_package_row for Product. A recycled view already carries its
     * SpreadRowHolder as its tag, set by the holder constructor and by bind.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SpreadRowHolder spreadViewHolder;
        Object item = groups.get(groupPosition).getItem(childPosition);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            if (item instanceof Spread || item instanceof Collection2) {
                // Spread
                convertView = inflater.inflate(AppResources.LayoutIds.spread_row, parent, false);
            } else if (item instanceof Product) {
                // Package
                convertView = inflater.inflate(AppResources.LayoutIds.spread_package_row, parent, false);
            }

            spreadViewHolder = new SpreadRowHolder(convertView);
        } else {
            spreadViewHolder = (SpreadRowHolder) convertView.getTag();
        }

        // Binding runs for both new and recycled views, so bind has to reset every field and view
        // that a previous item may have set.
        spreadViewHolder.bind(item, convertView);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int groupSize = 0;
        SpreadGroup group = groups.get(groupPosition);
        if (group != null) {
            groupSize = group.getCount();
            ViewUtils.log(this, "getChildrenCount - " + group.getTitle() + " - " + groupSize);
        }
        return groupSize;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns 0 before the first reloadGroups, when groups is still null.
     */
    @Override
    public int getGroupCount() {
        int count = 0;
        if (groups != null) {
            count = groups.size();
        }
        ViewUtils.log(this, "getGroupCount - " + count);
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        SpreadGroup spreadGroup = groups.get(groupPosition);
        return (spreadGroup != null) ? spreadGroup.getGroupId() : 0;
    }

    /**
     * Section headers reuse a SectionRowHolder kept in the view tag. Ordinary groups get an expand
     * or collapse arrow that matches the theme, and header-only groups get no arrow and the header
     * styling.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        SpreadGroup spreadGroup = groups.get(groupPosition);
        SectionRowHolder sectionViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutIds.spread_section_row, parent, false);
            sectionViewHolder = new SectionRowHolder(convertView);
            convertView.setTag(sectionViewHolder);
        } else {
            sectionViewHolder = (SectionRowHolder)convertView.getTag();
        }
        sectionViewHolder.title.setText(spreadGroup.getTitle());

        if (spreadGroup.headerTitle == null) {
            int res;
            // The dark theme uses the plain arrow drawables and the light theme uses the _dark
            // variants.
            if (TarotAppController.settingsManager.isDarkTheme()) {
                if (isExpanded) {
                    res = AppResources.DrawableIds.ic_action_collapse;
                } else {
                    res = AppResources.DrawableIds.ic_action_expand;
                }
            } else {
                if (isExpanded) {
                    res = AppResources.DrawableIds.ic_action_collapse_dark;
                } else {
                    res = AppResources.DrawableIds.ic_action_expand_dark;
                }
            }

            sectionViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
            TarotAppController.settingsManager.styleSectionTitle(sectionViewHolder.title, false);
        } else {
            sectionViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            TarotAppController.settingsManager.styleSectionTitle(sectionViewHolder.title, true);
        }

        // Measuring with 0, 0 (unspecified in both directions) gives the natural text height,
        // which is stored as sectionHeight for the activity; every header call overwrites it.
        sectionViewHolder.title.measure(0, 0);
        sectionHeight = sectionViewHolder.title.getMeasuredHeight();

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Package rows (Product items) cannot be selected; spreads and artists can.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return ! (groups.get(groupPosition).getItem(childPosition) instanceof Product);
    }

    /*
    ====================================================================
        Section Holder
    ====================================================================
     */
    public class SectionRowHolder {
        ImageView divider;
        LabelView title;

        public SectionRowHolder(View root) {
            super();

            title = (LabelView) root.findViewById(AppResources.IdRes.title_text);

            divider = (ImageView) root.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);

        }
    }


    /*
    ====================================================================
        Spread Holder
    ====================================================================
     */
    public class SpreadRowHolder {

        public Spread      spread;
        public Product     spreadItem;
        public Collection2 artist;
        AsyncImageView icon;
        ImageView      divider, lockIcon;
        LabelView      titleView;

        public SpreadRowHolder(View root) {
            super();

            icon = (AsyncImageView) root.findViewById(AppResources.IdRes.spread_icon);
            if (icon != null) {
                icon.setTag(this);
                // Package rows may lack the icon view, so the icon set-up runs only when the
                // layout contains one.
                icon.setLoadAsync(placeholderBitmap);
                if (ViewUtils.isLargeScreen(root.getContext())) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
                    params.topMargin = params.bottomMargin = ViewUtils.dpToPx(root.getResources(), 5);
                }
            }

            divider = (ImageView) root.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);

            titleView = (LabelView) root.findViewById(AppResources.IdRes.title_text);
            titleView.setTag(this);

            lockIcon = (ImageView) root.findViewById(AppResources.IdRes.lock_icon);
            if (lockIcon != null) {
                TarotAppController.settingsManager.setLockIcon(lockIcon);
            }

            // One touch listener per row animates the icon and title and forwards clicks to the
            // adapter's click listener.
            root.setOnTouchListener(new TextAnimTouchListener(icon, titleView, clickListener));

            root.setTag(this);
        }

        /**
         * Switches on the item type and clears the other two item fields, so a recycled holder
         * never keeps an item from its previous row.
         */
        public void bind(Object item, View root) {

            root.setTag(this);

            if (item instanceof Spread) {
                spread = (Spread) item;

                artist = null;
                spreadItem = null;

                // Image
                Resources res = root.getResources();
                int resId = spread.getDrawableId(res, TarotAppController.settingsManager.getTheme(), hasPremium);
                // A positive drawable id means the spread has an image for the current theme and
                // premium state. The icon is then sized to iconSize and loaded asynchronously;
                // otherwise the old image is cleared.
                if (resId > 0) {

                    icon.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                    iconParams.width = iconSize;
                    iconParams.height = iconSize;
                    icon.loadCard(resId, iconSize, iconSize);


                    root.setBackgroundDrawable(null);

                } else {
                    icon.setImageDrawable(null);
                }

                // Text
                titleView.setPadding(0, 0, 0, 0);
                TarotAppController.settingsManager.styleTitleFont(titleView, false);
                titleView.setText(spread.getTitle());
                TarotAppController.settingsManager.styleRowTitle(titleView);

                // The lock shows only for a spread that has an sku and is not available for the
                // current premium state; spreads without an sku never show it.
                if (lockIcon != null) {
                    if (spread.sku != null) {
                        if (spread.isAvailable(hasPremium)) {
                            lockIcon.setVisibility(View.GONE);
                        } else {
                            lockIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lockIcon.setVisibility(View.GONE);
                    }
                }


            } else if (item instanceof Product) {
                spreadItem = (Product) item;

                artist = null;
                spread = null;

                titleView.setText(spreadItem.title);

                TarotAppController.settingsManager.styleLabel(titleView);

            } else if (item instanceof Collection2) {
                artist = (Collection2) item;

                spreadItem = null;
                spread = null;

                // Image
                Resources res = root.getResources();
                // An artist with a resource name gets that drawable, looked up by name through
                // BitmapUtils and shown at iconSize. An artist without one gets an empty icon.
                if (artist.resource != null) {

                    icon.setVisibility(View.VISIBLE);
                    int resId = BitmapUtils.getDrawableId(res, artist.resource);

                    icon.setImageResource(resId);
                    ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                    iconParams.width = iconSize;
                    iconParams.height = iconSize;

                    root.setBackgroundDrawable(null);

                } else {
                    icon.setImageDrawable(null);
                }

                // Text
                TarotAppController.settingsManager.styleTitleFont(titleView, false);
                titleView.setText(artist.name);

                TarotAppController.settingsManager.styleRowTitle(titleView);

                lockIcon.setVisibility(View.GONE);

            }
        }

    }






    /*
    ====================================================================
        Spread Group
    ====================================================================
     */
    public class SpreadGroup {

        private static final String PREMIUM_SPREADS_TITLE = "Premium Spreads";

        /**
         * Passed to Product.getSpread and getSpreadCount to pick which part of a partitioned
         * package the group shows; 0 means the whole package.
         */
        static final byte SPREAD_TYPE_UNLOCKED = 1;
        static final byte SPREAD_TYPE_LOCKED   = 2;

        private List<Spread>      favorites;
        private List<Collection2> artists;
        private Product  spread;
        private Collection2 artist;

        private String headerTitle;

        boolean premiumLocked = false;

        private byte spreadType = 0;

        public SpreadGroup(Activity activity) {

        }

        /**
         * Ids are kept apart by range, for example with productId 7: a plain package gives 7, a
         * locked part 20007 and an unlocked part 30007. Favourites use 9998, the artist list 9999,
         * an artist with id 3 gives 10003, and a header-only group 99999.
         */
        public long getGroupId() {
            // Stable; offsets keep the group kinds apart
            if (spread != null) {
                if (spreadType == SPREAD_TYPE_LOCKED) {
                    return 20000 + spread.productId;
                } else if (spreadType == SPREAD_TYPE_UNLOCKED) {
                    return 30000 + spread.productId;
                } else {
                    return spread.productId;
                }
            } else if (favorites != null) {
                return 9998;
            } else if (artist != null) {
                return 10000 + artist.id;
            } else if (artists != null) {
                return 9999;
            }

            return 99999;
        }

        public Object getItem(int i) {
            if (spread != null) {
                return spread.getSpread(i, spreadType);
            } else if (favorites != null) {
                return favorites.get(i);
            } else if (artist != null) {
                return artist.getItem(i);
            } else if (artists != null) {
                return artists.get(i);
            }
            return null;
        }

        public void setArtist(Collection2 artist) {
            this.artist = artist;
        }

        public void setSpread(Product spread) {
            this.spread = spread;
        }

        public void setSpreadWithType(Product spread, byte type) {
            this.spread = spread;
            this.spreadType = type;
        }

        public void setHeaderTitle(String headerTitle) {
            this.headerTitle = headerTitle;
        }

        public void setArtists(List<Collection2> artistList) {
            artists = artistList;
        }

        public void setFavorites(List<Spread> list) {
            favorites = list;
        }

        public String getTitle() {
            if (spread != null) {

                String title = spread.title;
                // The prefix is added only for locked groups while ads are off; with showAds the
                // separate header group already marks the premium section. A locked package titled
                // "Love" is shown as "Premium Love".
                if (! TarotAppController.showAds && premiumLocked) {
                    title = "Premium " + title;
                }
                return title;

            } else if (favorites != null) {
                return "My Favorite Spreads";
            } else if (artist != null) {
                return artist.name;
            } else if (artists != null) {
                return "Featured Artists";
            }
            // Reached only by header-only groups; it returns null if no header title was set.
            return headerTitle;
        }

        public int getCount() {
            if (spread != null) {
                return spread.getSpreadCount(spreadType);
            } else if (favorites != null) {
                return favorites.size();
            } else if (artist != null) {
                return artist.countItems();
            } else if (artists != null) {
                return artists.size();
            }
            return 0;
        }
    }
}
