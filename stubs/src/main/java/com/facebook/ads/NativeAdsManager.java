// Stand-in for the Facebook Audience Network SDK (not available to this build): native ad loads
// report a network error on the main thread, as the SDK does offline; a load while one is
// pending is not requested again.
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
