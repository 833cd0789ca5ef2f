/*
 * Shows the memos of one folder in a two-column grid, under a header built from the folder's cover
 * image, name and colour. onCreate loads the folder from the id in the launching intent before any
 * view reads it, and initUI then fetches the folder's memos for the adapter. A tap opens a memo,
 * or toggles it while selecting. A long press enters selection mode, which swaps the floating add
 * button for a bottom bar that deletes or moves the selected memos. Deletions, moves and saved
 * edits set flags, and onBackPressed returns them to the caller.
 */
package com.lornevel.folder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.dialog.sfolderdialog.SFolderDialog;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.lib.outlinetextview.StrokedEditText;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;
import java.util.Collections;

public class GroupFolderActivity extends BaseActivity {

    /**
     * Set after memos are deleted or trashed here, or after a memo screen returns OK; sent back on
     * exit as "isUpdateView".
     */
    private boolean isUpdateView;
    /**
     * Set once selected memos have been moved to another folder; sent back on exit as
     * "isChangeFolder".
     */
    private boolean isChangeFolder;
    /**
     * Backing list for the grid, replaced on every reload and handed to the adapter.
     */
    private ArrayList<Memo> groupArray = new ArrayList<>();

    private GroupFolderAdapter groupAdapter;
    private RecyclerView groupList;
    private ErrorView group_empty;
    private FrameLayout floating;
    private RelativeLayout s_bottom;
    private TextView s_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_group_activity);
        findViews();

        // receivedIntent must run before initUI and the header code below, since both read
        // mFolder, which it assigns.
        receivedIntent();
        initUI();

        SvgImageView svgView = findViewById(R.id.svgView);
        // The header spans the full screen width at half that height, e.g. a 1080 px wide screen
        // gives 1080 x 540.
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams)svgView.getLayoutParams();
        params.width = Utils.SCREEN_WIDTH;
        params.height = Utils.SCREEN_WIDTH / 2;
        // A cover name starting with "album" is looked up as a bundled drawable of that name. Any
        // other name is loaded as a file under the cover directory, with a bundled album image as
        // the error fallback.
        if(mFolder.getImage().startsWith("album")) {
            int albumImageResId = this.getResources().getIdentifier(mFolder.getImage(), "drawable", this.getPackageName());
            Glide.with(this).asBitmap().load(albumImageResId).apply(new RequestOptions().centerCrop()).into(svgView);
        }
        else {
            String imgPath = PathUtils.DIRECTORY_COVER + mFolder.getImage();
            Log.e("svgView", mFolder.getImage());
            Glide.with(this).asBitmap().load(imgPath).apply(new RequestOptions().centerCrop().error(R.drawable.album_01)).into(svgView);
        }

        SlantedTextView slantView = findViewById(R.id.slantView);
        slantView.setText(mFolder.getName());
        // The folder's stored colour, mapped once here, also tints the floating button background
        // and the selection bar background.
        int albumColor = Utils.getAlbumColor(mFolder.getColor());
        slantView.setSlantedBackgroundColor(albumColor);
        slantView.setTypeface(Utils.appTypeface);

        StrokedEditText folderName = findViewById(R.id.folder_name);
        folderName.setTextColor(ContextCompat.getColor(this, R.color.white));
        folderName.setStrokeColor(Color.BLACK);
        folderName.setStrokeWidth(Utils.sp2px(1));
        folderName.setText(mFolder.getName());

        ((ImageView)findViewById(R.id.floating_bg)).setColorFilter(albumColor, PorterDuff.Mode.SRC_IN);
        // Opens the memo editor in mode 0 with this folder's id as "memo_folder", so the new memo
        // is filed here; the result comes back through onActivityResult.
        floating.setOnClickListener(view -> {
            // Ignores a tap that Utils.clickInterval rejects as too soon after the previous one.
            if (!Utils.clickInterval()) return;
            final String EXTRA_MEMO_MODE = "memo_mode";
            Intent intent = new Intent(this, ViviAddActivity.class);

            int memoModeNew = 0;
            intent.putExtra(EXTRA_MEMO_MODE, memoModeNew);
            intent.putExtra("memo_folder", mFolder.getId());
            Utils.callActivityForResult(this, intent, Utils.RESULT_MEMO);
        });

        slantView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_offset));
        folderName.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_offset));
        floating.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_on_popup));

        ((ImageView)findViewById(R.id.selected_back)).setColorFilter(albumColor, PorterDuff.Mode.SRC_IN);
    }

    private void findViews() {
        groupList = findViewById(R.id.recyclerView);
        group_empty = findViewById(R.id.group_empty);
        floating = findViewById(R.id.floating_layout);
        //아래 선택 메뉴관련
        s_bottom = findViewById(R.id.selected_bottom);
        s_title = findViewById(R.id.selected_title);
    }

    private void receivedIntent() {
        // If the extra is missing, id 0 is passed to the database lookup as it is.
        int folderId = getIntent().getIntExtra("folder_id", 0);
        mFolder = Utils.db.getFolder(folderId);
    }

    private void initUI() {
        groupList.setHasFixedSize(true);
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        groupList.setLayoutManager(glm);

        // When the "listOrder" preference is 0, the list is reversed; the default of 1 keeps the
        // order the database returns.
        groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), 0, 0);
        if(Utils.pref.getInt("listOrder", 1) == 0)
            Collections.reverse(groupArray);

        groupAdapter = new GroupFolderAdapter(this, Glide.with(this), groupArray, mFolder);
        groupList.setAdapter(groupAdapter);

        Utils.playLayoutAnimation(this, groupList, 1);
        emptyGroup();
    }

    /**
     * Exactly one of the empty view and the grid is visible, decided by the current list.
     */
    private void emptyGroup() {
        boolean isEmptyEntriesOfGroup = groupArray.isEmpty();
        group_empty.setVisibility(isEmptyEntriesOfGroup ? View.VISIBLE : View.GONE);
        groupList.setVisibility(isEmptyEntriesOfGroup ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads with the same ordering rule as initUI and swaps the new list into the existing
     * adapter rather than creating a new one.
     */
    public void UpdateGroupFolder() {
        groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), 0, 0);
        if(Utils.pref.getInt("listOrder", 1) == 0)
            Collections.reverse(groupArray);
        groupAdapter.swapData(groupArray);
        emptyGroup();
    }

    /**
     * In normal mode, the whole list is published through Utils.mMemoArray so the editor, opened
     * in mode 1 at the tapped position, can page through it. In selection mode the tap only
     * toggles that item.
     */
    public void FolderGroupItemClick(ArrayList<Memo> array, int pos) {
        if (!groupAdapter.isSelection()) {
            Utils.mMemoArray = array;

            final String EXTRA_MEMO_MODE = "memo_mode";
            Intent intent = new Intent(this, ViviAddActivity.class);

            int memoModeOpen = 1;
            intent.putExtra(EXTRA_MEMO_MODE, memoModeOpen);
            intent.putExtra("position", pos);
            Utils.animActivityForResult(this, intent, Utils.RESULT_MEMO);
        } else {
            setSelectedItemToggle(pos);
        }
    }

    /**
     * Does nothing on an empty list. Otherwise it enters selection mode first if needed, then
     * toggles the pressed item, so the first long press leaves that memo selected.
     */
    public void FolderGroupItemLongClick(int pos) {
        if (groupAdapter.getItemCount() == 0) return;
        if (!groupAdapter.isSelection()) {
            setSelection();
        }
        setSelectedItemToggle(pos);
    }

    private void setSelectedItemToggle(int pos) {
        // A position of -1 only resets the title to a count of 0 and leaves the adapter untouched.
        if (pos == -1) {
            s_title.setText(selectionSpannableText(0));
        } else {
            groupAdapter.toggleSelection(pos);
            int count = groupAdapter.getSelectedCount();
            // Deselecting the last item leaves selection mode; e.g. toggling the only selected
            // memo drops the count to 0 and calls unSelection.
            if (count > 0) {
                s_title.setText(selectionSpannableText(count));
            } else {
                unSelection();
            }
        }
    }

    /**
     * Hides the add button, shows the bottom bar, and tells the adapter to redraw in selection
     * mode.
     */
    private void setSelection() {
        floating.setVisibility(View.INVISIBLE);
        s_bottom.setVisibility(View.VISIBLE);
        s_bottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_center_to_outside));

        groupAdapter.selectedItemChanged();
    }

    private void unSelection() {
        // The bar stays visible until the shrink animation ends, and only then is the add button
        // brought back. The adapter leaves selection mode right away, below.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shrink_from_outside_to_center);
        s_bottom.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                s_bottom.setVisibility(View.GONE);
                floating.setVisibility(View.VISIBLE);
                floating.startAnimation(AnimationUtils.loadAnimation(GroupFolderActivity.this, R.anim.zoom_on_popup));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        groupAdapter.unSelectedItemChanged();
    }

    /**
     * Builds the title from the count, styled as serif at 1.2x size, followed by two spaces and a
     * string resource label. For example, a count of 3 gives "3  " plus the label, with only "3"
     * styled.
     */
    private SpannableStringBuilder selectionSpannableText(int count) {
        String str = String.valueOf(count);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ssb.setSpan(new RelativeSizeSpan(1.2f), 0, ssb.length(), 0);
        ssb.setSpan(new TypefaceSpan("serif"), 0, ssb.length(), 0);
        ssb.append("  ").append(getString(R.string.vivi_041));
        return ssb;
    }

    private CustomDialog mCustomDialog;
    public void selectedItemClick(View v) {
        if(!Utils.clickInterval()) return;
        switch (v.getId()) {
            case R.id.selected_delete:
                if(groupAdapter.getSelectedCount() > 0) {
                    // The "note_delete" preference chooses between permanent deletion and
                    // trashing, and so which dialog text is shown. The listener reads it again
                    // when the user confirms.
                    boolean deleteForGood = Utils.pref.getBoolean("note_delete", false);
                    if (deleteForGood) {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_021),
                                getString(R.string.memo_029),
                                getString(R.string.dialog_05),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener, dismissClickListener);
                    } else {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_018),
                                getString(R.string.memo_079),
                                getString(R.string.memo_025),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener, dismissClickListener);
                    }
                    // Every dismissal, whether by confirming or cancelling, ends selection mode
                    // through this listener.
                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                } else {
                    Utils.ShowToast(this, getString(R.string.memo_110));
                }
                break;
            case R.id.selected_folder:
                if(groupAdapter.getSelectedCount() > 0) {
                    // The dialog opens at this folder's position. Unlike delete, nothing is shown
                    // when no item is selected.
                    sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);
                    sDialog.setOnDismissListener(dialog -> unSelection());
                    sDialog.show();
                    sDialog.setSFolderPosition(mFolder.getPosition());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the selected memos before changing any of them, walking the selected keys from last
     * to first; the keys are adapter positions read through getItem. Permanent mode deletes each
     * memo's files and then its row; otherwise the memo is flagged trashed with 1 and saved.
     * Dismissing the dialog afterwards ends selection mode through its dismiss listener.
     */
    private View.OnClickListener SelectedDeleteClickListener = v -> {
        boolean deleteForGood = Utils.pref.getBoolean("note_delete", false);
        ArrayList<Memo> selectedMemos = new ArrayList<>();
        SparseBooleanArray selected = groupAdapter.getSelectedIds();
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                selectedMemos.add(groupAdapter.getItem(selected.keyAt(i)));
            }
        }

        for (Memo memo : selectedMemos) {
            if (deleteForGood) {
                Utils.deleteMemoFiles(memo);
                Utils.db.deleteMemo(memo);
            } else {
                memo.setTrashed(1);
                Utils.db.updateMemo(memo);
            }
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        Utils.ShowToast(this, deleteForGood ? getString(R.string.diary_22) : getString(R.string.memo_080));
        isUpdateView = true;
    };

    private View.OnClickListener dismissClickListener = v -> {
        mCustomDialog.dismiss();
    };

    private SFolderDialog sDialog;
    private View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A position of -1 means no target folder was picked. A toast is shown, and the dialog
            // and the selection stay as they are.
            if (sDialog.getSFolderPosition() == -1) {
                Utils.ShowToast(GroupFolderActivity.this, getString(R.string.memo_077));
                return;
            }

            ArrayList<Memo> selectedMemos = new ArrayList<>();
            SparseBooleanArray selected = groupAdapter.getSelectedIds();
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    selectedMemos.add(groupAdapter.getItem(selected.keyAt(i)));
                }
            }
            // Each selected memo is reassigned to the chosen folder by id, then dropped from this
            // grid because it no longer belongs here.
            for (Memo memo : selectedMemos) {
                Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
            }
            groupAdapter.selectedItemRemoved();
            emptyGroup();
            sDialog.dismiss();
            isChangeFolder = true;
        }
    };

    private View.OnClickListener dismissSClickListener = v -> {
        sDialog.dismiss();
    };

    private Folder mFolder;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data reloads the list. Utils.lockState2 is cleared for
        // every result, including cancelled ones.
        if (requestCode == Utils.RESULT_MEMO && resultCode == RESULT_OK && data != null) {
            UpdateGroupFolder();
            isUpdateView = true;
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
        // The first back press leaves selection mode; only a press outside selection mode finishes
        // the activity.
        if (groupAdapter.isSelection()) {
            unSelection();
        } else {
            // RESULT_OK with both flags is set only when something changed; otherwise no result is
            // set. The launching intent is reused, so its own extras such as "folder_id" go back
            // with it.
            if (isUpdateView || isChangeFolder) {
                Intent i = getIntent();
                i.putExtra("isUpdateView", isUpdateView);
                i.putExtra("isChangeFolder", isChangeFolder);
                setResult(RESULT_OK, i);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
