// Stand-in for the MoPub SDK entry point (no ad service here): initialisation completes on the
// main thread, and the personal-information manager exists from the first initialisation on.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager sPersonalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        if (sPersonalInfoManager == null)
            sPersonalInfoManager = new PersonalInfoManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFinished();
            }
        });
    }

    /**
     * Null until initializeSdk has been called.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }
}
