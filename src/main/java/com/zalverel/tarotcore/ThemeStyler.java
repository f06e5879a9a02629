/*
 * Styles Android views, buttons, dialogs and list selectors from one current Theme, and caches
 * screen metrics that drive every size-dependent choice. The usual entry point is
 * applyTheme(Activity). It refreshes the screen metrics and, the first time only, loads the
 * preferred theme, scales its text sizes through prepareTheme, optionally loads sound effects, and
 * starts a low-priority thread that builds the theme list. It then sets the activity's window
 * style. The style methods read the shared theme field and the cached screenSize and
 * screenDensity, so applyTheme or setTheme must have run first. Building and clearing the theme
 * list is synchronized on this instance, and sound effects go through a SoundPool driven by the
 * entries of the sounds map.
 */
package com.zalverel.tarotcore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.CardLayout;
import com.zalverel.tarotcore.view.LabelView;
import com.zalverel.tarotcore.view.drawable.RoundedBackground;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Oversees the look and style of the app.
 */
public class ThemeStyler {

    // Cached screen configuration data
    public int screenDensity, screenSize;
    /**
     * Acts as the change detector for updateScreenMetrics: the cached metrics are recomputed only
     * when the display height differs from this value.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Set by updateScreenMetrics from the resource configuration; sizeHomeText uses it to pick the
     * landscape text sizes.
     */
    public boolean landscape = false;

    /**
     * Null until setTheme runs; most style methods dereference it without a check.
     */
    private Theme theme;
    /**
     * Stays true until the first updateScreenMetrics call ends, so the first orientation detection
     * does not discard the theme's background bitmap.
     */
    public boolean firstLayout = true;
    /**
     * Starts true; the constructor clears it on API 11 and later unless the device reports a
     * hardware menu key.
     */
    public boolean hasPermanentMenuKey = true;
    public boolean showHomeButton = true;
    public boolean ratingFirst = false;

    // Cached opacity values
    public static int alphaNone = 0;
    /**
     * These defaults are overwritten from integer resources in every constructor call, and because
     * they are static the most recently built instance sets them for all callers.
     */
    public static int alphaLight = 80;
    public static int alphaMedium = 160;
    public static int overlayAlpha = 235;

    /**
     * Computed in updateScreenMetrics as pixel values from dp; applyDivider reuses verticalMargin.
     */
    int verticalMargin, horizontalMargin;
    Context context;

    /**
     * getOption, createSettingView and getSettings check this for null, but getIntSetting calls it
     * directly, so it must be set before that method is used.
     */
    public ViewFactory viewFactory = null;

    /**
     * Maps an effect byte to its ToastState: label names the raw resource, count holds the
     * SoundPool sample id, index holds the last stream id, and active and scale gate and scale
     * playback.
     */
    SparseArray<ToastState> sounds = new SparseArray<ToastState>(4);
    /**
     * Null until loadSounds runs; playSound only logs a warning while it is null.
     */
    SoundPool soundPool = null;
    /**
     * Lazy cache filled by loadThemes and cleared by resetThemes, both guarded by this instance's
     * monitor.
     */
    List<Theme> themes = null;

    /**
     * Holds the theme that was replaced by applyTheme(Activity, Theme) until setBackgroundImage
     * recycles its background.
     */
    Theme previousTheme = null;

    /**
     * Creates a new ThemeStyler.
     */
    public ThemeStyler(Context c) {
        // Keeps the given context for getIntSetting, which passes it to the view factory.
        context = c;
        Resources res = context.getResources();
        // The four opacity values come from integer resources and replace the static defaults for
        // the whole class.
        alphaNone = res.getInteger(AppResources.IntegerIds.alpha_none);
        alphaLight = res.getInteger(AppResources.IntegerIds.alpha_light);
        alphaMedium = res.getInteger(AppResources.IntegerIds.alpha_medium);
        overlayAlpha = res.getInteger(AppResources.IntegerIds.alpha_dark);

        // Hands the sounds map to the state listener; the entries that call leaves in the map are
        // the ones loadSounds later loads.
        TarotAppController.defaultStateListener.restoreState(c, sounds);

        // API 14 and later ask ViewConfiguration; API 11 to 13 are assumed to have no menu key;
        // older versions keep the default of true.
        if (Build.VERSION.SDK_INT >= 14) {
            ViewConfiguration config = ViewConfiguration.get(c);
            if (!config.hasPermanentMenuKey())
                hasPermanentMenuKey = false;
        } else if (Build.VERSION.SDK_INT >= 11)
            hasPermanentMenuKey = false;
    }

    /**
     * Surrounds non-empty text with spaces: at 320 dpi or more it adds one leading and four
     * trailing spaces, otherwise one leading and two trailing. For example, "Go" at 480 dpi
     * becomes " Go    ". The padded text is written back, so a second call pads it again.
     */
    private void addTextPadding(TextView view) {
        CharSequence text = view.getText();

        if (!ViewUtils.isEmpty(text)) {
            String newText;

            if (screenDensity >= 320)
                newText = " " + text + "    ";
            else if (screenDensity == 240)
                newText = " " + text + "  ";
            else
                newText = " " + text + "  ";

            view.setText(newText);
        }
    }

    // Returns an integer setting from the current theme
    public int getIntSetting(String key, int defaultValue) {
        // Delegates to the view factory with the current theme and the stored context;
        // defaultValue comes back when the factory has no value for the key.
        return viewFactory
                .getSettingValue(context, theme, key, defaultValue);
    }

    /**
     * Applies the primary gradient to the background of a view, specifying the
     * corners radius and transparency of the background.
     */
    public Drawable applyAlpha(View view, int alpha, int radius,
                                            boolean changeText) {
        // Builds a top-to-bottom gradient from the theme's titleAlphaColor, applies the corner
        // radius and an alpha from 0 to 255, and installs it as the background. The drawable is
        // returned so the caller can change it later.
        GradientDrawable overlay = LabelView.createGradient(
                theme.titleAlphaColor, GradientDrawable.Orientation.TOP_BOTTOM);
        overlay.setCornerRadius(radius);
        overlay.setAlpha(alpha);
        view.setBackgroundDrawable(overlay);

        return overlay;
    }

    // Returns the loaded Theme being used.
    public Theme getTheme() {
        return theme;
    }

    /**
     * Searches the full theme list and returns the first theme whose themeId matches, or null when
     * none does. Calling it may build the list on the caller's thread if the background load has
     * not finished.
     */
    public Theme getTheme(Context context, long id) {
        Theme selectedTheme = null;
        // The local list shadows the field on purpose; it receives the cached list from
        // loadThemes.
        List<Theme> themes = loadThemes(context);

        for (Theme theme : themes) {
            if (theme.themeId == id) {
                selectedTheme = theme;
                break;
            }
        }

        return selectedTheme;
    }

    // Returns the ThemeOption for a setting.
    public ThemeOption getOption(String key) {
        if (viewFactory != null)
            return viewFactory.getSection(key);

        return null;
    }

    public CardLayout createSettingView(Context context, Setting setting,
                                        boolean border) {
        if (viewFactory != null)
            return viewFactory.createItemView(context, setting, border);

        return null;
    }

