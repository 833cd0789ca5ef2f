package com.lornevel.lib.photomovie.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.lornevel.lib.photomovie.PhotoMovie;
import com.lornevel.lib.photomovie.model.PhotoData;
import com.lornevel.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Draws the frames of a PhotoMovie with OpenGL ES 2 onto the current EGL surface: each layer of
 * PhotoMovie.getFrame is a textured quad (see quad), cut by the scissor box and blended by its
 * alpha, and a caption is a text texture along the bottom. drawMovieFrame decides the frame on
 * the calling thread; onDrawFrame draws it on the GL thread.
 */
public class GLSurfaceMovieRenderer implements GLTextureView.Renderer {
    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uAlpha;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;\n"
            + "}\n";
    /** Bottom-left, bottom-right, top-left, top-right; bitmap row 0 is at t = 0. */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    protected volatile PhotoMovie mPhotoMovie;
    protected volatile PhotoMovie.Frame mFrame;
    protected int mWidth, mHeight;

    private int mProgram, mPositionHandle, mTexCoordHandle, mAlphaHandle, mTextureHandle;
    private final Map<Bitmap, Integer> mTextures = new IdentityHashMap<>();
    private PhotoMovie mTexturesMovie;
    private int mCaptionTexture;
    private String mCaptionText;
    private final FloatBuffer mVertices = floatBuffer(8);
    private final FloatBuffer mTexCoords = floatBuffer(8);

    public GLSurfaceMovieRenderer() {
    }

    /**
     * A renderer with the size of the other one, for drawing the same kind of movie elsewhere
     * (the recorder's surface).
     */
    public GLSurfaceMovieRenderer(GLSurfaceMovieRenderer other) {
        mWidth = other.mWidth;
        mHeight = other.mHeight;
    }

    public void setPhotoMovie(PhotoMovie photoMovie) {
        mPhotoMovie = photoMovie;
        mFrame = null;
    }

    public PhotoMovie getPhotoMovie() {
        return mPhotoMovie;
    }

    /**
     * Decides the frame at elapsed ms of the movie, with captions while the screen's caption
     * switch (Utils.subtitle) is on, and asks for it to be drawn.
     */
    public void drawMovieFrame(int elapsed) {
        PhotoMovie movie = mPhotoMovie;
        if (movie == null) {
            return;
        }
        mFrame = movie.getFrame(elapsed, Utils.subtitle);
        requestRender();
    }

    /**
     * The frame last decided, or null.
     */
    public PhotoMovie.Frame getFrame() {
        return mFrame;
    }

    protected void requestRender() {
    }

    @Override
    public void onSurfaceCreated() {
        mTextures.clear();
        mCaptionTexture = 0;
        mCaptionText = null;
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "uAlpha");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        mCaptionText = null;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        PhotoMovie movie = mPhotoMovie;
        PhotoMovie.Frame frame = mFrame;
        if (movie == null || frame == null || mWidth == 0 || mHeight == 0) {
            return;
        }
        if (movie != mTexturesMovie) {
            releaseTextures(true);
            mTexturesMovie = movie;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(mTextureHandle, 0);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        for (PhotoMovie.Layer layer : frame.layers) {
            PhotoData data = movie.getPhotoSource().get(layer.photo);
            Bitmap bitmap = data.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            GLES20.glScissor(Math.round(layer.left * mWidth), Math.round((1f - layer.bottom) * mHeight),
                    Math.round((layer.right - layer.left) * mWidth), Math.round((layer.bottom - layer.top) * mHeight));
            drawQuad(texture(bitmap), quad(bitmap.getWidth(), bitmap.getHeight(), mWidth, mHeight, layer), layer.alpha);
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        if (frame.caption != null) {
            float band = captionTexture(frame.caption);
            drawQuad(mCaptionTexture, new float[]{-1f, -1f, 1f, -1f, -1f, -1f + band, 1f, -1f + band}, 1f);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        for (int texture : mTextures.values()) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        mTextures.clear();
        if (mCaptionTexture != 0) GLES20.glDeleteTextures(1, new int[]{mCaptionTexture}, 0);
        mCaptionTexture = 0;
        if (mProgram != 0) GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    /**
     * The corners (x, y in normalized device coordinates; bottom-left, bottom-right, top-left,
     * top-right) of a bitmap centre-cropped to the view, then scaled about the centre and moved
     * by dx/dy of the view size (dy downwards).
     */
    public static float[] quad(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight, PhotoMovie.Layer layer) {
        float fit = Math.max(viewWidth / (float) bitmapWidth, viewHeight / (float) bitmapHeight);
        float ex = bitmapWidth * fit / viewWidth * layer.scale;
        float ey = bitmapHeight * fit / viewHeight * layer.scale;
        float cx = layer.dx * 2f, cy = -layer.dy * 2f;
        return new float[]{cx - ex, cy - ey, cx + ex, cy - ey, cx - ex, cy + ey, cx + ex, cy + ey};
    }

    private void drawQuad(int texture, float[] corners, float alpha) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        mVertices.clear();
        mVertices.put(corners).position(0);
        mTexCoords.clear();
        mTexCoords.put(TEX_COORDS).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glUniform1f(mAlphaHandle, alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int texture(Bitmap bitmap) {
        Integer texture = mTextures.get(bitmap);
        if (texture == null) {
            releaseTextures(false);
            texture = upload(bitmap, 0);
            mTextures.put(bitmap, texture);
        }
        return texture;
    }

    private void releaseTextures(boolean all) {
        Iterator<Map.Entry<Bitmap, Integer>> it = mTextures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Bitmap, Integer> entry = it.next();
            if (all || entry.getKey().isRecycled()) {
                GLES20.glDeleteTextures(1, new int[]{entry.getValue()}, 0);
                it.remove();
            }
        }
    }

    /**
     * Makes the caption texture for text when it changed; returns the band height in NDC.
     */
    private float captionTexture(String text) {
        int bandHeight = Math.max(1, mHeight / 6);
        if (!text.equals(mCaptionText)) {
            Bitmap bitmap = Bitmap.createBitmap(mWidth, bandHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(bandHeight / 3f);
            String line = text;
            while (line.length() > 1 && paint.measureText(line) > mWidth * 0.9f) {
                line = line.substring(0, line.length() - 2) + "\u2026";
            }
            canvas.drawText(line, mWidth / 2f, bandHeight / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            mCaptionTexture = upload(bitmap, mCaptionTexture);
            bitmap.recycle();
            mCaptionText = text;
        }
        return 2f * bandHeight / mHeight;
    }

    private static int upload(Bitmap bitmap, int texture) {
        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
