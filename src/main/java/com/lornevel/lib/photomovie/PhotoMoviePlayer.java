/*
 * Plays a photo movie by driving a timer whose callbacks land back here: each update asks the
 * renderer to draw that moment, and the start, pause, resume and end callbacks control the music
 * and are passed on to the movie listener. A player moves from idle to preparing and prepared,
 * then between started and paused, and back to idle on stop. prepare loads bitmaps on a shared
 * background thread and posts progress and the result to the main thread. A generation counter
 * drops results that arrive after a later prepare or stop.
 */
package com.lornevel.lib.photomovie;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lornevel.lib.photomovie.model.PhotoData;
import com.lornevel.lib.photomovie.render.GLSurfaceMovieRenderer;
import com.lornevel.lib.photomovie.timer.IMovieTimer;
import com.lornevel.lib.photomovie.timer.MovieTimer;
import com.lornevel.lib.photomovie.util.MLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a PhotoMovie: prepare loads the photos off the main thread, then start runs the timer,
 * which moves the renderer and the music along.
 */
public class PhotoMoviePlayer implements IMovieTimer.MovieListener {
    private static final String TAG = "PhotoMoviePlayer";
    /**
     * Only prepared or paused players can start, and only started ones can pause.
     */
    private static final int STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2, STATE_STARTED = 3, STATE_PAUSED = 4;
    /**
     * One thread shared by all players, so loads run one after another in submission order.
     */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

    private final Context mContext;
    /**
     * Load progress and results are posted here so listeners always run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IMovieTimer mTimer = new MovieTimer();
    private GLSurfaceMovieRenderer mRenderer;
    private IMovieTimer.MovieListener mMovieListener;
    private OnPreparedListener mOnPreparedListener;
    private PhotoMovie mPhotoMovie;
    private MediaPlayer mMusicPlayer;
    private int mState = STATE_IDLE;
    private boolean mLoop;
    /** Counts prepare and stop calls, so that a load finishing after them is dropped. */
    private int mGeneration;

    public PhotoMoviePlayer(Context context) {
        mContext = context;
        mTimer.setMovieListener(this);
    }

    public void setMovieRenderer(GLSurfaceMovieRenderer renderer) {
        mRenderer = renderer;
        // A renderer set after the data source still receives the current movie.
        if (mPhotoMovie != null) renderer.setPhotoMovie(mPhotoMovie);
    }

