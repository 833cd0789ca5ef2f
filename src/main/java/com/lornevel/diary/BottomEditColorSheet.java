/*
 * Lets the user pick a card colour from a six-column grid and add colours to it. The constructor
 * loads the palette from the editColorList preference, split on U+2015, or uses the eight defaults
 * when that preference is empty. It keeps the caller's current colour as the selection. Tapping a
 * swatch, or adding one through TextColorDialog, replaces selectedHex and redraws the whole grid.
 * After dismissal the caller reads isOK and getSelectedHexColor, and calls saveEditColor to store
 * the palette.
 */
package com.lornevel.diary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lornevel.dialog.TextColorDialog;
import com.lornevel.lib.CircleImageView;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Colour sheet of a text card: a grid of card colours (pref "editColorList", defaults first)
 * with the card's colour marked, and a "+" cell that adds a colour from the colour wheel. OK
 * closes it with the chosen colour; saveEditColor keeps the list, added colours included.
 */
public class BottomEditColorSheet extends BottomSheetDialog {
    /**
     * Palette used whenever editColorList is empty or missing; colours added later follow these
     * eight in the saved list.
     */
    private static final String[] DEFAULT_COLORS = {"#FED7AA", "#FEF08A", "#BBF7D0", "#BAE6FD",
            "#DDD6FE", "#FBCFE8", "#E5E7EB", "#FFFFFF"};
    private final Context context;
    /**
     * Palette in display order; the adapter shows one cell per entry plus a trailing add cell, so
     * its item count is size() + 1.
     */
    private final ArrayList<String> colors = new ArrayList<>();
    /**
     * Starts as the caller's colour, which may not be in the palette; in that case no swatch is
     * marked until one is tapped.
     */
    private String selectedHex;
    /**
     * Stays false unless OK is pressed with a non-empty selection, so Cancel or any other way of
     * closing the sheet leaves it false.
     */
    private boolean isOK;
    private ColorAdapter adapter;

    public BottomEditColorSheet(Context context, String currentHex) {
        super(context);
        this.context = context;
        this.selectedHex = currentHex;
        String saved = Utils.pref.getString("editColorList", "");
        if (TextUtils.isEmpty(saved)) {
            colors.addAll(Arrays.asList(DEFAULT_COLORS));
        } else {
            // Splitting on U+2015 reverses the join in saveEditColor and keeps the saved order.
            colors.addAll(Arrays.asList(saved.split("\u2015")));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vivi_bottom_edit_color);
        RecyclerView list = findViewById(R.id.edit_color_list);
        // Six cells per row; with the eight defaults the add cell is the ninth cell, the third on
        // the second row.
        list.setLayoutManager(new GridLayoutManager(context, 6));
        adapter = new ColorAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            // A null or empty selection counts as a cancel even though OK was pressed.
            isOK = !TextUtils.isEmpty(selectedHex);
            dismiss();
        });
    }

    /**
     * Nothing is written on dismissal; the palette, added colours included, is stored only when
     * the caller invokes this.
     */
    public void saveEditColor() {
        Utils.savePrefs("editColorList", TextUtils.join("\u2015", colors));
    }

    public boolean isOK() {
        return isOK;
    }

    public String getSelectedHexColor() {
        return selectedHex;
    }

    private void addCustomColor() {
        // The colour dialog's result is applied in its dismiss listener, so the new colour is
        // known only after that dialog closes.
        TextColorDialog dialog = new TextColorDialog(context, 11);
        dialog.setOnDismissListener(d -> {
            if (dialog.isOK()) {
                String hex = dialog.getRecentColor();
                // A colour already in the list is not appended again, but it is still selected, so
                // its existing swatch gets the mark.
                if (!colors.contains(hex)) colors.add(hex);
                selectedHex = hex;
                // Full refresh, because both the add cell's position and the marked swatch can
                // change.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    private class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Position colors.size() is the add cell (type 1); every earlier position is a swatch
            // (type 0).
            return position == colors.size() ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(viewType == 1 ? R.layout.vivi_bottom_color_add
                    : R.layout.vivi_bottom_color_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == colors.size()) {
                // The add cell gets only a click listener; no colour is bound to it.
                holder.itemView.setOnClickListener(v -> addCustomColor());
                return;
            }
            String hex = colors.get(position);
            ((CircleImageView) holder.itemView.findViewById(R.id.imageView)).setSolidColor(hex);
            // The delete badge in the shared item layout is hidden here, because this sheet offers
            // no removal.
            holder.itemView.findViewById(R.id.deleteView).setVisibility(View.GONE);
            // Compares case-insensitively, so a selection of "#fed7aa" marks the "#FED7AA" swatch.
            holder.itemView.findViewById(R.id.selectedView).setVisibility(hex.equalsIgnoreCase(selectedHex) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> {
                // The position is read when the tap happens, not captured at bind time, so the
                // colour taken matches the list as it is now.
                selectedHex = colors.get(holder.getAbsoluteAdapterPosition());
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return colors.size() + 1;
        }
    }
}
