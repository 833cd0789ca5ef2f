// Stand-in for the PatternLockView library's listener (not served by Maven Central), written
// from LoginActivity's calls.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** Hears a PatternLockView: a drawing starts, grows, ends with its dots, or is cleared. */
public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
