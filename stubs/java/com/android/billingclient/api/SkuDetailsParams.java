/* Stand-in for Play billing: the SKUs BillingClient.querySkuDetailsAsync asks for. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkusList;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
            return this;
        }

        /* The stand-in sells in-app products only. */
        public Builder setType(String type) {
            // This stub ignores the type, unlike Play billing, whose params keep it for the query.
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList);
        }
    }
}
