package com.syneno.tattoodesigns.colorpicker;

/**
 * Told of each colour tapped in a ColorPickerView.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
