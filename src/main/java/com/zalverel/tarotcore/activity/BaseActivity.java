/*
 * Shared base for the app's screens: it runs startup checks, keeps the theme and background
 * current, and offers styled toasts, progress indicators, a popup overflow menu, a key/value store
 * and reading sharing. onCreate sets up the crash handler and database, and the Facebook SDK when
 * facebookEnabled is set. It exits the process if no cards are loaded, then records the theme that
 * refreshTheme compares against later. onStop clears the background drawable and onStart rebuilds
 * it. Sharing goes from shareWithStoragePermission, through a permission request if needed, to a
 * share dialog, then to Facebook, Twitter, Instagram or email handlers.
 */
package com.zalverel.tarotcore.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityCrashHandler;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.LayoutIds;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.dialog.ProgressDialog;
import com.zalverel.tarotcore.dialog.ShareDialog;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.CardViewController;
import com.zalverel.tarotcore.view.ToastRepeater;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity providing toasts, progress indicators, theming and sharing.
 *
 */
public abstract class BaseActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, CardViewController {

    /**
     * Read by no method of this class.
     */
    protected boolean loginRequired = false;
    /**
     * Gates Facebook SDK setup in onCreate and result forwarding in onActivityResult. It must
     * already be true when onCreate runs, or facebookManager stays null.
     */
    protected boolean facebookEnabled = false;
    /**
     * Created in onCreate only when facebookEnabled is set. It receives activity results and is
     * the callback registry for the Facebook share dialog.
     */
    CallbackManager facebookManager = null;
    /**
     * Replaced on every onCreate, with the previous tracker stopped first. This matters because
     * onSharedPreferenceChanged calls onCreate again on a live activity.
     */
    protected AccessTokenTracker accessTokenTracker = null;
    /**
     * Kept current by the tracker's callback; tryRefreshToken treats null as "no session".
     */
    protected AccessToken accessToken = null;

    /**
     * Background of the current activity.
     */
    BackgroundView background;

    /**
     * Current theme in use by the background.
     */
    Theme theme;

    /**
     * Do not kill this toast on pause.
     */
    boolean keepToastOnPause = false;

    /**
     * The toast currently being shown.
     */
    Toast toast;

    /**
     * The progress dialog currently being shown
     */
    ProgressDialog progressDialog;

    /**
     * The progress bar currently being shown
     */
    CircularProgressBar progressBar;

    /**
     * Loading thread, interrupted when toasts are cancelled.
     */
    ToastRepeater loadingThread;

    /**
     * Values stored by key.
     */
    Map<String, Object> extras = new HashMap<>();


    /**
     * Single setter used both for the initial token read in onCreate and by the tracker callback
     * on each token change.
     */
    public void setAccessToken(AccessToken newToken) {
        accessToken = newToken;
    }


    /**
     * Rebuilds the screen in place on any preference change instead of recreating the activity.
     * The layout is torn down through onStop, onCreate is replayed with the launch extras, and the
     * background is then forced to reload.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preference, String s) {
        // Running onStop first clears the background drawable, so the refresh below starts from an
        // empty background.
        onStop();
        // The intent extras are passed as if they were saved state. onCreate therefore reruns the
        // card check and theme capture and replaces the token tracker.
        onCreate(getIntent().getExtras());
        updateBackground(true);
    }

    /**
     * Pairs with onStop, which nulls the background drawable. A drawable-less background here
     * means the screen is returning from a stop, so its layout is rebuilt with reload set.
     */
    @Override
    protected void onStart() {
        // The view is looked up on each start because subclasses set their content view after this
        // class's onCreate; on a screen without this view the field is null.
        background = (BackgroundView) findViewById(IdRes.background);
        super.onStart();
        if (background != null) {
            if (background.getBackground() == null) background.refreshLayout(true);
        }
    }

    /**
     * Facebook login and share flows report back through activity results, so these are handed to
     * the callback manager after normal handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookEnabled) facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by activities when any open overlay should be dismissed.
     */
    public void dismissOverlay() {}

    /**
     * The CardViewController callbacks below do nothing here; subclasses override the ones their
     * screen uses.
     */
    @Override
    public void reset() {}

