package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Gives the brush bitmap of a position in the editor's brush list. The names follow that list:
 * eight brush_w ones, then twelve plain ones, all under assets/MagicBrush/.
 */
public class BrushHelper {

    private static final String[] BRUSHES = {
            "brush_w_a", "brush_w_b", "brush_w_c", "brush_w_d",
            "brush_w_e", "brush_w_f", "brush_w_g", "brush_w_h",
            "brush_a", "brush_b", "brush_c", "brush_d", "brush_e", "brush_f",
            "brush_g", "brush_h", "brush_i", "brush_j", "brush_k", "brush_l"};

    private Context context;
    private Bitmap[] brushes = new Bitmap[BRUSHES.length];

    public BrushHelper(Context context) {
        this.context = context;
    }

    public BrushHelper setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Decodes the brush once and keeps it. Returns null for a position outside the list or an
     * asset that cannot be read.
     */
    public Bitmap getBrush(Context context, int position) {
        if (position < 0 || position >= BRUSHES.length) {
            return null;
        }
        if (brushes[position] == null) {
            Context ctx = context != null ? context : this.context;
            try {
                InputStream stream = ctx.getAssets().open("MagicBrush/" + BRUSHES[position] + ".png");
                brushes[position] = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return brushes[position];
    }
}
