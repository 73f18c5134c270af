package com.syneno.tattoodesigns;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syneno.tattoodesigns.adapters.BackgroundAdapter;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists the backgrounds of assets Backgrounds/; MainActivity puts the chosen one behind the photo.
 */
public class BackgroundActivity extends PickerActivity {

    @Override
    protected int getPickerTitle() {
        return R.string.picker_title_backgrounds;
    }

    @Override
    protected String getResultKey() {
        return "background_path";
    }

    @Override
    protected ArrayList<String> getItems() {
        return listAssetImages("Backgrounds");
    }

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<String> items) {
        // Replaces the default BorderAdapter. Its click handler must still pass the row view to
        // returnItem, which reads the chosen uri from that view's tag.
        BackgroundAdapter adapter = new BackgroundAdapter(imageLoader);
        adapter.setOnItemClickListener(new BackgroundAdapter.BackgroundItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                returnItem(v);
            }
        });
        adapter.setItems(items);
        return adapter;
    }
}
