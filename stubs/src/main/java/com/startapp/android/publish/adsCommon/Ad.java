// Stand-in for the StartApp SDK (not available to this build): the ad type passed to listeners.
package com.startapp.android.publish.adsCommon;

public interface Ad {
}
