/*
 * Wraps one ValueAnimator running from 0 to 1 and relays its start, each frame and its end to a
 * single SimpleValueAnimatorListener. The constructor registers this object as both the animator's
 * listener and its update listener, so every callback passes through here. A do-nothing listener
 * stands in until one is set, so the relays need no null checks.
 */
package com.lornevel.lib.simplecropview.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * SimpleValueAnimator on the platform ValueAnimator.
 */
public class ValueAnimatorV14 implements SimpleValueAnimator, Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {
    /**
     * Placeholder listener used before addAnimatorListener is called or when it is given null.
     */
    private static final SimpleValueAnimatorListener NONE = new SimpleValueAnimatorListener() {
        @Override public void onAnimationStarted() {}
        @Override public void onAnimationUpdated(float scale) {}
        @Override public void onAnimationFinished() {}
    };

    private final ValueAnimator animator;
    private SimpleValueAnimatorListener animatorListener = NONE;

    public ValueAnimatorV14(Interpolator interpolator) {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void startAnimation(long duration) {
        // A negative duration leaves the previously set duration in place instead of passing it to
        // setDuration.
        if (duration >= 0) {
            animator.setDuration(duration);
        }
        animator.start();
    }

    @Override
    public void cancelAnimation() {
        animator.cancel();
    }

    @Override
    public boolean isAnimationStarted() {
        return animator.isStarted();
    }

    @Override
    public void addAnimatorListener(SimpleValueAnimatorListener animatorListener) {
        // Null resets to the placeholder rather than being stored.
        this.animatorListener = animatorListener != null ? animatorListener : NONE;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animatorListener.onAnimationStarted();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animatorListener.onAnimationFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // onAnimationEnd follows a cancel and reports the finish.
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated fraction has the interpolator applied; since the range is 0 to 1 it equals
        // the animated value.
        animatorListener.onAnimationUpdated(animation.getAnimatedFraction());
    }
}
