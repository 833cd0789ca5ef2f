/*
 * Lists the trashed entries from the database and opens one in ViviTrashActivity on a tap. The
 * header states the retention period taken from the trashDay preference. loadTrash swaps between
 * the list and the empty view; it runs at start and again when the trash screen returns RESULT_OK
 * with isUpdateView. That flag is then passed back to this activity's caller on Back, together
 * with RESULT_OK.
 */
package com.lornevel.group2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.diary.ViviTrashActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The trash list: trashed entries with their trash date, how long trash is kept (pref trashDay,
 * default 15, -1 keeps it), and a tap opening the entry read-only (ViviTrashActivity), where it
 * can be restored or deleted. Returns isUpdateView when an entry was restored or deleted.
 */
public class TrashActivity extends BaseActivity {

    /**
     * Replaced on each load; the inner adapter reads this field directly, so it must be notified
     * after every reassignment.
     */
    private ArrayList<Memo> trashArray = new ArrayList<>();
    private TrashAdapter adapter;
    private View emptyView;
    private RecyclerView recyclerView;
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trash_activity);

        recyclerView = findViewById(R.id.trash_list);
        emptyView = findViewById(R.id.trash_empty);
        findViewById(R.id.trash_close).setOnClickListener(v -> onBackPressed());

        // -1 selects trash_keep; any other value, 15 by default, becomes the argument of
        // trash_days.
        int days = Utils.pref.getInt("trashDay", 15);
        ((TextView) findViewById(R.id.trash_info)).setText(days == -1
                ? getString(R.string.trash_keep) : getString(R.string.trash_days, days));

        adapter = new TrashAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadTrash();
    }

    private void loadTrash() {
        trashArray = Utils.db.getAllMemoTrashed();
        // Notifies right after the field is reassigned, because the adapter has no list of its
        // own.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(trashArray.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(trashArray.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openTrashItem(int position) {
        // The static field carries the list to the trash screen, and position indexes this same
        // list.
        Utils.mMemoArray = trashArray;
        Intent intent = new Intent(this, ViviTrashActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        Utils.animActivityForResult(this, intent, Utils.RESULT_MEMO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the trash screen reports a change; an OK result without the flag
        // leaves the list as it is.
        if (requestCode == Utils.RESULT_MEMO && resultCode == RESULT_OK && data != null && data.getBooleanExtra("isUpdateView", false)) {
            isUpdateView = true;
            loadTrash();
        }
        // Cleared after every result.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        if (isUpdateView) {
            Intent intent = getIntent();
            // Puts the flag on the launching intent itself, then returns that intent.
            intent.putExtra("isUpdateView", true);
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private class TrashAdapter extends RecyclerView.Adapter<TrashAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trash_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Memo memo = trashArray.get(position);
            holder.title.setText(HtmlUtils.fromHtml(TrashActivity.this, memo.getTitle()).toString().trim());
            // Shows the entry's created date with its weekday, using "." as the separator.
            holder.date.setText(DateUtils.formatWeekday(memo.getCreated(), ".", false));
            // Runs one database lookup for each row as it is bound.
            Folder folder = Utils.db.getMemoFolder(memo.getId());
            // A null folder, or a colour that Color.parseColor rejects, is ignored and the strip's
            // background is left as it was.
            try {
                holder.color.setBackgroundColor(Color.parseColor(folder.getColor()));
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return trashArray.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView title, date;
            final View color;

            Holder(View v) {
                super(v);
                title = v.findViewById(R.id.trash_title);
                date = v.findViewById(R.id.trash_date);
                color = v.findViewById(R.id.trash_color);
                // The position is read at tap time, so it matches trashArray as it is then.
                v.setOnClickListener(view -> openTrashItem(getAbsoluteAdapterPosition()));
            }
        }
    }
}
