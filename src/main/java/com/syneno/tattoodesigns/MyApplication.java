/*
 * Holds app-wide state and services that the activities share. On start it registers Facebook test
 * devices, saves a user-agent string in preferences and configures the process-wide image loader.
 * It also offers helpers for media scanning, Firebase event logging and the shared image list.
 * Interstitials follow one cycle: preLoadInterstitialAd chooses a network from the stored mode,
 * ids and last-network flag, and a failed load counts an error and may chain up to two further
 * loads on the other network. showDirectAd then shows whichever ad is loaded, and the close or
 * dismiss listener drops that ad, preloads the next one and completes the caller's callback. The
 * two interstitial fields, adCallback and several preference keys are the state these steps share.
 */
package com.syneno.tattoodesigns;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.objects.ImageData;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AdHelper;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import android.support.multidex.MultiDexApplication;
import android.support.multidex.MultiDex;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.syneno.tattoodesigns.startup.AppInitializer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Application object that outlives every activity. It holds the shared image list, the total
 * image count, the analytics instance and at most one Facebook and one Admob interstitial, and it
 * runs the preload, show and fallback cycle for those interstitials.
 */
public class MyApplication extends MultiDexApplication {
    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Replaced on every Facebook load and set to null after a load error, a click or a dismissal;
     * showDirectAd and checkPreLoadInterstitialAd treat null as nothing loaded.
     */
    private InterstitialAd facebookInterstitial;
    /**
     * Replaced with a new instance on every Admob load and set to null after a load failure or a
     * close; null means no Admob ad is available to show.
     */
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    /**
     * Holds only what setTotalImageCount stored; nothing keeps it in step with the size of
     * imageDataList, so the two can differ.
     */
    private int totalImageCount = 0;
    /**
     * Null until initAnalytics runs, and onCreate does not call it, so logSelectContent and
     * logScreenView send nothing before some caller does.
     */
    private FirebaseAnalytics analytics;
    /**
     * One list object for the life of the process: setImageDataList refills it in place and
     * getImageDataList hands out this same instance.
     */
    private ArrayList<ImageData> imageDataList = new ArrayList<>();
    /**
     * Callback of the most recent showDirectAd call; it is never cleared, and a later showDirectAd
     * replaces it before the earlier ad has ended, so only the latest caller gets onComplete.
     */
    private AdCallback adCallback;

    @Override
    protected void attachBaseContext(final Context base)
    {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before onCreate, so whatever
        // MultiDex installs is in place before the rest of this class runs.
        MultiDex.install(this);
    }

