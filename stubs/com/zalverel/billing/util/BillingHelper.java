/*
 * Stand-in for the in-app billing helper BillingManager drives. It reaches no store and needs no
 * key (the one given is never looked at). It answers unpaid: setup succeeds, the inventory holds
 * no purchase, and a purchase flow ends cancelled. Only a test's own call to setOwned makes an
 * item owned; then the inventory holds it and its purchase flow succeeds. The store lists a price
 * only where a test's own call to setPrice gave one. Answers come later on the main thread.
 */
package com.zalverel.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingHelper {

    private static final Set<String> OWNED = new HashSet<>();
    private static final Map<String, String> PRICES = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String key) {
    }

    /** For tests: makes an item owned, or not owned again. */
    public static synchronized void setOwned(String sku, boolean owned) {
        if (owned) {
            OWNED.add(sku);
        } else {
            OWNED.remove(sku);
        }
    }

    /** For tests: the price the store lists for an item, or none again with null. */
    public static synchronized void setPrice(String sku, String price) {
        if (price != null) {
            PRICES.put(sku, price);
        } else {
            PRICES.remove(sku);
        }
    }

    private static synchronized boolean isOwned(String sku) {
        return OWNED.contains(sku);
    }

    private static synchronized Set<String> owned() {
        return new HashSet<>(OWNED);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(true, "setup done"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (BillingHelper.class) {
            inventory = new Inventory(owned(), new HashMap<>(PRICES));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(true, "inventory found"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnPurchaseFinishedListener listener, String extraData) {
        final boolean owned = isOwned(sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (owned) {
                    listener.onPurchaseFinished(new BillingResult(true, "purchased " + sku), new Purchase(sku));
                } else {
                    listener.onPurchaseFinished(new BillingResult(false, "purchase of " + sku + " cancelled"), null);
                }
            }
        });
    }

    /** No purchase screen is started here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