    @Override
    public void showCard(Deck deck) {}

    @Override
    public void setPageIndex(int index) {}

    @Override
    public void setCardsVisible(boolean visible) {}

    /**
     * When true, onPause leaves the current toast or loading repeater running.
     */
    public void setKeepToastOnPause(boolean newValue) {
        this.keepToastOnPause = newValue;
    }

    /**
     * Show progress indicator
     * If parameter is null, show indeterminate progress bar
     * If parameter is non-null, show a progress dialog with given string
     */
    public void showProgress(String message) {
        // A null message selects the inline indeterminate bar from the layout. If the layout lacks
        // it, nothing is shown and progressBar stays null.
        if (message == null) {
            progressBar = (CircularProgressBar) findViewById(IdRes.progress_bar);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
        else {
            // Each call with a message creates a new dialog and overwrites the field.
            // dismissProgress only closes the dialog the field last held.
            progressDialog = new ProgressDialog(this);

            // The dialog is centred and cannot be dismissed by the user. It closes only through
            // dismissProgress, which onPause also calls.
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dismiss dialog or progress bar.
     */
    public void dismissProgress() {
        // Only one indicator is cleared per call, and the dialog takes precedence. If both a
        // dialog and the bar are active, a second call is needed to hide the bar.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        else if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
    }

    @Override
    public void setLoading(boolean isLoading) {}

    /**
     * Hook for subclasses to fill the popup menu built in overflow; by default the menu is empty.
     */
    public void addMenuItems(Menu menu) {}

    /**
     * Returns whether the click was consumed; the base version consumes nothing.
     */
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * A fresh popup is built on every call, anchored to the given view. Subclasses supply its
     * items and handle its clicks through the two hooks above.
     */
    @Override
    public void overflow(View container) {
        PopupMenu menu = new PopupMenu(this, container);
        addMenuItems(menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });
        menu.show();
    }


    @Override
    public void showSpread(DeckInfo spread) {}

    /**
     * Show a styled toast message for the given duration.
     */
    public void showToast(String message, int duration) {
        // A gravity of -1 makes showToastAt keep the platform's default toast position.
        showToastAt(message, duration, -1, 0, false);
    }

    /**
     * Show a styled toast message, at the given gravity and vertical offset when the gravity is
     * not negative.
     */
    public void showToastAt(String message, int duration, int gravity, int yOffset, boolean keepToast) {
        // Any earlier toast or loading repeater is stopped first, so at most one styled toast is
        // tracked in the field at a time.
        cancelToast();

        // Get the inflater and setup the layout
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the toast, not a view hierarchy, owns this layout.
        View layout = inflater.inflate(LayoutIds.toast_layout, null);

        // Get the root view and set the style
        LinearLayout root = (LinearLayout) layout.findViewById(IdRes.toast_layout_root);
        // The rounded box and text take their colours and fonts from the current settings theme.
        TarotAppController.settingsManager.styleRoundedBox(root, true, true, true);

        // Set the text attributes
        TextView text = (TextView) layout.findViewById(IdRes.text);
        text.setText(message);
        TarotAppController.settingsManager.styleText(text, true);

        // Show the toast
        toast = new Toast(this);
        // Only non-negative gravities are applied, with no horizontal offset. For example, gravity
        // CENTER_VERTICAL with yOffset -100 places the toast 100 pixels above the vertical centre.
        if (gravity > -1)
            toast.setGravity(gravity, 0, yOffset);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Once cards are ready, navigation continues from this activity with no target intent.
     */
    @Override
    public void onCardsReady() {
        TarotAppController.navigateAfterRestore(this, null, true);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void shareReading(Spread reading) {
        // Opens the spread's cards through the card manager, with a null third argument, zero as
        // the long value and the final flag set.
        TarotAppController.cardManager.openSpreadCards(this, reading, null, 0L, true);
    }

    /**
     * Applies the current stylesheet, then tracks the theme. With force set and a theme that
     * differs by reference from the stored one, the background is reloaded and the new theme is
     * remembered. Without force, only the stylesheet is applied, unless the settings theme is
     * null.
     */
    public void refreshTheme(boolean force) {

        // Ensure stylesheet is up to date
        TarotAppController.settingsManager.applyTheme(this);

        // If there is no current theme, store the empty value.
        if (TarotAppController.settingsManager.getTheme() == null) theme = TarotAppController.settingsManager.getTheme();

        // Refresh the theme if it has changed.
        else if (force && theme != TarotAppController.settingsManager.getTheme()) {
            // The background is reloaded before the new theme is stored, so the stored theme moves
            // only after the redraw has been requested.
            updateBackground(force);
            theme = TarotAppController.settingsManager.getTheme();
        }
    }

    /**
     * Dropping the background drawable while stopped releases its bitmap; onStart rebuilds it.
     */
    @Override
    protected void onStop() {
        // Looked up again because the content view may have changed since the last lookup.
        background = (BackgroundView) findViewById(IdRes.background);
        super.onStop();
        if (background != null) background.setBackgroundDrawable(null);
    }

    /**
     * Used to cancel loading screen toasts
     */
    public void cancelToast() {
        // A running repeater takes precedence. In that case the tracked toast is left in place and
        // is only cancelled by a later call once loadingThread is null.
        if (loadingThread != null) {
            loadingThread.interrupt();
            loadingThread = null;
        }
        else if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }



    /**
     * The activity theme is applied after the platform resume so each return to the screen picks
     * up any style change.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TarotAppController.settingsManager.applyActivityTheme(this);
    }

    @Override
    protected void onPause() {
        // Toasts and progress indicators do not outlive the visible screen, unless
        // keepToastOnPause is set for the toast. The navigation listener is told that any dialog
        // is now closed.
        super.onPause();
        if (!keepToastOnPause) cancelToast();
        dismissProgress();

        TarotAppController.navigationListener.onDialogClosed();

    }

    /**
     * The order matters. The crash handler and database start-up come first, and Facebook setup
     * must finish before super.onCreate. The card check decides whether the screen is built at
     * all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Configure crash handler
        Thread.setDefaultUncaughtExceptionHandler(new ActivityCrashHandler(this));
        // A second, conditional start-up call with the activity follows after super.onCreate.
        TarotAppController.startBackgroundDbInit(getApplicationContext());

        // Any earlier tracker is stopped before a new one is made, since this method can run more
        // than once on one instance.
        if (facebookEnabled) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            facebookManager = CallbackManager.Factory.create();

            if (accessTokenTracker != null) accessTokenTracker.stopTracking();
            accessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    setAccessToken(currentAccessToken);
                }
            };
            // The tracker reports only later changes, so the current token is read once here.
            setAccessToken(AccessToken.getCurrentAccessToken());
        }
        // Subclasses must call this method, directly or through super, before using the theme
        // fields or card data.
        super.onCreate(savedInstanceState);

        // Conditional counterpart of the start-up call above, this time given the activity itself.
        TarotAppController.startBackgroundDbInitIfNeeded(this);

        // Verify the card manager is loaded, or close application.
        if (!TarotRegistry.cardManager.hasCards()) {
            // With no cards the app cannot show anything, so the database is closed and the whole
            // process is killed instead of finishing only this activity.
            ViewUtils.logError(this, "onCreate", "card manager is not loaded - closing application");
            TarotRegistry.database.close();
            Process.killProcess(Process.myPid());
        }

        // Otherwise refresh and remember the theme.
        else {
            // refreshTheme is run without force, which applies the stylesheet without reloading
            // the background. The theme is then captured so a later forced refresh can detect a
            // change.
            refreshTheme(false);
            theme = TarotAppController.settingsManager.getTheme();
        }
    }

    /**
     * The tracker is stopped so it no longer calls back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accessTokenTracker != null) accessTokenTracker.stopTracking();
    }

    /**
     * Refresh the background with a new layout.
     */
    public void updateBackground(boolean reload) {
        // Shared by the preference-change rebuild and forced theme refreshes. The reload flag is
        // passed straight to the background's layout refresh.
        background = (BackgroundView) findViewById(IdRes.background);
        if (background != null) background.refreshLayout(reload);
    }


    /**
     * Returns true only when a token exists, after calling its d method; callers use the result to
     * choose direct Facebook sharing over the login activity.
     */
    public boolean tryRefreshToken() {
        boolean didTry = false;
        if (accessToken != null) {
            accessToken.d();
            didTry = true;
        }
        return didTry;
    }

    /**
     * Code 123 is the one shareWithStoragePermission uses for its storage request. On a grant, the
     * share is replayed with the arguments stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or cancelled request, which gives an empty result array, does nothing more. The
        // pending fields keep their values until the next request overwrites them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareWithStoragePermission(pendingReading, pendingAction, pendingObject, pendingShareOptions);
                }

            }
        }
    }

    /**
     * Share arguments held across the storage permission prompt, so onRequestPermissionsResult can
     * resume the same share.
     */
    Spread pendingReading;
    String pendingAction;
    String pendingObject;
    SavedReading pendingShareOptions;

    /**
     * The flow runs in this order: network check, then storage permission, then a choice between
     * the share dialog and direct email. Any share that has to wait for permission is deferred,
     * not dropped. Without a network, only a toast is shown.
     */
    public void shareWithStoragePermission(final Spread reading, final String action, final String objectType, final SavedReading shareOptions) {

        if (ViewUtils.isNetworkAvailable(this)) {

            // Check that we have storage permissions.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // All four arguments are stored before the prompt because the result arrives later
                // in a separate callback.
                pendingReading = reading;
                pendingAction = action;
                pendingObject = objectType;
                pendingShareOptions = shareOptions;
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123);
            }
            else {

                // These defaults hold for multi-card readings: no checkbox label, a generic title
                // and no keyword option.
                String label = null;
                String title = "Share Your Reading";
                // Despite its name, this flag is true only for a single-card reading whose card
                // has a "keywords" extra; it enables the keyword checkbox.
                boolean isSingle = false;
                boolean showKeywords = false;

                // If this is a single card, set the label to show keywords.
                if (reading.isSingleCard()) {

                    // The first card is inspected for keywords only when the reading has a single
                    // card.
                    label = "Show Keywords";

                    // Check if there are available keywords - If so, show the option to add them.
                    Card daycard = reading.getCards().get(0);
                    isSingle = daycard.getExtra("keywords") != null;

                    // Set the title for the dialog.
                    if (reading.id == 2L) {
                        // Only readings with id 2 or 0 get a specific title; any other single-card
                        // reading keeps the generic one.
                        title = "Share Your Day Card";
                    }
                    else if (reading.id == 0L) {
                        title = "Share Your Card";
                    }
                }

                // Show the share dialog if keywords or a sharing app are available, otherwise use the default share.
                if (isSingle || TarotAppController.isInstagramInstalled(this) || TarotAppController.isFacebookInstalled(this)) {

                    // The dialog is shown when keywords can be offered or either sharing app is
                    // installed. For example, a multi-card reading on a device with neither app
                    // goes straight to email.
                    final ShareDialog shareDialog = new ShareDialog(this, title, isSingle, label);
                    shareDialog.setFacebookListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each handler reads the checkbox before cancelling the dialog, so the
                            // user's choice is captured while the dialog is still alive.
                            boolean showKeywords = shareDialog.isKeywordsChecked();
                            shareDialog.cancel();
                            // With a token, the share happens here without closing this screen.
                            // Without one, the reading and share options go to
                            // ZalverelFacebookActivity, which handles login first.
                            if (tryRefreshToken()) {
                                shareToFacebook(reading, action, objectType, showKeywords, false);
                            }
                            else {
                                Intent intent = new Intent(BaseActivity.this, ZalverelFacebookActivity.class);
                                Bundle bundle = new Bundle();
                                // The reading travels as bundle extras, with the action, object
                                // type and keyword choice stored under their own keys.
                                reading.saveToBundle(bundle);
                                intent.putExtras(bundle);
                                intent.putExtra("action", action);
                                intent.putExtra("object", objectType);
                                intent.putExtra("showKeywords", showKeywords);
                                BaseActivity.this.startActivity(intent);
                            }
                        }
                    });

                    shareDialog.setTwitterListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean showKeywords = shareDialog.isKeywordsChecked();
                            shareDialog.cancel();
                            TarotAppController.SpreadCardClickHandler.shareToTwitter(BaseActivity.this, reading, shareOptions, showKeywords);
                        }
                    });

