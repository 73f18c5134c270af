// Stand-in for the Facebook Audience Network SDK (not available to this build): only the view type is used.
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_100
    }
}
