/*
 * getPath chooses its route by uri scheme. A content uri is first asked for its DATA column
 * through queryPath, which closes its cursor and returns null on any failure. If that path is
 * missing or can't be read, copyToCache streams the content into a new file in the cache folder
 * and returns that file's path. Any other scheme, and any exception, ends in null.
 */
package com.syneno.tattoodesigns.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image uri into a file path that can be read.
 */
public class UriPathResolver {

    private UriPathResolver() {
    }

    /**
     * file:// gives its path. content:// gives the media store's file path when that file can be
     * read, otherwise a copy of the stream in the cache folder. Null on failure.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            String scheme = uri.getScheme();
            // A uri with no scheme is treated as a bare file path.
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                return uri.getPath();
            }
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String path = queryPath(context, uri);
                // The provider may give no path, or a path this app can't read, so only a readable
                // one is returned.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
                return copyToCache(context, uri);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    private static String queryPath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no such column.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) throws Exception {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        // A type of "image/png" gives "picked_<millis>.png". An unknown type falls back to jpg,
        // and the millisecond stamp keeps separate picks from overwriting each other.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + "." + (extension != null ? extension : "jpg"));
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null. Because the output stream is opened only after this
        // check, no empty file is created in that case.
        if (in == null) {
            return null;
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A partly written file is removed, and the exception goes back to getPath, which logs
            // it and returns null.
            file.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }
}
