/*
 * Runs a media picker screen around a GalleryFragment. A caller starts it with startActivity,
 * which passes a selection cap, pre-selected Uris and optional media type filters as Intent
 * extras, and reads the chosen Uris back with getSelection. onCreate loads sort and column
 * settings from Utils.pref, passes them and the extras to the fragment, then opens either one
 * bucket's media view or the bucket list. The fragment reports back through Callbacks, which keep
 * the toolbar title in step. Toolbar buttons open settings popups that save changed values, switch
 * views, or take a photo that is added to the selection.
 */
package com.lornevel.lib.louvre.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevel.dialog.popupwindows.PopupGalleryFolder;
import com.lornevel.dialog.popupwindows.PopupGalleryImage;
import com.lornevel.lib.imagepicker.camera.CameraHelper;
import com.lornevel.lib.imagepicker.camera.CameraModule;
import com.lornevel.lib.imagepicker.camera.DefaultCameraModule;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseActivity implements GalleryFragment.Callbacks, View.OnClickListener {
    private static final String EXTRA_MEDIA_TYPE_FILTER = "extra.MEDIA_TYPE_FILTER";

    /**
     * Used when the launching Intent carries no EXTRA_MAX_SELECTION, which buildIntent leaves out
     * for a max of zero or less.
     */
    private static final int DEFAULT_MAX_SELECTION = 10;

    private static final String EXTRA_SELECTION = "extra.SELECTION";
    private static final String EXTRA_MAX_SELECTION = "extra.MAX_SELECTION";

    private final CameraModule cameraModule = new DefaultCameraModule();

    private GalleryFragment mFragment;

    private TextView title;
    private ImageView camera, allPhoto;

    /**
     * Last bucket reported by onBucketClick; it is passed to mediaOrderBy so a re-sort reloads
     * that same bucket.
     */
    private long bucketId = 0;
    private int maxSelection = 0;

    /**
     * The old* copies keep the value from before a popup opened, so its dismiss listener can tell
     * which setting changed; getPreference replaces all these initial values in onCreate.
     */
    int bucketOrderBy = 1, oldBucketOrderBy = 1;
    int bucketColumns = 2, oldBucketColumns = 2;

    int mediaOrderBy = 1, oldMediaOrderBy = 1;
    int mediaColumns = 3, oldMediaColumns = 3;

    /**
     * Example: a max of 0 with a null preSelect sends no max and no selection extras, so the
     * screen starts empty with a cap of 10.
     */
    public static void startActivity(Activity activity, int reqCode,
                                     int max, List<Uri> preSelect, String... mediaTypeFilter) {
        Intent intent = buildIntent(activity, max, preSelect, mediaTypeFilter);
        Utils.callActivityForResult(activity, intent, reqCode);
    }

    private static Intent buildIntent(Context context, int max, List<Uri> preSelect, String[] mediaTypeFilter) {
        Intent intent = new Intent(context, GalleryActivity.class);
        if (max > 0) {
            intent.putExtra(EXTRA_MAX_SELECTION, max);
        }
        if (preSelect != null) {
            // The pre-selection is sent as a parcelable ArrayList and read back in onCreate
            // with getParcelableArrayListExtra. The result is sent the other way, also as a
            // parcelable ArrayList.
            intent.putParcelableArrayListExtra(EXTRA_SELECTION, new ArrayList<>(preSelect));
        }
        // An empty filter array is treated the same as no filter, so the fragment's own default is
        // kept.
        if (mediaTypeFilter != null && mediaTypeFilter.length > 0) {
            intent.putExtra(EXTRA_MEDIA_TYPE_FILTER, mediaTypeFilter);
        }
        return intent;
    }

    /**
     * Returns null when the result carries no selection, which happens whenever nfinish closed
     * with nothing selected.
     */
    public static List<Uri> getSelection(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_SELECTION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        // setupToolbar must run first because setToolbarUi and setTitleCount use title and
        // allPhoto. getPreference must run before initOrderBy and initColumns, which read the
        // loaded values.
        setupToolbar();
        getPreference();

        // The fragment is declared in the layout, so it can be looked up only after
        // setContentView.
        mFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_gallery);

        // Kept in a field for the title text and the limit toasts.
        maxSelection = getIntent().getIntExtra(EXTRA_MAX_SELECTION, DEFAULT_MAX_SELECTION);
        mFragment.setMaxSelection(maxSelection);

        if (getIntent().hasExtra(EXTRA_SELECTION)) {
            mFragment.setSelection(getIntent().<Uri>getParcelableArrayListExtra(EXTRA_SELECTION));
        }

        if (getIntent().hasExtra(EXTRA_MEDIA_TYPE_FILTER)) {
            mFragment.setMediaTypeFilter(getIntent().getStringArrayExtra(EXTRA_MEDIA_TYPE_FILTER));
        }

        mFragment.initOrderBy(bucketOrderBy, mediaOrderBy);

        mFragment.initColumns(bucketColumns, mediaColumns);

        // The saved "gallery_image" flag makes the screen open directly on bucket 0 instead of the
        // bucket list.
        if (Utils.pref.getBoolean("gallery_image", false)) {
            mFragment.onBucketClick(0);
        } else {
            mFragment.loadBuckets();
        }

    }

    private void setupToolbar() {
        title = findViewById(R.id.toolbar_title);
        allPhoto = findViewById(R.id.toolbar_action_03);
        camera = findViewById(R.id.toolbar_action_04);

        findViewById(R.id.toolbar_action_01).setOnClickListener(this);

        findViewById(R.id.toolbar_action_02).setOnClickListener(this);
        camera.setOnClickListener(this);
        allPhoto.setOnClickListener(this);
    }

    /**
     * The preference defaults (3 bucket columns, 4 media columns) replace the field initializers.
     * The old* copies are synced so the first popup compares against the loaded values.
     */
    private void getPreference() {
        bucketOrderBy = Utils.pref.getInt("bucketOrderBy", 1);
        bucketColumns = Utils.pref.getInt("bucketColumns", 3);
        mediaOrderBy = Utils.pref.getInt("mediaOrderBy", 1);
        mediaColumns = Utils.pref.getInt("mediaColumns", 4);

        oldBucketOrderBy = bucketOrderBy;
        oldBucketColumns = bucketColumns;
        oldMediaOrderBy = mediaOrderBy;
        oldMediaColumns = mediaColumns;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_action_01:
                nfinish();
                break;
            case R.id.toolbar_action_02:
                // A view type of 1 is the media grid, as setToolbarUi also assumes; any other
                // value shows the bucket settings popup.
                if (mFragment.getViewType() == 1) {
                    oldMediaOrderBy = mediaOrderBy;
                    oldMediaColumns = mediaColumns;
                    PopupGalleryImage popupImage = new PopupGalleryImage(GalleryActivity.this, mediaOrderBy, mediaColumns);
                    popupImage.setOnDismissListener((DialogInterface dialog) -> {
                        mediaOrderBy = popupImage.getMediaOrderBy();
                        mediaColumns = popupImage.getMediaColumns();
                        // If neither value changed, nothing is saved and the fragment is not
                        // touched.
                        boolean orderBy = oldMediaOrderBy != mediaOrderBy;
                        boolean column = oldMediaColumns != mediaColumns;
                        // When both changed, the new column count is assigned straight to the
                        // fragment field instead of calling mediaColumns, so mediaOrderBy is the
                        // only fragment call. Example: order 1→2 and columns 3→4 saves both
                        // preferences and makes one mediaOrderBy call.
                        if (orderBy && column) {
                            Utils.savePrefs("mediaColumns", mediaColumns);
                            mFragment.mediaColumns = mediaColumns;

                            Utils.savePrefs("mediaOrderBy", mediaOrderBy);
                            mFragment.mediaOrderBy(bucketId, mediaOrderBy);
                        } else if (orderBy) {
                            Utils.savePrefs("mediaOrderBy", mediaOrderBy);
                            mFragment.mediaOrderBy(bucketId, mediaOrderBy);
                        } else if (column) {
                            Utils.savePrefs("mediaColumns", mediaColumns);
                            mFragment.mediaColumns(mediaColumns);
                        }
                    });
                    popupImage.show();
                } else {
                    oldBucketOrderBy = bucketOrderBy;
                    oldBucketColumns = bucketColumns;
                    PopupGalleryFolder popupFolder = new PopupGalleryFolder(GalleryActivity.this, bucketOrderBy, bucketColumns);
                    popupFolder.setOnDismissListener((DialogInterface dialog) -> {
                        bucketOrderBy = popupFolder.getBucketOrderBy();
                        bucketColumns = popupFolder.getBucketColumns();
                        boolean orderBy = oldBucketOrderBy != bucketOrderBy;
                        boolean column = oldBucketColumns != bucketColumns;
                        // Same three cases as the media popup, with bucketOrderBy as the single
                        // call when both values changed.
                        if (orderBy && column) {
                            Utils.savePrefs("bucketColumns", bucketColumns);
                            mFragment.bucketColumns = bucketColumns;

                            Utils.savePrefs("bucketOrderBy", bucketOrderBy);
                            mFragment.bucketOrderBy(bucketOrderBy);
                        } else if (orderBy) {
                            Utils.savePrefs("bucketOrderBy", bucketOrderBy);
                            mFragment.bucketOrderBy(bucketOrderBy);
                        } else if (column) {
                            Utils.savePrefs("bucketColumns", bucketColumns);
                            mFragment.bucketColumns(bucketColumns);
                        }
                    });
                    popupFolder.show();
                }
                break;
            case R.id.toolbar_action_03:
                // Toggles the view: from the media grid it behaves like Back, and from the bucket
                // list it opens bucket 0.
                if (mFragment.getViewType() == 1) {
                    onBackPressed();
                } else {
                    mFragment.onBucketClick(0);
                }
                break;
            case R.id.toolbar_action_04:
                // The camera is blocked once the selection reaches the cap. Example: with a cap of
                // 10 and 10 items selected, only the toast appears. The cap is read again from the
                // Intent with the same default, so it equals maxSelection.
                if (mFragment.getSelection().size() >= getIntent().getIntExtra(EXTRA_MAX_SELECTION, DEFAULT_MAX_SELECTION)) {
                    Utils.ShowToast(this, String.format(this.getString(R.string.file_19), maxSelection));
                } else {
                    captureImage();
                }
                break;
        }
    }

    @Override
    public void onBucketClick(long bucketId, int viewType) {
        this.bucketId = bucketId;
        setToolbarUi(viewType);
    }

    @Override
    public void onSelectionUpdated(int selectionCount) {
        setTitleCount(selectionCount);
    }

    @Override
    public void onMaxSelectionReached() {
        Utils.ShowToast(this, String.format(this.getString(R.string.file_19), maxSelection));
    }

    @Override
    public void onWillExceedMaxSelection() {
        Utils.ShowToast(this, String.format(this.getString(R.string.file_19), maxSelection));
    }

    private void captureImage() {
        if (!CameraHelper.checkCameraAvailability(this)) {
            return;
        }
        Intent intent = cameraModule.getCameraIntent(this);
        if (intent == null) {
            Utils.ShowToast(this, this.getString(R.string.diary_32));
            return;
        }
        // Set before the camera opens; onActivityResult clears it for every request and result,
        // whether or not the capture succeeded.
        Utils.lockState2 = true;
        // REQUEST_CAPTURE_IMAGE must match the check in onActivityResult.
        startActivityForResult(intent, Utils.REQUEST_CAPTURE_IMAGE);
    }

    public void finishCaptureImage(Intent data) {
        // The captured file is added as a file Uri. The title count is refreshed only in the media
        // grid, because the bucket view shows a fixed title.
        cameraModule.getImage(this, data, (String imagePath) -> {
            mFragment.addSelection(Uri.fromFile(new File(imagePath)));
            if (mFragment.getViewType() == 1) {
                setTitleCount(mFragment.getSelection().size());
            }
        });
    }

    private void setToolbarUi(int viewType) {
        if (viewType == 1) {
            // In the media grid the title shows the count, and the toolbar_action_03 icon switches
            // to a folder, marking the way back to the buckets.
            setTitleCount(mFragment.getSelection().size());
            allPhoto.setImageResource(R.drawable.ic_action_folder);
        } else {
            title.setText(getString(R.string.note_004));
            allPhoto.setImageResource(R.drawable.ic_action_photo);
        }
    }

    private void setTitleCount(int selectionCount) {
        // Locale.US keeps the digits in ASCII. The format takes the count and then the cap, for
        // example 3 and 10.
        title.setText(String.format(Locale.US,
                getString(R.string.title_51), selectionCount, maxSelection));
    }

    private void resetToolbarUi() {
        setToolbarUi(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled capture, is handed to the superclass.
        if (requestCode == Utils.REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            finishCaptureImage(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        // A true result from the fragment means it handled Back itself, so only the toolbar is
        // reset to the bucket look. Otherwise the screen closes and returns any selection.
        if (mFragment.onBackPressed()) {
            resetToolbarUi();
        } else {
            nfinish();
        }
    }

    private void nfinish() {
        // With an empty selection no result is set, so the caller gets the platform default
        // RESULT_CANCELED with no data.
        if (!mFragment.getSelection().isEmpty()) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EXTRA_SELECTION, mFragment.getSelection());
            setResult(RESULT_OK, data);
        }
        finish();
        // Replaces the default exit transition with a fade-out and no enter animation.
        overridePendingTransition(0, R.anim.n_fade_out);
    }
}
