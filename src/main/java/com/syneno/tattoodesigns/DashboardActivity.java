/*
 * Hosts the photo grid and the image detail screens in one container, and handles the app menu.
 * onCreate removes any PhotoGridFragment left under the "DashBoardFragmant" tag and puts a fresh
 * one into R.id.frame_container without a back-stack entry, so the grid stays as the base.
 * showImageDetails waits for runAfterAd, then builds an ImageDetailFragment and passes it to
 * switchFragment, which hides the current fragment and pushes the new one onto the back stack.
 * Back presses pop that stack, and once it is empty the grid is asked to restore its images. The
 * popup menu opens only while a network is available.
 */
package com.syneno.tattoodesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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
import com.syneno.tattoodesigns.dashboard.ImageDetailFragment;
import com.syneno.tattoodesigns.dashboard.PhotoGridFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syneno.tattoodesigns.storage.CacheCleaner;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.Date;

public class DashboardActivity extends AdHostActivity {


    /**
     * The grid fragment created in onCreate. It is public, so it can be reached from outside this
     * activity.
     */
    public Fragment dashboardFragment;
    private String logTag = "DashboardActivity";
    /**
     * Tag of the fragment that switchFragment hides next. It changes only when a fragment is newly
     * added, not when an added one is shown again.
     */
    private String currentFragmentTag;
    private FragmentManager fragmentManager;
    /**
     * The notification dialog currently open, if any. closeDialog clears it, and each new dialog
     * first closes the old one.
     */
    private AlertDialog dialog;
    /**
     * Reused by onCreate and switchFragment. Each use starts a new transaction before writing to
     * the field.
     */
    private FragmentTransaction transaction;
    ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        initImageLoader();

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        ImageView rateUS = (ImageView) findViewById(R.id.img_rate);
        rateUS.setOnClickListener(rateClickListener);
        ImageView menu = (ImageView) findViewById(R.id.img_menu);
        menu.setOnClickListener(menuClickListener);
        try {
            fragmentManager = getSupportFragmentManager();

            try {
                // A grid may already exist under this tag, for example one restored by the
                // fragment manager. It is removed and the back stack popped before the new grid is
                // added, so only one grid is kept.
                PhotoGridFragment photoGrid = (PhotoGridFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                if (photoGrid != null) {
                    Logger.log(logTag, "onCreate DashBoardFragmant");
                    transaction = fragmentManager.beginTransaction();
                    transaction.remove(photoGrid);
                    transaction.commit();
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                Logger.logError(getHostActivity(), "DashBoardFragmant popBackStack", e);
            }
            dashboardFragment = new PhotoGridFragment();
            currentFragmentTag = "DashBoardFragmant";
            // replace is called without addToBackStack, so the grid is never popped. A back-stack
            // count of 0 therefore means only the grid is showing.
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, dashboardFragment, "DashBoardFragmant")
                    .commit();
        } catch (Exception e) {
            Logger.logException(e);
        }

        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            showDirectOrNormalAd();
        }


    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Builds the popup from R.menu.menu_main with MenuBuilder and MenuPopupHelper so that
     * setForceShowIcon can draw each item's icon. The callback returns true for the five handled
     * ids and false for any other.
     */
    private void showMenu(View v) {
        try {
            MenuBuilder popup = new MenuBuilder(this);
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.menu_main, popup);
            final MenuPopupHelper menuHelper = new MenuPopupHelper(this, popup, v);
            menuHelper.setForceShowIcon(true);
            popup.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    // Rate, more apps and tell a friend each check the network again and show a
                    // dialog when offline. Clear cache and notifications do not check.
                    if (itemId == R.id.tvSettingRateus) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                                AppUtils.putPrefInt(getHostActivity(), "rateus_count", -1);
                                AdTestDevices.rateApp(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } else if (itemId == R.id.more_from_us) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_more_apps));
                                AdTestDevices.openMoreApps(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } else if (itemId == R.id.tell_a_friend_btn) {
                        try {
                            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                                permissionHelper.showDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            } else {
                                AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_tell_a_friend));
                                AdTestDevices.shareApp(getHostActivity());
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } else if (itemId == R.id.tvClearCache) {
                        try {
                            AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.title_clear_cache));
                            clearCache();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } else if (itemId == R.id.tvSettingNotification) {

                        try {
                            AnalyticsUtils.logEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.title_notification));
                            showNotificationFrequencyDialog();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    } else {
                        return false;
                    }
                    return true;

                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });

            menuHelper.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears CacheCleaner's data and the image loader's memory and disk caches, then stops the
     * loader. It stores the current date under "last_user_update_data" as two-digit day, two-digit
     * month and four-digit year joined by dashes. The confirmation message is shown even when no
     * loader instance exists.
     */
    public void clearCache() {
        try {
            CacheCleaner cacheCleaner = new CacheCleaner(getHostActivity());
            cacheCleaner.clear();
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (imageLoader != null) {
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
                imageLoader.stop();
                AppUtils.putPrefString(getApplicationContext(), "last_user_update_data", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
            }
            permissionHelper.showMessage(getHostActivity(), getString(R.string.message_cache_cleared));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Dismisses the dialog only while it is showing, then cancels it and drops the reference. The
     * next showNotificationFrequencyDialog call then starts with no dialog. Does nothing when no
     * dialog exists.
     */
    private void closeDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showNotificationFrequencyDialog() {
        try {
            closeDialog();
            // Choice index 0 means pushes off and index 1 means pushes on. Because "send_push"
            // defaults to true, item 1 is preselected when nothing is stored.
            boolean isSendPush = AppUtils.getPrefBoolean(getHostActivity(), "send_push", true);
            int selectItem = 0;
            if (isSendPush) {
                selectItem = 1;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getHostActivity()));
            builder.setTitle(R.string.title_freq_notification);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(R.array.freq_notification, selectItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                AppUtils.putPrefBoolean(getHostActivity(), "send_push", false);
                            } else {
                                AppUtils.putPrefBoolean(getHostActivity(), "send_push", true);

                            }
                            // One tap applies the choice: the preference is written, the schedule
                            // is refreshed, and the dialog closes. There is no separate confirm
                            // button.
                            AppUtils.updateNotificationSchedule(true, getHostActivity());

                            closeDialog();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Unlike the menu's rate item, this logs no analytics event and does not touch "rateus_count".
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
                Logger.logException(e);
            }
        }
    };
    /**
     * The whole menu is gated on the network here, so clear cache and the notification setting
     * cannot be reached while offline.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    permissionHelper.showMessage(getHostActivity(), getString(R.string.connection_not_available));
                } else {
                    showMenu(v);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    public void switchFragment(Fragment fragment, String tagName) {
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);

        // Checks only the top back-stack entry. When it is the detail screen, that fragment is
        // removed and its entry popped before the new one is added, so opening details from
        // details replaces the entry instead of stacking it. When the top entry equals tagName
        // ignoring case, the call returns and changes nothing.
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            String lastFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (lastFragment.equals("ImageDetailsFragmant")) {
                try {
                    ImageDetailFragment imgDetails = (ImageDetailFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                    if (imgDetails != null) {
                        Logger.log(logTag, "switchFragment ImageDetailsFragmant");
                        fragmentManager.beginTransaction().remove(imgDetails).commit();
                        fragmentManager.popBackStack();
                    }
                } catch (Exception e) {
                    Logger.logError(getHostActivity(), "ImageDetailsFragmant popBackStack", e);
                }

            } else if (lastFragment.equalsIgnoreCase(tagName)) {
                // Already Open
                return;
            }
        }

        // The current fragment is hidden, not removed, so it keeps its state and returns when the
        // back stack is popped.
        Fragment visibleFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
        if (visibleFragment != null) {
            transaction.hide(visibleFragment);
        }
        // With a null fragment the transaction is never committed, so nothing is hidden either.
        if (fragment != null) {
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.frame_container, fragment, tagName);
                // Only a newly added fragment becomes the current tag. Showing an already added
                // one leaves currentFragmentTag pointing at the earlier fragment.
                currentFragmentTag = tagName;
            }
            transaction.addToBackStack(tagName);
            transaction.commit();
        }
    }


    /**
     * The fragment is opened only after runAfterAd reports back. If no ad was shown there, another
     * ad is requested after the switch.
     */
    public void showImageDetails(final String start, final String total, final String category) {
        try {
            runAfterAd(new AdCallback() {
                @Override
                public void onComplete(boolean adShown) {
                    ImageDetailFragment imgDetail = new ImageDetailFragment();
                    Bundle bundle = new Bundle();
                    // String concatenation turns a null start or total into the text "null" rather
                    // than leaving the argument missing.
                    bundle.putString("start", "" + start);
                    bundle.putString("total", "" + total);
                    bundle.putString("Category", category);
                    imgDetail.setArguments(bundle);
                    switchFragment(imgDetail, "ImageDetailsFragmant");

                    if (!adShown)
                        showDirectOrNormalAd();
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any returning activity closes the permission helper's dialog. Only the RELOAD_AD
            // request code also asks for another ad.
            permissionHelper.dismiss();
        } catch (Exception e) {
            Logger.logException(e);
        }

        if (requestCode == RequestCodes.RELOAD_AD) {
            showDirectOrNormalAd();
        }

    }

    @Override
    public void onBackPressed() {
        // With an empty back stack only the grid is showing, so back leaves the activity with
        // RESULT_CANCELED.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            super.onBackPressed();
            // The pop has emptied the stack, so the grid is visible again and is asked to restore
            // its images.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                try {
                    PhotoGridFragment photoGrid = (PhotoGridFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                    if (photoGrid != null) {
                        photoGrid.restoreImages(getHostActivity());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    String lastFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    // Another entry remains. Its name is only logged, including when it is the
                    // detail screen.
                    Logger.log(logTag, "Fragment visible:" + lastFragment);
                    if (lastFragment.equals("ImageDetailsFragmant")) {
                        ImageDetailFragment imgDetails = (ImageDetailFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if (imgDetails != null) {
                            Logger.log(logTag, "ImageDetailsFragmant");
                        }
                    }
                } catch (Exception e) {

                    Logger.logException(e);
                }
            }
        }
    }

}
