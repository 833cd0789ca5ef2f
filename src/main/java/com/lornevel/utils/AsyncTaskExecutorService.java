package com.lornevel.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask-like base run on its own single-thread executor: execute() calls onPreExecute on
 * the calling thread, doInBackground on the executor, then onPostExecute (or onCancelled once
 * shutDown was called) on the main thread. publishProgress hands values to onProgressUpdate on
 * the main thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress progress) {
    }

    protected void onCancelled() {
    }

    public void execute() {
        execute(null);
    }

    public void execute(final Params params) {
        onPreExecute();
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final Result result = doInBackground(params);
            handler.post(() -> {
                if (cancelled) onCancelled();
                else onPostExecute(result);
            });
            executor.shutdown();
        });
    }

    public void publishProgress(final Progress progress) {
        handler.post(() -> {
            if (!cancelled) onProgressUpdate(progress);
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the task: the running doInBackground is interrupted and onCancelled replaces onPostExecute. */
    public void shutDown() {
        cancelled = true;
        if (executor != null) executor.shutdownNow();
    }
}
