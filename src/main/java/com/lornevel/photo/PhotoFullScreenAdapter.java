/*
 * Supplies ViewPager pages, one zoomable PhotoView per path, with each image loaded by the Glide
 * RequestManager passed in. Pages are built on demand and removed from the container when the
 * pager discards them. The page view is also the key object, so isViewFromObject compares by
 * identity. The path list is held by reference.
 */
package com.lornevel.photo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class PhotoFullScreenAdapter extends PagerAdapter {

    private ArrayList<String> mediaArray;
    private Activity activity;
    private RequestManager glide;

    public PhotoFullScreenAdapter(Activity activity, RequestManager requestManager, ArrayList<String> mArray) {
        this.activity = activity;
        this.glide = requestManager;
        this.mediaArray = mArray;
    }

    @Override
    public int getCount() {
        return mediaArray.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final String fPath = mediaArray.get(position);

        final PhotoView photoView = new PhotoView(activity);
        // Allows zooming up to eight times the fitted size.
        photoView.setMaximumScale(8.0f);
        // The cast requires the host activity to be a PhotoFullScreenActivity; a tap on the photo
        // toggles that activity's top bar.
        photoView.setOnClickListener(view -> ((PhotoFullScreenActivity) activity).clickPhotoView());

        glide.asBitmap().load(fPath).into(photoView);

        container.addView(photoView);

        return photoView;
    }

    @Override
    public void destroyItem(final ViewGroup container, int position, final Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }
}
