// Stand-in for the StartApp SDK (not available to this build): rewarded video listener.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}
