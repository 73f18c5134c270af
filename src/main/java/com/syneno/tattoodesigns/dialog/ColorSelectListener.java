package com.syneno.tattoodesigns.dialog;

import android.content.DialogInterface;

/**
 * Told of the colour selected when the colour dialog's positive button is pressed, along with
 * every colour the picker offers.
 */
public interface ColorSelectListener {
    void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
