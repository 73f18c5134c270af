/*
 * Shows saved images from AppUtils.getSavedImagePaths in pages of four thumbnail slots. Next and
 * previous buttons move between pages, and tapping a filled slot opens that image in
 * MyGalleryActivity. onCreateView binds the views and calls loadImages, which refills imagePaths
 * in a Handler message and then calls changePage. changePage moves pageIndex by a direction code,
 * clears the four slots and loads the thumbnails for the new page. The page math in changePage,
 * loadThumbnails and both click listeners shares imagePaths, pageIndex and totalImages, and each
 * slot's tag holds its path while it shows a photo.
 */
package com.syneno.tattoodesigns.dashboard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.progressview.ProgressHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.syneno.tattoodesigns.MyGalleryActivity;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Navigation does nothing until a load has run, because both buttons act only when totalImages,
 * set in changePage, is nonzero.
 */
public class DownloadFragment extends Fragment {

    private String TAG = "DownLoadFragmant";
    ImageLoader imageLoader;
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;
    private FrameLayout previousButton;
    private FrameLayout nextButton;
    private ProgressBar firstProgress;
    private ProgressBar secondProgress;
    private ProgressBar thirdProgress;
    private ProgressBar fourthProgress;
    private TextView noMediaText;
    /**
     * Used only when a page load finds no images, to show a short message.
     */
    private MessageHelper toastHelper = new MessageHelper();
    /**
     * Created lazily by showProgress on first use and reused after that.
     */
    private ProgressHelper progressDialog;

    /**
     * Created on the thread that constructs the fragment, so the work posted by loadImages runs on
     * that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Cleared and refilled on each loadImages call; a slot's path is the entry at pageIndex *
     * pageSize plus the slot offset.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.logScreen(getActivity(), "Downloads");
        // If getting the loader fails it stays null, and later calls through it fail inside try
        // blocks that log the exception.
        initImageLoader();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // A failure while binding is logged, and the partly bound view is still returned.
        try {
            bindViews(view);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return view;
    }


    /*
    *  Binds the views and loads the image list
    *  */
    private void bindViews(View view) {
        noMediaText = (TextView) view.findViewById(R.id.imgNoMedia);
        // The empty-state text starts hidden; updateEmptyView shows it once a load finds no paths.
        noMediaText.setText(R.string.no_download);
        noMediaText.setVisibility(View.GONE);

        nextButton = (FrameLayout) view.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(navigationClickListener);
        previousButton = (FrameLayout) view.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(navigationClickListener);

        firstImage = (ImageView) view.findViewById(R.id.image01);
        // All four slots share one listener, which tells them apart by comparing the clicked view
        // with each field.
        firstImage.setOnClickListener(imageClickListener);
        secondImage = (ImageView) view.findViewById(R.id.image02);
        secondImage.setOnClickListener(imageClickListener);
        thirdImage = (ImageView) view.findViewById(R.id.image03);
        thirdImage.setOnClickListener(imageClickListener);
        fourthImage = (ImageView) view.findViewById(R.id.image04);
        fourthImage.setOnClickListener(imageClickListener);

        firstProgress = (ProgressBar) view.findViewById(R.id.progressBar01);
        // Each spinner stays hidden until the image loader reports that its slot has started
        // loading.
        firstProgress.setVisibility(View.GONE);
        secondProgress = (ProgressBar) view.findViewById(R.id.progressBar02);
        secondProgress.setVisibility(View.GONE);
        thirdProgress = (ProgressBar) view.findViewById(R.id.progressBar03);
        thirdProgress.setVisibility(View.GONE);
        fourthProgress = (ProgressBar) view.findViewById(R.id.progressBar04);
        fourthProgress.setVisibility(View.GONE);

        // -2 matches no page direction, so the current page is kept
        loadImages(-2);

    }

