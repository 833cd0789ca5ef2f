package com.lornevel;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ShadowViewAnimator, whose setDisplayedChild does not wrap an index past the
 * last child as the framework does: a ViewAnimator (FlipView) then starts on its second child, so
 * every unflipped FlipView read as flipped. With no methods of its own, the framework's code runs.
 * Named in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class FrameworkViewAnimator extends ShadowViewGroup {
}
