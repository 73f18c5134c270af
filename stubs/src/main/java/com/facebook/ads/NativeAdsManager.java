// Stand-in for the Facebook Audience Network SDK (not available to this build): no ad network is reachable, so a load reports a network error on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    private Listener listener;
    private boolean loading;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    /** A call while a load is pending adds no second request. */
    public void loadAds(NativeAd.MediaCacheFlag flag) {
        if (loading) {
            return;
        }
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdError(AdError.NETWORK_ERROR);
                }
            }
        });
    }

    public void disableAutoRefresh() {
    }
}
