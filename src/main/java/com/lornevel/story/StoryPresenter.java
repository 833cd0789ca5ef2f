/*
 * Drives a photo-slideshow editing screen. It fills the view with transition choices and builds a
 * PhotoMovie from picked photo paths and the chosen transition type. It plays that movie in a loop
 * on the view's GL texture and mirrors playback time onto a seek bar and two time labels. Changes
 * of photos, transition or music go through onPrepare, which stops the player, rebuilds the movie
 * from the current photo source and restarts it once prepared. saveVideo renders a separate copy
 * of the movie to an MP4 file while a progress dialog is shown. attachView must run first, since
 * the other methods use the view, player and widgets it sets up.
 */
package com.lornevel.story;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevel.lib.photomovie.PhotoMovie;
import com.lornevel.lib.photomovie.PhotoMovieFactory;
import com.lornevel.lib.photomovie.PhotoMoviePlayer;
import com.lornevel.lib.photomovie.model.PhotoData;
import com.lornevel.lib.photomovie.model.PhotoInfo;
import com.lornevel.lib.photomovie.model.PhotoSource;
import com.lornevel.lib.photomovie.model.SimplePhotoData;
import com.lornevel.lib.photomovie.record.GLMovieRecorder;
import com.lornevel.lib.photomovie.render.GLSurfaceMovieRenderer;
import com.lornevel.lib.photomovie.render.GLTextureMovieRender;
import com.lornevel.lib.photomovie.render.GLTextureView;
import com.lornevel.lib.photomovie.sample.IStoryView;
import com.lornevel.lib.photomovie.sample.UriUtil;
import com.lornevel.lib.photomovie.sample.widget.TransferItem;
import com.lornevel.lib.photomovie.timer.IMovieTimer;
import com.lornevel.lib.photomovie.util.MLog;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * StoryView的presenter，主要是处理逻辑
 */
public class StoryPresenter implements IMovieTimer.MovieListener {
    private IStoryView mStoryView;

    /**
     * Transition type used for every movie built here; it starts as WINDOW, the first entry
     * offered by initTransfers, and is replaced by onTransferSelect.
     */
    private PhotoMovieFactory.PhotoMovieType mMovieType = PhotoMovieFactory.PhotoMovieType.WINDOW;
    private PhotoMoviePlayer mPhotoMoviePlayer;
    private GLSurfaceMovieRenderer mMovieRenderer;
    private PhotoMovie mPhotoMovie;
    private SeekBar mSeekBar;
    /**
     * Last chosen music, kept so onPrepare and saveVideo can apply it again to rebuilt movies and
     * recordings; null means no music.
     */
    private Uri mMusicUri;
    private TextView totalTime, currentTime;

    /**
     * Fields are stored before the init calls because initTransfers and initMoviePlayer read
     * mStoryView.
     */
    public void attachView(IStoryView movieView, SeekBar seekBar, TextView totalTime, TextView currentTime) {
        mStoryView = movieView;
        mSeekBar = seekBar;
        this.totalTime = totalTime;
        this.currentTime = currentTime;
        initTransfers();
        initMoviePlayer();
    }

    /**
     * Offers six transitions, each pairing an icon and a localized label with the PhotoMovieType
     * that onTransferSelect will apply.
     */
    private void initTransfers() {
        List<TransferItem> list = new LinkedList<>();
        list.add(new TransferItem(R.drawable.ic_story_01, mStoryView.getActivity().getString(R.string.vivi_092), PhotoMovieFactory.PhotoMovieType.WINDOW));
        list.add(new TransferItem(R.drawable.ic_story_02, mStoryView.getActivity().getString(R.string.vivi_042), PhotoMovieFactory.PhotoMovieType.GRADIENT));
        list.add(new TransferItem(R.drawable.ic_story_03, mStoryView.getActivity().getString(R.string.vivi_047), PhotoMovieFactory.PhotoMovieType.SCALE_TRANS));
        list.add(new TransferItem(R.drawable.ic_story_04, mStoryView.getActivity().getString(R.string.vivi_048), PhotoMovieFactory.PhotoMovieType.THAW));
        list.add(new TransferItem(R.drawable.ic_story_05, mStoryView.getActivity().getString(R.string.vivi_049), PhotoMovieFactory.PhotoMovieType.SCALE));
        list.add(new TransferItem(R.drawable.ic_story_06, mStoryView.getActivity().getString(R.string.vivi_045), PhotoMovieFactory.PhotoMovieType.MIX));
        mStoryView.setTransfers(list);
    }

