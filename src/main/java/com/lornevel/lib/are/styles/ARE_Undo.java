package com.lornevel.lib.are.styles;

import android.widget.ImageView;

import com.lornevel.lib.are.AREditText;

/** Its button takes the bound editor one edit back (undo). */
public class ARE_Undo {
    private AREditText mEditText;

    public ARE_Undo(ImageView imageView) {
        imageView.setOnClickListener(v -> {
            if (mEditText != null) mEditText.undo();
        });
    }

    public void setEditText(AREditText editText) {
        mEditText = editText;
    }
}
