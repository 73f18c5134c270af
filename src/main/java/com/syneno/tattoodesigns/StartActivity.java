/*
 * Shows activity_start for one second, then opens SplashActivity and finishes. A single
 * splashRunnable posted on the inherited handler does the delayed launch. Back and onDestroy
 * remove it, so leaving early never launches the next screen.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

public class StartActivity extends AdHostActivity {
    private String TAG = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Pending posts are removed before posting, so only one delayed launch is queued.
        handler.removeCallbacks(splashRunnable);
        handler.postDelayed(splashRunnable, 1000);
    }

    Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(splashRunnable);

            Intent intent = new Intent(getHostActivity(), SplashActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity instance in the task
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9824);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(splashRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(splashRunnable);
        super.onDestroy();
    }
}
