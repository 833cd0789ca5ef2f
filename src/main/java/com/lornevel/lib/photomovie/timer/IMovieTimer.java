package com.lornevel.lib.photomovie.timer;

/**
 * The clock of a playing movie.
 */
public interface IMovieTimer {

    void start();

    void pause();

    void stop();

    boolean isRunning();

    void setDuration(int duration);

    void setLoop(boolean loop);

    void setMovieListener(MovieListener listener);

    interface MovieListener {
        void onMovieStarted();

        /** Elapsed ms since the movie's start. */
        void onMovieUpdate(int elapsedTime);

        void onMovieEnd();

        void onMoviePaused();

        void onMovieResumed();
    }
}