                    shareDialog.setInstagramListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean showKeywords = shareDialog.isKeywordsChecked();
                            shareDialog.cancel();
                            TarotAppController.SpreadCardClickHandler.shareToInstagram(BaseActivity.this, reading, shareOptions, showKeywords);
                        }
                    });

                    shareDialog.setEmailListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean showKeywords = shareDialog.isKeywordsChecked();
                            shareDialog.cancel();
                            TarotAppController.SpreadCardClickHandler.shareByEmail(BaseActivity.this, reading, shareOptions, showKeywords);
                        }
                    });

                    shareDialog.show();
                }
                else {
                        TarotAppController.SpreadCardClickHandler.shareByEmail(this, reading, shareOptions, showKeywords);
                }
            }
        }
        else {
            showToast(getResources().getString(StringIds.network_unavailable), Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds an Open Graph share: an object typed with the analytics tag and objectType, carrying
     * the rendered spread image, inside an action typed with the tag and action. When goOut is
     * set, the activity finishes after the dialog reports cancel, error or success.
     */
    public void shareToFacebook(Spread reading, String action, String objectType, boolean showKeywords, boolean goOut) {


        ShareOpenGraphObject.Builder objectBuilder = new ShareOpenGraphObject.Builder();
        // The type is namespaced by joining the analytics tag and the object type with a colon, so
        // a tag "app" and object "reading" give "app:reading".
        objectBuilder.putString("og:type", TarotAppController.analyticsTag + ":" + objectType);
        objectBuilder.putString("og:title", reading.getName());

        if (showKeywords && reading.isSingleCard()) {
            List<SpreadSlot> slots = reading.loadSlots();
            SpreadSlot cardSlot = slots.get(0);
            // Fetches the text for the first slot's card, passing the mode value 13 and the card's
            // flagged state.
            TarotAppController.defaultStateListener.getText(this, cardSlot.getCard(), (byte) 13, cardSlot.getCard().isFlagged());

        }

        // Build the action
        ShareOpenGraphAction.Builder actionBuilder = new ShareOpenGraphAction.Builder();
        // The action type uses the same colon-joined namespace as the object type.
        actionBuilder.setActionType(TarotAppController.analyticsTag + ":" + action);

        // Render the image and capture the result
        Bitmap image = SpreadManager.renderSpread(this, reading, false, showKeywords);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).setUserGenerated(true).setCaption(reading.getName()).build();


        // Add the photo to the object, then add the the object to the action
        objectBuilder.putPhoto("og:image", photo);
        // The object is stored under its own type name, which is also the preview property name
        // below, so the dialog previews this object.
        actionBuilder.putObject(objectType, objectBuilder.build());
        ShareOpenGraphAction openGraphAction = actionBuilder.build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(objectType)
                .setAction(openGraphAction)
                .build();

        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);

        // If the dialog cannot show this content, nothing is shared, an error is logged and the
        // activity stays open whatever goOut says.
        if (shareDialog.canShow(content)) {

            // Results are delivered through facebookManager, which receives them from
            // onActivityResult.
            shareDialog.registerCallback(facebookManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onCancel() {
                    if (goOut) finish();
                }

                @Override
                public void onError(FacebookException error) {
                    if (goOut) finish();
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    if (goOut) finish();
                }
            });

            shareDialog.show(content);
        }
        else {
            ViewUtils.logError(this, "facebookGraph", "Could not show facebook dialog");
        }

    }



    /**
     * Returns the value stored by putValue for this key, or null if none has been stored, since
     * the store is a plain HashMap.
     */
    @Override
    public Object getPreference(String key) {
        return extras.get(key);
    }

    /**
     * Values live only in this instance's map and are not saved with instance state.
     */
    public void putValue(String key, Object value) {
        extras.put(key, value);
    }

    public void onTabChanged(int newTab) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Every back navigation from these screens uses a fade in place of the default window
        // transition.
        overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    @Override
    public void navigateTo(Class c, String menus, String workingDirectory) {
        // Navigation is delegated so the presenter decides how the target class is launched with
        // the given menus and working directory.
        TarotAppController.activityPresenter.navigate(this, c, menus, workingDirectory);
    }

}
