package com.lornevel.lib.oblique;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lornevel.vivibook.R;

/**
 * An image view with one edge cut on a slant (attrs obliqueEdge and obliqueAngle). A bottom or
 * top cut drops by width × tan(angle) across the view; a right or left cut moves in by
 * height × tan(90° − angle). The templates lay two such views so the cuts run side by side.
 * It also carries the photo block's data: template number, photo file name and size ratio.
 */
public class ObliqueView extends AppCompatImageView {
    public static final int EDGE_NONE = 0, EDGE_BOTTOM = 1, EDGE_TOP = 2, EDGE_RIGHT = 3, EDGE_LEFT = 4;

    private final Path clipPath = new Path();
    private int edge = EDGE_NONE;
    private float angle = 8;

    private int templateNo = 1;
    private String name;
    private String ratio;

    public ObliqueView(Context context) {
        this(context, null);
    }

    public ObliqueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObliqueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObliqueView);
            edge = a.getInt(R.styleable.ObliqueView_obliqueEdge, EDGE_NONE);
            angle = a.getFloat(R.styleable.ObliqueView_obliqueAngle, angle);
            a.recycle();
        }
    }

    public void setData(int templateNo, String name, String ratio) {
        this.templateNo = templateNo;
        this.name = name;
        this.ratio = ratio;
    }

    public int getTemplateNo() {
        return templateNo;
    }

    public String getName() {
        return name;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        if (edge == EDGE_NONE) return;
        double tan = Math.tan(Math.toRadians(angle > 90 ? 180 - angle : angle));
        float dy = (float) Math.min(h, w * tan);
        float dx = (float) Math.min(w, h / Math.max(tan, 0.001));
        switch (edge) {
            case EDGE_BOTTOM:
                polygon(0, 0, w, 0, w, h - dy, 0, h);
                break;
            case EDGE_TOP:
                polygon(0, dy, w, 0, w, h, 0, h);
                break;
            case EDGE_RIGHT:
                polygon(0, 0, w, 0, w - dx, h, 0, h);
                break;
            default:
                polygon(dx, 0, w, 0, w, h, 0, h);
                break;
        }
    }

    private void polygon(float... xy) {
        clipPath.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) clipPath.lineTo(xy[i], xy[i + 1]);
        clipPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        if (clipPath.isEmpty()) {
            super.draw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
