package com.syneno.tattoodesigns.effect;

import android.graphics.Bitmap;

/**
 * Results of the EffectDialog: the coloured bitmap with the colour layer that made it, and the
 * dialog's request for a colour (answered through EffectDialog.applyColor).
 */
public interface EffectCallback {
    void onBitmapReady(Bitmap bitmap, boolean isUpdate, int position, int red, int green, int blue, int alpha);

    void onColorPickRequested();
}
