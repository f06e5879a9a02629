/*
 * Lets the user pick a visual theme from a horizontal strip of tiles and shows the editable
 * settings of the current theme below it. reloadThemes rebuilds the strip from the settings
 * manager, marks the current theme's tile as pressed and starts a ThemeLoadTask that fetches the
 * theme's settings off the main thread and adds a label and CardLayout for each. Choosing an
 * unlocked theme applies it after a short delay and reruns the task to restyle and rebind the
 * existing setting views; choosing a locked one opens the purchase screen, whose result unlocks
 * and reloads or applies the bought theme and closes. The tile and setting views share state
 * through themeViews, selectedIndex, currentTheme and itemMargin, which the task and the lifecycle
 * methods read and update.
 */
package com.zalverel.tarotcore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeOption;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.CardLayout;
import com.zalverel.tarotcore.view.TitleView;
import com.zalverel.tarotcore.view.ViewAnimations;
import com.zalverel.tarotcore.view.drawable.ThemeBackgroundDrawable;

import java.util.ArrayList;
import java.util.List;

public class ThemeSettingsActivity extends OverlayActivity implements SelectionListener {
    LinearLayout labelContainer;
    LinearLayout themeContainer;
    TextView themeLabel;
    TextView appSettingsLabel;
    HorizontalScrollView themeScroll;
    ScrollView scrollView;
    BackgroundView background7;
    TitleView titleView;
    
    ActivityResultHandler billingHelper;
    
    /**
     * Set by each ThemeLoadTask in onPreExecute, which runs synchronously inside execute(), so the
     * call from onCreate assigns it before onResume reads it.
     */
    Theme currentTheme;
    /**
     * Pixel inset passed to the tile background drawables; recomputed by every addThemeView call
     * and reused when onPreExecute redraws the current tile.
     */
    int itemMargin;
    /**
     * When true, no tile is treated as locked, whatever its own unlock state.
     */
    boolean unlockedAll;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TarotRegistry.eventTracker.trackEvent(this, "theme settings"); 
        
        setContentView(AppResources.layout.activity_theme_settings);
        
        unlockedAll = CardPrefs.isPro(this);
        // Only non-pro users need purchase callbacks, so the listener is registered just for them,
        // with 4 as the byte argument.
        if (!unlockedAll) {
            TarotAppController.defaultStateListener.register(this, this, (byte) 4);
        }
        
        background7 = (BackgroundView) findViewById(AppResources.id.background);
        
        initViews(false);
        
        // The title bar comes from initViews in the parent class; it stays hidden until
        // reloadThemes has filled the tile strip.
        titleView = (TitleView) titleBar;
        titleView.setVisibility(View.GONE);
        titleView.setLoading(false);
        titleView.setController(this);
        titleView.setLabels("Settings", null);
        
