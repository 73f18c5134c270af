package com.syneno.tattoodesigns;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists the tattoos of assets Tattoos/; MainActivity adds the chosen one as a sticker.
 */
public class TattoosActivity extends PickerActivity {

    @Override
    protected int getPickerTitle() {
        return R.string.picker_title_tattoos;
    }

    @Override
    protected String getResultKey() {
        return "tattoos_path";
    }

    @Override
    protected ArrayList<String> getItems() {
        return listAssetImages("Tattoos");
    }
}
