/*
 * Draws an HSV picker from one hsv array read by both touch handling and drawing: a
 * hue-and-saturation wheel and, at the right edge, a brightness bar. onSizeChanged builds the
 * wheel shader and places the bar with the same radius and centerX helpers that drawing and touch
 * use. A touch starting on the bar changes brightness only; elsewhere the finger's angle and
 * distance set hue and saturation, and each change redraws and reports the colour.
 */
package com.lornevel.lib.colorpickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel with a brightness bar beside it. Around the wheel runs the hue, from its centre
 * (white) to its rim the saturation; the bar sets the brightness from full (top) to black
 * (bottom). Every touch reports the new colour to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    /**
     * Hue in degrees 0..360, saturation and brightness 0..1; starts as white.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangedListener listener;
    /**
     * Chosen on ACTION_DOWN so a drag keeps editing one control throughout.
     */
    private boolean touchingBar;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color, boolean callback) {
        Color.colorToHSV(color, hsv);
        invalidate();
        // The listener hears only when callback is true, and gets the colour rebuilt from hsv
        // rather than the argument itself.
        if (callback && listener != null) listener.onColorChanged(Color.HSVToColor(hsv));
    }

    private float radius() {
        float barSpace = barWidth() * 2;
        // Fits the wheel in the space left of two bar widths, minus room for the marker stroke,
        // never below 1; at density 1 in a 400 by 300 view this is min(352, 300) / 2 - 6 = 144.
        return Math.max(1f, Math.min(getWidth() - barSpace, getHeight()) / 2f - markerPaint.getStrokeWidth() * 2);
    }

    private float barWidth() {
        return 24 * getResources().getDisplayMetrics().density;
    }

    private float centerX() {
        return (getWidth() - barWidth() * 2) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = centerX(), cy = h / 2f, r = radius();
        int[] hues = new int[13];
        // Thirteen stops 30 degrees apart, the last equal to the first, so the sweep closes
        // without a seam.
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        // White at the centre fading to transparent at the rim, laid over the hues so saturation
        // grows outward.
        Shader white = new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
        float bw = barWidth();
        bar.set(w - bw * 1.5f, cy - r, w - bw * 0.5f, cy + r);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches from half a bar width left of the bar onward count as the bar.
            touchingBar = event.getX() > bar.left - barWidth() / 2f;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
        }
        if (touchingBar) {
            // Top of the bar gives 1 and bottom 0, clamped; a touch a quarter of the way down
            // gives 0.75.
            hsv[2] = 1f - Math.max(0f, Math.min(1f, (event.getY() - bar.top) / bar.height()));
        } else {
            float dx = event.getX() - centerX(), dy = event.getY() - getHeight() / 2f;
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            // atan2 gives -180..180 with y pointing down; adding 360 and taking the remainder maps
            // -90 to 270.
            hsv[0] = (angle + 360f) % 360f;
            // Distance from centre over radius, capped so touches outside the wheel give full
            // saturation.
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        }
        invalidate();
        if (listener != null) listener.onColorChanged(Color.HSVToColor(hsv));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = centerX(), cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        // darken the wheel to the chosen brightness
        markerPaint.setStyle(Paint.Style.FILL);
        // A black circle over the wheel with alpha (1 - v) * 255, so v 0.25 gives alpha 191.
        markerPaint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, r, markerPaint);

        barPaint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom,
                Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}), Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bar, bar.width() / 2f, bar.width() / 2f, barPaint);

        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        double a = Math.toRadians(hsv[0]);
        float mx = cx + (float) (Math.cos(a) * hsv[1] * r), my = cy + (float) (Math.sin(a) * hsv[1] * r);
        float mr = markerPaint.getStrokeWidth() * 2;
        canvas.drawCircle(mx, my, mr, markerPaint);
        markerPaint.setColor(Color.GRAY);
        canvas.drawCircle(bar.centerX(), bar.top + (1f - hsv[2]) * bar.height(), bar.width() / 2f, markerPaint);
    }
}