    /**
     * Builds the list once per cache lifetime. Pro users get the database order unchanged. For
     * others, each theme that is not both dirty and locked moves to the front in database order,
     * and the dirty locked themes follow. For example, the database order [A dirty+locked, B, C
     * dirty+locked, D] becomes [B, D, A, C].
     */
    public synchronized List<Theme> loadThemes(Context context) {
        if (themes == null) {
            if (CardPrefs.isPro(context)) {
                themes = TarotRegistry.database.getThemes();
            } else {
                themes = new ArrayList<Theme>();
                List<Theme> sourceThemes = TarotRegistry.database.getThemes();

                Iterator<Theme> ti = sourceThemes.iterator();
                Theme theme;
                while (ti.hasNext()) {
                    theme = ti.next();

                    // Skipped themes stay in sourceThemes so they can be appended after all the
                    // others.
                    if (theme.dirty && !theme.isUnlocked())
                        continue;
                    else {
                        themes.add(theme);
                        // Removing through the iterator means the list returned by getThemes must
                        // support removal; afterwards only the skipped themes remain in it.
                        ti.remove();
                    }
                }

                if (!sourceThemes.isEmpty()) {
                    // Append the themes that were skipped above
                    for (Theme pt : sourceThemes) {
                        themes.add(pt);
                    }
                }
            }

            // Every theme in the new list gets loadTheme, including the current one that
            // applyTheme may already have loaded.
            for (Theme theme : themes) {
                theme.loadTheme(context);
            }
        }

        return themes;
    }

    /**
     * Stops the stream whose id playSound last stored for this effect; the effect key must be
     * present in sounds.
     */
    public void stopEffect(byte which) {
        if (soundPool != null) {
            ToastState st = sounds.get(which);
            soundPool.stop(st.index);
        }
    }

    public void applyTheme(final Activity activity) {

        // The application context is used for the background thread below, so that thread holds no
        // reference to the activity.
        final Context context = activity.getApplicationContext();

        // Routes the hardware volume keys to STREAM_SYSTEM, the stream that SoundPool and
        // playSound use.
        activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);

        // Must come before prepareTheme, which scales text sizes from the screenSize and
        // screenDensity cached here.
        updateScreenMetrics(activity);

        // Current theme
        if (theme == null) {
            setTheme(TarotPreferences.getTheme(activity));

            // Loading comes before prepareTheme so the scaling works on the loaded sizes.
            theme.loadTheme(activity);
            prepareTheme(activity, theme);

            if (TarotPreferences.isPlayAudio(activity))
                loadSounds(activity);

            TarotAppController.defaultStateListener.onCardBound(activity, theme);

            // Fills the theme list off the UI thread at minimum priority; because loadThemes is
            // synchronized, a getTheme call made meanwhile waits for it instead of loading twice.
            Thread tl = new Thread() {
                @Override
                public void run() {
                    loadThemes(context);
                }
            };
            tl.setPriority(Thread.MIN_PRIORITY);
            tl.start();
        }

