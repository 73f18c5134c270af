package com.syneno.tattoodesigns.core;

import android.content.Context;

import java.util.Date;

/**
 * Ad frequency rules. Everything lives in AppUtils' preferences, so it survives restarts and the
 * settings fetched at start (or set by tests) take effect at once.
 *
 * <ul>
 * <li>Master switch: isAdsEnabled is "ads_enabled" (boolean, default true).</li>
 * <li>Normal interstitials: incrementAdCounter adds 1 to "ad_counter". canShowAd is true when
 * the counter has reached "ad_interval" (int, default 3), and then sets the counter back to 0;
 * otherwise false. With the default, every third call is due.</li>
 * <li>Banner rotation: the same rule with "rotate_counter" and "rotate_interval" (default 3).</li>
 * <li>Direct interstitials: incrementDirectAdCounter adds 1 to "rotate_ad_direct_counter".
 * canShowDirectAd is true while that counter is at or above "ad_direct_counter_rotate" (int,
 * default 3) and leaves the counter alone; onDirectAdShown sets it back to 0. These are the keys
 * MyApplication.checkPreLoadInterstitialAd reads (it preloads only when both are stored above
 * 0).</li>
 * <li>An interval of 0 or less counts as 1 (due on every call).</li>
 * <li>canRequestInterstitial is false while the last show ("previous_load_add_timemills") is less
 * than "interstitial_gap_seconds" (int, default 30) ago, or while today's load errors have reached
 * "ad_error_limit" (int, default 5); otherwise true.</li>
 * <li>Load errors: incrementDirectAdErrors, incrementFacebookDirectAdError,
 * incrementGoogleDirectAdError and handleMissingAdIds each add 1 to one count, "ad_errors". The
 * count belongs to the day in "ad_errors_date" (dd-MM-yyyy) and starts again from 0 on a new
 * day.</li>
 * </ul>
 */
public class AdHelper {
    public static final String TAG = "AdHelper";

    private static final int DEFAULT_INTERVAL = 3;
    private static final int DEFAULT_GAP_SECONDS = 30;
    private static final int DEFAULT_ERROR_LIMIT = 5;

    private AdHelper() {
    }

    public static boolean isAdsEnabled(Context context, String tag) {
        boolean enabled = AppUtils.getBoolean(context, "ads_enabled", true);
        if (!enabled) {
            Logger.log(tag, "ads disabled");
        }
        return enabled;
    }

    public static void incrementAdCounter(Context context) {
        increment(context, "ad_counter");
    }

    public static boolean canShowAd(Context context) {
        return takeTurn(context, "ad_counter", "ad_interval");
    }

    public static void incrementRotateCounter(Context context) {
        increment(context, "rotate_counter");
    }

    public static boolean canShowRotateAd(Context context) {
        return takeTurn(context, "rotate_counter", "rotate_interval");
    }

    public static void incrementDirectAdCounter(Context context) {
        increment(context, "rotate_ad_direct_counter");
    }

    public static boolean canShowDirectAd(Context context) {
        return AppUtils.getInt(context, "rotate_ad_direct_counter", 0) >= interval(context, "ad_direct_counter_rotate");
    }

    public static void onDirectAdShown(Context context) {
        AppUtils.putInt(context, "rotate_ad_direct_counter", 0);
    }

    public static boolean canRequestInterstitial(Context context, String tag) {
        long elapsed = System.currentTimeMillis() - AppUtils.getLong(context, "previous_load_add_timemills", 0);
        long gap = AppUtils.getInt(context, "interstitial_gap_seconds", DEFAULT_GAP_SECONDS) * 1000L;
        if (elapsed >= 0 && elapsed < gap) {
            Logger.log(tag, "interstitial shown " + elapsed + " ms ago");
            return false;
        }
        int errors = todayErrors(context);
        if (errors >= AppUtils.getInt(context, "ad_error_limit", DEFAULT_ERROR_LIMIT)) {
            Logger.log(tag, "ad load errors today: " + errors);
            return false;
        }
        return true;
    }

    public static void incrementDirectAdErrors(Context context) {
        addError(context);
    }

    public static void incrementFacebookDirectAdError(Context context) {
        addError(context);
    }

    public static void incrementGoogleDirectAdError(Context context) {
        addError(context);
    }

    /**
     * No interstitial id for the ad setting: counted as a load error.
     */
    public static void handleMissingAdIds(Context context) {
        Logger.log(TAG, "no interstitial id");
        addError(context);
    }

    private static void increment(Context context, String key) {
        AppUtils.putInt(context, key, AppUtils.getInt(context, key, 0) + 1);
    }

    private static int interval(Context context, String key) {
        return Math.max(1, AppUtils.getInt(context, key, DEFAULT_INTERVAL));
    }

    private static boolean takeTurn(Context context, String counterKey, String intervalKey) {
        if (AppUtils.getInt(context, counterKey, 0) >= interval(context, intervalKey)) {
            AppUtils.putInt(context, counterKey, 0);
            return true;
        }
        return false;
    }

    private static String today() {
        return AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
    }

    private static int todayErrors(Context context) {
        if (!today().equals(AppUtils.getString(context, "ad_errors_date", ""))) {
            return 0;
        }
        return AppUtils.getInt(context, "ad_errors", 0);
    }

    private static void addError(Context context) {
        int errors = todayErrors(context) + 1;
        AppUtils.putString(context, "ad_errors_date", today());
        AppUtils.putInt(context, "ad_errors", errors);
        Logger.log(TAG, "ad load errors today: " + errors);
    }
}
