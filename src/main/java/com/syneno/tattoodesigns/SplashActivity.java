/*
 * Wires four home buttons to the design browser, the saved gallery, a photo pick and the sample
 * editor, and shows a horizontal more-apps list. With a network, onCreate starts one settings
 * request. Its success handler stores meta_data and the ad preferences and fills the list. The
 * client is kept in a field so onDestroy can cancel it. The edit-photo path first needs storage
 * permission, then runs pick and crop through onActivityResult before MainActivity opens with both
 * paths.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MoreAppData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syneno.tattoodesigns.adapters.MoreAppsAdapter;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.api.UrlBuilder;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * Home screen. It schedules the daily notification, fetches the server's settings (meta_data for
 * the editor, ad settings if any, more_apps for the list here), and opens the design browser, the
 * saved gallery and the editor: either a picked photo, cropped first, or the bundled sample photo.
 */
public class SplashActivity extends AdHostActivity {
    private String TAG = "SplashActivity";
    /**
     * Of these codes, only pick and crop have their results handled here. 333 and 218 are the same
     * values BodyGalleryActivity uses for its own pick and crop.
     */
    private static final int REQUEST_DESIGNS = 101;
    private static final int REQUEST_GALLERY = 102;
    private static final int REQUEST_EDITOR = 103;
    private static final int REQUEST_PICK = 333;
    private static final int REQUEST_CROP = 218;
    /**
     * The preferences AdHostActivity reads; stored when the settings carry them.
     */
    private static final String[] AD_KEYS = {"add_data", "direct_add", "direct_position", "rotate_data",
            "check_previous_load_add_data", "set_cancelable", "direct_add_progress", "show_progress",
            "google_banner_id", "facebook_banner_id", "facebook_native_id", "google_interstitial_id",
            "facebook_interstitial_id"};

    private AsyncHttpClient settingsClient;
    private MoreAppsAdapter moreAppsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        AnalyticsUtils.init(getApplicationContext());
        AnalyticsUtils.logScreen(getHostActivity(), "Home");
        AppUtils.updateNotificationSchedule(false, getHostActivity());

        findViewById(R.id.btn_home_designs).setOnClickListener(homeClickListener);
        findViewById(R.id.btn_home_gallery).setOnClickListener(homeClickListener);
        findViewById(R.id.btn_home_edit_photo).setOnClickListener(homeClickListener);
        findViewById(R.id.btn_home_sample_photo).setOnClickListener(homeClickListener);

