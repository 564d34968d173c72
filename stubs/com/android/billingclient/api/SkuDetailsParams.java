// Stand-in for Google Play Billing's SkuDetailsParams: the product ids and type of a query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> mSkus;
    private String mType;

    List<String> getSkusList() {
        return mSkus;
    }

    String getType() {
        return mType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        /**
         * Gives out the builder's own instance, so later setter calls still change it, unlike the
         * library, which builds a new one.
         */
        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
