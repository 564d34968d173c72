/*
 * Coordinates ad setup for the app: one shared instance initializes the AdMob and MoPub SDKs,
 * decides from a settings string which ad networks to try and in what order, and schedules a
 * weekly background sync job. The sync job is enqueued from the constructor, so it is scheduled on
 * the first getInstance call, before initialize runs. Initialization completes asynchronously:
 * MoPub's callback sets mInitialized and notifies the stored listener, and isRequestLocationInEea
 * reports false until then. AdFragment consumes getAdNetworkList, and collectConsent opens
 * ConsentDialog, which records the user's choice in Settings.
 */
package com.wo.voice.ad;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.wo.voice.Settings;
import com.wo.voice.SyncWorker;
import com.wo.voice.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/* Ads admin */
public class AdConsole {

    private static final String TAG = "AdConsole";
    private static final boolean D = false;

    /**
     * Zero marks an unrecognized name and is filtered out while parsing, so lists returned to
     * callers hold only 1 or 2.
     */
    public static final int AD_NETWORK_ID_UNKNOWN = 0;
    public static final int AD_NETWORK_ID_ADMOB = 1;
    public static final int AD_NETWORK_ID_MOPUB = 2;

    /**
     * Name under which WorkManager keeps a single periodic sync job.
     */
    private static final String SYNC_UNIQUE_WORK_NAME = "womic_sync_tag";

    private static AdConsole mInstance;
    /**
     * Becomes true only inside the MoPub completion callback, not when initialize returns.
     */
    private boolean mInitialized;
    private Settings mSettings;
    private Context mContext;

    // ===WoMic Google AdMob APP ID ====
    private final String WO_MIC_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    // ===WoMic MoPub Ad Unit ID ====
    private final String WO_MIC_MOPUB_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    public enum InitializationResult {
        RESULT_SUCCESS,
        RESULT_FAIL
    }

    private InitializationListener mInitializationListener;

    /**
     * Lazily creates the single instance and keeps the Context from the first call; later contexts
     * are ignored.
     */
    public static AdConsole getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AdConsole(context);
        return mInstance;
    }

    /**
     * Scheduling the sync here means it happens whenever the instance is first created,
     * independent of whether initialize is ever called.
     */
    private AdConsole(Context context) {
        mContext = context;
        mSettings = Settings.getInstance(mContext);
        mInitialized = false;
        syncWithServer();
    }

    /**
     * On a repeat call after success the listener is answered at once. Before that, each call
     * replaces the stored listener, so if two callers arrive before MoPub finishes only the later
     * one is notified.
     */
    public synchronized void initialize(InitializationListener listener) {
        if (mInitialized) {
            listener.onInitializationFinished(InitializationResult.RESULT_SUCCESS);
            return;
        }

        mInitializationListener = listener;

        // Initialize Google AdMob SDK
        MobileAds.initialize(mContext, WO_MIC_ADMOB_APP_ID);
        MobileAds.setAppMuted(true);

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(WO_MIC_MOPUB_UNIT_ID)
                .withLogLevel(MoPubLog.LogLevel.NONE)
                .withLegitimateInterestAllowed(false)
                .build();
        // Initialize Mopub SDK
        MoPub.initializeSdk(mContext, sdkConfiguration, initSdkListener());
    }

    /**
     * Only MoPub's completion is awaited; AdMob's initialization is not tracked, so success here
     * reflects the MoPub SDK alone.
     */
    private SdkInitializationListener initSdkListener() {
        /* Called once the MoPub SDK is initialized. */
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                mInitialized = true;
                mInitializationListener.onInitializationFinished(InitializationResult.RESULT_SUCCESS);
            }
        };
    }

    /**
     * Parses the settings string on every call, returning a new list that the caller may shrink as
     * it tries networks.
     */
    public List<Integer> getAdNetworkList() {
        return parseAdNetworks(mSettings.getAdNetworks());
    }

    /* The input string is a list of ad networks the app should try
    *  to get Ads from separated with the character ";". e.g "AdMob; MoPub" */
    private List<Integer> parseAdNetworks(String networksString) {
        List<Integer> adNetworkList = new ArrayList<>();
        // For "AdMob; MoPub" this yields "AdMob" and " MoPub", which getNetworkId trims, giving
        // [1, 2].
        String[] networks = networksString.split(";");
        if (networks == null || networks.length == 0) {
            return adNetworkList;
        }

        // A lone "error" entry makes both networks be tried, AdMob first, giving [1, 2].
        if (networks.length == 1 && networks[0].equalsIgnoreCase("error")) {
            adNetworkList.add(AD_NETWORK_ID_ADMOB);
            adNetworkList.add(AD_NETWORK_ID_MOPUB);
            return adNetworkList;
        } else {
            // Order is kept and duplicates are not removed, so "mopub;admob;mopub" gives [2, 1,
            // 2]; an empty string gives one empty entry that is logged and dropped, leaving an
            // empty list.
            for (String singleNetwork : networks) {
                int networkId = getNetworkId(singleNetwork);
                if (networkId != AD_NETWORK_ID_UNKNOWN) {
                    adNetworkList.add(networkId);
                }
            }
        }

        return adNetworkList;
    }

    private int getNetworkId(String networkName) {
        // Matching ignores case and surrounding spaces, so " ADMOB " maps to 1.
        networkName = networkName.trim().toLowerCase();

        int networkId = AD_NETWORK_ID_UNKNOWN;
        if (networkName.equals("admob")) {
            networkId = AD_NETWORK_ID_ADMOB;
        } else if (networkName.equals("mopub")) {
            networkId = AD_NETWORK_ID_MOPUB;
        } else {
            Log.e(TAG, "Unrecognized ad network name: " + networkName);
        }

        return networkId;
    }

    /**
     * Runs SyncWorker every 168 hours, with the first run delayed by a random number of hours from
     * Utils.genRandom(0, 72) so devices do not all sync at once.
     */
    private void syncWithServer() {
        int hours = Utils.genRandom(0, 72);
        PeriodicWorkRequest syncWork =
                new PeriodicWorkRequest.Builder(SyncWorker.class, 168, TimeUnit.HOURS)// update every 7 days
                        .setInitialDelay(hours, TimeUnit.HOURS)
                        .build();
        // KEEP leaves an already scheduled job with this name untouched, so creating the instance
        // again in a new process does not restart the period or reroll the delay.
        WorkManager.getInstance(mContext).enqueueUniquePeriodicWork(SYNC_UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, syncWork);
    }

    /**
     * Returns false both before initialization and when the consent manager call throws a
     * NullPointerException, so callers treat an unknown state as outside the EEA.
     */
    public boolean isRequestLocationInEea() {
        if (!mInitialized)
            return false;

        try {
            return MoPub.getPersonalInformationManager().gdprApplies();
        } catch (
                NullPointerException e) {
            return false;
        }
    }

    /**
     * The choice made in ConsentDialog is stored in Settings and read by AdFragment on its next
     * request.
     */
    public void collectConsent() {
        Intent intent = new Intent(mContext, ConsentDialog.class);
        mContext.startActivity(intent);
    }

    public interface InitializationListener {
        void onInitializationFinished(InitializationResult result);
    }
}
