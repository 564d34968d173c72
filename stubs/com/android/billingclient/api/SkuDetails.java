// Stand-in for Google Play Billing's SkuDetails. The stand-in store knows no titles or prices, so
// a product shows its id and its type.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;

    SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return mType;
    }

    public String getPrice() {
        return "-";
    }
}
