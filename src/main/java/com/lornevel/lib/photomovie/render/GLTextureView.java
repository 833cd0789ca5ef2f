/*
 * Runs OpenGL drawing for a TextureView on a dedicated thread. When the view's SurfaceTexture
 * becomes available and a Renderer has been set, the view starts a GLThread bound to that texture.
 * It then passes size changes, pause state and render requests to the thread, which keeps them
 * under its own monitor. The thread creates its EGL context once and calls onSurfaceCreated. It
 * then loops: it waits for work, takes a snapshot of the pending flags, and calls
 * onSurfaceChanged, onDrawFrame and swapBuffers outside the lock. On destruction the view tells
 * the thread to finish and joins it.
 */
package com.lornevel.lib.photomovie.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import com.lornevel.lib.photomovie.util.MLog;

/**
 * A TextureView that draws with OpenGL ES 2 on its own thread: once the view's SurfaceTexture
 * exists (on a device), the thread makes an EGL context on it and calls the Renderer whenever
 * requestRender is called and the view is not paused.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface Renderer {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onSurfaceDestroyed();
    }

    private Renderer mRenderer;
    private GLThread mThread;
    /**
     * Kept on the view so that a pause requested before the thread exists is applied when the
     * thread is created.
     */
    private boolean mPaused;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public void requestRender() {
        // Reads the field once, so the null check and the call use the same thread object.
        GLThread thread = mThread;
        if (thread != null) thread.requestRender();
    }

    public void onResume() {
        mPaused = false;
        GLThread thread = mThread;
        if (thread != null) thread.setPaused(false);
    }

    public void onPause() {
        mPaused = true;
        GLThread thread = mThread;
        if (thread != null) thread.setPaused(true);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a renderer no thread is started, and a later setRenderer does not start one for
        // this texture.
        if (mRenderer == null) {
            return;
        }
        mThread = new GLThread(surface, mRenderer, width, height);
        mThread.setPaused(mPaused);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLThread thread = mThread;
        if (thread != null) thread.resize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread = mThread;
        // Cleared before finishing, so later requestRender, onResume or onPause calls see no
        // thread and do nothing.
        mThread = null;
        if (thread != null) {
            thread.finish();
            try {
                // Blocks the calling thread until the GL thread has run onSurfaceDestroyed and
                // released EGL. If interrupted, it restores the interrupt flag and returns without
                // waiting further.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returning true lets the system release the SurfaceTexture once the GL thread has
        // finished with it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private static class GLThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private final Renderer mRenderer;
        private int mWidth, mHeight;
        /**
         * Both flags start true, so the first loop pass calls onSurfaceChanged with the
         * constructor size and draws once, even if requestRender is never called.
         */
        private boolean mSizeChanged = true, mRenderRequested = true, mPaused, mDone;

        GLThread(SurfaceTexture surfaceTexture, Renderer renderer, int width, int height) {
            super("GLTextureView");
            mSurfaceTexture = surfaceTexture;
            mRenderer = renderer;
            mWidth = width;
            mHeight = height;
        }

        synchronized void requestRender() {
            mRenderRequested = true;
            notifyAll();
        }

        synchronized void setPaused(boolean paused) {
            mPaused = paused;
            // Also marks a render as pending, so resuming draws a frame at once; while paused, the
            // pending flag alone does not wake the loop.
            mRenderRequested = true;
            notifyAll();
        }

        synchronized void resize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        synchronized void finish() {
            mDone = true;
            notifyAll();
        }

        @Override
        public void run() {
            EglHelper egl = null;
            EGLSurface surface = null;
            try {
                egl = new EglHelper(false);
                surface = egl.createWindowSurface(mSurfaceTexture);
                egl.makeCurrent(surface);
                mRenderer.onSurfaceCreated();
                while (true) {
                    int width = 0, height = 0;
                    boolean sizeChanged;
                    synchronized (this) {
                        // Sleeps until finish is called, a size change arrives, or a render is
                        // requested while not paused. A resize wakes it even when paused, and that
                        // pass also draws. Example: paused with a request pending, it keeps
                        // waiting; a resize then triggers onSurfaceChanged plus one frame.
                        while (!mDone && (mPaused || !mRenderRequested) && !mSizeChanged) {
                            wait();
                        }
                        if (mDone) break;
                        sizeChanged = mSizeChanged;
                        if (sizeChanged) {
                            width = mWidth;
                            height = mHeight;
                        }
                        // Both flags are cleared under the lock, so a request made while a frame
                        // is being drawn sets them again and causes another pass.
                        mSizeChanged = false;
                        mRenderRequested = false;
                    }
                    // The renderer runs outside the lock, so callers of requestRender or resize
                    // are not blocked while a frame draws.
                    if (sizeChanged) mRenderer.onSurfaceChanged(width, height);
                    mRenderer.onDrawFrame();
                    egl.swapBuffers(surface);
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during wait, ends the loop; the finally
                // block still tears down EGL.
                MLog.e("GLTextureView", "GL thread stopped: " + e);
            } finally {
                if (egl != null) {
                    // Runs whenever the EglHelper was built, including when surface creation or
                    // onSurfaceCreated threw.
                    mRenderer.onSurfaceDestroyed();
                    if (surface != null) egl.releaseSurface(surface);
                    egl.release();
                }
            }
        }
    }
}
