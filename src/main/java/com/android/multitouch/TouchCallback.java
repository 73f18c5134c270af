package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told of every touch TouchHandler receives, before the handler moves the view.
 */
public interface TouchCallback {
    void onTouch(View v, MotionEvent event);
}
