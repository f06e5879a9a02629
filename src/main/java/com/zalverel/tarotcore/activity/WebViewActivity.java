/*
 * Shows a web page in a WebView, with load progress in the window title bar. A VIEW intent uses
 * its data path: the second segment is the address and the first is the title shown once loading
 * ends. Other intents use extras: an explicit "url", a Wikipedia page for a card or deck, or a
 * gift search page when "action" is set. An address that is not http or https makes the activity
 * finish without loading.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;

import java.util.List;

public class WebViewActivity extends BaseActivity {

    DeckInfo deckInfo;
    Card card;

    /**
     * Lowercases the keywords, turns spaces into plus signs and appends "+gifts"; for example,
     * "The Fool" becomes "the+fool+gifts".
     */
    public String giftQuery(String keywords) {
        return keywords.toLowerCase().replace(' ', '+') + "+gifts";
    }

    /**
     * Only http and https addresses pass, with the scheme matched case-insensitively; null, a
     * missing scheme or any other scheme returns false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null)
            return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView; a request
        // after the content is set throws.
        loginRequired = true;

        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        setTitle("Galaxy Tarot: Wikipedia");
        setContentView(com.zalverel.tarotcore.AppResources.LayoutIds.web);

        // Progress bar on the window is enabled here; setProgress below fills it.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        WebView web = (WebView) findViewById(AppResources.IdRes.web_holder);
        WebSettings webSettings = web.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // Null resets the user agent to the WebView default; only the gift branch replaces it.
        webSettings.setUserAgentString(null);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Segment 0 becomes the title after loading and segment 1 the address; with fewer than
            // two segments, the target is null and the activity finishes.
            final List<String> segments = intent.getData().getPathSegments();

            final Activity activity = this;
            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    activity.setTitle("Loading...");
                    // Window progress runs from 0 to 10000, so the WebView's 0–100 is multiplied
                    // by 100; for example, 50 becomes 5000.
                    activity.setProgress(progress * 100);
                    if (progress == 100) {
                        activity.setTitle(segments.get(0));
                    }
                }
            });

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showToast("Oh no! " + description, Toast.LENGTH_SHORT);
                }
            });

            String target = segments.size() > 1 ? segments.get(1) : null;
            if (isWebUrl(target))
                web.loadUrl(target);
            else
                finish();

        } else {
            final Activity activity = this;
            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    activity.setTitle("Loading Wikipedia...");
                    activity.setProgress(progress * 100);
                    if (progress == 100) {
                        activity.setTitle("Wikipedia");
                    }
                }
            });

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
            });

            // An explicit "url" extra wins. Otherwise "card_id" and "schema_option" default to -1,
            // meaning not given.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String url = extras.getString("url");
                if (url != null) {
                    if (isWebUrl(url))
                        web.loadUrl(url);
                    else
                        finish();
                } else {
                    long schemaId = extras.getLong("schema_option", -1);
                    int cardId = extras.getInt("card_id", -1);

                    if (cardId > -1)
                        card = TarotRegistry.cardManager.getCard(cardId);

                    // With no action, the card's Wikipedia page is used first, then the deck's,
                    // and with neither the activity finishes.
                    if (ViewUtils.isEmpty(extras.getString("action"))) {

                        if (schemaId > -1)
                            deckInfo = TarotRegistry.database.getSchemaOptionById(schemaId);

                        if (card != null)
                            // Wikipedia
                            web.loadUrl("http://en.m.wikipedia.org/wiki/"
                                    + card.getExtra("wikipedia"));
                        else if (deckInfo != null)
                            // Wikipedia
                            web.loadUrl("http://en.m.wikipedia.org/wiki/"
                                    + deckInfo.wikipedia);
                        else
                            finish();
                    } else {
                        // A gift!
                        // Use a modified user agent to get the iphone version.
                        web.getSettings().setUserAgentString(
                                "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
                        // The search query is built from the card's name with giftQuery, after the
                        // user agent above is swapped in.
                        web.loadUrl("http://www.zazzle.com/galaxy+tarot+" + giftQuery(card.getName()));
                    }
                }
            }
        }

    }
}
