/*
 * Holds the two subscription product IDs and hands them out as a list for SKU queries; the class
 * cannot be instantiated.
 */
package com.wo.voice.billing;

import java.util.Arrays;
import java.util.List;

/**
 * The Billing product SKUs
 */
public final class BillingConstants {

    private BillingConstants() {
    }

    public static final String SKU_PREMIUM_YEARLY = "premium_yearly";
    public static final String SKU_PREMIUM_MONTHLY = "premium_monthly";

    private static final String[] TEST_SKUS = {
            "android.test.purchased",
            "android.test.canceled",
            "android.test.item_unavailable"
    };
    private static final String[] SUBSCRIPTIONS_SKUS = {
            SKU_PREMIUM_YEARLY,
            SKU_PREMIUM_MONTHLY
    };

    /**
     * The list is backed by the array, so it has a fixed size, and only the subscription IDs are
     * included.
     */
    public static List<String> getSkuList() {
        return Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
