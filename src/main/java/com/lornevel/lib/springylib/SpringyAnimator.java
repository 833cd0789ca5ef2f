package com.lornevel.lib.springylib;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * Springs a view's property from a start value to an end value. Tension and friction are the
 * spring's stiffness and damping for a unit mass, so the damping ratio is
 * friction / (2 * sqrt(tension)): 100/10 gives 0.5, a short bounce.
 */
public class SpringyAnimator {

    private final SpringAnimationType type;
    private final float tension, friction, startValue, endValue;
    private int delay = 0;

    public SpringyAnimator(SpringAnimationType type, float tension, float friction, float startValue, float endValue) {
        this.type = type;
        this.tension = tension;
        this.friction = friction;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void startSpring(View view) {
        if (delay > 0) {
            view.postDelayed(() -> spring(view), delay);
        } else {
            spring(view);
        }
    }

    private void spring(View view) {
        if (type == SpringAnimationType.SCALEXY) {
            start(view, DynamicAnimation.SCALE_X);
            start(view, DynamicAnimation.SCALE_Y);
        }
    }

    private void start(View view, DynamicAnimation.ViewProperty property) {
        SpringForce force = new SpringForce(endValue)
                .setStiffness(Math.max(tension, 1f))
                .setDampingRatio(Math.max(friction / (2f * (float) Math.sqrt(Math.max(tension, 1f))), 0.01f));
        SpringAnimation animation = new SpringAnimation(view, property);
        animation.setSpring(force);
        animation.setStartValue(startValue);
        animation.start();
    }
}
