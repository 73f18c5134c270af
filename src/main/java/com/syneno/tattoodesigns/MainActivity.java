/*
 * Runs the main photo-editing screen: it loads a base image into the foreground view and lets the
 * user layer a frame or colour, a background, stickers, overlay effects, image filters and brush
 * strokes over it. Each sub-screen is launched with its own request code, and onActivityResult
 * applies whatever path comes back. Image state lives in shared fields: originalBitmap holds the
 * base, eraseBitmap holds the base with the chosen overlay effect, and currentFilter names the
 * filter to reapply. The edited flag is raised by editing actions and cleared only by a successful
 * save, and onBackPressed reads it to decide whether to ask before leaving. Saving captures the
 * whole frame on a background task and hands the file to the share screen.
 */
package com.syneno.tattoodesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.magicBrushView.BrushHelper;
import com.android.magicBrushView.MagicBrushView;
import com.android.multitouch.TouchCallback;
import com.android.multitouch.TouchHandler;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syneno.tattoodesigns.adapters.BrushAdapter;
import com.syneno.tattoodesigns.adapters.FilterAdapter;
import com.syneno.tattoodesigns.adapters.SnowEffectAdapter;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.colorpicker.ColorChangeListener;
import com.syneno.tattoodesigns.colorpicker.ColorPickerView;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.BitmapLoader;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.core.UriPathResolver;
import com.syneno.tattoodesigns.dialog.ColorDialogBuilder;
import com.syneno.tattoodesigns.dialog.ColorSelectListener;
import com.syneno.tattoodesigns.effect.EffectCallback;
import com.syneno.tattoodesigns.effect.EffectDialog;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.syneno.tattoodesigns.sticker.StickerView;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import net.alhazmy13.imagefilter.ImageFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity inherits getHostActivity, runAfterAd, startActivityWithAd, showAd, the banner
 * helpers and the storage-permission helpers from AdHostActivity. Every sub-screen is started
 * through startActivityWithAd, and the request code passed there is the one onActivityResult
 * switches on.
 */
public class MainActivity extends AdHostActivity {
    private String logTag = getClass().getSimpleName();
    private ProgressHelper progressHelper;
    private AlertDialog alertDialog;
    private String imagePath;
    private String cropPath;
    private MessageHelper messageHelper = new MessageHelper();
    private ImageLoader imageLoader;
    private FrameLayout mainFrame;
    private ImageView backgroundImage;
    private ImageView foregroundImage;

    /**
     * The base image as last loaded. The flip button replaces it with a mirrored copy. Overlay
     * effects are always composited from it, and filters read it whenever eraseBitmap is null.
     */
    private Bitmap originalBitmap;
    /**
     * The base image with the most recent overlay effect drawn on top, or null when no effect is
     * chosen. setMainImage resets it to null, so loading a new base image drops the old effect.
     */
    private Bitmap eraseBitmap;
    /**
     * The effect bitmap stretched to the base image's size. It is kept as a field only so
     * onDestroy can recycle it.
     */
    public Bitmap scaledBitmap;
    public Canvas filterCanvas;
    public Paint paint;
    /**
     * The result of the last FilterTask. For filter 0 it is the very same object as eraseBitmap or
     * originalBitmap, not a copy.
     */
    private Bitmap filterBitmap;
    /**
     * Set from the picker result (request 333) and read by openCropForSelectedFile. It is null
     * when the returned Uri could not be turned into a path.
     */
    File selectedFile;
    private ArrayList<String> filterItems = new ArrayList<>();
    private RecyclerView filtersList;
    private FilterAdapter filtersAdapter;
    private String filtersJson;
    private Type filtersType;
    private TextView photoEffectButton;
    private LinearLayout filtersLayout;
    private ImageView closeFiltersButton;

    /**
     * The colour preselected in both colour pickers. A colour confirmed in either picker
     * overwrites it, so the next picker opens on the last colour chosen.
     */
    private int selectedColor = -2130728849;
    EffectDialog effectDialog;
    private LinearLayout snowEffectLayout;
    private ImageView closeSnowEffectButton;
    private RecyclerView snowList;
    private SnowEffectAdapter snowAdapter;
    private TextView snowEffectButton;
    private ArrayList<String> snowItems = new ArrayList<>();


    /**
     * Holds the same StickerView objects that are children of stickerContainer. A sticker's index
     * in this list is the position that EffectDialog receives and later hands back.
     */
    private ArrayList<View> stickerViews = new ArrayList<>();
    private StickerView selectedSticker;
    private RelativeLayout stickerContainer;
    private TouchHandler touchHandler;
    private ImageView zoomLockButton;
    private ImageView saveButton;
    private TextView magicBrushButton;
    private MagicBrushView magicBrushView;
    private BrushHelper brushHelper;
    private ImageView brushUndoButton;
    private ImageView brushDeleteButton;
    private ImageView closeBrushButton;
    private LinearLayout brushLayout;
    private RecyclerView brushList;
    private BrushAdapter brushAdapter;


