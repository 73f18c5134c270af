/*
 * Exercises the editor's filter, snow-effect and magic-brush panels in MainActivity, mostly
 * starting from the bundled photo that start waits for. Each panel opens by clicking its button in
 * the main bar. List items are reached through item, which scrolls the RecyclerView and idles the
 * main looper so the holder is bound. choose clicks an item and waits until TestSupport.picture
 * returns a different Bitmap object. Brush strokes are taps dispatched through the frame, and
 * painted renders the brush view offscreen to see whether a pixel was drawn.
 */
package com.syneno.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.tattoodesigns.server.ContentServer;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's panels: filters, snow effects and the magic brush, mostly on the bundled photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {

    @Test
    public void eachFilterChangesThePictureItsOwnWayAndFilterZeroRestoresIt() throws Exception {
        MainActivity main = start();
        Bitmap original = TestSupport.picture(main);
        main.findViewById(R.id.lay_main_photo_effect).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_filters).getVisibility());
        RecyclerView list = main.findViewById(R.id.list_filters);
        // Twenty filters, position 0 included.
        assertEquals(20, list.getAdapter().getItemCount());

        ArrayList<Bitmap> seen = new ArrayList<>();
        seen.add(original);
        // Each of filters 1 to 19 must differ in pixels from the original and from every filter
        // before it, so no two filters give the same picture.
        for (int i = 1; i < 20; i++) {
            Bitmap now = choose(main, list, i, R.id.lay_filters);
            for (Bitmap earlier : seen) {
                assertFalse("filter " + i, now.sameAs(earlier));
            }
            seen.add(now);
        }
        // Filter 0 hands back the very Bitmap object shown at the start, not an equal copy.
        assertSame(original, choose(main, list, 0, R.id.lay_filters));
    }

    @Test
    public void snowEffectsListBundledAndServerOnesAndTheActiveFilterCoversTheEffect() throws Exception {
        ContentServer server = TestSupport.startServer();
        try {
            // Done before start, so the editor starts with these settings in place.
            TestSupport.storeSettings(server);
            MainActivity main = start();
            main.findViewById(R.id.lay_main_photo_effect).performClick();
            // Filter 1 turns the bundled photo grey; this picture is kept to compare against once
            // the effect is added.
            Bitmap gray = choose(main, main.findViewById(R.id.list_filters), 1, R.id.lay_filters);

            main.findViewById(R.id.lay_main_snow_effect).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.snow_effect).getVisibility());
            // Opening snow effects hides the filter panel.
            assertEquals(View.GONE, main.findViewById(R.id.layout_filters).getVisibility());
            RecyclerView list = main.findViewById(R.id.list_snow_effect);
            assertEquals(6, list.getAdapter().getItemCount());

            // The server's first snow picture, laid over the photo, then greyed like the photo was.
            View item = item(list, 4, R.id.lay_snow_effect);
            // The item's tag is the picture URL, built from the server's base URL.
            assertEquals(server.getBaseUrl() + "snow/dots.png", item.getTag());
            item.performClick();
            // The wait accepts only a new Bitmap whose sampled pixels are all grey, that is, the
            // active filter is applied over the snow layer too.
            assertTrue(TestSupport.waitFor(() -> TestSupport.picture(main) != gray && isGray(TestSupport.picture(main))));
            // It must still differ from the filtered photo alone, so the effect did change the
            // pixels.
            assertFalse(TestSupport.picture(main).sameAs(gray));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void filtersStartFromAFlippedPictureAndANewPictureDropsTheOldEffect() throws Exception {
        String photo = TestSupport.writePhoto();
        MainActivity main = TestSupport.startEditor(photo, photo);
        RecyclerView filters = main.findViewById(R.id.list_filters);
        main.findViewById(R.id.lay_main_flip).performClick();
        main.findViewById(R.id.lay_main_photo_effect).performClick();
        // After a flip, filter 0 still has blue at the top-left, so filters start from the flipped
        // picture rather than the loaded file.
        assertEquals(Color.BLUE, choose(main, filters, 0, R.id.lay_filters).getPixel(0, 0));

        main.findViewById(R.id.lay_main_snow_effect).performClick();
        // A snow effect is active before the picture is replaced.
        choose(main, main.findViewById(R.id.list_snow_effect), 0, R.id.lay_snow_effect);
        // The crop screen returns a 100 x 100 picture.
        main.findViewById(R.id.lay_main_crop).performClick();
        // Written into the app's files folder, as the crop screen's result would point to.
        File crop = new File(main.getFilesDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(BitmapFactory.decodeFile(photo), 0, 0, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop click starts an activity for a result; that result is fed back with the 100 by
        // 100 file and the original photo path.
        shadowOf(main).receiveResult(TestSupport.nextForResult(main).intent, Activity.RESULT_OK,
                new Intent().putExtra("crop_path", crop.getPath()).putExtra("image_path", photo));
        main.findViewById(R.id.lay_main_photo_effect).performClick();
        // Filter 1 now yields a 100-pixel-wide picture, so it works from the cropped picture and
        // not from the wider photo.
        assertEquals(100, choose(main, filters, 1, R.id.lay_filters).getWidth());
    }

    @Test
    public void magicBrushPaintsStrokesThatUndoAndClearTakeAway() throws Exception {
        MainActivity main = start();
        View frame = main.findViewById(R.id.frameMainLayout);
        View brush = main.findViewById(R.id.magic_brush_view);
        main.findViewById(R.id.lay_main_magic_brush).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_brush).getVisibility());
        RecyclerView list = main.findViewById(R.id.list_brush);
        assertEquals(20, list.getAdapter().getItemCount());
        item(list, 0, R.id.lay_brush).performClick();
        // Runs main-looper tasks due within the next 500 ms before any stroke is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        stroke(frame, 60, 60);
        // Two separate taps far apart, so that undo can be checked on the second alone.
        stroke(frame, 200, 200);
        assertTrue(painted(brush, 60, 60) && painted(brush, 200, 200));
        // Undo removes only the latest stroke.
        main.findViewById(R.id.img_brush_undo).performClick();
        assertTrue(painted(brush, 60, 60));
        assertFalse(painted(brush, 200, 200));
        // Delete removes every remaining stroke.
        main.findViewById(R.id.img_brush_delete).performClick();
        assertFalse(painted(brush, 60, 60));

        // Closed, the brush lets the finger through to the photo.
        main.findViewById(R.id.img_close_brush).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_brush).getVisibility());
        stroke(frame, 60, 60);
        assertFalse(painted(brush, 60, 60));
    }

    private MainActivity start() throws Exception {
        MainActivity main = TestSupport.startEditor("", null);
        // The bundled photo appears only after loading; waiting here lets callers read the picture
        // at once.
        assertTrue(TestSupport.waitFor(() -> TestSupport.picture(main) != null));
        return main;
    }

    /** Clicks the list's item at that position and returns the picture once it has changed. */
    private static Bitmap choose(Activity main, RecyclerView list, int position, int id) throws Exception {
        Bitmap before = TestSupport.picture(main);
        item(list, position, id).performClick();
        // The change is detected by reference, since a new picture arrives as a new Bitmap object.
        assertTrue(TestSupport.waitFor(() -> TestSupport.picture(main) != before));
        return TestSupport.picture(main);
    }

    /** The clickable view of the list's item at that position, scrolled into view. */
    private static View item(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the scroll and idle must come first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean isGray(Bitmap bitmap) {
        // Samples every seventh pixel in each direction from (0, 0); with a width of 200 it checks
        // x = 0, 7 through 196. A pixel counts as grey when red, green and blue are equal; alpha
        // is ignored.
        for (int x = 0; x < bitmap.getWidth(); x += 7) {
            for (int y = 0; y < bitmap.getHeight(); y += 7) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void stroke(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down, then up, at one point with equal times: a tap with no movement.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static boolean painted(View view, int x, int y) {
        // Draws the view as it currently renders into an ARGB bitmap of its size, and any non-zero
        // alpha at the point counts as painted; the view must already have a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(x, y)) != 0;
    }
}
