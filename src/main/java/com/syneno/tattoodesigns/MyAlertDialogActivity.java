/*
 * Reads the launching intent, records whether it carried a notify_open extra, logs the title,
 * message, app_url and icon_url extras, and then either opens app_url or closes at once. The
 * window is made transparent, so the screen acts as a pass-through step. openUrl sends a store
 * link to the named app or its store page and any other link to a view intent, then finishes the
 * activity.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

public class MyAlertDialogActivity extends AdHostActivity {

    /**
     * Writes notification_open as 1 when the extra is present and 0 when it is not. An intent with
     * no extras at all leaves the stored value unchanged.
     */
    private void recordNotificationOpen() {

        if (getIntent() != null && getIntent().getExtras() != null) {

            if (getIntent().hasExtra("notify_open")) {
                AppUtils.setPreference(getHostActivity(), "notification_open", 1);
            } else {
                AppUtils.setPreference(getHostActivity(), "notification_open", 0);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alert_dialog);
        // The transparent window background keeps the dialog-style layout from hiding the screen
        // behind it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        recordNotificationOpen();
        String app_url = null;

        if (getIntent() != null && getIntent().hasExtra("title")) {
            Logger.debug("MyAlertDialogActivity", "title: " + getIntent().getStringExtra("title"));
        }

        if (getIntent() != null && getIntent().hasExtra("message")) {
            Logger.debug("MyAlertDialogActivity", "message: " + getIntent().getStringExtra("message"));
        }

        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            app_url = getIntent().getStringExtra("app_url");
            Logger.debug("MyAlertDialogActivity", "app_url: " + app_url);
        }

        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            Logger.debug("MyAlertDialogActivity", "icon_url: " + getIntent().getStringExtra("icon_url"));
        }

        // A null or empty app_url leaves nothing to open, so the activity closes without starting
        // anything.
        if (app_url != null && app_url.length() != 0) {
            openUrl(app_url);
        } else {
            finish();
        }
    }

    public void openUrl(String app_url) {
        try {

            // For a link such as .../details?id=com.example.app, the id query parameter gives the
            // package. If that package is installed it is opened; otherwise its store page is
            // shown.
            if (app_url.contains("play.google.com")) {
                String app_package = Uri.parse(app_url).getQueryParameter("id");

                try {
                    if (app_package != null && app_package.length() != 0) {
                        if (!AppUtils.isAppInstalled(this.getHostActivity(), app_package)) {
                            AdTestDevices.openStorePage(this.getHostActivity(), app_package);
                        } else {
                            AdTestDevices.openApp(this.getHostActivity(), app_package);
                        }
                    } else {
                        // With no id parameter, the whole link goes to the system as a plain view
                        // intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                        startActivityForResult(intent, 108);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                    startActivityForResult(intent, 108);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
            // Runs after either branch, including when the inner launch failed and was only
            // logged, so the activity closes whether or not a target opened.
            finish();

        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
