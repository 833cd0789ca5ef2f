/*
 * Shows an ordered list of font names, each previewed in its own typeface, and tracks one chosen
 * name. Outside edit mode a tap chooses a font. toggleEditMode swaps the check mark for delete
 * buttons and drag handles; a delete takes one tap to arm and a second to remove the row. Drags
 * are started through the caller's OnStartDragListener and applied in onItemMove. saveFontStr
 * turns the resulting order into one string.
 */
package com.lornevel.diary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.folder.helper.ItemTouchHelperAdapter;
import com.lornevel.folder.helper.ItemTouchHelperViewHolder;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * Font list of the background sheet: each font name ("Default" or a file in DIRECTORY_FONT)
 * written in its own typeface, the chosen one marked. In edit mode a font is taken off the list
 * with two taps ("Default" stays); the handle drags a row.
 */
public class BottomFontAdapter extends RecyclerView.Adapter<BottomFontAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    private final Context context;
    private final OnStartDragListener dragStartListener;
    /**
     * The list passed in, not a copy, so moves and deletions change the caller's list directly.
     */
    private final ArrayList<String> items;
    private boolean editMode;
    /**
     * Never empty: a null or empty name becomes "Default", and deleting the chosen font resets it
     * to "Default".
     */
    private String sFontName;

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public BottomFontAdapter(Context context, OnStartDragListener dragStartListener, ArrayList<String> items, String fontName) {
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.items = items;
        this.sFontName = TextUtils.isEmpty(fontName) ? "Default" : fontName;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_font_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder h, int position) {
        String name = items.get(position);
        h.name.setText(name);
        h.name.setTypeface(Utils.getStringTypeface(name));
        // The name is flagged selected in both modes, while the check mark below shows only
        // outside edit mode.
        h.name.setSelected(name.equals(sFontName));
        h.selectedView.setVisibility(!editMode && name.equals(sFontName) ? View.VISIBLE : View.GONE);
        // Clears any armed delete left on a recycled holder from another row.
        h.deleteView.setSelected(false);
        h.deleteView.setImageResource(R.drawable.ic_photo_close_s);
        // "Default" never gets a delete button, so it can't be removed.
        h.deleteView.setVisibility(editMode && !name.equals("Default") ? View.VISIBLE : View.GONE);
        h.dragView.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    public void clearEditMode() {
        // Turns edit mode off only if it is on; a second call does nothing.
        if (editMode) toggleEditMode();
    }

    public String getSelectedFontName() {
        return sFontName;
    }

    /** The font names joined with U+2015, in their shown order. */
    public String saveFontStr() {
        StringBuilder builder = new StringBuilder();
        for (String name : items) {
            // Empty names are skipped. For example, "Default" and "a.ttf" give "Default", then
            // U+2015, then "a.ttf".
            if (TextUtils.isEmpty(name)) continue;
            // The separator goes before every name except the first, so the string never ends with
            // one.
            if (builder.length() > 0) builder.append("\u2015");
            builder.append(name);
        }
        return builder.toString();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Removes the item, then inserts it. For example, moving from 1 to 3 in [a, b, c, d] gives
        // [a, c, d, b], and c and d each shift up by one.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final TextView name;
        final ImageView selectedView, deleteView, dragView;

        ItemViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.font_name);
            selectedView = view.findViewById(R.id.selectedView);
            deleteView = view.findViewById(R.id.deleteView);
            dragView = view.findViewById(R.id.dragView);

            view.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                // In edit mode a tap on the row does nothing, so choosing a font and deleting one
                // don't mix.
                if (editMode || pos == RecyclerView.NO_POSITION) return;
                sFontName = items.get(pos);
                notifyDataSetChanged();
            });
            dragView.setOnLongClickListener(v -> {
                // A long press on the handle passes this holder to the caller, which starts the
                // drag.
                dragStartListener.onStartDrag(this);
                return true;
            });
            deleteView.setOnClickListener(v -> {
                // The first tap only arms the button, with the selected icon and a fade-in; the
                // row stays.
                if (!deleteView.isSelected()) {
                    deleteView.setSelected(true);
                    deleteView.setImageResource(R.drawable.ic_photo_close_selected_s);
                    deleteView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.photo_fade_in));
                } else {
                    int position = getAbsoluteAdapterPosition();
                    // If the chosen font is removed, the choice falls back to "Default" before the
                    // row is dropped.
                    if (items.get(position).equals(sFontName)) sFontName = "Default";
                    items.remove(position);
                    notifyItemRemoved(position);
                }
            });
        }

        @Override
        public void onItemSelected() {
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }
}
