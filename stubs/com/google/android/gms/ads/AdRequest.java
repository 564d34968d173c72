// Stand-in for AdMob's AdRequest: the network extras and test devices of one request.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> mExtras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        mExtras = extras;
    }

    @Override
    public String toString() {
        return "AdRequest" + mExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            mExtras.put(adapterClass, extras);
            return this;
        }

        /**
         * The device id is dropped here; the real builder records it for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mExtras);
        }
    }
}
