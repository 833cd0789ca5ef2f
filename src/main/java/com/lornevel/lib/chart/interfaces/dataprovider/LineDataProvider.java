package com.lornevel.lib.chart.interfaces.dataprovider;

import com.lornevel.lib.chart.data.LineData;

/** A chart that holds line data. */
public interface LineDataProvider {
    LineData getLineData();
}
