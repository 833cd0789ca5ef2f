package com.lornevel.lib.are.styles;

import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

import com.lornevel.lib.are.AREditText;

/**
 * What the toolbar's styles share: the button, the editor they act on and the checked state
 * (shown as the button's selected state).
 */
public abstract class ARE_ABS_Style implements IARE_Style {
    protected final ImageView mImageView;
    protected AREditText mEditText;
    protected boolean mChecked;

    protected ARE_ABS_Style(ImageView imageView) {
        mImageView = imageView;
        if (imageView != null) setListenerForImageView(imageView);
    }

    public void setEditText(AREditText editText) {
        mEditText = editText;
    }

    @Override
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public boolean getIsChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean b) {
        mChecked = b;
        if (mImageView != null) mImageView.setSelected(b);
    }

    /** Called when the cursor or selection moves (not while typing). */
    public void updateCheckStatus(Editable s, int start, int end) {
    }

    /** Replaces spans of this style's kind over [start, end) with the given one (none = cut out). */
    protected void replaceSpans(Editable s, int start, int end, Object span) {
        for (Object old : s.getSpans(start, end, Object.class)) {
            if (!isMine(old)) continue;
            int ss = s.getSpanStart(old), se = s.getSpanEnd(old);
            if (se <= start || ss >= end) continue;
            s.removeSpan(old);
            if (ss < start) s.setSpan(copyOf(old), ss, start, Editable.SPAN_EXCLUSIVE_INCLUSIVE);
            if (se > end) s.setSpan(copyOf(old), end, se, Editable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (span != null && start < end) s.setSpan(span, start, end, Editable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    protected boolean isMine(Object span) {
        return false;
    }

    protected Object copyOf(Object span) {
        return span;
    }
}
