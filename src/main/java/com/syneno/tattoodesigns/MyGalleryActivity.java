/*
 * Hosts the gallery screen: a base list fragment in frame_container, a detail fragment pushed on
 * top of it, and a header with rate and menu buttons. onCreate installs a fresh DownloadFragment
 * as the base, with no back-stack entry. switchFragment and onBackPressed then move between
 * screens through the fragment back stack, and both read entry names to decide what to do. Because
 * currentTag and the back stack are shared between these methods, every change of screen has to go
 * through switchFragment. Ads are requested on creation, when a detail screen opens without a
 * loaded ad, after a share result, and on each in-activity back step.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.core.AdCallback;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.RequestCodes;
import com.syneno.tattoodesigns.dashboard.DownloadFragment;
import com.syneno.tattoodesigns.dashboard.ImageDetailsFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

public class MyGalleryActivity extends AdHostActivity {

    public Fragment currentFragment;
    ImageLoader imageLoader;
    private String TAG = "MyGalleryActivity";
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Holds the tag of the fragment most recently added, either the base list from onCreate or one
     * added by switchFragment. switchFragment hides the fragment under this tag before it shows
     * the next one. The tag changes only when a fragment is newly added, not when an already added
     * one is shown again.
     */
    private String currentTag;

    /**
     * The rate page opens only with a network connection; without one, a short message is shown
     * instead.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    permissionHelper.showMessage(getHostActivity(), getString(R.string.connection_not_available));
                } else {

                    AdTestDevices.rateApp(getHostActivity());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }

        }
    };

    /**
     * The popup menu is shown only with a network connection, because each of its items opens an
     * online page.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    permissionHelper.showMessage(getHostActivity(), getString(R.string.connection_not_available));
                } else {

                    showPopupMenu(v);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        initImageLoader();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ((ImageView) findViewById(R.id.img_rate)).setOnClickListener(rateClickListener);

        ((ImageView) findViewById(R.id.img_menu)).setOnClickListener(menuClickListener);

        try {
            fragmentManager = getSupportFragmentManager();

            try {
                // A list fragment that the framework restored on recreation is removed first, so
                // the replace below does not leave a second copy under the same tag.
                DownloadFragment downloadFragment = ((DownloadFragment) fragmentManager.findFragmentByTag("DownLoadFragmant"));
                if (downloadFragment != null) {
                    Logger.debug(TAG, "onCreate DownLoadFragmant");
                    transaction = fragmentManager.beginTransaction();
                    transaction.remove(downloadFragment);
                    transaction.commit();
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                Logger.logFailure(this.getHostActivity(), "DownLoadFragmant popBackStack", e);
            }


            currentFragment = new DownloadFragment();
            currentTag = "DownLoadFragmant";

            // replace is committed without addToBackStack, so the list is the base screen; back
            // with an empty stack then leaves the activity.
            fragmentManager.beginTransaction().replace(R.id.frame_container, currentFragment, "DownLoadFragmant").commit();
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Ads are requested only if a network is available when the activity is created.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            showDirectOrNormalAd();
        }
    }

    private void initImageLoader() {

        try {
            imageLoader = ImageLoader.getInstance();

        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    private void showPopupMenu(View v) {
        try {
            // Creating the popup menu
            MenuBuilder popup = new MenuBuilder(this);
            // Inflating the Popup using xml file
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.menu_mywork, popup);

            MenuPopupHelper menuHelper;

            // The popup is anchored to the tapped view, and setForceShowIcon makes the menu icons
            // from menu_mywork appear next to their items.
            menuHelper = new MenuPopupHelper(this, popup, v);
            menuHelper.setForceShowIcon(true);
            popup.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                    int id = item.getItemId();
                    if (id == R.id.tvSettingRateus) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                                // rateus_count is set to -1 before the rating page opens.
                                AppUtils.setPreference(getHostActivity(), "rateus_count", -1);
                                AdTestDevices.rateApp(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    } else if (id == R.id.more_from_us) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_more_apps));
                                AdTestDevices.openMoreApps(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    } else if (id == R.id.tell_a_friend_btn) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showAlertDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_tell_a_friend));
                                AdTestDevices.tellAFriend(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    } else {
                        // Unknown item ids return false, so the menu does not treat the selection
                        // as handled.
                        return false;
                    }
                    return true;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });

            // Showing the popup menu
            menuHelper.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void switchFragment(Fragment fragment, String fragTAG) {
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left
                , R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);

        // Only the top back-stack entry is checked, and its name is the fragTAG passed to
        // addToBackStack on an earlier call.
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            String prevFragTAG = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            // A detail screen on top is removed and its entry popped before anything is added, so
            // calling showImageViews twice replaces the first detail fragment instead of stacking
            // a second one. This check runs before the tag comparison, so a repeated switch to the
            // detail tag is not ignored.
            if (prevFragTAG.equals("ImageViewsFragmant")) {
                try {
                    ImageDetailsFragment imageViewsFragment = ((ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageViewsFragmant"));
                    if (imageViewsFragment != null) {
                        Logger.debug(TAG, "switchFragment ImageDetailsFragmant");
                        fragmentManager.beginTransaction().remove(imageViewsFragment).commit();
                        fragmentManager.popBackStack();
                    }
                } catch (Exception e) {
                    Logger.logFailure(MyGalleryActivity.this.getHostActivity(), "switchFragment ImageViewsFragmant", e);
                }
            } else if (prevFragTAG.equalsIgnoreCase(fragTAG)) {
                return;
            }
        }

        // The previous fragment is hidden rather than removed, so its state is still there when
        // back reverses this transaction.
        Fragment lastFragment = fragmentManager.findFragmentByTag(currentTag);
        if (lastFragment != null) {
            transaction.hide(lastFragment);
        }
        if (fragment != null) {
            // A fragment that is already added is only shown again, and currentTag keeps its old
            // value.
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.frame_container, fragment, fragTAG);
                currentTag = fragTAG;
            }

            // With a null fragment the transaction is never committed, so only the hide step is
            // dropped.
            transaction.addToBackStack(fragTAG);
            transaction.commit();
        }
    }

    /**
     * Opens ImageDetailsFragment at position start once runAfterAd calls back. If the flag is
     * false, showDirectOrNormalAd runs as a fallback.
     */
    public void showImageViews(final int start) {

        try {
            runAfterAd(new AdCallback() {
                @Override
                public void onComplete(boolean loaded) {

                    ImageDetailsFragment imageViewsFragment = new ImageDetailsFragment();
                    Bundle bundle = new Bundle();
                    // The position is stored as a String, so 7 becomes "7"; the detail fragment
                    // has to read it with getString.
                    bundle.putString("start", "" + start);
                    imageViewsFragment.setArguments(bundle);
                    switchFragment(imageViewsFragment, "ImageViewsFragmant");
                    if (!loaded) {
                        showDirectOrNormalAd();
                    }
                }

            });
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Any dialog from permissionHelper is dismissed on every result, whatever the request
            // code.
            permissionHelper.dismiss();
        } catch (Exception e) {
            Logger.logError(e);
        }

        // Only a return from the share flow triggers an ad here.
        if (requestCode == RequestCodes.SHARE) {
            showDirectOrNormalAd();
        }

    }


    @Override
    public void onBackPressed() {

        // With no entries the list is the visible screen, so back sets RESULT_CANCELED and leaves
        // the activity.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            // Pops the top entry, and that reverses the hide and add made by switchFragment. An ad
            // is then requested on each such step.
            super.onBackPressed();
            showAd();
            // The count is read again after the pop. Zero means the list is visible again, so it
            // is told to load images with argument 2.
            if (fragmentManager.getBackStackEntryCount() == 0) {

                try {
                    DownloadFragment downloadFragment = ((DownloadFragment) fragmentManager.findFragmentByTag("DownLoadFragmant"));
                    if (downloadFragment != null) {
                        downloadFragment.loadImages(2);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }

            } else {
                try {
                    // Otherwise the name of the new top entry is only logged, including when it is
                    // the detail screen.
                    String prevFragTAG = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Logger.debug(TAG, "Fragment visible:" + prevFragTAG);

                    if (prevFragTAG.equals("ImageViewsFragmant")) {
                        ImageDetailsFragment imageViewsFragment = ((ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageViewsFragmant"));
                        if (imageViewsFragment != null) {
                            Logger.debug(TAG, "ImageViewsFragmant");
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }
    }

}
