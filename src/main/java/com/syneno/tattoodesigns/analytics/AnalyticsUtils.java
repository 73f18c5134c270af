/*
 * Static helpers pass analytics calls to the application object, cast from the caller's
 * application context to MyApplication, and log any exception instead of throwing it to the
 * caller.
 */
package com.syneno.tattoodesigns.analytics;

import android.app.Activity;
import android.content.Context;

import com.syneno.tattoodesigns.MyApplication;
import com.syneno.tattoodesigns.core.Logger;

public class AnalyticsUtils {

    private static String TAG = "FirebaseAnalyticsUtils";

    /**
     * An application that is not a MyApplication throws ClassCastException, which is caught and
     * logged like any other failure.
     */
    public static void init(Context context) {
        try {
            ((MyApplication) context.getApplicationContext()).initAnalytics();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void logEvent(Context context, String contentName, String contentType,
                                String contentId) {
        try {
            ((MyApplication) context.getApplicationContext()).logSelectContent(contentName,
                    contentType, contentId);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void logScreen(Activity activity, String screenName) {
        // The activity itself is still passed on for the screen view.
        try {
            ((MyApplication) activity.getApplicationContext()).logScreenView(activity,
                    screenName);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
