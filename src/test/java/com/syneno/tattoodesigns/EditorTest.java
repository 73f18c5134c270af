/*
 * Drives MainActivity, the editor, under Robolectric with native graphics, so bitmaps hold real
 * pixels that tests can compare. Each test starts the editor through TestSupport.startEditor and
 * reads its current picture with TestSupport.picture. It then clicks editor views or dispatches
 * touches. Results pass between the editor and ShareActivity by hand with receiveResult. Most
 * tests use the photo from TestSupport.writePhoto, which is red on the left and blue on the right,
 * so a flip or a saved PNG can be checked by sampling single pixels.
 */
package com.syneno.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.tattoodesigns.core.AppUtils;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's photo, flip, rotate, zoom lock, save to the share screen, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * The Robolectric application, used to open raw resources and read string resources, so
     * expectations follow the app's own values.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheCroppedPhotoOrTheBundledOneAndClosesWithoutACropPath() throws Exception {
        String photo = TestSupport.writePhoto();
        // Given the same path twice, the editor shows exactly the decoded file; sameAs compares
        // the size and every pixel.
        assertTrue(TestSupport.picture(TestSupport.startEditor(photo, photo)).sameAs(BitmapFactory.decodeFile(photo)));

        // With an empty path and null, the editor falls back to the bundled default_photo, which
        // appears only after loading, hence the wait before comparing.
        MainActivity main = TestSupport.startEditor("", null);
        assertTrue(TestSupport.waitFor(() -> TestSupport.picture(main) != null));
        assertTrue(TestSupport.picture(main).sameAs(BitmapFactory.decodeStream(app.getResources().openRawResource(R.drawable.default_photo))));

        // An intent with no extras at all makes the editor finish during setup.
        Activity closed = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void flipMirrorsThePictureAndRotateTurnsItAQuarterEachPress() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        // Flip mirrors horizontally: the top-left pixel, red before, turns blue, and the
        // bottom-right pixel (199, 99), blue before, turns red.
        main.findViewById(R.id.lay_main_flip).performClick();
        assertEquals(Color.BLUE, TestSupport.picture(main).getPixel(0, 0));
        assertEquals(Color.RED, TestSupport.picture(main).getPixel(199, 99));

        View rotate = main.findViewById(R.id.lay_main_rotate_image);
        // Rotation is set on the image view, not on the bitmap, and adds 90 degrees per press;
        // after four presses it reads 360 rather than 0, so the angle accumulates without
        // wrapping.
        rotate.performClick();
        assertEquals(90f, main.findViewById(R.id.img_main_fg).getRotation(), 0);
        rotate.performClick();
        rotate.performClick();
        rotate.performClick();
        assertEquals(360f, main.findViewById(R.id.img_main_fg).getRotation(), 0);
    }

    @Test
    public void zoomLockStopsAndAgainAllowsMovingThePicture() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        View frame = main.findViewById(R.id.frameMainLayout);
        View image = main.findViewById(R.id.img_main_fg);
        // Dragging from x 100 to 140 at height 100 moves the picture by the same 40 pixels.
        drag(frame, 100, 100, 140);
        assertEquals(40f, image.getTranslationX(), 0.01);

        // With the lock on, the same drag leaves the translation at 40.
        main.findViewById(R.id.img_zoom_rotate_lock).performClick();
        drag(frame, 100, 100, 140);
        assertEquals(40f, image.getTranslationX(), 0.01);

        // Unlocked again, a 30-pixel drag adds to the earlier offset: 40 + 30 = 70.
        main.findViewById(R.id.img_zoom_rotate_lock).performClick();
        drag(frame, 100, 100, 130);
        assertEquals(70f, image.getTranslationX(), 0.01);
    }

    @Test
    public void saveWritesTheFramedPictureAsPngAndOpensTheShareScreen() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        // Saving starts ShareActivity for a result, flagged from_main and carrying the PNG path in
        // image_uri; the same path is listed by AppUtils.getSavedImagePaths.
        main.findViewById(R.id.imagesave).performClick();
        ShadowActivity.IntentForResult share = TestSupport.nextForResult(main);
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertTrue(share.intent.getBooleanExtra("from_main", false));
        String saved = share.intent.getStringExtra("image_uri");
        assertTrue(saved.endsWith(".png"));
        assertTrue(AppUtils.getSavedImagePaths().contains(saved));
        Bitmap png = BitmapFactory.decodeFile(saved);
        View frame = main.findViewById(R.id.frameMainLayout);
        // The PNG has the frame's size, so it captures the whole frame and not only the photo.
        assertEquals(frame.getWidth(), png.getWidth());
        assertEquals(frame.getHeight(), png.getHeight());
        // The 2:1 photo fills the frame's width: red on its left half, blue on its right.
        assertEquals(Color.RED, png.getPixel(png.getWidth() / 4, png.getHeight() / 2));
        assertEquals(Color.BLUE, png.getPixel(png.getWidth() * 3 / 4, png.getHeight() / 2));

        // Back on the share screen hands the file to the gallery; the edits count as saved, so
        // Back then leaves the editor without asking.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share.intent).setup().get();
        screen.onBackPressed();
        // The two activities are built separately, so the share screen's result code and intent
        // are handed to the editor explicitly.
        shadowOf(main).receiveResult(share.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // ShadowMediaScannerConnection records every path passed for scanning.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Leaving after a completed save still reports RESULT_CANCELED; only Done on the share
        // screen gives RESULT_OK, as the next test shows.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void aFailedSaveSaysSoAndBackStillAsksToSave() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        // A file where the save folder goes: the picture can't be saved there.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
        // Creating the parent first lets createNewFile succeed, so a plain file really occupies
        // the folder's path.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        main.findViewById(R.id.imagesave).performClick();
        // The failure is reported by a toast that may follow background work, so the test waits
        // for it.
        assertTrue(TestSupport.waitFor(() -> app.getString(R.string.msg_failed_to_save_image).equals(ShadowToast.getTextOfLatestToast())));
        // No share screen is started after a failed save.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main.onBackPressed();
        // The edits still count as unsaved, so Back shows the save prompt instead of finishing.
        assertFalse(main.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesAnOpenPanelThenAsksToSaveOrDiscardUnsavedEdits() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        // Opening the filter panel first gives Back something to close before it reaches the
        // prompt.
        main.findViewById(R.id.lay_main_photo_effect).performClick();
        main.onBackPressed();
        // The first Back only hides the panel.
        assertEquals(View.GONE, main.findViewById(R.id.layout_filters).getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive button saves, which opens the share screen just as the save button does.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saved: Done on the share screen closes the editor with RESULT_OK.
        ShadowActivity.IntentForResult share = TestSupport.nextForResult(main);
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share.intent).setup().get();
        screen.findViewById(R.id.img_applay).performClick();
        shadowOf(main).receiveResult(share.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        MainActivity discarded = TestSupport.startEditor(photo, photo);
        discarded.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's pending tasks, so the effect of the negative button is in place
        // before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(discarded.isFinishing());

        // Nothing loaded, nothing edited: Back leaves at once.
        MainActivity empty = TestSupport.startEditor(new File(app.getFilesDir(), "missing.png").getPath(), photo);
        // The latest dialog is captured before Back, so assertSame proves that Back showed no new
        // dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /** A one-finger drag at height y from x0 to x1, through the view's dispatch. */
    private static void drag(View view, float y, float x0, float x1) {
        // All three events share one down time and one event time; only the action and x vary.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {x0, x1, x1};
        // Down at x0, move to x1, then up at x1, so the move carries the whole displacement;
        // metaState is 0.
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            // Each event is returned to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
    }
}
