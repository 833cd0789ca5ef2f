/*
 * Binds Memo rows into a timeline: folder color tints the indicator and line, the date shown and
 * its color follow sortBy, and a FlipView marks selection. Item ids are the memo ids, with stable
 * ids enabled. Selection lives in a SparseBooleanArray keyed by adapter position. The selected*
 * and *Changed methods send string payloads ("bgColor", "folder", "selection", "unSelection") that
 * the payload bind applies to just that part of a row. Taps and long taps are forwarded to the
 * hosting ViviBookActivity.
 */
package com.lornevel.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lornevel.lib.timeline.RoundTimelineView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import eu.davidea.flipview.FlipView;

import java.util.ArrayList;
import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.MemoHolder> {
    private Context context;
    private RequestManager glide;
    /**
     * A value of 1 shows the created date in brown; any other value shows the edited date in
     * indigo.
     */
    private int sortBy;
    /**
     * The adapter owns this list; insertItems copies the given memos into it, so later changes to
     * the caller's list are not seen.
     */
    private ArrayList<Memo> items = new ArrayList<>();

    private boolean isSelection;
    /**
     * Keys are positions, not memo ids; selectView deletes a key instead of storing false, so
     * size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    public class MemoHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        RoundTimelineView timeline;
        CardView cardView;
        FlipView flipView;
        TextView folder_name;
        ImageView indicator;
        ImageView line;
        ImageView photo;
        TextView photo_count;

        ImageView favorite;
        TextView title;
        TextView note;
        TextView date;

        private MemoHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.list_parent);
            title = itemView.findViewById(R.id.list_title);
            note = itemView.findViewById(R.id.list_note);
            date = itemView.findViewById(R.id.list_date);
            flipView = itemView.findViewById(R.id.list_flipView);
            indicator = itemView.findViewById(R.id.list_indicator);
            line = itemView.findViewById(R.id.list_line);
            cardView = itemView.findViewById(R.id.list_cardView);
            photo = itemView.findViewById(R.id.list_photo);
            photo_count = itemView.findViewById(R.id.list_photo_count);

            itemView.setOnClickListener(v -> {
                ((ViviBookActivity) context).MemoListItemClick(getAbsoluteAdapterPosition(), itemView);
            });

            itemView.setOnLongClickListener(v -> {
                ((ViviBookActivity) context).MemoListItemLongClick(getAbsoluteAdapterPosition());
                // Returning true consumes the long press, so no ordinary click is sent after it.
                return true;
            });
        }
    }

    public TimelineAdapter(Context context, RequestManager glide, ArrayList<Memo> memoList, int sortBy) {
        this.context = context;
        this.glide = glide;
        this.sortBy = sortBy;

        // Memo ids serve as item ids through getItemId, so they must be unique within the list.
        setHasStableIds(true);
        insertItems(memoList);
    }

    @NonNull
    @Override
    public MemoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.timeline_item, null);
        return new MemoHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemoHolder holder, int position) {
        Memo memo = items.get(position);
        //preview image
        HtmlUtils.setListImageView(context, memo.getHtml(), glide, holder.cardView, holder.photo, holder.photo_count, holder.note);

        String font = memo.getFont();
        Typeface typeface = Utils.getStringTypeface(font);
        holder.note.setTypeface(typeface);

        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0));

        if (TextUtils.isEmpty(memo.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(HtmlUtils.noteSpannableText(context, memo.getTitle()));
            holder.title.setTypeface(typeface);
            holder.title.setVisibility(View.VISIBLE);
        }

        // One database lookup per bind; Color.parseColor throws IllegalArgumentException if the
        // folder's color string cannot be parsed.
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        holder.indicator.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        holder.line.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);

        holder.date.setText(DateUtils.formatDateTime(getDateString(memo), ".", true, false, true));
        holder.date.setTextColor(getDateColor());

        // Both branches set the selected state explicitly because holders are reused, and a
        // recycled row would otherwise keep the previous row's flip state.
        if (isSelection) {
            holder.flipView.setVisibility(View.VISIBLE);
            if (getSelectedIds().get(position)) {
                holder.flipView.flipSilently(true);
                holder.itemView.setSelected(true);
            } else {
                holder.flipView.flipSilently(false);
                holder.itemView.setSelected(false);
            }
        } else {
            holder.flipView.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(MemoHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object o : payloads) {
                if (o instanceof String) {
                    String payload = (String) o;
                    if (TextUtils.equals(payload, "bgColor")) {
                        // The memo color holds two parts split on the dash character, for example
                        // "a―b" gives color "a" and pattern "b"; a value with no dash makes str[1]
                        // throw ArrayIndexOutOfBoundsException.
                        String[] str = items.get(position).getColor().split("―");
                        String color = str[0];
                        String pattern = str[1];

                        // Resolves the resource by name at run time; getIdentifier returns 0 when
                        // no color has that name.
                        int colorId = context.getResources().getIdentifier(color, "color", context.getPackageName());
                        // If the color or the pattern matches its Utils *_00C value, the row gets
                        // the plain color; otherwise the pattern drawable is tinted with the
                        // color.
                        if (!(color.equals(Utils.COLOR_00C) || pattern.equals(Utils.PATTERN_00C))) {
                            // making PorterDuffColorFilter, First create drawable and then mutate and apply the filter
                            int patternId = context.getResources().getIdentifier(pattern, "drawable", context.getPackageName());
                            Drawable drawable = ContextCompat.getDrawable(context, patternId);
                            if (drawable != null) {
                                // mutate() gives this drawable its own state, so the tint does not
                                // spread to other drawables loaded from the same resource.
                                drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                                holder.parent.setBackground(drawable);
                            }
                        } else {
                            holder.parent.setBackgroundResource(colorId);
                        }
                    } else if (TextUtils.equals(payload, "folder")) {
                        Memo memo = items.get(position);
                        Folder folder = Utils.db.getMemoFolder(memo.getId());
                        holder.indicator.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                        holder.line.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                    } else if (TextUtils.equals(payload, "selection")) {
                        // The flip view is shown without checking isSelection; selectedItemChanged
                        // sets that flag before sending this payload.
                        holder.flipView.setVisibility(View.VISIBLE);
                        if (getSelectedIds().get(position)) {
                            holder.flipView.flipSilently(true);
                            holder.itemView.setSelected(true);
                        } else {
                            holder.flipView.flipSilently(false);
                            holder.itemView.setSelected(false);
                        }
                    } else if (TextUtils.equals(payload, "unSelection")) {
                        holder.flipView.setVisibility(View.GONE);
                        holder.itemView.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gives the same count as getItemCount.
     */
    public int getMemoCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public void swapData(ArrayList<Memo> memoList, int sortBy) {
        // Replaces the contents and redraws every row; setItems alone sends no notify call.
        setItems(memoList, sortBy);
        notifyDataSetChanged();
    }
    public void setItems(ArrayList<Memo> memoList, int sortBy) {
        this.sortBy = sortBy;
        insertItems(memoList);
    }

    public List<Memo> getItems() {
        return items;
    }


    private boolean checkString(String s) {
        return s != null && s.trim().length() != 0;
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    public void defaultSelection() {
        // Clears the selection but not the mode, then rebinds every row in full with no payload.
        selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged(0, getItemCount());
    }

    public void selectedBgColorChanged(){
        // Sends a bgColor payload only to the selected positions, so just their backgrounds are
        // redrawn.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            notifyItemChanged(getSelectedIds().keyAt(i), "bgColor");
        }
    }

    public void initSelection() {
        isSelection = false;
        // Sends no notify call; rows keep their current look until they are next bound.
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        // get returns false for a missing key, so an unselected row becomes selected.
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if(value) {
            selectedItemIds.put(position, value);//  select item(if, not > delete)
        }
        else {
            selectedItemIds.delete(position);
        }
        // No payload is sent, so the row gets a full bind that reads the updated map.
        notifyItemChanged(position);
    }

    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();
        if (value) {
            for (int i = 0; i < items.size(); i++) {
                // Selects every position from 0 to items.size() - 1; with value false the map is
                // simply left empty.
                selectedItemIds.put(i, value);
            }
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    // Get Selected IDs
    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    public void selectedFolderChanged() {
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int position = getSelectedIds().keyAt(i);
            notifyItemChanged(position, "folder");
        }
    }

    public void selectedItemRemoved() {
        // Keys come back in ascending order, so walking backward removes the highest position
        // first and earlier removals cannot shift the positions still waiting; for selected {1,
        // 3}, 3 is removed and then 1.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int position = getSelectedIds().keyAt(i);
            items.remove(position);
        }
        notifyDataSetChanged();
    }

    public void selectedItemChanged() {
        // Sets the mode before notifying so full binds that happen later also show the flip views.
        isSelection = true;
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }

    public void unSelectedItemChanged() {
        // The unSelection branch does not read the selection map, so the state can be cleared
        // right after notifying, before the payloads are bound.
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        initSelection();
    }

    public void updateFolderChanged() {
        // Sends the folder payload to every row, so each re-reads its folder color from the
        // database.
        notifyItemRangeChanged(0, getItemCount(), "folder");
    }

    /* ***********************
     *    PRIVATE METHODS
     ************************/
    private String getDateString(Memo memo) {
        return sortBy == 1 ? memo.getCreated() : memo.getEdited();
    }

    private int getDateColor() {
        return sortBy == 1 ? ContextCompat.getColor(context, R.color.text_brown) : ContextCompat.getColor(context, R.color.text_indigo);
    }

    private void insertItems(ArrayList<Memo> memoList) {
        // Clears and then copies, so the adapter keeps its own list instance across updates.
        items.clear();
        items.addAll(memoList);
    }
}