    /**
     * The player is created with the application context, renders onto the view's GLTextureView,
     * loops, and reports time updates back to this presenter through onMovieUpdate.
     */
    private void initMoviePlayer() {
        GLTextureView view = mStoryView.getGLView();
        mMovieRenderer = new GLTextureMovieRender(view);
        mPhotoMoviePlayer = new PhotoMoviePlayer(mStoryView.getActivity().getApplicationContext());
        mPhotoMoviePlayer.setMovieRenderer(mMovieRenderer);
        mPhotoMoviePlayer.setMovieListener(this);
        mPhotoMoviePlayer.setLoop(true);
        mPhotoMoviePlayer.setOnPreparedListener(new PhotoMoviePlayer.OnPreparedListener() {
            @Override
            public void onPreparing(PhotoMoviePlayer player, float progress) {}
            @Override
            public void onPrepared(PhotoMoviePlayer player, int width, int height) {
                // start is posted to the activity's UI thread rather than called on the callback's
                // thread.
                mStoryView.getActivity().runOnUiThread(() -> mPhotoMoviePlayer.start());
            }
            @Override
            public void onError(PhotoMoviePlayer player) {
                MLog.e("onPrepare", "onPrepare error");
            }
        });
    }

    /**
     * Builds a movie from the given photos with the current type and prepares it; playback starts
     * from the prepared listener set in initMoviePlayer.
     */
    private void startPlay(PhotoSource photoSource) {
        mPhotoMovie = PhotoMovieFactory.generatePhotoMovie(photoSource, mMovieType);
        mPhotoMoviePlayer.setDataSource(mPhotoMovie);
        mPhotoMoviePlayer.prepare();
    }

    /**
     * After this mStoryView is null, which onRecordProgress checks so a recording still running
     * does not touch a detached view.
     */
    public void detachView() {
        if (mPhotoMoviePlayer != null) mPhotoMoviePlayer.stop();
        mStoryView = null;
    }

    @Override
    public void onMovieStarted() {}

    @Override
    public void onMovieUpdate(int i) {
        // The seek bar maximum is the movie duration, set in onPrepare and setDataSource, so the
        // update value serves as milliseconds for both the label and the bar.
        currentTime.setText(formatMillisecond(i));
        mSeekBar.setProgress(i);
    }

    @Override
    public void onMovieEnd() {}

    @Override
    public void onMoviePaused() {}

    @Override
    public void onMovieResumed() {}

    /**
     * Only the type changes here; onPrepare then rebuilds the current photos with it and restarts
     * playback.
     */
    public void onTransferSelect(TransferItem transferItem) {
        mMovieType = transferItem.type;
        onPrepare();
    }

