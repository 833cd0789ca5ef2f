package com.lornevel.lib.simplecropview.animation;

/**
 * Runs a value from 0 to 1 over a given time and reports each step to its listener.
 */
public interface SimpleValueAnimator {

    void startAnimation(long duration);

    void cancelAnimation();

    boolean isAnimationStarted();

    /** Sets the one listener that gets the next animation's steps (a later call replaces it). */
    void addAnimatorListener(SimpleValueAnimatorListener animatorListener);
}
