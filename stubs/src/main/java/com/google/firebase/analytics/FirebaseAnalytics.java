// Stand-in for Firebase Analytics (not available to this build): events and settings go to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Turning collection off only silences this stub's log lines, while the real SDK stops
     * collecting analytics.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMinimumSessionDuration(long millis) {
        log("minimum session duration " + millis);
    }

    public void setSessionTimeoutDuration(long millis) {
        log("session timeout " + millis);
    }

    public void setUserId(String userId) {
        log("user id " + userId);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event " + name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        log(text.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        log("screen " + screenName + " (" + (screenClass != null ? screenClass : activity.getClass().getSimpleName()) + ")");
    }

    private void log(String text) {
        if (enabled) {
            Log.i(TAG, text);
        }
    }
}
