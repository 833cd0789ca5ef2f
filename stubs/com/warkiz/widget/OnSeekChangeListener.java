// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry here serves:
// the listener that IndicatorSeekBar reports to.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
