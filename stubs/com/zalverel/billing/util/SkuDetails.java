/* Stand-in for the store's details of an item for sale: its price. */
package com.zalverel.billing.util;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
