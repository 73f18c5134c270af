// Stand-in for the Facebook Audience Network SDK (not available to this build): the ad type passed to listeners.
package com.facebook.ads;

public interface Ad {
}
