// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry here serves:
// what a seek reports to its listener.
package com.warkiz.widget;

public class SeekParams {
    public IndicatorSeekBar seekBar;
    /** Current value, between the bar's min and max. */
    public int progress;
    /** The same value as a float: tenths on a bar whose progress is a float. */
    public float progressFloat;
    public boolean fromUser;
    /** Index of the tick the thumb is on (0 = first), when the bar has ticks. */
    public int thumbPosition;
    public String tickText;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