        labelContainer = (LinearLayout) findViewById(AppResources.id.layout);
        themeLabel = (TextView) findViewById(AppResources.id.theme_label);
        TarotAppController.settingsManager.styleLabel(themeLabel, false);
        scrollView = (ScrollView) findViewById(AppResources.id.scroll_view);
        themeScroll = (HorizontalScrollView) findViewById(AppResources.id.theme_scroll_view);
        themeContainer = (LinearLayout) findViewById(AppResources.id.theme_layout);
        ImageView gear = (ImageView) findViewById(AppResources.id.gear);
        gear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        gear.setImageResource(AppResources.drawable.ic_action_gear);
        appSettingsLabel = (TextView) findViewById(AppResources.id.app_settings);
        appSettingsLabel.setVisibility(View.GONE);
        appSettingsLabel.setText("App Settings");
        TarotAppController.settingsManager.styleLabel(appSettingsLabel, false);
        // Touching the gear or its label animates them and then opens the general app preferences.
        new TextAnimTouchListener(gear, appSettingsLabel, new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThemeSettingsActivity.this, AppPreferenceActivity.class);
                startActivity(intent);
                overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out);
            }
        });
        
        // The tile strip and setting views are built on creation; currentTheme is assigned inside
        // this call.
        reloadThemes(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.onScreenClosed();
        }
    }
    
    /**
     * Pressed state is not kept by the tiles, so on return the current theme's tile is pressed
     * again and each setting view refreshes its shown value.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        for (int i = 0; i < themeContainer.getChildCount(); ++i) {
            View themeView = themeContainer.getChildAt(i);
            Theme setting = (Theme) themeView.getTag();
            if (currentTheme.themeId == setting.themeId) {
                themeView.setPressed(true);
            }
            
        }
        
        for (CardLayout layout : themeViews) {
            if (layout != null) {
                layout.refresh();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 666 with OK only rebinds the existing setting views to fresh values, without
        // rebuilding them.
        if (requestCode == 666) {
            if (resultCode == RESULT_OK) {
                new ThemeLoadTask(false).execute();
            }
            
        } else if (requestCode == 9345790) {
            // Result of the theme purchase screen started in selectTheme
            if (resultCode == RESULT_OK) {
                // A missing result intent means the whole catalogue was unlocked, so the lock
                // state is read again and every tile is rebuilt without lock overlays.
                if (data == null) {
                    //Unlock All
                    unlockedAll = CardPrefs.isPro(this);
                    
                    TarotAppController.settingsManager.resetThemes();
                    reloadThemes(true);
                    
                } else {
                    long themeId = data.getLongExtra("theme", -1);
                    // A single purchased theme is applied right away and the screen closes; a
                    // missing or negative id does nothing.
                    if (themeId > -1) {
                        
                        TarotAppController.settingsManager.resetThemes();
                        Theme setting = TarotAppController.settingsManager.getTheme(this, themeId);
                        TarotAppController.settingsManager.applyTheme(this, setting);
                        
                        finish();
                    }
                }
            }
        } else if (requestCode == 478349567) {
            // Treated like an unlock-all result: lock state re-read, cached themes reset and the
            // strip rebuilt.
            if (resultCode == RESULT_OK) {
                unlockedAll = CardPrefs.isPro(this);
                
                TarotAppController.settingsManager.resetThemes();
                reloadThemes(true);
            }
        }
    }

    /**
     * Index in themeContainer of the current theme's tile, used after layout to scroll that tile
     * into view.
     */
    int selectedIndex = 0;
    /**
     * One entry per setting from the last build, including null entries for settings with no view,
     * so index i matches setting i of the list that built it.
     */
    List<CardLayout> themeViews = new ArrayList<CardLayout>();
    View.OnClickListener themeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            selectTheme(v);
        }
    };
    
    /**
     * The tile's tag is its Theme, whether the tile is a plain image or a lock overlay.
     */
    private void selectTheme(View v) {
        final Theme theme = (Theme) v.getTag();

        // Same lock test as addThemeView, so exactly the tiles drawn with a lock lead to the
        // purchase screen.
        if (!unlockedAll && theme.dirty && !theme.isUnlocked()) {
            Intent intent = new Intent(this, PurchaseThemeActivity.class);
            intent.putExtra("theme", theme.themeId);
            startActivityForResult(intent, 9345790);
            overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out);
        } else {
            
            // Only one tile stays pressed: all are cleared before the chosen one is pressed.
            for (int i = 0; i < themeContainer.getChildCount(); ++i) {
                View themeView = themeContainer.getChildAt(i);
                themeView.setPressed(false);
            }
            v.setPressed(true);
            scrollToView(v, true);
            
            // The theme is applied 200 ms later, after the pressed state and scroll have been
            // started, then the screen restyles and the setting views are rebound without
            // rebuilding.
            backgroundView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TarotAppController.settingsManager.applyTheme(ThemeSettingsActivity.this, theme);
                    
                    refreshTheme(true);
                    new ThemeLoadTask(false).execute();
                }
            }, 200);
        }
    }
    
    /**
     * The pressed state uses the pressed variant of the theme drawable; the empty state set
     * matches every state and is added last, because a StateListDrawable uses the first matching
     * entry, so it serves as the default.
     */
    private void applyThemeBackground(Theme theme, int px, View v) {
        StateListDrawable states = new StateListDrawable();
        Drawable pressed = new ThemeBackgroundDrawable(this, theme, px, true);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        
        Drawable selected = new ThemeBackgroundDrawable(this, theme, px, false); 
        states.addState(new int[] { }, selected);
        v.setBackgroundDrawable(states);
    }
    
    /**
     * The scroll is posted so it runs after pending layout, when the view's left and width are
     * known. The target leaves a third of the tile's width visible before it: left 300 and width
     * 120 give x = 260, while left 20 gives -20, clamped to 0.
     */
    public void scrollToView(final View v, final boolean animate) {
        final View theView = v;
        v.requestFocus();
        final Handler handler = new Handler();           
        final Runnable r = new Runnable() {
            public void run() {
                int x = theView.getLeft() - (theView.getWidth() / 3);
                if (x < 0) x = 0;
                if (animate) {
                    themeScroll.smoothScrollTo(x, 0);    
                } else {
                    themeScroll.scrollTo(x, 0);
                }
            }
        };

        handler.post(r);
    }
    
    /**
     * Tile edge and inset depend on screen class and density: extra large uses 200dp with 6dp
     * inset at density 240 or below, 4dp above; large uses 150dp with 4dp or 2dp; anything else
     * uses 100dp with 2dp at density 240 or below, or 120dp with 1dp above.
     */
    public void addThemeView(Theme theme, View.OnClickListener clickListener) {
        Resources res = getResources();
        
        int px;
        if (TarotAppController.settingsManager.isExtraLarge()) {
            
            if (TarotAppController.settingsManager.screenDensity <= 240) {
                itemMargin = ViewUtils.dpToPx(res, 6);
            } else {
                itemMargin = ViewUtils.dpToPx(res, 4);
            }
            px = ViewUtils.dpToPx(res, 200); 
            
        } else if (TarotAppController.settingsManager.isLarge()) {
            
            if (TarotAppController.settingsManager.screenDensity <= 240) {
                itemMargin = ViewUtils.dpToPx(res, 4);
            } else {
                itemMargin = ViewUtils.dpToPx(res, 2);
            }
            
            px = ViewUtils.dpToPx(res, 150); 
            
        } else {
            
            if (TarotAppController.settingsManager.screenDensity <= 240) {
                itemMargin = ViewUtils.dpToPx(res, 2);
                px = ViewUtils.dpToPx(res, 100);
            } else {
                itemMargin = ViewUtils.dpToPx(res, 1);
                px = ViewUtils.dpToPx(res, 120);
            }
        }
        
        ImageView view = new ImageView(themeContainer.getContext());
        applyThemeBackground(theme, itemMargin, view);
        view.setTag(theme);
        view.setOnTouchListener(new ViewTouchListener(clickListener));
            
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        
        // Locked tiles are wrapped in an overlay that adds a lock icon; the overlay is tagged with
        // the same theme, so tag lookups over the strip's children work for both kinds.
        if (!unlockedAll && theme.dirty && !theme.isUnlocked()) {
            
            ThemeLockOverlay layout = new ThemeLockOverlay(this, view, theme);
            
            themeContainer.addView(layout, params);
            
        } else {
            themeContainer.addView(view, params);
        }
        
        // The comparison uses the inherited theme field; selectedIndex becomes the index of the
        // child just added.
        if (theme.themeId == this.theme.themeId) {
            
            view.setPressed(true);
            selectedIndex = themeContainer.getChildCount() - 1;
        }
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text + ":");
        TarotAppController.settingsManager.styleLabel(label, false);
        return label;
    }
    
    /**
     * Clears both containers first, so calling it again replaces rather than appends tiles and
     * setting views.
     */
    public void reloadThemes(boolean load) {
        labelContainer.removeAllViews();
        themeContainer.removeAllViews();
        
        for (Theme setting : TarotAppController.settingsManager.loadThemes(this)) {
            addThemeView(setting, themeClickListener);
        }
        
        themeLabel.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        appSettingsLabel.setVisibility(View.VISIBLE);
        
        // The listener removes itself on its first call, so the scroll to the selected tile
        // happens once per reload and without animation.
        final ViewTreeObserver obs = scrollView.getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    
                    View selectedView = themeContainer.getChildAt(selectedIndex);
                    scrollToView(selectedView, false);
                }
            } );
        }
        
        new ThemeLoadTask(true).execute();
    }
    
    @Override
    public void updateBackground(boolean startAnim) {
        background7.refreshLayout(startAnim);
    }

    @Override
    public void onSettingSelected(Theme setting, boolean newSetting) {}

    @Override
    public void onEntrySelected(Deck deckEntry, boolean newEntry) {}

    @Override
    public void onReadingSelected(Spread entrySpread, boolean newEntry) {}

    @Override
    public void onNoteSelected(Product product, boolean showingNote) {}

    /**
     * Stores the billing handler and, when the flag is set, resets the theme cache and rebuilds
     * the screen.
     */
    @Override
    public void onScreenChanged(ActivityResultHandler messenger, boolean showingThemeBg, boolean screenRefresh) {
        billingHelper = messenger;
        
        if (showingThemeBg) {
            TarotAppController.settingsManager.resetThemes();
            reloadThemes(true);
        }
    }

    @Override
    public void onMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }
    
    /**
     * Wraps a theme tile with a lock icon in its top-right corner and forwards background and
     * pressed state to the wrapped image, so applyThemeBackground and setPressed work on it as on
     * a plain tile.
     */
    class ThemeLockOverlay extends RelativeLayout {
        ImageView themeImage;

        public ThemeLockOverlay(Context context, ImageView view, Theme theme) {
            super(context);
            this.themeImage = view;
            setTag(theme);
            
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(themeImage, params);
            
            ImageView icon = new ImageView(context);
            // Dark themes get btn_locked and light ones btn_locked_dark.
            if (theme.darkTheme) {
                icon.setImageResource(AppResources.drawable.btn_locked);
            } else {
                icon.setImageResource(AppResources.drawable.btn_locked_dark);
            }
            Resources res = context.getResources();
            // The lock icon is 30dp square with a 10dp top and right margin on large screens, 5dp
            // otherwise.
            int px = ViewUtils.dpToPx(res, 30);
            params = new LayoutParams(px, px);
            if (ViewUtils.isLargeScreen(context)) {
                params.topMargin = params.rightMargin = ViewUtils.dpToPx(res, 10);
            } else {
                params.topMargin = params.rightMargin = ViewUtils.dpToPx(res, 5);
            }
            
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            addView(icon, params);
        }
        
        @Override
        public void setBackgroundDrawable(Drawable d) {
            // The state drawable goes into the image as its content, not behind the overlay.
            themeImage.setImageDrawable(d);
        }
        
        @Override
        public void setPressed(boolean pressed) {
            themeImage.setPressed(pressed);
        }
    }
    
    /**
     * Loads the current theme's settings off the main thread; with buildViews true it creates a
     * label and view for each, otherwise it rebinds the views already in themeViews.
     */
    private class ThemeLoadTask extends AsyncTask<Void, List<Setting>, List<Setting>> {
        boolean buildViews;
        
        public ThemeLoadTask(boolean build) {
            buildViews = build;
        }
        
        /**
         * Runs on the main thread before loading: refreshes currentTheme, restyles the title and
         * labels, and redraws the current theme's tile so it uses the newly applied theme.
         */
        @Override
        protected void onPreExecute() {
            currentTheme = TarotAppController.settingsManager.getTheme();
            
            titleView.refreshStyle();
            
            for (int i = 0; i < themeContainer.getChildCount(); ++i) {
                View themeView = themeContainer.getChildAt(i);
                Theme setting = (Theme) themeView.getTag();
                if (currentTheme.themeId == setting.themeId) {
                    applyThemeBackground(setting, itemMargin, themeView);
                }
            }
            
            TarotAppController.settingsManager.styleLabel(themeLabel, false);
            TarotAppController.settingsManager.styleLabel(appSettingsLabel, false);
            
            // When only rebinding, the settings area fades out and each existing label is restyled
            // for the new theme.
            if (!buildViews) {
                ViewAnimations.fadeOut(labelContainer, 50, false);
                
                for (CardLayout layout : themeViews) {
                    if (layout == null) continue;
                    TextView label = layout.getLabel();
                    TarotAppController.settingsManager.styleLabel(label, false);
                }
            }

            super.onPreExecute();
        }
        
        @Override
        protected List<Setting> doInBackground(Void... args) {
            return loadThemes(args);
        }

        protected List<Setting> loadThemes(Void ...voids) {
            return TarotAppController.settingsManager.getSettings();
        }
        
        @Override
        protected void onPostExecute(List<Setting> themeSettings) {
            applyThemes(themeSettings);
        }
        
        protected void applyThemes(List<Setting> themeSettings) {
            if (themeSettings == null) return;
            
            Resources res = getResources();
            
            if (buildViews) {
                // Null views from createSettingView are still added to themeViews to keep its
                // indexes aligned with themeSettings; they get no label and no place in the
                // layout.
                themeViews.clear();
                for (Setting setting : themeSettings) {
                    
                    CardLayout themeSettingView = TarotAppController.settingsManager.createSettingView(ThemeSettingsActivity.this, setting, buildViews);
                    themeViews.add(themeSettingView);
                    
                    if (themeSettingView != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        
                        // Each setting gets a label from its option's display name, followed by ""
                        // added by createLabel, placed above its view.
                        ThemeOption themeOption = TarotAppController.settingsManager.getOption(setting.name);
                        TextView label = createLabel(themeOption.getDisplayName());
                        themeSettingView.setLabel(label);
                        
                        params.leftMargin = ViewUtils.dpToPx(res, 5);
                        labelContainer.addView(label, params);
                        
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        labelContainer.addView((View) themeSettingView, params);
                        
                        themeSettingView.refresh();
                    }
                }
            } else {
                
                ViewUtils.log(this, "theme=" + TarotAppController.settingsManager.getTheme().title);
                ViewUtils.log(this, "themeSettingViews=" + themeViews.size());
                if (themeSettings == null) {
                    ViewUtils.log(this, "themeSettings=null");                    
                } else {
                    ViewUtils.log(this, "themeSettings=" + themeSettings.size());
                }
                
                // Pairs the i-th stored view with the i-th loaded setting, so the loaded list must
                // keep the same order and be at least as long as themeViews.
                int i = 0;
                for (CardLayout view : themeViews) {
                    Setting setting = themeSettings.get(i);
                    
                    if (view != null) {
                        view.bind(TarotAppController.settingsManager.getOption(setting.name), setting, buildViews);
                        view.refresh();
                    }
                    
                    i++;
                }
            }
        }
    }
}
