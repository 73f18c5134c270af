/*
 * Builds MyAlertDialogActivity with different intents and checks which activity it starts, that it
 * finishes, and the value it writes to notification_open. The first test opens it through the
 * notification that NotificationReceiver posts from APP_NOTIFY_DATA. The second builds intents by
 * hand and changes the shadow package manager between steps, adding a store app and then an
 * installed package, so later steps see the state that earlier ones left.
 */
package com.syneno.tattoodesigns;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen a notification opens (MyAlertDialogActivity): it follows app_url and closes. */
@RunWith(RobolectricTestRunner.class)
public class AlertLinkTest {
    /**
     * A link with this prefix names a package after id=.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    @Test
    public void notificationLinkOpensTheInstalledApp() {
        // The daily notification links to this app's own store page, and the app is installed.
        AppUtils.putString(app, "APP_NOTIFY_DATA", "{\"id\":\"1\",\"name\":\"leaf\"}");
        new NotificationReceiver().onReceive(app, new Intent());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The screen is built from the intent saved in the notification's PendingIntent, as
        // tapping it would deliver.
        MyAlertDialogActivity activity = open(shadowOf(notification.contentIntent).getSavedIntent());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The -1 default tells a value never written apart from the 0 written when the screen is
        // opened some other way.
        assertEquals(1, AppUtils.getInt(app, "notification_open", -1));
    }

    @Test
    public void otherLinksGoToTheStoreOrTheBrowserAndNoLinkOnlyCloses() {
        // Not installed: the store's page, in the store app when there is one.
        MyAlertDialogActivity activity = open(notification().putExtra("app_url", STORE + "com.example.fonts"));
        assertEquals(Uri.parse(STORE + "com.example.fonts"), shadowOf(activity).getNextStartedActivity().getData());
        // Once a market: intent resolves to an app, the same page is opened through that scheme
        // instead of the https link.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.fonts"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = packages.addActivityIfNotPresent(new ComponentName("com.android.vending", "Store"));
        packages.addResolveInfoForIntent(market, store);
        activity = open(notification().putExtra("app_url", STORE + "com.example.fonts"));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Installed without a launcher activity: its store page too.
        install("com.example.fonts");
        activity = open(notification().putExtra("app_url", STORE + "com.example.fonts"));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // A store link without an id, and any other link: viewed as they are.
        for (String url : new String[]{"https://play.google.com/store/apps/dev?x=1", "https://example.com/news"}) {
            activity = open(notification().putExtra("app_url", url));
            // Each of these starts an activity for result first, then a plain ACTION_VIEW of the
            // link as given.
            assertEquals(108, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
            assertTrue(activity.isFinishing());
        }

        // No link: closes with nothing started; opened other than by the notification: recorded 0.
        activity = open(new Intent(app, MyAlertDialogActivity.class).putExtra("title", "News"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, AppUtils.getInt(app, "notification_open", -1));
        // An open with neither notify_open nor a title leaves a stored 5 as it was, unlike the
        // titled open above, which wrote 0.
        AppUtils.setPreference(app, "notification_open", 5);
        open(new Intent(app, MyAlertDialogActivity.class));
        assertEquals(5, AppUtils.getInt(app, "notification_open", -1));
    }

    /**
     * The intent a notification sends, with notify_open set; each case adds its own app_url.
     */
    private Intent notification() {
        return new Intent(app, MyAlertDialogActivity.class).putExtra("notify_open", true)
                .putExtra("title", "New app").putExtra("message", "Try it");
    }

    private static MyAlertDialogActivity open(Intent intent) {
        return Robolectric.buildActivity(MyAlertDialogActivity.class, intent).setup().get();
    }

    /**
     * Installs only a PackageInfo with no activities, so the package has no launcher activity.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }
}