        // Runs on every call, so each activity gets the window style even when the theme was
        // already loaded.
        applyActivityTheme(activity);
    }

    // Switches themes
    public void applyTheme(Activity activity, Theme newTheme) {
        // A theme with the same id is ignored. The current theme must already be set, since its id
        // is read here.
        if (newTheme.themeId != theme.themeId) {
            // Saved so the next setBackgroundImage call can recycle the old theme's background
            // after the new one is installed.
            previousTheme = theme;
            TarotPreferences.setTheme(activity, newTheme);
            setTheme(newTheme);
            // Scales the new theme's text sizes; prepareTheme's loading flag ensures a Theme
            // object is scaled only once even if it is selected again.
            prepareTheme(activity, theme);
            // Drops cached card bitmaps so later drawing does not reuse images made under the old
            // theme.
            TarotRegistry.cardManager.clearBitmapCache();
        }
    }

    /**
     * Sizes the dialog to a fraction of the display width, multiplying before dividing to keep
     * integer precision. For a 1080 px wide phone the width is (1080 × 9) / 10 = 972 px and the
     * height wraps its content.
     */
    public void setupDialog(Dialog dialog, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        // The height follows the content except on tablets.
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        // On large screens the width uses 6 tenths (extra large) or 7 tenths, and the height is
        // fixed at 7 tenths of the display height.
        if (TarotAppController.settingsManager.isLarge()) {
            if (TarotAppController.settingsManager.isExtraLarge())
                width = (width * 6) / 10;
            else
                width = (width * 7) / 10;

            height = (size.y * 7) / 10;
        } else {
            if (TarotAppController.settingsManager.isExtraLarge())
                width = (width * 8) / 10;
            else
                width = (width * 9) / 10;
        }

        dialog.getWindow().setLayout(width, height);
    }

    /**
     * Picks a width in tenths from orientation and size class, judging orientation from the
     * display size rather than the cached landscape flag. For example, an extra-large portrait
     * display 1600 px wide, with primary set, gives 8 − 2 = 6 tenths, so (6 × 1600) / 10 = 960 px.
     */
    public void setupDialog(Dialog dialog, Context context, boolean primary) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        int tenths;

        if (size.x > size.y) {
            if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
                tenths = 6;
            else
                tenths = 7;
        } else {
            if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
                tenths = 8;
            else
                tenths = 9;
        }

        // Primary dialogs on extra-large screens are made two tenths narrower.
        if (primary && screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
            tenths -= 2;

        width = (tenths * width) / 10;

        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Plays a sound effect in the current theme
    public void playSound(Context context, byte which) {
        // Without a loaded pool the request is only logged and nothing plays.
        if (soundPool != null) {
            AudioManager mgr = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr
                    .getStreamVolume(AudioManager.STREAM_SYSTEM);
            float streamVolumeMax = mgr
                    .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // Both operands are floats, so the ratio is not truncated: a volume of 5 out of 15
            // gives about 0.333.
            float streamVolume = streamVolumeCurrent / streamVolumeMax;

            // The effect key must exist in sounds, because the entry is dereferenced without a
            // check.
            ToastState st = sounds.get(which);

            // active is set only by the load-complete listener in loadSounds, so effects still
            // loading are silently skipped.
            if (st.active) {
                // The per-effect scale reduces the system ratio; for example, 0.333 × 0.5 gives
                // about 0.167 on both channels.
                streamVolume = streamVolume * st.scale;
                // Stores the returned stream id so stopEffect can stop this playback; it plays at
                // priority 1, with no loop and at normal rate.
                st.index = soundPool.play(st.count, streamVolume, streamVolume,
                        1, 0, 1f);
            }
        } else
            ViewUtils.logWarning(this, "playSnd", "sound unloaded: " + which);
    }

    // Draws the selected card border.
    public void drawBorder(Context context, Canvas canvas, int drawWidth,
                           float corner) {
        // Draws a rounded stroke in the theme's selection color, or in a fixed fallback color when
        // that value is 0.
        Paint borderPaint = new Paint();

        if (theme.cardSelectionColor != 0)
            borderPaint.setColor(theme.cardSelectionColor);
        else
            borderPaint.setColor(0xFFFFFF00);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(drawWidth);

        // Starts from the canvas clip bounds and moves each edge 1 dp inward. For example, a clip
        // of 0,0,200,300 at a density of 2 becomes 2,2,198,298.
        RectF rect = new RectF(canvas.getClipBounds());

        int inset = ViewUtils.dpToPx(context.getResources(), 1);
        rect.left = rect.left + inset;
        rect.top = rect.top + inset;
        rect.bottom = rect.bottom - inset;
        rect.right = rect.right - inset;

        canvas.drawRoundRect(rect, corner, corner, borderPaint);
    }

    // Styles a home divider.
    public void applyDivider(Context context, ImageView view) {
        // With home icons turned off the divider is removed from layout with GONE; otherwise the
        // image follows the theme's dark or light variant.
        if (TarotAppController.showHomeIcons) {
            if (theme.homeDivider != null) {
                int id = BitmapUtils.getDrawableIdForTheme(context.getResources(), theme.homeDivider, theme.darkTheme);
                view.setImageResource(id);
            }

            // The vertical margins are changed only when debugLogging is set, and the cast
            // requires the view to sit in a LinearLayout.
            if (TarotAppController.debugLogging) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                layout.bottomMargin = layout.topMargin = verticalMargin;
            }
        } else
            view.setVisibility(View.GONE);
    }

    // Scales the theme's text sizes for the screen size.
    public synchronized void prepareTheme(Context context, Theme theme) {
        // Multiplies the theme's text sizes in place, and the loading flag ensures this happens
        // only once per Theme object. Without that flag, each call would scale the sizes again.
        if (!theme.loading) {
            theme.loading = true;

            // Extra-large screens scale nearly every size by 1.5 to 1.9; only an exact XLARGE
            // match takes this branch.
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                theme.medLabel *= 1.5;
                theme.medLabelLandscape *= 1.5;
                theme.sizeHeader1 *= 1.7;
                theme.sizeHeader2 *= 1.7;
                theme.sizeHeader3 *= 1.7;
                theme.sizeList1 *= 1.6;
                theme.sizeList2 *= 1.6;
                theme.sizeHomeText *= 1.9;
                theme.sizeHomeTextSmall *= 1.9;
                theme.sizeHomeTextLandscape *= 1.9;
                theme.sizeHomeTextSmallLandscape *= 1.9;
                theme.sizeNormal *= 1.6;
                theme.sizeButton *= 1.6;
                theme.sizeSchemaButton *= 1.8;
                theme.sizeButtonLarge *= 1.6;
                theme.sizeSchema *= 1.6;
                theme.sizeSchemaSmall *= 1.6;
                theme.sizeSmall *= 1.6;
                theme.sizeSmallAction *= 1.6;
                theme.sizeKeywords *= 1.8;
                theme.sizeHighlight *= 1.8;
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                theme.medLabel *= 1.3;
                theme.medLabelLandscape *= 1.3;
                theme.sizeHeader1 *= 1.6;
                theme.sizeHeader2 *= 1.6;
                theme.sizeHeader3 *= 1.6;
                theme.sizeList1 *= 1.5;
                theme.sizeList2 *= 1.5;
                theme.sizeHomeText *= 1.5;
                theme.sizeHomeTextSmall *= 1.5;
                theme.sizeHomeTextLandscape *= 1.5;
                theme.sizeHomeTextSmallLandscape *= 1.5;
                theme.sizeButton *= 1.5;
                theme.sizeSchemaButton *= 1.6;
                theme.sizeButtonLarge *= 1.5;
            } else {
                // The condition amounts to a density above 240, and those screens keep their
                // sizes. At 240 dpi or below, a medLabel of 20 becomes 16, sizeList1 shrinks to
                // 85%, and sizeButtonLarge becomes sizeButton plus 1.
                if (screenDensity == 320 || screenDensity > 240) {

                } else {
                    theme.medLabel *= 0.8;
                    theme.medLabelLandscape *= 0.8;
                    theme.sizeList1 *= 0.85;
                    theme.sizeButtonLarge = theme.sizeButton + 1;
                }
            }
        }
    }

    // Styles a box with contrast and padding.
    public void styleDialogLayout(View view) {
        // Uses contrast and padding both turned on.
        styleDialogLayout(view, true, true);
    }

    // Styles an overlay using container alpha color.
    public void styleBackground(View view, boolean standardContrast) {
        // With standard contrast the overlay is black at the shared overlayAlpha; otherwise it
        // uses the theme's titleAlphaColor at the theme's titleAlpha.
        GradientDrawable overlay = null;
        if (standardContrast) {
            overlay = LabelView.createGradient(Color.BLACK,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            overlay.setAlpha(ThemeStyler.overlayAlpha);
        } else {
            overlay = LabelView.createGradient(theme.titleAlphaColor,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            overlay.setAlpha(theme.titleAlpha);
        }

        view.setBackgroundDrawable(overlay);
    }

    // Styles a box using theme it's border
    public void styleDialogLayout(View view, boolean contrast, boolean padding) {
        // Padding and border width are chosen by size class and converted from dp. On a normal
        // phone with a light theme and contrast off, the view gets 10 dp padding and a 4 dp black
        // border on a white fill.
        int borderColor;
        int overlayColor;
        int width;
        int pad;

        Resources res = view.getResources();

        if (TarotAppController.settingsManager.isExtraLarge()) {
            pad = ViewUtils.dpToPx(res, 30);
            width = ViewUtils.dpToPx(view.getResources(), 4);
        } else if (TarotAppController.settingsManager.isLarge()) {
            pad = ViewUtils.dpToPx(res, 20);
            width = ViewUtils.dpToPx(view.getResources(), 4);
        } else {
            pad = ViewUtils.dpToPx(res, 10);

            // Only small screens vary the border: 1 dp when the theme is dark or contrast is asked
            // for, otherwise 4 dp.
            if (theme.darkTheme || contrast)
                width = ViewUtils.dpToPx(view.getResources(), 1);
            else
                width = ViewUtils.dpToPx(view.getResources(), 4);
        }

        if (padding)
            view.setPadding(pad, pad, pad, pad);

        // A dark theme or contrast gives a black fill with the theme border color; otherwise the
        // fill is white with a black border.
        if (theme.darkTheme || contrast) {
            overlayColor = Color.BLACK;
            borderColor = theme.borderColor;
        } else {
            overlayColor = Color.WHITE;
            borderColor = Color.BLACK;
        }

        view.setBackgroundDrawable(new RoundedBackground(overlayColor,
                borderColor, width));
        // Forces a redraw with the new background.
        view.invalidate();
    }

    // Styles a box using theme it's border
    public void styleRoundedBox(View view, boolean contrast, boolean padding,
                                boolean black) {
        // The starting values are always replaced by the size-class branch below and are in dp
        // before conversion.
        int borderWidth = 5;
        int pad = 8;
        RoundedBackground bg;
        Resources res = view.getResources();

        if (TarotAppController.settingsManager.isExtraLarge()) {
            pad = 20;
            borderWidth = 5;
        } else if (TarotAppController.settingsManager.isLarge()) {
            pad = 10;
            borderWidth = 5;
        } else {
            pad = 8;
            borderWidth = 2;
        }

        // The padding is converted to pixels only when it is applied; the border width is always
        // converted.
        if (padding) {
            pad = ViewUtils.dpToPx(res, pad);
            view.setPadding(pad, pad, pad, pad);
        }

        borderWidth = ViewUtils.dpToPx(res, borderWidth);

        // Only a light theme with contrast gets the black fill at alpha 220; a dark theme ignores
        // contrast and uses titleAlphaColor, at overlayAlpha when black is set or at the theme's
        // titleAlpha otherwise.
        if (!theme.darkTheme && contrast) {
            bg = new RoundedBackground(Color.BLACK, theme.borderColor,
                    borderWidth);
            bg.setFillAlpha(220);
        } else {
            bg = new RoundedBackground(theme.titleAlphaColor,
                    theme.borderColor, borderWidth);
            if (black)
                bg.setFillAlpha(ThemeStyler.overlayAlpha);
            else
                bg.setFillAlpha(theme.titleAlpha);
        }

        view.setBackgroundDrawable(bg);
        view.invalidate();
    }

    // Styles a button using the current theme.
    public void styleButton(Button button) {
        // On a dark theme the button defaults to its overlay colors.
        styleButton(button, theme.darkTheme);
    }

    // Styles an button using the current theme.
    public void styleButton(Button btn, boolean overlay) {
        // Text is forced to all upper or all lower case, so mixed case never survives.
        if (theme.capitalizeAll)
            btn.setText(btn.getText().toString().toUpperCase());
        else
            btn.setText(btn.getText().toString().toLowerCase());

        btn.setTextColor(overlay ? theme.buttonOverlayColor
                : theme.buttonColor);
        btn.setTypeface(theme.defaultTypeface);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeButton);

        if (theme.textSpace)
            addTextPadding(btn);

        int padding = ViewUtils.dpToPx(btn.getResources(), 10);
        btn.setPadding(padding, padding, padding, padding);

        StateListDrawable states = new StateListDrawable();

        // Overlay buttons get an opaque black fill; otherwise the fill is the theme's
        // titleAlphaColor.
        int btnBack = overlay ? 0xFF000000 : theme.titleAlphaColor;
        int btnColor = overlay ? theme.buttonLineOverlayColor
                : theme.buttonLineColor;

        // The pressed state uses fill alpha 150 and the default uses 100; both use a border width
        // of 4 passed without dp conversion.
        RoundedBackground shadowBack = new RoundedBackground(btnBack, btnColor,
                4);
        shadowBack.setFillAlpha(150);

        RoundedBackground defaultBack = new RoundedBackground(btnBack,
                btnColor, 4);
        defaultBack.setFillAlpha(100);

        // StateListDrawable picks the first state set that matches and an empty set matches every
        // state, so the pressed entry has to be added first.
        states.addState(new int[]{android.R.attr.state_pressed}, shadowBack);
        states.addState(new int[]{}, defaultBack);

        btn.setBackgroundDrawable(states);
    }

    // Styles a CheckBox using the current theme.
    public void applyStyle(CheckBox view) {
        // A CheckBox gets the paragraph style in its light variant.
        styleParagraph(view, false);
    }

    // Styles an EditText using the current theme.
    public void styleEditText(EditText view) {
        view.setTypeface(theme.normalTypeface);
        view.setTextColor(theme.textOverlayColor);
        // The one-argument setTextSize uses scaled-pixel units, unlike the DIP sizes used for
        // headers and buttons.
        view.setTextSize(theme.sizeNormal);

        // A hint color of 0 leaves the platform's default hint color.
        if (theme.hintColor != 0)
            view.setHintTextColor(theme.hintColor);
    }

    // Styles an ImageButton size for layout by the xml descriptions
    public void styleView(ImageButton button) {
        // Large and extra-large screens get a 65 dp square; normal and smaller screens at 240 dpi
        // or below get 50 dp; other screens keep their XML size. Only the layout params object is
        // changed.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int size = ViewUtils.dpToPx(button.getResources(), 65);
            ViewGroup.LayoutParams frame = button.getLayoutParams();
            frame.height = size;
            frame.width = size;
        } else {
            if (screenDensity <= 240) {
                int size = ViewUtils.dpToPx(button.getResources(), 50);
                ViewGroup.LayoutParams frame = button.getLayoutParams();
                frame.height = size;
                frame.width = size;
            }
        }
    }

    // Styles a horizontal divider using the current theme.
    public void styleDivider(ImageView view) {
        view.setBackgroundColor(theme.dividerColor);
        // Divider thickness is fixed at 1 dp.
        view.getLayoutParams().height = ViewUtils.dpToPx(view.getResources(), 1);
    }

    // Sets the background image.
    public void setBackgroundImage(ImageView view, int maxWidth, int maxHeight, byte backgroundType, int color, boolean changeText) {
        // A nonzero color paints a solid background whatever changeText is. Otherwise the theme's
        // bitmap for the given bounds and background type is used, with the theme's
        // backgroundColor as the fallback when no bitmap is returned.
        if (color != 0) {
            if (changeText) {
                view.setBackgroundColor(color);
            } else
                view.setBackgroundColor(color);
        } else {
            Bitmap bmp = theme.getBackgroundBitmap(view.getResources(), maxWidth, maxHeight, backgroundType);
            if (bmp != null) {
                view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bmp));
            } else
                view.setBackgroundColor(getBackgroundColor());
        }

        // The previous theme's background is recycled only after the new background is set, so the
        // view never shows a recycled bitmap; it happens once because the reference is cleared.
        if (previousTheme != null) {
            previousTheme.recycleBackground();
            previousTheme = null;
        }
    }

    // Styles a horizontal divider using the current theme.
    public void styleDivider(ImageView view, boolean contrast) {
        // Contrast dividers use the theme border color instead of the divider color.
        if (contrast)
            view.setBackgroundColor(theme.borderColor);
        else
            view.setBackgroundColor(theme.dividerColor);
        view.getLayoutParams().height = ViewUtils.dpToPx(view.getResources(), 1);
    }

    // Tints a divider image with the theme's border color.
    public void tintDivider(ImageView view) {
        view.setColorFilter(theme.borderColor);
    }

    // Styles the selector for a list view.
    public void styleList(ListView listView) {
        // A selectorColor of 0 gives a transparent selector, and -9999999 leaves the list's
        // current selector in place. Any other color becomes a pressed-only selector at alpha 180,
        // so rows that are not pressed draw no highlight.
        if (theme.selectorColor == 0) {
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        } else {
            if (theme.selectorColor != -9999999) {
                StateListDrawable states = new StateListDrawable();
                ColorDrawable shadowBack = new ColorDrawable(
                        theme.selectorColor);
                shadowBack.setAlpha(180);
                states.setAlpha(180);

                states.addState(new int[]{android.R.attr.state_pressed},
                        shadowBack);
                listView.setSelector(states);
            }
        }
    }

    public void applyBackground(ListView listView, int color) {
        // Builds the same pressed-only, alpha 180 selector as styleList, but from the given color
        // instead of the theme's.
        StateListDrawable states = new StateListDrawable();
        ColorDrawable shadowBack = new ColorDrawable(color);
        shadowBack.setAlpha(180);
        states.setAlpha(180);

        states.addState(new int[]{android.R.attr.state_pressed},
                shadowBack);
        listView.setSelector(states);
    }

    // Styles first level header text.
    public void styleHeader1(TextView view) {
        // A first-level header is a title without the contrast colors.
        styleTitle(view, false);
    }

    // Styles theme home text.
    public void styleHomeText(TextView view, boolean small) {

        // Text is only upper-cased here; unlike buttons, it is never lower-cased.
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(theme.homeColor);

        sizeHomeText(view, small);
    }

    // Styles second level header text.
    public void styleHeader2(TextView view, boolean contrast, boolean noSpace) {
        // noSpace skips only the upper-casing; the textSpace padding is still applied.
        if (!noSpace && theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);

        view.setTextColor(contrast ? theme.h2OverlayColor : theme.h2Color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader2);

        // The text is wrapped with one space on each side, so "Cups" becomes " Cups ".
        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + " ");
        }
    }

    /**
     * A null theme is accepted and only logged; style methods called after that will fail on the
     * null theme.
     */
    public void setTheme(Theme theme) {
        this.theme = theme;

        if (this.theme == null)
            ViewUtils.logWarning(this, "setTheme", "no theme");
    }

    // Styles a BackgroundView for theme
    public void styleBackground(BackgroundView view) {
        // Uses the theme's list overlay alpha, not its title alpha.
        view.setGradientColor(theme.titleAlphaColor, theme.listOverlayAlpha);
    }

    // Styles a LabelView for theme
    public void styleLabel(LabelView view) {
        if (theme.capitalizeAll || theme.capitalizeTitles)
            view.setText(view.getText().toString().toUpperCase());

        // Padding is 10 dp on large and extra-large screens and 5 dp otherwise.
        int p = ViewUtils.dpToPx(view.getResources(), isLarge() ? 10 : 5);
        view.setPadding(p, p, p, p);
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(theme.h2OverlayColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader2);
    }

    // Styles a Theme PageIndicator
    public void styleIndicator(LinePageIndicator indicator) {
        if (theme.indicatorColor != -9999999)
            indicator.setSelectedColor(theme.indicatorSelectedColor);

        if (theme.indicatorSelectedColor != -9999999)
            indicator.setUnselectedColor(theme.indicatorColor);
    }

    // Returns the Setting with a given key.
    public Setting getSetting(String key) {
        // Returns null when no theme is set, when the factory is missing or has no option for the
        // key, or when the option resolves to nothing.
        Setting item = null;

        if (theme != null) {
            ThemeOption option = getOption(key);
            if (option != null)
                item = option.resolveValue(theme);
        }

        return item;
    }

    // Resets the themes list
    public void resetThemes() {
        // Locks the same monitor as loadThemes, so the next loadThemes call rebuilds the list and
        // calls loadTheme on each theme again.
        synchronized (this) {
            themes = null;
        }
    }

    /**
     * Refreshes the cached metrics only when the display height changes, as it does on rotation. A
     * width change alone, with the same height, is not picked up.
     */
    public void updateScreenMetrics(Activity activity) {
        boolean actionBarOn = false;
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (screenHeight != metrics.heightPixels) {
            Resources res = activity.getResources();
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;

            Configuration config = res.getConfiguration();
            boolean isLandscape = false;

            if (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                isLandscape = true;

            // When the orientation flips after the first layout, the theme's background bitmap is
            // cleared so it is not reused for the new shape.
            if (isLandscape != landscape) {
                landscape = isLandscape;

                if (!firstLayout && theme.backgroundBitmap != null)
                    theme.backgroundBitmap = null;
            }

            // densityDpi gives values such as 240 or 320, and masking screenLayout leaves only the
            // size class used by isLarge and isExtraLarge.
            screenDensity = res.getDisplayMetrics().densityDpi;
            screenSize = config.screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            // getActionBar exists only from API 11, so older versions count as having no action
            // bar.
            if (Build.VERSION.SDK_INT >= 11) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null && actionBar.isShowing())
                    actionBarOn = true;
            }

            // Margins in dp by display mode, registry flag and density. For example, with
            // defaultCardDisplay 2, the registry enabled and 320 dpi, both margins are 30 dp.
            if (TarotAppController.defaultCardDisplay == 2) {
                if (TarotRegistry.enabled) {
                    if (screenDensity <= 240) {
                        verticalMargin = ViewUtils.dpToPx(res, 20);
                        horizontalMargin = ViewUtils.dpToPx(res, 20);
                    } else {
                        verticalMargin = ViewUtils.dpToPx(res, 30);
                        horizontalMargin = ViewUtils.dpToPx(res, 30);
                    }
                } else {
                    verticalMargin = ViewUtils.dpToPx(res, 15);
                    horizontalMargin = ViewUtils.dpToPx(res, 20);
                }
            } else {
                if (actionBarOn) {
                    verticalMargin = ViewUtils.dpToPx(res, 20);
                    horizontalMargin = ViewUtils.dpToPx(res, 25);
                } else if (screenDensity <= 240) {
                    verticalMargin = ViewUtils.dpToPx(res, 20);
                    horizontalMargin = ViewUtils.dpToPx(res, 25);
                } else {
                    verticalMargin = ViewUtils.dpToPx(res, 30);
                    horizontalMargin = ViewUtils.dpToPx(res, 30);
                }
            }
        }

        // Cleared on every call, including calls where the height did not change.
        firstLayout = false;
    }

    // Loads all sounds
    public void loadSounds(Context context) {
        // Any earlier pool is released, and every entry is reset before the new pool is created.
        if (soundPool != null)
            soundPool.release();

        for (int i = 0; i < sounds.size(); i++)
            sounds.get(sounds.keyAt(i)).reset();

        // The pool plays at most 5 streams at once on STREAM_SYSTEM.
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);

        // The listener is set before any load call, so no completion can be missed. It marks as
        // active the entry whose stored sample id matches the finished sample.
        soundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool src, int sampleId,
                                               int status) {
                        for (int i = 0; i < sounds.size(); i++) {
                            ToastState st = sounds.get(sounds.keyAt(i));
                            if (st.count == sampleId) {
                                st.active = true;
                                break;
                            }
                        }
                    }
                });

        int itemId;
        ToastState st;
        int resourceId;

        Resources res = context.getResources();
        for (int i = 0; i < sounds.size(); i++) {
            itemId = sounds.keyAt(i);
            st = sounds.get(itemId);

            // Resolves each sound by name as a raw resource in the registry's package, using the
            // entry's label.
            resourceId = res.getIdentifier(TarotRegistry.packageName + ":raw/"
                    + st.label, null, null);

            // The returned sample id is kept in count; the listener above and playSound both use
            // it.
            st.count = soundPool
                    .load(context, resourceId, 1);
        }
    }

    // Applies a translucent title gradient to a view's background
    public void styleListView(View view) {
        // Same gradient as applyAlpha, but at the shared medium alpha and with no corner radius.
        GradientDrawable overlay = LabelView.createGradient(
                theme.titleAlphaColor, GradientDrawable.Orientation.TOP_BOTTOM);
        overlay.setAlpha(ThemeStyler.alphaMedium);
        view.setBackgroundDrawable(overlay);
    }

    // Styles an overlay using container alpha color.
    public void styleOverlayDefault(View view, boolean standardContrast) {
        // Builds the same black or theme-tinted overlay as styleBackground(View, boolean).
        GradientDrawable overlay = null;
        if (standardContrast) {
            overlay = LabelView.createGradient(Color.BLACK,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            overlay.setAlpha(ThemeStyler.overlayAlpha);
        } else {
            overlay = LabelView.createGradient(theme.titleAlphaColor,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            overlay.setAlpha(theme.titleAlpha);
        }

        view.setBackgroundDrawable(overlay);
    }

    // Styles a button using the current theme in a secondary status.
    public void styleSecondaryButton(Button button) {
        // Unlike styleButton, this defaults to the non-overlay colors whatever the theme's
        // darkness.
        styleSecondaryButton(button, false);
    }

    // Styles an button using the current theme.
    public void styleSecondaryButton(Button btn, boolean overlay) {
        if (theme.capitalizeAll)
            btn.setText(btn.getText().toString().toUpperCase());
        else
            btn.setText(btn.getText().toString().toLowerCase());

        btn.setTextColor(overlay ? theme.buttonOverlayColor
                : theme.buttonColor);
        // Prefers the theme's normal typeface and falls back to the default typeface when it is
        // null.
        if (theme.normalTypeface == null)
            btn.setTypeface(theme.defaultTypeface);
        else
            btn.setTypeface(theme.normalTypeface);

        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeButton);

        if (theme.textSpace)
            addTextPadding(btn);

        int padding = ViewUtils.dpToPx(btn.getResources(), 10);
        btn.setPadding(padding, padding, padding, padding);

        StateListDrawable states = new StateListDrawable();

        int btnBackground = overlay ? 0xFF000000 : theme.titleAlphaColor;
        int btnColor = overlay ? theme.buttonLineOverlayColor
                : theme.buttonLineColor;

        // Same pressed and default alphas as styleButton, but with a border width of 3.
        RoundedBackground shadowBack = new RoundedBackground(btnBackground,
                btnColor, 3);
        shadowBack.setFillAlpha(150);

        RoundedBackground defaultBack = new RoundedBackground(btnBackground,
                btnColor, 3);
        defaultBack.setFillAlpha(100);

        states.addState(new int[]{android.R.attr.state_pressed}, shadowBack);
        states.addState(new int[]{}, defaultBack);

        btn.setBackgroundDrawable(states);
    }

    // Styles an EditText using the current theme.
    public void styleEditTextPlain(EditText view) {
        // The light-theme overrides must follow styleEditText, or its colors would replace them.
        styleEditText(view);

        if (!theme.darkTheme) {
            view.setHintTextColor(Color.DKGRAY);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.LTGRAY);
        }
    }

    // Styles an ImageButton size for layout by the xml descriptions
    public void styleIcon(ImageButton button) {
        // The cast requires the button to sit in a RelativeLayout. The sizes are 45 dp, 40 dp and
        // 25 dp squares by size class, with 2 dp, 2 dp and 1 dp margins.
        Resources res = button.getResources();
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) button.getLayoutParams();

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            layout.width = layout.height = ViewUtils.dpToPx(res, 45);
            layout.rightMargin = layout.leftMargin =
                    layout.topMargin = layout.bottomMargin = ViewUtils.dpToPx(res, 2);
        } else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            layout.width = layout.height = ViewUtils.dpToPx(res, 40);
            layout.rightMargin = layout.leftMargin =
                    layout.topMargin = layout.bottomMargin = ViewUtils.dpToPx(res, 2);
        } else {
            layout.width = layout.height = ViewUtils.dpToPx(res, 25);
            layout.rightMargin = layout.leftMargin =
                    layout.topMargin = layout.bottomMargin = ViewUtils.dpToPx(res, 1);
        }
    }

    // Styles a vertical divider using the current theme.
    public void styleDividerVertical(ImageView view) {
        view.setBackgroundColor(theme.dividerColor);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // One dp wide and as tall as its parent.
        params.width = ViewUtils.dpToPx(view.getResources(), 1);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    // Styles second level header text.
    public void styleTabText(TextView view) {
        // Tab text uses the non-contrast second-level header style.
        styleAccentText(view, false);
    }

    // Styles first level header text.
    public void styleTitle(TextView view, boolean contrast) {
        // Titles are upper-cased when either capitalization flag is set, then colored h1 or h1
        // overlay and wrapped in spaces when textSpace is on.
        if (theme.capitalizeTitles || theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);

        view.setTextColor(contrast ? theme.h1OverlayColor : theme.h1Color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader1);

        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + " ");
        }
    }

    // Applies body style.
    public void styleBody(TextView view, boolean contrast, boolean noSpace) {
        // Body text uses the second-level header size but the plain text colors.
        if (!noSpace && theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);

        view.setTextColor(contrast ? theme.textOverlayColor : theme.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader2);

        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + " ");
        }
    }

    // Hides the background view.
    public void removeTheme(BackgroundView view) {
        // Alpha 0 hides the view but keeps its space in the layout.
        view.setAlpha(0);
    }

    // Returns a list of all loaded settings.
    public synchronized List<Setting> getSettings() {
        // Collects the current theme's setting for each factory name in the factory's order,
        // skipping names with no setting; it returns an empty list when there is no factory. A
        // non-null factory needs a theme to be set.
        List<Setting> settings = new ArrayList<Setting>();

        if (viewFactory != null) {
            List<String> names = viewFactory.getNames();
            if (names != null) {
                Setting setting;
                for (String name : names) {
                    setting = theme.getSetting(name);
                    if (setting != null)
                        settings.add(setting);
                }
            }
        }

        return settings;
    }

    /**
     * Activity.setTheme must run before the activity's views are inflated to take effect;
     * applyTheme calls this method at the end of each call.
     */
    public void applyActivityTheme(Activity activity) {
        // Background type 3 shows the wallpaper
        if (theme.backgroundType == 3)
            activity.setTheme(android.R.style.Theme_Wallpaper);

        // A light theme switches the activity to the light action-bar style.
        if (!theme.darkTheme)
            activity.setTheme(AppResources.StyleIds.CustomActionBarThemeLight);
    }

    // Pads a view according to it's screen size.
    public void padView(View view) {
        // Extra-large screens get 20 dp on every side; large screens get 5 dp and other screens 2
        // dp, on the left and right only, with top and bottom set to 0.
        if (isExtraLarge()) {
            int pad = ViewUtils.dpToPx(view.getResources(), 20);
            view.setPadding(pad, pad, pad, pad);
        } else if (isLarge()) {
            int pad = ViewUtils.dpToPx(view.getResources(), 5);
            view.setPadding(pad, 0, pad, 0);
        } else {
            int pad = ViewUtils.dpToPx(view.getResources(), 2);
            view.setPadding(pad, 0, pad, 0);
        }
    }

    // Styles a button using the current theme.
    public void applyStyle(Button view) {
        // These buttons always use the overlay line color on an opaque black fill, with a border
        // width of 5 and the schema button text size.
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());
        else
            view.setText(view.getText().toString().toLowerCase());

        view.setTextColor(theme.h2OverlayColor);
        if (theme.normalTypeface == null)
            view.setTypeface(theme.defaultTypeface);
        else
            view.setTypeface(theme.normalTypeface);

        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeSchemaButton);

        if (theme.textSpace)
            addTextPadding(view);

        int padding = ViewUtils.dpToPx(view.getResources(), 8);
        view.setPadding(padding, padding, padding, padding);

        StateListDrawable states = new StateListDrawable();

        int btnColorUnlockedOverlay = theme.buttonLineOverlayColor;

        RoundedBackground shadowBack = new RoundedBackground(0xFF000000,
                btnColorUnlockedOverlay, 5);
        shadowBack.setFillAlpha(150);

        RoundedBackground defaultBack = new RoundedBackground(0xFF000000,
                btnColorUnlockedOverlay, 5);
        defaultBack.setFillAlpha(100);

        states.addState(new int[]{android.R.attr.state_pressed}, shadowBack);
        states.addState(new int[]{}, defaultBack);

        view.setBackgroundDrawable(states);
    }

    // Styles a horizontal divider using the current theme.
    public void styleCheckedDivider(ImageView view) {
        view.setBackgroundColor(theme.dividerColor);
        // Checked dividers are 4 dp thick instead of 1 dp.
        view.getLayoutParams().height = ViewUtils
                .dpToPx(view.getResources(), 4);
    }

    // Sets the third level header text size.
    public void applyHeader3Size(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader3);
    }

    // Applies second level style to text.
    public void styleAccentText(TextView view, boolean contrast) {
        // Accent text follows the second-level header rules, including capitalization.
        styleHeader2(view, contrast, false);
    }

    // Styles a box using theme it's border
    public void styleButtonBar(View view) {
        Resources res = view.getResources();
        int width;
        width = 3;

        // A fixed opaque black fill at alpha 100 with a border width of 3, taken without dp
        // conversion.
        RoundedBackground bg = new RoundedBackground(0xFF000000,
                theme.buttonLineOverlayColor, width);
        bg.setFillAlpha(100);

        view.setBackgroundDrawable(bg);
    }

    /**
     * Only large and extra-large screens are resized, to 250 dp and 300 dp widths; the cast
     * requires a LinearLayout parent.
     */
    public void sizeLogo(ImageView view) {
        if (isExtraLarge()) {
            Resources res = view.getResources();
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view.getLayoutParams();
            layout.bottomMargin = layout.topMargin = ViewUtils.dpToPx(res, 40);
            layout.width = ViewUtils.dpToPx(res, 300);
        } else if (isLarge()) {
            Resources res = view.getResources();
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view.getLayoutParams();
            layout.bottomMargin = layout.topMargin = ViewUtils.dpToPx(res, 30);
            layout.width = ViewUtils.dpToPx(res, 250);
        }
    }

    // Styles normal white text using the current theme.
    public void styleWhiteText(TextView view) {
        // Uses the fixed sans-serif font and white color rather than the theme's fonts.
        view.setTypeface(Typeface.SANS_SERIF);
        view.setTextColor(Color.WHITE);
        view.setTextSize(theme.sizeNormal);
    }

    // Styles body text.
    public void styleBodyText(TextView view, boolean contrast) {
        styleBody(view, contrast, false);
    }

    /**
     * Screen size classes rise from small to extra large, so this is also true for extra-large
     * screens.
     */
    public boolean isLarge() {
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Sizes an icon for the screen size.
    public void sizeIcon(ImageView view) {
        // Large and extra-large screens share 60 dp; all others get 30 dp.
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        Resources res = view.getResources();

        int size;
        if (TarotAppController.settingsManager.isExtraLarge())
            size = ViewUtils.dpToPx(res, 60);
        else if (TarotAppController.settingsManager.isLarge())
            size = ViewUtils.dpToPx(res, 60);
        else
            size = ViewUtils.dpToPx(res, 30);

        layout.height = layout.width = size;
    }

    // Styles a grey text using the current theme.
    public void styleGreyCaption(TextView view) {
        view.setTypeface(Typeface.SANS_SERIF);
        view.setTextColor(Color.LTGRAY);
        view.setTextSize(theme.sizeSmallAction);
    }

    // Styles a theme HomeText.
    public void sizeHomeText(TextView view, boolean small) {
        // Landscape picks the landscape pair, and small picks the smaller size of the pair; for
        // example, landscape with small set gives sizeHomeTextSmallLandscape.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                landscape ? small ? theme.sizeHomeTextSmallLandscape
                        : theme.sizeHomeTextLandscape : small ? theme.sizeHomeTextSmall
                        : theme.sizeHomeText);
    }

    public boolean isExtraLarge() {
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Only the normal size class matches; small, large and extra large do not.
     */
    public boolean isMediumScreen() {
        return screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    // Sets and sizes the lock icon for the current theme.
    public void setLockIcon(ImageView view) {
        // Dark themes get btn_locked and light themes btn_locked_dark; the square is 40 dp, 30 dp
        // or 25 dp by size class.
        if (theme.darkTheme)
            view.setImageResource(AppResources.drawable.btn_locked);
        else
            view.setImageResource(AppResources.drawable.btn_locked_dark);

        ViewGroup.LayoutParams layout = view.getLayoutParams();

        if (isExtraLarge())
            layout.width = layout.height = ViewUtils.dpToPx(view.getResources(), 40);
        else if (isLarge())
            layout.width = layout.height = ViewUtils.dpToPx(view.getResources(), 30);
        else
            layout.width = layout.height = ViewUtils.dpToPx(view.getResources(), 25);
    }

    // Styles keywords using the current theme.
    public void styleKeywords(TextView view) {
        view.setTypeface(theme.normalTypeface);
        view.setTextColor(theme.keywordsColor);
        view.setTextSize(theme.sizeKeywords);
    }

    // Styles a SectionView.
    public void styleSectionTitle(TextView view, boolean selected) {
        // A selected section uses the card selection color as its gradient and other sections use
        // titleAlphaColor; both use the theme's sectionAlpha.
        if (theme.capitalizeAll || theme.capitalizeTitles)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);

        GradientDrawable overlay;
        if (selected)
            overlay = LabelView.createGradient(theme.cardSelectionColor,
                    GradientDrawable.Orientation.TOP_BOTTOM);
        else
            overlay = LabelView.createGradient(theme.titleAlphaColor,
                    GradientDrawable.Orientation.TOP_BOTTOM);

        overlay.setAlpha(theme.sectionAlpha);
        view.setBackgroundDrawable(overlay);

        view.setTextColor(theme.packageHeaderColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader2);

        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + " ");
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    // Styles keywords using the current theme.
    public void styleCenteredKeywords(TextView view) {
        view.setTypeface(theme.normalTypeface);
        view.setTextColor(theme.keywordsColor);
        view.setTextSize(theme.sizeShareKeywords);
        // Centers the text both ways and uses the share keyword size instead of sizeKeywords.
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void styleInfoText(TextView view, boolean contrast) {
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(contrast ? theme.textOverlayColor : theme.textColor);
        // Info text takes the third-level header size.
        applyHeader3Size(view);

        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + " ");
        }
    }

    public boolean isNotWallpaper() {
        // With no theme loaded the background counts as not wallpaper; background type 3 is the
        // wallpaper case that applyActivityTheme handles.
        return theme == null ? true
                : theme.backgroundType != 3;
    }

    // Styles a list using the current theme.
    public void styleMenuText(TextView view) {
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(theme.listColor);

        // On extra-large screens the left padding becomes 20 dp and the other sides keep their
        // current padding.
        if (isExtraLarge())
            view.setPadding(ViewUtils.dpToPx(view.getResources(), 20), view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom());

        // Falls back to sizeList1 when sizeList2 equals -9999999.
        if (theme.sizeList2 != -9999999)
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeList2);
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeList1);
    }

    // Styles a long form paragraph using the current theme.
    public void styleParagraph(TextView view, boolean dark) {
        view.setTypeface(theme.normalTypeface);
        setContrastColor(view, dark);
        view.setTextSize(theme.sizeNormal);

        // Line spacing is changed only when the theme's value is above zero; otherwise the view
        // keeps its own spacing.
        if (theme.lineSpaceMultiplier > 0.0f)
            view.setLineSpacing(theme.lineSpaceMultiplier, 1.0f);
    }

    public boolean isDarkTheme() {
        // Requires a theme to be set.
        return theme.darkTheme;
    }

    // Returns the background color for the current Theme.
    public int getBackgroundColor() {
        return theme.backgroundColor;
    }

    // Styles a banner using the current theme.
    public void styleBanner(TextView view) {
        if (theme.capitalizeAll || theme.capitalizeTitles)
            view.setText(view.getText().toString().toUpperCase());
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(Color.BLACK);

        // The text is black on a gradient of the theme's titleOverlayColor at the shared medium
        // alpha.
        GradientDrawable overlay = LabelView.createGradient(theme.titleOverlayColor, GradientDrawable.Orientation.TOP_BOTTOM);
        overlay.setAlpha(ThemeStyler.alphaMedium);
        view.setBackgroundDrawable(overlay);

        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader3);
    }

    // Sets a contrast color to a TextView.
    public void setContrastColor(TextView view, boolean contrast) {
        // White text is used when contrast is asked for or the theme is dark; black text only for
        // a light theme without contrast.
        if (contrast || theme.darkTheme)
            view.setTextColor(Color.WHITE);
        else
            view.setTextColor(Color.BLACK);
    }

    // Styles caps using the current theme.
    public void styleRowTitle(TextView view) {
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());

        // Adds one leading and two trailing spaces, unlike the single trailing space used by the
        // header styles.
        if (theme.textSpace) {
            CharSequence text = view.getText();
            if (!ViewUtils.isEmpty(text))
                view.setText(" " + text + "  ");
        }
    }

    // Styles bold text using the current theme.
    public void applyTitleStyle(TextView view, boolean dark) {
        view.setTypeface(theme.normalTypeface, Typeface.BOLD);

        // Same white-or-black rule as setContrastColor, but in a bold weight.
        if (dark || theme.darkTheme)
            view.setTextColor(Color.WHITE);
        else
            view.setTextColor(Color.BLACK);

        view.setTextSize(theme.sizeNormal);
    }

    // Sets the linked color of a TextView.
    public void styleLinks(TextView view, boolean contrast) {
        // Only the link color changes; the typeface and size are left as they are.
        view.setLinkTextColor(contrast ? theme.linkOverlayColor : theme.linkColor);
    }

    // Styles small text using the current theme.
    public void applySubtitleStyle(TextView view, boolean dark) {
        view.setTypeface(theme.normalTypeface);

        if (dark || theme.darkTheme)
            view.setTextColor(Color.WHITE);
        else
            view.setTextColor(Color.BLACK);

        view.setTextSize(theme.sizeSmall);
    }

    // Styles small text using the current theme.
    public void styleTitleText(TextView view, boolean contrast) {
        // Text is lower-cased only when the theme asks for it and is never upper-cased here.
        if (theme.useLowercase)
            view.setText(view.getText().toString().toLowerCase());
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(contrast ? theme.textOverlayColor : theme.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeSchema);
    }

    // Styles small text using the current theme.
    public void styleSchemaSmall(TextView view, boolean contrast) {
        if (theme.useLowercase)
            view.setText(view.getText().toString().toLowerCase());
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(contrast ? theme.textOverlayColor : theme.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeSchemaSmall);
    }

    // Styles a list item using the current theme.
    public void styleTitleFont(TextView view, boolean selected) {
        // List items use the theme's list typeface, with the overlay color for selected rows.
        view.setTypeface(theme.listTypeface);
        view.setTextColor(selected ? theme.listOverlayColor : theme.listColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeList1);
    }

    // Styles a list label using the current theme.
    public void styleLabel(TextView view, boolean dark) {
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());
        view.setTypeface(theme.defaultTypeface);
        view.setTextColor(dark ? theme.listOverlayColor : theme.listColor);

        // Matches styleMenuText's extra-large left indent, but always uses the second-level header
        // size.
        if (isExtraLarge())
            view.setPadding(ViewUtils.dpToPx(view.getResources(), 20), view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom());

        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeHeader2);
    }

    // Styles a normal text using the current theme.
    public void styleText(TextView view, boolean dark) {
        view.setTypeface(theme.normalTypeface);

        setContrastColor(view, dark);

        view.setTextSize(theme.sizeNormal);

        // Extra-large screens get a 20 dp left padding; other sides keep their padding.
        if (isExtraLarge())
            view.setPadding(ViewUtils.dpToPx(view.getResources(), 20), view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom());
    }

    // Styles a link using the current theme.
    public void styleActionText(TextView view, boolean dark) {
        if (theme.capitalizeAll)
            view.setText(view.getText().toString().toUpperCase());
        else
            view.setText(view.getText().toString().toLowerCase());
        view.setTextColor(dark ? theme.linkOverlayColor : theme.linkColor);

        // Link-style actions are bold in the normal typeface, falling back to the default typeface
        // when that is null.
        if (theme.normalTypeface == null)
            view.setTypeface(theme.defaultTypeface, Typeface.BOLD);
        else
            view.setTypeface(theme.normalTypeface, Typeface.BOLD);

        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.sizeButton);

        if (theme.textSpace)
            addTextPadding(view);

        // A uniform 5 dp padding replaces any padding the view had before.
        int padding = ViewUtils.dpToPx(view.getResources(), 5);
        view.setPadding(padding, padding, padding, padding);
    }
}
