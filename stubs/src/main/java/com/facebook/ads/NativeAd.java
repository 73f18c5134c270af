// Stand-in for the Facebook Audience Network SDK (not available to this build): only the media cache flag is used.
package com.facebook.ads;

public class NativeAd {
    public enum MediaCacheFlag {
        ALL
    }
}
