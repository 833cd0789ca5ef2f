/*
 * Holds one line's entries under a label, caches their lowest and highest y, and carries the
 * styling the chart reads through ILineDataSet: line colour and width, circle and hole colours and
 * radii, value text size, colour and formatter, and the fill settings. The range is computed in
 * setValues and again by notifyDataSetChanged, which has to be called after the entry list is
 * changed in place, because getYMin and getYMax only return the cached values.
 */
package com.lornevel.lib.chart.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lornevel.lib.chart.formatter.DefaultValueFormatter;
import com.lornevel.lib.chart.formatter.IFillFormatter;
import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with its line, circle, value and fill styling. */
public class LineDataSet implements ILineDataSet {

    /**
     * Never null once constructed; the caller's list is kept as is, not copied, so edits to it
     * show up here but leave yMin and yMax stale until notifyDataSetChanged runs.
     */
    private List<Entry> values;
    private final String label;
    private float yMin, yMax;
    private int color = Color.BLACK, circleColor = Color.BLACK, circleHoleColor = Color.WHITE;
    private int valueTextColor = Color.BLACK;
    private float lineWidth = 1f, circleRadius = 4f, circleHoleRadius = 2f, valueTextSize = 10f;
    private boolean drawIcons, drawFilled;
    /**
     * One decimal digit with grouped thousands, so 1234.56 becomes 1,234.6 in an English locale.
     */
    private DefaultValueFormatter valueFormatter = new DefaultValueFormatter(1);
    /**
     * Null until set; nothing in this class supplies a default fill formatter.
     */
    private IFillFormatter fillFormatter;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> values, String label) {
        this.label = label;
        setValues(values);
    }

    public void setValues(List<Entry> values) {
        // A null list is replaced by an empty one, so the other methods never see null.
        this.values = values == null ? new ArrayList<>() : values;
        notifyDataSetChanged();
    }

    /** Recomputes the value range after the entries changed. */
    public void notifyDataSetChanged() {
        // Start from crossed sentinels so the first entry sets both bounds; for entries with y 3,
        // -1 and 5 the loop ends with yMin -1 and yMax 5.
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
        // No entries would leave the sentinels in place, so an empty set reports 0..0.
        if (values.isEmpty()) yMin = yMax = 0f;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        // Index must be within 0 to getEntryCount() - 1; List.get throws otherwise.
        return values.get(index);
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    public void setDrawIcons(boolean drawIcons) {
        this.drawIcons = drawIcons;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleHoleRadius(float circleHoleRadius) {
        this.circleHoleRadius = circleHoleRadius;
    }

    @Override
    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }

    public void setCircleHoleColor(int circleHoleColor) {
        this.circleHoleColor = circleHoleColor;
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueFormatter(DefaultValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    @Override
    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillFormatter(IFillFormatter fillFormatter) {
        this.fillFormatter = fillFormatter;
    }

    @Override
    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }
}
