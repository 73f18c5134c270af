package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "meta_data" of the server's settings: urls of body-part photos and of snow effects.
 */
public class MetaDataCategory {
    @SerializedName("body_parts")
    public List<String> bodyPartsDatas;
    @SerializedName("snow_effect")
    public List<String> snow_effectDatas;
}
