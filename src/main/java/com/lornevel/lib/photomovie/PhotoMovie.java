package com.lornevel.lib.photomovie;

import com.lornevel.lib.photomovie.PhotoMovieFactory.PhotoMovieType;
import com.lornevel.lib.photomovie.model.PhotoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie of photos: each photo stays PHOTO_TIME ms, and the change to the next one takes
 * TRANSFER_TIME ms. getFrame says what is on screen at a moment; the renderers only draw it.
 */
public class PhotoMovie {
    public static final int PHOTO_TIME = 2500;
    public static final int TRANSFER_TIME = 1000;
    /** The order in which MIX uses the other transitions. */
    private static final PhotoMovieType[] MIX_ORDER = {PhotoMovieType.SCALE_TRANS, PhotoMovieType.GRADIENT,
            PhotoMovieType.THAW, PhotoMovieType.WINDOW, PhotoMovieType.SCALE};
    private static final int WINDOW_STRIPS = 4;

    private final PhotoSource mPhotoSource;
    private final PhotoMovieType mType;

    PhotoMovie(PhotoSource photoSource, PhotoMovieType type) {
        mPhotoSource = photoSource;
        mType = type;
    }

    public PhotoSource getPhotoSource() {
        return mPhotoSource;
    }

    public PhotoMovieType getType() {
        return mType;
    }

    /**
     * Total length in ms: 3 photos give 3 * 2500 + 2 * 1000 = 9500.
     */
    public int getDuration() {
        int n = mPhotoSource.size();
        return n == 0 ? 0 : n * PHOTO_TIME + (n - 1) * TRANSFER_TIME;
    }

    /**
     * Only the sliding and mixed movies carry captions.
     */
    public boolean hasCaptions() {
        return mType == PhotoMovieType.SCALE_TRANS || mType == PhotoMovieType.MIX;
    }

    /**
     * The transition used from photo index to the next one.
     */
    PhotoMovieType transferType(int index) {
        return mType == PhotoMovieType.MIX ? MIX_ORDER[index % MIX_ORDER.length] : mType;
    }

    /**
     * The layers to draw at elapsed ms, bottom first, and the caption when captions is set.
     */
    public Frame getFrame(int elapsed, boolean captions) {
        Frame frame = new Frame();
        int n = mPhotoSource.size();
        if (n == 0) {
            return frame;
        }
        elapsed = Math.max(0, Math.min(elapsed, getDuration() - 1));
        int slot = PHOTO_TIME + TRANSFER_TIME;
        int index = Math.min(elapsed / slot, n - 1);
        int local = elapsed - index * slot;
        PhotoMovieType type = transferType(index);
        if (local < PHOTO_TIME) {
            frame.photo = index;
            frame.layers.add(stay(index, type, local / (float) PHOTO_TIME));
        } else {
            float q = (local - PHOTO_TIME) / (float) TRANSFER_TIME;
            transfer(frame, index, type, q);
            frame.photo = q < 0.5f ? index : index + 1;
        }
        if (captions && hasCaptions()) {
            String text = mPhotoSource.get(frame.photo).getDescription();
            frame.caption = text == null || text.trim().isEmpty() ? null : text.trim();
        }
        return frame;
    }

    /**
     * A photo during its stay, p going from 0 to 1.
     */
    private Layer stay(int photo, PhotoMovieType type, float p) {
        Layer layer = new Layer(photo);
        if (type == PhotoMovieType.SCALE) {
            layer.scale = 1f + 0.1f * p;
        } else if (type == PhotoMovieType.SCALE_TRANS) {
            layer.scale = 1.1f - 0.1f * p;
        }
        return layer;
    }

    private void transfer(Frame frame, int from, PhotoMovieType type, float q) {
        Layer last = stay(from, type, 1f);
        Layer next = stay(from + 1, transferType(from + 1), 0f);
        switch (type) {
            case WINDOW:
                frame.layers.add(last);
                for (int i = 0; i < WINDOW_STRIPS; i++) {
                    Layer strip = stay(from + 1, transferType(from + 1), 0f);
                    strip.left = i / (float) WINDOW_STRIPS;
                    strip.right = strip.left + q / WINDOW_STRIPS;
                    frame.layers.add(strip);
                }
                break;
            case GRADIENT:
                next.alpha = q;
                frame.layers.add(last);
                frame.layers.add(next);
                break;
            case SCALE_TRANS:
                last.dx = -q;
                next.dx = 1f - q;
                frame.layers.add(last);
                frame.layers.add(next);
                break;
            case THAW:
                last.alpha = 1f - q;
                last.scale = 1f + 0.3f * q;
                next.left = next.top = 0.5f - q / 2;
                next.right = next.bottom = 0.5f + q / 2;
                frame.layers.add(last);
                frame.layers.add(next);
                break;
            default:
                next.scale = 0.8f + 0.2f * q;
                last.scale = 1.1f + 0.4f * q;
                last.alpha = 1f - q;
                frame.layers.add(next);
                frame.layers.add(last);
                break;
        }
    }

    /**
     * One photo drawn centre-cropped to the view, then scaled about the centre, moved by dx/dy
     * view widths/heights, faded by alpha and cut to the clip box (view fractions, top-left origin).
     */
    public static class Layer {
        public final int photo;
        public float alpha = 1f, scale = 1f, dx, dy;
        public float left = 0f, top = 0f, right = 1f, bottom = 1f;

        Layer(int photo) {
            this.photo = photo;
        }
    }

    public static class Frame {
        public final List<Layer> layers = new ArrayList<>();
        /** The photo that is mainly on screen. */
        public int photo = -1;
        public String caption;
    }
}
