package com.meg7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the CustomShapeImageView library's SvgImageView (not served): an image view whose
 * picture and background are clipped to a mask shape, here a card with rounded corners (the
 * radius is a tenth of the shorter side).
 */
public class SvgImageView extends AppCompatImageView {
    private final Path clip = new Path();

    public SvgImageView(Context context) {
        this(context, null);
    }

    public SvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 10f;
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restore();
    }
}
