/*
 * Loads the favourite entries from the database into GroupFavoriteAdapter and shows an empty view
 * when there are none. The public callbacks GroupFavoriteItemClick and GroupFavoriteItemLongClick
 * either open an entry or drive selection. A long press starts selection mode and shows the bottom
 * bar; later taps toggle entries. Selection ends when the count reaches zero, on Back, or after a
 * delete. Deleting clears each selected entry's favourite flag and reloads the list. It sets
 * isUpdateView, which an OK result from the editor also sets, and Back then returns RESULT_OK.
 */
package com.lornevel.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The favourite entries, newest first, under one header per month (GroupFavoriteAdapter). A tap
 * opens the entry in the editor; a long press selects entries, which the bottom bar's delete takes
 * out of the favourites. Back reports any change to the caller.
 */
public class GroupFavoriteActivity extends BaseActivity {

    /**
     * Replaced rather than changed in place on each reload, and handed to the adapter again
     * through swapData.
     */
    private ArrayList<Memo> favoriteArray = new ArrayList<>();
    private GroupFavoriteAdapter favoriteAdapter;
    private RecyclerView favoriteList;
    private ErrorView favorite_empty;
    private View s_bottom;
    private TextView s_title;
    /**
     * Set after any change to the favourites, here or in the editor; it makes Back report
     * RESULT_OK.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_favorite_activity);
        favoriteList = findViewById(R.id.recyclerView);
        favorite_empty = findViewById(R.id.favorite_empty);
        s_bottom = findViewById(R.id.selected_bottom);
        s_title = findViewById(R.id.selected_title);

        favoriteList.setLayoutManager(new LinearLayoutManager(this));
        favoriteArray = fetchFavorites();
        favoriteAdapter = new GroupFavoriteAdapter(this, Glide.with(this), favoriteArray);
        favoriteList.setAdapter(favoriteAdapter);
        // Shows either the list or the empty view, never both.
        emptyFavorite();
    }

    private ArrayList<Memo> fetchFavorites() {
        // Newest edited first, which the adapter's month sections need.
        return Utils.db.fetchMemoByFilter("", null, null, "AND", null, null, null, true);
    }

    private void emptyFavorite() {
        boolean isEmpty = favoriteArray.isEmpty();
        favorite_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        favoriteList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void updateFavorite() {
        favoriteArray = fetchFavorites();
        // Gives the adapter the new list so it stops reading the old one.
        favoriteAdapter.swapData(favoriteArray);
        emptyFavorite();
    }

    public void GroupFavoriteItemClick(ArrayList<Memo> items, int pos) {
        if (pos == RecyclerView.NO_POSITION) return;
        // While selecting, a tap toggles the entry instead of opening it.
        if (favoriteAdapter.isSelection()) {
            toggleSelected(pos);
            return;
        }
        // The list goes through the static Utils.mMemoArray and only the mode and position go in
        // the intent, so pos must index this same list.
        Utils.mMemoArray = items;
        Intent intent = new Intent(this, ViviAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", pos);
        Utils.callActivityForResult(this, intent, Utils.RESULT_MEMO);
    }

    public void GroupFavoriteItemLongClick(int pos) {
        if (pos == RecyclerView.NO_POSITION) return;
        // Only the first long press enters selection mode; every long press also toggles its
        // entry.
        if (!favoriteAdapter.isSelection()) {
            favoriteAdapter.setSelection(true);
            s_bottom.setVisibility(View.VISIBLE);
        }
        toggleSelected(pos);
    }

    private void toggleSelected(int pos) {
        favoriteAdapter.toggleSelection(pos);
        int count = favoriteAdapter.getSelectedCount();
        if (count > 0) {
            s_title.setText(String.valueOf(count));
        } else {
            // Deselecting the last entry ends selection mode. For example, select two entries,
            // untoggle both, and the bar hides.
            unSelection();
        }
    }

    private void unSelection() {
        s_bottom.setVisibility(View.GONE);
        favoriteAdapter.unSelectionItemChanged();
    }

    public void favoriteClick(View v) {
        int id = v.getId();
        if (id == R.id.toolbar_close) {
            onBackPressed();
        } else if (id == R.id.selected_delete) {
            // Positions are read here, before unSelection and the reload change the adapter.
            SparseBooleanArray selected = favoriteAdapter.getSelectedIds();
            for (int i = 0; i < selected.size(); i++) {
                Memo memo = favoriteAdapter.getItem(selected.keyAt(i));
                // Only the favourite flag is cleared; the entry itself stays in the database.
                memo.setFavorite(0);
                Utils.db.updateMemo(memo);
            }
            unSelection();
            updateFavorite();
            isUpdateView = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any OK result that carries data.
        if (requestCode == Utils.RESULT_MEMO && resultCode == RESULT_OK && data != null) {
            updateFavorite();
            isUpdateView = true;
        }
        // Cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        // In selection mode Back only ends the selection; a second press closes the screen.
        if (favoriteAdapter.isSelection()) {
            unSelection();
            return;
        }
        if (isUpdateView) {
            // Returns the launching intent as the result data.
            setResult(RESULT_OK, getIntent());
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
