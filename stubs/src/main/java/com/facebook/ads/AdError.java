// Stand-in for the Facebook Audience Network SDK (not available to this build): the error passed to listeners.
package com.facebook.ads;

public class AdError {
    static final AdError NETWORK_ERROR = new AdError("Network Error");

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
