/*
 * Tests StoryMovieActivity with Robolectric. setUp writes three small PNGs and a memo in a new
 * folder, and each test starts the activity with that memo's id and a cover path. Actions are taps
 * run on the main looper's fake clock. The movie's state is read from the GL renderer's current
 * frame, and picks that leaving the screen saves are read from Utils.pref. A click guard in Utils
 * keeps a static last-click time, so tap idles one second before each click and resetClickGuard
 * clears that time around every test.
 */
package com.lornevel.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.lib.photomovie.PhotoMovie;
import com.lornevel.lib.photomovie.PhotoMovieFactory;
import com.lornevel.lib.photomovie.model.PhotoSource;
import com.lornevel.lib.photomovie.render.GLSurfaceMovieRenderer;
import com.lornevel.lib.photomovie.render.GLTextureView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoryMovieActivityTest {
    /**
     * Field separator used inside the memo content and in saved preference values.
     */
    private static final String SEP = "\u2015";
    private long memoId;
    private String cover;

    /** The click guard's last time outlives the clock of a test: reset it before and after. */
    @Before
    @After
    public void resetClickGuard() {
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
    }

    @Before
    public void setUp() throws Exception {
        // Only a, b and c are written. gone.png is not created, so the memo's last photo is
        // missing.
        String[] names = {"a.png", "b.png", "c.png"};
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
                // Any decodable image will do; the pixels are not checked.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        cover = PathUtils.DIRECTORY_PHOTO + "a.png";
        Folder folder = new Folder();
        folder.setName("Trip");
        folder.setColor("#3366CC");
        long folderId = Utils.db.CreateFolder(folder);
        Memo memo = new Memo();
        // The title is stored as HTML, while the cover card shows the plain text "Summer".
        memo.setTitle("<p>Summer</p>");
        memo.setFont("Default");
        // a photo with a caption, a text, a photo whose second image follows, and a missing photo
        memo.setHtml("\u3014img\u3015a.png" + SEP + "1" + SEP + "null\u3014\uff04\u3015<p>Beach</p>"
                + "\u3014\u2235\u3015\u3014txt\u3015" + SEP + SEP + "<p>words</p>"
                + "\u3014\u2235\u3015\u3014img\u3015b.png" + SEP + "2" + SEP + "1:1\u3014%\u3015c.png" + SEP + "1:1"
                + "\u3014\u2235\u3015\u3014img\u3015gone.png" + SEP + "1" + SEP + "null");
        memoId = Utils.db.CreateMemo(memo, folderId);
    }

    /**
     * setup runs create, start and resume and makes the activity visible. Each call builds a new
     * activity that sees the current prefs and database.
     */
    private ActivityController<StoryMovieActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryMovieActivity.class);
        intent.putExtra("id", memoId);
        intent.putExtra("path", cover);
        return Robolectric.buildActivity(StoryMovieActivity.class, intent).setup();
    }

    private static GLSurfaceMovieRenderer renderer(Activity a) {
        return (GLSurfaceMovieRenderer) ((GLTextureView) a.findViewById(R.id.gl_texture)).getRenderer();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due, including the
        // movie's timed frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a view after the click guard's interval. */
    private static void tap(View v) {
        idle(1000);
        v.performClick();
    }

    private static View row(Activity a, int panel, int position) {
        RecyclerView list = a.findViewById(panel);
        // An unattached RecyclerView creates no view holders until it is measured and laid out.
        // Without this, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the photos to load off the main thread and the movie to start. */
    private static void awaitPlaying(Activity a) throws InterruptedException {
        // Up to 250 rounds of a real 20 ms sleep, for the loader thread, plus 10 ms of looper
        // time: about 5 seconds of wall clock at most.
        for (int i = 0; i < 250 && renderer(a).getFrame() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertNotNull("the movie did not start", renderer(a).getFrame());
    }

    @Test
    public void coverCardShowsFolderTitleAndTheEntrysPhotos() {
        Activity a = start().get();
        // The slant view's text field is read by reflection.
        assertEquals("Trip", ReflectionHelpers.getField(a.findViewById(R.id.slantView), "text"));
        assertEquals("Summer", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardView).getVisibility());
        PhotoSource photos = renderer(a).getPhotoMovie().getPhotoSource();
        // Three photo sources, not four: gone.png is left out and c.png becomes the third source.
        assertEquals(3, photos.size());
        assertEquals(PathUtils.DIRECTORY_PHOTO + "a.png", photos.get(0).getUri());
        assertEquals("Beach", photos.get(0).getDescription());
        assertEquals(PathUtils.DIRECTORY_PHOTO + "c.png", photos.get(2).getUri());
        assertEquals("00:09", ((TextView) a.findViewById(R.id.movie_total_time)).getText().toString());
    }

    @Test
    public void playRunsThroughTheThreePhotosInOrderAndLoops() throws Exception {
        Activity a = start().get();
        tap(a.findViewById(R.id.movie_play));
        idle(500);
        awaitPlaying(a);
        assertEquals(View.GONE, a.findViewById(R.id.cardView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gl_texture).getVisibility());
        SeekBar seekBar = a.findViewById(R.id.movie_seekBar);
        assertEquals(9500, seekBar.getMax());
        StringBuilder order = new StringBuilder();
        int lastProgress = 0;
        boolean wrapped = false;
        // Samples 11 seconds of fake time in 100 ms steps, which is longer than one pass of the
        // movie.
        for (int t = 0; t < 11000; t += 100) {
            idle(100);
            int photo = renderer(a).getFrame().photo;
            // A digit is appended only when the index changes, so "0120" means photos 0, 1 and 2,
            // then 0 again after looping.
            if (order.length() == 0 || order.charAt(order.length() - 1) - '0' != photo) order.append(photo);
            // A drop in progress marks the wrap back to the start.
            wrapped |= seekBar.getProgress() < lastProgress;
            lastProgress = seekBar.getProgress();
        }
        assertEquals("0120", order.toString());
        assertTrue(wrapped);
        // pausing stops the clock
        tap(a.findViewById(R.id.movie_play));
        // After the pause tap, two more seconds of clock must leave the seek bar where it was.
        int paused = seekBar.getProgress();
        idle(2000);
        assertEquals(paused, seekBar.getProgress());
    }

    @Test
    public void transitionRebuildsTheMovieAndIsKeptOnLeaving() throws Exception {
        ActivityController<StoryMovieActivity> c = start();
        Activity a = c.get();
        TextView subtitle = a.findViewById(R.id.movie_subtitle_tab);
        // The subtitle tab starts disabled under the initial transition.
        assertFalse(subtitle.isEnabled());
        // Row 2 of the transition list gives the SCALE_TRANS movie, which enables the subtitle tab
        // and shows the first photo's caption.
        tap(row(a, R.id.transfer_panel, 2));
        idle(500);
        awaitPlaying(a);
        PhotoMovie movie = renderer(a).getPhotoMovie();
        assertEquals(PhotoMovieFactory.PhotoMovieType.SCALE_TRANS, movie.getType());
        assertTrue(subtitle.isEnabled());
        assertEquals("Beach", renderer(a).getFrame().caption);
        // The tap switches the static Utils.subtitle off.
        tap(subtitle);
        assertFalse(Utils.subtitle);
        // Row 1 gives the GRADIENT movie, which disables the subtitle tab again.
        tap(row(a, R.id.transfer_panel, 1));
        idle(500);
        assertEquals(PhotoMovieFactory.PhotoMovieType.GRADIENT, renderer(a).getPhotoMovie().getType());
        assertFalse(subtitle.isEnabled());
        // Leaving the screen saves two SEP-joined values under storyMovie and the open tab under
        // storyTab.
        a.onBackPressed();
        assertEquals("1" + SEP + "1", Utils.pref.getString("storyMovie", ""));
        assertEquals(0, Utils.pref.getInt("storyTab", -1));
    }

    @Test
    public void musicAddedAndDeletedIsKeptInPrefs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File song = new File(PathUtils.DIRECTORY_DOWNLOAD, "song.mp3");
        // An empty file is enough, since only its name and path are checked.
        new FileOutputStream(song).close();
        Activity a = start().get();
        tap(a.findViewById(R.id.movie_music_tab));
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_panel).getVisibility());
        // Row 0 of the music panel starts the document picker for audio.
        tap(row(a, R.id.music_panel, 0));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // Feeding the picker result back adds the song as a third row.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.music_panel)).getAdapter().getItemCount());
        assertEquals("song.mp3", ((TextView) row(a, R.id.music_panel, 2).findViewById(R.id.audio_txt)).getText().toString());
        a.onBackPressed();
        String saved = Utils.pref.getString("storyMusicItems", "");
        // The saved item is a number from 0 to 11, the separator, then the song's absolute path.
        assertTrue(saved, saved.matches("(\\d|1[01])" + SEP + song.getAbsolutePath()));
        // storyMovie's second value is 2 here and 1 after the track is deleted below.
        assertEquals("0" + SEP + "2", Utils.pref.getString("storyMovie", ""));
        assertEquals(1, Utils.pref.getInt("storyTab", -1));

        // A second activity reopens the music panel from storyTab and shows the added track
        // checked.
        Activity b = start().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.music_panel).getVisibility());
        View track = row(b, R.id.music_panel, 2);
        assertEquals(View.VISIBLE, track.findViewById(R.id.audio_check).getVisibility());
        // The clock moves past the guard interval before the long click, after which the row's
        // delete view is tapped.
        idle(1000);
        track.performLongClick();
        tap(track.findViewById(R.id.deleteView));
        b.onBackPressed();
        // The default "x" shows the key was written as an empty string rather than left absent.
        assertEquals("", Utils.pref.getString("storyMusicItems", "x"));
        assertEquals("0" + SEP + "1", Utils.pref.getString("storyMovie", ""));
    }

    @Test
    public void saveNamesTheVideoAndReportsFailureWithoutAnEncoder() throws Exception {
        Activity a = start().get();
        tap(a.findViewById(R.id.save_btn));
        // Saving before the movie has played only shows the vivi_095 toast.
        assertEquals(a.getString(R.string.vivi_095), toast());
        tap(a.findViewById(R.id.movie_play));
        idle(500);
        awaitPlaying(a);
        tap(a.findViewById(R.id.save_btn));
        // Robolectric has no video encoder, so recording fails. The loop polls up to 1500 rounds
        // for the vivi_033 toast.
        for (int i = 0; i < 1500 && !a.getString(R.string.vivi_033).equals(toast()); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals(a.getString(R.string.vivi_033), toast());
        boolean named = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GLMovieRecorder")) {
            // The recorder's failure log names the target: STORAGE_VIDEO, then vivi_, 14 digits
            // and .mp4. This checks the file name even though no file is left.
            named |= item.msg.matches("record of " + PathUtils.STORAGE_VIDEO + "vivi_\\d{14}\\.mp4 failed: .*");
        }
        assertTrue(named);
        // The failed recording leaves the video directory empty.
        assertEquals(0, new File(PathUtils.STORAGE_VIDEO).list().length);
    }

    private static String toast() {
        // Returns null when there is no toast or it has no custom view. Otherwise it returns the
        // text of its toast_msg view.
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }
}
