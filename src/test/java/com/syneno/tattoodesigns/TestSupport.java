package com.syneno.tattoodesigns;

import android.os.Looper;

import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.server.ContentServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the content server of stubs/ on a free port, with the app's server_url
 * setting pointed at it, and a wait that keeps the main looper running while other threads work.
 */
public class TestSupport {

    public static ContentServer startServer() {
        ContentServer server = new ContentServer(new File("stubs/server"), 0);
        server.start();
        AppUtils.putString(RuntimeEnvironment.getApplication(), "server_url", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; false after 10 seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
