/*
 * Places banner, native and full-screen ads from Facebook Audience Network, AdMob and StartApp in
 * an activity, choosing the network from values in AppUtils preferences: add_data, the stored ad
 * unit ids, and flags that remember which network last succeeded. Banners go into the layout's
 * adLayout container. When a banner fails, its network's listener retries it once, then switches
 * to the other network or to StartApp. Interstitials are chosen the same way and show as soon as
 * they load; when no interstitial can be had, the flow ends in showInterstitialOrExit. AdHelper
 * counters decide how often ads appear. Lifecycle overrides pause, resume and release the ad
 * objects, and two helpers request and check storage permission.
 */
package com.syneno.tattoodesigns;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AdHelper;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.Date;

public class AdHostActivity extends AppCompatActivity {

    /**
     * Public so subclasses can reach it. requestStoragePermission uses it only when the permission
     * was asked for before and the platform gives no rationale, so a plain request would not show
     * the system prompt.
     */
    public MessageHelper permissionHelper = new MessageHelper();
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity, which is the main thread. Runs of rotateRunnable posted here can therefore change
     * view visibility directly.
     */
    public Handler handler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * rotateEnabled copies the rotate_data preference and is refreshed by loadBanner and
     * refreshRotateAd. rotateHidden records which half of the hide-then-show cycle rotateRunnable
     * is in, and refreshRotateAd resets it to false before each cycle.
     */
    private boolean rotateEnabled = false;
    private boolean rotateHidden = true;
    /**
     * Set true only by a banner listener's load callback and cleared at the start of every banner
     * load and on every banner failure. refreshRotateAd does nothing while it is false, so a
     * banner that is still loading or has failed is never rotated.
     */
    private boolean adLoaded = false;
    /**
     * The adLayout LinearLayout from the activity's layout, looked up on first use by the load
     * methods. Its tag holds the name of the network whose banner is showing, and refreshRotateAd
     * reads that tag.
     */
    private LinearLayout adContainer;
    private NativeAdScrollView nativeAdScrollView;
    private NativeAdsManager nativeAdsManager;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitialAd;
    private InterstitialAd facebookInterstitialAd;
    private AdView facebookBannerView;
    private com.google.android.gms.ads.AdView adMobBannerView;
    /**
     * One StartApp object per activity, created with the activity as context. The StartApp
     * interstitial and the exit path in showInterstitialOrExit both use it, and the lifecycle
     * overrides forward their events to it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    private boolean nativeAdLoaded = false;
    private String logTag = "LocalBaseActivity";
    /**
     * One listener shared by every Facebook banner this activity creates. Its failure path and the
     * AdMob listener's failure path call each other's load methods, so the two together form the
     * banner fallback chain.
     */
    private AdListener facebookBannerListener = new AdListener() {
        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.log(logTag, "adFacebookListener:onLoggingImpression");
        }