    public void setMovieListener(IMovieTimer.MovieListener listener) {
        mMovieListener = listener;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        // Kept here as well so onMovieEnd can tell whether the movie returns to PREPARED.
        mTimer.setLoop(loop);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setDataSource(PhotoMovie photoMovie) {
        // Stopping first drops any pending load and resets the state before the movie is replaced.
        stop();
        mPhotoMovie = photoMovie;
        mTimer.setDuration(photoMovie.getDuration());
        if (mRenderer != null) mRenderer.setPhotoMovie(photoMovie);
    }

    /**
     * Loads every photo's bitmap; onPrepared gets the loaded and total counts, onError comes
     * when no photo could be loaded.
     */
    public void prepare() {
        if (mPhotoMovie == null) {
            MLog.e(TAG, "prepare without a data source");
            return;
        }
        // Captured value compared with the field when the result arrives; a later prepare or stop
        // changes the field.
        final int generation = ++mGeneration;
        final List<PhotoData> photos = mPhotoMovie.getPhotoSource().getSourceData();
        // The screen's shorter side keeps a long movie's bitmaps within memory.
        final int maxSize = Math.min(mContext.getResources().getDisplayMetrics().widthPixels,
                mContext.getResources().getDisplayMetrics().heightPixels);
        // Captured now, so a listener set during the load does not get this load's callbacks.
        final OnPreparedListener listener = mOnPreparedListener;
        mState = STATE_PREPARING;
        sLoader.execute(() -> {
            int loaded = 0;
            for (int i = 0; i < photos.size(); i++) {
                // Photos that fail to load are counted out but do not stop the loop.
                if (photos.get(i).loadBitmap(maxSize)) loaded++;
                // Per photo, not per success; with 4 photos the second reports 0.5 whether it
                // loaded or not.
                final float progress = (i + 1) / (float) photos.size();
                if (listener != null) mMainHandler.post(() -> listener.onPreparing(this, progress));
            }
            final int prepared = loaded;
            mMainHandler.post(() -> {
                // A stop or another prepare ran meanwhile, so this result is stale and the state
                // is left alone.
                if (generation != mGeneration) {
                    return;
                }
                // An empty photo list also ends here, with onError.
                if (prepared == 0) {
                    mState = STATE_IDLE;
                    if (listener != null) listener.onError(this);
                } else {
                    mState = STATE_PREPARED;
                    // Reports, for example, 3 of 4 when one photo failed.
                    if (listener != null) listener.onPrepared(this, prepared, photos.size());
                }
            });
        });
    }

    /**
     * Starts a prepared movie or resumes a paused one; does nothing otherwise.
     */
    public void start() {
        if (mState == STATE_PREPARED || mState == STATE_PAUSED) {
            mState = STATE_STARTED;
            mTimer.start();
        }
    }

    public void pause() {
        if (mState == STATE_STARTED) {
            mState = STATE_PAUSED;
            mTimer.pause();
        }
    }

    public void stop() {
        // Makes any load still running finish unseen.
        mGeneration++;
        mTimer.stop();
        mState = STATE_IDLE;
        // The music is paused, not released; onMovieStarted seeks it back to the start.
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    /**
     * Sets the track played with the movie, or none for null; a track that cannot be opened
     * leaves the movie silent.
     */
    public void setMusic(Context context, Uri music) {
        // The previous track is released before a new one is opened, or when clearing with null.
        if (mMusicPlayer != null) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
        if (music == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, music);
            // Looping keeps a track shorter than the movie playing to the end.
            player.setLooping(true);
            player.prepare();
            mMusicPlayer = player;
            // If the movie is already playing, the new track starts at once instead of waiting for
            // the next start.
            if (isPlaying()) player.start();
        } catch (Exception e) {
            MLog.e(TAG, "cannot play music " + music + ": " + e);
            // On failure the player is released and mMusicPlayer stays null, so the music
            // callbacks skip it.
            player.release();
        }
    }

    @Override
    public void onMovieStarted() {
        if (mMusicPlayer != null) {
            // Each start of the movie restarts the track from the beginning.
            mMusicPlayer.seekTo(0);
            mMusicPlayer.start();
        }
        if (mMovieListener != null) mMovieListener.onMovieStarted();
    }

    @Override
    public void onMovieUpdate(int elapsedTime) {
        // The renderer draws the frame for this elapsed time before the listener hears of it.
        if (mRenderer != null) mRenderer.drawMovieFrame(elapsedTime);
        if (mMovieListener != null) mMovieListener.onMovieUpdate(elapsedTime);
    }

    @Override
    public void onMovieEnd() {
        if (mMusicPlayer != null) mMusicPlayer.pause();
        if (mMovieListener != null) mMovieListener.onMovieEnd();
        // Without looping the player goes back to PREPARED, so start can play the movie again;
        // when looping it stays STARTED.
        if (!mLoop) mState = STATE_PREPARED;
    }

    @Override
    public void onMoviePaused() {
        // The music follows the timer's pause and resume.
        if (mMusicPlayer != null) mMusicPlayer.pause();
        if (mMovieListener != null) mMovieListener.onMoviePaused();
    }

    @Override
    public void onMovieResumed() {
        if (mMusicPlayer != null) mMusicPlayer.start();
        if (mMovieListener != null) mMovieListener.onMovieResumed();
    }

    public interface OnPreparedListener {
        void onPreparing(PhotoMoviePlayer player, float progress);

        void onPrepared(PhotoMoviePlayer player, int prepared, int total);

        void onError(PhotoMoviePlayer player);
    }
}
