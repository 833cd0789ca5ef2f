package com.lornevel.lib.are.styles;

import android.widget.ImageView;

import com.lornevel.lib.are.AREditText;

/** Its button takes the bound editor one edit forward (redo). */
public class ARE_Redo {
    private AREditText mEditText;

    public ARE_Redo(ImageView imageView) {
        imageView.setOnClickListener(v -> {
            if (mEditText != null) mEditText.redo();
        });
    }

    public void setEditText(AREditText editText) {
        mEditText = editText;
    }
}
