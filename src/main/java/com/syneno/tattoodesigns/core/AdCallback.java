package com.syneno.tattoodesigns.core;

/**
 * Told when an ad step is over. AdHostActivity.runAfterAd passes true when no ad is shown because
 * ads are off or a direct ad is not due or can't be requested, and false when the caller should
 * try its own ad (offline, direct ads off, position 0). MyApplication passes true after a direct
 * ad closes or when none was loaded.
 */
public interface AdCallback {
    void onComplete(boolean flag);
}
