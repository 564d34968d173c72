// Stand-in for MoPub's banner view. There is no ad service here: every load is logged and then
// reported to the listener as failed (no connection), on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MoPubView extends View {
    public enum MoPubAdSize {
        HEIGHT_250
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener mListener;
    private String mAdUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(MoPubAdSize size) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        Log.i("MoPubView", "loadAd " + mAdUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_CONNECTION);
            }
        });
    }

    public void destroy() {
    }
}
