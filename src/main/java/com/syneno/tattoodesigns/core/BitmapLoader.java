package com.syneno.tattoodesigns.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Decodes a local image file scaled down to the screen.
 */
public class BitmapLoader {
    private static BitmapLoader instance;

    private BitmapLoader() {
    }

    /**
     * Synchronized, so two first callers on different threads still get one instance.
     */
    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * Halves the size until the image fits the screen's longer side. format "png" keeps alpha
     * (ARGB_8888); other formats decode to RGB_565. Null when the file is missing or unreadable.
     */
    public Bitmap load(Context context, String path, String format) {
        try {
            if (path == null || path.length() == 0) {
                return null;
            }
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            if (!new File(path).isFile()) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // The bounds decode sets only outWidth and outHeight; a size of zero or less means the
            // decoder could not read the file.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // At least 1, so zero display metrics can't make the loop below run forever.
            int maxSide = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), 1);
            int sampleSize = 1;
            // With integer division, a 4000x3000 image on a 1920 side tests 4000, then 2000, then
            // 1000, giving sampleSize 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSide) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = "png".equalsIgnoreCase(format) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        }
    }
}
