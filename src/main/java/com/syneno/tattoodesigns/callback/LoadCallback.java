package com.syneno.tattoodesigns.callback;

/**
 * Told whether an image finished loading.
 */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
