/*
 * Runs the card-shuffle screen that comes before a reading. A background setup task reads the
 * spread from the intent extras and seeds a Random, then wires taps, an accelerometer shake
 * listener and the buttons on the main thread. A tap or shake calls pickCard, which plays a
 * shuffle and draws a new seed. The state button flips between shuffle and cut mode through
 * setShuffleMode and animateToCut. The go button ends in openReading, which hands the spread and
 * seed to the card manager and closes this screen.
 */
package com.zalverel.tarotcore.activity;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.CutCardLayout;
import com.zalverel.tarotcore.view.ShuffleCardLayout;

import java.util.Random;

public class ThinkActivity extends BaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Created in the setup task's onPostExecute, so it stays null until setup finishes; onPause
     * and onResume check for null before using it.
     */
    private SensorManager sensorManager;
    /**
     * Shake filter state: the last two acceleration magnitudes and a decaying running sum of their
     * differences.
     */
    private float shakeAccel, lastMagnitude, previousMagnitude;

    Spread spread;

    boolean starsEnabled;
    ImageView starsView;
    AnimationDrawable starsAnimation;
    int starSize;
    private GestureDetector gestureDetector;

    Random random;
    long seed;

    ShuffleCardLayout shuffleLayout;
    CutCardLayout cutLayout;

    Button goButton;
    Button stateButton;

    View.OnTouchListener touchListener;

    /**
     * Incremented once for each pick that pickCard accepts.
     */
    int shuffleCount = 0;

    /**
     * True while in shuffle mode, false while in cut mode; saved and restored with the instance
     * state.
     */
    boolean shuffling = true;

    private final SensorEventListener shakeListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (shuffling) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Shifting the old magnitude before computing the new one makes delta the change
                // between two consecutive readings.
                previousMagnitude = lastMagnitude;
                lastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = lastMagnitude - previousMagnitude;

                // Each step keeps 90% of the old sum and adds the new change, so a device at rest
                // (delta near 0) decays toward 0. For example, a jump from 9.81 to 12.5 gives a
                // delta of 2.69 and, from a sum of 0, passes the threshold at once.
                shakeAccel = shakeAccel * 0.9f + delta;

                if (shakeAccel > 2.0f)
                    pickCard((byte) 0);
            }
        }
    };

    /**
     * Set by the first accepted pick; the go button and setShuffleMode then wait 500 ms so the
     * shuffle animation can play.
     */
    public boolean picked = false;
    boolean ready = true;

    /**
     * Synchronized because taps and shake events can both call it; the picked flag lets only the
     * first call while it is false animate and reseed. Shakes always pass cut position 0. It
     * returns false in every case.
     */
    public synchronized boolean pickCard(final byte cutPosition) {
        if (!picked) {
            picked = true;
            shuffleCount++;

            shuffleLayout.animateShuffle(cutPosition);

            // Writes false under the "toast" preference key, then replaces the seed made during
            // setup, so the reading depends on the moment of the pick.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("toast", false).commit();
            
            // New seed for the reading.
            seed = random.nextLong();
        }


        return false;
    }

    /**
     * Opens the reading for the current spread and seed, then finishes this screen with a fade
     * transition; any exception is logged instead of thrown.
     */
    public void openReading() {
        try {

            hideStars();

            TarotAppController.cardManager.openSpreadAt(this, spread, seed);

            finish();

            overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);

        } catch (Exception ex) {
            ViewUtils.logError(this, "onCreate", ex);
        }
    }

    /**
     * doInBackground builds the seed and spread, and onPostExecute does all view wiring and
     * registers the shake listener on the main thread, so that work waits until the spread is
     * known.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            Bundle extras = getIntent().getExtras();

            random = new Random();
            seed = random.nextLong();

            // Get the spread.
            if (extras != null) {

                spread = Spread.fromBundle(ThinkActivity.this, extras);

                shuffleLayout.setSpread(spread);
                cutLayout.setSpread(spread);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Card views are built only after doInBackground has handed the spread to both
            // layouts.
            shuffleLayout.createCardViews();

            cutLayout.reset();

            // We use this in the touch event.
            starsEnabled = !TarotPreferences.isHideStars(ThinkActivity.this);
            // Looked up even when stars are off, because hideStars relies on it being non-null.
            starsView = (ImageView) findViewById(com.zalverel.tarotcore.AppResources.IdRes.stars);
            if (starsEnabled)
                starSize = ViewUtils.dpToPx(getResources(), 200);

            // This activity is its own gesture listener, so taps on the shuffle layout reach
            // onSingleTapUp.
            gestureDetector = new GestureDetector(ThinkActivity.this, ThinkActivity.this);
            touchListener = new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    if (starsEnabled && starsView != null) {

                        starsView.setVisibility(View.VISIBLE);

                        // Centers the star sprite on the finger. For example, with a star size of
                        // 600 px and a touch at rawX 500, the left margin is 200. When stars are
                        // off, starSize stays 0.
                        float x = event.getRawX() - (starSize / 2);
                        float y = event.getRawY() - (starSize / 2);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins((int) x, (int) y, 0, 0);

                        starsView.setLayoutParams(params);
                    }

                    // Returning the detector's result claims the gesture at ACTION_DOWN, because
                    // onDown returns true.
                    return gestureDetector.onTouchEvent(event);
                }
            };

            shuffleLayout.setOnTouchListener(touchListener);

            if (TarotAppController.settingsManager.isLarge()) {
                goButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first because setWidth causes another layout
                        // pass, and a still-registered listener would widen the buttons again.
                        goButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Both buttons get 1.5 times the go button's measured width; for example,
                        // 200 px becomes 300.
                        int width = (int) (goButton.getWidth() * 1.5);

                        goButton.setWidth(width);
                        stateButton.setWidth(width);
                    }
                });
            }

            goButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (shuffling) {
                        // If we have picked a card, we want to give a bit of time
                        // with the new animation.
                        if (picked) {
                            shuffleLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    openReading();

                                }

                            }, 500);
                        } else {
                            openReading();
                        }
                    } else {
                        // In cut mode, the cut is first laid out, and the reading opens only when
                        // arrangeCut runs the callback.
                        cutLayout.arrangeCut(false, new Runnable() {

                            @Override
                            public void run() {
                                openReading();

                            }

                        });
                    }
                }
            }));

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            shakeAccel = 0.00f;
            // Both magnitudes start at standard gravity, so the first reading at rest gives a
            // delta near zero instead of a jump from 0 that would trigger a pick.
            lastMagnitude = SensorManager.GRAVITY_EARTH;
            previousMagnitude = SensorManager.GRAVITY_EARTH;

            sensorManager.registerListener(shakeListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

            TarotAppController.navigationListener.showTip(ThinkActivity.this, null, spread);
        }
    }

    /**
     * Switching to shuffle animates the cut back and, in its callback, shows the shuffle layout.
     * Switching to cut scales the shuffle layout away through animateToCut, after a 500 ms delay
     * if a card was picked.
     */
    public void setShuffleMode(boolean shuffleMode) {
        shuffling = shuffleMode;

        hideStars();

        if (shuffling) {

            stateButton.setText(AppResources.StringIds.cut);

            if (toast != null)
                toast.cancel();

            cutLayout.arrangeCut(true, new Runnable() {
                public void run() {
                    shuffleLayout.setVisibility(View.VISIBLE);
                    cutLayout.setVisibility(View.GONE);
                }
            });
            TarotRegistry.eventTracker.trackEvent(this, "cut");
        } else {
            stateButton.setText(AppResources.StringIds.shuffle);

            if (picked) {
                shuffleLayout.postDelayed(new Runnable() {
                    public void run() {
                        animateToCut();
                    }
                }, 500);
            } else {
                animateToCut();
            }

        }
        TarotAppController.settingsManager.styleButton(stateButton);
    }

    public void animateToCut() {
        // Large screens shrink the deck to 60% and others to 50%, scaling around its center.
        final float animationScale = TarotAppController.settingsManager.isLarge() ? .6f : .5f;

        Animation keyShow = new ScaleAnimation(1, animationScale, 1, animationScale, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        keyShow.setDuration(500);
        // fillAfter keeps the deck at its shrunken size until clearAnimation runs in the end
        // listener, right after the shuffle layout is hidden, so it never springs back to full
        // size while visible.
        keyShow.setFillAfter(true);
        keyShow.setAnimationListener(new AnimationEndListener() {

            public void onAnimationEnd(Animation anim) {
                if (TarotPreferences.isPlayAudio(ThinkActivity.this))
                    TarotAppController.settingsManager.playSound(ThinkActivity.this, (byte) 2);

                shuffleLayout.setVisibility(View.GONE);
                cutLayout.setVisibility(View.VISIBLE);

                shuffleLayout.clearAnimation();
                cutLayout.startDeal();

                TarotAppController.navigationListener.showTip(ThinkActivity.this, "cut", spread);

            }

        });

        shuffleLayout.startAnimation(keyShow);
    }

    /**
     * Builds a random star twinkle: eight frames, each picked with repetition from the six star
     * sprites and shown for 90 ms, which makes 720 ms per cycle.
     */
    public void startStarAnimation() {
        if (starsEnabled && starsView != null) {

            Resources resources = getResources();
            Drawable[] sprites = new Drawable[]{
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars1")),
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars2")),
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars3")),
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars4")),
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars5")),
                    resources.getDrawable(BitmapUtils.getDrawableId(resources, "stars6"))};

            Random random = new Random();

            int length = sprites.length;
            starsAnimation = new AnimationDrawable();
            for (int i = 0; i < 8; i++) {
                starsAnimation.addFrame(sprites[random.nextInt(length)], 90);
            }

            // This requires API Level 11 or higher
            if (Build.VERSION.SDK_INT >= 11) {
                // Cross-fading between frames is only applied where the platform supports it;
                // older versions switch frames without a fade.
                starsAnimation.setEnterFadeDuration(200);
                starsAnimation.setExitFadeDuration(400);
            }

            starsView.setBackgroundDrawable(starsAnimation);
            // Alpha is on the 0–255 scale, so 120 is a little under half opacity.
            starsView.setAlpha(120);
            starsView.setVisibility(View.VISIBLE);

            starsAnimation.start();
        }
    }

    public void hideStars() {
        if (starsView != null)
            starsView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Zero resource ids turn off the back-transition animation before the controller
        // navigates.
        overridePendingTransition(0, 0);

        TarotAppController.navigateAfterRestore(this, null, true);
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // created without a status bar.
        if (TarotAppController.skipIntro)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.think);

        TarotRegistry.eventTracker.trackEvent(this, "shuffle");

        // Views are looked up here, before the setup task starts, because its background step
        // already calls setSpread on both layouts.
        shuffleLayout = (ShuffleCardLayout) findViewById(AppResources.IdRes.shuffle_cards);
        shuffleLayout.setActivity(this);
        cutLayout = (CutCardLayout) findViewById(AppResources.IdRes.cut_cards);

        stateButton = (Button) findViewById(AppResources.IdRes.state_button);
        goButton = (Button) findViewById(AppResources.IdRes.go_button);

        TarotAppController.settingsManager.styleButton(goButton);

        stateButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
            public void onClick(View v) {
                setShuffleMode(!shuffling);
            }
        }));
        TarotAppController.settingsManager.styleButton(stateButton);

        new SetupTask().execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returning true here makes the detector accept the gesture, so the layout keeps receiving the
     * events that lead to onSingleTapUp.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the active layout is hidden. The shake listener is removed in either mode, as it
        // stays registered after a switch to cut mode; onResume registers it again.
        if (shuffling) {
            shuffleLayout.setVisibility(View.GONE);
            shuffleLayout.clearAnimation();
        } else
            cutLayout.setVisibility(View.GONE);

        if (sensorManager != null)
            sensorManager.unregisterListener(shakeListener);
    }

    /**
     * In cut mode, the cut layout is shown and dealt at once, without replaying the shrink
     * animation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        shuffling = savedState.getBoolean("shuffle_state", shuffling);

        if (!shuffling) {

            stateButton.setText(AppResources.StringIds.shuffle);

            shuffleLayout.setVisibility(View.GONE);
            cutLayout.setVisibility(View.VISIBLE);

            cutLayout.startDeal();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shuffling) {
            shuffleLayout.setVisibility(View.VISIBLE);
        } else
            cutLayout.setVisibility(View.VISIBLE);

        // Registered in either mode, so shakes work again after a switch back to shuffle; the
        // listener ignores them while cutting.
        if (sensorManager != null)
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The mode is written before super so it is in the saved bundle read by
        // onRestoreInstanceState.
        outState.putBoolean("shuffle_state", shuffling);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * The tap's height picks the cut position handed to pickCard. It always returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        byte cutPosition;

        float y = e.getY();

        // Cut position from where the tap lies against a band around the screen's middle.
        int heightHalf = TarotAppController.settingsManager.screenHeight / 2;
        // Half-height of the middle band. For example, with a screen height of 1920 and 30 dp
        // coming to 90 px, y above 1050 gives 0, y above 870 gives 1, and anything higher on
        // screen gives 2.
        int ellipseHalf = ViewUtils.dpToPx(getResources(), 30);
        if (y > (heightHalf + ellipseHalf))
            cutPosition = 0;
        else if (y > (heightHalf - ellipseHalf))
            cutPosition = 1;
        else
            cutPosition = 2;

        pickCard(cutPosition);

        return false;
    }

}
