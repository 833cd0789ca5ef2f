/*
 * Lets the user create, rename, recolor, set a cover image on, delete and alphabetically sort the
 * tags stored in Utils.db. Tapping a tag in tagContainer selects it and loads its name, color and
 * image into the editor; saving then updates that tag, and with no tag selected it creates a new
 * one. The selection lives in curTagView and prevTagView and the editor values in sColor and
 * sImage, and defaultTagMode clears the selection and the name and image inputs. Gallery images
 * are copied into the cover directory and tracked in insertImages so that unused copies are
 * deleted on save. Every change sets isUpdateTag, so leaving the screen reports RESULT_OK.
 */
package com.lornevel.tag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.lib.RoundTextView;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.tagview.TagContainerLayout;
import com.lornevel.lib.tagview.TagView;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.SoftKeyboardDetector;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagAddActivity extends BaseActivity implements View.OnClickListener {

    private TagContainerLayout tagContainer;
    private RoundTextView tagColorView;
    private CircleImageView tagImageView;
    private EditText tag_name;
    private TextView tag_save;
    private TextView tag_delete;
    private ImageView tag_floating;

    /**
     * Six hex digits with no '#'; every use adds '#' before Color.parseColor. initTagColorView
     * sets it to F54D40, and defaultTagMode leaves it alone, so the last chosen color carries over
     * to the next new tag.
     */
    private String sColor;
    /**
     * File name relative to PathUtils.DIRECTORY_COVER; an empty string means the tag has no image.
     */
    private String sImage = "";
    private int sPosition;
    /**
     * Set by create, update, delete and sort, and read by nfinish to decide whether to return
     * RESULT_OK.
     */
    private boolean isUpdateTag;

    /**
     * The selected tag, or null when the editor is in create mode; saveTag and onBackPressed
     * branch on it.
     */
    private TagView curTagView;
    /**
     * The tag tapped last, compared with curTagView to tell a second tap on the same tag from a
     * switch to another one.
     */
    private TagView prevTagView;

    private CustomDialog mCustomDialog;
    /**
     * Cover files copied in during this session but not yet saved to a tag, so deleteUnUsedImages
     * can remove the ones left unused.
     */
    private ArrayList<String> insertImages = new ArrayList<>();

    /**
     * Runs from the delete confirmation dialog; deleteTagAction reads curTagView, so
     * defaultTagMode must come after it.
     */
    private View.OnClickListener deleteTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteTagAction();
            defaultTagMode();
        }
    };

    /**
     * Runs from the sort confirmation dialog; the selection is cleared because the tag views are
     * rebuilt.
     */
    private View.OnClickListener sortTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sortTagAction();
            defaultTagMode();
        }
    };
    
    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_add_activity);

        findViews();
        initUI();
        initListener();
        initTagList();
        
        setupSoftKeyboardDetector();
    }

    private void findViews() {
        tagContainer = findViewById(R.id.tagContainerLayout);
        tagColorView = findViewById(R.id.tagColorView);
        tagImageView = findViewById(R.id.tagImageView);
        tag_name = findViewById(R.id.tag_name);
        tag_save = findViewById(R.id.action_save);
        tag_delete = findViewById(R.id.action_delete);
        tag_floating = findViewById(R.id.tag_action_floating);
    }

    private void initUI() {
        initTagContainer();
        initTagColorView();
        initTagImageView();
        tag_name.requestFocus();
    }

    private void initListener() {
        // The keyboard's Done action saves just like the save button, and returns true so the
        // event is consumed.
        tag_name.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveTag();
                return true;
            }

            return false;
        });

        tag_save.setOnClickListener(this);
        tag_delete.setOnClickListener(this);
        findViewById(R.id.tag_action_order).setOnClickListener(this);
        findViewById(R.id.tag_action_floating).setOnClickListener(this);
    }

    private void initTagContainer() {
        // Selecting a tag highlights it in its solid color and fills the editor, while tapping the
        // selected tag again deselects it.
        tagContainer.setOnTagClickListener((position, text, tagColor, image) -> {
            Utils.playAnimateButton(curTagView = tagContainer.getTagView(position));

            // Second tap on the selected tag: restore its faded colors and go back to create mode.
            if (prevTagView != null && prevTagView == curTagView) {
                curTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + prevTagView.getTagColor()),
                        Color.parseColor("#CC" + prevTagView.getTagColor()),
                        Color.parseColor("#" + Utils._BLACK));
                defaultTagMode();
            } else {
                // The new selection uses the full tag color for its first two colors, and the
                // third is 616161 under a dark theme and FFFFFF otherwise.
                curTagView.setTagColorInvalidate(Color.parseColor("#" + tagColor),
                        Color.parseColor("#" + tagColor),
                        Color.parseColor("#" + (Utils.isDarkTheme(this) ? "616161" : "FFFFFF")));

                // Switching tags restores the old one's faded colors; with nothing selected
                // before, this is the first selection, so the delete button is shown.
                if (prevTagView != null) {
                    prevTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + prevTagView.getTagColor()),
                            Color.parseColor("#CC" + prevTagView.getTagColor()),
                            Color.parseColor("#" + Utils._BLACK));
                } else {
                    editTagMode();
                }

                prevTagView = curTagView;
                tag_name.setText(text);
                tag_name.setSelection(tag_name.length());
                tagColorView.setTagColor(tagColor);

                sColor = tagColor;
                sPosition = position;
                sImage = image;

                // A tag with no image shows the add icon instead of a thumbnail.
                if (!TextUtils.isEmpty(image)) {
                    loadBitmap(image);
                } else
                    tagImageView.setImageResource(R.drawable.ic_add_primary);
            }

        });
    }

    /**
     * Clears the selection and the name and image inputs but keeps sColor and the color swatch.
     */
    private void defaultTagMode() {
        curTagView = null;
        prevTagView = null;
        tag_name.setText("");
        sImage = "";
        tagImageView.setImageResource(R.drawable.ic_add_primary);
        tag_delete.setVisibility(View.INVISIBLE);
    }

    private void editTagMode() { 
        tag_delete.setVisibility(View.VISIBLE);
    }

    private void initTagColorView() {
        // Default color for new tags, and the value the color dialog opens with.
        setTagColorView("F54D40");

        tagColorView.setOnClickListener(v -> {
            Utils.playAnimateButton(v);

            TagColorDialog dialog = new TagColorDialog(this, sColor);

            // The color is applied only when the dialog closes; an empty result means it was
            // cancelled or unchanged, and setDialogTagColor ignores it.
            dialog.setOnDismissListener(dialog1 -> setDialogTagColor(dialog.selectedTagColor()));
            dialog.show();
        });
    }

    private void setDialogTagColor(String tagColor) {
        if (!TextUtils.isEmpty(tagColor))
            setTagColorView(tagColor);
    }

    public void setTagColorView(String colorCode) {
        tagColorView.setTagColor(colorCode);
        sColor = colorCode;
    }

    /**
     * Rebuilds the whole container from the database as three parallel lists, one entry per tag in
     * the order getAllTagPos returns.
     */
    private void initTagList() {
        ArrayList<Tag> tags = Utils.db.getAllTagPos();

        List<String> tagNames = new ArrayList<>();
        List<int[]> tagColors = new ArrayList<>();
        List<String> tagImages = new ArrayList<>();

        for (Tag tag : tags) {
            tagNames.add(tag.getName());
            String colorCode = tag.getColor();
            // The unselected look: the color behind the _BG_ALPHA prefix, the color with alpha
            // byte CC in #AARRGGBB form, and Utils._BLACK.
            tagColors.add(new int[]{
                    Color.parseColor("#" + Utils._BG_ALPHA + colorCode),
                    Color.parseColor("#CC" + colorCode),
                    Color.parseColor("#" + Utils._BLACK)
            });

            tagImages.add(tag.getImage());
        }

        tagContainer.setTags(tagNames, tagColors, tagImages);
    }

    private void initTagImageView() {
        tagImageView.setOnClickListener(v -> {

            Utils.playAnimateButton(v);
            // The gallery opens here only when checkImagePermission returns true; the same request
            // code is handled again in onRequestPermissionsResult.
            if (PermissionUtils.checkImagePermission(this, Utils.REQUEST_READ_MEDIA_IMAGES))
                Utils.openGallery(this, 1);
        });
    }

    private void saveTag() {
        // All whitespace is removed for the empty and duplicate checks, so " my tag " becomes
        // "mytag"; the stored name only has its ends trimmed.
        String tagName = tag_name.getText().toString().trim().replaceAll("\\p{Space}", "");

        if (tagName.length() > 0) {
            // With a tag selected, saving edits it and then restores its faded colors before
            // leaving edit mode.
            if (curTagView != null) {
                UpdateTagAction();
                curTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + curTagView.getTagColor()),
                        Color.parseColor("#CC" + curTagView.getTagColor()),
                        Color.parseColor("#" + Utils._BLACK));
                defaultTagMode();
            } else {
                ArrayList<Tag> tags = Utils.db.getAllTagPos();
                // Names are compared with whitespace removed, so typing "my tag" is rejected when
                // "mytag" already exists.
                for (Tag tag : tags) {
                    if (tag.getName().replaceAll("\\p{Space}", "").equals(tagName)) {
                        Utils.ShowToast(this, getString(R.string.memo_050));
                        return;
                    }
                }

                // Run before CreateTagAction so that only the image kept in sImage survives among
                // the files picked this session.
                deleteUnUsedImages();

                CreateTagAction();
                defaultTagMode();
            }

        } else
            Utils.ShowToast(this, getString(R.string.memo_053));
    }

    /**
     * Does nothing unless an image was picked this session. Example: while editing a tag with
     * old.jpg, picking a.jpg then b.jpg gives [a.jpg, b.jpg, old.jpg]; removing sImage (b.jpg)
     * deletes a.jpg and old.jpg.
     */
    private void deleteUnUsedImages() {
        if (!insertImages.isEmpty()) {
            if (curTagView != null) insertImages.add(curTagView.getImageName());
            insertImages.remove(sImage);
            for (String fileName : insertImages)
                PathUtils.DeleteFile(PathUtils.DIRECTORY_COVER + fileName);
            insertImages.clear();
        }
    }

    private void setupSoftKeyboardDetector() { 
        SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(this);
        addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        softKeyboardDetector.setOnShownKeyboard(() -> tag_floating.setVisibility(View.GONE));
        softKeyboardDetector.setOnHiddenKeyboard(() -> tag_floating.setVisibility(View.VISIBLE));
    }

    @Override
    public void onClick(View v) {

        // Utils.clickInterval gates every button here; when it returns false the click is dropped
        // before any animation or action.
        if (!Utils.clickInterval())
            return;

        Utils.playAnimateButton(v);

        switch (v.getId()) {
            case R.id.action_save:
                saveTag();
                break;

            case R.id.action_delete:
                // Delete only asks for confirmation when a tag is selected; the dialog's listeners
                // then run deleteTagClickListener or just close.
                if (curTagView != null) {
                    String content = String.format(getString(R.string.memo_051), curTagView.getText());
                    mCustomDialog = new CustomDialog(this, getString(R.string.memo_052), content,
                            getString(R.string.dialog_05), getString(R.string.dialog_01), deleteTagClickListener, dismissClickListener);
                    mCustomDialog.show();
                }
                break;

            case R.id.tag_action_order:
                // Sorting is not offered when there are no tags.
                if (tagContainer.getTags().isEmpty())
                    return;

                mCustomDialog = new CustomDialog(this, getString(R.string.memo_133), getString(R.string.memo_134),
                        getString(R.string.dialog_01), getString(R.string.dialog_03), dismissClickListener, sortTagClickListener);
                mCustomDialog.show();
                break;

            case R.id.tag_action_floating:
                // The floating button acts like Back, so with a tag selected it deselects instead
                // of closing.
                onBackPressed();
                break;
        }

    }

    /**
     * Updates the selected tag, with curTagView holding its stored name, color and image and the
     * editor holding the new ones.
     */
    private void UpdateTagAction() {
        String pName = curTagView.getText();
        String nName = tag_name.getText().toString().trim();
        String pColor = curTagView.getTagColor();
        String pImage = curTagView.getImageName();

        // Same name and same color and image means there is nothing to write.
        if (pName.equals(nName)) {
            if (pColor.equals(sColor) && pImage.equals(sImage))
                return;
        } else {
            ArrayList<Tag> tags = Utils.db.getAllTagPos();
            for (Tag tag : tags) {
                // The tag being renamed is skipped so that only other tags count as duplicates,
                // again comparing with whitespace removed.
                if (!tag.getName().equals(pName)
                        && tag.getName().replaceAll("\\p{Space}", "").equals(nName.replaceAll("\\p{Space}", ""))) {
                    Utils.ShowToast(this, getString(R.string.memo_050));
                    return;
                }
            }

            // Both names are passed wrapped in U+2015 marks on each side.
            Utils.db.replaceTagName("\u2015" + pName + "\u2015", "\u2015" + nName + "\u2015");
        }

        deleteUnUsedImages();

        // The row is looked up by the old name, so this must happen before updateTag stores nName.
        Tag tag = Utils.db.getTagByName(pName);

        tag.setName(nName);
        tag.setColor(sColor);
        tag.setImage(sImage);
        Utils.db.updateTag(tag);

        // Reloading rebuilds the tag views, which is why saveTag resets the selection afterwards.
        initTagList();
        isUpdateTag = true;
    }

    private void CreateTagAction() {
        Tag tag = new Tag();
        tag.setName(tag_name.getText().toString().trim());
        tag.setColor(sColor);
        tag.setImage(sImage);
        // The position equals the current tag count, so a new tag goes at the end; with three tags
        // it gets position 3.
        tag.setPosition(tagContainer.getChildViews().size());
        Utils.db.CreateTag(tag);

        initTagList();
        isUpdateTag = true;
    }

    private void deleteTagAction() {
        String tName = curTagView.getText();

        // The marked old name is replaced by a single U+2015 mark before replaceSeparator runs
        // with that same mark.
        Utils.db.replaceTagName("\u2015" + tName + "\u2015", "\u2015");
        Utils.db.replaceSeparator("\u2015");

        Tag tag = Utils.db.getTagByName(tName);
        Utils.db.deleteTag(tag);

        // The view's tag holds its index; removeTag runs only when that index is below the current
        // child count.
        int pos = (int) curTagView.getTag();

        if (pos < tagContainer.getChildCount())
            tagContainer.removeTag(pos);

        Utils.ShowToast(this, getString(R.string.file_05));
        mCustomDialog.dismiss();
        isUpdateTag = true;
    }

    private void sortTagAction() {
        if (tagContainer.getChildCount() == 0)
            return;

        List<View> views = tagContainer.getChildViews();
        // Orders the tag views by their text, ignoring case, so "apple" comes before "Banana".
        Collections.sort(views, (v1, v2) -> {
            TagView tagView1 = (TagView) v1;
            TagView tagView2 = (TagView) v2;

            return tagView1.getText().compareToIgnoreCase(tagView2.getText());
        });

        // Each view's new index becomes its tag and is saved as that tag's position, looked up by
        // name, before the list is reloaded.
        for (View view : views) {
            view.setTag(views.indexOf(view));
            TagView tagView = (TagView) view;
            Tag tag = Utils.db.getTagByName(tagView.getText());
            tag.setPosition((int) tagView.getTag());
            Utils.db.updateTag(tag);
        }

        initTagList();

        mCustomDialog.dismiss();
        isUpdateTag = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick with data is handled, and only the first returned Uri is used.
        if (requestCode == Utils.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
            ArrayList<Uri> uriList = data.getParcelableArrayListExtra(Utils.EXTRA_SELECTION);
            if (uriList != null && !uriList.isEmpty())
                setPhotoView(uriList.get(0));
        }

        // Cleared after every result, whatever the request code or outcome.
        Utils.lockState2 = false;
    }

    /**
     * Copies the picked image into the cover directory under a time-based name ending in "_1",
     * keeping GIFs as .gif and saving everything else as .jpg.
     */
    private void setPhotoView(Uri selectedImage) {
        String path = PathUtils.getPathFromUri(this, selectedImage);
        if (!TextUtils.isEmpty(path)) {
            // If getExtension throws StringIndexOutOfBoundsException, the image is saved as JPEG,
            // the same as a non-GIF file.
            try {
                if (PathUtils.getExtension(path).equalsIgnoreCase(".gif")) {
                    sImage = Utils.getTime() + "_1.gif";
                    BitmapUtils.saveGifImage(path, PathUtils.DIRECTORY_COVER + sImage);
                } else {
                    sImage = Utils.getTime() + "_1.jpg";
                    BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_COVER + sImage);
                }
            } catch (StringIndexOutOfBoundsException e) {
                sImage = Utils.getTime() + "_1.jpg";
                BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_COVER + sImage);
            }

            // Tracked so the copy can be deleted if the tag is saved with another image.
            insertImages.add(sImage);

            loadBitmap(sImage);
        }
    }

    private void loadBitmap(String fileName) {
        // Shows the cover file as a 40dp square, center-cropped, in tagImageView.
        Glide.with(this).asBitmap().load(PathUtils.DIRECTORY_COVER + fileName)
                .apply(new RequestOptions().override(Utils.dp2px(40), Utils.dp2px(40)).centerCrop())
                .into(tagImageView);
    }

    private void setResultOk() {
        setResult(Activity.RESULT_OK, getIntent());
    }

    private void nfinish() {
        // RESULT_OK tells the caller to reload, and is sent only after a database change or a
        // reordering inside the container.
        if (isUpdateTag || tagContainer.isChangePosition())
            setResultOk();

        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    /**
     * While a tag is selected, Back only deselects it on its matching second-tap state and never
     * leaves; with no selection it finishes via nfinish.
     */
    @Override
    public void onBackPressed() {
        if (curTagView != null) {
            if (prevTagView != null && prevTagView == curTagView) {
                curTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + prevTagView.getTagColor()),
                        Color.parseColor("#CC" + prevTagView.getTagColor()),
                        Color.parseColor("#" + Utils._BLACK));
                defaultTagMode();
            }
        } else
            nfinish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQUEST_READ_MEDIA_IMAGES is the request code used in initTagImageView. The gallery only
        // opens if the first permission was granted.
        if (requestCode == Utils.REQUEST_READ_MEDIA_IMAGES
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            Utils.openGallery(this, 1);
    }
}