    /**
     * onCreate reads the launch extras, builds the screen and starts the first image load.
     * crop_path is required; image_path is optional.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // image_path may stay null. In that case loadInitialImage ignores cropPath and shows the
        // default photo.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_path"))
            imagePath = getIntent().getExtras().getString("image_path");

        // Without crop_path none of the views are bound and the activity closes at once, so no
        // listener or adapter is ever created for that launch.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("crop_path")) {
            cropPath = getIntent().getExtras().getString("crop_path");
            Logger.log(logTag, "image_path::" + imagePath);

            AnalyticsUtils.logScreen(getHostActivity(), "Dashboard");

            // These two calls set up the ImageLoader and bind every view.
            // They must run in this order, because the adapters built in the second call take
            // imageLoader from the first.
            initImageLoader();

            initViews();

            // Banner and interstitial ads are requested only when a network connection is
            // reported. The screen works the same way without them.
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                loadBanner();
                showDirectOrNormalAd();
            }

        } else {
            finish();
            return;
        }
    }

    /**
     * If getInstance throws, the error is reported and imageLoader stays null. The adapters built
     * next then receive null, and every later loadImage call would fail.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    /**
     * Binds every button to its listener and builds the three horizontal panels (snow effects,
     * filters, brushes), each hidden at first. It finishes by starting the first image load.
     */
    private void initViews() {
        findViewById(R.id.img_rate).setOnClickListener(rateClickListener);

        zoomLockButton = (ImageView) findViewById(R.id.img_zoom_rotate_lock);
        zoomLockButton.setOnClickListener(zoomLockClickListener);

        saveButton = (ImageView) findViewById(R.id.imagesave);
        saveButton.setOnClickListener(saveClickListener);

        findViewById(R.id.lay_main_outline).setOnClickListener(outlineClickListener);
        findViewById(R.id.lay_main_bg_background).setOnClickListener(backgroundClickListener);
        findViewById(R.id.lay_main_bg_color).setOnClickListener(bgColorClickListener);
        findViewById(R.id.lay_main_add_text).setOnClickListener(textClickListener);
        findViewById(R.id.lay_main_tatoos).setOnClickListener(tattoosClickListener);
        findViewById(R.id.lay_main_sticker).setOnClickListener(stickerClickListener);
        findViewById(R.id.lay_main_change_image).setOnClickListener(changeImageClickListener);
        findViewById(R.id.lay_main_crop).setOnClickListener(cropClickListener);
        findViewById(R.id.lay_main_eraser).setOnClickListener(eraserClickListener);
        findViewById(R.id.lay_main_flip).setOnClickListener(flipClickListener);
        findViewById(R.id.lay_main_rotate_image).setOnClickListener(rotateClickListener);

        stickerContainer = (RelativeLayout) findViewById(R.id.mContentStickerView);
        // The container and the list are emptied together so that list indexes match the stickers
        // actually shown from the start.
        stickerContainer.removeAllViews();
        stickerViews.clear();

        mainFrame = (FrameLayout) findViewById(R.id.frameMainLayout);

        foregroundImage = (ImageView) findViewById(R.id.img_main_fg);
        backgroundImage = (ImageView) findViewById(R.id.img_main_bg);

        snowEffectButton = (TextView) findViewById(R.id.lay_main_snow_effect);
        snowEffectButton.setOnClickListener(snowClickListener);

        snowEffectLayout = (LinearLayout) findViewById(R.id.snow_effect);
        snowEffectLayout.setVisibility(View.GONE);

        closeSnowEffectButton = (ImageView) findViewById(R.id.img_close_snow_effect);
        closeSnowEffectButton.setOnClickListener(snowClickListener);

        snowList = (RecyclerView) findViewById(R.id.list_snow_effect);
        snowList.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        snowAdapter = new SnowEffectAdapter(imageLoader);
        snowList.setAdapter(snowAdapter);
        snowAdapter.setOnItemClickListener(new SnowEffectAdapter.SnowEffectListener() {
            public void onItemClick(int position, View view) {
                // The adapter stores each item's file path in the view tag. A null or empty tag
                // means no real item, and the tap is ignored.
                String filePath = (String) view.getTag();
                if (filePath != null && filePath.length() != 0) {
                    try {
                        edited = true;
                        // The chosen effect is loaded asynchronously. Its completion goes to
                        // applyFilterPreview, which composites it over the base and reapplies the
                        // current filter.
                        loadFileImage(filePath);
                    } catch (Exception e) {
                        Logger.report(e);
                    }
                }
            }
        });

        photoEffectButton = (TextView) findViewById(R.id.lay_main_photo_effect);
        photoEffectButton.setOnClickListener(photoEffectClickListener);

        filtersLayout = (LinearLayout) findViewById(R.id.layout_filters);
        filtersLayout.setVisibility(View.GONE);

        closeFiltersButton = (ImageView) findViewById(R.id.img_close_filters);
        closeFiltersButton.setOnClickListener(photoEffectClickListener);

        filtersList = (RecyclerView) findViewById(R.id.list_filters);
        filtersList.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        filtersAdapter = new FilterAdapter(imageLoader);
        filtersList.setAdapter(filtersAdapter);
        filtersAdapter.setOnItemClickListener(new FilterAdapter.FilterClickListener() {
            // The adapter position is used directly as the filter type, so the entry order in
            // filters.json must match the cases in applyFilter. Position 0 is the unfiltered
            // image.
            public void onItemClick(int position, View view) {
                String filePath = (String) view.getTag();
                if (filePath != null && filePath.length() != 0) {
                    try {
                        edited = true;
                        // The FilterTask constructor stores position in currentFilter before the
                        // task runs. A later overlay effect therefore reapplies the same filter.
                        new FilterTask(position).execute();
                    } catch (Exception e) {
                        Logger.report(e);
                    }
                }
            }
        });

        // The brush helper turns an adapter position into a brush resource for magicBrushView.
        brushHelper = new BrushHelper(getHostActivity()).setContext(getHostActivity());

        magicBrushView = (MagicBrushView) findViewById(R.id.magic_brush_view);

        magicBrushButton = (TextView) findViewById(R.id.lay_main_magic_brush);
        magicBrushButton.setOnClickListener(brushClickListener);

        brushDeleteButton = (ImageView) findViewById(R.id.img_brush_delete);
        brushDeleteButton.setOnClickListener(brushClickListener);

        brushUndoButton = (ImageView) findViewById(R.id.img_brush_undo);
        brushUndoButton.setOnClickListener(brushClickListener);

        closeBrushButton = (ImageView) findViewById(R.id.img_close_brush);
        closeBrushButton.setOnClickListener(brushClickListener);

        brushLayout = (LinearLayout) findViewById(R.id.layout_brush);
        brushLayout.setVisibility(View.GONE);

        brushList = (RecyclerView) findViewById(R.id.list_brush);
        brushList.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new BrushAdapter(imageLoader);
        brushList.setAdapter(brushAdapter);
        brushAdapter.setOnItemClickListener(new BrushAdapter.BrushClickListener() {
            public void onItemClick(final int position, View view) {
                String filePath = (String) view.getTag();
                if (filePath == null || filePath.length() == 0) {
                } else {
                    // The brush is applied after a 500 ms delay through a Handler made on the UI
                    // thread, so run() also executes on the UI thread. This is the only place
                    // drawing is turned back on; closing or switching panels turns it off again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            edited = true;
                            magicBrushView.setMagicBrushRes(brushHelper.getBrush(getHostActivity(), position));
                            magicBrushView.drawingDisabled = false;
                        }
                    }, 500);

                }
            }
        });
        // Called last so that foregroundImage and the touch setup used by setMainImage are already
        // bound when a loaded bitmap arrives.
        loadInitialImage();
    }

    private void loadInitialImage() {
        if (cropPath != null && cropPath.length() != 0
                && imagePath != null && imagePath.length() != 0) {
            Logger.log(logTag, "crop_path::" + cropPath);
            Logger.log(logTag, "image_path::" + imagePath);

            try {
                if (cropPath.startsWith("https://") || cropPath.startsWith("http://")) {
                    loadImageUrl(cropPath);
                } else {
                    Bitmap bitmap = BitmapLoader.getInstance().load(getHostActivity(), cropPath, "png");
                    if (bitmap != null) {
                        setMainImage(bitmap);
                    } else {
                        loadImageUrl("file:///" + cropPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            loadImageUrl("drawable://" + R.drawable.default_photo);
        }
    }

    /**
     * Opens the border picker under request 312. The returned border_path is loaded into the
     * frame's foreground by loadBorderImage.
     */
    ImageView.OnClickListener outlineClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            hideAllViews(null);
            clearStickerEdit();
            Intent intent = new Intent(getHostActivity(), BorderActivity.class);
            startActivityWithAd(getHostActivity(), intent, 312);
        }
    };
    /**
     * Opens the background picker under request 313. The returned background_path is shown in
     * backgroundImage behind the main image.
     */
    ImageView.OnClickListener backgroundClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            hideAllViews(null);
            clearStickerEdit();
            Intent intent = new Intent(getHostActivity(), BackgroundActivity.class);
            startActivityWithAd(getHostActivity(), intent, 313);
        }
    };
    /**
     * Opens the text editor under request 214. edited is raised before launch, so it stays set
     * even if the user backs out of the text screen. A returned text_path is decoded and added as
     * a sticker.
     */
    ImageView.OnClickListener textClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                edited = true;
                hideAllViews(null);
                clearStickerEdit();
                Intent intent = new Intent(getHostActivity(), TextActivity.class);
                startActivityWithAd(getHostActivity(), intent, 214);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens the tattoo picker under request 211. The returned tattoos_path is loaded as a new
     * sticker through loadSticker.
     */
    ImageView.OnClickListener tattoosClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            hideAllViews(null);
            clearStickerEdit();
            Intent intent = new Intent(getHostActivity(), TattoosActivity.class);
            startActivityWithAd(getHostActivity(), intent, 211);
        }
    };
    /**
     * Opens the sticker picker under request 311. It goes through the same loadSticker path as
     * tattoos.
     */
    ImageView.OnClickListener stickerClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            hideAllViews(null);
            clearStickerEdit();
            Intent intent = new Intent(getHostActivity(), StickerActivity.class);
            startActivityWithAd(getHostActivity(), intent, 311);
        }
    };
    /**
     * The colour picker is shown once the ad callback arrives, whether or not an ad was loaded.
     * When none was loaded, a fallback ad is requested first.
     */
    ImageView.OnClickListener bgColorClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            hideAllViews(null);
            clearStickerEdit();
            runAfterAd(new AdCallback() {
                public void onComplete(boolean isLoaded) {
                    if (!isLoaded) {
                        showDirectOrNormalAd();
                    }
                    showColorPicker();
                }
            });
        }
    };
    /**
     * Opens the body-part gallery or the system picker, after checking storage permission inside
     * openBodyGallery.
     */
    ImageView.OnClickListener changeImageClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                openBodyGallery();
            } catch (Exception e) {
                Logger.report(e);
            }
        }
    };
    /**
     * The crop screen always receives imagePath, the source image, not cropPath. Each crop
     * therefore starts again from the uncropped picture. Nothing happens when imagePath is empty.
     */
    ImageView.OnClickListener cropClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getHostActivity(), CropActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getHostActivity(), intent, 218);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens the eraser on imagePath under request 219. Its erase_path result replaces cropPath, so
     * the erased picture becomes the one shown.
     */
    ImageView.OnClickListener eraserClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getHostActivity(), EraserActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getHostActivity(), intent, 219);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Type 2 mirrors left to right. The shown bitmap, originalBitmap and eraseBitmap are all
     * replaced by flipped copies, so a filter or effect applied later still appears flipped.
     */
    ImageView.OnClickListener flipClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                edited = true;
                Bitmap shownBitmap = ((BitmapDrawable) foregroundImage.getDrawable()).getBitmap();
                foregroundImage.setImageBitmap(flipBitmap(shownBitmap, 2));
                originalBitmap = flipBitmap(originalBitmap, 2);
                if (eraseBitmap != null) {
                    eraseBitmap = flipBitmap(eraseBitmap, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Only the view's rotation changes; no bitmap is rotated. Each click adds 90 degrees without
     * wrapping, giving 90, 180, 270, 360 and so on.
     */
    ImageView.OnClickListener rotateClickListener = new ImageView.OnClickListener() {
        public void onClick(View rotateButton) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                edited = true;
                foregroundImage.setRotation(foregroundImage.getRotation() + 90);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Raised by editing actions and by any touch on the image. It is cleared only after a
     * successful save, and onBackPressed reads it to decide whether to show the save prompt.
     */
    boolean edited = false;

    /**
     * Toggles the move, scale and rotate gestures of the shared TouchHandler and swaps the button
     * icon to match. Nothing is toggled before the first image has created the handler, but the
     * click is still logged.
     */
    ImageView.OnClickListener zoomLockClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                if (v == zoomLockButton) {
                    edited = true;
                    hideAllViews(null);
                    clearStickerEdit();
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", "Zoom Rotate");
                    if (touchHandler != null) {
                        // When zoomLocked is true the click turns all three gestures off and sets
                        // the flag false. When it is false the click turns them back on and sets
                        // the flag true.
                        if (zoomLocked) {
                            touchHandler.setTranslateEnabled(false);
                            touchHandler.setScaleEnabled(false);
                            touchHandler.setRotateEnabled(false);
                            zoomLocked = false;
                            zoomLockButton.setImageResource(R.drawable.ic_header_zoom_unlock_selector);
                        } else {
                            touchHandler.setTranslateEnabled(true);
                            touchHandler.setScaleEnabled(true);
                            touchHandler.setRotateEnabled(true);
                            zoomLocked = true;
                            zoomLockButton.setImageResource(R.drawable.ic_header_zoom_lock_selector);
                        }
                    }
                    Logger.log(logTag, "isZoomLock:" + zoomLocked);
                }
            } catch (Exception e) {
                Logger.report(e);
            }
        }
    };
    /**
     * Starts true, so the first click on the button turns the gestures off.
     */
    boolean zoomLocked = true;
    /**
     * Panels are closed and no sticker is left in edit mode before mainFrame is passed to SaveTask
     * for capture.
     */
    ImageView.OnClickListener saveClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            if (v == saveButton) {
                try {
                    hideAllViews(null);
                    clearStickerEdit();
                    AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", "Save");
                    new SaveTask().execute(new FrameLayout[]{mainFrame});
                } catch (Exception e) {
                    Logger.report(e);
                }
            }
        }
    };
    /**
     * Offline, the user gets a message instead of the rate flow.
     */
    ImageView.OnClickListener rateClickListener = new ImageView.OnClickListener() {
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearStickerEdit();
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    messageHelper.showMessage(getHostActivity(), getString(R.string.connection_not_available));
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
     * A null bitmap is ignored. Otherwise the bitmap becomes the new base, any overlay effect is
     * dropped, and the image is shown unfiltered. currentFilter keeps its value, and the next
     * overlay effect reapplies it.
     */
    private void setMainImage(Bitmap bitmap) {
        if (bitmap != null) {
            edited = true;
            originalBitmap = bitmap;
            eraseBitmap = null;
            foregroundImage.setImageBitmap(originalBitmap);

            // The handler is created once and then reused for every later image, so the gesture
            // state set by the zoom button carries over when the image changes.
            if (touchHandler == null)
                touchHandler = new TouchHandler(touchCallback);
            foregroundImage.setOnTouchListener(touchHandler);
        }
    }

    /**
     * Reacts only to ACTION_DOWN, once per gesture: it marks the picture edited, closes open
     * panels and takes the selected sticker out of edit mode.
     */
    TouchCallback touchCallback = new TouchCallback() {
        @Override
        public void onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                edited = true;
                hideAllViews(null);
                clearStickerEdit();
            }
        }
    };


    /**
     * Loads the base image asynchronously through the image loader. Progress is shown when loading
     * starts and hidden on failure, completion or cancel. Only completion passes the bitmap on, to
     * setMainImage. The border, background, effect and sticker loaders below follow the same shape
     * and differ only in where the bitmap goes.
     */
    private void loadImageUrl(String filePath) {
        Logger.log(logTag, "image_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener() {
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
                setMainImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Used both for a picked border and for a picked solid colour, which is first turned into an
     * image URI. Either way the result becomes the frame's foreground.
     */
    private void loadBorderImage(String filePath) {
        Logger.log(logTag, "image_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener() {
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
                setForegroundImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * A FrameLayout's foreground is drawn over its children, and the frame holds only one. A new
     * border or colour therefore replaces the previous one.
     */
    private void setForegroundImage(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                edited = true;
                BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                mainFrame.setForeground(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The colour picker opens on selectedColor with 8 passed as its density. onColorChanged does
     * nothing, so the picture changes only when OK is pressed.
     */
    private void showColorPicker() {
        try {
            ColorDialogBuilder.createDialog(getHostActivity())
                    .setTitle(R.string.title_choose_color)
                    .setSelectedColor(selectedColor)
                    .setColorShape(ColorPickerView.ColorShape.CIRCLE)
                    .setDensity(8)
                    .setColorChangeListener(new ColorChangeListener() {
                        public void onColorChanged(int color) {

                        }
                    }).setPositiveButton(R.string.btn_ok, new ColorSelectListener() {
                public void onColorSelected(DialogInterface dialog, int color, Integer[] allColors) {
                    dialog.dismiss();
                    selectedColor = color;
                    Logger.log("check", "in textcolor text" + selectedColor);
                    try {
                        // The chosen color is laid over the frame as its foreground
                        loadBorderImage(AppUtils.colorToImageUri(selectedColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the picked background and shows it in backgroundImage.
     */
    private void loadBackgroundImage(String filePath) {
        Logger.log(logTag, "image_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener() {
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
                setBackgroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * A null bitmap is ignored. If setting the bitmap throws, the user sees a failed-to-load
     * toast.
     */
    private void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                edited = true;
                backgroundImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getHostActivity(), R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The ProgressHelper is created on the first show, and a hide before any show does nothing.
     * Calls are not counted, so a single hide closes the indicator even after two shows.
     */
    private void showProgress(boolean load) {
        try {
            if (load) {
                if (progressHelper == null) {
                    progressHelper = new ProgressHelper(getHostActivity());
                }
                progressHelper.show();
            } else {
                if (progressHelper != null) {
                    progressHelper.hide();
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Type 1 scales y by -1, turning the image upside down. Type 2 scales x by -1, mirroring it
     * left to right. Any other type returns null. The new bitmap keeps the source size, so a
     * 400x300 source gives a 400x300 mirror, and passing true asks for filtered sampling.
     */
    public Bitmap flipBitmap(Bitmap source, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == 2) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Dismisses and cancels any earlier alert and clears the field, so at most one alert is
     * tracked.
     */
    private void dismissAlert() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Without storage permission, permission is requested and the flow resumes in
     * onRequestPermissionsResult. With it, the body-part gallery (request 314) opens only when
     * cached meta_data is present, the device is online, and body_parts parses into a non-empty
     * list. Otherwise the system image picker opens.
     */
    private void openBodyGallery() {
        if (!hasStoragePermission()) {
            requestStoragePermission(RequestCodes.STORAGE);
        } else {
            if (AppUtils.getPreference(getHostActivity(), "meta_data", "").length() != 0 && AppUtils.isNetworkAvailable(getHostActivity())) {

                String jsonData = AppUtils.getPreference(getHostActivity(), "meta_data", "");
                Logger.log(logTag, "meta_data:" + jsonData);
                try {
                    // isNull is true both when body_parts is absent and when it holds JSON null.
                    if (!new JSONObject(jsonData).isNull("body_parts")) {
                        Type typeResponse = new TypeToken<MetaDataCategory>() {
                        }.getType();
                        MetaDataCategory metaData = new Gson().fromJson(jsonData, typeResponse);

                        if (metaData == null || metaData.bodyPartsDatas == null || metaData.bodyPartsDatas.isEmpty()) {
                            openImagePicker();
                        } else {
                            Intent intent = new Intent(getHostActivity(), BodyGalleryActivity.class);
                            startActivityWithAd(getHostActivity(), intent, 314);
                        }
                    } else {
                        openImagePicker();
                    }
                } catch (Exception e) {
                    Logger.report(e);
                }

            } else {
                openImagePicker();
            }
        }
    }

    /**
     * The permission is checked again instead of reading grantResults. If it is still denied,
     * nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.STORAGE) {
            if (hasStoragePermission()) {
                openBodyGallery();
            }
        }
    }

    /**
     * Asks whether to save before leaving. Save runs the same SaveTask as the save button. Discard
     * closes the activity without setting a result, so the caller receives the default
     * RESULT_CANCELED.
     */
    public void showSaveChangesDialog() {
        try {
            dismissAlert();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getHostActivity()));
            builder.setTitle(R.string.save_changes);
            builder.setMessage(R.string.save_changes_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.save));
                        new SaveTask().execute(new FrameLayout[]{mainFrame});
                    } catch (Exception e) {
                        Logger.report(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.discard));
                        getHostActivity().finish();
                    } catch (Exception e) {
                        Logger.report(e);
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
            (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)).setTextColor(ContextCompat.getColor(getHostActivity(), R.color.bg_theme_system));
            (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setTextColor(ContextCompat.getColor(getHostActivity(), R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    /**
     * Always turns brush drawing off, then hides each of the three panels except the one passed
     * in. Passing null hides all three. The toggle listeners pass their own panel so they can then
     * open or close it themselves.
     */
    public void hideAllViews(View view) {
        if (view != null) {
            magicBrushView.drawingDisabled = true;
            if (view == filtersLayout) {

            } else if (filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            if (view == brushLayout) {

            } else if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
            if (view == snowEffectLayout) {

            } else if (snowEffectLayout.getVisibility() == View.VISIBLE) {
                snowEffectLayout.setVisibility(View.GONE);
            }
        } else {
            magicBrushView.drawingDisabled = true;
            if (filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
            if (snowEffectLayout.getVisibility() == View.VISIBLE) {
                snowEffectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back works through a fixed order. An open snow, brush or filter panel is closed first, one
     * per press. Then an edited picture brings up the save prompt. Otherwise the activity finishes
     * with RESULT_CANCELED. For example, with the filter panel open and edited set, the first Back
     * closes the panel and the second shows the prompt.
     */
    @Override
    public void onBackPressed() {
        if (snowEffectLayout.getVisibility() == View.VISIBLE) {
            snowEffectLayout.setVisibility(View.GONE);
        } else if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
            // Closing the brush panel with Back also stops drawing, just as its close button does.
            magicBrushView.drawingDisabled = true;
        } else if (filtersLayout.getVisibility() == View.VISIBLE) {
            filtersLayout.setVisibility(View.GONE);
        } else if (edited) {
            hideAllViews(null);
            clearStickerEdit();
            showSaveChangesDialog();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Wraps the bitmap in a new StickerView that fills the container and is centred in it. The
     * sticker is appended to both the container and stickerViews, then selected. A null bitmap is
     * ignored.
     */
    public void addSticker(Bitmap sticker) {
        if (sticker != null) {
            try {
                edited = true;
                final StickerView stickerView = new StickerView(this);
                stickerView.setBitmap(sticker);
                stickerView.setOperationListener(new StickerView.StickerOperationListener() {
                    // Deleting removes the sticker from both the list and the container, so the
                    // two stay matched.
                    public void onDelete() {
                        stickerViews.remove(stickerView);
                        stickerContainer.removeView(stickerView);
                    }

                    // Moves edit mode from the previously selected sticker to the tapped one.
                    public void onSelected(StickerView stickerView) {
                        selectedSticker.setInEdit(false);
                        selectedSticker = stickerView;
                        edited = true;
                        selectedSticker.setInEdit(true);
                    }

                    // Reorders only the stickerViews list, moving the sticker to its end; the
                    // container's children are not touched here. For example, list A, B, C with B
                    // brought forward becomes A, C, B. A sticker already last is left where it is.
                    public void onBringToFront(StickerView stickerView) {
                        int position = stickerViews.indexOf(stickerView);
                        if (position != stickerViews.size() - 1) {
                            StickerView stickerTemp = (StickerView) stickerViews.remove(position);
                            stickerViews.add(stickerViews.size(), stickerTemp);
                        }
                    }

                    @Override
                    public void onEditRequested(final StickerView stickerView) {
                        final int position = stickerViews.indexOf(stickerView);
                        Logger.log(logTag, "position:" + position);
                        if (stickerView.getBitmap() != null) {
                            Logger.log(logTag, "position:" + position);
                            runAfterAd(new AdCallback() {
                                public void onComplete(boolean isLoaded) {
                                    showEffectDialog(stickerView.getBitmap(), true, position, stickerView.getLayerRed(), stickerView.getLayerGreen(), stickerView.getLayerBlue(), stickerView.getLayerAlpha());
                                    if (!isLoaded) {
                                        showDirectOrNormalAd();
                                    }
                                }
                            });
                        }
                    }
                });

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerContainer.addView(stickerView, layoutParams);
                stickerViews.add(stickerView);
                selectSticker(stickerView);
            } catch (Exception e) {
                Logger.report(e);
            }
        }
    }

    /**
     * At most one sticker is in edit mode at a time: the previous selection leaves edit mode
     * before the new one enters it.
     */
    private void selectSticker(StickerView sticker) {
        try {
            if (selectedSticker != null) selectedSticker.setInEdit(false);
            selectedSticker = sticker;
            sticker.setInEdit(true);
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    /**
     * Takes the selected sticker out of edit mode but keeps it as the selection.
     */
    public void clearStickerEdit() {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
    }

    /**
     * Loads a tattoo or sticker image and adds it as a new sticker. A null bitmap on completion
     * adds nothing.
     */
    public void loadSticker(final String filePath) {
        Logger.log(logTag, "sticker_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgress(false);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showProgress(false);
                if (loadedImage != null) {
                    Logger.log(logTag, " photoImg.getHeight():" + loadedImage.getHeight());
                    Logger.log(logTag, "photoImg.getWidth():" + loadedImage.getWidth());
                    addSticker(loadedImage);
                }
            }

            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }
        });
    }

    /**
     * Same picker settings as showColorPicker, but the confirmed colour goes to the currently open
     * effect dialog instead of the frame. It also updates the shared selectedColor.
     */
    private void showEffectColorPicker() {
        try {
            ColorDialogBuilder.createDialog(getHostActivity())
                    .setTitle(R.string.title_choose_color)
                    .setSelectedColor(selectedColor)
                    .setColorShape(ColorPickerView.ColorShape.CIRCLE)
                    .setDensity(8)
                    .setColorChangeListener(new ColorChangeListener() {
                        public void onColorChanged(int color) {

                        }
                    }).setPositiveButton(R.string.btn_ok, new ColorSelectListener() {
                public void onColorSelected(DialogInterface dialog, int color, Integer[] allColors) {
                    dialog.dismiss();
                    selectedColor = color;
                    if (effectDialog != null) {
                        effectDialog.applyColor(color);
                    }
                }
            })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new dialog is made for every request and stored in effectDialog, so colour picks always
     * reach the latest one. Because it is not cancelable, Back and outside taps do not close it.
     */
    public void showEffectDialog(Bitmap bitmap, boolean isUpdate, int position, int redVal, int greenVal, int blueVal, int alphaVal) {
        try {
            effectDialog = new EffectDialog(this, bitmap, isUpdate, position, redVal, greenVal, blueVal, alphaVal, effectCallback);
            effectDialog.setCancelable(false);
            effectDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the finished bitmap back from EffectDialog. With isUpdate it replaces the bitmap and
     * colour-layer values of the sticker at position; without it the bitmap becomes a new sticker.
     */
    EffectCallback effectCallback = new EffectCallback() {
        @Override
        public void onBitmapReady(Bitmap bitmap, boolean isUpdate, int position, int redVal, int greenVal, int blueVal, int alphaVal) {

            Logger.log(logTag, "isUpdate:" + isUpdate);
            Logger.log(logTag, "position:" + position);
            if (isUpdate) {
                ((StickerView) stickerViews.get(position)).updateBitmap(bitmap, redVal, greenVal, blueVal, alphaVal);
            } else {
                addSticker(bitmap);
            }
        }

        @Override
        public void onColorPickRequested() {
            runAfterAd(new AdCallback() {
                public void onComplete(boolean isLoaded) {
                    if (!isLoaded) {
                        showDirectOrNormalAd();
                    }
                    showEffectColorPicker();
                }
            });
        }
    };

    /**
     * Evaluated once when the activity is created, so every save in this instance uses the same
     * name. For example, 123456789 ms becomes the suffix 123456.
     */
    private String outputFileName = "Nature Photo Editor_" + System.currentTimeMillis() / 1000;

    /**
     * Captures the frame off the UI thread and saves it. The resulting path, or null on failure,
     * comes back on the UI thread to showShareScreen.
     */
    private class SaveTask extends AsyncTask {

        /**
         * Passed unchanged to AppUtils.saveBitmap: full quality, png format.
         */
        private int quality = 100;
        private String format = "png";

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected Object doInBackground(Object[] params) {
            // Callers always execute with a one-element FrameLayout array holding mainFrame, and
            // the cast relies on that.
            return saveLayout((FrameLayout[]) params);
        }

        protected void onPostExecute(Object result) {
            showShareScreen((String) result);
        }

        /**
         * Returns null when the capture gives no bitmap or when saving throws. showShareScreen
         * treats a null or empty path as a failed save.
         */
        protected String saveLayout(FrameLayout... params) {
            String filePath = null;
            try {
                Bitmap tempBitmapCanvas = AppUtils.captureLayout(params[0]);
                if (tempBitmapCanvas != null)
                    filePath = AppUtils.saveBitmap(getHostActivity(), tempBitmapCanvas, outputFileName, quality, format);
            } catch (Exception e) {
                Logger.logError(getHostActivity(), "SaveFilesTask", e);
            }
            return filePath;
        }

        /**
         * A successful save opens the share screen under request 216, passing the saved path as
         * image_uri.
         */
        protected void showShareScreen(String filePath) {
            super.onPostExecute(filePath);
            try {
                showProgress(false);
                // edited is cleared only once the file is saved, so after a failed save Back
                // still asks.
                if (filePath == null || filePath.length() == 0) {
                    Toast.makeText(getHostActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                }
                else {
                    edited = false;
                    Intent intent = new Intent(getHostActivity(), ShareActivity.class);
                    intent.putExtra("image_uri", filePath);
                    intent.putExtra("from_main", true);
                    startActivityWithAd(getHostActivity(), intent, 216);
                }
            } catch (Exception e) {
                Toast.makeText(getHostActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                Logger.report(e);
            }
        }
    }

    /**
     * Brush thumbnails in panel order. They are loaded once, guarded by brushLoaded.
     */
    private ArrayList<String> brushPaths = new ArrayList<>();
    private boolean brushLoaded = false;
    /**
     * One listener serves four views and tells them apart by identity. The brush button toggles
     * the panel, loading the brush list on first use. Delete and undo act on the drawn strokes.
     * Close hides the panel and stops drawing.
     */
    View.OnClickListener brushClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == magicBrushButton) {
                try {
                    if (!brushLoaded) {
                        loadBrushes();
                        brushLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.report(e);
                }

                clearStickerEdit();
                // Hides the other panels and stops drawing before the toggle. Drawing resumes only
                // when a brush is picked from the list.
                hideAllViews(brushLayout);
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                } else {
                    runAfterAd(new AdCallback() {
                        public void onComplete(boolean isLoaded) {
                            if (!isLoaded) {
                                showAd();
                            }
                            brushLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (v == brushDeleteButton) {
                // Clears every stroke drawn on the brush view.
                magicBrushView.clearAll();
            } else if (v == brushUndoButton) {
                // Removes only the most recent stroke.
                magicBrushView.undo();
            } else if (v == closeBrushButton) {
                magicBrushView.drawingDisabled = true;
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Twenty entries: eight from the w set, then twelve more. A tile's adapter position is what
     * reaches brushHelper.getBrush, so reordering this list changes which brush each tile applies.
     */
    private void loadBrushes() {
        try {
            brushPaths.clear();
            brushPaths.add("assets://MagicBrush/brush_w_a.png");
            brushPaths.add("assets://MagicBrush/brush_w_b.png");
            brushPaths.add("assets://MagicBrush/brush_w_c.png");
            brushPaths.add("assets://MagicBrush/brush_w_d.png");
            brushPaths.add("assets://MagicBrush/brush_w_e.png");
            brushPaths.add("assets://MagicBrush/brush_w_f.png");
            brushPaths.add("assets://MagicBrush/brush_w_g.png");
            brushPaths.add("assets://MagicBrush/brush_w_h.png");


            brushPaths.add("assets://MagicBrush/brush_a.png");
            brushPaths.add("assets://MagicBrush/brush_b.png");
            brushPaths.add("assets://MagicBrush/brush_c.png");
            brushPaths.add("assets://MagicBrush/brush_d.png");
            brushPaths.add("assets://MagicBrush/brush_e.png");
            brushPaths.add("assets://MagicBrush/brush_f.png");
            brushPaths.add("assets://MagicBrush/brush_g.png");
            brushPaths.add("assets://MagicBrush/brush_h.png");
            brushPaths.add("assets://MagicBrush/brush_i.png");
            brushPaths.add("assets://MagicBrush/brush_j.png");
            brushPaths.add("assets://MagicBrush/brush_k.png");
            brushPaths.add("assets://MagicBrush/brush_l.png");
            brushAdapter.setItems(brushPaths);
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    boolean snowLoaded = false;
    /**
     * Same toggle pattern as the brush listener, for the snow panel. The item list is built on
     * first open, and the panel opens only after the ad callback.
     */
    View.OnClickListener snowClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == snowEffectButton) {
                try {
                    if (!snowLoaded) {
                        loadSnowEffects();
                        snowLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.report(e);
                }

                clearStickerEdit();
                hideAllViews(snowEffectLayout);
                if (snowEffectLayout.getVisibility() == View.VISIBLE) {
                    snowEffectLayout.setVisibility(View.GONE);
                } else {
                    runAfterAd(new AdCallback() {
                        public void onComplete(boolean isLoaded) {
                            if (!isLoaded) {
                                showAd();
                            }
                            snowEffectLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (v == closeSnowEffectButton) {
                if (snowEffectLayout.getVisibility() == View.VISIBLE) {
                    snowEffectLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null on an IOException, which callers treat as no items.
     */
    public String readAssetText(String filePath) {
        String response = null;
        try {
            InputStream stream = getHostActivity().getAssets().open(filePath);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            response = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Bundled items from snow_effect.json come first. Items from cached meta_data are appended
     * only when online and the snow_effect key is present and not null. The adapter is filled even
     * when both sources are empty.
     */
    private void loadSnowEffects() {
        String response = readAssetText("snow_effect.json");
        if (response != null && response.length() > 0) {
            Logger.log(logTag, "loadSnowEffect response:" + response);
            Type typeResponse = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> arrayList = new Gson().fromJson(response, typeResponse);
            if (arrayList != null && !arrayList.isEmpty()) {
                Logger.log(logTag, "filtersArrayList:" + arrayList.size());
                snowItems.addAll(arrayList);
            }
        }
        if (AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getPreference(getHostActivity(), "meta_data", "").length() != 0) {

            String jsonData = AppUtils.getPreference(getHostActivity(), "meta_data", "");
            Logger.log(logTag, "meta_data:" + jsonData);

            try {
                if (!new JSONObject(jsonData).isNull("snow_effect")) {
                    Type typeResponse = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    MetaDataCategory metaData = new Gson().fromJson(jsonData, typeResponse);

                    if (metaData != null && metaData.snow_effectDatas != null && !metaData.snow_effectDatas.isEmpty()) {
                        Logger.log(logTag, "snow_effectArrayList:" + metaData.snow_effectDatas.size());
                        snowItems.addAll(metaData.snow_effectDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        snowAdapter.setItems(snowItems);
    }

    /**
     * Loads a chosen overlay effect; on completion it goes to applyFilterPreview instead of
     * replacing the base image.
     */
    private void loadFileImage(String filePath) {
        Logger.log(logTag, "file_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener() {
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
                applyFilterPreview(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Does nothing when there is no base image yet. The effect is stretched to the base size, for
     * example 500x500 to 1080x1920, without smoothing, and drawn over it into a new eraseBitmap.
     */
    private void applyFilterPreview(Bitmap bitmap) {
        if (bitmap != null) {
            edited = true;
            if (originalBitmap != null) {
                // Draw the effect over the current image, then re-apply the active filter
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, originalBitmap.getWidth(), originalBitmap.getHeight(), false);

                // The composite is always rebuilt from originalBitmap, so picking a second effect
                // replaces the first rather than stacking on it.
                eraseBitmap = Bitmap.createBitmap(
                        originalBitmap.getWidth(), originalBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                filterCanvas = new Canvas(eraseBitmap);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                filterCanvas.drawBitmap(originalBitmap, 0, 0, null);
                // Drawn with a null paint, which gives normal source-over blending: the effect's
                // transparent pixels let the base show through.
                filterCanvas.drawBitmap(scaledBitmap, 0, 0, null);
                paint.setXfermode(null);

                foregroundImage.setImageBitmap(eraseBitmap);
                // Reapplies the last chosen filter to the new composite, so choosing an effect
                // keeps the current filter.
                new FilterTask(currentFilter).execute();
            }
        }
    }

    /**
     * Bundled filter thumbnails from filters.json, loaded once, guarded by filtersLoaded.
     * filtersJson and filtersType are kept in fields only so onDestroy can clear them.
     */
    private void loadFilters() {
        filtersJson = readAssetText("filters.json");
        if (filtersJson != null && filtersJson.length() > 0) {
            Logger.log(logTag, "response:" + filtersJson);
            filtersType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> arrayList = new Gson().fromJson(filtersJson, filtersType);
            if (arrayList != null && !arrayList.isEmpty()) {
                Logger.log(logTag, "filtersArrayList:" + arrayList.size());
                filterItems.addAll(arrayList);
            }
        }
        filtersAdapter.setItems(filterItems);
    }

    /**
     * Maps a filter type from 1 to 19 onto one ImageFilter call with fixed parameters. Any other
     * type, including 0, returns the input bitmap unchanged.
     */
    private Bitmap applyFilter(Bitmap mainbitmap, int type) {
        switch (type) {
            case 1:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.GRAY);
                break;
            case 2:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.RELIEF);
                break;
            case 3:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.AVERAGE_BLUR, 9);
                break;
            case 4:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.OIL, 10);
                break;
            case 5:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.NEON, 200, 50,
                        100);
                break;
            case 6:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.PIXELATE, 9);
                break;
            case 7:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.TV);
                break;
            case 8:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.INVERT);
                break;
            case 9:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.BLOCK);
                break;
            case 10:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.OLD);
                break;
            case 11:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.SHARPEN);
                break;
            case 12:
                // The light is centred in the image with a radius of half the shorter side. For
                // 800x600 the centre is (400, 300) and the radius is 300.
                int width = mainbitmap.getWidth();
                int height = mainbitmap.getHeight();
                int posX = width / 2;
                int posY = height / 2;
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.LIGHT, posX, posY,
                        Math.min(width / 2, height / 2));

                break;
            case 13:
                // The radius is computed in integer arithmetic before the cast. A width of 1000
                // gives 500, then 47500, then 475.0, and a width of 1001 also gives 475.0.
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.LOMO, (double) (mainbitmap.getWidth() / 2 * 95 / 100));
                break;
            case 14:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.HDR);
                break;
            case 15:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.GAUSSIAN_BLUR, 1.2);
                break;
            case 16:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.SOFT_GLOW, 0.6);
                break;
            case 17:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.SKETCH);
                break;
            case 18:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.MOTION_BLUR, 5,
                        1);
                break;
            case 19:
                mainbitmap = ImageFilter.applyFilter(mainbitmap, ImageFilter.Filter.GOTHAM);
                break;
        }
        return mainbitmap;
    }

    /**
     * Written by each FilterTask constructor and read when the task runs. applyFilterPreview also
     * reads it to reapply the filter. 0 means unfiltered.
     */
    private int currentFilter = 0;
    /**
     * Same toggle pattern as the brush listener, for the filter panel. The close button only hides
     * the panel.
     */
    View.OnClickListener photoEffectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == photoEffectButton) {
                try {
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.report(e);
                }

                clearStickerEdit();
                hideAllViews(filtersLayout);
                if (filtersLayout.getVisibility() == View.VISIBLE) {
                    filtersLayout.setVisibility(View.GONE);
                } else {
                    runAfterAd(new AdCallback() {
                        public void onComplete(boolean isLoaded) {
                            if (!isLoaded) {
                                showAd();
                            }
                            filtersLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (v == closeFiltersButton) {
                if (filtersLayout.getVisibility() == View.VISIBLE) {
                    filtersLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Set once loadFilters has filled the adapter, so later opens do not add the items again.
     */
    boolean filtersLoaded = false;

    /**
     * Applies each sub-screen's result, chosen by the request code it was launched with. Most
     * branches need RESULT_OK, the expected extra and a non-empty path, and otherwise do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides any progress left showing, such as the one openImagePicker starts before leaving
        // the screen.
        showProgress(false);
        // Returning from the share screen with RESULT_OK closes this screen with RESULT_OK as
        // well. Any other result adds the saved file to the gallery and stays here.
        if (requestCode == 216) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                try {
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("image_uri")) {
                        String selectedImagePath = data.getStringExtra("image_uri");
                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            File shareImageFile = new File(selectedImagePath);
                            AppUtils.addToGallery(getHostActivity(), shareImageFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The text screen returns a path to a rendered text image, which is decoded and added
            // as a sticker.
            if (requestCode == 214) {
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                    String textPath = data.getStringExtra("text_path");
                    if (textPath != null && textPath.length() != 0) {
                        try {
                            Bitmap textBitmap = BitmapFactory.decodeFile(textPath);
                            if (textBitmap != null) {
                                Logger.log(logTag, "decodeFile getHeight is " + textBitmap.getHeight());
                                Logger.log(logTag, "decodeFile getHeight is " + textBitmap.getWidth());
                                edited = true;
                                addSticker(textBitmap);
                            }
                        } catch (Exception e) {
                            Logger.report(e);
                        }
                    }
                }
            } else if (requestCode == 333) {
                // Turns the picked Uri into a file path. When no path can be resolved,
                // selectedFile stays null and openCropForSelectedFile shows a not-found message
                // instead of opening the crop screen.
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri;
                    selectedFile = null;

                    if (data != null && data.getData() != null) {
                        selectedImageUri = data.getData();
                        Logger.log(logTag, "tmp_fileUri : " + selectedImageUri.getPath());
                        String selectedImagePath = UriPathResolver.getPath(getHostActivity(), selectedImageUri);

                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            Logger.log(logTag, "selectedImagePath : " + selectedImagePath);
                            selectedFile = new File(selectedImagePath);
                            Logger.log(logTag, "fileUri : " + selectedFile.getAbsolutePath());
                        }
                    }
                    openCropForSelectedFile();
                }
            } else if (requestCode == 218) {
                // A finished crop sets both paths and reloads, so the cropped picture becomes the
                // new base.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    cropPath = data.getStringExtra("crop_path");
                    imagePath = data.getStringExtra("image_path");
                    loadInitialImage();
                }
            } else if (requestCode == 314) {
                // The body gallery returns either a single body_parts_path, which is used as both
                // paths, or a crop_path with an image_path pair. Each then reloads the base.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("body_parts_path")) {
                        String body_parts_path = data.getStringExtra("body_parts_path");
                        if (body_parts_path != null && body_parts_path.length() != 0) {
                            cropPath = body_parts_path;
                            imagePath = body_parts_path;
                            loadInitialImage();
                        }
                    } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                        cropPath = data.getStringExtra("crop_path");
                        imagePath = data.getStringExtra("image_path");
                        loadInitialImage();
                    }
                }
            } else if (requestCode == 219) {
                // The erased image becomes cropPath, the image shown, while image_path stays the
                // source for later crops and erasures.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("erase_path") && data.getExtras().containsKey("image_path")) {
                    cropPath = data.getStringExtra("erase_path");
                    imagePath = data.getStringExtra("image_path");
                    loadInitialImage();
                }
            } else if (requestCode == 211) {
                // A picked tattoo is loaded and added as a new sticker.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("tattoos_path")) {
                    String tattoos_path = data.getStringExtra("tattoos_path");
                    if (tattoos_path != null && tattoos_path.length() != 0) {
                        Logger.log(logTag, "tattoos_path::" + tattoos_path);
                        loadSticker(tattoos_path);
                    }
                }
            } else if (requestCode == 311) {
                // A picked sticker takes the same path as a tattoo.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("sticker_path")) {
                    String sticker_path = data.getStringExtra("sticker_path");
                    if (sticker_path != null && sticker_path.length() != 0) {
                        Logger.log(logTag, "sticker_path::" + sticker_path);
                        loadSticker(sticker_path);
                    }
                }
            } else if (requestCode == 312) {
                // A picked border becomes the frame's foreground.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("border_path")) {
                    String border_path = data.getStringExtra("border_path");
                    if (border_path != null && border_path.length() != 0) {
                        Logger.log(logTag, "border_path::" + border_path);
                        loadBorderImage(border_path);
                    }
                }
            } else if (requestCode == 313) {
                // A picked background is shown behind the main image.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("background_path")) {
                    String background_path = data.getStringExtra("background_path");
                    if (background_path != null && background_path.length() != 0) {
                        Logger.log(logTag, "background_path::" + background_path);
                        loadBackgroundImage(background_path);
                    }
                }
            }
        }
    }

    /**
     * Opens the system image picker for request code 333. The progress
     * indicator it shows is hidden in onActivityResult.
     */
    public void openImagePicker() {
        try {
            showProgress(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Keeps the picker out of the recent-apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            Logger.report(e);
        }
    }

    /**
     * Opens the crop screen (request 218) only when the picked file exists on disk; otherwise it
     * shows a message. The crop result then flows through the 218 branch of onActivityResult.
     */
    public void openCropForSelectedFile() {
        if (selectedFile != null && selectedFile.exists()) {
            String selectedPicturePath = selectedFile.getAbsolutePath();
            Logger.log(logTag, "file_path::" + selectedPicturePath);

            try {
                Intent intent = new Intent(getHostActivity(), CropActivity.class);
                intent.putExtra("image_uri", selectedPicturePath);
                startActivityWithAd(getHostActivity(), intent, 218);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            messageHelper.showMessage(getHostActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }


    }

    /**
     * Empties the lists and adapters and recycles the working bitmaps. super.onDestroy sits
     * outside the try, so it runs even if the cleanup throws.
     */
    @Override
    public void onDestroy() {
        try {
            filtersJson = null;
            filtersType = null;
            filterItems.clear();
            filtersAdapter.clear();
            filtersList.removeAllViewsInLayout();
            filtersList.setAdapter(null);

            brushPaths.clear();
            brushAdapter.clear();
            brushList.removeAllViewsInLayout();
            brushList.setAdapter(null);

            snowItems.clear();
            snowAdapter.clear();
            snowList.removeAllViewsInLayout();
            snowList.setAdapter(null);

            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (filterBitmap != null) {
                filterBitmap.recycle();
            }
            if (eraseBitmap != null) {
                eraseBitmap.recycle();
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Applies currentFilter on a background thread and shows the result in foregroundImage.
     * Because the constructor writes the shared currentFilter, the most recently constructed task
     * decides which filter a later overlay effect reapplies.
     */
    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {

        FilterTask(int filter) {
            currentFilter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                // Filter 0 shows the composite, or the base when there is no effect, without
                // copying it.
                if (currentFilter == 0) {
                    Logger.log(logTag, "filter:: original");
                    if (eraseBitmap != null) {
                        filterBitmap = eraseBitmap;
                    } else if (originalBitmap != null) {
                        filterBitmap = originalBitmap;
                    }
                } else {
                    Logger.log(logTag, "filter::not null");
                    // The effect composite is preferred to the plain base, so filters apply to the
                    // picture with its overlay.
                    if (eraseBitmap != null) {
                        filterBitmap = applyFilter(eraseBitmap, currentFilter);
                    } else if (originalBitmap != null) {
                        filterBitmap = applyFilter(originalBitmap, currentFilter);
                    }
                }
            } catch (Exception e) {
                Logger.report(e);
            }
            // When both source bitmaps are null, the previous result, possibly null, is returned
            // unchanged.
            return filterBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showProgress(false);
            // A null result leaves the shown image as it was.
            if (bitmap != null) {
                Logger.log(logTag, "filter::applay");
                edited = true;
                foregroundImage.setImageBitmap(bitmap);
            } else {
                Logger.log(logTag, "filter::not applay");
            }
        }
    }
}
