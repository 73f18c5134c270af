/*
 * Exercises AppUtils directly with Robolectric's application. It covers the accessor aliases
 * sharing one preference store, date formatting, conversion and day counting, and the bounds of
 * randomInt.
 */
package com.syneno.tattoodesigns.core;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app-level rules of AppUtils that the jobs rest on and no screen test reaches: saved images
 * and the notification schedule are covered through their screens (DesignDetailTest, GalleryTest,
 * DashboardMenuTest, AlertLinkTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyAccessorNameUsesTheOneStore() {
        // Each pair writes with one alias and reads with another, so a value saved under any name
        // must be visible to all of them.
        AppUtils.saveIntPreference(app, "n", 7);
        assertEquals(7, AppUtils.getInt(app, "n", 0));
        AppUtils.putPrefInt(app, "n", 8);
        assertEquals(8, AppUtils.getIntPreference(app, "n", 0));
        AppUtils.putPrefString(app, "s", "a");
        assertEquals("a", AppUtils.getString(app, "s", ""));
        AppUtils.putString(app, "s", "b");
        assertEquals("b", AppUtils.getPreference(app, "s", ""));
        AppUtils.setPreference(app, "n", 9);
        assertEquals(9, AppUtils.getInt(app, "n", 0));
        assertEquals("b", AppUtils.getPrefString(app, "s", ""));
        AppUtils.putPrefBoolean(app, "b", false);
        assertFalse(AppUtils.getBoolean(app, "b", true));
        AppUtils.putBoolean(app, "b", true);
        assertTrue(AppUtils.getPrefBoolean(app, "b", false));
    }

    @Test
    public void datesAndDayDifference() {
        Calendar day = Calendar.getInstance();
        // This is half an hour before a new year, so the formatted date must stay on the 31st
        // while the day difference below crosses a year boundary.
        day.set(2018, Calendar.DECEMBER, 31, 23, 30);
        assertEquals("31-12-2018", AppUtils.formatDate(day.getTimeInMillis(), "dd-MM-yyyy"));
        assertEquals("2018-12-31", AppUtils.convertDate("31-12-2018", "dd-MM-yyyy", "yyyy-MM-dd"));
        assertEquals(0, AppUtils.getDayDifference("2018-12-31", "2018-12-31"));
        assertEquals(1, AppUtils.getDayDifference("2018-12-31", "2019-01-01"));
    }

    @Test
    public void randomIntIncludesBothEnds() {
        Set<Integer> seen = new HashSet<>();
        // 300 draws from three values miss one of them with chance about 3 × (2/3)^300, so a
        // failure means an end is excluded. The set equality also rules out values outside 0 to 2.
        for (int i = 0; i < 300; i++) {
            seen.add(AppUtils.randomInt(0, 2));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
    }
}
