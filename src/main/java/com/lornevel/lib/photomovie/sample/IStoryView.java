package com.lornevel.lib.photomovie.sample;

import android.app.Activity;

import com.lornevel.lib.photomovie.render.GLTextureView;
import com.lornevel.lib.photomovie.sample.widget.TransferItem;

import java.util.List;

/**
 * The movie screen as its presenter sees it.
 */
public interface IStoryView {
    GLTextureView getGLView();

    void setTransfers(List<TransferItem> items);

    Activity getActivity();
}
