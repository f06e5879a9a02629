/*
 * Stand-in for the items the user owns, as the billing helper's query finds them: only the items
 * a test's own call made owned (BillingHelper.setOwned), and the prices a test's own call listed
 * (BillingHelper.setPrice).
 */
package com.zalverel.billing.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

    private final Set<String> owned;
    private final Map<String, String> prices;

    Inventory(Set<String> owned, Map<String, String> prices) {
        this.owned = new HashSet<>(owned);
        this.prices = prices;
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        String price = prices.get(sku);
        return (price == null) ? null : new SkuDetails(price);
    }
}
