// Stand-in for the wava view-animation library (not served by Maven Central), written from
// LoginActivity's calls: YoYo.with(technique).duration(ms).interpolate(i).playOn(view).
package com.github.hujiaweibujidao.wava;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;

public class YoYo {

    private final Techniques technique;
    private long duration = 1000;
    private TimeInterpolator interpolator;

    private YoYo(Techniques technique) {
        this.technique = technique;
    }

    public static YoYo with(Techniques technique) {
        return new YoYo(technique);
    }

    public YoYo duration(long duration) {
        this.duration = duration;
        return this;
    }

    public YoYo interpolate(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public void playOn(View target) {
        Animator animator = technique.build(target);
        animator.setDuration(duration);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.start();
    }
}
