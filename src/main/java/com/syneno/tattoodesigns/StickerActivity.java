package com.syneno.tattoodesigns;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists the stickers of assets Stickers/; MainActivity adds the chosen one as a sticker.
 */
public class StickerActivity extends PickerActivity {

    @Override
    protected int getPickerTitle() {
        return R.string.picker_title_stickers;
    }

    @Override
    protected String getResultKey() {
        return "sticker_path";
    }

    @Override
    protected ArrayList<String> getItems() {
        return listAssetImages("Stickers");
    }
}
