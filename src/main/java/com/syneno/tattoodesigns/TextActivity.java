/*
 * Shows a text editor with a live preview, a horizontal strip of font names and a colour button,
 * then turns the typed text into an image file when applied. The typeface and textColor fields are
 * the shared state: the font strip and the colour dialog write them and also restyle the preview,
 * and saveTextImage reads them, so the saved picture uses the last font and colour chosen. The
 * apply listener calls saveTextImage and finishes only if it returns; the close listener finishes
 * with a cancelled result. Banner and interstitial ads are requested only when the network is
 * available at creation.
 */
package com.syneno.tattoodesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syneno.tattoodesigns.adapters.FontAdapter;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.colorpicker.ColorPickerView;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.dialog.ColorDialogBuilder;
import com.syneno.tattoodesigns.dialog.ColorSelectListener;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Text screen. The text is typed, given a font from assets Fonts/ and a colour, and on apply drawn
 * into a PNG in the app's files folder, whose path returns as "text_path" with RESULT_OK.
 */
public class TextActivity extends AdHostActivity {
    private String TAG = "TextActivity";
    private EditText textInput;
    private TextView preview;
    private FontAdapter fontAdapter;
    /**
     * Starts as the default face; a font tap replaces it only after the asset loads, so a failed
     * load keeps the previous face.
     */
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * Black until the colour dialog's OK changes it; the dialog also opens on this value.
     */
    private int textColor = Color.BLACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        // getSupportActionBar can return null, so it is hidden only when present.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        AnalyticsUtils.logScreen(getHostActivity(), "Text");

        preview = (TextView) findViewById(R.id.txt_text_preview);
        textInput = (EditText) findViewById(R.id.edt_text);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the whole current text, not just the change, so the preview always
                // matches the input exactly.
                preview.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // These listeners are instance fields, initialised when the object is constructed, so they
        // are already set when onCreate reads them.
        findViewById(R.id.btn_text_color).setOnClickListener(colorClickListener);
        findViewById(R.id.img_applay).setOnClickListener(applyClickListener);
        findViewById(R.id.img_close_text).setOnClickListener(closeClickListener);

        RecyclerView fontList = (RecyclerView) findViewById(R.id.list_fonts);
        fontList.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontAdapter(getHostActivity());
        fontAdapter.setOnItemClickListener(new FontAdapter.FontItemClickListener() {
            @Override
            public void onItemClick(int positions, View v) {
                // The tapped view's tag is taken as a file name under Fonts/, the same names
                // listFonts supplies.
                String fontName = (String) v.getTag();
                try {
                    Logger.log(TAG, "font:" + fontName);
                    // createFromAsset throws for a missing or unreadable font; the catch then
                    // leaves both typeface and preview unchanged.
                    typeface = Typeface.createFromAsset(getAssets(), "Fonts/" + fontName);
                    preview.setTypeface(typeface);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        fontList.setAdapter(fontAdapter);
        // Items are given after the adapter is attached; an empty list from listFonts leaves the
        // strip empty.
        fontAdapter.setItems(listFonts());

        // Offline, no banner or interstitial is requested at all.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBanner();
            showDirectOrNormalAd();
        }
    }

    /**
     * File names in assets Fonts/, as FontAdapter loads them.
     */
    private ArrayList<String> listFonts() {
        // Stays empty if listing the assets fails, so callers always get a list, never null.
        ArrayList<String> fonts = new ArrayList<>();
        try {
            String[] names = getAssets().list("Fonts");
            // Sorting makes the strip alphabetical, for example "a.ttf" before "b.ttf".
            Arrays.sort(names);
            fonts.addAll(Arrays.asList(names));
        } catch (Exception e) {
            Logger.logException(e);
        }
        return fonts;
    }

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Any exception while building or showing the dialog is logged and the current
                // colour is kept.
                ColorDialogBuilder.createDialog(getHostActivity())
                        .setTitle(R.string.title_choose_color)
                        .setSelectedColor(textColor)
                        .setColorShape(ColorPickerView.ColorShape.CIRCLE)
                        .setDensity(8)
                        .setPositiveButton(R.string.btn_ok, new ColorSelectListener() {
                            public void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // OK stores the picked colour for saving and paints the preview
                                // with it; Cancel changes nothing.
                                dialog.dismiss();
                                textColor = selectedColor;
                                preview.setTextColor(textColor);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .build()
                        .show();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = textInput.getText().toString();
            // Text made only of spaces or newlines, such as "  \n ", trims to empty and is refused
            // with a message instead of saving.
            if (text.trim().length() == 0) {
                permissionHelper.showMessage(getHostActivity(), getString(R.string.text_msg_empty));
                return;
            }
            // If saving throws, no result is set and the screen stays open with an error message.
            try {
                Intent intent = new Intent();
                intent.putExtra("text_path", saveTextImage(text));
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                Logger.logException(e);
                permissionHelper.showMessage(getHostActivity(), getString(R.string.msg_failed_to_save_image));
            }
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing returns no intent, so the caller gets no "text_path".
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Draws each line of the text at 48sp on a transparent bitmap just large enough to hold it.
     */
    private String saveTextImage(String text) throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(textColor);
        // 48sp becomes pixels through the display metrics; with a scaled density of 2 the text
        // size is 96 pixels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this is the full height of one line from its top to the bottom of
        // its descenders.
        float lineHeight = metrics.descent - metrics.ascent;
        // split drops trailing empty strings, so "ab\n\n" yields one line and trailing newlines
        // add no height.
        String[] lines = text.split("\n");
        // Starting at 1 keeps the width positive even if every line measures 0.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // A quarter of a line on each side; a line height of 112 gives 28 pixels.
        int padding = (int) (lineHeight / 4);
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 2 * padding,
                (int) Math.ceil(lineHeight * lines.length) + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], padding, padding - metrics.ascent + i * lineHeight, paint);
        }

        // A timestamp in the name gives each apply its own file in the app's private files folder.
        File file = new File(getFilesDir(), "text_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // The finally block closes the stream even when compress throws; the exception still
        // reaches the apply listener.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        // The bitmap is not needed after writing, so its pixel memory is released here.
        bitmap.recycle();
        Logger.log(TAG, "text_path:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