        RecyclerView moreAppsList = (RecyclerView) findViewById(R.id.list_more_apps);
        moreAppsList.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets its items only in storeSettings, after the settings response arrives.
        moreAppsAdapter = new MoreAppsAdapter(ImageLoader.getInstance());
        moreAppsAdapter.setOnItemClickListener(new MoreAppsAdapter.MoreAppsItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Each row's tag holds its MoreAppData. A missing tag reaches openMoreApp as null
                // and is ignored there.
                openMoreApp((MoreAppData) v.getTag());
            }
        });
        moreAppsList.setAdapter(moreAppsAdapter);

        // Without a network neither settings nor ads are requested. The more-apps list then stays
        // empty, and whatever meta_data was stored before is what the editor and
        // BodyGalleryActivity read.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadSettings();
            loadBanner();
            showDirectOrNormalAd();
        }
    }

    View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_home_designs) {
                startActivityWithAd(getHostActivity(), new Intent(getHostActivity(), DashboardActivity.class), REQUEST_DESIGNS);
            } else if (id == R.id.btn_home_gallery) {
                startActivityWithAd(getHostActivity(), new Intent(getHostActivity(), MyGalleryActivity.class), REQUEST_GALLERY);
            } else if (id == R.id.btn_home_edit_photo) {
                // The picked file is read from storage, so the permission comes first;
                // onRequestPermissionsResult picks once it is granted.
                if (!hasStoragePermission()) {
                    requestStoragePermission(RequestCodes.STORAGE);
                } else {
                    PickerActivity.pickPhoto(getHostActivity(), REQUEST_PICK);
                }
            } else if (id == R.id.btn_home_sample_photo) {
                // MainActivity needs crop_path; an empty one makes it load its bundled photo.
                openEditor(null, "");
            }
        }
    };

    private void openEditor(String imagePath, String cropPath) {
        Intent intent = new Intent(getHostActivity(), MainActivity.class);
        // From the sample button this is null, so image_path is left out of the intent rather than
        // put as null.
        if (imagePath != null) {
            intent.putExtra("image_path", imagePath);
        }
        intent.putExtra("crop_path", cropPath);
        startActivityWithAd(getHostActivity(), intent, REQUEST_EDITOR);
    }

    private void openMoreApp(MoreAppData app) {
        // A row without a package name has nothing to open, so the tap is ignored.
        if (app == null || app.package_name == null || app.package_name.length() == 0) {
            return;
        }
        try {
            AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Home", app.package_name);
            // An installed app is launched directly; otherwise its store page opens.
            if (AppUtils.isAppInstalled(getHostActivity(), app.package_name)) {
                AdTestDevices.openApp(getHostActivity(), app.package_name);
            } else {
                AdTestDevices.openStorePage(getHostActivity(), app.package_name);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void loadSettings() {
        try {
            settingsClient = new AsyncHttpClient();
            AppUtils.configureClient(getHostActivity(), settingsClient, true);
            settingsClient.get(getHostActivity(), UrlBuilder.getSettingsUrl(getHostActivity()), null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body is decoded as UTF-8. A body that is not a JSON object throws
                        // before anything is stored, and the error is only logged.
                        storeSettings(new String(responseBody, "UTF-8"));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request is only logged, and earlier stored settings stay as they
                    // were.
                    Logger.log(TAG, "settings failed:" + statusCode);
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * meta_data is kept as its JSON text, which MainActivity and BodyGalleryActivity parse.
     */
    private void storeSettings(String json) throws Exception {
        Logger.log(TAG, "settings:" + json);
        JSONObject settings = new JSONObject(json);
        // isNull is true both for a missing key and for JSON null, so either case skips the write
        // and keeps the old value.
        if (!settings.isNull("meta_data")) {
            // getJSONObject throws if meta_data is present but not an object. That aborts storing
            // of the ad keys and more_apps as well.
            AppUtils.putString(getHostActivity(), "meta_data", settings.getJSONObject("meta_data").toString());
        }
        // Each ad key is stored by its JSON type: true or false as a boolean, whole numbers that
        // fit an int as an int, and anything else, such as longs, decimals or strings, as its
        // string form. For example, "direct_position": 3 becomes int 3, while "google_banner_id":
        // "x" becomes the string "x".
        for (String key : AD_KEYS) {
            if (settings.isNull(key)) {
                continue;
            }
            Object value = settings.get(key);
            if (value instanceof Boolean) {
                AppUtils.putBoolean(getHostActivity(), key, (Boolean) value);
            } else if (value instanceof Integer) {
                AppUtils.setPreference(getHostActivity(), key, (Integer) value);
            } else {
                AppUtils.putString(getHostActivity(), key, String.valueOf(value));
            }
        }
        if (!settings.isNull("more_apps")) {
            // Gson fills each MoreAppData by matching the field names app_name, package_name and
            // app_icon_url.
            ArrayList<MoreAppData> apps = new Gson().fromJson(settings.getJSONArray("more_apps").toString(),
                    new TypeToken<ArrayList<MoreAppData>>() {
                    }.getType());
            if (apps != null) {
                moreAppsAdapter.setItems(apps);
                // The heading is hidden for an empty list and shown otherwise. Without a more_apps
                // key it keeps its layout visibility.
                findViewById(R.id.txt_more_apps).setVisibility(apps.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission is checked again instead of reading grantResults. A denial leaves the
        // user on the home screen with no pick.
        if (requestCode == RequestCodes.STORAGE && hasStoragePermission()) {
            PickerActivity.pickPhoto(getHostActivity(), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            // False when the picked uri resolves to no existing file, so no crop screen opens.
            if (!PickerActivity.cropPickedPhoto(this, data, REQUEST_CROP)) {
                permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
            }
        } else if (requestCode == REQUEST_CROP && resultCode == RESULT_OK && data != null && data.hasExtra("crop_path")) {
            openEditor(data.getStringExtra("image_path"), data.getStringExtra("crop_path"));
        }
    }

    @Override
    public void onDestroy() {
        if (settingsClient != null) {
            // Cancels the settings request if it is still running, with interruption allowed, so
            // storeSettings does not reach this activity's views after it is destroyed.
            settingsClient.cancelRequests(getHostActivity(), true);
        }
        super.onDestroy();
    }
}
