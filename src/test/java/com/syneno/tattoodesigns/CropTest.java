/*
 * Runs CropActivity under Robolectric with native graphics, so real PNG files are decoded and
 * cropped. Each test writes a solid PNG of known size or serves one from ContentServer, then
 * starts the screen with that path or URL. It waits until the CropImageView returns a cropped
 * bitmap, then presses buttons and checks the crop's shape or the result intent. Storage
 * permission is granted before each test, and MediaScannerShadow is installed as a shadow.
 */
package com.syneno.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.isseiaoki.simplecropview.CropImageView;
import com.syneno.tattoodesigns.server.ContentServer;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crop screen: loads the image named by image_uri, frames it by mode or ratio, saves the crop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        TestSupport.grantStorage();
    }

    @Test
    public void appliesTheChosenRatioAndReturnsTheCroppedFile() throws Exception {
        // 400x200 under DCIM: at 9:16 the crop keeps the full 200 px height and is about 112 px
        // wide, since 200 × 9 / 16 = 112.5.
        String photo = picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 400, 200);
        CropActivity activity = startLoaded(photo);
        activity.findViewById(R.id.img_crp_916).performClick();
        Intent result = apply(activity);

        assertEquals(photo, result.getStringExtra("image_path"));
        File crop = new File(result.getStringExtra("crop_path"));
        // image_path returns the source unchanged, while the crop is written to the app's files
        // folder.
        assertEquals(app.getFilesDir(), crop.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(crop.getPath(), size);
        assertEquals(200, size.outHeight);
        // The 0.02 margin absorbs whole-pixel rounding: 112 or 113 over 200 is within 0.0025 of
        // 0.5625.
        assertEquals(9 / 16f, size.outWidth / (float) size.outHeight, 0.02f);
    }

    @Test
    public void everyButtonGivesItsFrame() throws Exception {
        CropActivity activity = startLoaded(picture(app.getFilesDir(), 400, 200));
        // Each row is a button id and the expected width and height of its ratio; free and fit
        // give 2:1, the picture's own shape.
        int[][] buttons = {{R.id.img_crp_square, 1, 1}, {R.id.img_crp_free, 2, 1}, {R.id.img_crp_43, 4, 3},
                {R.id.img_crp_34, 3, 4}, {R.id.img_crp_fit, 2, 1}, {R.id.img_crp_169, 16, 9},
                {R.id.img_crp_916, 9, 16}, {R.id.img_crp_32, 3, 2}, {R.id.img_crp_23, 2, 3}};
        for (int[] button : buttons) {
            // All the buttons are pressed in turn on one screen, so each must set its frame
            // whatever the last one left.
            activity.findViewById(button[0]).performClick();
            Bitmap crop = cropped(activity);
            assertEquals(activity.getResources().getResourceEntryName(button[0]),
                    button[1] / (float) button[2], crop.getWidth() / (float) crop.getHeight(), 0.02f);
        }
    }

    @Test
    public void loadsFromTheServerAndFailsWithoutAnImage() throws Exception {
        ContentServer server = TestSupport.startServer();
        try {
            String url = server.getBaseUrl() + "body/arm.png";
            // A URL goes back unchanged as image_path.
            assertEquals(url, apply(startLoaded(url)).getStringExtra("image_path"));
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running.
            server.stop();
        }

        // A file that is no image: a message, and apply returns no crop.
        File broken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "broken.png");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        CropActivity activity = start(new Intent(app, CropActivity.class).putExtra("image_uri", broken.getPath()));
        assertTrue(TestSupport.waitFor(() -> app.getString(R.string.msg_fail_to_load_image).equals(ShadowToast.getTextOfLatestToast())));
        activity.findViewById(R.id.img_applay).performClick();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        // Apply without a loaded image finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A path with no file: the same message, and the progress closes.
        int toasts = ShadowToast.shownToastCount();
        start(new Intent(app, CropActivity.class).putExtra("image_uri", new File(broken.getParentFile(), "missing.png").getPath()));
        // Unlike with the broken file, the toast is counted right after setup, without waiting.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity = startLoaded(picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 10, 10));
        // Back after a successful load still cancels.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Without image_uri, the screen finishes during setup.
        assertTrue(start(new Intent(app, CropActivity.class)).isFinishing());
    }

    private static String picture(File folder, int width, int height) throws Exception {
        // Always named photo.png, so a second call in the same folder overwrites the first.
        folder.mkdirs();
        File file = new File(folder, "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static CropActivity start(Intent intent) {
        return Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    private CropActivity startLoaded(String imageUri) throws Exception {
        CropActivity activity = start(new Intent(app, CropActivity.class).putExtra("image_uri", imageUri));
        // Loaded means getCroppedBitmap no longer returns null.
        assertTrue(TestSupport.waitFor(() -> cropped(activity) != null));
        return activity;
    }

    private static Bitmap cropped(CropActivity activity) {
        return ((CropImageView) activity.findViewById(R.id.cropImageView)).getCroppedBitmap();
    }

    /**
     * Presses apply, then checks that the screen finished with RESULT_OK and a crop file on disk.
     */
    private static Intent apply(CropActivity activity) throws Exception {
        activity.findViewById(R.id.img_applay).performClick();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(new File(result.getStringExtra("crop_path")).isFile());
        return result;
    }
}
