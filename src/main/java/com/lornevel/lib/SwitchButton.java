/*
 * Toggles through View's click path. onTouchEvent passes events on to View's handling unless touch
 * is disabled, and a completed tap reaches performClick, which toggles and then runs the click
 * listeners. setChecked returns early when the state does not change, so the listener fires once
 * per real change. The measured size defaults to 44 by 26 dp, and the drawing is capped at 42 by
 * 24 dp and centred.
 */
package com.lornevel.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;

import com.lornevel.vivibook.R;

/**
 * An on/off switch: a rounded track (primary colour when on, grey when off) with a white knob on
 * the right or left. A tap toggles it unless touch is disabled (then the touch goes to the row
 * around it); the listener hears every change, also one made by setChecked.
 */
public class SwitchButton extends View implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    /**
     * disableTouch is also mirrored into clickable, so a disabled switch neither handles nor
     * claims touches.
     */
    private boolean checked, disableTouch;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
        // Turning clickable off as well lets the row around the switch handle its own clicks.
        setClickable(!disableTouch);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same state again neither redraws nor notifies.
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
        // The listener is called after the state and redraw change, so isChecked already gives the
        // new value.
        if (listener != null) listener.onCheckedChanged(this, checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        // Toggles first, so any click listener sees the new state.
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false gives up the whole gesture, so the parent gets the touch.
        return !disableTouch && super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // Asks for 44 by 26 dp; resolveSize keeps an exact or smaller size from the parent.
        setMeasuredDimension(resolveSize((int) (44 * dp), widthMeasureSpec), resolveSize((int) (26 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        // Caps the track so a larger view still draws a 42 by 24 dp switch in its centre.
        float h = Math.min(getHeight(), 24 * dp), w = Math.min(getWidth(), 42 * dp);
        float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        track.set(left, top, left + w, top + h);
        paint.setColor(checked ? ContextCompat.getColor(getContext(), R.color.colorPrimary) : 0xFFBDBDBD);
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        // The knob is 2 dp smaller than half the track height, leaving a border of track around
        // it.
        float r = h / 2 - 2 * dp;
        paint.setColor(0xFFFFFFFF);
        // The knob centre sits half a track height in from the chosen end, so it touches the
        // rounded end.
        canvas.drawCircle(checked ? track.right - h / 2 : track.left + h / 2, track.centerY(), r, paint);
    }
}
