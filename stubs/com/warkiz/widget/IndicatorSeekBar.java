// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry here serves:
// a platform SeekBar with a float-taking min/max/progress, optional tick labels drawn under the
// track, and a listener that gets SeekParams while the user drags. With the layout attribute
// isb_progress_value_float="true" the bar moves in steps of 0.1 (progressFloat).
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The library's IndicatorSeekBar extends View; this one extends SeekBar, so SeekBar's int setMax,
 * setMin and setProgress also work, in raw steps (tenths on a float bar).
 */
public class IndicatorSeekBar extends SeekBar {
    private OnSeekChangeListener mListener;
    private int mScale = 1; // steps per unit: 10 when the progress is a float
    private int mTickCount;
    private String[] mTickTexts;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only isb_progress_value_float is read; the library's other attributes, such as isb_max
        // and isb_ticks_count, are ignored here.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("isb_progress_value_float".equals(attrs.getAttributeName(i)) && attrs.getAttributeBooleanValue(i, false)) {
                mScale = 10;
                super.setMax(getMax() * mScale);
                super.setMin(getMin() * mScale);
            }
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(Color.GRAY);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null && fromUser) mListener.onSeeking(params(true));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    private SeekParams params(boolean fromUser) {
        SeekParams p = new SeekParams(this);
        p.progressFloat = getProgress() / (float) mScale;
        p.progress = Math.round(p.progressFloat);
        p.fromUser = fromUser;
        // A step offset from min, where the library gives the index of the tick the thumb is on.
        p.thumbPosition = getProgress() - getMin();
        if (mTickTexts != null && p.thumbPosition >= 0 && p.thumbPosition < mTickTexts.length) {
            p.tickText = mTickTexts[p.thumbPosition];
        }
        return p;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    public void setMax(float max) {
        setMax(Math.round(max * mScale));
    }

    public void setMin(float min) {
        setMin(Math.round(min * mScale));
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress * mScale));
    }

    public void thumbColor(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setThumbDrawable(Drawable drawable) {
        setThumb(drawable);
    }

    public void setTickCount(int tickCount) {
        mTickCount = tickCount;
        invalidate();
    }

    public void customTickTexts(String[] texts) {
        mTickTexts = texts;
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTickTexts != null) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int) (mTextPaint.getTextSize() * 1.5f));
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTickTexts == null || mTickCount < 2) return;
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getHeight() - mTextPaint.descent();
        for (int i = 0; i < mTickCount && i < mTickTexts.length; i++) {
            canvas.drawText(mTickTexts[i], left + width * i / (mTickCount - 1), y, mTextPaint);
        }
    }
}
