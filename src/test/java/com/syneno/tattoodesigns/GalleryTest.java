/*
 * Covers MyGalleryActivity, whose grid fragment is found by the tag "DownLoadFragmant" and whose
 * detail fragment goes on the back stack under "ImageViewsFragmant". Storage permission is granted
 * before each test. save writes small PNG files into the app's save folder with falling
 * modification times, so the order the gallery shows them in is known. The grid shows four images
 * at a time in image01 to image04, each view tagged with its file path, or null when empty.
 * sharedPath reads what the detail shows through its share button, and alert and popupList find
 * the showing dialog or menu list.
 */
package com.syneno.tattoodesigns;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved gallery: MyGalleryActivity with DownloadFragment (grid) and ImageDetailsFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class GalleryTest {
    /**
     * The application, used for string resources, the package name, permissions and the save
     * folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        // Granted before every test; one test denies it again partway through.
        TestSupport.grantStorage();
    }

    @Test
    public void pagesOpensDeletesWithConfirmAndGoesBack() throws Exception {
        // Seven images make two pages: four, then three.
        List<String> paths = save(7);
        MyGalleryActivity activity = start();
        View grid = grid(activity);
        assertEquals(paths.subList(0, 4), tags(grid));
        click(grid, R.id.frm_next);
        // The fourth slot on the second page is empty, so its tag is null.
        assertEquals(Arrays.asList(paths.get(4), paths.get(5), paths.get(6), null), tags(grid));
        click(grid, R.id.frm_previous);
        // On the first page image02 holds paths[1], the second newest.
        click(grid, R.id.image02);

        FragmentManager fragments = activity.getSupportFragmentManager();
        // Opening the detail pushes one back-stack entry named with the detail's tag.
        assertEquals("ImageViewsFragmant", fragments.getBackStackEntryAt(0).getName());
        Fragment detail = fragments.findFragmentByTag("ImageViewsFragmant");
        assertEquals(paths.get(1), sharedPath(activity, detail));
        click(detail.getView(), R.id.frmDownload);
        // Confirming deletes the file, after which the detail shows paths[0].
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(paths.get(0), sharedPath(activity, detail));

        // The first Back pops the detail and shows the grid again.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertFalse(fragments.findFragmentByTag("DownLoadFragmant").isHidden());
        // The grid is rebuilt without the deleted file, which pulls paths[4] forward onto the
        // first page.
        assertEquals(Arrays.asList(paths.get(0), paths.get(2), paths.get(3), paths.get(4)), tags(grid));
        // With no detail left, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailSharesAndSetsAsWallpaper() throws Exception {
        List<String> paths = save(2);
        MyGalleryActivity activity = start();
        click(grid(activity), R.id.image02);
        View detail = detail(activity).getView();

        click(detail, R.id.frmShare);
        // Sharing starts a chooser for a result with the EXTERNAL_APP request code; the send
        // intent sits inside it as EXTRA_INTENT.
        assertEquals(RequestCodes.EXTERNAL_APP, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + paths.get(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share text links to this app's store page.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + app.getPackageName()));

        click(detail, R.id.frmSetAsWallpaper);
        // Set as wallpaper starts a chooser around an ATTACH_DATA intent for the same file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.fromFile(new File(paths.get(1))), attach.getData());

        // Another image opened over the detail (a tap let through after an ad) replaces it.
        activity.showImageViews(0);
        // showImageViews takes a position in the newest-first list, so 0 opens paths[0].
        TestSupport.idle();
        // Still one back-stack entry: the new detail replaces the old one instead of stacking on
        // it.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(paths.get(0), sharedPath(activity, detail(activity)));
        // The scan reports back once Back has closed the detail: nothing more happens.
        MediaScannerShadow.reportAfter(() -> {
            click(detail(activity).getView(), R.id.frmSetAsWallpaper);
            activity.onBackPressed();
            // Its closing animation ends, and with it the detail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        });
        // No wallpaper chooser is started once the detail is gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteShowsANeighbourAndClosesWhenNoneIsLeft() throws Exception {
        List<String> paths = save(3);
        MyGalleryActivity activity = start();
        // image01 holds the newest image, paths[0].
        click(grid(activity), R.id.image01);
        View detail = detail(activity).getView();

        click(detail, R.id.frmDownload);
        // Cancelling leaves the file in place.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(new File(paths.get(0)).exists());
        // The first of three deleted: the one that took its place is shown.
        click(detail, R.id.frmDownload);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(paths.get(1), sharedPath(activity, detail(activity)));
        // The last one deleted: the one before it is shown.
        click(detail, R.id.frm_next);
        // frm_next moves to the last image, paths[2], before it is deleted.
        click(detail, R.id.frmDownload);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(paths.get(1), sharedPath(activity, detail(activity)));
        // The only one deleted: back to the grid, which says it is empty.
        click(detail, R.id.frmDownload);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // imgNoMedia appears once the folder holds no saved images.
        assertEquals(View.VISIBLE, grid(activity).findViewById(R.id.imgNoMedia).getVisibility());
        assertEquals(Arrays.asList(null, null, null, null), tags(grid(activity)));
        assertEquals(app.getString(R.string.msg_no_images_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionsNeedTheFileTheNetworkAndThePermission() throws Exception {
        List<String> paths = save(1);
        MyGalleryActivity activity = start();
        click(grid(activity), R.id.image01);
        View detail = detail(activity).getView();

        TestSupport.offline();
        click(detail, R.id.frmShare);
        // Offline, share shows a connection alert instead of starting anything; its positive
        // button closes it, as the later null from alert shows.
        assertTrue(TestSupport.texts(alert()).contains(app.getString(R.string.connection_title)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The file is deleted directly, so the detail still points at a path that no longer
        // exists.
        new File(paths.get(0)).delete();
        click(detail, R.id.frmSetAsWallpaper);
        // Set as wallpaper reports the missing file with a toast.
        assertEquals(app.getString(R.string.msg_fail_to_load_image), ShadowToast.getTextOfLatestToast());
        click(detail, R.id.frmDownload);
        // Delete does not even ask for confirmation when the file is gone.
        assertNull(alert());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without the permission a click asks for it and does nothing else, and the grid is empty.
        save(1);
        // save(1) rewrites saved0.png, the same path as paths[0], so the file exists again and
        // only the missing permission stands in the way.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(detail, R.id.frmShare);
        // The permission request is recorded with the STORAGE_PERMISSION code and also shows up as
        // a started activity with the platform's request-permissions action; nothing else follows
        // it.
        assertEquals(RequestCodes.STORAGE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fresh activity without the permission lists nothing, even though the file is there.
        View grid = grid(start());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.imgNoMedia).getVisibility());
        assertNull(grid.findViewById(R.id.image01).getTag());
    }

    @Test
    public void menuRatesShowsMoreAppsAndTellsAFriend() throws Exception {
        MyGalleryActivity activity = start();
        // The store page URI built from the package name; rate, menu item 0 and tell-a-friend all
        // use it.
        String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

        activity.findViewById(R.id.img_rate).performClick();
        assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());

        pickMenuItem(activity, 0);
        assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());
        // Rating from the menu stores -1 under rateus_count, which is read here with a default of
        // 0.
        assertEquals(-1, AppUtils.getInt(app, "rateus_count", 0));
        pickMenuItem(activity, 1);
        // Item 1 opens the developer's store page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Syneno"),
                shadowOf(activity).getNextStartedActivity().getData());
        pickMenuItem(activity, 2);
        // Item 2 starts a chooser around a text/plain message ending with the store link.
        Intent tell = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", tell.getType());
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        // An item picked as the connection drops only says so; offline the menu does not open.
        activity.findViewById(R.id.img_menu).performClick();
        TestSupport.idle();
        ListView list = popupList(activity);
        // The menu opens while online; going offline before the click shows that the connection is
        // checked when the item is picked.
        TestSupport.offline();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        TestSupport.idle();
        assertTrue(TestSupport.texts(alert()).contains(app.getString(R.string.connection_title)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.img_menu).performClick();
        TestSupport.idle();
        // Offline, the menu button shows a toast and no popup list appears.
        assertEquals(app.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(popupList(activity));
    }

    private List<String> save(int count) throws Exception {
        File folder = new File(AppUtils.getSaveFolderPath(app, true));
        // An 8 by 8 blank bitmap; every file gets the same pixels, so only names and times tell
        // them apart.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(folder, "saved" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Newest first: index 0 is the latest.
            file.setLastModified(1600000000000L - i * 60000L);
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private static MyGalleryActivity start() {
        // setup takes the activity to resumed, and the idle then runs work posted to the main
        // looper.
        MyGalleryActivity activity = Robolectric.buildActivity(MyGalleryActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static View grid(MyGalleryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("DownLoadFragmant").getView();
    }

    private static Fragment detail(MyGalleryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ImageViewsFragmant");
    }

    private static List<Object> tags(View grid) {
        // The four slot tags in order, with null marking an empty slot.
        return Arrays.asList(grid.findViewById(R.id.image01).getTag(), grid.findViewById(R.id.image02).getTag(),
                grid.findViewById(R.id.image03).getTag(), grid.findViewById(R.id.image04).getTag());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after each click, so fragment transactions and posted work finish before the next
        // assertion.
        TestSupport.idle();
    }

    /** The image the detail shows, as its share sends it. */
    private static String sharedPath(MyGalleryActivity activity, Fragment detail) {
        // Starting the share chooser is a side effect; that intent is taken off the
        // started-activity queue here.
        click(detail.getView(), R.id.frmShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    private static AlertDialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the latest shown dialog backward and returns the newest AlertDialog still
        // showing, or null when none is.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    private static void pickMenuItem(MyGalleryActivity activity, int position) {
        activity.findViewById(R.id.img_menu).performClick();
        TestSupport.idle();
        ListView list = popupList(activity);
        // performItemClick with a null view, so only the position and id reach the listener.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        TestSupport.idle();
    }

    private static ListView popupList(MyGalleryActivity activity) {
        // The popup menu lives in its own window, so each root view the window manager holds is
        // searched; the first shown ListView is the menu's list, and null means no menu is open.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView list = TestSupport.findList(root);
            if (list != null && list.isShown()) {
                return list;
            }
        }
        return null;
    }
}
