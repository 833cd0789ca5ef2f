package com.lornevel.lib.chart.components;

/** A value axis; its range follows the chart's data and always includes zero. */
public class YAxis extends ComponentBase {

    private float axisMinimum, axisMaximum = 1f;

    public void calculate(float dataMin, float dataMax) {
        axisMinimum = Math.min(0f, dataMin);
        float max = Math.max(dataMax, axisMinimum + 1f);
        // room above the highest point for its value text
        axisMaximum = max + (max - axisMinimum) * 0.25f;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
