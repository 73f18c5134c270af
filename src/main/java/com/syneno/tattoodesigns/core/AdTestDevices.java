package com.syneno.tattoodesigns.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * Ad test-device ids, and the store and share actions. Store links name this app by
 * context.getPackageName(); the publisher page by PUBLISHER.
 */
public class AdTestDevices {
    public static final String TAG_MI4i_DEVICE = "YOUR_TEST_DEVICE_ID_1";
    public static final String TAG_XIAOMI_DEVICE = "YOUR_TEST_DEVICE_ID_2";
    public static final String TAG_HTC_DEVICE = "YOUR_TEST_DEVICE_ID_3";
    public static final String TAG_SAMSUNG_DEVICE = "YOUR_TEST_DEVICE_ID_4";
    public static final String TEST_DEVICE_1 = TAG_MI4i_DEVICE;
    public static final String TEST_DEVICE_2 = TAG_XIAOMI_DEVICE;
    public static final String TEST_DEVICE_3 = TAG_HTC_DEVICE;
    public static final String TEST_DEVICE_4 = TAG_SAMSUNG_DEVICE;
    /**
     * Default of "last_user_update_data" (dd-MM-yyyy), long past.
     */
    public static final String TAG_RESET_DATE = "01-01-2018";

    private static final String PUBLISHER = "Syneno";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final int MAX_IMAGE_SIZE = 720;

    private AdTestDevices() {
    }

    /**
     * "show_startapp_ad" (default true): a StartApp interstitial rather than its exit ad.
     */
    public static boolean shouldShowStartAppAd(Context context) {
        return AppUtils.getBoolean(context, "show_startapp_ad", true);
    }

    static String storeLink(Context context) {
        return STORE_PAGE + context.getPackageName();
    }

    /**
     * The store app's page of packageName, or the web page when no store app is there.
     */
    public static void openStorePage(Context context, String packageName) {
        open(context, "market://details?id=" + packageName, STORE_PAGE + packageName);
    }

    /**
     * Launches the installed app, or its store page when it has no launcher activity.
     */
    public static void openApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                start(context, intent);
                return;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        openStorePage(context, packageName);
    }

    public static void rateApp(Context context) {
        openStorePage(context, context.getPackageName());
    }

    public static void openMoreApps(Context context) {
        open(context, "market://search?q=pub:" + PUBLISHER,
                "https://play.google.com/store/apps/developer?id=" + PUBLISHER);
    }

    /**
     * A plain-text share of the app's name and store link, through a chooser.
     */
    public static void shareApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, buildShareText(context, context.getString(R.string.app_name)));
            start(context, Intent.createChooser(intent, context.getString(R.string.btn_tell_a_friend)));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void tellAFriend(Context context) {
        shareApp(context);
    }

    /**
     * text, a line break and the app's store link.
     */
    public static String buildShareText(Context context, String text) {
        return (text != null ? text : "") + "\n" + storeLink(context);
    }

    public static String getShareText(Context context, String text) {
        return buildShareText(context, text);
    }

    /**
     * Thumbnail size for design urls: the screen width, 720 at most.
     */
    public static int getImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return fit(metrics.widthPixels);
    }

    /**
     * Detail image size for design urls: the screen height, 720 at most.
     */
    public static int getRequiredHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return fit(metrics.heightPixels);
    }

    private static int fit(int pixels) {
        return pixels > 0 ? Math.min(pixels, MAX_IMAGE_SIZE) : MAX_IMAGE_SIZE;
    }

    private static void open(Context context, String appUri, String webUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
            PackageManager pm = context.getPackageManager();
            if (intent.resolveActivity(pm) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
            }
            start(context, intent);
        } catch (Exception e) {
            Logger.logException(e);
            try {
                start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
