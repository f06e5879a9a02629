/*
 * Keeps the app's current Spread and a SearchFilter, and forwards each open, start, resume and
 * continue request to a replaceable ReadingController. The static helpers work on the shared
 * instance TarotAppController.cardManager rather than on this object: the confirm dialogs clear
 * its spread before running the caller's callback. saveCards and loadCards round-trip a card list
 * through a Bundle as two parallel arrays under one key. renderSpread draws a spread onto a
 * themed, square background bitmap. openSharedReading fetches a spread from a Facebook Graph
 * object and hands it to the activity.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.dialog.YesNoDialog;
import com.zalverel.tarotcore.view.BitmapSpreadLayout;
import com.zalverel.tarotcore.view.KeywordsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the current spread and forwards reading actions to a ReadingController.
 */
public class SpreadManager {

    /**
     * The current spread. Null means no reading is in progress, which both confirm dialogs test
     * before deciding whether to ask the user anything.
     */
    Spread reading;
    SearchFilter listener;
    boolean loading = false;
    Context context;
    /**
     * Public and replaceable, so callers can swap the controller; every instance method that
     * opens, starts or resumes a reading only delegates to it.
     */
    public ReadingController handler;

    public SpreadManager(Context context){
        this.context = context;
        // A fresh manager always starts with a DefaultSpreadLauncher until a caller assigns
        // another controller.
        handler = new DefaultSpreadLauncher();
    }

    public Spread getCurrentSpread() {
        return reading;
    }

    public void openReading(Activity host, SavedReading readingInfo) {
        // Passes -1 as the card position, where openReadingAt passes the caller's own index to the
        // same controller method.
        handler.onCardPicked(host, readingInfo, -1);
    }

    public void openReadingAt(Activity host, SavedReading readingInfo, int card) {
        handler.onCardPicked(host, readingInfo, card);
    }

    public void openSpread(Activity host, Spread readingInfo) {
        handler.onReadingOpened(host, readingInfo);
    }

    public void openSpreadAt(Activity host, Spread readingInfo, long dateTime) {
        handler.onReadingTimed(host, readingInfo, dateTime);
    }

    public void openCardReading(Activity host, Spread readingInfo, SavedReading savedReadingInfo, SpreadSlot slot) {
        handler.onCardDetailsShown(host, readingInfo, savedReadingInfo, slot);
    }

    public void openSpreadCards(Activity host, Spread spread, List<Card> cards, long dateTime, boolean savedReading) {
        handler.onCardsShown(host, spread, cards, dateTime, savedReading);
    }

    public void setAnalysisParams(SearchFilter listener) {
        this.listener = listener;
    }

    /**
     * Passing null clears the reading, which is how the leave dialogs end it.
     */
    public void setSpread(Spread freshReading) {
        reading = freshReading;
    }

