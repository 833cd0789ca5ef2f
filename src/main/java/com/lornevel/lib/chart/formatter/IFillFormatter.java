package com.lornevel.lib.chart.formatter;

import com.lornevel.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;

/** Gives the y value down to which the area under a line is filled. */
public interface IFillFormatter {
    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
