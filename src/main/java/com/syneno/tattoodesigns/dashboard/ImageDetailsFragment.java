/*
 * Shows saved images one at a time from a list of file paths, with next and previous navigation
 * and delete, share and set-as-wallpaper actions. reloadImages posts a task on the fragment's
 * handler that refills imagePaths from AppUtils.getSavedImagePaths and sets totalCount. The task
 * then either shows the image at currentPosition or, after a delete, picks a neighbouring one.
 * Navigation moves currentPosition, loadCurrentPath copies that entry into currentPath, and every
 * action button works on currentPath. Loading goes through the shared ImageLoader, whose callbacks
 * toggle the progress indicator and enable or disable the action buttons.
 */
package com.syneno.tattoodesigns.dashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.progressview.ProgressHelper;
import com.syneno.tattoodesigns.MyGalleryActivity;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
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
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment {

    private ImageViewAttacher imageAttacher;
    private ProgressHelper progressDialog;
    /**
     * Used only as the tag passed to Logger.debug.
     */
    private String logTag = "ImageViewsFragmant";
    private FrameLayout shareButton, wallpaperButton, downloadButton;
    private FrameLayout nextButton, previousButton;
    private ImageView photoView;
    ImageLoader imageLoader;
    private MessageHelper toaster = new MessageHelper();
    /**
     * Rebuilt from scratch on every reloadImages run; it is empty unless the host is a
     * MyGalleryActivity that holds storage permission.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private AlertDialog deleteDialog;
    /**
     * currentPosition is a zero-based index into imagePaths. totalCount is the list size recorded
     * by the last reload, not a live count.
     */
    private int currentPosition = 0, totalCount = 0;
    /**
     * Stays null until loadCurrentPath first succeeds; buttonClickListener ignores action clicks
     * while it is null.
     */
    private String currentPath;

    /**
     * The position arrives as a string, so a "start" value of "3" gives currentPosition 3. With no
     * arguments or no "start" key, the position stays 0.
     */
    private void readStartArgument() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("start")) {
            currentPosition = Integer.parseInt(arguments.getString("start"));
            Logger.debug(logTag, "startPos:" + currentPosition);
        }
    }

    /**
     * Takes the shared ImageLoader singleton; a failure is only logged and leaves the field null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the reloadImages(0) call at the end of bindViews already
        // uses the requested start position.
        readStartArgument();
        AnalyticsUtils.logScreen(getActivity(), "Image Details");
        initImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_details, container, false);
        try {
            // Any exception while binding is logged, and the inflated view is still returned to
            // the framework.
            bindViews(view);
        } catch (Exception e) {
            Logger.error(e);
        }
        return view;
    }

    /**
     * Looks up each control, attaches the two listeners, installs the zoom attacher on the photo
     * view, and then starts the first list load in mode 0.
     */
    private void bindViews(View view) {
        nextButton = (FrameLayout) view.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(navClickListener);

        previousButton = (FrameLayout) view.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(navClickListener);

        shareButton = (FrameLayout) view.findViewById(R.id.frmShare);
        shareButton.setOnClickListener(buttonClickListener);

        // The layout's download slot is reused as a delete button. Its top icon and label are
        // replaced here, and buttonClickListener sends downloadButton clicks to showDeleteDialog.
        TextView txtDownload = (TextView) view.findViewById(R.id.imgDownload);
        txtDownload.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.icon_myideas_delete_image, 0, 0);
        txtDownload.setText(R.string.btn_del);
        downloadButton = (FrameLayout) view.findViewById(R.id.frmDownload);
        downloadButton.setOnClickListener(buttonClickListener);

        wallpaperButton = (FrameLayout) view.findViewById(R.id.frmSetAsWallpaper);
        wallpaperButton.setOnClickListener(buttonClickListener);

        photoView = (ImageView) view.findViewById(R.id.imgFullPhoto);
        // The attacher wraps photoView; loadImage later resets and updates it for each new bitmap.
        imageAttacher = new ImageViewAttacher(photoView);
        imageAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reloadImages(0);
    }

    /**
     * After this runs deleteDialog is null, so at most one delete dialog is referenced at a time.
     */
    private void dismissDeleteDialog() {
        try {
            if (deleteDialog != null) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                deleteDialog.cancel();
                deleteDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The path is captured when the dialog is built, so confirming deletes that file. Confirming
     * then reloads the list in mode 1; cancelling only closes the dialog.
     */
    public void showDeleteDialog(final String path) {
        try {
            // A second delete click replaces any earlier dialog instead of stacking another one.
            dismissDeleteDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getActivity()));
            builder.setTitle(R.string.image_delete_title);
            builder.setMessage(R.string.image_delete_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_del, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The analytics event is logged before the file is deleted, so it is
                        // recorded even if the delete then throws.
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Views", "Delete");
                        File file = new File(path);
                        AppUtils.deleteImage(getActivity(), file);
                        // Mode 1 re-reads the list and then picks a neighbouring image through
                        // showImageAfterDelete.
                        reloadImages(1);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
            // The dialog's buttons exist only once it has been shown, so their colours are set
            // after show().
            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).
                    setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                    setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view goes away so it is not left showing over a destroyed
        // view.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        super.onDestroyView();
    }

    // Chooses which image to show once the current one has been deleted
    private void showImageAfterDelete() {
        // totalCount already holds the size after the delete, and the order of tests matters.
        // Deleting the only image leaves position 0 and total 0, which the first test catches and
        // handles by leaving the screen. Deleting the last of 5 (position 4) gives total 4, so the
        // view steps back to index 3. Deleting index 0 while others remain shows the former second
        // image, which now sits at index 0. Deleting index 2 of 5 steps back to index 1.
        if (currentPosition == totalCount) {
            if (totalCount == 0) {
                getActivity().onBackPressed();
            } else {
                showPreviousImage();
            }
        } else if (currentPosition == 0) {
            // Staying at index 0 does not go through showPreviousImage, so the same ad calls are
            // repeated here.
            loadCurrentPath();
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                if (galleryActivity != null) {
                    galleryActivity.showAd();
                    galleryActivity.refreshRotateAd();
                }
            }
        } else {
            showPreviousImage();
        }
    }

    /**
     * Moves only when not already on the last index: with 3 images it stops at index 2, and a
     * click there does nothing and triggers no ad. Each real move also asks a MyGalleryActivity
     * host to show an ad and refresh the rotating ad.
     */
    private void showNextImage() {
        if (currentPosition < totalCount - 1) {
            currentPosition++;
            loadCurrentPath();
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                if (galleryActivity != null) {
                    galleryActivity.showAd();
                    galleryActivity.refreshRotateAd();
                }
            }
        }
    }

    /**
     * The mirror of showNextImage: at index 0 nothing happens. showImageAfterDelete also calls
     * this, so a step back after a delete triggers the same ad calls.
     */
    private void showPreviousImage() {
        if (currentPosition > 0) {
            currentPosition--;
            loadCurrentPath();
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                if (galleryActivity != null) {
                    galleryActivity.showAd();
                    galleryActivity.refreshRotateAd();
                }
            }
        }
    }

    /**
     * Permission comes first. If the host is a MyGalleryActivity without storage permission,
     * permission is requested and this click is dropped, so the user has to click again after
     * granting. A host of any other type skips the check.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean cancelClick = false;
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                if (galleryActivity != null && !galleryActivity.hasStoragePermission()) {
                    cancelClick = true;
                    galleryActivity.requestStoragePermission(RequestCodes.STORAGE_PERMISSION);
                }
            }
            if (!cancelClick) {
                if (currentPath != null) {
                    if (v == downloadButton) {
                        // The delete dialog opens only when the current file still exists;
                        // otherwise the click does nothing.
                        if (AppUtils.fileExists(getActivity(), currentPath)) {
                            showDeleteDialog(currentPath);
                        }
                    } else if (v == wallpaperButton) {
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Views", "Set As Wallpaper");
                        setAsWallpaper();
                    } else if (v == shareButton) {
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Views", "Share");
                        shareCurrentImage();
                    }
                }
            }
        }
    };
    /**
     * Matches the clicked view by identity against the stored button references.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                showNextImage();
            } else if (v == previousButton) {
                showPreviousImage();
            }
        }
    };


    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
     * the fragment. reloadImages runs its work as a later message on that Looper, not inside the
     * caller's call.
     */
    Handler handler = new Handler();


    // mode 0 shows the current image, mode 1 follows a deletion
    public void reloadImages(final int mode) {
        // The indicator is shown now and hidden inside the posted task once the list is read.
        // loadImage then shows it again through onLoadingStarted.
        setProgressVisible(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a host without permission, or a host of another type, ends
                // with totalCount 0. Mode 0 then loads nothing, while mode 1 at position 0 leaves
                // the screen.
                imagePaths.clear();
                if (getActivity() instanceof MyGalleryActivity) {
                    MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                    if (galleryActivity != null && galleryActivity.hasStoragePermission()) {
                        imagePaths.addAll(AppUtils.getSavedImagePaths());
                    }
                }
                totalCount = imagePaths.size();
                Logger.debug(logTag, "total:" + totalCount);
                setProgressVisible(false);
                // Any mode other than 0 or 1 refreshes the list and count but shows nothing.
                if (mode == 1) {
                    showImageAfterDelete();
                } else if (mode == 0) {
                    loadCurrentPath();
                }
            }
        });
    }


    /**
     * Creates one ProgressHelper on first show and reuses it afterwards. Hiding before anything
     * has been shown does nothing.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new ProgressHelper(getActivity());
                }
                progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The bounds check skips out-of-range positions. For example, with 3 paths and position 3
     * nothing loads, and currentPath keeps its previous value.
     */
    private void loadCurrentPath() {
        try {
            Logger.debug(logTag,"filelist.size():"+imagePaths.size());
            if (imagePaths.size() > currentPosition) {
                currentPath = imagePaths.get(currentPosition);
                loadImage();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void loadImage() {
        // Clears the view first so the previous picture does not stay on screen while the new file
        // loads.
        photoView.setImageResource(android.R.color.transparent);
        photoView.setImageBitmap(null);
        Logger.debug(logTag,"required_height:file:///" + currentPath);
        // The loader takes a URI, so the absolute path is given the file scheme prefix.
        imageLoader.displayImage("file:///" + currentPath,
                photoView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        try {
                            setProgressVisible(false);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // reset and update re-fit the zoom attacher to the new bitmap. The action
                        // buttons, which were disabled when loading started, are enabled again
                        // here.
                        try {
                            setProgressVisible(false);
                            imageAttacher.reset();
                            imageAttacher.update();
                            enableButtons();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        try {
                            // Only a completed load enables the buttons, so after a failure or a
                            // cancel they stay disabled until a later image loads.
                            setProgressVisible(false);
                            toaster.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Not wrapped in a try, unlike the other callbacks, so an exception here
                        // is not caught by this listener.
                        setProgressVisible(true);
                        disableButtons();
                    }

                });
    }

    private void enableButtons() {
        downloadButton.setEnabled(true);
        wallpaperButton.setEnabled(true);
        shareButton.setEnabled(true);
    }

    private void disableButtons() {
        downloadButton.setEnabled(false);
        wallpaperButton.setEnabled(false);
        shareButton.setEnabled(false);
    }
    /**
     * The checks run in order: no network shows the connection alert before the file is even
     * checked. Only a path that exists and is non-empty reaches shareFile.
     */
    public void shareCurrentImage() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            toaster.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
        } else if (!AppUtils.fileExists(getActivity(), currentPath)) {
            toaster.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        } else if (currentPath != null && currentPath.length() > 0) {
            shareFile(getActivity(), currentPath);
        }
    }

    /**
     * Same file check as sharing, but no network check, because the chooser works on a local file.
     */
    private void setAsWallpaper() {
        if (!AppUtils.fileExists(getActivity(), currentPath)) {
            toaster.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        } else if (currentPath != null && currentPath.length() > 0) {
            setWallpaperFromFile(currentPath);
        }
    }

    /**
     * Does nothing unless the path is a regular file. Otherwise the file is handed to the media
     * scanner, and the content URI it reports is used for an ACTION_ATTACH_DATA chooser, with the
     * intent built and started on the UI thread through runOnUiThread.
     */
    public void setWallpaperFromFile(final String path) {
        try {

            File saveFile = new File(path);
            if (saveFile.isFile()) {

                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{
                                saveFile.toString()
                        },

                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, final Uri uri) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Hides any indicator still showing before the
                                            // external app opens.
                                            setProgressVisible(false);
                                            Logger.debug(logTag,"picUri : " + uri);
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setDataAndType(uri, "image/*");
                                                intent.putExtra("mimeType", "image/*");
                                                if (getActivity() instanceof MyGalleryActivity) {
                                                    MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                                                    if (galleryActivity != null) {
                                                        // A MyGalleryActivity host starts the chooser
                                                        // through startActivityWithAd; other hosts start it
                                                        // directly. Both use the EXTERNAL_APP request code.
                                                        galleryActivity.startActivityWithAd(galleryActivity, Intent.createChooser(
                                                                intent, "Set as:"), RequestCodes.EXTERNAL_APP);
                                                    } else {
                                                        getActivity().startActivityForResult(Intent.createChooser(
                                                                intent, "Set as:"), RequestCodes.EXTERNAL_APP);
                                                    }
                                                } else {
                                                    getActivity().startActivityForResult(Intent.createChooser(
                                                            intent, "Set as:"), RequestCodes.EXTERNAL_APP);
                                                }
                                            } catch (Exception ex) {
                                                Logger.error(ex);
                                                try {
                                                    // If starting the attach chooser throws, the same
                                                    // URI is opened with ACTION_VIEW instead, routed the
                                                    // same way.
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(uri, "image/*");
                                                    if (getActivity() instanceof MyGalleryActivity) {
                                                        MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                                                        if (galleryActivity != null) {
                                                            galleryActivity.startActivityWithAd(galleryActivity, intent,
                                                                    RequestCodes.EXTERNAL_APP);
                                                        } else {
                                                            getActivity().startActivityForResult(intent, RequestCodes.EXTERNAL_APP);
                                                        }
                                                    } else {
                                                        getActivity().startActivityForResult(intent, RequestCodes.EXTERNAL_APP);
                                                    }
                                                } catch (Exception e) {
                                                    Logger.error(e);
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Reached only if runOnUiThread itself throws, for example
                                    // when getActivity() is null because the fragment was detached
                                    // before the scan finished. A detached fragment shows no
                                    // message.
                                    Logger.error(e);
                                    setProgressVisible(false);
                                    if (isAdded()) {
                                        toaster.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                                    }
                                }
                            }
                        });

            }
        } catch (Exception ex) {
            // Catches failures from building the File or starting the scan. The indicator is
            // hidden and a load-failure message is shown.
            Logger.error(ex);
            setProgressVisible(false);
            toaster.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * Sends the image as a file URI built from the raw path. The extra text comes from
     * AdTestDevices.buildShareText, and the subject is the app name. Read permission is granted on
     * the URI.
     */
    public void shareFile(Activity context, String path) {
        try {

            Intent shareInt = new Intent(Intent.ACTION_SEND);
            shareInt.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            shareInt.putExtra(Intent.EXTRA_TEXT, AdTestDevices.buildShareText(context, getString(R.string.default_share_text)));
            shareInt.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareInt.setType("image/*");
            shareInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Routed like the wallpaper chooser: startActivityWithAd for a MyGalleryActivity host,
            // otherwise startActivityForResult with EXTERNAL_APP. Any failure is only logged.
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) getActivity();
                if (galleryActivity != null) {
                    galleryActivity.startActivityWithAd(galleryActivity, Intent.createChooser(shareInt, "Share image by..."),
                            RequestCodes.EXTERNAL_APP);
                } else {
                    getActivity().startActivityForResult(Intent.createChooser(shareInt, "Share image by..."),
                            RequestCodes.EXTERNAL_APP);
                }
            } else {
                getActivity().startActivityForResult(Intent.createChooser(shareInt, "Share image by..."),
                        RequestCodes.EXTERNAL_APP);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
