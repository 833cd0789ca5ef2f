/*
 * Keeps one value, currentTime, which both the drag handler and the drawing read. A drag converts
 * the touch angle into whole minutes and then into dial units. The dial draws an arc, the pointer
 * and the centre label from the same value. The AM or PM flag is set only through currentPm and is
 * never changed by dragging. A caller reads getCurrentTime and isMove, and calls initMove to clear
 * the moved mark before the next setup.
 */
package com.lornevel.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A 12-hour clock dial. The time is held in units of 1800 per half day (150 per hour, 2.5 per
 * minute); the pointer sits at time / 1800 of a full turn from twelve o'clock. Dragging the
 * pointer sets the time (to whole minutes) and marks the dial as moved. The centre shows the time
 * and AM or PM.
 */
public class CircleAlarmTimerView extends View {
    /**
     * Dial units in one full turn (half a day): 720 minutes at 2.5 units each.
     */
    private static final double MAX_TIME = 1800;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Always within 0 to 1800; both initCurrentRadian and the touch handler wrap into that range.
     */
    private double currentTime;
    private boolean pm;
    /**
     * Set by any touch down or drag, even one that keeps the same time.
     */
    private boolean isMove;

    public CircleAlarmTimerView(Context context) {
        this(context, null);
    }

    public CircleAlarmTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF3F51B5);
        pointerPaint.setColor(0xFF3F51B5);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the time in dial units (0 to 1800), wrapping values outside that range. */
    public void initCurrentRadian(double time) {
        // The double modulo also maps negatives, e.g. -150 gives (-150 + 1800) % 1800 = 1650,
        // which is 11:00.
        currentTime = ((time % MAX_TIME) + MAX_TIME) % MAX_TIME;
        invalidate();
    }

    /** Clears the moved mark, as when the dial is set up again. */
    public void initMove() {
        isMove = false;
    }

    public void currentPm(boolean pm) {
        this.pm = pm;
        invalidate();
    }

    public boolean isMove() {
        return isMove;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    private float radius() {
        // 85% of half the smaller side, so the stroke and pointer dot fit inside the view.
        return Math.min(getWidth(), getHeight()) / 2f * 0.85f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking the drag; the request is released on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The x and y arguments are swapped and y is inverted, so the angle is measured
                // clockwise from twelve; a touch straight right of centre gives pi/2.
                double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
                if (angle < 0) angle += 2 * Math.PI;
                // pi/2 gives 180 minutes, so currentTime is 450 (3:00); the % 720 turns a rounded
                // full turn back into 0.
                double minutes = Math.round(angle / (2 * Math.PI) * 720) % 720;
                currentTime = minutes * 2.5;
                isMove = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        float stroke = Math.max(4f, r / 12f);
        circlePaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, r, circlePaint);
        float sweep = (float) (currentTime / MAX_TIME * 360);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // Canvas angles start at three o'clock, so -90 starts the arc at twelve.
        canvas.drawArc(oval, -90, sweep, false, arcPaint);
        double rad = Math.toRadians(sweep - 90);
        // The pointer dot sits at the end of the arc, 1.5 strokes in radius.
        canvas.drawCircle(cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), stroke * 1.5f, pointerPaint);

        // Units back to minutes, e.g. 1650 / 2.5 = 660, which gives 11:00; hour 0 is shown as 12.
        int total = (int) Math.round(currentTime / 2.5);
        int hour = total / 60;
        String time = String.format(Locale.US, "%d:%02d", hour == 0 ? 12 : hour, total % 60);
        textPaint.setTextSize(r / 2.5f);
        canvas.drawText(time, cx, cy, textPaint);
        textPaint.setTextSize(r / 5f);
        canvas.drawText(pm ? "PM" : "AM", cx, cy + r / 3f, textPaint);
    }
}
