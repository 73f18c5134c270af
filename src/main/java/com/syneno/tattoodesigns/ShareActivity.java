/*
 * Shows one saved image with zoom support and shares it, either to one of three fixed apps or
 * through the system chooser. The image path arrives in the image_uri extra; without that extra
 * the activity finishes at once. Each share button checks the network, shows a progress dialog and
 * sends an ACTION_SEND intent through startActivityWithAd with RequestCodes.SHARE.
 * onActivityResult later hides that progress and requests an ad. The apply button returns
 * RESULT_OK, while back returns RESULT_CANCELED together with the image path. loadImage clears any
 * cached copy of the file, then shows it, keeping the progress dialog up while it loads.
 */
package com.syneno.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.progressview.ProgressHelper;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.syneno.tattoodesigns.zoom.ImageViewAttacher;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;

public class ShareActivity extends AdHostActivity {

    ImageLoader imageLoader;
    /**
     * getSimpleName is evaluated per instance, so log lines carry the name of the runtime class.
     */
    private String TAG = this.getClass().getSimpleName();
    private ImageView shareImageView;
    private String imagePath;
    /**
     * alertHelper shows the connection and install messages, and onActivityResult dismisses it.
     */
    private MessageHelper alertHelper = new MessageHelper();
    private ImageViewAttacher photoViewer;
    private ProgressHelper progressHelper;

    /**
     * Taken from the from_main extra only when that key exists; otherwise it stays false.
     */
    public boolean fromMain = false;

    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    alertHelper.showMessage(getHostActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                    AdTestDevices.rateApp(getHostActivity());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    /**
     * Apply returns RESULT_OK with no data, unlike back, which attaches the image path.
     */
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_main")) {
            fromMain = getIntent().getExtras().getBoolean("from_main", false);
            Logger.debug(TAG, "from_main:" + fromMain);
        }

        // Without image_uri there is nothing to show or share, so the activity closes before any
        // view is set up.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("image_uri")) {

            imagePath = getIntent().getExtras().getString("image_uri");
            AnalyticsUtils.logScreen(getHostActivity(), "Share");

