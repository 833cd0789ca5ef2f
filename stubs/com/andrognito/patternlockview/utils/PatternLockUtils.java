// Stand-in for the PatternLockView library's helper (not served by Maven Central), written
// from LoginActivity's calls.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * The pattern as the ids of its dots in drawing order (row * dotCount + column), one
     * character each: on a 3x3 grid the top row left to right is "012".
     */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern == null) return "";
        for (PatternLockView.Dot dot : pattern) {
            sb.append(Character.forDigit(dot.getRow() * view.getDotCount() + dot.getColumn(), Character.MAX_RADIX));
        }
        return sb.toString();
    }
}
