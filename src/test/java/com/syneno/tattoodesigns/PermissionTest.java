/*
 * Robolectric tests for how the editor and crop screens ask for the two storage permissions. While
 * firstTimePermission is at its first-ask state, both are requested together, and the editor goes
 * on to the picker only after a granted result. Once firstTimePermission is false, a tap either
 * requests just the permission flagged for a rationale or, when none is flagged, drops the tap and
 * shows a dialog leading to the app's settings. Permission state is set through the application
 * and package-manager shadows.
 */
package com.syneno.tattoodesigns;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storage permission: asked for by the screens that need it (AdHostActivity.requestStoragePermission). */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * A requestPermissions call also appears among the activity's started intents, with this
     * action.
     */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void changeImageAsksForStorageAndGoesOnOnceGranted() {
        MainActivity activity = TestSupport.startEditor("", null);
        // With no permissions held, tapping change image requests WRITE then READ under
        // RequestCodes.STORAGE.
        activity.findViewById(R.id.lay_main_change_image).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RequestCodes.STORAGE, request.requestCode);
        assertArrayEquals(new String[]{WRITE, READ}, request.requestedPermissions);
        assertEquals(PERMISSION_REQUEST, shadowOf(activity).getNextStartedActivity().getAction());

        // A denied result starts nothing.
        activity.onRequestPermissionsResult(RequestCodes.STORAGE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The grant goes through the shadow before the granted result is delivered, so the
        // permission state agrees with the result.
        TestSupport.grantStorage();
        activity.onRequestPermissionsResult(RequestCodes.STORAGE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant, the picker is started for request code 333 with ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(333, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    }

    @Test
    public void laterAsksFollowTheRationaleOrPointToTheSettings() {
        // Marks later asks. Only WRITE is granted, so READ is missing.
        AppUtils.putBoolean(app, "firstTimePermission", false);
        shadowOf(app).grantPermissions(WRITE);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)
                .putExtra("image_uri", new File(app.getFilesDir(), "photo.png").getPath())).setup().get();

        // Refused for good: the click is dropped and a dialog leads to the app's settings.
        activity.findViewById(R.id.img_applay).performClick();
        // Idles so the dialog posted by the tap is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open and no request is made; only the dialog appears.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(dialog).contains(app.getString(R.string.core_permission_title)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The positive button opens the app-details settings for "package:" plus this app's
        // package name.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        // Refused once: asked again for the one the system says to explain.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        // With READ flagged for a rationale, the crop 4:3 tap requests READ alone.
        activity.findViewById(R.id.img_crp_43).performClick();
        assertArrayEquals(new String[]{READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // With both flagged, the request holds only WRITE, even though WRITE was granted above.
        activity.findViewById(R.id.img_crp_43).performClick();
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
