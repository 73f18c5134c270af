/*
 * Fills the picker grid from the stored "meta_data" preference, parsed with Gson, using only its
 * body_parts list. A missing, empty or unparsable value leaves the grid empty. The device-photo
 * button runs in two steps through onActivityResult. Request 333 returns the system pick, which
 * cropPickedPhoto hands to CropActivity under request 218, and that crop result intent goes back
 * to the caller unchanged.
 */
package com.syneno.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syneno.tattoodesigns.adapters.BodyPartsAdapter;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists the body_parts photos of the stored meta_data and returns the chosen url as
 * "body_parts_path". The device-photo button picks and crops a photo of the user's own instead and
 * returns the crop result ("image_path" and "crop_path") as it is.
 */
public class BodyGalleryActivity extends PickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set the layout from getLayoutId, so the button can be looked
        // up here.
        findViewById(R.id.btn_device_photo).setOnClickListener(devicePhotoClickListener);
    }

    @Override
    protected int getLayoutId() {
        // This layout must hold btn_device_photo as well as the title, close button and list ids
        // that the base onCreate looks up.
        return R.layout.activity_body_gallery;
    }

    @Override
    protected int getPickerTitle() {
        return R.string.picker_title_body_parts;
    }

    @Override
    protected String getResultKey() {
        return "body_parts_path";
    }

    @Override
    protected ArrayList<String> getItems() {
        ArrayList<String> items = new ArrayList<>();
        try {
            String jsonData = AppUtils.getPreference(getHostActivity(), "meta_data", "");
            // An empty value is what comes back when nothing is stored, so parsing is skipped and
            // the list stays empty.
            if (jsonData.length() != 0) {
                MetaDataCategory metaData = new Gson().fromJson(jsonData, new TypeToken<MetaDataCategory>() {
                }.getType());
                // Gson leaves either of these null when the JSON has no matching content, so both
                // are checked before copying.
                if (metaData != null && metaData.bodyPartsDatas != null) {
                    items.addAll(metaData.bodyPartsDatas);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return items;
    }

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<String> items) {
        BodyPartsAdapter adapter = new BodyPartsAdapter(imageLoader);
        adapter.setOnItemClickListener(new BodyPartsAdapter.BodyPartsItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                returnItem(v);
            }
        });
        adapter.setItems(items);
        return adapter;
    }

    View.OnClickListener devicePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickPhoto(getHostActivity(), 333);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 333 && resultCode == RESULT_OK) {
            // False when the pick resolves to no existing file. The user then gets a message and
            // no crop screen opens.
            if (!cropPickedPhoto(this, data, 218)) {
                permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
            }
        } else if (requestCode == 218 && resultCode == RESULT_OK && data != null) {
            // The crop intent carries image_path and crop_path, not body_parts_path, so the caller
            // can tell this result from a grid choice.
            Logger.log(TAG, "crop_path:" + data.getStringExtra("crop_path"));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
