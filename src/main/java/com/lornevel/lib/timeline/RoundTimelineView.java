package com.lornevel.lib.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One row's piece of a vertical timeline: a thin line down the middle of the view and a round
 * marker on it, of the given size and distance from the top, filled with the internal colour and
 * ringed in the line colour.
 */
public class RoundTimelineView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorSize;
    private int indicatorMargin;

    public RoundTimelineView(Context context) {
        this(context, null);
    }

    public RoundTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(Math.max(1f, 2 * density));
        fillPaint.setColor(Color.WHITE);
        indicatorSize = Math.round(12 * density);
        indicatorMargin = Math.round(16 * density);
    }

    public void setIndicatorSizeMargin(int size, int margin) {
        indicatorSize = size;
        indicatorMargin = margin;
        invalidate();
    }

    public void setIndicatorInternalColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        canvas.drawLine(cx, 0, cx, getHeight(), linePaint);
        float r = indicatorSize / 2f;
        float cy = indicatorMargin + r;
        canvas.drawCircle(cx, cy, r, linePaint);
        canvas.drawCircle(cx, cy, Math.max(0f, r - linePaint.getStrokeWidth()), fillPaint);
    }
}
