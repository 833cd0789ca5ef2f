/*
 * The animator moves phase from 0 to 3 over three pulse durations and then repeats. onDraw turns
 * phase into a size for each of three evenly spaced dots, so each dot is largest while phase
 * passes its index. stopAnim cancels the animator, sets phase back to 0 and redraws, leaving a
 * fixed resting frame.
 */
package com.lornevel.lib.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A busy indicator: three dots in a row that grow and shrink in turn. */
public class CircularZoom extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public CircularZoom(Context context) {
        this(context, null);
    }

    public CircularZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void setViewColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Starts the animation; duration is the time of one dot's pulse in milliseconds. */
    public void startAnim(int duration) {
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 3f);
        // One cycle covers three pulses: a duration of 400 gives a 1200 ms cycle. The long math
        // means a large value cannot overflow int.
        animator.setDuration(duration * 3L);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // At phase 0, the dots rest at 0.7, 0.4 and 0.7 of the largest radius.
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The width is split into three slots, so a radius of w/6 fills a slot's width and h/2
        // fills the height; the smaller one keeps each dot in bounds.
        float max = Math.min(w / 6f, h / 2f);
        float cy = getPaddingTop() + h / 2f;
        for (int i = 0; i < 3; i++) {
            // Each dot is largest while phase passes its index.
            float d = Math.abs(phase - i - 0.5f);
            // min(d, 3 - d) measures the distance around the cycle, so the last dot's pulse joins
            // smoothly with the first. At phase 1.5, dot 1 has d = 0 and scale 1.0, while dots 0
            // and 2 have d = 1 and shrink to 0.4.
            float scale = 0.4f + 0.6f * Math.max(0f, 1f - Math.min(d, 3f - d));
            // The dot centres sit at w/6, w/2 and 5w/6 from the left padding.
            float cx = getPaddingLeft() + w * (2 * i + 1) / 6f;
            canvas.drawCircle(cx, cy, max * scale, paint);
        }
    }
}
