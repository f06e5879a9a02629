/*
 * Stand-in for the items the user owns, as the billing helper's query finds them: only the items
 * a test's own call made owned (BillingHelper.setOwned), and no store details for any item.
 */
package com.zalverel.billing.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
