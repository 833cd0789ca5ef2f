/*
 * Tests the photo movie model through the frames it reports, with no GL involved. The movie helper
 * builds a three-photo source and passes it to the factory with a transition type. Each test then
 * asks getFrame(time, captions) for a frame and checks which photo, layer geometry, alpha, scale
 * or caption it holds. The last test checks the recorder's frame arithmetic and the quad the
 * renderer builds for a layer.
 */
package com.lornevel.lib.photomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lornevel.lib.photomovie.PhotoMovieFactory.PhotoMovieType;
import com.lornevel.lib.photomovie.model.PhotoData;
import com.lornevel.lib.photomovie.model.PhotoInfo;
import com.lornevel.lib.photomovie.model.PhotoSource;
import com.lornevel.lib.photomovie.model.SimplePhotoData;
import com.lornevel.lib.photomovie.record.GLMovieRecorder;
import com.lornevel.lib.photomovie.render.GLSurfaceMovieRenderer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * What the movie shows when: the rules the GL renderer and the recorder only carry out.
 */
public class PhotoMovieTest {

    /**
     * Builds a three-photo movie of the given type. The middle photo gets an empty description, so
     * the caption tests have a photo with nothing to show.
     */
    private static PhotoMovie movie(PhotoMovieType type) {
        List<PhotoData> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PhotoInfo info = new PhotoInfo();
            info.description = i == 1 ? "" : "caption " + i;
            photos.add(new SimplePhotoData(null, "/p" + i + ".jpg", PhotoData.STATE_LOCAL, info));
        }
        return PhotoMovieFactory.generatePhotoMovie(new PhotoSource(photos), type);
    }

    @Test
    public void everyTransitionShowsThePhotosInOrderOverTheDuration() {
        for (PhotoMovieType type : PhotoMovieType.values()) {
            PhotoMovie movie = movie(type);
            // Three photos last 9500 ms in every transition type, because the loop checks each
            // value of the enum.
            assertEquals(9500, movie.getDuration());
            StringBuilder order = new StringBuilder();
            // Samples every 50 ms and appends a photo index only when it differs from the last one
            // appended. The result "012" therefore means each photo appears once, in order, with
            // no return to an earlier photo.
            for (int t = 0; t < movie.getDuration(); t += 50) {
                int photo = movie.getFrame(t, false).photo;
                // Subtracting '0' from the last character gives back the digit that was appended.
                // This only works while photo indices stay single digits, as they do with three
                // photos.
                if (order.length() == 0 || order.charAt(order.length() - 1) - '0' != photo) order.append(photo);
            }
            assertEquals(type.name(), "012", order.toString());
        }
    }

    @Test
    public void transitionsDrawTheirOwnChange() {
        // halfway through the first change (2500 + 500 ms) and the second (6000 + 500 ms)
        PhotoMovie.Frame window = movie(PhotoMovieType.WINDOW).getFrame(3000, false);
        // At 3000 ms the window transition reports five layers, and the third layer's right edge
        // sits at 0.375 (0.25 + 0.125).
        assertEquals(5, window.layers.size());
        assertEquals(0.25f + 0.125f, window.layers.get(2).right, 1e-4);
        PhotoMovie.Frame gradient = movie(PhotoMovieType.GRADIENT).getFrame(3000, false);
        assertEquals(1, gradient.layers.get(1).photo);
        // Halfway through the change the incoming photo 1 is at alpha 0.5.
        assertEquals(0.5f, gradient.layers.get(1).alpha, 1e-4);
        assertEquals(0.5f, movie(PhotoMovieType.SCALE_TRANS).getFrame(3000, false).layers.get(1).dx, 1e-4);
        PhotoMovie.Frame thaw = movie(PhotoMovieType.THAW).getFrame(3000, false);
        assertEquals(0.25f, thaw.layers.get(1).left, 1e-4);
        assertEquals(0.5f, thaw.layers.get(0).alpha, 1e-4);
        PhotoMovie.Frame scale = movie(PhotoMovieType.SCALE).getFrame(3000, false);
        assertEquals(0, scale.layers.get(1).photo);
        // The scale transition still draws photo 0 at 3000 ms, enlarged to 1.3.
        assertEquals(1.3f, scale.layers.get(1).scale, 1e-4);
        // MIX slides at the first change and fades at the second
        PhotoMovie mix = movie(PhotoMovieType.MIX);
        assertEquals(0.5f, mix.getFrame(3000, false).layers.get(1).dx, 1e-4);
        // 6500 ms is halfway through the second change (6000 + 500), where MIX fades instead of
        // sliding.
        assertEquals(0.5f, mix.getFrame(6500, false).layers.get(1).alpha, 1e-4);
    }

    @Test
    public void captionsOnlyForSlidingAndMixedMoviesWhenSwitchedOn() {
        assertEquals("caption 0", movie(PhotoMovieType.SCALE_TRANS).getFrame(100, true).caption);
        // 9400 ms falls within the last photo. 4000 ms falls within photo 1, whose empty
        // description gives a null caption.
        assertEquals("caption 2", movie(PhotoMovieType.MIX).getFrame(9400, true).caption);
        assertNull(movie(PhotoMovieType.MIX).getFrame(4000, true).caption);
        assertNull(movie(PhotoMovieType.MIX).getFrame(100, false).caption);
        assertNull(movie(PhotoMovieType.GRADIENT).getFrame(100, true).caption);
    }

    @Test
    public void recordingAndDrawingPlan() {
        // 9500 ms at 30 fps is 9.5 × 30 = 285 frames. Frame 284 starts at 284 × 1000 / 30 =
        // 9466.67 ms, truncated to 9466.
        assertEquals(285, GLMovieRecorder.frameCount(9500, 30));
        assertEquals(9466, GLMovieRecorder.frameTime(284, 30));
        PhotoMovie.Frame frame = movie(PhotoMovieType.SCALE_TRANS).getFrame(0, false);
        // a 400x300 photo centre-cropped into a square view overflows left and right
        float[] quad = GLSurfaceMovieRenderer.quad(400, 300, 100, 100, frame.layers.get(0));
        assertEquals(-4f / 3 * 1.1f, quad[0], 1e-4);
        assertEquals(1.1f, quad[7], 1e-4);
    }
}
