/*
 * Lists what the line chart reads from one data set: entries by index from 0 to getEntryCount() -
 * 1, the y range over those entries, and the styling of the line, its circles, value labels and
 * area fill.
 */
package com.lornevel.lib.chart.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.lornevel.lib.chart.data.Entry;
import com.lornevel.lib.chart.formatter.DefaultValueFormatter;
import com.lornevel.lib.chart.formatter.IFillFormatter;

/** What the line chart reads from a data set to draw it. */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    float getCircleRadius();

    float getCircleHoleRadius();

    int getCircleHoleColor();

    float getValueTextSize();

    int getValueTextColor();

    DefaultValueFormatter getValueFormatter();

    boolean isDrawFilledEnabled();

    IFillFormatter getFillFormatter();

    Drawable getFillDrawable();
}
