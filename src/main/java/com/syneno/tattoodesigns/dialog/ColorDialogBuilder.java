/*
 * Both the AlertDialog.Builder and the ColorPickerView are made in the private constructor. Each
 * setter forwards to one of them, so setters can be called in any order before build(). The
 * positive button reads the picker's selection at click time. build() wraps the picker in a padded
 * frame and makes it the dialog's view.
 */
package com.syneno.tattoodesigns.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.syneno.tattoodesigns.colorpicker.ColorChangeListener;
import com.syneno.tattoodesigns.colorpicker.ColorPickerView;

/**
 * Builds an alert dialog holding a ColorPickerView. Each setter returns the builder, so the calls
 * chain; build() makes the dialog.
 */
public class ColorDialogBuilder {

    private Context context;
    private AlertDialog.Builder builder;
    private ColorPickerView pickerView;

    /**
     * Private, so instances come only from createDialog.
     */
    private ColorDialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        pickerView = new ColorPickerView(context);
    }

    public static ColorDialogBuilder createDialog(Context context) {
        return new ColorDialogBuilder(context);
    }

    public ColorDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorDialogBuilder setSelectedColor(int color) {
        pickerView.setSelectedColor(color);
        return this;
    }

    public ColorDialogBuilder setColorShape(ColorPickerView.ColorShape colorShape) {
        pickerView.setColorShape(colorShape);
        return this;
    }

    public ColorDialogBuilder setDensity(int density) {
        pickerView.setDensity(density);
        return this;
    }

    public ColorDialogBuilder setColorChangeListener(ColorChangeListener listener) {
        pickerView.setColorChangeListener(listener);
        return this;
    }

    public ColorDialogBuilder setPositiveButton(int textId, final ColorSelectListener listener) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The colour is read when the button is pressed, so changes made in the picker
                // after setSelectedColor are the ones reported. With a null listener the button
                // just closes the dialog.
                if (listener != null) {
                    listener.onColorSelected(dialog, pickerView.getSelectedColor(), pickerView.getAllColors());
                }
            }
        });
        return this;
    }

    public ColorDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /**
     * Call this once per builder: the picker is added to a new frame, and a view that already has
     * a parent can't be added again.
     */
    public AlertDialog build() {
        FrameLayout frame = new FrameLayout(context);
        // Converts 16dp to pixels, for example 32 at density 2.0. The bottom padding is left at 0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, 0);
        frame.addView(pickerView);
        builder.setView(frame);
        return builder.create();
    }
}
