/*
 * Lets the user create a folder or edit an existing one by choosing a name, a color from two
 * linked seek-bar pickers, and a cover. The cover is either a bundled drawable or an image copied
 * from the gallery. The launching intent's "folder_mode" sets the case: 1 loads the folder with
 * "folder_id" from Utils.db into mAlbum, and any other value starts blank with mAlbum left null.
 * The pickers, cover taps and gallery result write into the shared fields sColor and sImage.
 * Saving validates the name, writes through Utils.db, and finishes with RESULT_OK so the caller
 * can refresh.
 */
package com.lornevel.folder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.seekbarcolorpicker.SeekBarColorPicker;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.SoftKeyboardDetector;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.meg7.widget.CircleImageView;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;

public class FolderAddActivity extends BaseActivity implements TextWatcher {

    private EditText album_name;
    private SvgImageView svgView;
    private SlantedTextView slantView;
    private TextView colorHex, album_save;
    private SeekBarColorPicker seekBarPicker1, seekBarPicker2;

    /**
     * Folder being edited. It is loaded only when mode is 1 and is null otherwise, so every read
     * of it below sits behind a mode check.
     */
    private Folder mAlbum;

    /**
     * Set once a folder has been written; nfinish reads it to decide whether to report RESULT_OK.
     */
    private boolean isUpdateAlbum;
    /**
     * mode is the "folder_mode" extra (1 edits, anything else creates); sColor is the ARGB color
     * that gets saved on confirm.
     */
    private int mode, sColor;
    /**
     * Cover to save: either a drawable name beginning with "album" or a file name inside
     * PathUtils.DIRECTORY_COVER.
     */
    private String sImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_add_activity);

        // Order matters: views must be found before initUI fills them, and initUI sets mode and
        // mAlbum, which the picker and cover setup then read.
        findViews();
        initUI();
        initSeekBarPicker();
        setupCoverPicker();
        setupSoftKeyboardDetector();
    }

    private void findViews() {
        album_name = findViewById(R.id.album_name);
        colorHex = findViewById(R.id.color_hex);
        album_save = findViewById(R.id.album_save);
        svgView = findViewById(R.id.svgView);
        slantView = findViewById(R.id.slantView);

        seekBarPicker1 = findViewById(R.id.seekBarPicker1);
        seekBarPicker2 = findViewById(R.id.seekBarPicker2);
    }

    public void initUI() {
        Intent intent = getIntent();
        mode = intent.getIntExtra("folder_mode", 0);
        int mAlbumId = intent.getIntExtra("folder_id", -1);

        // Any mode other than 1 means creating, so no folder is loaded; the -1 id default matters
        // only in edit mode.
        mAlbum = mode == 1 ? Utils.db.getFolder(mAlbumId) : null;

        String mAlbumName = mode == 1 ? mAlbum.getName() : "";
        album_name.setText(mAlbumName);
        album_name.requestFocus();
        album_name.setSelection(album_name.length());
        // The listener is attached after the initial setText, so the starting name does not pass
        // through afterTextChanged; the label gets it directly further down instead.
        album_name.addTextChangedListener(this);

        String mAlbumColor = mode == 1 ? mAlbum.getColor() : "#02B3E4";
        mAlbumColor = Utils.getAlbumHex(mAlbumColor);

        colorHex.setText(mAlbumColor);
        slantView.setSlantedBackgroundColor(Color.parseColor(mAlbumColor));
        slantView.setTypeface(Utils.appTypeface);
        slantView.setText(mAlbumName);

        if (mode == 1) {
            String image = mAlbum.getImage();
            // Names starting with "album" are drawable resource names resolved at run time;
            // anything else is a file name under the cover directory, loaded by loadBitmap.
            if (image.startsWith("album")) {
                int idRes = getResources().getIdentifier(image, "drawable", getPackageName());
                svgView.setImageResource(idRes);
            } else loadBitmap(mAlbum.getImage());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the slanted label in step with every edit of the name, including deleting it to
        // empty.
        slantView.setText(s.toString());
    }

    private void initSeekBarPicker() {
        // Starts from the stored color in edit mode, else the default blue, and builds the second
        // picker's palette around it before any user input.
        sColor = Color.parseColor(mode == 1 ? mAlbum.getColor() : "#02B3E4");
        seekBarPicker2.setColors(hueColorShades(sColor));

        SeekBarColorPicker.OnColorPickerChangeListener listener = new SeekBarColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(SeekBarColorPicker picker, int color) {
                // Only the first picker drives the palette: moving it rebuilds the second picker's
                // shades around the new color, while moving the second just picks one of those
                // shades.
                if (picker == seekBarPicker1) {
                    seekBarPicker2.setColors(hueColorShades(color));
                }
                displayColor(color);
                // Whichever picker moved last decides the color that will be saved.
                sColor = color;
            }

            @Override
            public void onStartTrackingTouch(SeekBarColorPicker picker) {
            }

            @Override
            public void onStopTrackingTouch(SeekBarColorPicker picker) {
            }
        };
        seekBarPicker1.setOnColorPickerChangeListener(listener);
        seekBarPicker2.setOnColorPickerChangeListener(listener);
    }

    /**
     * based on base color, returns array of transformed color (in hue)
     */
    private int[] hueColorShades(int color) {
        // Nine steps from black to white around the input, each a quarter of the way apart: index
        // 0 uses -1 (black), index 4 uses 0 (the color itself) and index 8 uses 1 (white).
        int shades[] = new int[9];

        shades[0] = shadeColor(color, -1);
        shades[1] = shadeColor(color, -3f / 4);
        shades[2] = shadeColor(color, -2f / 4);
        shades[3] = shadeColor(color, -1f / 4);
        shades[4] = shadeColor(color, 0f / 4);
        shades[5] = shadeColor(color, 1f / 4);
        shades[6] = shadeColor(color, 2f / 4);
        shades[7] = shadeColor(color, 3f / 4);
        shades[8] = shadeColor(color, 1);

        return shades;
    }

    /**
     * based on base color and percent (-1<=p<=1), return transformed color
     */
    private int shadeColor(int color, double percent) {
        // strip out the alpha
        String hex = "#" + String.format("%06X", (0xFFFFFF & color));
        // strip out if they used a # symbol
        if ("#".equals(hex.substring(0, 1))) {
            hex = hex.substring(1);
        }

        // Parses the six alpha-free hex digits back into the 24-bit RGB value.
        long Nhex = Long.parseLong(hex, 16);
        // A negative percent blends toward black (target 0) and a positive one toward white
        // (target 255); the magnitude says how far.
        double t = percent < 0 ? 0 : 255d;
        double R, G, B;
        if (percent < 0) {
            percent *= -1d;  // make the percentage a positive number
        }
        R = Nhex >> 16;
        G = (Nhex >> 8) & 0xFF;
        B = Nhex & 0xFF;
        // Each channel moves the given fraction of its distance to the target. For 0xFF02B3E4 with
        // -0.5: R 2 → round(-1)+2 = 1, G 179 → round(-89.5)+179 = 90, B 228 → round(-114)+228 =
        // 114. With +0.5 it gives 129, 217, 242.
        R = Math.round((t - R) * percent) + R;
        G = Math.round((t - G) * percent) + G;
        B = Math.round((t - B) * percent) + B;

        // The input's alpha is carried over unchanged.
        return Color.argb(Color.alpha(color), (int) R, (int) G, (int) B);
    }

    private void displayColor(int color) {
        slantView.setSlantedBackgroundColor(Utils.getAlbumColor(color));
        colorHex.setText(Utils.getAlbumHex(color));
        // The hex text is drawn in the chosen color itself.
        colorHex.setTextColor(color);
    }

    private void setupCoverPicker() {
        TableRow cover_table = findViewById(R.id.cover_table);
        // Creating defaults to the first bundled cover.
        sImage = mode == 1 ? mAlbum.getImage() : "album_01";

        for (int i = 0; i < cover_table.getChildCount(); i++) {
            View view = cover_table.getChildAt(i);
            // Only CircleImageView children are cover choices; each one's tag holds the drawable
            // name that becomes sImage.
            if (view instanceof CircleImageView) {
                view.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    sImage = v.getTag().toString();
                    int idRes = getResources().getIdentifier(sImage, "drawable", getPackageName());
                    svgView.setImageResource(idRes);
                });
            }
        }
    }

    public int getColor() {
        return sColor;
    }

    private String getHexString(int color) {
        // Six uppercase hex digits with the alpha dropped, e.g. 0xFF02B3E4 → "02B3E4".
        return String.format("%06X", 0xFFFFFF & color);
    }

    private String getHexSubString(String string) {
        // Drops the first character, such as a leading '#'; an empty string throws
        // StringIndexOutOfBoundsException.
        return string.substring(1);
    }

    private SoftKeyboardDetector detectKeyboard;

    private void setupSoftKeyboardDetector() {
        detectKeyboard = new SoftKeyboardDetector(this);
        // Added full-size over the layout. Its callbacks hide the save button while the keyboard
        // is up and show it again when the keyboard closes.
        addContentView(detectKeyboard, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        detectKeyboard.setOnShownKeyboard(() -> album_save.setVisibility(View.GONE));
        detectKeyboard.setOnHiddenKeyboard(() -> album_save.setVisibility(View.VISIBLE));
    }

    public void folderAddClick(View view) {
        // When Utils.clickInterval() returns false, the click is ignored entirely, before any
        // animation plays.
        if (!Utils.clickInterval()) {
            return;
        }
        Utils.playAnimateButton(view);
        int id = view.getId();
        if (id == R.id.toolbar_close) {
            onBackPressed();
        } else if (id == R.id.album_save) {
            SaveFolderAction();
        } else if (id == R.id.add_cover) {
            // REQUEST_READ_MEDIA_IMAGES must match the code in onRequestPermissionsResult, which
            // opens the gallery once the prompt is granted.
            if (PermissionUtils.checkImagePermission(this, Utils.REQUEST_READ_MEDIA_IMAGES)) {
                // If permission is already held, the gallery opens now; otherwise the grant
                // callback at the end of the class opens it.
                Utils.openGallery(FolderAddActivity.this, 1);
            }
        }
    }

    public void setIsUpdateFolder() {
        // Makes nfinish report RESULT_OK even if no save happens on this screen.
        isUpdateAlbum = true;
    }

    private boolean isEqualsData(String name) {
        // True when the name, color and cover all match the stored folder. Color is compared as
        // the string Utils.getHex produces, the same form written on update.
        return mAlbum.getName().equals(name) &&
                mAlbum.getColor().equals(Utils.getHex(getColor())) &&
                mAlbum.getImage().equals(sImage);
    }

    private void SaveFolderAction() {
        String folderName = album_name.getText().toString().trim();
        // Whitespace is stripped on both sides of the duplicate check, so "My Notes" and "MyNotes"
        // count as the same name.
        String nameNoSpace = folderName.replaceAll("\\p{Space}", "");

        ArrayList<Folder> items = Utils.db.getAllFolder();
        if (mode == 1) {
            // An unchanged folder closes without a write and leaves isUpdateAlbum as it is, so
            // there is no RESULT_OK unless the flag was already set.
            if (isEqualsData(folderName)) {
                nfinish();
                return;
            }
        }
        // A name that is empty after trimming, such as only spaces, is rejected with a toast and
        // the screen stays open.
        if (folderName.length() == 0) {
            Utils.ShowToast(FolderAddActivity.this, getString(R.string.memo_013));
            return;
        }

        for (Folder folder : items) {
            String AName = folder.getName().replaceAll("\\p{Space}", "");
            if (AName.equals(nameNoSpace)) {
                if (mode == 1) {
                    // When editing, matching the folder's own stored name is not a conflict.
                    if (folder.getId() == mAlbum.getId()) {
                        continue;
                    }
                }
                Utils.ShowToast(FolderAddActivity.this, getString(R.string.memo_012));
                return;
            }
        }

        if (mode == 1) {
            UpdateFolderAction();
        } else {
            CreateFolderAction();
        }

        // Reached only after a write, so the caller receives RESULT_OK together with the mode.
        isUpdateAlbum = true;
        nfinish();
    }

    private void UpdateFolderAction() {
        mAlbum.setName(album_name.getText().toString().trim());
        mAlbum.setColor(Utils.getHex(getColor()));
        mAlbum.setImage(sImage);
        Utils.db.updateFolder(mAlbum);
    }

    private void CreateFolderAction() {
        Folder album = new Folder();
        album.setName(album_name.getText().toString().trim());
        album.setColor(Utils.getHex(getColor()));
        album.setImage(sImage);
        // A new folder takes the current count as its position. With positions numbered 0..n-1, as
        // the list adapter renumbers them, this places it last.
        album.setPosition(Utils.db.getAllFolderCount());
        Utils.db.CreateFolder(album);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private void setResultOk() {
        Intent intent = getIntent();
        // Reuses the launching intent and adds the mode so the caller can tell a create from an
        // edit.
        intent.putExtra("folder_mode", mode);
        setResult(RESULT_OK, intent);
    }

    private void nfinish() {
        if (isUpdateAlbum) {
            setResultOk();
        }
        finish();
        // Called after finish to play the fade-zoom exit with no enter animation.
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        // Back goes through nfinish, so a saved change is still reported and the same exit
        // animation plays.
        nfinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // The cover directory must exist before setPhotoView copies into it.
            PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
            ArrayList<Uri> images = data.getParcelableArrayListExtra(Utils.EXTRA_SELECTION);
            if (images != null && !images.isEmpty()) {
                // Only the first selected image is used.
                setPhotoView(images.get(0));
            }
        }
        // Cleared after every result, whatever its request code or outcome.
        Utils.lockState2 = false;
    }

    private void setPhotoView(Uri uri) {
        String realPath = PathUtils.getPathFromUri(this, uri);

        // An empty or null path leaves sImage and the preview untouched.
        if (!TextUtils.isEmpty(realPath)) {
            try {
                if (PathUtils.getExtension(realPath).equalsIgnoreCase(".gif")) {
                    // Copies are named from Utils.getTime() plus "_1". GIFs keep their format;
                    // everything else is saved as JPEG.
                    sImage = Utils.getTime() + "_1.gif";
                    BitmapUtils.saveGifImage(realPath, PathUtils.DIRECTORY_COVER + sImage);
                } else {
                    sImage = Utils.getTime() + "_1.jpg";
                    BitmapUtils.saveBitmapImage(realPath, PathUtils.DIRECTORY_COVER + sImage);
                }
            } catch (java.lang.StringIndexOutOfBoundsException e) {
                // If the block throws StringIndexOutOfBoundsException, the image is saved as JPEG
                // under a fresh name instead.
                sImage = Utils.getTime() + "_1.jpg";
                BitmapUtils.saveBitmapImage(realPath, PathUtils.DIRECTORY_COVER + sImage);
            }
            // sImage now holds a file name, so it loads from the cover directory like stored
            // covers do.
            loadBitmap(sImage);
        }
    }

    private void loadBitmap(String path) {
        // Targets 180×144 dp, center-cropped, and falls back to the first bundled cover if the
        // file can't be loaded.
        Glide.with(this)
                .asBitmap()
                .load(PathUtils.DIRECTORY_COVER + path)
                .apply(new RequestOptions()
                        .override(Utils.dp2px(180), Utils.dp2px(144))
                        .centerCrop()
                        .error(R.drawable.album_01))
                .into(svgView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Utils.REQUEST_READ_MEDIA_IMAGES) {
            // Only the first result is checked; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.openGallery(FolderAddActivity.this, 1);
            }
        }
    }
}
