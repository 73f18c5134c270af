package com.syneno.tattoodesigns.storage;

import android.content.Context;

import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The designs seen so far, kept across starts under the preference "kept_images" (a JSON list in
 * server order, one entry per id).
 */
public class ImageStore {
    private static final String KEY = "kept_images";
    private Context context;

    public ImageStore(Context context) {
        this.context = context;
    }

    /**
     * The kept designs, but only when they are the whole list: positions 1 to the stored
     * "TOTAL_COUNT" with none missing. PhotoGridFragment appends each fetched page after what it
     * starts with, so a list with gaps would put later pages at the wrong offsets; it gets an
     * empty list then and fetches from the server.
     */
    public ArrayList<ImageData> getImages() {
        List<ImageData> kept = read(context);
        int total = AppUtils.getIntPreference(context, "TOTAL_COUNT", 0);
        if (total == 0 || kept.size() != total) {
            return new ArrayList<>();
        }
        for (int i = 0; i < kept.size(); i++) {
            if (position(kept.get(i)) != i + 1) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>(kept);
    }

    /**
     * Adds the design, or replaces the kept one with the same id.
     */
    public void saveImage(Context context, ImageData data) {
        if (data == null || data.id == null) {
            return;
        }
        List<ImageData> kept = read(context);
        for (int i = kept.size() - 1; i >= 0; i--) {
            if (data.id.equals(kept.get(i).id)) {
                kept.remove(i);
            }
        }
        kept.add(data);
        Collections.sort(kept, new Comparator<ImageData>() {
            @Override
            public int compare(ImageData a, ImageData b) {
                return Integer.compare(position(a), position(b));
            }
        });
        AppUtils.putString(context, KEY, new Gson().toJson(kept));
    }

    void clear() {
        AppUtils.putString(context, KEY, "");
    }

    private static List<ImageData> read(Context context) {
        String json = AppUtils.getString(context, KEY, "");
        try {
            if (json.length() != 0) {
                List<ImageData> list = new Gson().fromJson(json, new TypeToken<List<ImageData>>() {
                }.getType());
                if (list != null) {
                    return list;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new ArrayList<>();
    }

    /**
     * The id as a number; Integer.MAX_VALUE when it is not one.
     */
    private static int position(ImageData data) {
        try {
            return Integer.parseInt(data.id.trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
}
