// Replacement for SimpleCropView's LoadCallback (not available to this build), written from CropActivity's calls.
package com.isseiaoki.simplecropview.callback;

/**
 * Told whether an image finished loading.
 */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
