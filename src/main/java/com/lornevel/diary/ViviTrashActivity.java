/*
 * Shows a trashed memo in the inherited editor screen, with the toolbar cut down to a restore
 * action and a permanent-delete action. Both actions change the database through Utils.db, set
 * isUpdateView and leave through nfinish, which hands RESULT_OK and that flag back to the caller
 * so it can refresh. Tapping a media item opens a full-screen viewer, marked as trash, at that
 * item's position.
 */
package com.lornevel.diary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.photo.PhotoFullScreenActivity;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

public class ViviTrashActivity extends ViviAddActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
    }

    @Override
    public void initToolbar() {
        action_01 = findViewById(R.id.toolbar_action_01);
        action_02 = findViewById(R.id.toolbar_action_02);
        action_03 = findViewById(R.id.toolbar_action_03);
        action_04 = findViewById(R.id.toolbar_action_04);
        action_05 = findViewById(R.id.toolbar_action_05);
        // Of the five toolbar actions, only action_01 stays visible, relabelled as the restore
        // action.
        action_01.setText(getString(R.string.vivi_102));
        action_02.setVisibility(View.GONE);
        action_03.setVisibility(View.GONE);
        action_04.setVisibility(View.GONE);
        action_05.setVisibility(View.GONE);

        // Delete uses a separate toolbar view rather than one of the five numbered actions.
        TextView trash_delete = findViewById(R.id.toolbar_action_001);
        trash_delete.setVisibility(View.VISIBLE);

        action_01.setOnClickListener((v) -> {
            menuRestoreItem();
        });
        trash_delete.setOnClickListener((v) -> {
            menuDeleteItem();
        });
    }

    public void menuRestoreItem() {
        // Restoring gives the memo a fresh creation date and sets trashed to 0 before writing it
        // back, so it leaves the trash.
        mMemo.setCreated(Utils.createDate());
        mMemo.setTrashed(0);
        Utils.db.updateMemo(mMemo);
        Utils.ShowToast(this, getString(R.string.vivi_101));
        isUpdateView = true;
        nfinish();
    }

    public void menuDeleteItem() {
        // The memo's files are removed while its row still exists, then the row itself is deleted.
        Utils.deleteMemoFiles(mMemo);
        Utils.db.deleteMemo(mMemo);
        Utils.ShowToast(this, getString(R.string.diary_22));
        isUpdateView = true;
        nfinish();
    }

    @Override
    public void mediaItemClick(ObliqueView oblique) {
        FindEditor();
        ArrayList<String> array = editor.itemMimeTypeMediaArray();
        if (array.isEmpty())
            return;
        // If no file name matches the tapped item, position stays 0 and the viewer opens at the
        // first item.
        int position = 0;
        for (int i = 0; i < array.size(); i++) {
            String path = array.get(i);
            // The name is the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; with no
            // '/', lastIndexOf gives -1 and the whole path is used.
            String name = path.substring(path.lastIndexOf("/") + 1);
            if (name.equals(oblique.getName())) {
                position = i;
                break;
            }
        }

        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("trash", true);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", array);
        startActivity(intent);
        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    @Override
    public void nfinish() {
        // A result is set only after a restore or delete, so a plain back press returns the
        // default result without the flag.
        if (isUpdateView) {
            Intent intent = getIntent();
            intent.putExtra("isUpdateView", isUpdateView);
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        // Back goes through nfinish so the result and exit animation are applied the same way as
        // after an action.
        nfinish();
    }
}
