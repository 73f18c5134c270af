// Stand-in for Google Mobile Ads (not available to this build): banner sizes.
package com.google.android.gms.ads;

public enum AdSize {
    BANNER, SMART_BANNER
}