    /**
     * Requires mPhotoMovie to be set already, since its photo source is reused for the rebuilt
     * movie. The player is stopped before the data source is replaced, the duration label and seek
     * bar maximum are refreshed, and the listener is installed before prepare so playback starts
     * when preparation finishes.
     */
    public void onPrepare() {
        mPhotoMoviePlayer.stop();
        mPhotoMovie = PhotoMovieFactory.generatePhotoMovie(mPhotoMovie.getPhotoSource(), mMovieType);
        mPhotoMoviePlayer.setDataSource(mPhotoMovie);
        totalTime.setText(formatMillisecond(mPhotoMovie.getDuration()));
        mSeekBar.setMax(mPhotoMovie.getDuration());
        // Music chosen earlier is set again on the player after each rebuild.
        if (mMusicUri != null) {
            mPhotoMoviePlayer.setMusic(mStoryView.getActivity(), mMusicUri);
        }

        mPhotoMoviePlayer.setOnPreparedListener(new PhotoMoviePlayer.OnPreparedListener() {
            @Override
            public void onPreparing(PhotoMoviePlayer player, float progress) {}
            @Override
            public void onPrepared(PhotoMoviePlayer player, int width, int height) {
                mStoryView.getActivity().runOnUiThread(() -> {
                    mPhotoMoviePlayer.start();
                });
            }

            @Override
            public void onError(PhotoMoviePlayer player) {
                MLog.e("onPrepare", "onPrepare error");
            }
        });
        mPhotoMoviePlayer.prepare();
    }

    /**
     * Stores the URI for later rebuilds and recordings as well as applying it to the current
     * player.
     */
    public void setMusic(Uri music) {
        mMusicUri = music;
        mPhotoMoviePlayer.setMusic(mStoryView.getActivity(), mMusicUri);
    }

    public boolean isPlaying() {
        return mPhotoMoviePlayer.isPlaying();
    }

