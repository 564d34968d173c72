// Stand-in for Google Play Billing's Purchase. The stand-in store never makes a purchase, so no
// instance is ever handed out; the members are those the app reads.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private Purchase() {
    }

    public int getPurchaseState() {
        return 0;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return null;
    }

    public String getOriginalJson() {
        return null;
    }

    public String getSignature() {
        return null;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>();
    }
}
