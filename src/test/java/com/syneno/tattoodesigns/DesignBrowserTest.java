/*
 * Robolectric tests of DashboardActivity's four-slot grid as frm_next and frm_previous page
 * through the test server's designs. tap clicks a view and drains the main looper. shown reads
 * each slot's ImageData tag in SLOTS order into a space-separated string of names, with "-" for a
 * slot that has no tag. assertShows waits for that string to match and then asserts it, so loads
 * that finish later are awaited. Tests turn the network off with TestSupport.offline and back on
 * by restoring the saved NetworkInfo. They also stop the server, make it fail a request, or point
 * the server_url preference at a smaller ContentServer.
 */
package com.syneno.tattoodesigns;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.server.ContentServer;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing designs: DashboardActivity's grid pages through the content server's 8 designs
 * (arrow, cross, diamond, heart on page 0, leaf, moon, star, sun on page 1), four a page.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignBrowserTest {
    /**
     * The order of these ids is the order of the names in shown().
     */
    private static final int[] SLOTS = {R.id.image01, R.id.image02, R.id.image03, R.id.image04};
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private DashboardActivity dashboard;

    @Test
    public void nextAndPreviousPageThroughTheServersDesignsAndStopAtTheEnd() throws Exception {
        // Each test builds the dashboard itself rather than in a @Before, because one test must go
        // offline before the activity is created.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertShows("arrow cross diamond heart");
        tap(R.id.frm_next);
        assertShows("leaf moon star sun");
        // The second page is the last: it holds the last design.
        tap(R.id.frm_next);
        // Next on the last page changes nothing, so a plain assertEquals is used with no waiting.
        assertEquals("leaf moon star sun", shown());

        // Both pages are held now, so paging needs no server.
        server.stop();
        tap(R.id.frm_previous);
        assertEquals("arrow cross diamond heart", shown());
        // Previous on the first page stays on the first page.
        tap(R.id.frm_previous);
        assertEquals("arrow cross diamond heart", shown());
        tap(R.id.frm_next);
        assertEquals("leaf moon star sun", shown());
    }

    @Test
    public void withoutNetworkTheGridSaysSoAndAnyTapLoadsOnceItIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved before going offline, so setActiveNetworkInfo can
        // restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        TestSupport.offline();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Draining the looper lets the no-connection alert, shown during startup, appear.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.connection_not_available),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // With nothing loaded, all four slots are untagged.
        assertEquals("- - - -", shown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, even Previous loads the first page.
        tap(R.id.frm_previous);
        assertShows("arrow cross diamond heart");

        // Next without network stays on the first page, so Next with it opens the second.
        TestSupport.offline();
        // Offline, Next does not advance the page.
        tap(R.id.frm_next);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(R.id.frm_next);
        assertShows("leaf moon star sun");
    }

    @Test
    public void aFailedPageRequestLeavesThePageWhereItWas() throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertShows("arrow cross diamond heart");
        // The server answers 404 to this request.
        server.runFailing(() -> tap(R.id.frm_next));

        // Had the page moved on, next would be past the last page and do nothing.
        tap(R.id.frm_next);
        assertShows("leaf moon star sun");
    }

    @Test
    public void aPageTheServerNoLongerHasSaysNoImagesAndStays() throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertShows("arrow cross diamond heart");
        // A server holding four designs now: the second page is past its end.
        File designs = temp.newFolder("designs");
        // Arrays.sort orders the Files by path, so the first four copied are the first page's
        // designs.
        File[] files = new File("stubs/server/designs").listFiles();
        Arrays.sort(files);
        for (File file : Arrays.copyOf(files, 4)) {
            Files.copy(file.toPath(), new File(designs, file.getName()).toPath());
        }
        // The smaller server serves temp's root, whose designs folder holds only four files.
        ContentServer smaller = new ContentServer(temp.getRoot(), 0);
        smaller.start();
        try {
            // The app fetches from whatever server_url holds, so this points it at the smaller
            // server.
            AppUtils.putString(app, "server_url", smaller.getBaseUrl());
            tap(R.id.frm_next);
            String noImages = app.getString(R.string.msg_no_images_found);
            // The message is awaited rather than read at once, because the fetch finishes outside
            // the tap.
            assertTrue(TestSupport.waitFor(() -> noImages.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // The finally block stops the smaller server even if the assertion fails.
            smaller.stop();
        }
        // Pointing back at the full server and tapping Next again opens page 2, which shows the
        // page index did not move.
        AppUtils.putString(app, "server_url", server.getBaseUrl());
        tap(R.id.frm_next);
        assertShows("leaf moon star sun");
    }

    private void tap(int id) {
        dashboard.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the designs in the four slots, "-" for an empty one. */
    private String shown() {
        StringBuilder names = new StringBuilder();
        for (int slot : SLOTS) {
            ImageData data = (ImageData) dashboard.findViewById(slot).getTag();
            // A space goes only between names, e.g. "- - - -" when every slot is empty.
            names.append(names.length() > 0 ? " " : "").append(data == null ? "-" : data.name);
        }
        return names.toString();
    }

    private void assertShows(String names) throws Exception {
        // waitFor's result is ignored so the assertEquals below reports the two strings when they
        // differ.
        TestSupport.waitFor(() -> names.equals(shown()));
        assertEquals(names, shown());
    }
}
