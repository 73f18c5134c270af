package com.syneno.tattoodesigns;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists the border frames of assets Borders/; MainActivity lays the chosen one over the frame.
 */
public class BorderActivity extends PickerActivity {

    @Override
    protected int getPickerTitle() {
        return R.string.picker_title_borders;
    }

    @Override
    protected String getResultKey() {
        return "border_path";
    }

    @Override
    protected ArrayList<String> getItems() {
        return listAssetImages("Borders");
    }
}
