/*
 * Drives BorderActivity, ShareActivity and MainActivity under Robolectric and reads the ad
 * behaviour from what they leave behind: the views added to R.id.adLayout, the ProgressDialogs
 * shown for interstitial requests, and the counters and switches in preferences written through
 * AppUtils. Helpers set the preferences before a screen is built or called, then run the main
 * looper so queued fallbacks and delays take place. Within one test the preferences carry over
 * from step to step, so later assertions depend on the counters that earlier calls left.
 */
package com.syneno.tattoodesigns;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AppUtils;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad jobs through real screens, with the stand-ins of stubs/, where every load fails. Banner
 * chains are written one letter per view put in R.id.adLayout: F Facebook, A AdMob, S StartApp;
 * "|" separates what the screen's onCreate put there from what the failures brought after.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bannerChoiceAndFallbackByAddData() {
        // With add_data 1 and both ids, the screen starts on Facebook and ends on StartApp without
        // AdMob; switching off previous_load_banner_add_data or check_previous_load_add_data
        // starts it on AdMob instead, and an empty id drops that network from the chain.
        assertEquals("F|FS", banner(1, "g", "f"));
        assertEquals("A|AFS", banner(1, "g", "f", "previous_load_banner_add_data"));
        assertEquals("A|AFS", banner(1, "g", "f", "check_previous_load_add_data"));
        assertEquals("F|FS", banner(1, "", "f"));
        assertEquals("A|AS", banner(1, "g", ""));
        assertEquals("S|", banner(1, "", ""));
        // add_data 2 goes from Facebook to AdMob; only switching off previous_load_banner_add_data
        // moves it to AdMob alone, while switching off check_previous_load_add_data changes
        // nothing.
        assertEquals("F|FAS", banner(2, "g", "f"));
        assertEquals("F|FAS", banner(2, "g", "f", "check_previous_load_add_data"));
        assertEquals("A|AS", banner(2, "g", "f", "previous_load_banner_add_data"));
        assertEquals("A|AS", banner(2, "g", ""));
        assertEquals("F|FS", banner(2, "", "f"));
        assertEquals("S|", banner(2, "", ""));
        // add_data 3 needs the Facebook id and 4 needs the Google id, or the screen goes straight
        // to StartApp, as it does for the values tried outside 1 to 4.
        assertEquals("F|FAS", banner(3, "g", "f"));
        assertEquals("S|", banner(3, "g", ""));
        assertEquals("A|AFS", banner(4, "g", "f"));
        assertEquals("A|AS", banner(4, "g", ""));
        assertEquals("S|", banner(4, "", "f"));
        assertEquals("S|", banner(0, "g", "f"));
        assertEquals("S|", banner(5, "g", "f"));
        // With ads_enabled off nothing is ever added, so chain expects adLayout to stay visible.
        assertEquals("|", banner(4, "g", "f", "ads_enabled"));
    }

    @Test
    public void nativeFirstThenBanner() {
        // With a native id, onCreate adds nothing and every view arrives later; the letters equal
        // those of banner(add_data, "g", "f") with the bar moved to the front, so A|AFS becomes
        // |AAFS.
        assertEquals("|AAFS", nativeOrBanner(4, "n"));
        assertEquals("|FFAS", nativeOrBanner(2, "n"));
        assertEquals("|FFS", nativeOrBanner(1, "n"));
        assertEquals("|FFAS", nativeOrBanner(3, "n"));
        assertEquals("A|AFS", nativeOrBanner(4, ""));
        assertEquals("S|", nativeOrBanner(5, "n"));
    }

    /**
     * A StartApp banner carries its tag at once, but rotation waits for a banner that loaded: the
     * failed banner stays hidden, where a rotation would show the container again after 3 s.
     */
    @Test
    public void rotationWaitsForALoadedBanner() {
        // add_data 5 is outside 1 to 4, so onCreate puts the StartApp banner in at once, as in the
        // banner test.
        AppUtils.setPreference(app, "add_data", 5);
        AppUtils.putBoolean(app, "rotate_data", true);
        AppUtils.setPreference(app, "rotate_interval", 1);
        BorderActivity screen = Robolectric.buildActivity(BorderActivity.class).create().get();
        ViewGroup ad = screen.findViewById(R.id.adLayout);
        assertEquals("Start App", ad.getTag());
        screen.refreshRotateAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, AppUtils.getInt(app, "rotate_counter", 0));
    }

    @Test
    public void interstitialCountersGapAndErrorLimit() {
        BorderActivity screen = Robolectric.buildActivity(BorderActivity.class).setup().get();
        // The default interval works out to every third call: two calls give no request, and the
        // third gives one.
        showAds(screen, 2);
        assertEquals(0, loads());
        showAds(screen, 1);
        assertEquals("every third call", 1, loads());
        // After a request the count starts over: with ad_interval 2, the next two calls bring
        // exactly one more.
        AppUtils.setPreference(app, "ad_interval", 2);
        showAds(screen, 2);
        assertEquals(2, loads());
        // A last show time of now blocks a due request, and one 31 s back lets it through, so the
        // required gap is at most 31 s.
        AppUtils.putLong(app, "previous_load_add_timemills", System.currentTimeMillis());
        showAds(screen, 2);
        assertEquals("too soon after the last show", 2, loads());
        AppUtils.putLong(app, "previous_load_add_timemills", System.currentTimeMillis() - 31000);
        showAds(screen, 2);
        assertEquals(3, loads());
        // All three requests failed and were counted; with ad_error_limit equal to that count, no
        // request is made.
        assertEquals(3, AppUtils.getInt(app, "ad_errors", 0));
        AppUtils.setPreference(app, "ad_error_limit", 3);
        showAds(screen, 2);
        assertEquals("error limit reached", 3, loads());
        AppUtils.setPreference(app, "ad_error_limit", 9);
        setOnline(false);
        showAds(screen, 3);
        setOnline(true);
        showAds(screen, 1);
        assertEquals("offline calls do not count", 3, loads());
        showAds(screen, 1);
        assertEquals(4, loads());
        AppUtils.putBoolean(app, "ads_enabled", false);
        showAds(screen, 2);
        assertEquals(4, loads());
    }

    /** Loads (please-wait dialogs) and load errors of one due interstitial, by add_data and ids. */
    @Test
    public void interstitialFallbackByAddData() {
        BorderActivity screen = Robolectric.buildActivity(BorderActivity.class).setup().get();
        // Interval 1 makes each call due, and the high limit keeps the error stop out of the way;
        // each string is requests/errors from a single call.
        AppUtils.setPreference(app, "ad_interval", 1);
        AppUtils.setPreference(app, "ad_error_limit", 99);
        // With both ids set, add_data 1 gives two requests and two errors, 2 gives three requests,
        // 3 and 4 give one each, and 5 gives none.
        assertEquals("2/2", interstitial(screen, 1, "g", "f"));
        assertTrue("AdMob tried last", AppUtils.getBoolean(app, "previous_load_add_data", false));
        assertEquals("3/2", interstitial(screen, 2, "g", "f"));
        assertEquals("1/1", interstitial(screen, 3, "g", "f"));
        assertEquals("1/1", interstitial(screen, 4, "g", "f"));
        assertEquals("0/0", interstitial(screen, 5, "g", "f"));
        // An empty id that the add_data needs counts an error without a request.
        assertEquals("0/1", interstitial(screen, 1, "", ""));
        assertEquals("0/1", interstitial(screen, 3, "g", ""));
        assertEquals("0/1", interstitial(screen, 4, "", "f"));
    }

    @Test
    public void directAdsStayDueUntilShown() {
        BorderActivity screen = Robolectric.buildActivity(BorderActivity.class).setup().get();
        screen.showDirectOrNormalAd();
        assertEquals("the screen's own call and this one", 0, loads());
        screen.showDirectOrNormalAd();
        TestSupport.idle();
        assertEquals(1, loads());
        // The failed request showed nothing, so the call stays due and requests again at once
        // instead of waiting for the count to build up.
        screen.showDirectOrNormalAd();
        TestSupport.idle();
        assertEquals("no ad was shown, so still due", 2, loads());
        // With direct_add on, this call makes no request even though one is due.
        AppUtils.putBoolean(app, "direct_add", true);
        screen.showDirectOrNormalAd();
        TestSupport.idle();
        assertEquals("left to runAfterAd and startActivityWithAd", 2, loads());
        // finishDirectAd preloads in MyApplication only once the interval is stored too.
        int errors = AppUtils.getInt(app, "ad_errors", 0);
        screen.finishDirectAd();
        TestSupport.idle();
        assertEquals(errors, AppUtils.getInt(app, "ad_errors", 0));
        AppUtils.setPreference(app, "ad_direct_counter_rotate", 3);
        // A stored ad_direct_counter_rotate lets finishDirectAd preload; the preload fails, which
        // raises ad_errors by one.
        screen.finishDirectAd();
        TestSupport.idle();
        assertEquals(errors + 1, AppUtils.getInt(app, "ad_errors", 0));
        // direct_position 0 puts the calls on the normal counter: two more calls leave 2 requests,
        // and the third call brings the third.
        AppUtils.setPreference(app, "direct_position", 0);
        showDirectOrNormalAds(screen, 2);
        assertEquals(2, loads());
        showDirectOrNormalAds(screen, 1);
        assertEquals("position 0: the normal counter", 3, loads());
    }

    @Test
    public void runAfterAdAndStartActivityWithAdGoOnWhenTheAdFails() {
        AppUtils.putBoolean(app, "direct_add", true);
        MainActivity editor = TestSupport.startEditor("", null);
        View brushPanel = editor.findViewById(R.id.layout_brush);
        final StringBuilder flags = new StringBuilder();
        AdCallback record = new AdCallback() {
            @Override
            public void onComplete(boolean flag) {
                flags.append(flag ? 'T' : 'F');
            }
        };
        // Direct ad not due, then due with nothing preloaded (the preloads failed), blocked by the
        // gap, offline, ads off: the picker starts, the callback comes, the brush panel opens.
        for (int step = 0; step < 5; step++) {
            // Set at step 2 and never reset by the test, so it still holds for steps 3 and 4.
            if (step == 2) {
                AppUtils.putLong(app, "previous_load_add_timemills", System.currentTimeMillis());
            }
            setOnline(step != 3);
            AppUtils.putBoolean(app, "ads_enabled", step != 4);
            editor.findViewById(R.id.lay_main_outline).performClick();
            assertEquals("step " + step, BorderActivity.class.getName(),
                    shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
            editor.runAfterAd(record);
            editor.findViewById(R.id.lay_main_magic_brush).performClick();
            assertEquals("step " + step, View.VISIBLE, brushPanel.getVisibility());
            editor.findViewById(R.id.img_close_brush).performClick();
            TestSupport.idle();
        }
        AppUtils.putBoolean(app, "ads_enabled", true);
        AppUtils.putBoolean(app, "direct_add", false);
        editor.runAfterAd(record);
        // One letter per runAfterAd call, in order: steps 0 to 4 give T, T, T, then F while
        // offline, then T with ads off, and the last call, with direct_add off, gives F.
        assertEquals("TTTFTF", flags.toString());
    }

    // ---- helpers ----

    /** Clears the settings, sets add_data and the banner ids, turns off the named switches. */
    private String banner(int addData, String googleId, String facebookId, String... off) {
        // Clears the preferences so the ids and switches of the case before do not carry over;
        // only create() runs, because the first banner is already in place after onCreate.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        AppUtils.setPreference(app, "add_data", addData);
        AppUtils.putString(app, "google_banner_id", googleId);
        AppUtils.putString(app, "facebook_banner_id", facebookId);
        for (String key : off) {
            AppUtils.putBoolean(app, key, false);
        }
        return chain(Robolectric.buildActivity(BorderActivity.class).create().get());
    }

    private String nativeOrBanner(int addData, String nativeId) {
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        AppUtils.setPreference(app, "add_data", addData);
        AppUtils.putString(app, "facebook_native_id", nativeId);
        return chain(Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("image_uri", "/none.png")).create().get());
    }

    /**
     * Reads the views onCreate left in adLayout, then records every later addition while the main
     * looper runs.
     */
    private static String chain(AdHostActivity screen) {
        ViewGroup ad = screen.findViewById(R.id.adLayout);
        final StringBuilder seen = new StringBuilder();
        for (int i = 0; i < ad.getChildCount(); i++) {
            seen.append(letter(ad.getChildAt(i)));
        }
        if (seen.toString().equals("S")) {
            assertEquals("Start App", ad.getTag());
        }
        seen.append('|');
        ad.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                seen.append(letter(child));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Step by step, so a fallback that never ends fails here instead of looping.
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // seen is only "|" when no view was present or added; such a layout must stay visible, and
        // any other must end empty and hidden.
        boolean untouched = seen.length() == 1;
        assertEquals(seen + ": adLayout emptied", 0, ad.getChildCount());
        assertEquals(seen + ": adLayout hidden", untouched ? View.VISIBLE : View.GONE, ad.getVisibility());
        return seen.toString();
    }

    /**
     * A view that is none of the three yields its full class name, so an unexpected view shows
     * plainly in the failed assertion.
     */
    private static String letter(View view) {
        String name = view.getClass().getName();
        return view instanceof Banner ? "S" : name.startsWith("com.facebook") ? "F" : name.startsWith("com.google") ? "A" : name;
    }

    private String interstitial(BorderActivity screen, int addData, String googleId, String facebookId) {
        AppUtils.setPreference(app, "add_data", addData);
        AppUtils.putString(app, "google_interstitial_id", googleId);
        AppUtils.putString(app, "facebook_interstitial_id", facebookId);
        // Differences, not totals, because dialogs and ad_errors build up across the cases of one
        // test; "2/2" means two new requests and two new errors.
        int loads = loads();
        int errors = AppUtils.getInt(app, "ad_errors", 0);
        showAds(screen, 1);
        return (loads() - loads) + "/" + (AppUtils.getInt(app, "ad_errors", 0) - errors);
    }

    private static void showDirectOrNormalAds(AdHostActivity screen, int times) {
        for (int i = 0; i < times; i++) {
            screen.showDirectOrNormalAd();
            TestSupport.idle();
        }
    }

    private static void showAds(AdHostActivity screen, int times) {
        for (int i = 0; i < times; i++) {
            screen.showAd();
            TestSupport.idle();
        }
    }

    /** Interstitial requests made: each shows a please-wait dialog while it loads. */
    private static int loads() {
        // getShownDialogs keeps every dialog shown during the test, so this count only grows.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                count++;
            }
        }
        return count;
    }

    /**
     * The active network at the first setOnline call, kept so a later setOnline(true) can restore
     * it after setOnline(false) set none.
     */
    private NetworkInfo network;

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
        assertEquals(online, AppUtils.isNetworkAvailable(app));
    }
}
