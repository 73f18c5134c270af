/*
 * Robolectric tests for the start screen and the home screen (SplashActivity). They check what
 * each screen starts, stores and schedules, using the main looper's virtual clock. A JUnit rule
 * runs the content server of stub files for each test and points server_url at it, so the home
 * screen's settings and more-apps list come from that server. Tests wait for that background work
 * with TestSupport.waitFor, which keeps idling the main looper. Package-manager and alarm-manager
 * shadows stand in for installed apps and alarms, and each started intent is read back from the
 * activity's shadow in order.
 */
package com.syneno.tattoodesigns;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MoreAppData;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.NotificationReceiver;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start to home, and the home screen: the daily notification, settings, more apps and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Before each test the rule starts the server and writes its base url to server_url; after the
     * test it stops the server.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void startOpensHomeAfterItsDelayUnlessLeftFirst() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // At 900 ms of virtual time the start screen's delay has not run out, so nothing has been
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(start).getNextStartedActivity());
        // Another 100 ms brings the total to 1000 ms, which reaches the delay.
        // getNextStartedActivity removes the intent it returns, so each start is read only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SplashActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Back before the delay: the home screen never opens.
        StartActivity left = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Back is pressed before the delay ends; idling two full seconds afterwards shows that the
        // pending launch was dropped rather than merely late.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void homeStoresTheServersSettingsAndListsItsApps() throws Exception {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The settings request runs off the main thread. waitFor polls for up to 10 seconds,
        // idling the looper, until meta_data is a non-empty preference.
        assertTrue(TestSupport.waitFor(() -> AppUtils.getString(app, "meta_data", "").length() != 0));
        JSONObject meta = new JSONObject(AppUtils.getString(app, "meta_data", ""));
        // Each stored body_parts entry is expected as the running server's base url followed by
        // the file's path, for example the base url plus body/arm.png.
        assertEquals(server.getBaseUrl() + "body/arm.png", meta.getJSONArray("body_parts").getString(0));
        assertEquals(2, meta.getJSONArray("body_parts").length());
        assertEquals(server.getBaseUrl() + "snow/dots.png", meta.getJSONArray("snow_effect").getString(0));

        RecyclerView list = home.findViewById(R.id.list_more_apps);
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_more_apps).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Runs 100 ms of posted main-looper work so the list's rows exist before getChildAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each row's lay_more_apps view carries that row's MoreAppData as its tag.
        MoreAppData first = (MoreAppData) list.getChildAt(0).findViewById(R.id.lay_more_apps).getTag();
        assertEquals("com.example.henna_designs", first.package_name);
        assertEquals(server.getBaseUrl() + "icons/com.example.henna_designs.png", first.app_icon_url);
    }

    @Test
    public void homeSchedulesTheDailyNotificationKeepingOneSetUnlessItIsOff() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launch sets a repeating alarm with a daily interval. Its PendingIntent targets
        // NotificationReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // An hour later, a second launch still leaves exactly one alarm, with the same trigger
        // time. The existing alarm is kept rather than re-set from the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(alarm.getTriggerAtMs(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        // With send_push false, the next launch cancels the alarm and sets none.
        AppUtils.putBoolean(app, "send_push", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void moreAppOpensTheInstalledAppOrElseItsStorePage() throws Exception {
        // Fakes an installed henna_designs with a launcher activity named Main, so a launcher
        // intent for that package resolves. tattoo_fonts stays uninstalled.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.henna_designs";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(installed.packageName, "Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);

        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list_more_apps);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The installed app's row starts its launcher component directly.
        list.getChildAt(0).findViewById(R.id.lay_more_apps).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(installed.packageName, "Main"), opened.getComponent());

        // The uninstalled app's row opens an ACTION_VIEW of its store page, with the package name
        // as id.
        list.getChildAt(1).findViewById(R.id.lay_more_apps).performClick();
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tattoo_fonts", opened.getDataString());
    }

    @Test
    public void homeButtonsOpenBrowserGalleryAndEditorWithTheSamplePhoto() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.btn_home_designs).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_home_gallery).performClick();
        assertEquals(MyGalleryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_home_sample_photo).performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // The sample photo button sends an empty crop_path and no image_path.
        assertEquals("", editor.getStringExtra("crop_path"));
        assertFalse(editor.hasExtra("image_path"));
    }
}
