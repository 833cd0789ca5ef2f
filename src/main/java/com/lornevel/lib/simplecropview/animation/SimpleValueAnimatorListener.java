package com.lornevel.lib.simplecropview.animation;

public interface SimpleValueAnimatorListener {

    void onAnimationStarted();

    /** scale runs from 0 to 1, shaped by the animator's interpolator. */
    void onAnimationUpdated(float scale);

    void onAnimationFinished();
}
