package com.syneno.tattoodesigns.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.objects.ImageData;
import com.syneno.tattoodesigns.MyAlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-level rules of AppUtils that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A download is found again by its design; the gallery lists the saved images, newest first. */
    @Test
    public void savedImagesAreFoundByDesignAndListedNewestFirst() throws Exception {
        ImageData leaf = new ImageData();
        leaf.id = "12";
        leaf.name = "leaf";
        assertFalse(AppUtils.isImageSaved(app, leaf));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String download = AppUtils.saveBitmap(app, bitmap, "Nature Photo Editor_12_leaf", 100, "jpg");
        assertEquals(AppUtils.getSavedImagePath(app, leaf), download);
        assertTrue(AppUtils.isImageSaved(app, leaf));
        String edit = AppUtils.saveBitmap(app, bitmap, "Nature Photo Editor_1500000000", 100, "png");
        File note = new File(new File(download).getParentFile(), "note.txt");
        assertTrue(note.createNewFile());
        assertTrue(new File(download).setLastModified(1000000000000L));
        assertTrue(new File(edit).setLastModified(1100000000000L));
        assertEquals(Arrays.asList(edit, download), AppUtils.getSavedImagePaths());
    }

    @Test
    public void everyAccessorNameUsesTheOneStore() {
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
        day.set(2018, Calendar.DECEMBER, 31, 23, 30);
        assertEquals("31-12-2018", AppUtils.formatDate(day.getTimeInMillis(), "dd-MM-yyyy"));
        assertEquals("2018-12-31", AppUtils.convertDate("31-12-2018", "dd-MM-yyyy", "yyyy-MM-dd"));
        assertEquals(0, AppUtils.getDayDifference("2018-12-31", "2018-12-31"));
        assertEquals(1, AppUtils.getDayDifference("2018-12-31", "2019-01-01"));
        assertEquals(2, AppUtils.getDayDifference("2018-03-24", "2018-03-26"));
        assertEquals(0, AppUtils.getDayDifference("31-12-2018", "2019-01-01"));
    }

    @Test
    public void randomIntIncludesBothEnds() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            seen.add(AppUtils.randomInt(0, 2));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
    }

    @Test
    public void dailyNotificationOpensTheAlertScreenAndStopsWithSendPushOff() {
        AppUtils.putString(app, "APP_NOTIFY_DATA", "{\"id\":\"3\",\"name\":\"leaf\"}");
        AppUtils.updateNotificationSchedule(true, app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyAlertDialogActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("notify_open", false));
        assertTrue(open.getStringExtra("message").contains("leaf"));
        assertEquals(app.getString(com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R.string.app_name),
                open.getStringExtra("title"));
        assertTrue(open.getStringExtra("app_url").endsWith("?id=" + app.getPackageName()));

        AppUtils.putBoolean(app, "send_push", false);
        AppUtils.updateNotificationSchedule(false, app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
