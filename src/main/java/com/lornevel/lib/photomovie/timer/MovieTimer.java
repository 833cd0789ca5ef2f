/*
 * Tracks three states through mRunning and mPaused: stopped, running and paused. While running,
 * run is posted on the main-thread handler and reposts itself, computing elapsed time from
 * mStartTime. Pausing stores the elapsed time, and resuming backdates mStartTime by that amount.
 * Reaching the duration reports the duration as the last update, then onMovieEnd.
 */
package com.lornevel.lib.photomovie.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Ticks on the main thread about every FRAME_INTERVAL ms. Time that passes while paused does
 * not count; at the end the movie starts again from 0 when looping, otherwise it stops.
 */
public class MovieTimer implements IMovieTimer, Runnable {
    private static final int FRAME_INTERVAL = 33;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MovieListener mListener;
    private int mDuration;
    private boolean mLoop;
    private boolean mRunning;
    private boolean mPaused;
    private long mStartTime;
    private int mElapsed;

    @Override
    public void start() {
        // Ignored while running or when the duration is not positive, so setDuration must be
        // called first.
        if (mRunning || mDuration <= 0) {
            return;
        }
        mRunning = true;
        if (mPaused) {
            mPaused = false;
            // Example: paused at 1200 ms and resumed at uptime T, the start becomes T-1200, so the
            // next tick reports about 1200.
            mStartTime = SystemClock.uptimeMillis() - mElapsed;
            if (mListener != null) mListener.onMovieResumed();
        } else {
            mElapsed = 0;
            mStartTime = SystemClock.uptimeMillis();
            if (mListener != null) mListener.onMovieStarted();
        }
        // A plain post runs the first tick right away instead of after one frame interval.
        mHandler.post(this);
    }

    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }
        mHandler.removeCallbacks(this);
        // Elapsed time is taken from the clock here, not from the last tick.
        mElapsed = (int) (SystemClock.uptimeMillis() - mStartTime);
        mRunning = false;
        mPaused = true;
        if (mListener != null) mListener.onMoviePaused();
    }

    @Override
    public void stop() {
        // Notifies no listener, and clears the pause so the next start begins at 0 with
        // onMovieStarted.
        mHandler.removeCallbacks(this);
        mRunning = false;
        mPaused = false;
        mElapsed = 0;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    @Override
    public void setMovieListener(MovieListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        // A tick that runs after the timer has stopped does nothing.
        if (!mRunning) {
            return;
        }
        mElapsed = (int) (SystemClock.uptimeMillis() - mStartTime);
        // Example: with a duration of 3000 and a tick at 3010, the listener gets exactly 3000 and
        // then onMovieEnd.
        if (mElapsed >= mDuration) {
            if (mListener != null) {
                mListener.onMovieUpdate(mDuration);
                mListener.onMovieEnd();
            }
            mRunning = false;
            // Resetting both fields first makes start take its fresh-start branch, so a loop fires
            // onMovieStarted and counts again from 0.
            mElapsed = 0;
            if (mLoop) {
                start();
            }
            return;
        }
        if (mListener != null) mListener.onMovieUpdate(mElapsed);
        mHandler.postDelayed(this, FRAME_INTERVAL);
    }
}
