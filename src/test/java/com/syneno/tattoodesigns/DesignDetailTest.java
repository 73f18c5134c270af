/*
 * Robolectric tests of the design detail fragment, tagged "ImageDetailsFragmant", that the
 * dashboard opens when a grid slot is clicked. open builds the dashboard, waits for the first
 * page, clicks a slot and keeps the fragment's view in detail. tap waits for a detail button to be
 * enabled before clicking it. The design on show is identified through downloadAndForget: it
 * downloads, expects exactly one file in folder, deletes it and returns its name. In that name the
 * position and the design's word give the design, e.g. "_4_heart". Share and wallpaper tests check
 * chooser intents that point at files saved in folder.
 */
package com.syneno.tattoodesigns;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syneno.tattoodesigns.core.RequestCodes;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A design's detail screen, opened from the grid of DashboardActivity: paging, download, delete,
 * share and set as wallpaper. Designs by position: 1 arrow, 2 cross, 3 diamond, 4 heart, 5 leaf,
 * 6 moon, 7 star, 8 sun.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download target, a subfolder named after app_name in the public pictures directory;
     * downloadAndForget expects it to hold only the file just saved.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            app.getString(R.string.app_name));
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private DashboardActivity dashboard;
    private View detail;

    @Test
    public void nextAndPreviousStepThroughTheDesignsFetchingTheNextPage() throws Exception {
        // Storage is granted first, so a download saves at once without a permission request.
        TestSupport.grantStorage();
        open(R.id.image04);
        assertEquals("Nature Photo Editor_4_heart.jpg", downloadAndForget());
        // Three Nexts from position 4 reach 7, past the four designs the grid held, so the detail
        // must fetch the second page.
        tap(R.id.frm_next);
        tap(R.id.frm_next);
        tap(R.id.frm_next);
        // Only the grid's first page (4 designs) was held: the 5th on come from the server.
        assertTrue(TestSupport.waitFor(() -> ((MyApplication) app).getImageDataList().size() == 8));
        assertEquals("Nature Photo Editor_7_star.jpg", downloadAndForget());
        tap(R.id.frm_next);
        assertEquals("Nature Photo Editor_8_sun.jpg", downloadAndForget());
        tap(R.id.frm_next);
        // Next on the last design, position 8, stays there.
        assertEquals("Nature Photo Editor_8_sun.jpg", downloadAndForget());
        tap(R.id.frm_previous);
        assertEquals("Nature Photo Editor_7_star.jpg", downloadAndForget());

        // Another design opened over the detail (a tap let through after an ad) replaces it.
        dashboard.findViewById(R.id.image02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dashboard.getSupportFragmentManager().getBackStackEntryCount());
        // detail is re-read because the old fragment's view no longer belongs to the shown detail.
        detail = dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
        assertEquals("Nature Photo Editor_2_cross.jpg", downloadAndForget());
    }

    @Test
    public void aFailedOrOfflineFetchLeavesTheDetailOnItsDesign() throws Exception {
        TestSupport.grantStorage();
        open(R.id.image04);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        TestSupport.offline();
        // Offline, Next stays on 4, so Previous with the network back shows 3.
        tap(R.id.frm_next);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(R.id.frm_previous);
        assertEquals("Nature Photo Editor_3_diamond.jpg", downloadAndForget());
        tap(R.id.frm_next);
        // Once the design shown has loaded, the server answers 404 to this request.
        assertTrue(TestSupport.waitFor(() -> detail.findViewById(R.id.frmDownload).isEnabled()));
        server.runFailing(() -> tap(R.id.frm_next));
        // The failed Next left the detail on 4, so this Next fetches page 2 and shows 5.
        tap(R.id.frm_next);
        assertTrue(TestSupport.waitFor(() -> ((MyApplication) app).getImageDataList().size() == 8));
        assertEquals("Nature Photo Editor_5_leaf.jpg", downloadAndForget());
    }

    @Test
    public void downloadAsksForStorageThenSavesTheDesignWhichDeleteRemoves() throws Exception {
        open(R.id.image02);
        tap(R.id.frmDownload);
        // Without storage permission, Download only asks for it, with STORAGE_PERMISSION as the
        // request code.
        assertEquals(RequestCodes.STORAGE_PERMISSION, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        File saved = new File(folder, "Nature Photo Editor_2_cross.jpg");
        assertFalse(saved.exists());

        TestSupport.grantStorage();
        assertEquals(app.getString(R.string.msg_downloaded_successfully), clickAndAwaitToast(R.id.frmDownload));
        assertTrue(saved.length() > 0);
        TextView label = detail.findViewById(R.id.imgDownload);
        // Once saved, the download button's label turns to the delete text, and the next tap
        // deletes the file.
        assertEquals(app.getString(R.string.btn_del), label.getText().toString());

        tap(R.id.frmDownload);
        assertFalse(saved.exists());
        assertEquals(app.getString(R.string.btn_download), label.getText().toString());
    }

    @Test
    public void shareOffersTheSavedDesignDownloadingItFirstWhenNeeded() throws Exception {
        TestSupport.grantStorage();
        open(R.id.image01);
        // The stream is expected as a file uri built from the path in folder.
        Uri stream = Uri.parse("file://" + new File(folder, "Nature Photo Editor_1_arrow.jpg").getPath());
        tap(R.id.frmShare);
        // The first Share must download the file first, so the started chooser is waited for.
        assertSharing(stream, awaitStarted());
        assertTrue(new File(stream.getPath()).isFile());
        // Saved now: shared at once.
        tap(R.id.frmShare);
        // The file is already saved, so the chooser starts straight after the tap.
        assertSharing(stream, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    @Config(shadows = MediaScannerShadow.class)
    public void setAsWallpaperOffersTheSavedDesignToOtherApps() throws Exception {
        TestSupport.grantStorage();
        open(R.id.image03);
        File saved = new File(folder, "Nature Photo Editor_3_diamond.jpg");
        tap(R.id.frmSetAsWallpaper);
        // Set as wallpaper saves the design first, then offers an ACTION_ATTACH_DATA chooser for
        // the file.
        assertSetAs(Uri.fromFile(saved), awaitStarted());
        tap(R.id.frmSetAsWallpaper);
        assertSetAs(Uri.fromFile(saved), shadowOf(dashboard).getNextStartedActivity());

        // The scan reports back once Back has closed the detail: nothing more happens.
        MediaScannerShadow.reportAfter(() -> {
            tap(R.id.frmSetAsWallpaper);
            dashboard.onBackPressed();
            // Its closing animation ends, and with it the detail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        });
        // No chooser is started for a detail that is gone.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /** Opens the dashboard and taps a design of its first page, which opens that design's detail. */
    private void open(int slot) throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A tag on the fourth slot means the first page has loaded, so any first-page slot can be
        // clicked.
        assertTrue(TestSupport.waitFor(() -> dashboard.findViewById(R.id.image04).getTag() != null));
        dashboard.findViewById(slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        detail = dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
    }

    /** Taps the button once it is enabled (the actions are disabled while a design loads). */
    private void tap(int id) throws Exception {
        assertTrue(TestSupport.waitFor(() -> detail.findViewById(id).isEnabled()));
        detail.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clickAndAwaitToast(int id) throws Exception {
        // The toast count is taken before tapping, so an earlier toast cannot satisfy the wait.
        int toasts = ShadowToast.shownToastCount();
        tap(id);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Downloads the design shown and returns the name of the file saved, which it then deletes. */
    private String downloadAndForget() throws Exception {
        assertEquals(app.getString(R.string.msg_downloaded_successfully), clickAndAwaitToast(R.id.frmDownload));
        File[] files = folder.listFiles();
        // Exactly one file proves that the previous call removed its own download.
        assertEquals(1, files.length);
        assertTrue(files[0].delete());
        return files[0].getName();
    }

    private Intent awaitStarted() throws Exception {
        // A one-slot array lets the lambda keep the intent, since getNextStartedActivity consumes
        // it.
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(dashboard).getNextStartedActivity()) != null));
        return started[0];
    }

    private static void assertSharing(Uri stream, Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream is the saved file's uri.
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void assertSetAs(Uri image, Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(image, attach.getData());
        assertEquals("image/*", attach.getType());
        // The file the chooser offers must exist on disk.
        assertTrue(new File(image.getPath()).isFile());
    }
}