    public void loadImages(final int loadDir) {


        // The dialog shown here is dismissed at the end of the posted work.
        showProgress(true);


        // The refill runs as a later message on the handler's thread instead of inline, then hands
        // the same direction code to changePage.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means that when the host is not the gallery activity or lacks
                // storage permission, the list stays empty, so the empty text and the no-images
                // message appear.
                imagePaths.clear();
                if (getActivity() instanceof MyGalleryActivity) {
                    MyGalleryActivity galleryActivity = (MyGalleryActivity) DownloadFragment.this.getActivity();
                    if (galleryActivity != null) {
                        if (galleryActivity.hasStoragePermission()) {
                            imagePaths.addAll(AppUtils.getSavedImagePaths());
                        }

                    }
                }

                showProgress(false);
                // Both updateEmptyView and changePage read the refilled list, so they must run
                // after it is built.
                updateEmptyView();
                changePage(loadDir);
            }
        });
    }


    private void updateEmptyView() {
        if (imagePaths != null && imagePaths.isEmpty()) {
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noMediaText.getVisibility() == View.VISIBLE) {
                noMediaText.setVisibility(View.GONE);
            }
        }
    }


    private void openImage(final int index) {
        try {
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity galleryActivity = (MyGalleryActivity) this.getActivity();
                if (galleryActivity != null) {
                    // The index is an absolute position in imagePaths, computed by
                    // imageClickListener from the page and the slot.
                    galleryActivity.showImageViews(index);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void changePage(final int loadDir) {
        try {
            // totalImages is refreshed from the list on every page change, and the navigation
            // listener uses it for its bounds.
            totalImages = imagePaths.size();
            Logger.log(TAG, "total images :" + totalImages);


            // Clearing all four slots first leaves unused slots blank on a short last page; for
            // example, the page holding only index 12 of 13 paths shows three empty slots.
            resetThumbnails();
            // pageIndex is not clamped here; the navigation listener checks the bounds before it
            // passes next or previous.
            if (loadDir == VALUE_ON_NEXT_PAGE) {
                pageIndex++;
            } else if (loadDir == VALUE_ON_PREV_PAGE) {
                pageIndex--;
            } else if (loadDir == VALUE_ON_FIRST_PAGE) {
                pageIndex = 0;
            } else if (loadDir == VALUE_ON_RELOAD) {
                // After a reload, the current page may start past the end of a shorter list. For
                // example, page 2 with 4 per page starts at index 8, so 8 or fewer paths step
                // back one page. The simulated click runs changePage(-1), which loads thumbnails,
                // and then the thumbnails are loaded again below.
                if (imagePaths.size() > 0) {
                    int count = pageIndex * pageSize;
                    if (imagePaths.size() > count) {
                        Logger.log(TAG, "No Need previous click");
                    } else {
                        Logger.log(TAG, "Need previous click");
                        previousButton.performClick();
                    }
                } else {
                    Logger.log(TAG, "No Imges");
                }
            }
            // Errors thrown while loading thumbnails, such as a null loader, end in the catch
            // below.
            loadThumbnails();


        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showProgress(final boolean isShow) {
        try {
            if (isShow) {
                try {
                    // The helper is built on the first show and kept, so repeated loads reuse one
                    // dialog.
                    if (progressDialog == null) {
                        progressDialog = new ProgressHelper(getActivity());
                    }
                    progressDialog.show();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    // Hiding before any show does nothing, because there is no dialog to dismiss
                    // yet.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A page starts at pageIndex * pageSize, and slots take that index plus 0 to 3. For example,
     * pageIndex 2 puts paths 8 to 11 in the four slots. Each slot is filled only if its index
     * exists.
     */
    private void loadThumbnails() {
        if (totalImages > 0) {
            int startPhotoIndex = (pageIndex * pageSize);
            if (imagePaths.size() > startPhotoIndex) {
                // The tag marks the slot as holding a photo, and imageClickListener checks it
                // before opening anything.
                firstImage.setTag(imagePaths.get(startPhotoIndex));
                imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex), firstImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setFirstProgressVisible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setFirstProgressVisible(false);
                        // On failure the same path is tried once more without a listener, so a
                        // second failure does not start another retry.
                        imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex), firstImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setFirstProgressVisible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setFirstProgressVisible(false);
                    }
                });
            }

            // The second, third and fourth slots repeat the first slot's steps, each one index
            // further along, and are filled only while the list reaches that far.
            if (imagePaths.size() > (startPhotoIndex + 1)) {
                secondImage.setTag(imagePaths.get(startPhotoIndex + 1));
                imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 1), secondImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setSecondProgressVisible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setSecondProgressVisible(false);
                        imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 1), secondImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setSecondProgressVisible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setSecondProgressVisible(false);
                    }
                });
            }


            if (imagePaths.size() > (startPhotoIndex + 2)) {
                thirdImage.setTag(imagePaths.get(startPhotoIndex + 2));
                imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 2), thirdImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setThirdProgressVisible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setThirdProgressVisible(false);
                        imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 2), thirdImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setThirdProgressVisible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setThirdProgressVisible(false);
                    }
                });
            }


            if (imagePaths.size() > (startPhotoIndex + 3)) {
                fourthImage.setTag(imagePaths.get(startPhotoIndex + 3));
                imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 3), fourthImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setFourthProgressVisible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setFourthProgressVisible(false);
                        imageLoader.displayImage("file:///" + imagePaths.get(startPhotoIndex + 3), fourthImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setFourthProgressVisible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setFourthProgressVisible(false);
                    }
                });
            }

        } else {
            // A page change on an empty list lands here, so this message shows again on each load
            // that finds nothing.
            toastHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
        }
    }


    private void resetThumbnails() {
        try {
            firstImage.invalidate();
            firstImage.setImageResource(R.drawable.transperent_full);
            firstImage.setTag(null);
            // Cancelling the pending display keeps a load started for the previous page from
            // landing in this slot after the page changes, and the null tag above makes taps on
            // the blank slot do nothing.
            imageLoader.cancelDisplayTask(firstImage);

            secondImage.invalidate();
            secondImage.setImageResource(R.drawable.transperent_full);
            secondImage.setTag(null);
            imageLoader.cancelDisplayTask(secondImage);

            thirdImage.invalidate();
            thirdImage.setImageResource(R.drawable.transperent_full);
            thirdImage.setTag(null);
            imageLoader.cancelDisplayTask(thirdImage);


            fourthImage.invalidate();
            fourthImage.setImageResource(R.drawable.transperent_full);
            fourthImage.setTag(null);
            imageLoader.cancelDisplayTask(fourthImage);
            // Spinners are hidden as well, since a cancelled load may have left one showing.
            setFirstProgressVisible(false);
            setSecondProgressVisible(false);
            setThirdProgressVisible(false);
            setFourthProgressVisible(false);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only slots filled by loadThumbnails carry a tag, so taps on blank slots are just
            // logged.
            if (view.getTag() != null) {
                int index = 0;
                if (view == firstImage) {
                    // The slot offset is added to the page start; for example, pageIndex 1 and the
                    // third slot give 4 + 2 = 6.
                    index = (pageIndex * pageSize);
                } else if (view == secondImage) {
                    index = (pageIndex * pageSize) + 1;
                } else if (view == thirdImage) {
                    index = (pageIndex * pageSize) + 2;
                } else if (view == fourthImage) {
                    index = (pageIndex * pageSize) + 3;
                }
                openImage(index);
            } else {
                Logger.log(TAG, "No photo");
            }
        }
    };


    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When no load has run or the list is empty, both buttons do nothing.
            if (totalImages != 0) {
                if (view == nextButton) {
                    Logger.log(TAG, "page number:" + (totalImages / pageSize));
                    // The last page index is totalImages / pageSize. For example, 13 images with 4
                    // per page gives 3.
                    if (!(pageIndex == (totalImages / pageSize))) {
                        final int count = ((pageIndex + 1) * pageSize);

                        // When the list ends exactly at this page's end, the next page would be
                        // empty. For example, 8 images on page 1 gives a count of 8, so the page
                        // is not advanced.
                        if (!(imagePaths.size() == count)) {
                            if (getActivity() instanceof MyGalleryActivity) {
                                MyGalleryActivity galleryActivity = (MyGalleryActivity) DownloadFragment.this.getActivity();
                                if (galleryActivity != null) {
                                    // On next, the activity's ad calls run before the page
                                    // changes; on previous they run after it.
                                    galleryActivity.showAd();
                                    galleryActivity.refreshRotateAd();

                                }
                            }
                            changePage(VALUE_ON_NEXT_PAGE);
                        }
                    }
                } else if (view == previousButton) {
                    // Previous stops at page 0, so this button does not take pageIndex below zero.
                    if (!(pageIndex == 0)) {

                        changePage(VALUE_ON_PREV_PAGE);
                        if (getActivity() instanceof MyGalleryActivity) {
                            MyGalleryActivity galleryActivity = (MyGalleryActivity) DownloadFragment.this.getActivity();
                            if (galleryActivity != null) {
                                galleryActivity.showAd();
                                galleryActivity.refreshRotateAd();
                            }
                        }
                    }
                }
            } else {
                Logger.log(TAG, "total page is " + totalImages);
            }
        }
    };


    /**
     * Each of these four setters drives the spinner over one slot; the loader listeners call them
     * on start and on each end state, and resetThumbnails hides them all.
     */
    public void setFirstProgressVisible(final boolean isVisible) {
        if (isVisible) {
            firstProgress.setVisibility(View.VISIBLE);
        } else {
            firstProgress.setVisibility(View.GONE);
        }
    }

    public void setSecondProgressVisible(final boolean isVisible) {
        if (isVisible) {
            secondProgress.setVisibility(View.VISIBLE);
        } else {
            secondProgress.setVisibility(View.GONE);
        }
    }

    public void setThirdProgressVisible(final boolean isVisible) {
        if (isVisible) {
            thirdProgress.setVisibility(View.VISIBLE);
        } else {
            thirdProgress.setVisibility(View.GONE);
        }
    }

    public void setFourthProgressVisible(final boolean isVisible) {
        if (isVisible) {
            fourthProgress.setVisibility(View.VISIBLE);
        } else {
            fourthProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Four per page, one for each slot that loadThumbnails fills.
     */
    private int pageSize = 4;
    /**
     * Zero-based page number; the page's first path is at pageIndex * pageSize.
     */
    private int pageIndex = 0;
    /**
     * A copy of imagePaths.size() taken at the start of each changePage call.
     */
    private int totalImages = 0;
    /**
     * Direction codes compared in changePage: next and previous move pageIndex by one, first page
     * resets it to 0, and reload may step back one page when the list has shrunk.
     */
    private final static int VALUE_ON_NEXT_PAGE = 1;
    private final static int VALUE_ON_PREV_PAGE = -1;
    private final static int VALUE_ON_FIRST_PAGE = 0;
    private final static int VALUE_ON_RELOAD = 2;


}
