package com.lornevel.lib.are.styles;

import android.text.Editable;
import android.text.style.AbsoluteSizeSpan;
import android.widget.ImageView;

import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;

/**
 * Font size. Its button opens and closes the toolbar's size slider (checked = open). A size set
 * there applies to the selection, and to the text typed next, as an absolute size in dp (stored
 * as font-size in px); the default size takes the size span away.
 */
public class ARE_FontSize extends ARE_ABS_Style {
    private final ARE_Toolbar mToolbar;
    /** Size in dp for the text typed next: null = keep, 0 = default. */
    private Integer mSize;

    public ARE_FontSize(ImageView imageView, ARE_Toolbar toolbar) {
        super(imageView);
        mToolbar = toolbar;
    }

    @Override
    public void setListenerForImageView(ImageView imageView) {
        imageView.setOnClickListener(v -> {
            if (mChecked) {
                unCheckedImageView();
                mToolbar.toggleFontSizePicker(false);
            } else {
                mToolbar.hideColorPalette();
                setChecked(true);
                mToolbar.toggleFontSizePicker(true);
            }
        });
    }

    @Override
    public void setEditText(AREditText editText) {
        super.setEditText(editText);
        mSize = null;
    }

    public boolean getFontSizeChecked() {
        return mChecked;
    }

    public void unCheckedImageView() {
        setChecked(false);
    }

    public void onFontSizeChange(int size, boolean isDefault) {
        mSize = isDefault ? 0 : size;
        if (mEditText == null) return;
        int start = mEditText.getSelectionStart(), end = mEditText.getSelectionEnd();
        if (start >= 0 && start < end) {
            mEditText.saveUndoState();
            applySize(mEditText.getEditableText(), start, end, mSize);
        }
    }

    @Override
    public void applyStyle(Editable s, int start, int end) {
        if (mSize != null) applySize(s, start, end, mSize);
    }

    private void applySize(Editable s, int start, int end, int size) {
        for (AbsoluteSizeSpan span : s.getSpans(start, end, AbsoluteSizeSpan.class)) {
            // Typing inside a run of this size: the run already stretches over the new text.
            if (span.getSize() == size && s.getSpanStart(span) <= start && s.getSpanEnd(span) >= end) return;
        }
        replaceSpans(s, start, end, size == 0 ? null : new AbsoluteSizeSpan(size, true));
    }

    @Override
    protected boolean isMine(Object span) {
        return span instanceof AbsoluteSizeSpan;
    }

    @Override
    protected Object copyOf(Object span) {
        AbsoluteSizeSpan a = (AbsoluteSizeSpan) span;
        return new AbsoluteSizeSpan(a.getSize(), a.getDip());
    }

    @Override
    public void updateCheckStatus(Editable s, int start, int end) {
        mSize = null;
    }
}
