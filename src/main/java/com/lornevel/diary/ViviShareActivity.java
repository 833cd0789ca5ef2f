/*
 * Opens the memo editor from a share intent, filling a new memo with the shared subject, text and
 * images. isShareIntent is set before the parent's onCreate so the parent sees it during creation.
 * When the parent starts a new memo, the intent is dispatched by action and MIME type. On API 24
 * and later, images are scaled and saved by a background task here; older versions use the
 * parent's mSelection and SetPhotoView. Saving the memo also closes this activity.
 */
package com.lornevel.diary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lornevel.lib.bitmap.BitmapResizerFactory;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.ViviBookActivity;

import java.io.File;
import java.util.ArrayList;

public class ViviShareActivity extends ViviAddActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isShareIntent = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void NewMemo() {
        super.NewMemo();
        // The empty view is removed before the shared content is inserted.
        editor.removeEmptyView();
        receivedShareIntent();
    }

    void receivedShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A single text share inserts only text; image shares insert any text first, then the
        // image or images. Other types are ignored.
        if (Intent.ACTION_SEND.equals(action) && (type != null)) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendText(intent);
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && (type != null)) {
            if (type.startsWith("image/")) {
                handleSendText(intent);
                handleSendMultipleImages(intent);
            }
        }
    }

    void handleSendText(Intent intent) {
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        editor.insertShareText(title, text);
    }

    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
            if (Build.VERSION.SDK_INT >= 24) {
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(imageUri);
                new SetPhotoViewNougat(loading, imageUris).execute();
            } else {
                // The parent's SetPhotoView reads mSelection, so it is refilled with just this
                // image.
                mSelection.clear();
                mSelection.add(imageUri);
                new SetPhotoView(loading).execute();
            }
        }
    }

    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
            if (Build.VERSION.SDK_INT >= 24) {
                new SetPhotoViewNougat(loading, imageUris).execute();
            } else {
                mSelection.clear();
                // At most Utils.PHOTOCOUNT images are taken; the API 24+ task applies the same
                // cap.
                int n = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
                for (int i = 0; i < n; i++) {
                    mSelection.add(imageUris.get(i));
                }
                new SetPhotoView(loading).execute();
            }
        }
    }

    @Override
    protected void CreateMemoAction() {
        super.CreateMemoAction();
        if (ViviBookActivity.PopActivity != null && !ViviBookActivity.PopActivity.isFinishing()) {
            // Sets "SHARED_MEMO" only while ViviBookActivity.PopActivity exists and is not
            // finishing.
            Utils.savePrefs("SHARED_MEMO", true);
        }
        nfinish();
    }

    public class SetPhotoViewNougat extends AsyncTaskExecutorService<Uri, Void, ArrayList<String>> {
        CircularLoadingView loading;
        ArrayList<String> imageArray = new ArrayList<String>();
        ArrayList<Uri> imageUris;

        private SetPhotoViewNougat(CircularLoadingView loading, ArrayList<Uri> imageUris) {
            this.loading = loading;
            this.imageUris = imageUris;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<String> doInBackground(Uri uri) {
            if (!imageUris.isEmpty()) {
                String imageName = "";
                int n = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
                for (int i = 0; i < n; i++) {
                    // Each image is scaled to fit within 1600 by 1600 in RGB_565; one that fails
                    // to decode is skipped.
                    Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(ViviShareActivity.this, imageUris.get(i), 1600, 1600, Bitmap.Config.RGB_565, false, false);
                    if (bitmap != null) {
                        imageName = "_" + (i + 1);
                        // Names are time-based plus the 1-based position, e.g. the second image
                        // becomes "<time>_2.jpg"; a skipped image leaves a gap in the numbering.
                        imageName = Utils.getTime() + imageName + ".jpg";
                        String filePath = PathUtils.DIRECTORY_PHOTO + imageName;
                        BitmapUtils.saveBitmap(bitmap, new File(filePath));
                        imageArray.add(imageName);
                    }
                }
            }
            return imageArray;
        }

        @Override
        protected void onPostExecute(ArrayList<String> s) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            // Images reach the editor only if at least one was saved.
            if (!s.isEmpty()) {
                editor.insertImage(s);
            }
        }
    }
}
