/*
 * Checks AdHelper's counters and interstitial gate by writing its preference keys by name through
 * AppUtils. Robolectric's application is the context, so each test starts from empty preferences.
 */
package com.syneno.tattoodesigns.core;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of AdHelper's class comment that the screens (AdsTest) can't reach. */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rotationIsDueEveryIntervalAndAnIntervalBelowOneMeansEveryCall() {
        // With no rotate_interval set, the 3rd and 6th calls are due, so the expected default is
        // every third call.
        assertEquals("FFTFFT", rotate(6));
        AppUtils.setPreference(app, "rotate_interval", 2);
        assertEquals("FTFT", rotate(4));
        AppUtils.setPreference(app, "rotate_interval", 0);
        assertEquals("TT", rotate(2));
        // Plain ads follow the same rule: with a negative ad_interval, one increment is enough for
        // canShowAd.
        AppUtils.setPreference(app, "ad_interval", -1);
        AdHelper.incrementAdCounter(app);
        assertTrue(AdHelper.canShowAd(app));
    }

    @Test
    public void directAdCountsAgainFromZeroOnceShown() {
        // A fresh direct-ad count is not due at 0, 1 or 2 and turns due at 3.
        for (int i = 0; i < 3; i++) {
            assertFalse(AdHelper.canShowDirectAd(app));
            AdHelper.incrementDirectAdCounter(app);
        }
        assertTrue(AdHelper.canShowDirectAd(app));
        AdHelper.onDirectAdShown(app);
        assertFalse(AdHelper.canShowDirectAd(app));
        // ad_direct_counter_rotate replaces that threshold of three, so one increment after the
        // reset is enough.
        AppUtils.setPreference(app, "ad_direct_counter_rotate", 1);
        AdHelper.incrementDirectAdCounter(app);
        assertTrue(AdHelper.canShowDirectAd(app));
    }

    @Test
    public void requestWaitsForTheGapAndStopsAtTodaysErrorLimit() {
        assertTrue(AdHelper.canRequestInterstitial(app, "t"));
        AppUtils.putLong(app, "previous_load_add_timemills", System.currentTimeMillis() - 10000);
        assertFalse("shown 10 s ago, gap 30 s", AdHelper.canRequestInterstitial(app, "t"));
        AppUtils.setPreference(app, "interstitial_gap_seconds", 5);
        assertTrue(AdHelper.canRequestInterstitial(app, "t"));

        // Four different error calls all add to one shared daily count.
        AdHelper.incrementDirectAdErrors(app);
        AdHelper.incrementFacebookDirectAdError(app);
        AdHelper.incrementGoogleDirectAdError(app);
        AdHelper.handleMissingAdIds(app);
        assertTrue("4 errors, limit 5", AdHelper.canRequestInterstitial(app, "t"));
        // A fifth error makes the count equal the limit, and that already blocks requests.
        AdHelper.incrementGoogleDirectAdError(app);
        assertFalse(AdHelper.canRequestInterstitial(app, "t"));
        AppUtils.setPreference(app, "ad_error_limit", 6);
        assertTrue(AdHelper.canRequestInterstitial(app, "t"));

        AppUtils.setPreference(app, "ad_error_limit", 1);
        // Five errors stay stored, but once dated another day they no longer count against the
        // limit of one.
        AppUtils.putString(app, "ad_errors_date", "01-01-2000");
        assertTrue("another day's errors", AdHelper.canRequestInterstitial(app, "t"));
        AdHelper.incrementDirectAdErrors(app);
        // The first error after the date change starts the count over at 1 instead of adding to
        // the old 5.
        assertEquals(1, AppUtils.getInt(app, "ad_errors", 0));
        assertFalse(AdHelper.canRequestInterstitial(app, "t"));
    }

    /**
     * One letter per call: T when the rotate ad is due right after that call's increment.
     */
    private String rotate(int calls) {
        StringBuilder due = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            AdHelper.incrementRotateCounter(app);
            due.append(AdHelper.canShowRotateAd(app) ? 'T' : 'F');
        }
        return due.toString();
    }
}
