package com.syneno.tattoodesigns.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.android.objects.ImageData;
import com.syneno.tattoodesigns.MyApplication;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers: the one preference store, network and app checks, the save folder, dates and
 * the notification schedule. Every preference accessor, whatever its name, reads and writes the
 * same SharedPreferences file ("app_prefs"), so a key written through one name is read through
 * any other.
 */
public class AppUtils {
    private static final String logTag = "AppUtils";
    private static final String PREFS_NAME = "app_prefs";
    /**
     * Saved images (downloads and edits) start with this; getSavedImagePath rebuilds the name.
     */
    private static final String SAVED_PREFIX = "Nature Photo Editor_";
    private static final int TIMEOUT_MILLIS = 20000;
    private static final int NOTIFY_ALARM_CODE = 7001;
    private static Context appContext;

    private AppUtils() {
    }

    /**
     * Keeps the application context for the members that take none. logging switches Logger's
     * message lines on or off.
     */
    public static void init(boolean logging, Context context) {
        Logger.enabled = logging;
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static Context app(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            return application != null ? application : context;
        }
        return appContext;
    }

    static SharedPreferences prefs(Context context) {
        return app(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- preferences: one store behind every name ----

    /**
     * Never null: a missing or unreadable value gives def, and a null def gives "".
     */
    public static String getString(Context context, String key, String def) {
        String value = def;
        try {
            value = prefs(context).getString(key, def);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return value != null ? value : "";
    }

    public static int getInt(Context context, String key, int def) {
        try {
            return prefs(context).getInt(key, def);
        } catch (Exception e) {
            Logger.logException(e);
            return def;
        }
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            return prefs(context).getBoolean(key, def);
        } catch (Exception e) {
            Logger.logException(e);
            return def;
        }
    }

    public static void putString(Context context, String key, String value) {
        try {
            prefs(context).edit().putString(key, value).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            prefs(context).edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void putLong(Context context, String key, long value) {
        try {
            prefs(context).edit().putLong(key, value).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void putInt(Context context, String key, int value) {
        try {
            prefs(context).edit().putInt(key, value).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static long getLong(Context context, String key, long def) {
        try {
            return prefs(context).getLong(key, def);
        } catch (Exception e) {
            Logger.logException(e);
            return def;
        }
    }

    public static void setPreference(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void putPrefInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void saveIntPreference(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static int getIntPreference(Context context, String key, int def) {
        return getInt(context, key, def);
    }

    public static void putPrefString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getPrefString(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static String getPreference(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getPrefBoolean(Context context, String key, boolean def) {
        return getBoolean(context, key, def);
    }

    // ---- network, apps, intents ----

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) app(context).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            app(context).getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public static void setIntentPackage(Activity activity, Intent intent, String packageName) {
        if (intent != null && packageName != null && packageName.length() != 0) {
            intent.setPackage(packageName);
        }
    }

    /**
     * Sends the stored "USER_AGENT" (when there is one) and gives up after 20 s.
     * followRedirects is handed to the client as is.
     */
    public static void configureClient(Context context, AsyncHttpClient client, boolean followRedirects) {
        try {
            String userAgent = getString(context, "USER_AGENT", "");
            if (userAgent.length() != 0) {
                client.setUserAgent(userAgent);
            }
            client.setTimeout(TIMEOUT_MILLIS);
            client.setEnableRedirects(followRedirects);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void setupRequest(Context context, AsyncHttpClient client, boolean followRedirects) {
        configureClient(context, client, followRedirects);
    }

    /**
     * A random id made on first use and kept under "user_id".
     */
    public static String getUserId(Context context) {
        String userId = getString(context, "user_id", "");
        if (userId.length() == 0) {
            userId = UUID.randomUUID().toString();
            putString(context, "user_id", userId);
        }
        return userId;
    }

    // ---- dialog contexts ----

    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    public static Context getDialogContext(Context context) {
        return getThemedContext(context);
    }

    // ---- files, bitmaps, gallery ----

    /**
     * Draws the view as it is laid out; null when it has no size or drawing fails.
     */
    public static Bitmap captureLayout(View view) {
        try {
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * The public pictures folder named after the app, e.g. Pictures/Tattoo Designs. With create
     * the folder is made when missing; null when it can't be.
     */
    public static String getSaveFolderPath(Context context, boolean create) {
        try {
            Context application = app(context);
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    application.getString(R.string.app_name));
            if (create && !folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
            return folder.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Writes fileName + "." + format ("png", or "jpg" for JPEG) into the save folder and returns
     * its absolute path, or null on failure.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName, int quality, String format) {
        if (bitmap == null || fileName == null) {
            return null;
        }
        String folder = getSaveFolderPath(context, true);
        if (folder == null) {
            return null;
        }
        String extension = format == null || format.length() == 0 ? "png" : format.toLowerCase(Locale.US);
        Bitmap.CompressFormat compressFormat = extension.equals("jpg") || extension.equals("jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        File file = new File(folder, fileName + "." + extension);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(compressFormat, quality, out)) {
                out.close();
                out = null;
                file.delete();
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException(e);
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Where a downloaded design is saved: "Nature Photo Editor_" + id + "_" + name + ".jpg" in the
     * save folder.
     */
    public static String getSavedImagePath(Context context, ImageData data) {
        if (data == null) {
            return null;
        }
        String folder = getSaveFolderPath(context, false);
        if (folder == null) {
            return null;
        }
        return new File(folder, SAVED_PREFIX + data.id + "_" + data.name + ".jpg").getAbsolutePath();
    }

    public static boolean isImageSaved(Context context, ImageData data) {
        String path = getSavedImagePath(context, data);
        return path != null && new File(path).isFile();
    }

    /**
     * The images (.jpg, .jpeg, .png) in the save folder, newest first.
     */
    public static ArrayList<String> getSavedImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (appContext == null) {
            return paths;
        }
        String folder = getSaveFolderPath(appContext, false);
        File[] files = folder != null ? new File(folder).listFiles() : null;
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    public static boolean fileExists(Context context, String path) {
        return path != null && path.length() != 0 && new File(path).exists();
    }

    /**
     * Deletes the file and its media store row, if the gallery has one.
     */
    public static void deleteImageFile(Context context, File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists() && !file.delete()) {
                Logger.log(logTag, "could not delete " + file.getAbsolutePath());
            }
            app(context).getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void deleteImage(Context context, File file) {
        deleteImageFile(context, file);
    }

    public static void addToGallery(Context context, File file) {
        Context application = app(context);
        if (application instanceof MyApplication) {
            ((MyApplication) application).refreshGallery(file);
        } else {
            scan(application, file);
        }
    }

    public static void notifyFileSaved(Context context, File file) {
        Context application = app(context);
        if (application instanceof MyApplication) {
            ((MyApplication) application).notifyMediaScanner(file);
        } else {
            scan(application, file);
        }
    }

    private static void scan(Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A small PNG of the colour in the cache folder, as a file:// uri; null on failure. Each colour
     * has its own file, so the image loader's caches never return another colour.
     */
    public static String colorToImageUri(int color) {
        try {
            File file = new File(appContext.getCacheDir(), "color_" + String.format(Locale.US, "%08x", color) + ".png");
            if (!file.isFile()) {
                Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            }
            return "file://" + file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    // ---- dates and numbers ----

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * e.g. ("31-12-2018", "dd-MM-yyyy", "yyyy-MM-dd") gives "2018-12-31". A date that does not
     * match fromPattern is returned unchanged.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            Date parsed = new SimpleDateFormat(fromPattern, Locale.US).parse(date);
            return new SimpleDateFormat(toPattern, Locale.US).format(parsed);
        } catch (Exception e) {
            Logger.logException(e);
            return date;
        }
    }

    /**
     * Whole days from the first "yyyy-MM-dd" date to the second; the same day gives 0, a later
     * second date a positive count. Unreadable dates give 0.
     */
    public static int getDayDifference(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long days = (format.parse(to).getTime() - format.parse(from).getTime()) / AlarmManager.INTERVAL_DAY;
            return (int) days;
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        }
    }

    /**
     * min to max, both included.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + new Random().nextInt(max - min + 1);
    }

    // ---- notification schedule ----

    /**
     * With "send_push" on (the default) a daily alarm fires NotificationReceiver, which posts the
     * notification built from "APP_NOTIFY_DATA"; with it off the alarm is cancelled. restart
     * replaces an alarm already set, so the next notification comes a full day from now; without
     * it an existing alarm is kept.
     */
    public static void updateNotificationSchedule(boolean restart, Context context) {
        try {
            Context application = app(context);
            AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(application, NotificationReceiver.class);
            int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent existing = PendingIntent.getBroadcast(application, NOTIFY_ALARM_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | immutable);
            if (!getBoolean(application, "send_push", true)) {
                if (existing != null) {
                    alarmManager.cancel(existing);
                    existing.cancel();
                }
                Logger.log(logTag, "notification schedule cancelled");
                return;
            }
            if (existing != null && !restart) {
                return;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(application, NOTIFY_ALARM_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable);
            alarmManager.cancel(pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
            Logger.log(logTag, "notification scheduled every day");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
