/*
 * Robolectric tests that drive DashboardActivity's rate button and popup menu and check what each
 * tested item leads to: a store page, a share chooser, an offline toast, a cleared cache or a
 * scheduled or cancelled alarm. setUp builds a fresh dashboard for each test, and the
 * TestSupport.Server rule supplies its server. The helper choose opens the popup with the menu
 * button, finds the item by its id in the popup's list, clicks it and drains the main looper so
 * the item's work has run before the asserts. The helper viewed then takes the next started
 * activity and requires it to be an ACTION_VIEW. The tests read their results from AppUtils
 * preferences and from Robolectric's shadows of toasts, dialogs and alarms.
 */
package com.syneno.tattoodesigns;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.NotificationReceiver;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** DashboardActivity's rate button and popup menu. */
@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The web page of this package, which the rate test expects while no activity resolves the
     * market uri; the share test expects it too.
     */
    private final String storePage = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views exist and the
        // menu button can be clicked.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void rateOpensThisAppsStorePageInTheStoreAppWhenThereIsOne() {
        // No activity handles the market uri yet, so rating falls back to the web store page.
        choose(R.id.tvSettingRateus);
        assertEquals(storePage, viewed());
        // The test checks that rating leaves rateus_count at -1.
        assertEquals(-1, AppUtils.getInt(app, "rateus_count", 0));

        // Registering an activity that resolves the market intent makes the next rate open the
        // market uri instead of the web page.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "Store"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // The second rate goes through the img_rate button rather than the menu, so both entry
        // points are covered.
        dashboard.findViewById(R.id.img_rate).performClick();
        assertEquals(market.getDataString(), viewed());
    }

    @Test
    public void moreAppsOpensThePublishersStorePage() {
        choose(R.id.more_from_us);
        assertEquals("https://play.google.com/store/apps/developer?id=Syneno", viewed());
    }

    @Test
    public void tellAFriendSharesTheAppsNameAndStoreLink() {
        choose(R.id.tell_a_friend_btn);
        // The share item wraps an ACTION_SEND in a chooser, and the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the app name, a newline, then the web store page.
        assertEquals(app.getString(R.string.app_name) + "\n" + storePage, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutNetworkRateAndMenuOnlySaySo() {
        TestSupport.offline();
        String offline = app.getString(R.string.connection_not_available);
        dashboard.findViewById(R.id.img_rate).performClick();
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        // Offline, rating starts no activity and only shows the toast.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // The reset makes the toast check after the menu click fail if the menu itself showed no
        // toast.
        ShadowToast.reset();
        dashboard.findViewById(R.id.img_menu).performClick();
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        // Offline, the menu button shows no popup.
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void clearCacheEmptiesTheCachesAndStampsToday() throws Exception {
        // The test waits until kept_images is non-empty, so the empty value after clearing proves
        // the clear emptied it.
        assertTrue(TestSupport.waitFor(() -> AppUtils.getString(app, "kept_images", "").length() != 0));
        File cached = new File(app.getCacheDir(), "cached.tmp");
        assertTrue(cached.createNewFile());
        choose(R.id.tvClearCache);
        assertFalse(cached.exists());
        assertEquals("", AppUtils.getString(app, "kept_images", ""));
        // The stamp is today's date in dd-MM-yyyy format with a US locale, two digits for day and
        // month and four for the year.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()),
                AppUtils.getString(app, "last_user_update_data", ""));
        assertEquals(app.getString(R.string.message_cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationFrequencyStoresTheChoiceAndSchedulesOrCancelsTheDailyAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first time, the dialog preselects item 1. Picking item 1 sets send_push and
        // schedules one alarm.
        AlertDialog dialog = chooseFrequency(1, 1);
        assertFalse(dialog.isShowing());
        assertTrue(AppUtils.getBoolean(app, "send_push", false));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        // The alarm's PendingIntent is aimed at NotificationReceiver.
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());

        // The stored choice is now preselected (1). Picking item 0 clears send_push and cancels
        // the alarm.
        chooseFrequency(1, 0);
        assertFalse(AppUtils.getBoolean(app, "send_push", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After item 0 was stored, the preselection is 0, and picking item 1 schedules the alarm
        // again.
        chooseFrequency(0, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /** Opens the frequency dialog, checks the item it preselects, and picks one. */
    private AlertDialog chooseFrequency(int preselected, int item) {
        choose(R.id.tvSettingNotification);
        // The frequency dialog is the latest dialog shown after the menu click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(preselected, dialog.getListView().getCheckedItemPosition());
        // Clicking the list item with a null view is enough to fire the dialog's item listener.
        dialog.getListView().performItemClick(null, item, item);
        // Draining the looper lets the listener's work and the dialog's dismissal run before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Opens the popup menu with the menu button and taps the item with that id. */
    private void choose(int itemId) {
        dashboard.findViewById(R.id.img_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // TestSupport.findList digs the ListView out of the popup's content view.
        ListView list = TestSupport.findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The item is matched by its menu id rather than its position, so reordering the menu
            // does not break the test.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails when the popup holds no item with that id.
        fail("no menu item " + itemId);
    }

    /** The uri of the ACTION_VIEW intent the dashboard started. */
    private String viewed() {
        // getNextStartedActivity consumes the intent, so each call reads the next one the
        // dashboard started.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
