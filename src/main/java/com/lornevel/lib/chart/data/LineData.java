/*
 * Keeps the line chart's data sets and the lowest and highest y across them, computed when
 * constructed and again each time notifyDataChanged is called.
 */
package com.lornevel.lib.chart.data;

import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;

import java.util.List;

/** The data sets of a line chart and their common value range. */
public class LineData {

    private final List<ILineDataSet> dataSets;
    private float yMin, yMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Recomputes the range after a data set changed. */
    public void notifyDataChanged() {
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            // Empty sets are skipped so their 0..0 range cannot pull the bounds to zero.
            if (set.getEntryCount() == 0) continue;
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
        // With no entries at all the sentinels stay crossed, so both bounds become 0.
        if (yMin > yMax) yMin = yMax = 0f;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