    /**
     * Pauses the preview, then records a fresh movie with the same photos and transition through
     * GLMovieRecorder into a timestamped file, showing progress in a dialog and a toast when done.
     */
    public void saveVideo() {
        mPhotoMoviePlayer.pause();
        final Context context = mStoryView.getActivity();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_story_progress);
        final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);
        final TextView progressText = dialog.findViewById(R.id.progress_text);
        // Back can close the dialog but a touch outside cannot, so onRecordFinish only dismisses
        // it if it is still showing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final long startRecordTime = System.currentTimeMillis();
        GLMovieRecorder recorder = new GLMovieRecorder(context);
        File outFile = initVideoFile();

        GLTextureView view = mStoryView.getGLView();
        // Chosen from the view's pixel count: a 1080 by 1920 view has 2,073,600 pixels, above
        // 1,500,000, so 8,000,000; a 720 by 1280 view has 921,600, so 4,000,000.
        int bitrates = view.getWidth() * view.getHeight() > 1500000 ? 8000000 : 4000000; //像素数超过1500000选择8000K,其它4000K

        recorder.configOutput(view.getWidth(), view.getHeight(), bitrates, 30, 1, outFile.getAbsolutePath());

        // Recording uses its own movie and a renderer built from the preview renderer, so the
        // paused preview movie is not the one being rendered.
        PhotoMovie photoMovie = PhotoMovieFactory.generatePhotoMovie(mPhotoMovie.getPhotoSource(), mMovieType);
        GLSurfaceMovieRenderer renderer = new GLSurfaceMovieRenderer(mMovieRenderer);
        renderer.setPhotoMovie(photoMovie);
        // The music URI is turned into a file path; a null or empty path, including when no music
        // was chosen, leaves the recording without music.
        String musicPath = mMusicUri != null ? UriUtil.getPath(context, mMusicUri) : null;
        if (!TextUtils.isEmpty(musicPath)) {
            recorder.setMusic(musicPath);
        }
        recorder.setDataSource(renderer);
        recorder.startRecord(new GLMovieRecorder.OnRecordListener() {
            @Override
            public void onRecordFinish(boolean result) {
                MLog.e("Record", "record:" + (System.currentTimeMillis() - startRecordTime));
                if (dialog.isShowing()) dialog.dismiss();
                if (result) {
                    Utils.ShowToast(context, context.getString(R.string.vivi_094));
                } else {
                    Utils.ShowToast(context, context.getString(R.string.vivi_033));
                }
            }

            @Override
            public void onRecordProgress(final int progress, final int maxProgress) {
                // Copied to a local and checked because detachView may clear mStoryView while
                // recording continues.
                final IStoryView storyView = mStoryView;
                if (storyView == null) return;
                storyView.getActivity().runOnUiThread(() -> {
                    // Example: progress 45 of maxProgress 180 gives 0.25, so 25 and the text
                    // "25%".
                    int percent = ((int) (100 * (((float) progress) / maxProgress)));
                    progressBar.setProgress(percent);
                    progressText.setText(percent + "%");
                });
            }
        });
    }

    /**
     * Saves under the video storage directory as vivi_ plus a yyyyMMddHHmmss stamp of the current
     * time, so two saves within the same second get the same name.
     */
    private File initVideoFile() {
        File dir = PathUtils.createDirectory(PathUtils.STORAGE_VIDEO);
        return  new File(dir, String.format("vivi_%s.mp4", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())));
    }

    public PhotoMovieFactory.PhotoMovieType getMovieType() {
        return mMovieType;
    }

    private void addWaterMark() {}

    public void onPause() {
        if (mPhotoMoviePlayer != null)
            mPhotoMoviePlayer.pause();
    }

    public void onResume() {
        if (mPhotoMoviePlayer != null)
            mPhotoMoviePlayer.start();

    }

    /**
     * Each entry is a photo path, optionally followed by a description after the "―" separator.
     * "a.jpg―Beach" gives photo a.jpg with description Beach, and "a.jpg" alone gets an empty
     * description. Text after a second separator is dropped.
     */
    public void onPhotoPick(ArrayList<String> list) {
        List<PhotoData> dataList = new ArrayList<>(list.size());

        for (String s: list) {
            String[] array = s.split("―");
            String photo = array[0];
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.description = array.length > 1 ? array[1] : "";
            dataList.add(new SimplePhotoData(mStoryView.getActivity(), photo, 2, photoInfo));
        }
        final PhotoSource photoSource = new PhotoSource(dataList);
        if (mPhotoMoviePlayer == null) {
            startPlay(photoSource);
        } else {
            // The new movie is stored first because onPrepare takes its photo source from
            // mPhotoMovie and rebuilds it with the current type.
            mPhotoMovie = PhotoMovieFactory.generatePhotoMovie(photoSource, mMovieType);
            onPrepare();
        }
    }

    /**
     * Parses entries the same way as onPhotoPick, but only loads the movie and refreshes the
     * duration label and seek bar maximum; it calls neither prepare nor start.
     */
    public void setDataSource(ArrayList<String> list) {
        List<PhotoData> dataList = new ArrayList<>(list.size());

        for (String s: list) {
            String[] array = s.split("―");
            String photo = array[0];
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.description = array.length > 1 ? array[1] : "";
            dataList.add(new SimplePhotoData(mStoryView.getActivity(), photo, 2, photoInfo));
        }
        final PhotoSource photoSource = new PhotoSource(dataList);
        mPhotoMovie = PhotoMovieFactory.generatePhotoMovie(photoSource, mMovieType);
        mPhotoMoviePlayer.setDataSource(mPhotoMovie);
        totalTime.setText(formatMillisecond(mPhotoMovie.getDuration()));
        mSeekBar.setMax(mPhotoMovie.getDuration());
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. For example, 3,725,000 gives 1 hour, 2
     * minutes and 5 seconds, so "1:" followed by the doubleString forms of 2 and 5. Under an hour,
     * the hour part is left out.
     */
    private String formatMillisecond(long milli) {
        String result;
        int hour = (int) (milli / (60 * 60 * 1000));
        int minute = (int) (milli % (60 * 60 * 1000) / (60 * 1000));
        int second = (int) (milli % (60 * 1000) / 1000);
        result = hour > 0 ? hour + ":" : "";
        result += Utils.doubleString(minute) + ":";
        result += Utils.doubleString(second);
        return result;
    }
}
