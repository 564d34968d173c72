/*
 * Shows one banner ad, trying each ad network from AdConsole in turn until one loads. Both the
 * AdMob and MoPub views live in the same layout; the network being tried is brought to the front,
 * and each network's failure callback moves on to the next entry. loadAd must run after
 * onCreateView has bound the views and Settings. Lifecycle callbacks pause and resume both views
 * and destroy them with the view hierarchy.
 */
package com.wo.voice.ad;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.wo.voice.Constants;
import com.wo.voice.R;
import com.wo.voice.Settings;

import java.util.List;

public class AdFragment extends Fragment {
    private final boolean D = false;
    private final String TAG = "AdFragment";

    private AdView mGoogleAdView;
    private MoPubView moPubView;
    /**
     * Consumed from the front as networks are tried; empty means nothing is left to try.
     */
    private List<Integer> mAdNetworkListToTry;
    private Settings mSettings;
    private static final String MOPUB_WO_MIC_RECTANGLE_UNIT_ID = "YOUR_MOPUB_RECTANGLE_AD_UNIT_ID";// WoMic
    /**
     * Not referenced by the request code below.
     */
    private static final String MOPUB_MEDIUM_RECTANGLE_TEST_AD_UNIT_ID = "252412d5e9364a05ab77d9396346d73d";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View layout = inflater.inflate(R.layout.ad_fragment, container, false);
        mSettings = Settings.getInstance(getContext());

        mGoogleAdView = layout.findViewById(R.id.adView_Google);
        moPubView = layout.findViewById(R.id.adView_MoPub);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both views are resumed even if neither has loaded an ad, so onCreateView must have set them
     * first.
     */
    @Override
    public void onResume() {
        super.onResume();
        mGoogleAdView.resume();
        moPubView.setAutorefreshEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mGoogleAdView.pause();
        moPubView.setAutorefreshEnabled(false);
    }

    /**
     * Views are destroyed before super.onDestroyView while the references are still valid.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        Log.d(TAG, "Destroy ad views. ");
        mGoogleAdView.destroy();
        moPubView.destroy();
        super.onDestroyView();
    }

    /**
     * Takes a new list from AdConsole each time, so a repeat call restarts from the first network.
     */
    public void loadAd() {
        AdConsole adConsole = AdConsole.getInstance(getContext());
        mAdNetworkListToTry = adConsole.getAdNetworkList();

        /* Loop over the ad networks in the mAdNetworkListToTry and request Ad from them.
         When a request fails, a  callback is called (e.g. Google::onAdFailedToLoad()) and if there is
         another ad network in the mAdNetworkListToTry, the callback request a Ad from a new ad network */
        requestAdFromNextAdNetwork();
    }

    /**
     * Removes the head before requesting, so each network is tried at most once per list. With [1,
     * 2], AdMob goes first; if it fails, MoPub is tried; if that also fails the list is empty and
     * the method stops with no ad shown.
     */
    private void requestAdFromNextAdNetwork() {
        if (mAdNetworkListToTry.size() == 0)
            return;

        // ConsentDialog stores 1 for agree and 2 for reject; any value other than 2, including a
        // never-set one, is treated as consent to personalized ads.
        int consentResult = mSettings.getAdType();// Personalized Ads or Non-Personalized Ads
        int adNetwork = mAdNetworkListToTry.get(0);
        mAdNetworkListToTry.remove(0);

        Log.d(TAG, "Requesting ad type: " + adNetwork);

        // No default branch is needed because AdConsole drops unknown network IDs.
        switch (adNetwork) {
            case AdConsole.AD_NETWORK_ID_ADMOB:
                // The view being tried is raised above the other so a fallback ad covers any
                // earlier one.
                mGoogleAdView.bringToFront();
                requestGoogleAd(consentResult != 2);
                break;

            case AdConsole.AD_NETWORK_ID_MOPUB:
                moPubView.bringToFront();
                requestMoPubAd(consentResult != 2);
                break;
        }
    }

    /**
     * Failure on AdMob chains to the next network; other callbacks are left empty.
     */
    private class GoogleBannerAdListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            requestAdFromNextAdNetwork();
        }

        @Override
        public void onAdClicked() {
        }
    }

    private void requestGoogleAd(boolean enablePersonalizedAd) {
        mGoogleAdView.setVisibility(View.VISIBLE);
        AdRequest.Builder builder = new AdRequest.Builder();

        // Adding "npa"="1" to the AdMob extras asks for non-personalized ads.
        if (!enablePersonalizedAd) {// User did not consent to display personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");// non-personalized ads
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // In case of tests.
        builder.addTestDevice(Constants.GOOGLE_AD_TEST_DEVICE_R17);
        builder.addTestDevice(Constants.GOOGLE_AD_TEST_DEVICE_NEXUS4);
        AdRequest adRequest = builder.build();

        // A new listener is attached per request so its failure callback drives the fallback
        // chain.
        mGoogleAdView.setAdListener(new GoogleBannerAdListener());

        // Start loading the banner ad.
        mGoogleAdView.loadAd(adRequest);
    }

    private void requestMoPubAd(boolean enablePersonalizedAd) {
        moPubView.setAdUnitId(MOPUB_WO_MIC_RECTANGLE_UNIT_ID);
        // HEIGHT_250 selects MoPub's 300x250 medium rectangle.
        moPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_250); //300x250 Medium Rectangle

        moPubView.setBannerAdListener(new MoPubBannerAdListener());
        moPubView.loadAd();
    }

    /**
     * Only failure triggers the fallback to the next network; load, click, expand and collapse are
     * ignored.
     */
    private class MoPubBannerAdListener implements MoPubView.BannerAdListener {
        @Override
        public void onBannerLoaded(MoPubView moPubView) {
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
            requestAdFromNextAdNetwork();
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }
    }
}
