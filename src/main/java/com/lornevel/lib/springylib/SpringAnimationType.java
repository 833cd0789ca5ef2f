package com.lornevel.lib.springylib;

/**
 * The view property a SpringyAnimator moves.
 */
public enum SpringAnimationType {
    /** scaleX and scaleY together */
    SCALEXY
}
