package com.syneno.tattoodesigns.startup;

import android.content.Context;
import android.util.DisplayMetrics;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;

/**
 * Start-up step of MyApplication.
 */
public class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Stores the screen size as "screen_information", width x height in pixels (e.g.
     * "1080x1920"), which analytics appends to the device model.
     */
    public static void init(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            AppUtils.putString(context, "screen_information", metrics.widthPixels + "x" + metrics.heightPixels);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
