/*
 * Robolectric tests, with native graphics so pixels can be read, of the editor's tools that run
 * through another screen or a dialog. open clicks an editor button, takes the next
 * activity-for-result request from TestSupport.nextForResult, checks which class it targets,
 * builds that screen from the intent and records the request in requests. giveBack waits for the
 * screen to finish with RESULT_OK and feeds the screen's result intent back to the starter under
 * the original request intent. So each open must come before the giveBack for the same screen.
 * Pictures are compared with Bitmap.sameAs against stub server files or app assets, and dialogs
 * are driven by searching their view trees.
 */
package com.syneno.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.CropImageView;
import com.syneno.tattoodesigns.colorpicker.ColorPickerView;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.effect.EffectDialog;
import com.syneno.tattoodesigns.server.ContentServer;
import com.syneno.tattoodesigns.sticker.StickerView;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs that go through another screen or a dialog: each screen is started from the
 * intent the editor asked for, its own item or button is clicked, and its result is given back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPickersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each screen built by open to the request that started it; giveBack looks the request up
     * here.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private String photo;

    @Before
    public void setUp() throws Exception {
        // Storage is granted for every test; one test denies it again before starting the editor.
        TestSupport.grantStorage();
        // 200 x 100, the left half red, the right half blue.
        photo = TestSupport.writePhoto();
    }

    @Test
    public void changeImageShowsTheBodyPartChosenInTheBodyGallery() throws Exception {
        // A content server of this test's own, stopped in the finally block.
        ContentServer server = TestSupport.startServer();
        try {
            TestSupport.storeSettings(server);
            MainActivity main = TestSupport.startEditor(photo, photo);
            // The check below compares references, so any newly set bitmap counts as a change, and
            // sameAs then checks its pixels.
            Bitmap before = TestSupport.picture(main);
            BodyGalleryActivity gallery = open(main, R.id.lay_main_change_image, BodyGalleryActivity.class);
            View first = firstItem(gallery, R.id.lay_body_parts);
            // A body-part item carries its image url, the server's base url plus "body/arm.png".
            assertEquals(server.getBaseUrl() + "body/arm.png", first.getTag());
            first.performClick();
            giveBack(main, gallery);
            assertTrue(TestSupport.waitFor(() -> TestSupport.picture(main) != before));
            assertTrue(TestSupport.picture(main).sameAs(BitmapFactory.decodeFile("stubs/server/body/arm.png")));

            // Its device-photo button: a picked photo, cropped, comes back through the gallery.
            gallery = open(main, R.id.lay_main_change_image, BodyGalleryActivity.class);
            gallery.findViewById(R.id.btn_device_photo).performClick();
            ShadowActivity.IntentForResult pick = TestSupport.nextForResult(gallery);
            // The gallery's pick request is answered with the test photo's file uri.
            shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
            // Button 0 means nothing is clicked: the gallery has already asked for the crop screen
            // itself after the pick.
            String cropped = cropSquare(open(gallery, 0, CropActivity.class), gallery);
            giveBack(main, gallery);
            assertShowsSquare(main, cropped);
        } finally {
            server.stop();
        }
    }

    @Test
    public void changeImageWithoutBodyPartsAsksForStorageThenPicksAPhotoAndCropsIt() throws Exception {
        shadowOf(app).denyPermissions(TestSupport.STORAGE);
        MainActivity main = TestSupport.startEditor("", null);
        main.findViewById(R.id.lay_main_change_image).performClick();
        // Only the system's permission request opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(RequestCodes.STORAGE, shadowOf(main).getLastRequestedPermission().requestCode);

        TestSupport.grantStorage();
        // Both results are 0, PERMISSION_GRANTED, and the editor then asks for a GET_CONTENT pick
        // of images.
        main.onRequestPermissionsResult(RequestCodes.STORAGE, TestSupport.STORAGE, new int[]{0, 0});
        ShadowActivity.IntentForResult pick = TestSupport.nextForResult(main);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));

        CropActivity crop = open(main, 0, CropActivity.class);
        assertEquals(photo, crop.getIntent().getStringExtra("image_uri"));
        assertShowsSquare(main, cropSquare(crop, main));

        // A picked photo that can't be found: a message, and no crop of the photo picked before.
        main.findViewById(R.id.lay_main_change_image).performClick();
        pick = TestSupport.nextForResult(main);
        // A content uri that the test's media store does not hold: the editor shows the message
        // and starts no crop.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.msg_picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropReplacesThePictureWithTheCropAndNeedsAPhotoOfTheUser() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        CropActivity crop = open(main, R.id.lay_main_crop, CropActivity.class);
        assertEquals(photo, crop.getIntent().getStringExtra("image_uri"));
        assertShowsSquare(main, cropSquare(crop, main));

        // An editor started without the user's photo starts no crop screen.
        MainActivity bundled = TestSupport.startEditor("", null);
        bundled.findViewById(R.id.lay_main_crop).performClick();
        assertNull(shadowOf(bundled).getNextStartedActivityForResult());
    }

    @Test
    public void eraserClearsThePictureWhereTheFingerWent() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        EraserActivity eraser = open(main, R.id.lay_main_eraser, EraserActivity.class);
        ImageView image = eraser.findViewById(R.id.img_eraser);
        assertTrue(TestSupport.waitFor(() -> image.getDrawable() != null));
        // A down and up at the centre of the view erase around the centre of the picture.
        touch(image, image.getWidth() / 2f, image.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        eraser.findViewById(R.id.img_applay).performClick();
        giveBack(main, eraser);
        assertEquals(photo, shadowOf(eraser).getResultIntent().getStringExtra("image_path"));
        // The 200 x 100 photo's centre pixel (100, 50) is now transparent, while the corner (0, 0)
        // stays red.
        assertEquals(Color.TRANSPARENT, TestSupport.picture(main).getPixel(100, 50));
        assertEquals(Color.RED, TestSupport.picture(main).getPixel(0, 0));
    }

    @Test
    public void textIsAddedAsAStickerInTheChosenColour() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        TextActivity text = open(main, R.id.lay_main_add_text, TextActivity.class);
        text.findViewById(R.id.img_applay).performClick();
        // With the text still empty, Apply does not finish the screen.
        assertFalse(text.isFinishing());

        ((EditText) text.findViewById(R.id.edt_text)).setText("Ink");
        text.findViewById(R.id.btn_text_color).performClick();
        // Column 0 of the grey row is white, so the rendered text holds white pixels and no black
        // ones.
        pickColor(0);
        text.findViewById(R.id.img_applay).performClick();
        giveBack(main, text);
        Bitmap png = BitmapFactory.decodeFile(shadowOf(text).getResultIntent().getStringExtra("text_path"));
        assertTrue(find(png, Color.WHITE));
        assertFalse(find(png, Color.BLACK));
        // The sticker added to the editor shows exactly the PNG the text screen saved.
        assertTrue(sticker(main, 0).getBitmap().sameAs(png));
    }

    @Test
    public void tattoosAndStickersAreAddedOverThePhoto() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        TattoosActivity tattoos = open(main, R.id.lay_main_tatoos, TattoosActivity.class);
        firstItem(tattoos, R.id.lay_border).performClick();
        giveBack(main, tattoos);
        assertTrue(TestSupport.waitFor(() -> stickers(main).getChildCount() == 1));
        // The first tattoo item's asset is the one expected, so that asset must stay first in its
        // list.
        assertTrue(sticker(main, 0).getBitmap().sameAs(asset("Tattoos/tattoo_cross.png")));

        addSticker(main);
        assertTrue(sticker(main, 1).getBitmap().sameAs(asset("Stickers/sticker_circle.png")));
    }

    @Test
    public void stickerEditControlRecoloursTheStickerWithThePickedColour() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        addSticker(main);
        StickerView sticker = sticker(main, 0);
        // side is half the sticker's smaller dimension, e.g. 400 x 300 gives side 150.
        int w = sticker.getWidth(), h = sticker.getHeight();
        float side = Math.min(w, h) / 2f;
        // The sticker's centre pixel before recolouring, expected to be orange.
        int orange = drawn(sticker).getPixel(w / 2, h / 2);
        // The edit control sits on the sticker's top right corner.
        touch(main.findViewById(R.id.frameMainLayout), (w + side) / 2, (h - side) / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // The test takes the last EffectDialog, because a later dialog of another type may show.
        View effect = last(EffectDialog.class).getWindow().getDecorView();
        button(effect, R.string.title_choose_color).performClick();
        pickColor(0);
        button(effect, R.string.btn_ok).performClick();

        // White at the picker's half alpha over the orange.
        int shown = drawn(sticker).getPixel(w / 2, h / 2);
        // Shifts 0, 8 and 16 pick the blue, green and red channels.
        for (int shift = 0; shift <= 16; shift += 8) {
            // Each expected channel is c * 127 / 255 + 128, within 2, e.g. 255 gives 255 and 0
            // gives 128.
            assertEquals((orange >> shift & 0xff) * 127 / 255 + 128, shown >> shift & 0xff, 2);
        }
    }

    @Test
    public void borderIsLaidOverTheFrame() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        BorderActivity borders = open(main, R.id.lay_main_outline, BorderActivity.class);
        firstItem(borders, R.id.lay_border).performClick();
        giveBack(main, borders);
        assertTrue(TestSupport.waitFor(() -> overlay(main) != null));
        assertTrue(overlay(main).sameAs(asset("Borders/border_blue.png")));
    }

    @Test
    public void backgroundGoesBehindThePhoto() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        BackgroundActivity backgrounds = open(main, R.id.lay_main_bg_background, BackgroundActivity.class);
        firstItem(backgrounds, R.id.lay_background).performClick();
        giveBack(main, backgrounds);
        ImageView background = main.findViewById(R.id.img_main_bg);
        assertTrue(TestSupport.waitFor(() -> background.getDrawable() != null));
        assertTrue(((BitmapDrawable) background.getDrawable()).getBitmap().sameAs(asset("Backgrounds/background_purple.png")));
    }

    @Test
    public void backgroundColourLaysThePickedColourOverTheFrame() throws Exception {
        MainActivity main = TestSupport.startEditor(photo, photo);
        main.findViewById(R.id.lay_main_bg_color).performClick();
        // Column 7 of the grey row is black.
        pickColor(7);
        assertTrue(TestSupport.waitFor(() -> overlay(main) != null));
        // The overlay is black at alpha 0x80.
        assertEquals(0x80000000, overlay(main).getPixel(0, 0));
    }

    private static Bitmap overlay(Activity main) {
        Drawable foreground = main.findViewById(R.id.frameMainLayout).getForeground();
        // The result is null while the foreground is not a BitmapDrawable, so a waitFor on it
        // keeps waiting.
        return foreground instanceof BitmapDrawable ? ((BitmapDrawable) foreground).getBitmap() : null;
    }

    private static ViewGroup stickers(Activity main) {
        return main.findViewById(R.id.mContentStickerView);
    }

    private static StickerView sticker(Activity main, int index) {
        return (StickerView) stickers(main).getChildAt(index);
    }

    private Bitmap asset(String path) throws Exception {
        return BitmapFactory.decodeStream(app.getAssets().open(path));
    }

    /** Clicks the button (none: 0) and starts the screen that the activity then asked for. */
    private <T extends Activity> T open(Activity from, int button, Class<T> screen) throws Exception {
        if (button != 0) {
            from.findViewById(button).performClick();
        }
        ShadowActivity.IntentForResult started = TestSupport.nextForResult(from);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the editor's own intent, so it sees the extras the editor sent.
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        requests.put(activity, started);
        return activity;
    }

    /** Once the screen has finished, hands its result to the activity that started it. */
    private void giveBack(Activity to, Activity screen) throws Exception {
        // The screen finishes in its own time, so the test waits for isFinishing before reading
        // its result.
        assertTrue(TestSupport.waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is delivered under the request intent open recorded, so it reaches the
        // editor's handler for that request.
        shadowOf(to).receiveResult(requests.get(screen).intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private static View firstItem(Activity picker, int id) {
        RecyclerView list = picker.findViewById(R.id.list_picker);
        // Draining the looper lets the RecyclerView bind and lay out its items before position 0
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private void addSticker(MainActivity main) throws Exception {
        int count = stickers(main).getChildCount();
        StickerActivity picker = open(main, R.id.lay_main_sticker, StickerActivity.class);
        firstItem(picker, R.id.lay_border).performClick();
        giveBack(main, picker);
        assertTrue(TestSupport.waitFor(() -> stickers(main).getChildCount() == count + 1));
        // Draining the looper lets the new sticker finish layout before the caller measures or
        // draws it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Crops to a square on the crop screen and hands the crop back; returns the crop's path. */
    private String cropSquare(CropActivity crop, Activity to) throws Exception {
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // The test waits until the crop view holds an image, since the crop buttons act on it.
        assertTrue(TestSupport.waitFor(() -> view.getCroppedBitmap() != null));
        crop.findViewById(R.id.img_crp_square).performClick();
        crop.findViewById(R.id.img_applay).performClick();
        giveBack(to, crop);
        return shadowOf(crop).getResultIntent().getStringExtra("crop_path");
    }

    private static void assertShowsSquare(Activity main, String path) {
        Bitmap picture = TestSupport.picture(main);
        // A square crop yields a picture whose width equals its height.
        assertEquals(picture.getWidth(), picture.getHeight());
        assertTrue(picture.sameAs(BitmapFactory.decodeFile(path)));
    }

    /** Taps the colour picker's swatch in the top (grey) row's column, white to black, and confirms. */
    private static void pickColor(int column) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = last(AlertDialog.class);
        View picker = find(dialog.getWindow().getDecorView(), v -> v instanceof ColorPickerView);
        // The picker is split into 8 columns, and the touch lands in the middle of the chosen
        // column's top-row cell, e.g. width 400 gives cell 50 and column 7 gives (375, 25).
        float cell = picker.getWidth() / 8f;
        // Only an ACTION_UP is dispatched to the picker.
        touch(picker, (column + 0.5f) * cell, cell / 2, MotionEvent.ACTION_UP);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown dialog of that type (an ad's progress dialog may show after it). */
    private static <T extends Dialog> T last(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches keep overwriting found, so the last dialog of that type shown wins.
            found = type.isInstance(dialog) ? type.cast(dialog) : found;
        }
        return found;
    }

    private static View button(View root, int text) {
        // The button's label is compared with the string resource resolved in the view's own
        // context.
        return find(root, v -> v instanceof Button && ((Button) v).getText().toString().equals(v.getContext().getString(text)));
    }

    /**
     * A depth-first, parent-first search that returns the first matching view, or null when none
     * matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Scans the whole bitmap for an exact ARGB match, alpha included.
     */
    private static boolean find(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bitmap drawn(View view) {
        // Drawing into a fresh ARGB_8888 bitmap captures what the view itself draws, including the
        // sticker's applied colour.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, float x, float y, int... actions) {
        for (int action : actions) {
            // Each event uses times 0 and meta state 0, and is recycled once it has been
            // dispatched.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
