/*
 * Callback through which ColorPickerView reports the colour of a tapped swatch.
 */
package com.lornevel.lib.are.colorpicker;

public interface ColorPickerListener {

    void onPickColor(int color);
}