    public void openSharedReading(final BaseActivity activity, AccessToken accessToken, final String objectId) {

        try {
            // Builds a Graph request for the node named by objectId; the callback runs later, when
            // the response arrives, not during this call.
            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, objectId, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    ViewUtils.log(SpreadManager.this, response.toString());
                    // A null JSON body is reported as an unknown Facebook error. A missing "data"
                    // or "cardsmap" field throws, is logged and is reported the same way.
                    JSONObject object = response.getJSONObject();
                    if (object != null) {
                        try {
                            JSONObject data = object.getJSONObject("data");
                            String action = data.getString("cardsmap");
                            // A null result from parseSpread is only logged, so the user sees the
                            // loading toast and then nothing further.
                            Spread spread = Spread.parseSpread(action);
                            if (spread != null)
                                activity.shareReading(spread);
                            else
                                ViewUtils.log(SpreadManager.this, "parseFacebookSpread", "Could not parse spread from cardsmap=" + action);
                        } catch (Exception e) {
                            ViewUtils.logError(SpreadManager.this, "onCreate", e);
                            activity.showToast("Unknown Facebook Error", Toast.LENGTH_SHORT);
                        }
                    } else {
                        ViewUtils.log(SpreadManager.this, "parseFacebookSpread", response.toString());
                        activity.showToast("Unknown Facebook Error", Toast.LENGTH_SHORT);
                    }
                }
            });
            // executeAsync returns at once, so the "Loading" toast appears while the request is
            // still in flight.
            request.executeAsync();
            activity.showToast("Loading from Facebook", Toast.LENGTH_LONG);
        } catch (Exception e) {
            // Exceptions thrown while building or starting the request are only logged; no toast
            // is shown in this path.
            ViewUtils.logError(this, "onCreate", e);
        }
    }

    public void startReading(BaseActivity activity, Spread spread, SavedReading savedReadingInfo, boolean local) {
        // Passes the local flag through unchanged to the controller's onCardChanged.
        handler.onCardChanged(activity, spread, savedReadingInfo, local);
    }

    public static void confirmLeaveReading(final BaseActivity activity, final Runnable clearReading) {
        // With no current spread there is nothing to lose, so the spread is left null and
        // clearReading runs at once without a dialog.
        if (TarotAppController.cardManager.getCurrentSpread()==null){
            TarotAppController.cardManager.setSpread(null);
            if (clearReading!=null)
                clearReading.run();
            return;
        }
        Resources resources=activity.getResources();
        // Uses the three-button dialog form: yes, no and save-and-exit, each with its own listener
        // below.
        final YesNoDialog yesNoDialog = new YesNoDialog(activity,resources.getString(AppResources.StringIds.yes), resources.getString(AppResources.StringIds.no), resources.getString(AppResources.StringIds.save_and_exit));
        yesNoDialog.setNotificationText("Are you sure you want to leave this reading?");
        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving discards the reading: the dialog closes, the activity finishes, the
                // shared spread is cleared and then the optional callback runs.
                yesNoDialog.cancel();
                activity.finish();
                TarotAppController.cardManager.setSpread(null);
                if (clearReading!=null)
                    clearReading.run();
            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only closes the dialog, so the activity and the current reading stay
                // as they were.
                yesNoDialog.cancel();

            }
        });

        yesNoDialog.setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the toast visible after pause, because finish() follows in this same
                // handler.
                activity.setKeepToastOnPause(true);
                activity.showToast("Your Reading has been saved.", Toast.LENGTH_SHORT);
                // Reads the current spread at click time rather than capturing it when the dialog
                // was built.
                Spread reading = TarotAppController.cardManager.getCurrentSpread();
                SavedReading savedReading=new SavedReading(reading);
                savedReading.question=reading.question;
                // The row id returned by addReading is stored on the saved reading object.
                savedReading.rowId = TarotRegistry.database.addReading(savedReading);

                yesNoDialog.cancel();
                activity.finish();
                TarotAppController.cardManager.setSpread(null);
                if (clearReading!=null)
                    clearReading.run();
            }
        });
        yesNoDialog.show();
    }

    public SearchFilter getAnalysisParams() {
        return listener;
    }

    public static void showMessageDialog(final Activity activity, String message, final Runnable yesAction) {

        // Uses the default-button dialog form, unlike the leave dialogs, which pass their own
        // labels.
        final YesNoDialog yesNoDialog = new YesNoDialog(activity);

        yesNoDialog.setNotificationText(message);
        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.cancel();
                // yesAction is optional; with null, Yes just closes the dialog.
                if (yesAction!=null)
                    yesAction.run();

            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.cancel();
            }
        });

        yesNoDialog.show();
    }


    public static void saveCards(Bundle outState,  List<Card> cardList, String key) {
        // A null or empty list writes nothing, and loadCards then returns an empty list because
        // both arrays are missing.
        if (cardList != null && cardList.size() > 0) {
            int i = 0;
            int[] cards = new int[cardList.size()];
            boolean[] reversed = new boolean[cardList.size()];
            for (Card drawnCard : cardList) {
                // Ids and reversed flags are stored by position: cards 5 and 12, the second
                // reversed, give key=[5,12] and key_reversed=[false,true].
                cards[i] = drawnCard.getCardId();
                reversed[i] = drawnCard.isFlagged();
                i++;
            }
            outState.putIntArray(key, cards);
            outState.putBooleanArray(key + "_reversed", reversed);
        }
    }

    public static List<Card> loadCards(Bundle savedInstanceState, String key) {
        List<Card> cardList = new ArrayList<Card>();
        // Bundle returns null for a key that was never written, which the check below turns into
        // an empty list.
        int[] cards = savedInstanceState.getIntArray(key);
        boolean[] reversed = savedInstanceState.getBooleanArray(key + "_reversed");
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                // Each card's flags are reset before its reversed state is applied, so only the
                // saved flag survives the restore.
                Card card = TarotRegistry.cardManager.getCard(cards[i]);
                card.resetFlags();
                // Relies on the reversed array having been written by saveCards with the same key,
                // so both arrays have the same length.
                card.setFlagged(reversed[i]);
                cardList.add(card);
            }
        }
        return cardList;
    }


    /**
     * Generates an image of the spread that was provided. This method will
     * use a lot of memory.
     *
     * @param spread            The Spread object to render.
     * @param providePopupImage True if the resulting image
     *                          should include the cards keywords.
     * @return A Bitmap image of the Tarot Spread.
     */
    public static Bitmap renderSpread(final Context context, final Spread spread, final boolean editing, final boolean providePopupImage) {
        // Clean up some memory.
        System.gc();

        // emailSize is the pixel length given to the longer side of a multi-card image: 3000 when
        // cardSize is above 6, else 2000.
        Resources resources = context.getResources();
        int emailSize = (spread.cardSize > 6)
                ? 3000
                : 2000;

        Bitmap bitmap = null;

        // Check for a one-card spread.
        if (spread.isSingleCard()) {
            SpreadSlot slot = spread.loadSlots().get(0);
            int largestSize = (int) (1200 * TarotRegistry.cardManager.resources.getDisplayMetrics().density);

            // The single-card path renders that card alone rather than laying out the whole
            // spread.
            Bitmap cardBitmap = TarotAppController.defaultStateListener.createCardBitmap(context,slot.getCard(), TarotDeck.riderDeckName,true,false, 0,0,null);

            // Load a square background image for the card.
            int canvasWidth = cardBitmap.getHeight() + 20;
            // The canvas is a square of the card's height plus 20. A 400×700 card gives 720×720,
            // with x=(720-400)/2=160 and y=10, which centres the card.
            int canvasHeight = cardBitmap.getHeight() + 20;
            int x = (canvasWidth - cardBitmap.getWidth()) / 2;
            int y = (canvasHeight - cardBitmap.getHeight()) / 2;
            bitmap = TarotAppController.settingsManager.getTheme().getBackgroundBitmap(resources,canvasWidth, canvasHeight,(byte) 1);
            bitmap = BitmapUtils.overlayBitmap(bitmap, cardBitmap, x, y, x, y);
            if (providePopupImage) {
                // Draw the card's keywords onto the image.
                KeywordsView keywords = new KeywordsView(context);
                keywords.setKeywords(TarotAppController.defaultStateListener.getText(context,slot.getCard(), (byte) 13, slot.getCard().isFlagged()));
                // The keywords view is drawn over the composed card image, so it sits on top of
                // both background and card.
                bitmap = BitmapUtils.drawViewOnBitmap(context,bitmap, keywords);
            }
        } else {
            BitmapSpreadLayout spreadLayout = new BitmapSpreadLayout(context);
            CardSize spreadSize = spread.getLayoutSize(resources);
            DisplayMetrics metrics = new DisplayMetrics();

            // Build a metrics object for the spread's image size.
            if (spreadSize.height > spreadSize.width) {
                metrics.heightPixels = emailSize;
                double ratio = ((double) emailSize) / spreadSize.height;
                metrics.widthPixels = (int) (spreadSize.width * ratio);
            } else {
                metrics.widthPixels = emailSize;
                double ratio = ((double) emailSize) / spreadSize.width;
                metrics.heightPixels = (int) (spreadSize.height * ratio);
            }


            // Lay out the spread's cards.
            spreadLayout.layoutSpread(spread);
            // Resize the cards to the full size.
            spreadLayout.scaleCards(metrics.widthPixels, metrics.heightPixels);

            // Generate a Bitmap that's exactly the size of this layout.
            bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);

            // Set up the mock canvas used to measure and draw.
            Canvas canvas = new Canvas(bitmap);
            // The view is never attached to a window, so it is given params, measured and laid out
            // by hand at the image size before draw.
            spreadLayout.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));
            spreadLayout.measure(metrics.widthPixels, metrics.heightPixels);
            spreadLayout.layout(0, 0, metrics.widthPixels, metrics.heightPixels);

            spreadLayout.draw(canvas);
            int padTop = 10;
            int padLeft = 10;
            int padRight = 10;
            int padBottom = 10;
            // Resize the canvas background if it's too small.
            if (metrics.widthPixels < 700) {
                int offset = (700 - metrics.widthPixels) / 2;
                padLeft += offset;
                padRight += offset;

            } else if (metrics.heightPixels < 500) {
                int offset = (500 - metrics.heightPixels) / 2;
                padTop += offset;
                padBottom += offset;
            }

            int canvasWidth = metrics.widthPixels + padLeft + padRight;
            int canvasHeight = metrics.heightPixels + padTop + padBottom;
            boolean xBan = true;

            // The canvas becomes a square of the larger padded side. xBan stays true when height
            // is at least width, meaning the width was stretched and horizontal padding must be
            // recomputed.
            if (canvasWidth > canvasHeight) {
                canvasHeight = canvasWidth;
                xBan = false;
            } else {
                canvasWidth = canvasHeight;
            }

            // Get a background that fits the image size.
            Bitmap background = TarotAppController.settingsManager.getTheme().getBackgroundBitmap(resources,canvasHeight, canvasWidth,(byte) 1);
            if (background != null) {
                int widthBg = background.getWidth();
                int heightBg = background.getHeight();

                // Padding is recomputed from the background's actual size to centre the image
                // along the stretched axis. The vertical case holds back 60 px: heightBg 2020 with
                // an image 1200 tall gives padTop (2020-60-1200)/2=380.
                if (xBan) {
                    padLeft = (widthBg - metrics.widthPixels) / 2;
                    padRight = padLeft;
                } else {
                    padTop = (heightBg - 60 - metrics.heightPixels) / 2;
                    padBottom = padTop;
                }


                // When no background is returned, the method returns the bare spread bitmap with
                // no padding.
                bitmap = BitmapUtils.overlayBitmap(background,bitmap, padLeft, padTop, padRight, padBottom);
            }
        }

        return bitmap;
    }


    public static void confirmFacebookLeave(final Activity activity, final Runnable viewSpread, final Runnable proceed) {
        // As in confirmLeaveReading, with no current reading viewSpread runs immediately and no
        // dialog appears.
        if (TarotAppController.cardManager.getCurrentSpread()==null){
            TarotAppController.cardManager.setSpread(null);
            if (viewSpread!=null)
                viewSpread.run();
            return;
        }

        Resources resources=activity.getResources();
        final YesNoDialog yesNoDialog = new YesNoDialog(activity,resources.getString(AppResources.StringIds.yes), resources.getString(AppResources.StringIds.no));
        yesNoDialog.setNotificationText("You are already viewing a reading. Would you like to leave this one and view the reading from Facebook?");
        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting ends the current reading before viewSpread runs, so the Facebook
                // reading replaces it.
                yesNoDialog.cancel();
                activity.finish();
                TarotAppController.cardManager.setSpread(null);
                if (viewSpread!=null)
                    viewSpread.run();
            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining keeps the current reading and runs proceed instead of viewSpread.
                yesNoDialog.cancel();
                if (proceed!=null)
                    proceed.run();
            }
        });
        yesNoDialog.show();
    }

    public void resumeReading(BaseActivity baseActivity, Spread currentSpread, SavedReading savedReadingInfo, boolean enabled) {
        // Forwards to the controller's onCardMarked with the enabled flag unchanged.
        handler.onCardMarked(baseActivity, currentSpread, savedReadingInfo, enabled);
    }

    public void continueReading(BaseActivity baseActivity, Spread currentSpread, SavedReading savedReadingInfo, boolean enabled) {
        // Forwards to the controller's onCardCleared; it differs from resumeReading only in which
        // controller method it calls.
        handler.onCardCleared(baseActivity, currentSpread, savedReadingInfo, enabled);
    }
}
