package com.lornevel.lib.are.styles;

import android.text.Editable;
import android.text.Spanned;
import android.widget.ImageView;

/**
 * A style that is on or off (bold, italic, underline, strikethrough). Its button sets it over the
 * selection (or takes it off when all the selection has it); with no selection it turns the
 * style on or off for the text typed next.
 */
public abstract class ARE_ABS_Toggle extends ARE_ABS_Style {

    protected ARE_ABS_Toggle(ImageView imageView) {
        super(imageView);
    }

    protected abstract Object newSpan();

    protected abstract boolean isStyleSpan(Object span);

    @Override
    protected boolean isMine(Object span) {
        return isStyleSpan(span);
    }

    @Override
    protected Object copyOf(Object span) {
        return newSpan();
    }

    @Override
    public void setListenerForImageView(ImageView imageView) {
        imageView.setOnClickListener(v -> toggle());
    }

    void toggle() {
        if (mEditText == null) {
            setChecked(!mChecked);
            return;
        }
        int start = mEditText.getSelectionStart(), end = mEditText.getSelectionEnd();
        if (start < end) {
            mEditText.saveUndoState();
            Editable s = mEditText.getEditableText();
            setChecked(!isCovered(s, start, end));
            applyStyle(s, start, end);
        } else {
            setChecked(!mChecked);
        }
    }

    @Override
    public void applyStyle(Editable s, int start, int end) {
        if (start >= end) return;
        if (!mChecked) {
            replaceSpans(s, start, end, null);
            return;
        }
        // Joins with the spans of this style that touch the range, so one span covers the run.
        int from = start, to = end;
        for (Object old : s.getSpans(Math.max(0, start - 1), Math.min(s.length(), end + 1), Object.class)) {
            if (!isMine(old) || (s.getSpanFlags(old) & Spanned.SPAN_COMPOSING) != 0) continue;
            from = Math.min(from, s.getSpanStart(old));
            to = Math.max(to, s.getSpanEnd(old));
            s.removeSpan(old);
        }
        s.setSpan(newSpan(), from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    @Override
    public void updateCheckStatus(Editable s, int start, int end) {
        if (start < 0) return;
        if (start == end) {
            setChecked(start > 0 && isCovered(s, start - 1, start));
        } else {
            setChecked(isCovered(s, Math.min(start, end), Math.max(start, end)));
        }
    }

    boolean isCovered(Editable s, int start, int end) {
        Object[] spans = s.getSpans(start, end, Object.class);
        for (int i = start; i < end; i++) {
            boolean found = false;
            for (Object span : spans) {
                if (isMine(span) && (s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0
                        && s.getSpanStart(span) <= i && s.getSpanEnd(span) > i) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
