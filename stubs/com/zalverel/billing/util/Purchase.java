/* Stand-in for a completed purchase of an item (its sku). */
package com.zalverel.billing.util;

public class Purchase {

    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
