package com.syneno.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syneno.tattoodesigns.adapters.BorderAdapter;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.core.UriPathResolver;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the image pickers MainActivity opens. It shows the subclass's image uris in a grid and
 * returns the tapped one with RESULT_OK under the subclass's result key. Close and Back return
 * RESULT_CANCELED.
 */
public abstract class PickerActivity extends AdHostActivity {
    protected String TAG = getClass().getSimpleName();
    protected ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        AnalyticsUtils.logScreen(getHostActivity(), TAG);

        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }

        ((TextView) findViewById(R.id.txt_picker_title)).setText(getPickerTitle());
        findViewById(R.id.img_close_picker).setOnClickListener(closeClickListener);

        RecyclerView pickerList = (RecyclerView) findViewById(R.id.list_picker);
        pickerList.setLayoutManager(new GridLayoutManager(getHostActivity(), 3));
        pickerList.setAdapter(createAdapter(getItems()));

        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            showDirectOrNormalAd();
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_picker;
    }

    protected abstract int getPickerTitle();

    protected abstract String getResultKey();

    protected abstract ArrayList<String> getItems();

    /**
     * BorderAdapter by default, since its item suits any image. An adapter of a subclass must hand
     * each clicked row to returnItem.
     */
    protected RecyclerView.Adapter createAdapter(ArrayList<String> items) {
        BorderAdapter adapter = new BorderAdapter(imageLoader);
        adapter.setOnItemClickListener(new BorderAdapter.BorderItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                returnItem(v);
            }
        });
        adapter.setItems(items);
        return adapter;
    }

    /**
     * The images of an assets folder as assets:// uris, in name order.
     */
    protected ArrayList<String> listAssetImages(String folder) {
        ArrayList<String> items = new ArrayList<>();
        try {
            String[] names = getAssets().list(folder);
            Arrays.sort(names);
            for (String name : names) {
                items.add("assets://" + folder + "/" + name);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return items;
    }

    /**
     * The adapters tag each row with its uri, so the clicked view carries the choice.
     */
    protected void returnItem(View view) {
        String path = (String) view.getTag();
        if (path == null || path.length() == 0) {
            return;
        }
        Logger.log(TAG, getResultKey() + ":" + path);
        Intent intent = new Intent();
        intent.putExtra(getResultKey(), path);
        setResult(RESULT_OK, intent);
        finish();
    }

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Opens the system picker for one image, as MainActivity does for its own pick.
     */
    static void pickPhoto(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens CropActivity on the picked image. False when the pick gives no readable file; the
     * crop result then carries image_path and crop_path.
     */
    static boolean cropPickedPhoto(AdHostActivity activity, Intent data, int requestCode) {
        if (data == null || data.getData() == null) {
            return false;
        }
        String path = UriPathResolver.getPath(activity, data.getData());
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return false;
        }
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra("image_uri", path);
        activity.startActivityWithAd(activity, intent, requestCode);
        return true;
    }
}
