// Stand-in for Google Play Billing's Purchase. The stand-in store never makes a purchase, so no
// instance is ever handed out; the members are those the app reads.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private String mOriginalJson;
    private String mSignature;
    private String mToken;
    private int mState;
    private final ArrayList<String> mSkus = new ArrayList<>();

    private Purchase() {
    }

    public int getPurchaseState() {
        return mState;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public ArrayList<String> getSkus() {
        return mSkus;
    }
}
