/*
 * Loads the given image into a mutable ARGB copy and clears it along the finger with a round
 * CLEAR-mode stroke. On Apply it writes the copy out as a PNG. Touches are ignored until loading
 * has produced eraseCanvas, and Apply does nothing until eraseBitmap exists, so both depend on the
 * load finishing. The save runs in an AsyncTask, and its path goes back with the input path. Close
 * returns RESULT_CANCELED with no data.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.progressview.ProgressHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Eraser screen. It shows the "image_uri" image and clears it to transparency along the finger.
 * Apply saves a PNG in the app's files folder and returns RESULT_OK with "erase_path" (that PNG)
 * and "image_path" (the input as given), as CropActivity returns its crop.
 */
public class EraserActivity extends AdHostActivity {
    private String TAG = "EraserActivity";
    /**
     * Stroke width on screen; it is mapped into the bitmap at each touch.
     */
    private static final float STROKE_DP = 30;
    private String imagePath;
    private ImageView eraserImage;
    /**
     * Both stay null until loading completes. The canvas draws into this bitmap, and the ImageView
     * shows the same bitmap.
     */
    private Bitmap eraseBitmap;
    private Canvas eraseCanvas;
    private Paint erasePaint;
    private float lastX;
    private float lastY;
    private ProgressHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // With no image_uri there is nothing to erase. The return stops the rest of setup, which
        // reads imagePath.
        if (getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getString("image_uri", "").length() == 0) {
            finish();
            return;
        }
        imagePath = getIntent().getExtras().getString("image_uri");
        AnalyticsUtils.logScreen(getHostActivity(), "Eraser");

        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode sets every pixel the stroke covers to fully transparent instead of blending a
        // color into it, and that is what makes drawing erase.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        // Round caps and joins give every drawn segment rounded ends, so consecutive MOVE segments
        // meet without notches.
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);

        eraserImage = (ImageView) findViewById(R.id.img_eraser);
        eraserImage.setOnTouchListener(eraseTouchListener);
        findViewById(R.id.img_applay).setOnClickListener(applyClickListener);
        findViewById(R.id.img_close_eraser).setOnClickListener(closeClickListener);

        loadEraseImage();

        // Banner and full-screen ads are requested only when a network is available.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            showDirectOrNormalAd();
        }
    }

    /**
     * Remote urls and loader uris load as they are, and a plain path as a file uri. The loaded
     * bitmap may be the loader's cached one, so a mutable copy is erased.
     */
    private void loadEraseImage() {
        String uri = imagePath.contains("://") ? imagePath : "file://" + imagePath;
        Logger.log(TAG, "image_uri:" + uri);
        try {
            ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    showProgress(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showProgress(false);
                    permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    showProgress(false);
                    if (loadedImage != null) {
                        eraseBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                        // A photo decodes as opaque; the erased pixels need the alpha channel.
                        eraseBitmap.setHasAlpha(true);
                        // Setting eraseCanvas is what lets the touch listener start erasing.
                        eraseCanvas = new Canvas(eraseBitmap);
                        eraserImage.setImageBitmap(eraseBitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    showProgress(false);
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
            permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * Touch points are mapped through the inverse of the image matrix into bitmap pixels.
     */
    View.OnTouchListener eraseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Before the image has loaded, or after loading failed, the touch is left unhandled.
            if (eraseCanvas == null) {
                return false;
            }
            Matrix inverse = new Matrix();
            // The image matrix maps bitmap pixels to view coordinates, so its inverse maps a touch
            // back into pixels. For example, with the bitmap shown at half size and no offset, a
            // touch at view x 100 lands on pixel 200.
            eraserImage.getImageMatrix().invert(inverse);
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            // The on-screen width is scaled by the same inverse matrix. At density 2, 30 dp is 60
            // view pixels, and with the bitmap shown at half size that becomes a 120-pixel stroke
            // in the bitmap, so the eraser looks equally wide at any fit.
            erasePaint.setStrokeWidth(inverse.mapRadius(STROKE_DP * getResources().getDisplayMetrics().density));

            int action = event.getActionMasked();
            // DOWN clears a single round dot, so a tap without movement still erases. MOVE joins
            // the previous point to the new one, so fast drags leave no gaps.
            if (action == MotionEvent.ACTION_DOWN) {
                eraseCanvas.drawPoint(point[0], point[1], erasePaint);
            } else if (action == MotionEvent.ACTION_MOVE) {
                eraseCanvas.drawLine(lastX, lastY, point[0], point[1], erasePaint);
            }
            // Stored in bitmap coordinates, the space drawLine needs on the next MOVE.
            lastX = point[0];
            lastY = point[1];
            // The ImageView shows eraseBitmap itself, so a redraw is enough to show the cleared
            // pixels.
            eraserImage.invalidate();
            return true;
        }
    };

    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // There is nothing to save before the image has loaded.
            if (eraseBitmap == null) {
                return;
            }
            // Saving runs off the UI thread, bracketed by the progress indicator.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    showProgress(true);
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // The timestamp gives each save its own name in the app's internal files
                        // folder, so an earlier erase_path is not overwritten.
                        File file = new File(getFilesDir(), "erased_" + System.currentTimeMillis() + ".png");
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            // PNG keeps the alpha channel, so erased pixels stay transparent. The
                            // quality value has no effect on this lossless format.
                            eraseBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            // The stream is closed even when compress throws. The outer catch then
                            // turns any failure into a null path.
                            out.close();
                        }
                        return file.getAbsolutePath();
                    } catch (Exception e) {
                        Logger.logException(e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String erasePath) {
                    showProgress(false);
                    // A null path means the save failed. The screen stays open, so Apply can be
                    // tried again.
                    if (erasePath == null) {
                        permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_failed_to_save_image));
                        return;
                    }
                    Logger.log(TAG, "erase_path:" + erasePath);
                    Intent intent = new Intent();
                    intent.putExtra("erase_path", erasePath);
                    intent.putExtra("image_path", imagePath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }.execute();
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private void showProgress(boolean show) {
        try {
            if (show) {
                // One helper is made when first needed and reused. Hiding before anything was
                // shown does nothing.
                if (progressHelper == null) {
                    progressHelper = new ProgressHelper(getHostActivity());
                }
                progressHelper.show();
            } else if (progressHelper != null) {
                progressHelper.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
