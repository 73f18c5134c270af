/*
 * Deletes the contents of the internal and external cache folders but keeps the folders, then
 * blanks the kept design list through ImageStore; an exception anywhere is logged, not thrown, and
 * skips the steps after it.
 */
package com.syneno.tattoodesigns.storage;

import android.content.Context;

import com.syneno.tattoodesigns.core.Logger;

import java.io.File;

/**
 * Empties the app's cache folders and the kept design list, so designs are fetched again.
 */
public class CacheCleaner {
    private Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    public void clear() {
        try {
            deleteChildren(context.getCacheDir());
            deleteChildren(context.getExternalCacheDir());
            new ImageStore(context).clear();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private static void deleteChildren(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Contents go first, since File.delete removes only an empty folder; a delete that
            // fails is logged and the loop goes on.
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            if (!file.delete()) {
                Logger.log("CacheCleaner", "could not delete " + file.getAbsolutePath());
            }
        }
    }
}
