/*
 * Positions 0 to items.size() - 1 show the colours and position items.size() shows the add cell,
 * so the count is one more than the list. items is the caller's own list object, so moves, inserts
 * and deletes here change it directly, and saveColorStr writes out its current order. sBgColor is
 * the selected colour, and editMode switches taps on the delete mark from doing nothing to
 * deleting. Both reach bound rows through partial rebinds with a payload, which leave the colour
 * circles undrawn again.
 */
package com.lornevel.diary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.folder.helper.ItemTouchHelperAdapter;
import com.lornevel.folder.helper.ItemTouchHelperViewHolder;
import com.lornevel.lib.CircleImageView;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background colour grid of the background sheet: one cell per "#RRGGBB" colour, plus a trailing
 * cell that adds a colour. In edit mode colours are deleted with two taps; a long press drags.
 */
public class BottomColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private static final int ITEM_TYPE = 1, ADD_TYPE = 2;
    private final Context context;
    private final OnStartDragListener dragStartListener;
    private final BottomSheet dialog;
    private final ArrayList<String> items;
    private boolean editMode;
    private String sBgColor;

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public BottomColorAdapter(Context context, OnStartDragListener dragStartListener, BottomSheet dialog, ArrayList<String> items, String bgColor) {
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.dialog = dialog;
        this.items = items;
        // null becomes "", which matches no non-empty colour, so nothing starts marked.
        this.sBgColor = bgColor == null ? "" : bgColor;
    }

    @Override
    public int getItemViewType(int position) {
        // The one position past the last colour is the add cell.
        return items.size() == position ? ADD_TYPE : ITEM_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ADD_TYPE) {
            return new AddViewHolder(inflater.inflate(R.layout.vivi_bottom_color_add, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.vivi_bottom_color_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The add cell has nothing to bind.
        if (!(holder instanceof ItemViewHolder)) return;
        ItemViewHolder h = (ItemViewHolder) holder;
        String hex = items.get(position);
        // A full bind draws the colour and resets the delete mark to its unarmed look; partial
        // binds skip this.
        if (payloads.isEmpty()) {
            h.colorView.setSolidColor(hex);
            h.deleteView.setSelected(false);
            h.deleteView.setImageResource(R.drawable.ic_photo_close_s);
        }
        // Runs on every bind. The check mark shows only outside edit mode and only on the colour
        // equal to sBgColor, ignoring case, so "#ffb74d" matches "#FFB74D".
        h.selectedView.setVisibility(!editMode && hex.equalsIgnoreCase(sBgColor) ? View.VISIBLE : View.GONE);
        h.deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Entering or leaving edit mode disarms any armed delete mark and zooms the marks in or
        // out.
        if (payloads.contains("editMode")) {
            h.deleteView.setSelected(false);
            h.deleteView.setImageResource(R.drawable.ic_photo_close_s);
            h.deleteView.startAnimation(AnimationUtils.loadAnimation(context, editMode ? R.anim.zoom_on_button : R.anim.zoom_out_button));
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public void toggleEditMode() {
        editMode = !editMode;
        // Covers the colour rows only; the add cell has no edit-mode look.
        notifyItemRangeChanged(0, items.size(), "editMode");
    }

    public String getSelectedBgColor() {
        return sBgColor;
    }

    public void setSelectedBgColor(String hex) {
        sBgColor = hex;
        // Only re-evaluates the check marks. This payload is never tested by name, since any
        // non-empty payload takes the partial path.
        notifyItemRangeChanged(0, items.size(), "selection");
    }

    public void addItem(int position, String hex) {
        items.add(position, hex);
        notifyItemInserted(position);
        // A newly added colour becomes the selected one at once.
        setSelectedBgColor(hex);
    }

    /** The colours joined with U+2015, in their shown order. */
    public String saveColorStr() {
        StringBuilder builder = new StringBuilder();
        for (String hex : items) {
            // Empty entries are skipped so no doubled separator appears, e.g. "#FFFFFF", "" and
            // "#000000" give "#FFFFFF" and "#000000" with one U+2015 between them.
            if (TextUtils.isEmpty(hex)) continue;
            if (builder.length() > 0) builder.append("\u2015");
            builder.append(hex);
        }
        return builder.toString();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A drag onto the add cell is ignored, so that cell stays last.
        if (toPosition >= items.size()) return;
        // Remove-then-insert shifts the others: moving 0 to 2 in [A, B, C] gives [B, C, A].
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Swipes remove nothing; colours go only through the delete mark.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final CircleImageView colorView;
        final ImageView selectedView, deleteView;

        ItemViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.imageView);
            selectedView = view.findViewById(R.id.selectedView);
            deleteView = view.findViewById(R.id.deleteView);

            view.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                if (editMode) return;
                // Outside edit mode the tapped colour becomes sBgColor and the sheet is told
                // through bgSelectedView.
                setSelectedBgColor(items.get(getAbsoluteAdapterPosition()));
                dialog.bgSelectedView("");
            });
            view.setOnLongClickListener(v -> {
                // A long press starts a drag in either mode.
                dragStartListener.onStartDrag(this);
                return true;
            });
            deleteView.setOnClickListener(v -> {
                if (!editMode) return;
                // The first tap arms the delete mark, the second removes the colour.
                if (!deleteView.isSelected()) {
                    deleteView.setSelected(true);
                    deleteView.setImageResource(R.drawable.ic_photo_close_selected_s);
                    deleteView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.photo_fade_in));
                } else {
                    int position = getAbsoluteAdapterPosition();
                    // Deleting the selected colour also clears the selection, so no colour is left
                    // marked.
                    if (items.get(position).equalsIgnoreCase(sBgColor)) sBgColor = "";
                    items.remove(position);
                    notifyItemRemoved(position);
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Dimmed while held in a drag; onItemClear restores full opacity.
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        AddViewHolder(View view) {
            super(view);
            view.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                // Edit mode ends first so the rows drop their delete marks before the colour
                // picker opens.
                if (editMode) toggleEditMode();
                dialog.customColorPicker();
            });
        }
    }
}
