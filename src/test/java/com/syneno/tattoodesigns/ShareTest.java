package com.syneno.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.syneno.tattoodesigns.core.RequestCodes;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen, opened by the editor with the saved image in image_uri. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * No file is written at this path; only the path travels in the intents.
     */
    private final String image = new File(app.getFilesDir(), "saved.png").getAbsolutePath();

    @Test
    public void sharesToAnInstalledAppAndGivesTheImageBack() {
        install("com.whatsapp");
        ShareActivity activity = start();
        activity.findViewById(R.id.lay_share_whatup).performClick();
        // The send intent carries the image as a file uri in EXTRA_STREAM and the app name as
        // subject.
        Intent send = sent(activity, "com.whatsapp");
        assertEquals(Uri.fromFile(new File(image)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Back finishes with RESULT_CANCELED, yet the result intent still carries the image path
        // under image_uri.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(image, shadowOf(activity).getResultIntent().getStringExtra("image_uri"));
    }

    @Test
    public void namedAppsNeedInstallingOthersGoToTheChooserDoneClosesWithOk() {
        install("com.instagram.android");
        ShareActivity activity = start();
        // Facebook is not installed, so its tap shows the install-first toast and starts nothing.
        activity.findViewById(R.id.lay_share_facebook).performClick();
        assertEquals(app.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.lay_share_instagram).performClick();
        sent(activity, "com.instagram.android");
        activity.findViewById(R.id.lay_share_other).performClick();
        assertEquals(Uri.parse("file://" + image), sent(activity, null).getParcelableExtra(Intent.EXTRA_STREAM));

        // With no active network, neither the other button nor instagram starts anything. The
        // connection dialog appears once the looper idles.
        TestSupport.offline();
        activity.findViewById(R.id.lay_share_other).performClick();
        activity.findViewById(R.id.lay_share_instagram).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog())
                .contains(app.getString(R.string.connection_title)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.img_applay).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Launched without extras, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
    }

    private ShareActivity start() {
        Intent intent = new Intent(app, ShareActivity.class).putExtra("image_uri", image).putExtra("from_main", true);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is only registered, with no activities; the share intent targets it by
        // package name alone.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The send intent inside the chooser started for RequestCodes.SHARE, aimed at packageName. */
    private static Intent sent(ShareActivity activity, String packageName) {
        assertEquals(RequestCodes.SHARE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A for-result start is recorded both in the for-result queue and in the plain started
        // queue. Reading one from each keeps the two queues in step for the next share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(packageName, send.getPackage());
        return send;
    }
}
