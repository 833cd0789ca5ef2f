package com.lornevel.lib.photomovie.render;

/**
 * The movie renderer of the preview: draws on the GLTextureView's GL thread.
 */
public class GLTextureMovieRender extends GLSurfaceMovieRenderer {
    private final GLTextureView mGLTextureView;

    public GLTextureMovieRender(GLTextureView glTextureView) {
        mGLTextureView = glTextureView;
        glTextureView.setRenderer(this);
    }

    @Override
    protected void requestRender() {
        mGLTextureView.requestRender();
    }
}
