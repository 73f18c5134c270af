// Stand-in for Google Mobile Ads (not available to this build): a request; test devices are not used offline.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code the SDK reports when the ad server cannot be reached. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
