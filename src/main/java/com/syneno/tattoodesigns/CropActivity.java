/*
 * Lets the user crop one image and hands the result back to the calling activity. The image
 * location arrives as the "image_uri" extra. onCreate sets up the shared ImageLoader and then
 * calls initViews, which wires the buttons and picks a loader: http(s) paths and paths containing
 * the package name go through ImageLoader into cropView, and any other path is media-scanned and
 * loaded with cropView.startLoad. The apply button and the nine mode buttons share
 * cropClickListener, which first requires storage permission. Apply writes the crop as a PNG under
 * the files directory on an AsyncTask and finishes with RESULT_OK, "image_path" and "crop_path";
 * back press returns RESULT_CANCELED.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.progressview.ProgressHelper;
import com.isseiaoki.simplecropview.CropImageView;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AdHostActivity {
    private CropImageView cropView;
    private ImageView applyButton;

    private ImageView freeButton;
    private ImageView fitImageButton;
    private ImageView squareButton;

    private ImageView ratio43Button;
    private ImageView ratio34Button;
    private ImageView ratio169Button;
    private ImageView ratio916Button;
    private ImageView ratio23Button;
    private ImageView ratio32Button;
    /**
     * Raw "image_uri" extra, read once in onCreate. initViews treats it as either a web URL or a
     * filesystem path, and the apply task sends it back unchanged as "image_path".
     */
    private String imagePath;
    /**
     * Target of the next save. The apply task assigns it in doInBackground just before
     * saveCroppedImage reads it.
     */
    private File croppedFile;
    /**
     * Created on the first showProgress(true) and reused for every later load and save.
     */
    private ProgressHelper progressView;
    private MessageHelper messageDialog = new MessageHelper();
    private ImageLoader imageLoader;
    private String logTag = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // A missing intent, missing extras or a missing key all close the screen. finish() only
        // schedules the close, so the rest of onCreate still runs.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("image_uri")) {
            finish();
        } else {
            imagePath = getIntent().getExtras().getString("image_uri");
        }
        AnalyticsUtils.logScreen(getHostActivity(), "Cropper");
        // Must run before initViews, because that method starts loading the image
        // through imageLoader, which is assigned here.
        initImageLoader();
        initViews();

        // Ads are requested only while a network is available.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            // Goes ahead only when the stored interstitial id, or the given default when none is
            // stored, is non-empty. The "previous_load_add_data" flag is reset to false before the
            // ad call.
            if (AppUtils.getPrefString(getHostActivity(), "google_interstitial_id", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").length() != 0) {
                AppUtils.putPrefBoolean(getHostActivity(), "previous_load_add_data", false);
                showDirectOrNormalAd();
            }
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    private void initViews() {
        ImageView rateUS = (ImageView) findViewById(R.id.img_rate);
        rateUS.setOnClickListener(rateUsClickListener);

        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(cropClickListener);
        cropView = (CropImageView) findViewById(R.id.cropImageView);
        // Starts in FREE mode, the same mode freeButton selects. Handles are always drawn, and
        // guide lines appear only while the frame is being touched.
        cropView.setCropMode(CropImageView.CropMode.FREE);
        cropView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);
        freeButton = (ImageView) findViewById(R.id.img_crp_free);
        fitImageButton = (ImageView) findViewById(R.id.img_crp_fit);
        squareButton = (ImageView) findViewById(R.id.img_crp_square);


        ratio43Button = (ImageView) findViewById(R.id.img_crp_43);
        ratio34Button = (ImageView) findViewById(R.id.img_crp_34);
        ratio169Button = (ImageView) findViewById(R.id.img_crp_169);
        ratio916Button = (ImageView) findViewById(R.id.img_crp_916);

        ratio32Button = (ImageView) findViewById(R.id.img_crp_32);
        ratio23Button = (ImageView) findViewById(R.id.img_crp_23);


        freeButton.setOnClickListener(cropClickListener);
        fitImageButton.setOnClickListener(cropClickListener);
        squareButton.setOnClickListener(cropClickListener);
        ratio43Button.setOnClickListener(cropClickListener);
        ratio34Button.setOnClickListener(cropClickListener);
        ratio169Button.setOnClickListener(cropClickListener);
        ratio916Button.setOnClickListener(cropClickListener);
        ratio23Button.setOnClickListener(cropClickListener);
        ratio32Button.setOnClickListener(cropClickListener);
        try {
            if (imagePath.startsWith("https://") || imagePath.startsWith("http://")) {
                loadImage(imagePath);
            } else if (imagePath.contains(getPackageName())) {
                // Files inside the app's own storage are loaded through the image loader
                loadImage("file:///" + imagePath);
            } else {
                loadLocalImage();
            }

        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Loads the image asynchronously through the shared ImageLoader with no target view. Only
     * onLoadingComplete puts a bitmap into cropView; a failure or cancel just hides the progress
     * and shows no message.
     */
    private void loadImage(String path) {
        Logger.log(logTag, "file_path:" + path);
        imageLoader.loadImage(path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.log(logTag, "Image Loaded");
                showProgress(false);

                cropView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Writes the current crop into croppedFile, which must already be set by the caller. Runs on
     * the AsyncTask worker thread. If the file cannot be opened or written, the trace is printed
     * and the path is still returned and notified.
     */
    private String saveCroppedImage() {
        // Takes the region inside the current crop frame, so the chosen mode or ratio decides the
        // output shape.
        Bitmap bitmap = cropView.getCroppedBitmap();
        try {
            // FileOutputStream creates the file, or truncates it if a file with the same name
            // already exists.
            FileOutputStream out = new FileOutputStream(croppedFile);
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppUtils.notifyFileSaved(getHostActivity(), croppedFile);
        Logger.log(logTag, "crop_path:" + croppedFile.getAbsolutePath());
        return croppedFile.getAbsolutePath();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller sees a cancel rather
        // than an earlier result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Shows progress, asks the media scanner to index the file, and loads the Uri the scanner
     * reports into cropView. A path that is not a regular file, a null Uri, a startLoad error and
     * an exception thrown directly here each hide the progress and show the same failure message.
     */
    private void loadLocalImage() {
        Logger.log(logTag, "file_path:" + imagePath);
        try {
            showProgress(true);
            final File file = new File(imagePath);
            // isFile() is false for directories and for paths that do not exist, so those cases
            // skip the scan.
            if (file.isFile()) {
                MediaScannerConnection.scanFile(getHostActivity(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        // Only a non-null Uri from the scan is loaded; without one the load fails.
                        if (uri != null) {
                            try {
                                // The scan result is not assumed to arrive on the UI thread, so
                                // cropView and the progress are touched only inside runOnUiThread.
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.log(logTag, "picUri : " + uri);
                                        try {
                                            cropView.startLoad(uri, new LoadCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    showProgress(false);
                                                }

                                                @Override
                                                public void onError() {
                                                    showProgress(false);
                                                    messageDialog.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
                                                }
                                            });
                                        } catch (Exception e) {
                                            Logger.logError(getHostActivity(), logTag, e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Logger.logError(getHostActivity(), logTag, e);
                                showProgress(false);
                                messageDialog.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
                            }
                        } else {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    messageDialog.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
                                }
                            });
                        }
                    }
                });
            } else {
                showProgress(false);
                messageDialog.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
            }
        } catch (Exception e) {
            Logger.logError(getHostActivity(), logTag, e);
            showProgress(false);
            messageDialog.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * Showing creates the helper only once and reuses it. Hiding before any show does nothing,
     * because progressView is still null. Exceptions from show or dismiss are logged and not
     * thrown.
     */
    private void showProgress(boolean isLoading) {
        try {
            if (isLoading) {

                if (progressView == null) {
                    progressView = new ProgressHelper(getHostActivity());
                }
                progressView.show();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides any progress still showing whenever another activity returns, whatever the request
        // or result code.
        showProgress(false);
    }

    View.OnClickListener rateUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                // Offline, this shows only a message and logs no event.
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    messageDialog.showMessage(getHostActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                    AdTestDevices.rateApp(getHostActivity());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };
    View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without storage permission the click only starts the permission request and is then
            // dropped, for apply and for the mode buttons alike. The user has to tap again once
            // permission is granted.
            boolean denied = false;
            if (!hasStoragePermission()) {
                denied = true;
                requestStoragePermission(RequestCodes.STORAGE_PERMISSION);
            }
            if (!denied) {
                // The buttons are told apart by reference against the fields assigned in
                // initViews.
                if (v == applyButton) {

                    try {
                        // onPreExecute and onPostExecute run on the UI thread and doInBackground
                        // on a worker. onPostExecute always hides the progress and finishes the
                        // activity, even when doInBackground caught an exception before its
                        // setResult call.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showProgress(true);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The name uses whole seconds. For example, 1234567890123 ms
                                    // gives "cropped_1234567890.png". Two saves in the same second
                                    // get the same name, and the later one overwrites the file.
                                    croppedFile = new File(getFilesDir(), "cropped_" + System.currentTimeMillis() / 1000 + ".png");
                                    Intent i = new Intent();
                                    i.putExtra("image_path", imagePath);
                                    // This must come after croppedFile is assigned, because
                                    // saveCroppedImage writes to that field and returns its
                                    // absolute path.
                                    i.putExtra("crop_path", saveCroppedImage());
                                    setResult(RESULT_OK, i);
                                } catch (Exception e) {
                                    Logger.logError(getHostActivity(), "cropped_", e);
                                }
                                return null;
                            }

                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                showProgress(false);
                                finish();
                            }
                        }.execute();
                    } catch (Exception e) {
                        Logger.logError(getHostActivity(), "cropped_", e);
                    }
                } else if (v == freeButton) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.FREE);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == fitImageButton) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == squareButton) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.SQUARE);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio43Button) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio34Button) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio169Button) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio916Button) {
                    try {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio32Button) {
                    // Fixes width to height at 3:2, so a frame 300 px wide is 200 px tall. The 2:3
                    // button below swaps the two values.
                    try {
                        cropView.setCustomRatio(3, 2);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                } else if (v == ratio23Button) {
                    try {
                        cropView.setCustomRatio(2, 3);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Detaches the bitmap from the view before the field is dropped. Any exception is only
            // printed, so super.onDestroy still runs.
            cropView.setImageBitmap(null);
            cropView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