        @Override
        public void onError(Ad ad, AdError e) {
            try {
                Logger.log(logTag, "adFacebookListener:onError" + e.getErrorMessage());
                adLoaded = false;
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Failed To ReceiveAd");

                // The failed AdView is destroyed and the container emptied and hidden before any
                // fallback runs, so the next load starts with an empty container and no stale tag.
                if (facebookBannerView != null) {
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.setTag(null);
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }

                // bannerRetried is shared with the AdMob listener. The first failure of either
                // network sets it and reloads the same network with isRetry true. Once it is set,
                // any later failure from either listener goes straight to the fallback below.
                if (!bannerRetried) {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Retry");

                    bannerRetried = true;
                    loadFacebookBanner(true);
                } else {
                    // Fallback after the Facebook retry also fails. Any add_data other than 2 or
                    // 3, including the default 4, goes to StartApp. With 2 or 3, AdMob is tried
                    // unless google_banner_id is empty. Example: add_data 2 with both ids set;
                    // Facebook fails twice, so loadAdMobBanner(true) requests the fixed BANNER
                    // size. If that fails too, the AdMob listener sees add_data 2 and loads
                    // StartApp, which ends the chain.
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) != 2 && AppUtils.getInt(getHostActivity(), "add_data", 4) != 3) {
                        loadStartAppBanner();
                    } else {
                        if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0) {
                            loadStartAppBanner();
                        } else {
                            // The flag is already true at this point. Keeping it true means an
                            // AdMob failure goes to its own fallback instead of starting another
                            // retry.
                            bannerRetried = true;
                            loadAdMobBanner(true);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                Logger.log(logTag, "adFacebookListener:onAdLoaded");
                // Writing false here, and true in the AdMob listener, makes loadBanner alternate
                // networks when check_previous_load_add_data is on. After a Facebook success the
                // next loadBanner picks AdMob; after an AdMob success it picks Facebook. With no
                // stored value the default true picks Facebook first.
                AppUtils.putBoolean(getHostActivity(), "previous_load_banner_add_data", false);
                adLoaded = true;
                if (adContainer != null) {
                    // The tag is set only after a successful load. refreshRotateAd reads it, and
                    // it returns early for "Facebook", so a Facebook banner is never hidden by
                    // rotation.
                    adContainer.setTag("Facebook");
                }
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            try {
                Logger.log(logTag, "adFacebookListener:onAdClicked");
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Clicked");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    };
    private boolean bannerRetried = false;
    /**
     * Listener shared by every AdMob banner. It mirrors the Facebook listener: it records success
     * in the same preference, and on failure it retries AdMob once and then falls back.
     */
    private com.google.android.gms.ads.AdListener adMobBannerListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            try {
                Logger.log(logTag, "adGoogleListener:onAdFailedToLoad" + i);
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Failed To ReceiveAd");
                // The failed AdView is destroyed and the container hidden first, so a fallback
                // that adds a new view starts from an empty layout.
                adLoaded = false;
                if (adMobBannerView != null) {
                    adMobBannerView.destroy();
                    adMobBannerView = null;
                }

                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.setTag(null);
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }

                if (!bannerRetried) {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Retry");

                    bannerRetried = true;
                    loadAdMobBanner(true);
                } else {
                    // Fallback after the AdMob retry fails. With add_data 1 or 4 the Facebook
                    // banner is tried unless facebook_banner_id is empty. With 2, 3 or any other
                    // value StartApp is loaded. Example: add_data 4 with both ids set; AdMob fails
                    // twice, so loadFacebookBanner(true) runs. If Facebook then fails, its
                    // listener sees add_data 4 and loads StartApp.
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                        if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                            loadStartAppBanner();
                        } else {
                            bannerRetried = true;
                            loadFacebookBanner(true);
                        }
                    } else {
                        loadStartAppBanner();
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                Logger.log(logTag, "adGoogleListener:onAdLoaded");
                // true here means the next loadBanner that compares previous results picks
                // Facebook, the network that did not just serve.
                AppUtils.putBoolean(getHostActivity(), "previous_load_banner_add_data", true);
                adLoaded = true;
                if (adContainer != null) {
                    // Tagged "Admob", a loaded AdMob banner qualifies for rotation in
                    // refreshRotateAd.
                    adContainer.setTag("Admob");
                }
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            try {
                Logger.log(logTag, "adGoogleListener:onAdOpened");
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Clicked");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Logger.log(logTag, "adGoogleListener:onAdLeftApplication");
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            Logger.log(logTag, "adGoogleListener:onAdImpression");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Logger.log(logTag, "adGoogleListener:onAdClosed");
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Logger.log(logTag, "adGoogleListener:onAdClicked");
        }
    };
    // With rotation enabled, hides the banner for a few seconds and then shows it again
    protected Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // With rotation switched off, a pending run only clears rotateHidden and makes a
            // hidden container visible again. A run left queued after rotate_data was turned off
            // therefore never leaves the banner hidden.
            if (!rotateEnabled) {
                rotateHidden = false;
                if (adContainer != null && adContainer.getVisibility() == View.GONE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // refreshRotateAd sets rotateHidden to false before posting, so the first run hides
                // the container and reposts itself. The 3000 ms repost then finds rotateHidden true
                // and shows the container again without posting, which ends the cycle.
                if (!rotateHidden) {
                    rotateHidden = true;
                    if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                    handler.postDelayed(rotateRunnable, 3000L);
                } else {
                    rotateHidden = false;
                    if (adContainer != null && adContainer.getVisibility() == View.GONE) {
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Returns the activity itself. Every preference, analytics and ad call in this class uses it
     * as its context, so a subclass could override it to supply another host.
     */
    public FragmentActivity getHostActivity() {
        return this;
    }

    /**
     * Chooses and loads one banner network. It rereads add_data and the banner ids from
     * preferences on every call, so a changed setting takes effect on the next banner. An empty
     * stored id counts as unset for that network.
     */
    public void loadBanner() {
        try {
            // When AdHelper reports ads disabled, nothing is created and the container stays as
            // the layout declared it.
            if (!AdHelper.isAdsEnabled(getHostActivity(), logTag)) {
                return;
            }
            // Rotation is re-read on each banner load, so refreshRotateAd and rotateRunnable see
            // the current setting.
            setRotateEnabled(AppUtils.getBoolean(getHostActivity(), "rotate_data", false));
            Logger.log(logTag, "isRotateDataStop:" + AppUtils.getBoolean(getHostActivity(), "rotate_data", false));

            Logger.log(logTag, "ADD_DATA:" + AppUtils.getInt(getHostActivity(), "add_data", 4));
            // add_data 1: if either id is empty, AdMob is used when its id exists, then Facebook,
            // then StartApp. With both ids and check_previous_load_add_data on, the stored
            // previous_load_banner_add_data alternates the two networks. With the check off, AdMob
            // is always used.
            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1) {
                if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0 || AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                    if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0) {
                        if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                            loadStartAppBanner();
                        } else {
                            loadFacebookBanner(false);
                        }
                    } else {
                        loadAdMobBanner(false);
                    }
                } else {
                    if (AppUtils.getBoolean(getHostActivity(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getHostActivity(), "previous_load_banner_add_data", true)) {
                            loadFacebookBanner(false);
                        } else {
                            loadAdMobBanner(false);
                        }
                    } else {
                        loadAdMobBanner(false);
                    }
                }
            } else {
                // add_data 2 follows the same tree but prefers Facebook. If one id is empty,
                // Facebook is used when its id exists, otherwise AdMob, otherwise StartApp. With
                // the check flag off, Facebook is always used.
                if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2) {
                    if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0 || AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                        if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                            if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0) {
                                loadStartAppBanner();
                            } else {
                                loadAdMobBanner(false);
                            }
                        } else {
                            loadFacebookBanner(false);
                        }
                    } else {
                        if (AppUtils.getBoolean(getHostActivity(), "check_previous_load_add_data", true)) {
                            if (AppUtils.getBoolean(getHostActivity(), "previous_load_banner_add_data", true)) {
                                loadFacebookBanner(false);
                            } else {
                                loadAdMobBanner(false);
                            }
                        } else {
                            loadFacebookBanner(false);
                        }
                    }
                } else {
                    // add_data 3 uses only Facebook, and StartApp when facebook_banner_id is
                    // empty.
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
                        if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() == 0) {
                            loadStartAppBanner();
                        } else {
                            loadFacebookBanner(false);
                        }
                    } else {
                        // add_data 4, also the value used when nothing is stored, uses only AdMob,
                        // and StartApp when google_banner_id is empty.
                        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                            if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID").length() == 0) {
                                loadStartAppBanner();
                            } else {
                                loadAdMobBanner(false);
                            }
                        } else {
                            // Any add_data outside 1 to 4 loads the StartApp banner directly.
                            loadStartAppBanner();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception during selection is logged and no banner is loaded; the container
            // keeps its previous state.
            Logger.logException(ex);
        }
    }

    /**
     * Creates a Facebook banner, attaches the shared listener, starts loading and puts the view
     * into the container at once. On failure, facebookBannerListener removes the view again.
     * isRetry is passed by that listener's retry and fallback calls.
     */
    private void loadFacebookBanner(boolean isRetry) {
        adLoaded = false;
        // The container is looked up only when the field is empty, so the software-layer setting
        // below is applied once per container.
        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adLayout);
            try {
                int sdk = Build.VERSION.SDK_INT;
                boolean isModelNexus = Build.MODEL.toLowerCase().contains("nexus");
                // A software layer is set on API 21 exactly or on any device whose model name
                // contains "nexus". Any exception from this step, including a missing container,
                // is logged and loading continues.
                if (sdk == Build.VERSION_CODES.LOLLIPOP || isModelNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        if (adContainer != null) {
            // The tag is cleared so refreshRotateAd sees no network while this load is pending.
            // onAdLoaded sets it to "Facebook".
            adContainer.setTag(null);
        }

        // The is_tablet resource picks the 90-tall size on tablets and the 50-tall size elsewhere.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isRetry) {
            facebookBannerView = new AdView(getHostActivity(), AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        } else {
            facebookBannerView = new AdView(getHostActivity(), AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        }
        facebookBannerView.setAdListener(facebookBannerListener);
        facebookBannerView.loadAd();

        // The view is added and the container made visible before the load result arrives. An
        // error then empties and hides the container through the listener.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(facebookBannerView);
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates an AdMob banner with the stored google_banner_id and loads it into the container.
     * The shared adMobBannerListener handles the result and any fallback.
     */
    private void loadAdMobBanner(boolean isRetry) {
        adLoaded = false;
        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adLayout);
            try {
                int sdk = Build.VERSION.SDK_INT;
                boolean isModelNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (sdk == Build.VERSION_CODES.LOLLIPOP || isModelNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        if (adContainer != null) {
            adContainer.setTag(null);
        }
        // A new AdView is made on every call. The previous one stays referenced only until this
        // assignment, apart from the destroy calls in the failure listener and onDestroy.
        adMobBannerView = new com.google.android.gms.ads.AdView(getHostActivity());
        adMobBannerView.setAdUnitId(AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID"));
        // A first attempt asks for SMART_BANNER, which adapts to screen width. A retry or fallback
        // asks for the fixed standard BANNER size.
        if (isRetry) {
            adMobBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        } else {
            adMobBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        adMobBannerView.setAdListener(adMobBannerListener);
        // The request marks the devices listed in AdTestDevices as test devices, so AdMob serves
        // test ads to them.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdTestDevices.TAG_MI4i_DEVICE)
                .addTestDevice(AdTestDevices.TAG_XIAOMI_DEVICE)
                .addTestDevice(AdTestDevices.TAG_HTC_DEVICE)
                .addTestDevice(AdTestDevices.TAG_SAMSUNG_DEVICE)
                .build();
        adMobBannerView.loadAd(adRequest);

        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(adMobBannerView);
            // As with Facebook, the container is shown before the load completes, and the failure
            // listener hides it again.
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The last link of the banner fallback chain. Unlike the other loaders, it looks up the
     * container on every call. It sets a software layer on API 21 and every later release, or on
     * Nexus models; exceptions are logged and ignored.
     */
    private void loadStartAppBanner() {
        adLoaded = false;
        adContainer = (LinearLayout) findViewById(R.id.adLayout);
        try {
            int sdk = Build.VERSION.SDK_INT;
            boolean isModelNexus = Build.MODEL.toLowerCase().contains("nexus");
            if (sdk >= Build.VERSION_CODES.LOLLIPOP || isModelNexus) {
                adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        if (adContainer != null) {
            adContainer.setTag(null);
        }
        // A fresh StartApp Banner is built per call with an inline listener, so its callbacks do
        // not touch bannerRetried and there is no retry after a StartApp failure.
        Banner startAppBanner = new Banner(getHostActivity());
        startAppBanner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onReceiveAd");
                    adLoaded = true;
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Add Displayed");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onFailedToReceiveAd");
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Failed To ReceiveAd");
                    adLoaded = false;
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setTag(null);
                        if (adContainer.getVisibility() == View.VISIBLE) {
                            adContainer.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onClick");
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(startAppBanner);
            // Unlike the other networks, the tag is set as soon as the view is added.
            // refreshRotateAd still does nothing until onReceiveAd sets adLoaded.
            adContainer.setTag("Start App");
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For each add_data value 1 to 4, a Facebook native ad is used when facebook_native_id is set;
     * otherwise, and for any other add_data, loadBanner runs. Example: add_data 4 with a native id
     * set loads Facebook native, even though loadBanner would pick only AdMob for that value.
     */
    public void loadNativeOrBanner() {
        if (!AdHelper.isAdsEnabled(getHostActivity(), logTag)) {
            return;
        }
        Logger.log(logTag, "ADD_DATA:" + AppUtils.getInt(getHostActivity(), "add_data", 4));
        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
            if (AppUtils.getString(getHostActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() == 0) {
                loadBanner();
            } else {
                loadFacebookNativeAd();
            }
        } else {
            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                if (AppUtils.getString(getHostActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() == 0) {
                    loadBanner();
                } else {
                    loadFacebookNativeAd();
                }
            } else {
                loadBanner();
            }
        }
    }

    /**
     * Loads one Facebook native ad through a NativeAdsManager and shows it in a NativeAdScrollView
     * inside the container. If the native load fails, it hands over to loadBanner.
     */
    private void loadFacebookNativeAd() {
        Logger.log(logTag, "LoadFacebookNativeAd : ");
        nativeAdLoaded = false;

        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adLayout);
            try {
                int sdk = Build.VERSION.SDK_INT;
                boolean isModelNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (sdk == Build.VERSION_CODES.LOLLIPOP || isModelNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        // The third argument asks the manager for a single ad.
        nativeAdsManager = new NativeAdsManager(this, AppUtils.getString(getHostActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID"), 1);
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError e) {
                try {
                    Logger.log(logTag, "LoadFacebookNativeAd : onAdError" + e.getErrorMessage());
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Native Failed To ReceiveAd");

                    // On error the scroll view and manager are dropped and the container emptied
                    // and hidden. loadBanner then runs its normal network choice, so a failed
                    // native slot can still show a banner.
                    nativeAdLoaded = false;
                    if (nativeAdScrollView != null) {
                        adContainer.removeView(nativeAdScrollView);
                    }

                    if (nativeAdsManager != null) {
                        nativeAdsManager = null;
                    }

                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);

                    loadBanner();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdsLoaded() {
                Logger.log(logTag, "LoadFacebookNativeAd : onAdsLoaded");
                try {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Native Install Add Displayed");

                    nativeAdLoaded = true;
                    // Any scroll view from an earlier load is removed before the new one is added,
                    // so repeated loads do not stack views in the container.
                    if (nativeAdScrollView != null) {
                        adContainer.removeView(nativeAdScrollView);
                    }
                    // The scroll view draws the manager's ads with the HEIGHT_100 native template.
                    nativeAdScrollView = new NativeAdScrollView(getHostActivity(), nativeAdsManager, NativeAdView.Type.HEIGHT_100);
                    adContainer.addView(nativeAdScrollView);
                    adContainer.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        // The load is started with MediaCacheFlag.ALL, which asks the SDK to cache all media,
        // followed by a call with no flag.
        nativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        nativeAdsManager.loadAds();
    }

    @Override
    protected void onResume() {
        // super.onResume runs first, then the AdMob banner and StartApp are resumed. Each step has
        // its own try block, so a failure in one does not stop the other.
        super.onResume();

        try {
            if (adMobBannerView != null) {
                adMobBannerView.resume();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        try{
            if(startAppAd!=null){
                startAppAd.onResume();
            }
        }catch (Exception ex){
            Logger.logException(ex);
        }
    }

    @Override
    protected void onPause() {
        // The AdMob banner is paused before super.onPause, and StartApp is told after it. A
        // missing banner is skipped.
        try {
            if (adMobBannerView != null) {
                adMobBannerView.pause();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        super.onPause();

        try{
            if(startAppAd!=null){
                startAppAd.onPause();
            }
        }catch (Exception ex){
            Logger.logException(ex);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // StartApp writes its state into the same Bundle after the activity's own state is saved.
        super.onSaveInstanceState(outState);

        try{
            if(startAppAd!=null) {
                startAppAd.onSaveInstanceState(outState);
            }
        }catch (Exception ex){
            Logger.logException(ex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // StartApp restores its state before super.onRestoreInstanceState, the reverse of the save
        // order.
        try{
            if(startAppAd!=null) {
                startAppAd.onRestoreInstanceState(savedInstanceState);
            }
        }catch (Exception ex){
            Logger.logException(ex);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {

            // Pending rotate runs are removed first, because the handler can still deliver them
            // after the activity is gone.
            handler.removeCallbacks(rotateRunnable);

            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer = null;
            }

            // Each banner, the native manager and the Facebook interstitial are released and their
            // fields cleared. The AdMob interstitial reference is only dropped.
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }

            if (adMobBannerView != null) {
                adMobBannerView.destroy();
                adMobBannerView = null;
            }

            if (nativeAdsManager != null) {
                // Auto-refresh is disabled before the reference is dropped, so the manager does
                // not keep loading ads after the activity ends.
                nativeAdsManager.disableAutoRefresh();
                nativeAdsManager = null;
            }

            if (facebookInterstitialAd != null) {
                facebookInterstitialAd.destroy();
                facebookInterstitialAd = null;
            }

            if (adMobInterstitialAd != null) {
                adMobInterstitialAd = null;
            }

            // A progress dialog still showing is dismissed here, because a dialog left open past
            // onDestroy leaks its window.
            toggleProgress(false, false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // super.onDestroy sits outside the try, so it runs even when releasing an ad throws.
        super.onDestroy();

        try {
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private void setRotateEnabled(boolean value) {
        rotateEnabled = value;
    }

    /**
     * Starts one hide-and-show rotation cycle of the current banner when AdHelper allows. It
     * requires a loaded banner whose container tag names AdMob or StartApp.
     */
    public void refreshRotateAd() {
        try {
            if (adContainer == null || !adLoaded) {
                return;
            }
            // rotate_data is read again so rotateRunnable uses the current setting for this cycle.
            setRotateEnabled(AppUtils.getBoolean(getHostActivity(), "rotate_data", false));
            String tag = (String) adContainer.getTag();
            if (tag == null || tag.length() == 0) {
                return;
            }

            // Facebook banners are excluded from rotation; only "Admob" and "Start App" tags
            // continue.
            if (tag.equalsIgnoreCase("Facebook")) {
                return;
            }

            // The rotate counter advances on every call that gets this far, whether or not a cycle
            // starts. canShowRotateAd then decides from that counter.
            AdHelper.incrementRotateCounter(getHostActivity());
            if (AdHelper.canShowRotateAd(getHostActivity())) {
                Logger.log(logTag, "canShowRotateAd Now");
                rotateHidden = false;
                // Removing earlier callbacks before posting drops any repost left from an
                // unfinished cycle, so only one cycle runs at a time.
                handler.removeCallbacks(rotateRunnable);
                handler.post(rotateRunnable);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows an interstitial through the regular counter. Nothing happens when ads are disabled or
     * the device is offline.
     */
    public void showAd() {
        if (!AdHelper.isAdsEnabled(getHostActivity(), logTag)) {
            return;
        }

        Logger.log(logTag, "processAd");
        // Check With Network
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            // The ad counter advances only when the network is available, so offline calls do not
            // bring the next interstitial closer.
            AdHelper.incrementAdCounter(getHostActivity());
            if (AdHelper.canShowAd(getHostActivity())) {
                Logger.log(logTag, "canShowAd");
                // canRequestInterstitial is the last gate; loadInterstitialAd runs with
                // isDirectMode false, so the regular progress preference applies.
                if (AdHelper.canRequestInterstitial(getHostActivity(), logTag)) {
                    loadInterstitialAd(false);
                }
            }
        }
    }

    /**
     * Shows an interstitial through the direct-ad counter and passes isDirectMode true, which
     * selects the direct_add_progress preference and calls AdHelper.onDirectAdShown when an ad is
     * shown.
     */
    private void showDirectAd() {
        if (!AdHelper.isAdsEnabled(getHostActivity(), logTag)) {
            return;
        }

        Logger.log(logTag, "processDirectAd");
        // Check With Network
        AdHelper.incrementDirectAdCounter(getHostActivity());
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            if (AdHelper.canShowDirectAd(getHostActivity())) {
                Logger.log(logTag, "canShowDirectAd");
                if (AdHelper.canRequestInterstitial(getHostActivity(), logTag)) {
                    loadInterstitialAd(true);
                }
            }
        }
    }

    /**
     * Chooses between the two counters. With direct_add off, direct_position 0 selects showAd and
     * any other position selects showDirectAd. With direct_add on, only position 0 shows anything
     * here; other positions are handled by runAfterAd and startActivityWithAd through
     * MyApplication.
     */
    public void showDirectOrNormalAd() {
        if (AdHelper.isAdsEnabled(getHostActivity(), AdHelper.TAG)) {
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                if (!AppUtils.getBoolean(getHostActivity(), "direct_add", false)) {
                    if (AppUtils.getInt(getHostActivity(), "direct_position", 2) == 0) {
                        showAd();
                    } else {
                        showDirectAd();
                    }
                } else {
                    if (AppUtils.getInt(getHostActivity(), "direct_position", 2) == 0) {
                        showAd();
                    }
                }
            }
        }
    }

    /**
     * Reports through adCallback whether a direct ad flow ran. onComplete(true) is called when ads
     * are disabled, when the direct ad is due but cannot be requested, and when it is not yet due.
     * onComplete(false) is called offline, with direct_add off, or with direct_position 0. A null
     * callback is allowed in every path.
     */
    public void runAfterAd(AdCallback adCallback) {
        try {
            if (!AdHelper.isAdsEnabled(getHostActivity(), AdHelper.TAG)) {
                if (adCallback != null) {
                    adCallback.onComplete(true);
                }
                return;
            }

            // Check With Network
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                if (!AppUtils.getBoolean(getHostActivity(), "direct_add", false)) {
                    if (adCallback != null) {
                        adCallback.onComplete(false);
                    }
                } else {
                    if (AppUtils.getInt(getHostActivity(), "direct_position", 2) == 0) {
                        if (adCallback != null) {
                            adCallback.onComplete(false);
                        }
                    } else {
                        Logger.log(AdHelper.TAG, "processDirectAd: increment counter");
                        // The direct counter advances before canShowDirectAd is checked, so each
                        // call counts toward the next direct ad.
                        AdHelper.incrementDirectAdCounter(getHostActivity());
                        if (AdHelper.canShowDirectAd(getHostActivity())) {
                            if (!AdHelper.canRequestInterstitial(getHostActivity(), AdHelper.TAG)) {
                                if (adCallback != null) {
                                    adCallback.onComplete(true);
                                }
                            } else {
                                // When the direct ad is due and allowed, the callback is passed to
                                // MyApplication.showDirectAd and is not called here; when it runs
                                // is up to MyApplication.
                                MyApplication app = ((MyApplication) getHostActivity().getApplicationContext());
                                app.showDirectAd(adCallback);
                            }
                        } else {
                            MyApplication app = ((MyApplication) getHostActivity().getApplicationContext());
                            // Not due yet: the application preloads an interstitial for a later
                            // call, and the caller continues at once.
                            app.preLoadInterstitialAd();
                            if (adCallback != null) {
                                adCallback.onComplete(true);
                            }
                        }
                    }
                }
            } else {
                if (adCallback != null) {
                    adCallback.onComplete(false);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Starts intent for a result, running the direct-ad flow before it when configured. With a
     * non-null activity and intent, every path starts the activity, unless an exception occurs
     * first. When either is null, some branches show an ad instead and others do nothing.
     */
    public void startActivityWithAd(final Activity activity, final Intent intent, final int requestCode) {
        try {
            if (!AdHelper.isAdsEnabled(getHostActivity(), logTag)) {
                if (intent != null && activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
                return;
            }

            // Check With Network
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                if (!AppUtils.getBoolean(getHostActivity(), "direct_add", false)) {
                    if (intent != null && activity != null) {
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        // With direct_add off and nothing to start, the call becomes a plain ad
                        // request through showDirectOrNormalAd.
                        showDirectOrNormalAd();
                    }
                } else {
                    if (AppUtils.getInt(getHostActivity(), "direct_position", 2) == 0) {
                        if (intent != null && activity != null) {
                            activity.startActivityForResult(intent, requestCode);
                        } else {
                            showAd();
                        }
                    } else {
                        Logger.log(logTag, "processDirectAd: increment counter");
                        // This counter advance is the same as in runAfterAd, so mixing both entry
                        // points counts each call once.
                        AdHelper.incrementDirectAdCounter(getHostActivity());
                        if (AdHelper.canShowDirectAd(getHostActivity())) {
                            if (!AdHelper.canRequestInterstitial(getHostActivity(), logTag)) {
                                if (intent != null && activity != null) {
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            } else {
                                MyApplication app = ((MyApplication) getHostActivity().getApplicationContext());
                                // The activity is started only after MyApplication calls back, and
                                // the isError value is ignored, so navigation proceeds whether or
                                // not the ad showed.
                                app.showDirectAd(new AdCallback() {
                                    @Override
                                    public void onComplete(boolean isError) {
                                        if (intent != null && activity != null) {
                                            activity.startActivityForResult(intent, requestCode);
                                        }
                                    }
                                });
                            }
                        } else {
                            MyApplication app = ((MyApplication) getHostActivity().getApplicationContext());
                            // The ad is not due yet: an interstitial is preloaded and navigation
                            // happens at once.
                            app.preLoadInterstitialAd();
                            if (intent != null && activity != null) {
                                activity.startActivityForResult(intent, requestCode);
                            }
                        }
                    }
                }
            } else {
                if (intent != null && activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * With direct_add on, a nonzero direct_position and a network available, it asks MyApplication
     * to check its preloaded interstitial. All other combinations do nothing.
     */
    public void finishDirectAd() {
        try {
            if (AppUtils.getBoolean(getHostActivity(), "direct_add", false)) {
                if (AppUtils.getInt(getHostActivity(), "direct_position", 2) == 0) {
                } else {
                    if (AppUtils.isNetworkAvailable(getHostActivity())) {
                        MyApplication app = ((MyApplication) getHostActivity().getApplicationContext());
                        app.checkPreLoadInterstitialAd();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Chooses the interstitial network with the same add_data tree as loadBanner, using the
     * interstitial ids and the previous_load_add_data flag. When the chosen network cannot be
     * used, it counts an error in AdHelper and ends in showInterstitialOrExit.
     */
    private void loadInterstitialAd(boolean isDirectMode) {
        try {
            Logger.log(logTag, "loadInterstitialAd");
            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1) {
                if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0 || AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                    if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0) {
                        if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                            // add_data 1 with both interstitial ids empty records a general
                            // direct-ad error instead of a per-network one.
                            AdHelper.incrementDirectAdErrors(getHostActivity());
                            showInterstitialOrExit();
                        } else {
                            loadFacebookInterstitial(isDirectMode, false);
                        }
                    } else {
                        loadAdMobInterstitial(isDirectMode, false);
                    }
                } else {
                    // Both ids set: with the check flag on, the stored previous result alternates
                    // the networks; with it off, AdMob is always used for add_data 1.
                    if (AppUtils.getBoolean(getHostActivity(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true)) {
                            loadFacebookInterstitial(isDirectMode, false);
                        } else {
                            loadAdMobInterstitial(isDirectMode, false);
                        }
                    } else {
                        loadAdMobInterstitial(isDirectMode, false);
                    }
                }
            } else {
                if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2) {
                    if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0 || AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                        if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                            if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0) {
                                AdHelper.incrementDirectAdErrors(getHostActivity());
                                showInterstitialOrExit();
                            } else {
                                loadAdMobInterstitial(isDirectMode, false);
                            }
                        } else {
                            loadFacebookInterstitial(isDirectMode, false);
                        }
                    } else {
                        if (AppUtils.getBoolean(getHostActivity(), "check_previous_load_add_data", true)) {
                            if (AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true)) {
                                loadFacebookInterstitial(isDirectMode, false);
                            } else {
                                loadAdMobInterstitial(isDirectMode, false);
                            }
                        } else {
                            // For add_data 2 with the check flag off, Facebook is always used.
                            loadFacebookInterstitial(isDirectMode, false);
                        }
                    }
                } else {
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
                        if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                            // add_data 3 relies on Facebook alone, so an empty id is counted as a
                            // Facebook error.
                            AdHelper.incrementFacebookDirectAdError(getHostActivity());
                            showInterstitialOrExit();
                        } else {
                            loadFacebookInterstitial(isDirectMode, false);
                        }
                    } else {
                        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                            if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0) {
                                // add_data 4, the value used when nothing is stored, relies on
                                // AdMob alone, so an empty id is counted as an AdMob error.
                                AdHelper.incrementGoogleDirectAdError(getHostActivity());
                                showInterstitialOrExit();
                            } else {
                                loadAdMobInterstitial(isDirectMode, false);
                            }
                        } else {
                            // Any add_data outside 1 to 4 skips both networks without counting an
                            // error.
                            showInterstitialOrExit();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows or hides one shared indeterminate progress dialog. isDirectStyle only decides which
     * preference allows showing it: direct_add_progress for direct ads, show_progress otherwise.
     * Both default to true.
     */
    private void toggleProgress(final boolean show, boolean isDirectStyle) {
        try {
            if (show) {
                if (progressDialog == null) {
                    // The dialog is built once and reused until a dismiss clears the field.
                    // AppUtils.getDialogContext supplies its context.
                    progressDialog = new ProgressDialog(AppUtils.getDialogContext(getHostActivity()));
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setTitle("");
                    progressDialog.setIndeterminate(true);
                    // Whether the user can cancel it with back comes from set_cancelable, default
                    // true.
                    progressDialog.setCancelable(AppUtils.getBoolean(getHostActivity(), "set_cancelable", true));
                }

                if (isDirectStyle) {
                    if (AppUtils.getBoolean(getHostActivity(), "direct_add_progress", true)) {
                        progressDialog.show();
                    }
                } else {
                    if (AppUtils.getBoolean(getHostActivity(), "show_progress", true)) {
                        progressDialog.show();
                    }
                }
            } else {
                // Only a showing dialog is dismissed and dropped. A dialog that was never shown
                // because its preference was off stays cached for the next call.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows a Facebook interstitial, either one already loaded or one loaded now. isDirectMode
     * selects the progress preference and direct-ad accounting. isRetry marks a call made as a
     * fallback from AdMob, which changes how errors are counted and stops further fallback.
     */
    private void loadFacebookInterstitial(final boolean isDirectMode, final boolean isRetry) {
        Logger.log(logTag, "loadFacebookInterstitialAd isRetry:" + isRetry);
        // An ad still loaded from an earlier request is shown immediately, with no progress dialog
        // and no new request.
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
            try {
                Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd already loaded");
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // false steers the next choice toward AdMob when check_previous_load_add_data is on.
            // The AdMob paths write true.
            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);
            if (isDirectMode) {
                AdHelper.onDirectAdShown(getHostActivity());
            }

            // Each show stores the current time under previous_load_add_timemills.
            AppUtils.putLong(getHostActivity(), "previous_load_add_timemills", System.currentTimeMillis());
            facebookInterstitialAd.show();
        } else {
            Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd new loaded");

            // The progress dialog is shown before the request. Every outcome callback below,
            // whether loaded, error, dismiss or click, hides it again.
            toggleProgress(true, isDirectMode);
            // Create interstitial
            facebookInterstitialAd = new InterstitialAd(this, AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID"));
            facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDismissed");
                    toggleProgress(false, isDirectMode);

                    if (facebookInterstitialAd != null) {
                        facebookInterstitialAd.destroy();
                        facebookInterstitialAd = null;
                    }
                }

                @Override
                public void onError(Ad ad, AdError e) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onError" + e.getErrorMessage());
                        toggleProgress(false, isDirectMode);

                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }

                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Failed To ReceiveAd");

                        AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);
                        // A first-attempt failure counts one Facebook error here. A failed retry
                        // instead counts at the else branch further down, so each failed Facebook
                        // request is counted once.
                        if (!isRetry) {
                            Logger.log(AdHelper.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                            AdHelper.incrementFacebookDirectAdError(getHostActivity());
                        }
                        // Fallback: AdMob is tried with isRetry true for add_data 1, or for 4 and
                        // 2 when this was not already a retry. Example: add_data 1 with both ids;
                        // Facebook fails, so loadAdMobInterstitial(isDirectMode, true) runs. If
                        // AdMob also fails, its listener finds none of its fallback cases, counts
                        // an AdMob error and calls showInterstitialOrExit.
                        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || (AppUtils.getInt(getHostActivity(), "add_data", 4) == 4 && !isRetry)) {
                            if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0) {
                                AdHelper.incrementGoogleDirectAdError(getHostActivity());
                                showInterstitialOrExit();
                            } else {
                                loadAdMobInterstitial(isDirectMode, true);
                            }
                        } else {
                            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 && !isRetry) {
                                if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID").length() == 0) {
                                    AdHelper.incrementGoogleDirectAdError(getHostActivity());
                                    showInterstitialOrExit();
                                } else {
                                    loadAdMobInterstitial(isDirectMode, true);
                                }
                            } else {
                                if (isRetry) {
                                    Logger.log(AdHelper.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                                    AdHelper.incrementFacebookDirectAdError(getHostActivity());
                                }

                                // Reached for add_data 3, for other values, or for 2 and 4 after a
                                // retry. No other network is tried; the flow ends in
                                // showInterstitialOrExit.
                                showInterstitialOrExit();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdLoaded");
                        toggleProgress(false, isDirectMode);

                        // The loaded ad is shown right away and the same bookkeeping as the cached
                        // path is done.
                        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                            try {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
                            } catch (Exception ex) {
                                Logger.logException(ex);
                            }
                            Logger.log(logTag, "interstitialAd loaded");
                            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);
                            if (isDirectMode) {
                                AdHelper.onDirectAdShown(getHostActivity());
                            }

                            AppUtils.putLong(getHostActivity(), "previous_load_add_timemills", System.currentTimeMillis());
                            facebookInterstitialAd.show();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdClicked");
                        // A click hides progress and destroys the ad, so the next request creates
                        // a new one instead of reusing it.
                        toggleProgress(false, isDirectMode);

                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Clicked");

                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onLoggingImpression");
                }
            });

            facebookInterstitialAd.loadAd();
        }
    }

    /**
     * AdMob counterpart of loadFacebookInterstitial. A cached loaded ad is shown immediately;
     * otherwise a new ad is requested under the progress dialog and shown in onAdLoaded. On
     * failure the listener falls back to Facebook or to showInterstitialOrExit.
     */
    private void loadAdMobInterstitial(final boolean isDirectMode, final boolean isRetry) {
        Logger.log(logTag, "loadGoogleInterstitialAd isRetry:" + isRetry);
        if (adMobInterstitialAd != null && adMobInterstitialAd.isLoaded()) {
            Logger.log(logTag, "loadGoogleInterstitialAd:Ad Already Loaded");
            try {
                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // true steers the next alternating choice toward Facebook.
            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
            if (isDirectMode) {
                AdHelper.onDirectAdShown(getHostActivity());
            }

            AppUtils.putLong(getHostActivity(), "previous_load_add_timemills", System.currentTimeMillis());
            adMobInterstitialAd.show();
        } else {
            Logger.log(logTag, "loadGoogleInterstitialAd:Start Ad Loading");

            toggleProgress(true, isDirectMode);
            adMobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            adMobInterstitialAd.setAdUnitId(AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID"));

            // The same test devices as the AdMob banner are marked on the interstitial request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdTestDevices.TAG_MI4i_DEVICE)
                    .addTestDevice(AdTestDevices.TAG_XIAOMI_DEVICE)
                    .addTestDevice(AdTestDevices.TAG_HTC_DEVICE)
                    .addTestDevice(AdTestDevices.TAG_SAMSUNG_DEVICE)
                    .build();
            adMobInterstitialAd.loadAd(adRequest);
            adMobInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded");
                        toggleProgress(false, isDirectMode);
                        // The ad is shown as soon as it reports loaded, after the progress dialog
                        // is hidden and the shown time stored.
                        if (adMobInterstitialAd.isLoaded()) {
                            try {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Displayed");
                            } catch (Exception ex) {
                                Logger.logException(ex);
                            }
                            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
                            if (isDirectMode) {
                                AdHelper.onDirectAdShown(getHostActivity());
                            }

                            Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded show");
                            AppUtils.putLong(getHostActivity(), "previous_load_add_timemills", System.currentTimeMillis());
                            adMobInterstitialAd.show();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdOpened");
                        // Opening the ad hides the progress dialog, and the open is logged under
                        // the "Interstitial Add Clicked" event name.
                        toggleProgress(false, isDirectMode);
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Clicked");
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClosed");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdImpression");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdFailedToLoad >>" + i);
                        toggleProgress(false, isDirectMode);
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Failed To ReceiveAd");
                        // Failure also stores true, so with alternation on the next request starts
                        // with Facebook.
                        AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
                        // A first-attempt failure counts one AdMob error. A failed retry counts in
                        // the last else branch instead.
                        if (!isRetry) {
                            Logger.log(AdHelper.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                            AdHelper.incrementGoogleDirectAdError(getHostActivity());
                        }
                        // Fallback to Facebook with isRetry true for add_data 2, or for 3 and 1
                        // when this was not already a retry. Example: add_data 2 with both ids;
                        // the preferred Facebook fails and calls this with isRetry true. If AdMob
                        // then fails, add_data 2 sends it back to Facebook; that Facebook retry's
                        // failure lands in its final branch and ends in showInterstitialOrExit.
                        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 || (AppUtils.getInt(getHostActivity(), "add_data", 4) == 3 && !isRetry)) {
                            if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                                AdHelper.incrementFacebookDirectAdError(getHostActivity());
                                showInterstitialOrExit();
                            } else {
                                loadFacebookInterstitial(isDirectMode, true);
                            }
                        } else {
                            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 && !isRetry) {
                                if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() == 0) {
                                    AdHelper.incrementFacebookDirectAdError(getHostActivity());
                                    showInterstitialOrExit();
                                } else {
                                    loadFacebookInterstitial(isDirectMode, true);
                                }
                            } else {
                                if (isRetry) {
                                    Logger.log(AdHelper.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                                    AdHelper.incrementGoogleDirectAdError(getHostActivity());
                                }

                                // No further network is tried; showInterstitialOrExit chooses
                                // between StartApp and startAppAd.onBackPressed().
                                showInterstitialOrExit();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
        }
    }

    /**
     * Ends the interstitial flow with StartApp. For add_data 1 to 4 it loads the StartApp
     * interstitial when AdTestDevices.shouldShowStartAppAd allows, otherwise it calls
     * startAppAd.onBackPressed(). Only other add_data values take the day difference into account,
     * and a rewarded video is possible only on that path.
     */
    private void showInterstitialOrExit() {
        String last_update = AppUtils.getString(getHostActivity(), "last_user_update_data", AdTestDevices.TAG_RESET_DATE);
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        // Both dates are kept as dd-MM-yyyy strings, converted to yyyy-MM-dd and compared by
        // AppUtils.getDayDifference. The stored date falls back to AdTestDevices.TAG_RESET_DATE
        // when unset.
        int dayDifference = AppUtils.getDayDifference(AppUtils.convertDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.convertDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
        Logger.log(logTag, "last_update:" + last_update);
        Logger.log(logTag, "current_update:" + current_update);
        Logger.log(logTag, "day_different:" + dayDifference);
        // For any add_data 1 to 4 the computed day difference is ignored.
        if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 3 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
            if (AdTestDevices.shouldShowStartAppAd(getHostActivity())) {
                loadStartAppInterstitial();
            } else {
                if (startAppAd != null) {
                    startAppAd.onBackPressed();
                }
            }
        } else {
            // Example: the rewarded video last succeeded on an earlier day, so the difference is
            // at least 1, and with shouldShowStartAppAd false the rewarded video is tried. On the
            // same day the difference is 0, so the interstitial branch applies.
            if (dayDifference >= 1) {
                if (AdTestDevices.shouldShowStartAppAd(getHostActivity())) {
                    if (startAppAd != null) {
                        startAppAd.onBackPressed();
                    }
                } else {
                    loadStartAppRewardedVideo();
                }
            } else {
                if (AdTestDevices.shouldShowStartAppAd(getHostActivity())) {
                    loadStartAppInterstitial();
                } else {
                    if (startAppAd != null) {
                        startAppAd.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Requests a StartApp interstitial in AUTOMATIC mode and shows it as soon as it arrives and
     * isReady is true. On failure only analytics are logged; nothing else is shown.
     */
    private void loadStartAppInterstitial() {
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                if (startAppAd.isReady()) {
                    try {
                        // Display callbacks only log and record analytics; closing the ad does not
                        // start any further flow.
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag, "loadStartAppFullScreenAd: adHidden");
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag, "loadStartAppFullScreenAd: adDisplayed");
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adClicked");
                                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Add Clicked");
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adNotDisplayed");
                                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    Logger.log(logTag, "loadStartAppFullScreenAd: onFailedToReceiveAd");
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * Builds a separate StartAppAd for each rewarded request, so it does not disturb startAppAd.
     * It shows the video as soon as it arrives, and falls back to the StartApp interstitial when
     * none is received.
     */
    private void loadStartAppRewardedVideo() {
        final StartAppAd rewardedAd = new StartAppAd(this);
        rewardedAd.setVideoListener(new VideoListener() {
            @Override
            public void onVideoCompleted() {
                try {
                    // Completion of the video is recorded under the "Rewarded Add Clicked" event
                    // name.
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Rewarded Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Start App", "Rewarded Add Displayed");
                    String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
                    // Storing today's date makes later calls on the same day compute a day
                    // difference of 0, so showInterstitialOrExit does not offer the rewarded video
                    // again until the date changes.
                    AppUtils.putString(getHostActivity(), "last_user_update_data", current_update);
                    rewardedAd.showAd();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Admob", "Rewarded Failed To ReceiveAd");
                    // Failure to receive a rewarded video falls back to the StartApp interstitial.
                    loadStartAppInterstitial();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * Asks for storage permission with requestCode; the result arrives in the activity's
     * onRequestPermissionsResult. shouldShowRequestPermissionRationale is false both before the
     * first request and after the user chose not to be asked again. The firstTimePermission flag
     * tells these apart: the first time both permissions are requested, afterwards
     * permissionHelper shows its dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission(int requestCode) {
        boolean isFirstPermissionRequest = AppUtils.getBoolean(getHostActivity(), "firstTimePermission", true);
        if ((ActivityCompat.shouldShowRequestPermissionRationale(getHostActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            // A rationale is due for write access, so only that permission is requested again.
            ActivityCompat.requestPermissions(getHostActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getHostActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getHostActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            if (isFirstPermissionRequest) {
                // The flag is cleared before requesting, so every later call without a rationale
                // goes to permissionHelper's dialog instead of the system prompt.
                AppUtils.putBoolean(getHostActivity(), "firstTimePermission", false);
                ActivityCompat.requestPermissions(getHostActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                permissionHelper.showPermissionDialog(getHostActivity());
            }
        }
    }

    /**
     * Returns true below API 23, where storage permissions are granted at install. From API 23 on,
     * it returns true only when both write and read external storage are granted.
     */
    public boolean hasStoragePermission() {
        boolean canAccessStorage = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                canAccessStorage = false;
            } else if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                canAccessStorage = false;
            }
        }
        return canAccessStorage;
    }
}
