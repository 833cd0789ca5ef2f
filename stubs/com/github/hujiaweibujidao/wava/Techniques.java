// Stand-in for the wava view-animation library (not served by Maven Central), written from
// LoginActivity's calls: the two named animations it plays.
package com.github.hujiaweibujidao.wava;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public enum Techniques {
    /** A sideways shake with a slight rock: "no". */
    Wobble {
        @Override
        Animator build(View target) {
            float w = target.getWidth();
            float one = w > 0 ? w / 100f : 5f;
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(target, View.TRANSLATION_X, 0, -25 * one, 20 * one, -15 * one, 10 * one, -5 * one, 0),
                    ObjectAnimator.ofFloat(target, View.ROTATION, 0, -5, 3, -3, 2, -1, 0));
            return set;
        }
    },
    /** Fades in while rising a quarter of its height. */
    FadeInUp {
        @Override
        Animator build(View target) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(target, View.ALPHA, 0, 1),
                    ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, target.getHeight() / 4f, 0));
            return set;
        }
    };

    abstract Animator build(View target);
}
