// Stand-in for MoPub's SdkInitializationListener callback.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
