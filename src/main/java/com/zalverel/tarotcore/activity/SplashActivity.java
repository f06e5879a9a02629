/*
 * Shows a branded splash screen, then starts a worker thread that begins database setup and
 * preloads resources. If the cards are not yet loaded, that thread also posts an install dialog.
 * It waits out minDelay while loading is still true, then queues the dialog's dismissal and
 * navigates on. onCreate sets minDelay and savedState before calling startLoading, and the worker
 * reads both. onSaveInstanceState also dismisses the dialog.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources.ConfigResources;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.IntegerIds;
import com.zalverel.tarotcore.AppResources.LayoutIds;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.dialog.AnalyseDialog;
import com.zalverel.tarotcore.dialog.WaitDialog;
import com.zalverel.tarotcore.view.drawable.GradientBackground;

import java.util.Map;

public class SplashActivity extends Activity {

    /**
     * Held only while the worker thread is created and started, not while it runs.
     */
    static final Object LOCK = new Object();
    /**
     * While true, the wait loop keeps counting; the finally block sets it false.
     */
    protected boolean loading = true;
    /**
     * A delay in milliseconds that the loop counts in 100 ms steps. With the default of 50, one
     * sleep takes the count to 100 and ends the loop. onCreate sets 500, which gives five sleeps.
     */
    protected int minDelay = 50;

    /**
     * Stays null unless onCreate finds a content URI with no launch parameters; it is passed on to
     * navigateAfterRestore.
     */
    Bundle savedState = null;
    Map<String, String> launchParams = null;

    public void startLoading() {
        synchronized (LOCK) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        TarotAppController.startBackgroundDbInit(getApplicationContext());
                        if (!TarotRegistry.areCardsLoaded()) {
                            // The dialog has to be built on the UI thread, so it is posted there;
                            // the worker goes on without waiting for it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Resources resources = getResources();
                                        StringBuilder message = new StringBuilder(resources.getString(StringIds.install_message));
                                        // Large screens keep the message on one line; others break
                                        // it before the app name.
                                        if (ViewUtils.isLargeScreen(SplashActivity.this)){
                                            message.append(" ");
                                        }
                                        else {
                                            message.append("\n");
                                        }
                                        message.append(resources.getString(StringIds.app_name) + " ...");
                                        showInstallDialog(message.toString());
                                    } catch (Exception e) {
                                        ViewUtils.logError(this, "launchThread", e);
                                    }
                                }
                            });
                            TarotAppController.startBackgroundDbInitIfNeeded(SplashActivity.this);
                            TarotAppController.defaultStateListener.preload(SplashActivity.this);
                        } else {
                            TarotAppController.defaultStateListener.preload(SplashActivity.this);
                        }
                        int time = 0;
                        // Waiting stops early once loading turns false.
                        while (loading && time < minDelay) {
                            sleep(100);
                            if (loading) {
                                time += 100;
                            }
                        }
                    } catch (InterruptedException e){
                    } catch (Exception e) {
                        // An interruption or any other failure still reaches the finally block, so
                        // navigation always happens.
                        ViewUtils.logError(this, "onCreate", e);
                    } finally {
                        loading = false;
                        // Queued behind the posted show, so the dialog goes even if it is not shown yet.
                        runOnUiThread(() -> dismissInstallDialog());
                        TarotAppController.navigateAfterRestore(SplashActivity.this, savedState, false);
                    }
                }
            }.start();
        }
    }

    WaitDialog installDialog;

    /**
     * Places the dialog using gravity and vertical-margin resources. The margin string is parsed
     * as a float and applied only when it is positive; a value that won't parse throws, and the
     * caller's catch logs it. Dimming is removed, and the dialog cannot be cancelled.
     */
    public void showInstallDialog(String message) {
        Resources resources = getResources();
        installDialog = new WaitDialog(this);
        Window window = installDialog.getWindow();
        WindowManager.LayoutParams wnd = window.getAttributes();
        wnd.gravity = resources.getInteger(IntegerIds.install_dialog_gravity);
        float mTop = Float.valueOf(resources.getString(StringIds.install_dialog_vertical_margin));
        if (mTop > 0.0) {
            wnd.verticalMargin = mTop;
        }
        window.setAttributes(wnd);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        installDialog.setMessage(message);
        installDialog.setCancelable(false);
        installDialog.show();
    }

    public void dismissInstallDialog() {
        // Runs on the UI thread, from the worker's finally and from onSaveInstanceState. Setting
        // the field to null makes a second call do nothing.
        synchronized (this) {
            if (installDialog != null) {
                installDialog.dismiss();
                installDialog = null;
            }
        }
    }

    /**
     * Closes the dialog before the activity's state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        dismissInstallDialog();
    }

    /**
     * The titled layout sizes its parts in dp. The defaults are back 100, title 80, footer 50 and
     * title width 300; extra-large screens use 150, 100, 60 and 500, and large screens change only
     * the width, to 420. Any error in the layout is logged, and loading still starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (TarotAppController.skipIntro) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        TarotRegistry.eventTracker.trackEvent(this, "splash");
        try {
            Resources resources = getResources();
            if (resources.getBoolean(ConfigResources.splashTitle)) {
                setContentView(LayoutIds.splash_with_title);
                int backH = 100;
                int titleH = 80;
                int footerH = 50;
                int titleW = 300;
                if (ViewUtils.isExtraLargeScreen(this)) {
                    titleH = 100;
                    footerH = 60;
                    backH = 150;
                    titleW = 500;
                } else if (ViewUtils.isLargeScreen(this)) {
                    footerH = 50;
                    titleW = 420;
                }
                ImageView background = (ImageView) findViewById(IdRes.background);
                background.setImageResource(BitmapUtils.getDrawableId(resources, "background"));
                ImageView title = (ImageView) findViewById(IdRes.home_title);
                title.setImageResource(BitmapUtils.getDrawableId(resources, "home_title"));
                title.getLayoutParams().width = ViewUtils.dpToPx(resources, titleW);
                int gradentAlpha = resources.getInteger(IntegerIds.splash_gradient_alpha);
                int overlayColor = resources.getInteger(IntegerIds.splash_gradient);
                View bottom = findViewById(IdRes.header);
                bottom.setBackgroundDrawable(new GradientBackground(true, overlayColor, gradentAlpha));
                bottom.getLayoutParams().height = ViewUtils.dpToPx(resources, backH);
                ImageView splash = (ImageView) findViewById(IdRes.splashTop);
                splash.setImageResource(BitmapUtils.getDrawableId(resources, "splashscreen_top"));
                splash.getLayoutParams().height = ViewUtils.dpToPx(resources, titleH);
                bottom = findViewById(IdRes.footer);
                ImageView splashBottom = (ImageView) findViewById(IdRes.splashBottom);
                // Only pro users see the bottom gradient and footer image; for others both are
                // hidden.
                if (CardPrefs.isPro(this)){
                    bottom.setBackgroundDrawable(new GradientBackground(false, overlayColor, gradentAlpha));
                    bottom.getLayoutParams().height = ViewUtils.dpToPx(resources, backH);
                    splashBottom.setImageResource(BitmapUtils.getDrawableId(resources, "splashscreen_bottom_pro"));
                    splashBottom.getLayoutParams().height = ViewUtils.dpToPx(resources, footerH);
                } else {
                    bottom.setVisibility(View.GONE);
                    splashBottom.setVisibility(View.GONE);
                }
            } else {
                setContentView(LayoutIds.splash);
                ImageView background = (ImageView)findViewById(IdRes.background);
                background.setImageResource(BitmapUtils.getDrawableId(resources, "splashscreen"));
            }
        }
        catch (Exception ex) {
            ViewUtils.logError(this, "onCreate", ex);
        }

        minDelay = 500;

        Intent intent = getIntent();
        // A content URI with no launch parameters gives navigation an empty bundle instead of
        // null.
        if (AnalyseDialog.getLaunchParams(this, intent) == null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                if ("content".equals(scheme)) {
                    savedState = new Bundle();
                }
            }
        }

        startLoading();
    }
}
