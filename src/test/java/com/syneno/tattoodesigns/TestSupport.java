package com.syneno.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.server.ContentServer;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the content server of stubs/ on a free port, with the app's server_url
 * setting pointed at it, a wait that keeps the main looper running while other threads work, and
 * the helpers several test classes use (storage, network, views, dialogs and the editor).
 */
public class TestSupport {
    /** The storage permissions the screens ask for, in the order they ask. */
    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Starts the content server of stubs/server on a free port and points server_url at it. */
    public static ContentServer startServer() {
        ContentServer server = new ContentServer(new File("stubs/server"), 0);
        server.start();
        AppUtils.putString(RuntimeEnvironment.getApplication(), "server_url", server.getBaseUrl());
        return server;
    }

    /** Fetches the server's settings and stores their meta_data as the home screen does. */
    public static void storeSettings(ContentServer server) throws Exception {
        String settings = new Scanner(new URL(server.getBaseUrl() + "settings").openStream(), "UTF-8").useDelimiter("\\A").next();
        AppUtils.putString(RuntimeEnvironment.getApplication(), "meta_data", new JSONObject(settings).getJSONObject("meta_data").toString());
    }

    /** Runs the main looper until the condition holds; false after 10 seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the app both storage permissions. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Takes the network away: no active network from now on. */
    public static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The first ListView in the view's tree, depth first; null when there is none. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The texts a dialog shows. */
    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The next activity the activity started for a result, waited for; fails after 10 seconds. */
    public static ShadowActivity.IntentForResult nextForResult(Activity activity) throws Exception {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null));
        return next[0];
    }

    /** Starts the editor (MainActivity) with crop_path, and image_path unless it is null. */
    public static MainActivity startEditor(String cropPath, String imagePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("crop_path", cropPath);
        if (imagePath != null) {
            intent.putExtra("image_path", imagePath);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The editor's picture (img_main_fg) as a bitmap; null while it shows none. */
    public static Bitmap picture(Activity main) {
        ImageView image = main.findViewById(R.id.img_main_fg);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Writes a 200 x 100 PNG, the left half red, the right half blue, to the app's files as photo.png; its path. */
    public static String writePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A rule that starts the content server (see startServer) before each test and stops it after. */
    public static class Server extends ExternalResource {
        private ContentServer server;

        @Override
        protected void before() {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        /** The running server's base url, ending in "/". */
        public String getBaseUrl() {
            return server.getBaseUrl();
        }

        /** Stops the server before the test ends; stopping it again after the test does no harm. */
        public void stop() {
            server.stop();
        }

        /**
         * Runs the action with server_url under a base the server answers 404 to, waits until a
         * dialog shown since (the failed request's progress) has closed, then points server_url back.
         */
        public void runFailing(Action action) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            AppUtils.putString(app, "server_url", server.getBaseUrl() + "missing/");
            int dialogs = ShadowDialog.getShownDialogs().size();
            action.run();
            assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs
                    && !ShadowDialog.getLatestDialog().isShowing()));
            AppUtils.putString(app, "server_url", server.getBaseUrl());
        }
    }

    /** A step of a test that may throw. */
    public interface Action {
        void run() throws Exception;
    }
}
