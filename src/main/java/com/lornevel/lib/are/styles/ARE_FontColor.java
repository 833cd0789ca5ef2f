package com.lornevel.lib.are.styles;

import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import com.lornevel.lib.are.AREditText;

import com.lornevel.lib.are.colorpicker.ColorPickerListener;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;

/**
 * Text colour. Its button opens and closes the toolbar's palette (checked = open). A colour picked
 * there colours the selection, and the text typed next, with a ForegroundColorSpan.
 */
public class ARE_FontColor extends ARE_ABS_Style {
    private static final int BLACK = 0xFF333333;
    private static final int WHITE = 0xFFFFFFFF;

    private final ARE_Toolbar mToolbar;
    /** The plain text colour of the focused editor: white in templates 41-79, else #333333. */
    private int mBlackColor = BLACK;
    /** Colour picked for the text typed next; null = keep the colour found there. */
    private Integer mColor;

    public ARE_FontColor(ImageView imageView, ARE_Toolbar toolbar) {
        super(imageView);
        mToolbar = toolbar;
    }

    @Override
    public void setListenerForImageView(ImageView imageView) {
        imageView.setOnClickListener(v -> {
            if (mChecked) {
                unCheckedImageView();
                mToolbar.toggleColorPalette(false);
            } else {
                mToolbar.hideFontSizePicker();
                setChecked(true);
                mToolbar.toggleColorPalette(true);
            }
        });
    }

    @Override
    public void setEditText(AREditText editText) {
        super.setEditText(editText);
        mColor = null;
    }

    public boolean getFontColorChecked() {
        return mChecked;
    }

    public void unCheckedImageView() {
        setChecked(false);
    }

    public ColorPickerListener getColorPickerListener() {
        return color -> {
            mColor = color;
            if (mEditText == null) return;
            int start = mEditText.getSelectionStart(), end = mEditText.getSelectionEnd();
            if (start >= 0 && start < end) {
                mEditText.saveUndoState();
                applyColor(mEditText.getEditableText(), start, end, color);
            }
        };
    }

    /** templateNo is the number of the focused caption's photo template, 0 for plain text. */
    public void setBlackColor(int templateNo) {
        mBlackColor = templateNo > 40 && templateNo < 80 ? WHITE : BLACK;
        mToolbar.setBlackColor(mBlackColor);
    }

    public void applyBlackColor() {
        mToolbar.setBlackColor(mBlackColor);
        mToolbar.setCheckedBlackColor();
    }

    @Override
    public void applyStyle(Editable s, int start, int end) {
        if (mColor != null) applyColor(s, start, end, mColor);
    }

    private void applyColor(Editable s, int start, int end, int color) {
        for (ForegroundColorSpan span : s.getSpans(start, end, ForegroundColorSpan.class)) {
            // Typing inside a run of this colour: the run already stretches over the new text.
            if (span.getForegroundColor() == color && s.getSpanStart(span) <= start && s.getSpanEnd(span) >= end) return;
        }
        replaceSpans(s, start, end, new ForegroundColorSpan(color));
    }

    @Override
    protected boolean isMine(Object span) {
        return span instanceof ForegroundColorSpan;
    }

    @Override
    protected Object copyOf(Object span) {
        return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
    }

    @Override
    public void updateCheckStatus(Editable s, int start, int end) {
        mColor = null;
        int at = start == end ? start - 1 : start;
        ForegroundColorSpan[] spans = at < 0 ? new ForegroundColorSpan[0] : s.getSpans(at, at + 1, ForegroundColorSpan.class);
        if (spans.length > 0) {
            mToolbar.setColorPaletteColor(spans[spans.length - 1].getForegroundColor());
        } else {
            mToolbar.setCheckedBlackColor();
        }
    }
}
