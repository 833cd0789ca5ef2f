/*
 * Contract for one toolbar formatting action: it applies a style to a text range, tracks its
 * checked state, and links to an editor and a button image.
 */
package com.lornevel.lib.are.styles;

import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

public interface IARE_Style {

    boolean getIsChecked();

    void applyStyle(Editable s, int start, int end);

    EditText getEditText();

    void setListenerForImageView(ImageView imageView);

    ImageView getImageView();

    void setChecked(boolean b);
}
