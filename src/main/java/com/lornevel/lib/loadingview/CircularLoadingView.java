/*
 * A ValueAnimator turns startAngle from 0 to 360 degrees once a second, at a steady rate and
 * without end. Each update redraws the view, and onDraw paints a 270-degree arc starting at that
 * angle, with a stroke sized to the view. stopAnim cancels the animator; detaching from the window
 * calls it too, so the animator stops running once the view is detached.
 */
package com.lornevel.lib.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A spinning arc shown while a long task runs: startAnim() starts it, stopAnim() stops it. */
public class CircularLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float startAngle;

    public CircularLoadingView(Context context) {
        this(context, null);
    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A fixed, fully opaque colour written as ARGB.
        paint.setColor(0xFF3F51B5);
    }

    public void startAnim() {
        // Any running animator is stopped first, so repeated calls never leave two animators
        // redrawing the view.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            startAngle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, but at least 2 px: a 100x60 view gets a 6 px
        // stroke.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the oval's edge, so insetting by a full stroke width keeps the
        // whole line inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Canvas angles start at 3 o'clock and run clockwise, so the 90-degree opening goes round
        // as startAngle grows.
        canvas.drawArc(oval, startAngle, 270f, false, paint);
    }
}
