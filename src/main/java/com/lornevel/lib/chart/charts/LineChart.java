/*
 * Implements LineDataProvider as a plain View that renders LineData itself. setData and
 * notifyDataSetChanged pass the data's y range to both YAxis objects. yPos maps values between the
 * left axis' minimum and maximum, and xPos maps each entry's x as a share of the set's last x. For
 * each data set, onDraw builds one path through the visible points, optionally fills beneath it,
 * strokes it, then draws the point circles and value labels. phaseX, driven by animateX, limits
 * how many points are drawn.
 */
package com.lornevel.lib.chart.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lornevel.lib.chart.components.ComponentBase;
import com.lornevel.lib.chart.components.YAxis;
import com.lornevel.lib.chart.data.Entry;
import com.lornevel.lib.chart.data.LineData;
import com.lornevel.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;

/**
 * A line chart drawn on a Canvas: for each data set a line through its entries (x spread over the
 * width, y between the left axis' minimum and maximum), the area under it filled down to the fill
 * formatter's line, a circle with a hole on each point and the formatted value above it.
 * animateX reveals the points from left to right. Touch, description, legend and axis lines are
 * not drawn.
 */
public class LineChart extends View implements LineDataProvider {

    private LineData data;
    /**
     * These are handed out for setup, but only axisLeft's minimum and maximum are read while
     * drawing.
     */
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase xAxis = new ComponentBase();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the fill tint and the point circles; setColor for each circle also replaces the
     * alpha of 60 left by the fill.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts the dp values used below (margins, line width, radii, text size) into px.
     */
    private final float density;
    /**
     * Share of points revealed, from 0 to 1; it stays at 1 unless animateX is running or has run.
     */
    private float phaseX = 1f;
    private boolean touchEnabled = true;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public ComponentBase getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    /** Recomputes the axis ranges from the data and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            // Both axes get the same y range from all data sets.
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    public void animateX(int durationMillis) {
        // Each call starts its own animator from 0, and the final frame leaves phaseX at 1,
        // showing all points.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float xPos(float x, float maxX) {
        // There is a 16 dp margin inside the padding on each side. x runs linearly from 0 to maxX
        // across that span, so x 5 with maxX 10 lands halfway; a non-positive maxX centres every
        // point.
        float left = getPaddingLeft() + 16 * density, right = getWidth() - getPaddingRight() - 16 * density;
        return maxX <= 0 ? (left + right) / 2 : left + (right - left) * x / maxX;
    }

    private float yPos(float y) {
        // The same mapping with an 8 dp margin at the top and bottom.
        float top = getPaddingTop() + 8 * density, bottom = getHeight() - getPaddingBottom() - 8 * density;
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        // The value is inverted because screen y grows downward. Example: min 0, max 100, top 8,
        // bottom 208 and y 25 give 208-200*0.25 = 158. A zero range divides by 1 to avoid division
        // by zero.
        return bottom - (bottom - top) * (y - axisLeft.getAxisMinimum()) / (range == 0 ? 1 : range);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) continue;
            // The last entry's x is the width reference, so entries are expected in ascending x.
            float maxX = set.getEntryForIndex(count - 1).getX();
            // ceil and max keep at least one point at every phase. Example: 10 entries at phase
            // 0.25 show ceil(2.5) = 3.
            int shown = Math.max(1, (int) Math.ceil(count * phaseX));

            Path line = new Path();
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) line.moveTo(xPos(e.getX(), maxX), yPos(e.getY()));
                else line.lineTo(xPos(e.getX(), maxX), yPos(e.getY()));
            }

            // An area needs at least two points, so a single visible point gets no fill.
            if (set.isDrawFilledEnabled() && shown > 1) {
                // The fill level is in data units, taken from the formatter if one is set,
                // otherwise the axis minimum.
                float fillY = set.getFillFormatter() != null
                        ? set.getFillFormatter().getFillLinePosition(set, this) : axisLeft.getAxisMinimum();
                // A copy of the line, closed down to the fill level and back to the first point,
                // encloses the area under the visible points.
                Path fill = new Path(line);
                float lastX = xPos(set.getEntryForIndex(shown - 1).getX(), maxX);
                float firstX = xPos(set.getEntryForIndex(0).getX(), maxX);
                fill.lineTo(lastX, yPos(fillY));
                fill.lineTo(firstX, yPos(fillY));
                fill.close();
                Drawable drawable = set.getFillDrawable();
                canvas.save();
                // Clipping to that area lets the drawable or a full-canvas tint paint only inside
                // it; restore removes the clip before the line is stroked.
                canvas.clipPath(fill);
                if (drawable != null) {
                    // The drawable spans from the first to the last visible x, and from the top
                    // padding down to the fill level.
                    drawable.setBounds((int) firstX, getPaddingTop(), (int) lastX, (int) yPos(fillY));
                    drawable.draw(canvas);
                } else {
                    circlePaint.setColor(set.getColor());
                    // A translucent wash of the line colour, 60 out of 255.
                    circlePaint.setAlpha(60);
                    canvas.drawPaint(circlePaint);
                }
                canvas.restore();
            }

            linePaint.setColor(set.getColor());
            // The data set's line width is in dp.
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, linePaint);

            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(set.getValueTextSize() * density);
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                float cx = xPos(e.getX(), maxX), cy = yPos(e.getY());
                circlePaint.setColor(set.getCircleColor());
                canvas.drawCircle(cx, cy, set.getCircleRadius() * density, circlePaint);
                circlePaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(cx, cy, set.getCircleHoleRadius() * density, circlePaint);
                // The label's baseline sits 4 dp above the top of the point circle.
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), cx,
                        cy - set.getCircleRadius() * density - 4 * density, textPaint);
            }
        }
    }
}
