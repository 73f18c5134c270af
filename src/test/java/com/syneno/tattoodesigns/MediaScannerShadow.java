package com.syneno.tattoodesigns;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The scanner as a phone runs it: every scanned file is reported back to the listener, with the
 * file's uri. Robolectric's own scanner only records the paths and never calls back.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    private static List<Runnable> held;

    /** Runs the steps with each scan's report held back, then reports, as a slow scan would. */
    static void reportAfter(TestSupport.Action steps) throws Exception {
        held = new ArrayList<>();
        try {
            steps.run();
            for (Runnable report : held) {
                report.run();
            }
        } finally {
            held = null;
        }
    }

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null) {
                Runnable report = () -> callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                if (held != null) {
                    held.add(report);
                } else {
                    report.run();
                }
            }
        }
    }
}
