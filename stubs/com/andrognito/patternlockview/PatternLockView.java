// Stand-in for com.andrognito.patternlockview.PatternLockView (not served by Maven Central):
// a small pattern lock written from LoginActivity's calls. A square grid of dots; a finger
// dragged over the dots joins them, and lifting it reports the joined dots to the listeners.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** One dot of the grid. */
    public static class Dot {
        private final int row, column;

        /**
         * Each hit builds a new Dot, and Dot keeps Object's identity equality, so two Dots for the
         * same cell are never equal; the library instead hands out one shared Dot per cell through
         * Dot.of.
         */
        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    private int dotCount = 3;
    private int dotNormalSize = 24, dotSelectedSize = 48, pathWidth = 12;
    private boolean aspectRatioEnabled = false;
    private int viewMode = 0;   // 0 correct, 1 auto-draw, 2 wrong
    private int correctColor = 0xFFFFFFFF, normalColor = 0xFFFFFFFF, wrongColor = 0xFFF4511E;
    private boolean stealth = false;
    private boolean inputEnabled = true;
    private boolean tactile = true;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private boolean drawing = false;
    private float fingerX, fingerY;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        clearPattern();
    }

    public void setDotNormalSize(int size) {
        dotNormalSize = size;
        invalidate();
    }

    public void setDotSelectedSize(int size) {
        dotSelectedSize = size;
        invalidate();
    }

    public void setPathWidth(int width) {
        pathWidth = width;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    /** Any ratio keeps the grid square; the call is kept for the callers. */
    public void setAspectRatio(int aspectRatio) {
        requestLayout();
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    /**
     * The duration is ignored: a selected dot is drawn at its full size at once, where the library
     * animates it growing over this time.
     */
    public void setDotAnimationDuration(int duration) {
    }

    /**
     * The duration is ignored: when the finger lifts, the loose line to the finger simply
     * vanishes, where the library animates it back to the last dot.
     */
    public void setPathEndAnimationDuration(int duration) {
    }

    public void setCorrectStateColor(int color) {
        correctColor = color;
        invalidate();
    }

    public void setNormalStateColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setWrongStateColor(int color) {
        wrongColor = color;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        stealth = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactile = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        viewMode = 0;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            int side = (w > 0 && h > 0) ? Math.min(w, h) : Math.max(w, h);
            setMeasuredDimension(side, side);
        }
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    /** Centre of the dot in the given column, in view pixels. */
    private float getDotCenterX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    /** Centre of the dot in the given row, in view pixels. */
    private float getDotCenterY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private Dot hit(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                float dx = x - getDotCenterX(c), dy = y - getDotCenterY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    for (Dot d : pattern) {
                        if (d.row == r && d.column == c) return null;
                    }
                    return new Dot(r, c);
                }
            }
        }
        return null;
    }

    private void addDot(Dot dot) {
        pattern.add(dot);
        if (tactile) performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        List<Dot> copy = new ArrayList<>(pattern);
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onProgress(copy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = 0;
                drawing = true;
                for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onStarted();
                Dot first = hit(fingerX, fingerY);
                if (first != null) addDot(first);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return true;
                for (int h = 0; h < event.getHistorySize(); h++) {
                    Dot d = hit(event.getHistoricalX(h), event.getHistoricalY(h));
                    if (d != null) addDot(d);
                }
                Dot d = hit(fingerX, fingerY);
                if (d != null) addDot(d);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) return true;
                drawing = false;
                invalidate();
                if (!pattern.isEmpty()) {
                    List<Dot> done = new ArrayList<>(pattern);
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onComplete(done);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int stateColor = viewMode == 2 ? wrongColor : correctColor;
        if (!stealth && !pattern.isEmpty()) {
            pathPaint.setColor(stateColor);
            pathPaint.setStrokeWidth(pathWidth);
            for (int i = 1; i < pattern.size(); i++) {
                Dot a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine(getDotCenterX(a.column), getDotCenterY(a.row),
                        getDotCenterX(b.column), getDotCenterY(b.row), pathPaint);
            }
            if (drawing) {
                Dot last = pattern.get(pattern.size() - 1);
                canvas.drawLine(getDotCenterX(last.column), getDotCenterY(last.row), fingerX, fingerY, pathPaint);
            }
        }
        for (int r = 0; r < dotCount; r++) {
            for (int c = 0; c < dotCount; c++) {
                boolean selected = false;
                if (!stealth) {
                    for (Dot d : pattern) {
                        if (d.row == r && d.column == c) selected = true;
                    }
                }
                dotPaint.setColor(selected ? stateColor : normalColor);
                canvas.drawCircle(getDotCenterX(c), getDotCenterY(r),
                        (selected ? dotSelectedSize : dotNormalSize) / 2f, dotPaint);
            }
        }
    }
}