    /**
     * No interstitial is loaded here; loading starts only when a caller invokes
     * preLoadInterstitialAd, checkPreLoadInterstitialAd or showDirectAd.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The Facebook SDK serves test ads to the devices added here; Admob requests use their own
        // list taken from AdTestDevices in loadGoogleInterstitial.
        List<String> testDevices = new ArrayList<>();
        testDevices.add("YOUR_TEST_DEVICE_ID_1");
        testDevices.add("YOUR_TEST_DEVICE_ID_2");
        testDevices.add("YOUR_TEST_DEVICE_ID_3");
        testDevices.add("YOUR_TEST_DEVICE_ID_4");
        AdSettings.addTestDevices(testDevices);
        AdSettings.setTestAdType(AdSettings.TestAdType.DEFAULT);
        // Log the ad test mode and mediation service.
        Logger.log(logTag, "isTestMode:" + AdSettings.isTestMode(MyApplication.this.getApplicationContext()));
        Logger.log(logTag, "getMediationService:" + AdSettings.getMediationService());
        AppInitializer.init(getApplicationContext());
        AppUtils.init(true, getApplicationContext());
        try {
            // The suffix comes from this package's own info, read twice; for versionCode 12 and
            // versionName "1.4" it is "(12;1.4)".
            String userAgent = "(" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ";" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
            // The system HTTP agent goes first with no space between, so the stored text is the
            // agent followed directly by "(12;1.4)"; if the property is unset, concatenation gives
            // "null(12;1.4)".
            userAgent = System.getProperty("http.agent") + userAgent;
            AppUtils.putString(getApplicationContext(), "USER_AGENT", userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing is stored in this case, so any USER_AGENT value saved by an earlier run
            // stays in place.
            Logger.logException(e);
        }
        initImageLoader();
    }

    /**
     * Any failure, including a null cache directory, is only logged and leaves ImageLoader without
     * this configuration.
     */
    public void initImageLoader() {
        try {
            // The true flag asks for the external cache directory when it can be used and the
            // internal one otherwise; this directory backs the disk cache built below.
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
            Logger.log(logTag, "cacheDir:" + cacheDir.getAbsolutePath());
            // Defaults for every display call that passes no options: images are kept in memory
            // and on disk, turned by their EXIF data and decoded at four bytes per pixel, so a
            // 1000 by 1000 image takes 4,000,000 bytes in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // Only one in-memory copy per image URI is kept whatever size is requested, disk files
            // are named from the URI hash code, and the disk cache in cacheDir has no size limit
            // set.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .defaultDisplayImageOptions(options).build();
            // ImageLoader is a process-wide singleton, so this configuration serves every later
            // ImageLoader.getInstance() caller in the app.
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Asks the media scanner to index one file, then from its completion callback sends a
     * broadcast for the returned content Uri; a null file throws inside the try and is only
     * logged.
     */
    public void refreshGallery(File file) {
        try {
            // Passing null for the MIME types lets the scanner work the type out from the file
            // extension.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(final String path, Uri uri) {
                    Logger.log(logTag, "Gallery Refreshed Successfully");
                    try {
                        if (path != null) {
                            Logger.log(logTag, "Gallery Refreshed path:" + path);
                        }
                        // The scanner reports a null Uri when scanning failed, so the method stops
                        // here after logging the path.
                        if (uri == null) {
                            return;
                        }
                        Logger.log(logTag, "Gallery Refreshed uri:" + uri);
                        try {
                            // Each broadcast has its own try, so a send that throws is printed and
                            // does not reach the outer handlers or stop the callback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                try {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    mediaScanIntent.setData(uri);
                                    getApplicationContext().sendBroadcast(mediaScanIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same scan as refreshGallery, but it only logs the result and sends no broadcast.
     */
    public void notifyMediaScanner(File file) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(final String path, Uri uri) {
                    Logger.log(logTag, "Gallery Refreshed Successfully");
                    try {
                        // Either value may be absent in the callback; each is logged only when
                        // present, and nothing else happens.
                        if (uri != null) {
                            Logger.log(logTag, "Gallery Refreshed uri:" + uri);
                        }
                        if (path != null) {
                            Logger.log(logTag, "Gallery Refreshed path:" + path);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Plain setter with no range check; zero and negative values are stored as given.
     */
    public void setTotalImageCount(int totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    public int getTotalImageCount() {
        return this.totalImageCount;
    }

    /**
     * Replaces the shared list contents in place, then picks one random entry and saves it as JSON
     * under APP_NOTIFY_DATA for later reading.
     */
    public void setImageDataList(ArrayList<ImageData> imageDatas) {
        // Clearing comes first, so a null argument leaves the shared list empty, and the
        // NullPointerException from addAll reaches the caller because it sits outside the try.
        this.imageDataList.clear();
        this.imageDataList.addAll(imageDatas);
        try {
            // Lists of size 0 or 1 save nothing, so APP_NOTIFY_DATA keeps whatever an earlier call
            // stored; with 5 entries the index comes from AppUtils.randomInt(0, 4).
            if (imageDatas.size() > 1) {
                ImageData imageData = imageDatas.get(AppUtils.randomInt(0, imageDatas.size() - 1));
                // Gson turns the chosen ImageData fields into a JSON string, which is both logged
                // and saved.
                String jsonString = new Gson().toJson(imageData);
                Logger.log(logTag, "Category::" + jsonString);
                AppUtils.putString(getApplicationContext(), "APP_NOTIFY_DATA", jsonString);

            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns the live shared list rather than a copy; a caller's changes are seen by every other
     * caller until setImageDataList refills it.
     */
    public ArrayList<ImageData> getImageDataList() {
        return this.imageDataList;
    }

    /**
     * Sets up the Firebase instance used by the logging methods; if a later setter throws, the
     * exception is only logged and analytics stays assigned with part of its settings applied.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void initAnalytics() {
        try {
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setAnalyticsCollectionEnabled(true);
            analytics.setMinimumSessionDuration(10000); //10 seconds
            analytics.setSessionTimeoutDuration(1800000); //30 minutes
            // The user id is taken from AppUtils, so every event from this install carries the
            // same id.
            analytics.setUserId(AppUtils.getUserId(getApplicationContext()));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Reports only whether the Google Play services package is present; its version is not
     * checked, so an outdated copy still counts as installed.
     */
    private boolean isPlayServicesInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // Only whether this lookup throws NameNotFoundException decides the result; the
            // returned info is not used.
            pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.log("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Sends a SELECT_CONTENT event; ordinary content types go in unchanged, while the ad network
     * names get a Play services note on the type and device details in VALUE.
     */
    public void logSelectContent(String contentName, String contentType, String contentId) {
        try {
            // The match ignores case, so "admob", "FACEBOOK" and "start app" all take the ad
            // branch; a null contentType throws here and the event is skipped after the catch logs
            // it.
            if ((!(contentType.equalsIgnoreCase("Admob"))) && (!(contentType.equalsIgnoreCase("Facebook"))) && (!(contentType.equalsIgnoreCase("Start App")))) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                if (analytics != null) {
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            } else {
                // This form, with a space after the colon and no screen text, is kept only when
                // reading screen_information throws.
                String deviceInfo = Build.MANUFACTURER + ": " + Build.MODEL;
                try {
                    // The pieces join with no separator after the model: for maker M, model X1 and
                    // stored screen text S the value is "M:X1S".
                    deviceInfo = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getString(getApplicationContext(), "screen_information", "");
                } catch (Exception e) {
                    Logger.logException(e);
                }
                String play_service_available;
                // Example: contentType "Admob" with the package present gives CONTENT_TYPE
                // "Admob:GPS Available".
                if (isPlayServicesInstalled()) {
                    play_service_available = "GPS Available";
                } else {
                    play_service_available = "GPS Not Available";
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType + ":" + play_service_available);
                bundle.putString(FirebaseAnalytics.Param.VALUE, deviceInfo);
                if (analytics != null) {
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Passing null as the class override lets Firebase record the activity's own class name as the
     * screen class; nothing is sent while analytics is null.
     */
    public void logScreenView(Activity activity, String contentName) {
        try {
            if (analytics != null) {
                analytics.setCurrentScreen(activity, contentName, null);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Prefers a loaded Admob ad, then a loaded Facebook ad; when neither is ready it counts a
     * missed chance through AdHelper and starts a preload.
     */
    public void showDirectAd(AdCallback adCallback) {
        // Stored before any branch, so whichever listener ends the shown ad completes this
        // callback.
        this.adCallback = adCallback;
        if ((googleInterstitial != null) && (googleInterstitial.isLoaded())) {
            Logger.log(AdHelper.TAG, "processDirectAd : interstitialGooglePreLoadAd Already Loaded");
            try {
                AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Loaded Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }
            // true after an Admob show and false after a Facebook show; with
            // check_previous_load_add_data on, preLoadInterstitialAd reads true as load Facebook
            // next and false as load Admob next, so shown networks take turns.
            AppUtils.putBoolean(getApplicationContext(), "previous_load_add_data", true);
            AdHelper.onDirectAdShown(getApplicationContext());
            // AdHelper is told and the time saved before show() is called, so both are recorded
            // even if the ad never appears.
            AppUtils.putLong(getApplicationContext(), "previous_load_add_timemills", System.currentTimeMillis());
            googleInterstitial.show();
        } else if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
            Logger.log(AdHelper.TAG, "processDirectAd : interstitialFacebookPreLoadAd Already Loaded");
            try {
                AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Loaded Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }
            AppUtils.putBoolean(getApplicationContext(), "previous_load_add_data", false);
            AdHelper.onDirectAdShown(getApplicationContext());
            AppUtils.putLong(getApplicationContext(), "previous_load_add_timemills", System.currentTimeMillis());
            facebookInterstitial.show();
        } else {
            Logger.log(AdHelper.TAG, "processDirectAd: increment counter canshow ad but ad not loaded");
            AdHelper.incrementDirectAdCounter(getApplicationContext());
            preLoadInterstitialAd();
            // With nothing loaded the caller is released at once. Otherwise onComplete comes
            // from the dismiss or close listener after the ad.
            if (this.adCallback != null) {
                this.adCallback.onComplete(true);
            }
        }
    }

    /**
     * Preloads only when the stored counters rotate_ad_direct_counter and ad_direct_counter_rotate
     * are both above zero and no ad is already loaded; with either counter at its default 0
     * nothing happens.
     */
    public void checkPreLoadInterstitialAd() {
        Logger.log(AdHelper.TAG, "%%%%%%%%%%%% checkPreLoadInterstitialAd %%%%%%%%%%%%");
        int rotate_ad_direct_counter = AppUtils.getInt(getApplicationContext(), "rotate_ad_direct_counter", 0);
        int ad_direct_counter_rotate = AppUtils.getInt(getApplicationContext(), "ad_direct_counter_rotate", 0);
        Logger.log(AdHelper.TAG, "checkPreLoadInterstitialAd %%%% rotate_ad_direct_counter:" + rotate_ad_direct_counter);
        Logger.log(AdHelper.TAG, "checkPreLoadInterstitialAd %%%% ad_direct_counter_rotate:" + ad_direct_counter_rotate);
        if ((rotate_ad_direct_counter > 0) && (ad_direct_counter_rotate > 0)) {
            // Facebook is tested first here, the reverse of showDirectAd, but a loaded ad on
            // either network is enough to skip the preload.
            if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
                Logger.log(AdHelper.TAG, "checkPreLoadInterstitialAd interstitialFacebookPreLoadAd Already Loaded");
            } else if ((googleInterstitial != null) && (googleInterstitial.isLoaded())) {
                Logger.log(AdHelper.TAG, "checkPreLoadInterstitialAd interstitialGooglePreLoadAd Already Loaded");
            } else {
                Logger.log(AdHelper.TAG, "checkPreLoadInterstitialAd preLoadInterstitialAd");
                preLoadInterstitialAd();
            }

        }
        Logger.log(AdHelper.TAG, "%%%%%%%%%%%% checkPreLoadInterstitialAd %%%%%%%%%%%%");
    }

    /**
     * Chooses the network for the next interstitial from add_data (default 4) and the stored ids,
     * and starts a first attempt with isFallback false; the load listeners decide any fallback
     * after that.
     */
    public void preLoadInterstitialAd() {
        //Preload Interstitial AD
        Logger.log(AdHelper.TAG, "preLoadInterstitialAd");
        try {
            // add_data is read again for each comparison, so a value outside 1 to 4 fails all four
            // tests and reaches the last else.
            if (AppUtils.getInt(getApplicationContext(), "add_data", 4) == 1) {
                /**
                 * =============================================================================
                 * 1 == Admob-Facebook
                 * =============================================================================
                 */
                if ((AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0)
                        && (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0)) {
                    // With both ids present and check_previous_load_add_data on (its default),
                    // previous_load_add_data picks the network; it also defaults to true, so a
                    // fresh install in mode 1 starts with Facebook.
                    if (AppUtils.getBoolean(getApplicationContext(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getApplicationContext(), "previous_load_add_data", true)) {
                            // Both branches call loadFacebookInterstitial(false), so the held
                            // instance's state does not change the outcome; the load destroys that
                            // instance first.
                            if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                                loadFacebookInterstitial(false);
                            } else {
                                loadFacebookInterstitial(false);
                            }
                        } else {
                            // Both branches start a new Admob first attempt whatever state the
                            // held instance is in.
                            if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                                loadGoogleInterstitial(false);
                            } else {
                                loadGoogleInterstitial(false);
                            }
                        }
                    } else if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                        // With the previous-network check turned off, mode 1 always starts with
                        // Admob.
                        loadGoogleInterstitial(false);
                    } else {
                        loadGoogleInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 1 == Only Admob
                 * =============================================================================
                 */
                else if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0) {
                    // Only the Admob id is stored; if this load fails, the mode 1 rule chains to
                    // Facebook, and the empty Facebook id there is counted as a Facebook error.
                    if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                        loadGoogleInterstitial(false);
                    } else {
                        loadGoogleInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 1 == Only Facebook
                 * =============================================================================
                 */
                else if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    // Only the Facebook id is stored; a failure here counts a Facebook error and
                    // the mode 1 rule then finds the Admob id empty and counts an Admob error too.
                    if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                        loadFacebookInterstitial(false);
                    } else {
                        loadFacebookInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 1 == No interstitial id
                 * =============================================================================
                 */
                else {
                    // Neither id is stored, so no load starts and AdHelper deals with the missing
                    // ids.
                    AdHelper.handleMissingAdIds(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 4) == 2) {
                /**
                 * =============================================================================
                 * 2 == Facebook-Admob
                 * =============================================================================
                 */
                if ((AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0)
                        && (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0)) {
                    // While the previous-network check is on, mode 2 with both ids behaves exactly
                    // like mode 1; it differs only when the check is off.
                    if (AppUtils.getBoolean(getApplicationContext(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getApplicationContext(), "previous_load_add_data", true)) {
                            if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                                loadFacebookInterstitial(false);
                            } else {
                                loadFacebookInterstitial(false);
                            }
                        } else {
                            if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                                loadGoogleInterstitial(false);
                            } else {
                                loadGoogleInterstitial(false);
                            }
                        }
                    } else if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                        // With the check off, mode 2 always starts with Facebook.
                        loadFacebookInterstitial(false);
                    } else {
                        loadFacebookInterstitial(false);
                    }
                }

                /**
                 * =============================================================================
                 * 2 == Only Facebook
                 * =============================================================================
                 */
                else if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    // Mode 2 tests the Facebook id before the Admob id; with only one id stored
                    // the same network is chosen as in mode 1.
                    if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                        loadFacebookInterstitial(false);
                    } else {
                        loadFacebookInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 2 == Only Admob
                 * =============================================================================
                 */
                else if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0) {
                    // Only Admob can load here; if it fails, mode 2 always chains to Facebook, and
                    // the empty Facebook id there is counted as a Facebook error.
                    if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                        loadGoogleInterstitial(false);
                    } else {
                        loadGoogleInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 2 == No interstitial id
                 * =============================================================================
                 */
                else {
                    AdHelper.handleMissingAdIds(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 4) == 3) {
                /**
                 * =============================================================================
                 * 3 == Facebook only
                 * =============================================================================
                 */
                if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    // Mode 3 never loads Admob from here, and a failed first Facebook attempt in
                    // this mode is only counted, since no fallback rule in the Facebook listener
                    // covers mode 3.
                    if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                        loadFacebookInterstitial(false);
                    } else {
                        loadFacebookInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 3 == No Facebook interstitial id
                 * =============================================================================
                 */
                else {
                    // An empty Facebook id is counted as a Facebook error instead of going to
                    // handleMissingAdIds as in modes 1 and 2.
                    AdHelper.incrementFacebookDirectAdError(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 4) == 4) {
                /**
                 * =============================================================================
                 * 4 == Admob only
                 * =============================================================================
                 */
                if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0) {
                    // Mode 4 is also used when add_data was never stored; a failed first Admob
                    // attempt here is counted once and starts no Facebook load.
                    if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                        loadGoogleInterstitial(false);
                    } else {
                        loadGoogleInterstitial(false);
                    }
                }
                /**
                 * =============================================================================
                 * 4 == No Admob interstitial id
                 * =============================================================================
                 */
                else {
                    AdHelper.incrementGoogleDirectAdError(getApplicationContext());
                }
            } else {
                /**
                 * =============================================================================
                 * Unknown ad setting
                 * =============================================================================
                 */
                AdHelper.handleMissingAdIds(getApplicationContext());
            }
        } catch (Exception e) {
            // Any exception while choosing is only logged; the caller gets no sign that no load
            // was started.
            Logger.logException(e);
        }
    }


    /**
     * isFallback is false for a load started by preLoadInterstitialAd and true for a fallback
     * started by the other network's failure. It decides how far the failure handler chains. Each
     * call destroys the instance held and builds a new one in the field.
     */
    private void loadFacebookInterstitial(final boolean isFallback) {
        Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd new load");
        // Destroying the held instance means a loaded but unshown Facebook ad is discarded
        // whenever a new Facebook load starts.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        // The placement id is read at load time, so a changed facebook_interstitial_id takes
        // effect from the next load.
        facebookInterstitial = new InterstitialAd(getApplicationContext(), AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID"));
        // The listener methods read and clear the facebookInterstitial field itself, not a
        // captured reference to this instance.
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:onLoggingImpression");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:onInterstitialDismissed");
                // The shown ad is released first, so showDirectAd cannot pick it again; the
                // preload then starts before onComplete, so the next load is under way when the
                // caller resumes.
                if (facebookInterstitial != null) {
                    facebookInterstitial.destroy();
                    facebookInterstitial = null;
                }
                try {
                    AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Closed");
                } catch (Exception e) {
                    Logger.logException(e);
                }
                preLoadInterstitialAd();
                if (adCallback != null) {
                    adCallback.onComplete(true);
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:onError" + adError.getErrorMessage());
                    if (facebookInterstitial != null) {
                        facebookInterstitial.destroy();
                        facebookInterstitial = null;
                    }
                    AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Failed To ReceiveAd");
                    // false sends the next preLoadInterstitialAd in modes 1 and 2 to Admob while
                    // the previous-network check is on.
                    AppUtils.putBoolean(getApplicationContext(), "previous_load_add_data", false);

                    // A first attempt is always counted here. A fallback load is counted only if
                    // it reaches the isFallback branch at the end, where no further load is started.
                    if (!isFallback) {
                        Logger.log(AdHelper.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                        AdHelper.incrementFacebookDirectAdError(getApplicationContext());
                    }
                    // A Facebook failure in mode 1 falls back to Admob even when this load was
                    // itself a fallback, while modes 4 and 2 fall back only from a first attempt.
                    // Example in mode 1: Admob first fails, the Facebook fallback fails, Admob is
                    // tried again with isFallback true, and that failure ends in the Admob handler's
                    // last branch.
                    if ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 1) || ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 4 && !isFallback))) {
                        if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0) {
                            if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                                // Both branches start the Admob fallback with isFallback true,
                                // which limits how far its own failure can chain.
                                loadGoogleInterstitial(true);
                            } else {
                                loadGoogleInterstitial(true);
                            }
                        } else {
                            // With no Admob id the chain ends here, counted as an Admob error.
                            AdHelper.incrementGoogleDirectAdError(getApplicationContext());
                        }
                    } else if ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 2) && (!isFallback)) {
                        if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() != 0) {
                            if ((googleInterstitial != null) && (!googleInterstitial.isLoaded()) && (!googleInterstitial.isLoading())) {
                                loadGoogleInterstitial(true);
                            } else {
                                loadGoogleInterstitial(true);
                            }
                        } else {
                            AdHelper.incrementGoogleDirectAdError(getApplicationContext());
                        }
                    } else if (isFallback) {
                        // Reached for a failed Facebook fallback in modes 2, 3 and 4; in mode 1 a
                        // failed Facebook fallback chains to Admob, so its failure is counted only
                        // as an Admob error.
                        Logger.log(AdHelper.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                        AdHelper.incrementFacebookDirectAdError(getApplicationContext());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:new onAdLoaded");
                    // Tests the field, which a newer load may have replaced or an error cleared,
                    // before sending the event.
                    if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
                        try {
                            AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Displayed");
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    Logger.log(AdHelper.TAG, "interstitialFacebookPreLoadAd:onAdClicked");
                    AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Clicked");
                    // A click drops the ad at once, so showDirectAd and checkPreLoadInterstitialAd
                    // see no Facebook ad afterwards; no preload starts from here.
                    if (facebookInterstitial != null) {
                        facebookInterstitial.destroy();
                        facebookInterstitial = null;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        facebookInterstitial.loadAd();
    }

    /**
     * Builds a fresh Admob interstitial in the field, requests an ad, then attaches a listener
     * whose close and failure handling mirrors the Facebook loader, with the same isFallback
     * counting.
     */
    private void loadGoogleInterstitial(final boolean isFallback) {
        Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd New Load");
        // The held instance is replaced without further calls on it; the new one is built with the
        // Application as its context.
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        googleInterstitial.setAdUnitId(AppUtils.getString(getApplicationContext(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID"));
        // The four AdTestDevices ids get test ads for this request.
        googleInterstitial.loadAd(new AdRequest.Builder()
                .addTestDevice(AdTestDevices.TEST_DEVICE_1)
                .addTestDevice(AdTestDevices.TEST_DEVICE_2)
                .addTestDevice(AdTestDevices.TEST_DEVICE_3)
                .addTestDevice(AdTestDevices.TEST_DEVICE_4)
                .build());
        // Its methods use the googleInterstitial field, which a later load may already have
        // replaced when a callback runs.
        googleInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: New onAdLoaded");
                    if (googleInterstitial.isLoaded()) {
                        try {
                            AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Displayed");
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdOpened");
                    AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Clicked");
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                try {
                    // Clearing the field makes showDirectAd and checkPreLoadInterstitialAd see no
                    // Admob ad.
                    if (googleInterstitial != null) {
                        googleInterstitial = null;
                    }
                    Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdFailedToLoad" + errorCode);
                    AnalyticsUtils.logEvent(getApplicationContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Failed To ReceiveAd");
                    // true sends the next preLoadInterstitialAd in modes 1 and 2 to Facebook while
                    // the previous-network check is on.
                    AppUtils.putBoolean(getApplicationContext(), "previous_load_add_data", true);
                    // Same counting rule as the Facebook handler: first attempts here, fallbacks
                    // only in the final isFallback branch.
                    if (!isFallback) {
                        Logger.log(AdHelper.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                        AdHelper.incrementGoogleDirectAdError(getApplicationContext());
                    }
                    // Mirror of the Facebook rule: mode 2 always falls back to Facebook, while
                    // modes 3 and 1 do so only from a first attempt. A mode 2 run can go Facebook,
                    // Admob, Facebook, and the last failure ends in the isFallback branch of the
                    // Facebook handler without another load.
                    if ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 2) || ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 3 && !isFallback))) {
                        if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                            if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                                // Both branches start the Facebook fallback with isFallback true;
                                // loadFacebookInterstitial destroys any held Facebook instance
                                // first.
                                loadFacebookInterstitial(true);
                            } else {
                                loadFacebookInterstitial(true);
                            }
                        } else {
                            // With no Facebook id the chain ends here, counted as a Facebook
                            // error.
                            AdHelper.incrementFacebookDirectAdError(getApplicationContext());
                        }
                    } else if ((AppUtils.getInt(getApplicationContext(), "add_data", 4) == 1) && (!isFallback)) {
                        if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                            if ((facebookInterstitial != null) && (!facebookInterstitial.isAdLoaded())) {
                                loadFacebookInterstitial(true);
                            } else {
                                loadFacebookInterstitial(true);
                            }
                        } else {
                            AdHelper.incrementFacebookDirectAdError(getApplicationContext());
                        }
                    } else if (isFallback) {
                        // Reached for a failed Admob fallback in modes 1, 3 and 4; mode 2 always
                        // chains on to Facebook, so it never gets here.
                        Logger.log(AdHelper.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                        AdHelper.incrementGoogleDirectAdError(getApplicationContext());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdOpened");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.log(AdHelper.TAG, "interstitialGooglePreLoadAd: onAdClosed");
                // As with the Facebook dismissal, the field is cleared first so the closed ad
                // cannot be shown again.
                if (googleInterstitial != null) {
                    googleInterstitial = null;
                }
                // The next load starts before onComplete, so the caller resumes with a preload
                // already running.
                preLoadInterstitialAd();
                if (adCallback != null) {
                    adCallback.onComplete(true);
                }
            }
        });
    }
}