            initImageLoader();
            initViews();
            // The full-screen ad and the native or banner ad are requested only when a network is
            // available at creation.
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                showDirectOrNormalAd();
                loadNativeOrBanner();
            }
        } else {
            this.finish();
        }
    }

    private void initImageLoader() {

        try {
            imageLoader = ImageLoader.getInstance();

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    private void initViews() {

        shareImageView = (ImageView) findViewById(R.id.shareImageView);
        // ImageViewAttacher adds zoom to shareImageView, and CENTER_INSIDE fits the whole image
        // inside the view.
        photoViewer = new ImageViewAttacher(shareImageView);
        photoViewer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ((ImageView) findViewById(R.id.img_rate)).setOnClickListener(rateClickListener);
        ((ImageView) findViewById(R.id.img_applay)).setOnClickListener(applyClickListener);

        (findViewById(R.id.lay_share_facebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // If the network check throws, the error is logged and the handler goes on to
                    // share.
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        alertHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // The target package must be installed; otherwise a message is shown and no
                // progress dialog appears.
                if (AppUtils.isAppInstalled(getHostActivity(), "com.facebook.katana")) {
                    try {
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Share", "Facebook");

                        // This progress dialog stays up until onActivityResult calls
                        // showProgress(false).
                        showProgress(true);

                        shareToApp(getHostActivity(), imagePath, "com.facebook.katana");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showMessage(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        (findViewById(R.id.lay_share_whatup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        alertHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (AppUtils.isAppInstalled(getHostActivity(), "com.whatsapp")) {
                    try {
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Share", "Whatsup");

                        showProgress(true);

                        shareToApp(getHostActivity(), imagePath, "com.whatsapp");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showMessage(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        (findViewById(R.id.lay_share_instagram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        alertHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (AppUtils.isAppInstalled(getHostActivity(), "com.instagram.android")) {
                    try {
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Share", "Instagram");

                        showProgress(true);

                        shareToApp(getHostActivity(), imagePath, "com.instagram.android");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showMessage(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        (findViewById(R.id.lay_share_other)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        alertHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // The chooser route has no install check. Its analytics call is wrapped on its
                // own, so a failure there does not stop the share.
                try {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Share", "All Share apps");
                } catch (Exception e) {
                    Logger.logException(e);
                }

                showProgress(true);
                shareImage(getHostActivity(), imagePath);
            }
        });

        try {
            // The image loads only if the file exists; a missing file leaves the view empty with
            // no message.
            File file = new File(imagePath);
            if (file.exists()) {
                loadImage("file:///" + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onBackPressed() {

        // Back hands the path back with RESULT_CANCELED, so the caller still learns which image
        // was shown.
        Intent intent = new Intent();
        intent.putExtra("image_uri", imagePath);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Drives a ProgressHelper: true creates it once and shows it, false dismisses it if it exists.
     * Errors are logged and never propagate.
     */
    private void showProgress(boolean enable) {

        if (enable) {
            try {
                // One ProgressHelper is created on first use and reused, so dismiss always acts on
                // the dialog that was shown.
                if (progressHelper == null) {
                    progressHelper = new ProgressHelper(getHostActivity());
                }

                progressHelper.show();
            } catch (Exception e) {
                try {
                    Logger.logError(e);
                } catch (Exception e2) {
                    Logger.logError(e2);
                }
            }
        } else {
            try {
                if (progressHelper != null) {
                    progressHelper.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.logError(e);
                } catch (Exception e2) {
                    Logger.logError(e2);
                }
            }
        }
    }

    private void loadImage(String path) {

        Logger.debug(TAG, "file_path:" + path);
        // The memory and disk cache entries for this exact string are cleared, so a file rewritten
        // at the same path is read again instead of served from cache. The same string is the key
        // for displayImage below.
        MemoryCacheUtils.removeFromCache(path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(path, imageLoader.getDiskCache());

        imageLoader.displayImage(path, shareImageView, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingStarted");
                // Progress shown here is dismissed by the failed, complete and cancelled
                // callbacks.
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(TAG, "onLoadingFailed");

                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(TAG, "Image Loaded");
                showProgress(false);

                // update refreshes the zoom helper for the new bitmap, and resetMatrix then
                // returns it to the unzoomed fit.
                photoViewer.update();
                photoViewer.resetMatrix();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingCancelled");
                showProgress(false);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Hides the progress dialog from the share handlers once the share returns, whatever
            // the request code.
            showProgress(false);

            alertHelper.dismiss();

            // Only the share request code triggers an ad.
            if (requestCode == RequestCodes.SHARE) {
                showDirectOrNormalAd();
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void shareImage(Activity activity, String filePath) {

        try {

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            final Uri bmpUri = Uri.parse("file://" + filePath);

            intent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, AdTestDevices.buildShareText(activity, getString(R.string.default_share_text)));
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // RequestCodes.SHARE routes the return to onActivityResult, which hides the progress
            // dialog and requests an ad.
            startActivityWithAd(getHostActivity(), Intent.createChooser(intent, "Share image by..."), RequestCodes.SHARE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void shareToApp(Activity activity, String filePath, String appPackage) {

        try {

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Uri.fromFile builds the file URI from the File instead of joining strings as
            // shareImage does.
            final Uri bmpUri = Uri.fromFile(new File(filePath));

            intent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    ""
                            + AdTestDevices.buildShareText(activity, getString(R.string.default_share_text)));
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, ""
                    + getString(R.string.app_name));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The intent gets the package passed in, and it is still wrapped in a chooser before
            // launch.
            AppUtils.setIntentPackage(activity, intent, appPackage);
            startActivityWithAd(getHostActivity(), Intent.createChooser(intent, "Share image by..."), RequestCodes.SHARE);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
