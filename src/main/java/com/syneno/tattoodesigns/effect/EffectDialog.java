/*
 * The constructor stores the sticker bitmap and its current colour layer, builds every view in
 * code and renders the first preview. The red, green, blue and alpha fields are shared by the
 * slider, applyColor and the OK button. Every change re-renders through colored(), which works on
 * a fresh copy each time, so the input bitmap is never painted over. OK closes the dialog, then
 * hands a new copy and the final layer to the callback.
 */
package com.syneno.tattoodesigns.effect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

/**
 * Recolours a sticker with a colour layer: the colour (red, green, blue) is laid over the
 * sticker's own pixels with the layer's alpha, so transparent parts stay transparent. The colour
 * comes from the host through applyColor after onColorPickRequested; a slider sets the alpha.
 * OK hands the coloured bitmap and the layer to onBitmapReady, with isUpdate and position as
 * given; Cancel leaves the sticker as it was.
 */
public class EffectDialog extends Dialog {

    /**
     * The uncoloured input, read but never drawn on.
     */
    private Bitmap bitmap;
    private boolean isUpdate;
    private int position;
    /**
     * Channel values run from 0 to 255, and alpha 0 means no layer is drawn.
     */
    private int red, green, blue, alpha;
    private EffectCallback callback;
    private ImageView preview;
    private SeekBar alphaBar;

    public EffectDialog(Context context, Bitmap bitmap, boolean isUpdate, int position,
                        int red, int green, int blue, int alpha, EffectCallback callback) {
        super(context);
        this.bitmap = bitmap;
        this.isUpdate = isUpdate;
        this.position = position;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.callback = callback;
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent(context));
        // preview only exists after buildContent has run, so this call has to follow
        // setContentView.
        showPreview();
    }

    /**
     * Takes the picked colour as the layer colour. A layer that was still invisible gets the
     * colour's own alpha, so the pick shows at once.
     */
    public void applyColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        // For example, picking 0x80FF0000 while alpha is 0 sets alpha to 128. A fully transparent
        // pick gives 255. A strength the user already chose is kept.
        if (alpha == 0) {
            alpha = Color.alpha(color) > 0 ? Color.alpha(color) : 255;
            // When the value changes, setProgress fires onProgressChanged, which stores the same
            // alpha and renders once more.
            alphaBar.setProgress(alpha);
        }
        showPreview();
    }

    private View buildContent(Context context) {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(Color.GRAY);
        // The preview is 12 times the 16dp padding, so 192dp tall.
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 12));

        Button colorButton = new Button(context);
        colorButton.setText(R.string.title_choose_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onColorPickRequested();
            }
        });
        layout.addView(colorButton);

        TextView label = new TextView(context);
        label.setText(R.string.effect_color_strength);
        layout.addView(label);
        alphaBar = new SeekBar(context);
        // The slider range matches the alpha range, so progress is used as the alpha directly.
        alphaBar.setMax(255);
        alphaBar.setProgress(alpha);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code through setProgress also update
                // alpha.
                alpha = progress;
                showPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(alphaBar);

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button okButton = new Button(context);
        okButton.setText(R.string.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields stay set after dismiss, so the bitmap built next still uses the final
                // layer.
                dismiss();
                if (callback != null) {
                    callback.onBitmapReady(colored(), isUpdate, position, red, green, blue, alpha);
                }
            }
        });
        // Width 0 with weight 1 on both buttons splits the row equally.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        return layout;
    }

    private void showPreview() {
        preview.setImageBitmap(colored());
    }

    private Bitmap colored() {
        if (bitmap == null) return null;
        // A mutable ARGB_8888 copy is needed so a Canvas can draw on it.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (alpha > 0) {
            // SRC_ATOP paints only where the sticker has pixels, weighted by their alpha. At alpha
            // 128 an opaque pixel becomes about half the layer colour, while a transparent pixel
            // stays transparent.
            new Canvas(result).drawColor(Color.argb(alpha, red, green, blue), PorterDuff.Mode.SRC_ATOP);
        }
        return result;
    }
}
