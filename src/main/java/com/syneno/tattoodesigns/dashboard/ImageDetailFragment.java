/*
 * Shows one image from a paged server list full screen with zoom. The user can step to the next or
 * previous image and can download or delete, set as wallpaper, or share it. The position comes
 * from the fragment arguments, and the list and total count live in MyApplication, so
 * restoreImageList in onCreate fills the local list before bindViews shows or fetches an image.
 * When the index passes the loaded list, fetchImagePage asks for a page starting at that index,
 * and ImageListListener appends it, stores it back and calls loadCurrentImage again. Actions on an
 * unsaved image first download it with ImageLoader, save it in SaveWallpaperTask, and then
 * onImageSaved acts on the queue's share_type.
 */
package com.syneno.tattoodesigns.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.ProgressHelper;
import com.google.gson.Gson;
import com.syneno.tattoodesigns.DashboardActivity;
import com.syneno.tattoodesigns.MyApplication;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import cz.msebera.android.httpclient.Header;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.syneno.tattoodesigns.api.UrlBuilder;
import com.syneno.tattoodesigns.zoom.ImageViewAttacher;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailFragment extends Fragment {
	/**
	 * The page request in flight, if any. fetchImagePage cancels it before sending a new one, so
	 * an older request is dropped rather than left running beside the newer one.
	 */
	private AsyncHttpClient imageRequest;
	private MessageHelper messageHelper;
	/**
	 * Adds zoom to imageView. It is updated and reset after each completed bitmap load.
	 */
	private ImageViewAttacher photoZoomer;
	private ImageView imageView;
	/**
	 * Indicator for loading the shown image or a list page. setLoading creates it on first use;
	 * downloads and saves use progressDialog instead.
	 */
	private ProgressHelper progressView;
	/**
	 * Obtained once in onCreate and used both to display images and to download them for saving.
	 */
	ImageLoader imageLoader;
	private String tag = getClass().getSimpleName();
	/**
	 * Blocking dialog shown during downloads and saves. It is created on the first call and reused
	 * afterwards.
	 */
	private ProgressDialog progressDialog;
	private TextView downloadLabel;
	private FrameLayout downloadLayout, wallpaperLayout, shareLayout;
	private FrameLayout previousLayout, nextLayout;
	private TextView noMediaText;
	/**
	 * Images loaded so far, in server order. It is filled from MyApplication and grows page by
	 * page in ImageListListener.
	 */
	private ArrayList<ImageData> imageList;
	private ImageData currentImage;
	/**
	 * currentIndex is the position of the shown image and totalCount is the server's count. A
	 * totalCount of 0 means not yet known: loadCurrentImage still fetches, but showNextImage never
	 * advances.
	 */
	private int currentIndex = 0, totalCount = 0;
	/**
	 * Height passed to UrlBuilder.getImageUrl. The 720 default holds only until onCreate reads
	 * AdTestDevices.getRequiredHeight.
	 */
	private int requiredHeight = 720;

	/**
	 * The helper and an empty list exist before onCreate, because restoreImageList clears and
	 * refills imageList there.
	 */
	public ImageDetailFragment() {
		messageHelper = new MessageHelper();
		imageList = new ArrayList<ImageData>();
	}

	/**
	 * "start" and "total" arrive as strings and go through Integer.parseInt, which throws
	 * NumberFormatException for non-numeric text; nothing here catches it, so it reaches onCreate.
	 * "Category" holds an ImageData as JSON, and when it is present bindViews shows that image
	 * directly without looking it up in the list.
	 */
	private void readArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("start")) {
				currentIndex = Integer.parseInt(arguments.getString("start"));
			}
			if (arguments.containsKey("total")) {
				totalCount = Integer.parseInt(arguments.getString("total"));
			}
			if (arguments.containsKey("Category")) {
				String objAsString = arguments.getString("Category");
				Logger.debug(tag, "Category Image Deatails::" + objAsString);
				currentImage = new Gson().fromJson(objAsString, ImageData.class);
			}
		}
	}

	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
		AnalyticsUtils.logScreen(getActivity(), "Image Details");
		initImageLoader();
		restoreImageList(getActivity());
		requiredHeight = AdTestDevices.getRequiredHeight(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_image_details, container, false);
		try {
			bindViews(rootView);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return rootView;
	}

	/**
	 * The click listeners tell which view was tapped by comparing it with these fields, so the
	 * fields must be set before any click arrives. An image passed in the arguments is shown
	 * directly. Otherwise the image at currentIndex comes from the list, or is fetched if the list
	 * is shorter.
	 */
	private void bindViews(View rootView) {
		noMediaText = (TextView) rootView.findViewById(R.id.imgNoMedia);
		noMediaText.setText(R.string.no_service_available);
		noMediaText.setVisibility(View.GONE);

		nextLayout = (FrameLayout) rootView.findViewById(R.id.frm_next);
		nextLayout.setOnClickListener(navClickListener);
		previousLayout = (FrameLayout) rootView.findViewById(R.id.frm_previous);
		previousLayout.setOnClickListener(navClickListener);

		shareLayout = (FrameLayout) rootView.findViewById(R.id.frmShare);
		shareLayout.setOnClickListener(actionClickListener);
		downloadLabel = (TextView) rootView.findViewById(R.id.imgDownload);
		downloadLayout = (FrameLayout) rootView.findViewById(R.id.frmDownload);
		downloadLayout.setOnClickListener(actionClickListener);
		wallpaperLayout = (FrameLayout) rootView.findViewById(R.id.frmSetAsWallpaper);
		wallpaperLayout.setOnClickListener(actionClickListener);
		imageView = (ImageView) rootView.findViewById(R.id.imgFullPhoto);
		photoZoomer = new ImageViewAttacher(imageView);
		photoZoomer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if (currentImage != null) {
			displayImage();
		} else {
			loadCurrentImage();
		}
	}

	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == nextLayout) {
				showNextImage();
			} else if (v == previousLayout) {
				showPreviousImage();
			}
		}
	};

	/**
	 * Moves forward only while a later image exists. With totalCount 10 and currentIndex 9 the
	 * test 9 < 9 fails and nothing happens. Each move also asks DashboardActivity to show an ad.
	 */
	private void showNextImage() {
		if (currentIndex < (totalCount - 1)) {
			currentIndex++;
			loadCurrentImage();
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = ((DashboardActivity) getActivity());
				if (activity != null) {
					activity.showAd();
				}
			}
		}
	}

	/**
	 * Moves back no further than index 0. The index changes before loadCurrentImage, so any fetch
	 * uses the new position as its offset.
	 */
	private void showPreviousImage() {
		if (currentIndex > 0) {
			currentIndex--;
			loadCurrentImage();
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = ((DashboardActivity) getActivity());
				if (activity != null) {
					activity.showAd();
				}
			}
		}
	}

	/**
	 * Shows imageList[currentIndex] when that entry is loaded. Otherwise it calls
	 * fetchImagePage(1), and ImageListListener calls back here once the page is appended. Example:
	 * with 6 images loaded, moving to index 6 fetches from offset 6.
	 */
	private void loadCurrentImage() {
		try {
			// Nothing loads past the last image (index totalCount - 1). With totalCount 0 nothing is
			// known yet, so index 0 still goes ahead and triggers the first fetch.
			if (totalCount == 0 || currentIndex < totalCount) {
				if (imageList.size() > currentIndex) {
					currentImage = imageList.get(currentIndex);
					displayImage();
					if (getActivity() instanceof DashboardActivity) {
						DashboardActivity activity = ((DashboardActivity) getActivity());
						if (activity != null) {
							activity.refreshRotateAd();
						}
					}
				} else {
					fetchImagePage(1);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * direction records how currentIndex moved before the request (1 forward, -1 back, 0 initial),
	 * so both the offline branch and ImageListListener can undo the move. The request asks for 6
	 * images starting at offset currentIndex.
	 */
	private void fetchImagePage(int direction) {
		boolean isConnected = AppUtils.isNetworkAvailable(getActivity());
		if (isConnected) {
			try {
				RequestParams params = UrlBuilder.buildListParams(getActivity(), String.valueOf(currentIndex), String.valueOf(6));
				if (imageRequest != null) {
					imageRequest.cancelRequests(getActivity(), true);
				}
				imageRequest = new AsyncHttpClient();
				AppUtils.setupRequest(getActivity(), imageRequest, true);
				imageRequest.get(getActivity(), UrlBuilder.getListUrl(getActivity()), params, new ImageListListener(direction));
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			// Offline: undo the index move so the index matches the image still on screen, then
			// alert the user. Example: a move from 5 to 6 with direction 1 sets the index back to
			// 5.
			if (direction == 1) {
				currentIndex--;
			} else if (direction == (-1)) {
				currentIndex++;
			}
			String titleText = getString(R.string.connection_title);
			String messageText = getString(R.string.connection_not_available);
			messageHelper.showAlert(getActivity(), titleText, messageText, false);
		}
	}

	/**
	 * Stores the list and total in the MyApplication instance, which outlives this fragment, so a
	 * later fragment can restore them in onCreate. Failures are only logged, including the cast
	 * failing when the application is not MyApplication.
	 */
	public void saveImageList(Context context, ArrayList<ImageData> list, int total_count) {
		try {
			MyApplication app = (MyApplication) context.getApplicationContext();
			app.setImageDataList(list);
			app.setTotalImageCount(total_count);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Replaces the local list with the application's list. If getImageDataList returns null,
	 * addAll throws after the clear; the exception is logged, imageList is left empty and
	 * totalCount keeps its old value.
	 */
	public void restoreImageList(Context context) {
		try {
			MyApplication app = (MyApplication) context.getApplicationContext();
			imageList.clear();
			imageList.addAll(app.getImageDataList());
			totalCount = app.getTotalImageCount();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Clears the old bitmap first so the previous image is not shown while the new one loads. The
	 * listener disables the action buttons when loading starts and re-enables them only in
	 * onLoadingComplete, so after a failed load they stay disabled. Every outcome hides the
	 * progress indicator.
	 */
	private void displayImage() {
		imageView.setImageBitmap(null);
		Logger.debug(tag, "required_height:" + requiredHeight);
		imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), currentImage, requiredHeight), imageView, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				try {
					setLoading(false);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {
					setLoading(false);
					photoZoomer.update();
					photoZoomer.reset();
					enableActionButtons();
					updateDownloadButton();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				setLoading(false);
				messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				setLoading(true);
				disableActionButtons();
			}
		});
	}

	/**
	 * Sets the label to Download first. It switches to Delete only when storage permission is
	 * granted and AppUtils reports the current image as saved, so without permission a saved image
	 * still shows Download.
	 */
	private void updateDownloadButton() {
		downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_download_image, 0, 0);
		downloadLabel.setText(R.string.btn_download);
		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
			if (dashboardActivity != null) {
				if (dashboardActivity.hasStoragePermission()) {
					boolean isImageExists = AppUtils.isImageSaved(getActivity(), currentImage);
					if (!isImageExists) {
						downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_download_image, 0, 0);
						downloadLabel.setText(R.string.btn_download);
					} else {
						downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_delete_image, 0, 0);
						downloadLabel.setText(R.string.btn_del);
					}
				}
			}
		}
	}

	View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set when storage permission is missing and has just been requested; the action is skipped then.
			boolean isPermissionRequested = false;
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = ((DashboardActivity) getActivity());
				if (activity != null && !activity.hasStoragePermission()) {
					isPermissionRequested = true;
					activity.requestStoragePermission(RequestCodes.STORAGE_PERMISSION);
				}
			}
			if (!isPermissionRequested && currentImage != null) {
				// The download button toggles. An unsaved image is downloaded; a saved one is
				// deleted at its saved path and the label is refreshed at once.
				if (v == downloadLayout) {
					boolean isImageExists = AppUtils.isImageSaved(getActivity(), currentImage);
					if (!isImageExists) {
						AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details", "Download");
						downloadImage();
					} else {
						AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details", "Delete");
						String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
						if (sdcardPath != null && sdcardPath.length() > 0) {
							File sdcardFile = new File(sdcardPath);
							AppUtils.deleteImageFile(getActivity(), sdcardFile);
						}
						updateDownloadButton();
					}
				} else if (v == wallpaperLayout) {
					AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details", "Set As Wallpaper");
					setAsWallpaper();
				} else if (v == shareLayout) {
					AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details", "Share");
					shareImage();
				}
			}
		}
	};

	private void enableActionButtons() {
		downloadLayout.setEnabled(true);
		wallpaperLayout.setEnabled(true);
		shareLayout.setEnabled(true);
	}

	private void disableActionButtons() {
		downloadLayout.setEnabled(false);
		wallpaperLayout.setEnabled(false);
		shareLayout.setEnabled(false);
	}

	private void setLoading(boolean state) {
		try {
			if (state) {
				if (progressView == null) {
					progressView = new ProgressHelper(getActivity());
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

	private class ImageListListener extends AsyncHttpResponseHandler {
		int direction = 0;

		ImageListListener(int direction) {
			this.direction = direction;
		}

		@Override
		public void onStart() {
			super.onStart();
			try {
				disableActionButtons();
				setLoading(true);
				imageView.setImageResource(android.R.color.transparent);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		/**
		 * Decodes the body as UTF-8 JSON into Category. statuscode 0 means no images: the no-media
		 * text is shown and the index move is undone. statuscode 1 with a non-empty list appends
		 * the page and continues. Any other result, or an empty body, undoes the move and shows a
		 * no-images message.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String str = new String(responseBody, "UTF-8");
				if (str.length() > 0) {
					Logger.debug(tag, "response:" + str);
					Category category = new Gson().fromJson(str, Category.class);
					if (category != null && category.statuscode == 0) {
						if (noMediaText.getVisibility() == View.GONE) {
							noMediaText.setVisibility(View.VISIBLE);
						}
						// Undo the index change made for this request.
						if (direction == 1) {
							currentIndex--;
						} else if (direction == (-1)) {
							currentIndex++;
						} else if (direction == 0) {
							currentIndex = 0;
						}
					} else if (category != null && category.statuscode == 1 && category.imageData != null && !category.imageData.isEmpty()) {
						if (noMediaText.getVisibility() == View.VISIBLE) {
							noMediaText.setVisibility(View.GONE);
						}
						// Appending, then saving and restoring, makes imageList match the
						// application's list before loadCurrentImage runs. Example: with 6 images
						// and currentIndex 6, a page of 6 brings the list to 12 and index 6 is
						// then shown.
						totalCount = Integer.valueOf(category.total_count);
						for (int i = 0; i < category.imageData.size(); i++) {
							imageList.add(category.imageData.get(i));
						}
						saveImageList(getActivity(), imageList, totalCount);
						restoreImageList(getActivity());
						loadCurrentImage();
					} else {
						if (direction == 1) {
							currentIndex--;
						} else if (direction == (-1)) {
							currentIndex++;
						} else if (direction == 0) {
							currentIndex = 0;
						}
						if (noMediaText.getVisibility() == View.VISIBLE) {
							noMediaText.setVisibility(View.GONE);
						}
						messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
					}
				} else {
					if (direction == 1) {
						currentIndex--;
					} else if (direction == (-1)) {
						currentIndex++;
					} else if (direction == 0) {
						currentIndex = 0;
					}
					messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			try {
				setLoading(false);
				enableActionButtons();
				if (getActivity() instanceof DashboardActivity) {
					DashboardActivity activity = ((DashboardActivity) getActivity());
					if (activity != null) {
						activity.refreshRotateAd();
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			try {
				if (direction == 1) {
					currentIndex--;
				} else if (direction == (-1)) {
					currentIndex++;
				} else if (direction == 0) {
					currentIndex = 0;
				}
				Logger.debug(tag, "error:" + error.getMessage());
				setLoading(false);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Shares the saved file if there is one. Otherwise it downloads the image with share_type 2,
	 * and onImageSaved shares it after the save. The network check comes first, so even an already
	 * saved image is not shared while offline.
	 */
	public void shareImage() {
		boolean isConnected = AppUtils.isNetworkAvailable(getActivity());
		if (!isConnected) {
			String titleText = getString(R.string.connection_title);
			String messageText = getString(R.string.connection_not_available);
			messageHelper.showAlert(getActivity(), titleText, messageText, false);
		} else {
			boolean isImageExists = AppUtils.isImageSaved(getActivity(), currentImage);
			if (!isImageExists) {
				MyQueue queue = new MyQueue();
				queue.photo = currentImage;
				// share_type: 0 = download, 1 = set as wallpaper, 2 = share
				queue.share_type = 2;
				try {
					String sdcardPath = AppUtils.getSaveFolderPath(getActivity(), true);
					// A null or empty folder path ends the action without any message.
					if (sdcardPath != null && sdcardPath.length() != 0) {
						downloadForQueue(queue);
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
				if (sdcardPath != null && sdcardPath.length() > 0) {
					shareImageFile(getActivity(), sdcardPath);
				}
			}
		}
	}

	/**
	 * Follows the same flow as shareImage with share_type 1 and ends in launchSetAsChooser. It
	 * also requires a network connection even when the file is already saved.
	 */
	private void setAsWallpaper() {
		boolean isConnected = AppUtils.isNetworkAvailable(getActivity());
		if (!isConnected) {
			String titleText = getString(R.string.connection_title);
			String messageText = getString(R.string.connection_not_available);
			messageHelper.showAlert(getActivity(), titleText, messageText, false);
		} else {
			boolean isImageExists = AppUtils.isImageSaved(getActivity(), currentImage);
			if (!isImageExists) {
				MyQueue queue = new MyQueue();
				queue.photo = currentImage;
				queue.share_type = 1;
				try {
					String sdcardPath = AppUtils.getSaveFolderPath(getActivity(), true);
					if (sdcardPath != null && sdcardPath.length() != 0) {
						downloadForQueue(queue);
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
				if (sdcardPath != null && sdcardPath.length() > 0) {
					launchSetAsChooser(sdcardPath);
				}
			}
		}
	}

	/**
	 * Does not check whether the image is already saved; the download click handler calls it only
	 * for an unsaved image.
	 */
	private void downloadImage() {
		boolean isConnected = AppUtils.isNetworkAvailable(getActivity());
		if (!isConnected) {
			String titleText = getString(R.string.connection_title);
			String messageText = getString(R.string.connection_not_available);
			messageHelper.showAlert(getActivity(), titleText, messageText, false);
		} else {
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.share_type = 0;
			try {
				String sdcardPath = AppUtils.getSaveFolderPath(getActivity(), true);
				if (sdcardPath != null && sdcardPath.length() != 0) {
					downloadForQueue(queue);
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * The message is applied only when the dialog is first created; later calls reuse that first
	 * text. Example: once a download has shown the download text, preparing a share shows the same
	 * text.
	 */
	private void toggleProgressDialog(boolean state, String message) {
		if (state) {
			try {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					// The dialog cannot be dismissed by the user. It stays up until a load or save
					// callback calls toggleProgressDialog(false).
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(message);
				}
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Downloads queue.photo from its download URL after dropping any cached copy.
	 * SaveWallpaperTask then writes it to storage, and onImageSaved carries out queue.share_type.
	 */
	public void downloadForQueue(final MyQueue queue) {
		String url_path = UrlBuilder.getDownloadUrl(getActivity(), queue.photo);
		Logger.debug(tag, "url_path:" + url_path);
		// Drop cached copies so the image is fetched again.
		MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());
		imageLoader.loadImage(url_path, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setLoading(false);
				toggleProgressDialog(false, "");
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				String message;
				// Any share_type other than 0 (wallpaper or share) shows the preparing-to-share
				// text.
				if (queue.share_type != 0) {
					message = getString(R.string.preparing_to_share);
				} else {
					message = getString(R.string.download_pic);
				}
				toggleProgressDialog(true, message);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				toggleProgressDialog(false, "");
				messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Saving runs off the UI thread in SaveWallpaperTask. The dialog stays up until
				// that task's result is handled.
				if (loadedImage != null) {
					new SaveWallpaperTask(queue, loadedImage).execute();
				} else {
					toggleProgressDialog(false, "");
					messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
				}
			}
		});
	}

	/**
	 * doInBackground writes the bitmap to storage and onPostExecute reports the result on the UI
	 * thread. quality 100 and format "jpg" are passed to AppUtils.saveBitmap.
	 */
	private class SaveWallpaperTask extends AsyncTask<String, Void, String> {
		private Bitmap bitmap;
		private int quality = 100;
		private String format = "jpg";
		String fileName = "";
		private MyQueue queue;

		SaveWallpaperTask(MyQueue queue, Bitmap bitmap) {
			this.queue = queue;
			this.bitmap = bitmap;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Builds the file name from the fixed prefix, the photo id and its name; id 42 and name
		 * rose give "Nature Photo Editor_42_rose". Returns null when the bitmap is null or saving
		 * throws.
		 */
		protected String saveImageToFile(String... params) {
			String savedPath = null;
			try {
				fileName = "Nature Photo Editor_" + queue.photo.id + "_" + queue.photo.name;
				if (bitmap != null) {
					try {
						savedPath = AppUtils.saveBitmap(getActivity(), bitmap, fileName, quality, format);
					} catch (Exception e) {
						Logger.logError(getActivity(), "SaveFilesTask", e);
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
			return savedPath;
		}

		/**
		 * Calls super.onPostExecute itself, since onPostExecute hands its work here. A non-empty
		 * path that no longer exists is deleted and reported as a load failure. A null or empty
		 * path shows the save-failed toast.
		 */
		protected void handleSaveResult(String path) {
			super.onPostExecute(path);
			try {
				toggleProgressDialog(false, "");
				if (path != null && path.length() != 0) {
					Logger.debug(tag, "Wallpaper has been download successfully.");
					File sdcardFile = new File(path);
					if (sdcardFile.exists()) {
						onImageSaved(queue);
					} else {
						AppUtils.deleteImageFile(getActivity(), sdcardFile);
						messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
					}
				} else {
					Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
				Logger.logException(e);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return saveImageToFile(params);
		}

		@Override
		protected void onPostExecute(String path) {
			handleSaveResult(path);
		}
	}

	/**
	 * Looks the saved path up again through AppUtils instead of using the path SaveWallpaperTask
	 * returned. It then adds the file to the gallery, refreshes the download label and branches on
	 * share_type. 1 opens the set-as chooser, 2 shares, and any other value reports the download
	 * and passes a callback to DashboardActivity.runAfterAd.
	 */
	public void onImageSaved(MyQueue queue) {
		String sdcardPath = AppUtils.getSavedImagePath(getActivity(), queue.photo);
		if (sdcardPath != null && sdcardPath.length() > 0) {
			Logger.debug("sdcardPath", sdcardPath);
			File sdcardFile = new File(sdcardPath);
			AppUtils.addToGallery(getActivity(), sdcardFile);
			updateDownloadButton();
			if (queue.share_type == 1) {
				launchSetAsChooser(sdcardPath);
			} else if (queue.share_type == 2) {
				shareImageFile(getActivity(), sdcardPath);
			} else {
				messageHelper.showMessage(getActivity(), getString(R.string.msg_downloaded_successfully));
				if (getActivity() instanceof DashboardActivity) {
					DashboardActivity activity = ((DashboardActivity) getActivity());
					if (activity != null) {
						activity.runAfterAd(new AdCallback() {
							@Override
							public void onComplete(boolean isNotVisible) {
								// refreshRotateAd runs only when isNotVisible is false.
								if (!isNotVisible) {
									activity.refreshRotateAd();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Scans the file so the media store returns a Uri for it, then offers an ACTION_ATTACH_DATA
	 * chooser with that Uri. A path that is not a regular file does nothing and shows no message.
	 */
	public void launchSetAsChooser(final String path) {
		try {
			final File sdcardFile = new File(path);
			if (sdcardFile.isFile()) {
				MediaScannerConnection.scanFile(getActivity(), new String[] { sdcardFile.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, final Uri uri) {
						try {
							// The scan callback can arrive off the UI thread, so the launch is
							// moved to it. If the fragment is detached, getActivity() returns null
							// and this call throws; the catch below then shows a message only
							// while isAdded() is true.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									setLoading(false);
									Logger.debug(tag, "picUri : " + String.valueOf(uri));
									try {
										Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setDataAndType(uri, "image/*");
										intent.putExtra("mimeType", "image/*");
										if (getActivity() instanceof DashboardActivity) {
											DashboardActivity activity = ((DashboardActivity) getActivity());
											if (activity != null) {
												activity.startActivityWithAd(activity, Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
											} else {
												getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
											}
										} else {
											getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
										}
									} catch (Exception e) {
										Logger.logException(e);
										// Fall back to opening the image in a viewer.
										try {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(uri, "image/*");
											if (getActivity() instanceof DashboardActivity) {
												DashboardActivity activity = ((DashboardActivity) getActivity());
												if (activity != null) {
													activity.startActivityWithAd(activity, intent, RequestCodes.CHOOSER);
												} else {
													getActivity().startActivityForResult(intent, RequestCodes.CHOOSER);
												}
											} else {
												getActivity().startActivityForResult(intent, RequestCodes.CHOOSER);
											}
										} catch (Exception ex) {
											Logger.logException(ex);
										}
									}
								}
							});
						} catch (Exception e) {
							Logger.logException(e);
							setLoading(false);
							if (isAdded()) {
								messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
							}
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.logException(e);
			setLoading(false);
			messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
		}
	}

	public void shareImageFile(Activity activity, String path) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
			share.putExtra(Intent.EXTRA_TEXT, AdTestDevices.getShareText(activity, getString(R.string.default_share_text)));
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			share.setType("image/*");
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// When the host is DashboardActivity, launches go through its startActivityWithAd.
			// Otherwise the activity starts the chooser itself.
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
				if (dashboardActivity != null) {
					dashboardActivity.startActivityWithAd(dashboardActivity, Intent.createChooser(share, "Share image by..."), RequestCodes.CHOOSER);
				} else {
					getActivity().startActivityForResult(Intent.createChooser(share, "Share image by..."), RequestCodes.CHOOSER);
				}
			} else {
				getActivity().startActivityForResult(Intent.createChooser(share, "Share image by..."), RequestCodes.CHOOSER);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
