/*
 * Binds found Memo entries to result rows and keeps the current search text for marking. The title
 * comes from HtmlUtils.getListTitle. The photo, count and note come from
 * HtmlUtils.setListImageView, which is given input. The date is the edited time. setInput changes
 * only the marking used at the next bind, while swapData replaces the list and redraws. Clicks go
 * to SearchFilterActivity.SearchListItemClick with this adapter's list, so the context must be
 * that activity.
 */
package com.lornevel.group2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The result list of SearchFilterActivity: one row per found entry with its title, its first
 * photo and note (the search words marked) and its edited date. A tap opens the entry through
 * the activity, which passes the search words on to the editor.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {
    private final Context context;
    private final RequestManager glide;
    private ArrayList<Memo> items;
    /**
     * Never null: setInput turns null into an empty string, which is what HtmlUtils gets when
     * nothing is searched.
     */
    private String input = "";

    public SearchAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.glide = glide;
        this.items = items;
    }

    public void setInput(String input) {
        // Does not redraw; rows show the new words only when they are bound again, for example
        // after swapData.
        this.input = input == null ? "" : input;
    }

    public String getInput() {
        return input;
    }

    /**
     * The list is replaced, not copied; click handlers read whichever list is current.
     */
    public void swapData(ArrayList<Memo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);
        return new SearchHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        Memo memo = items.get(position);
        holder.title.setText(HtmlUtils.getListTitle(context, memo));
        // Fills the card, photo, count and note in one call, passing input so the search words are
        // marked in the note.
        HtmlUtils.setListImageView(context, memo.getHtml(), glide, holder.card, holder.photo,
                holder.count, holder.note, input, false);
        // Uses the edited time, not the created time, with "." between date parts.
        holder.date.setText(DateUtils.formatDateTime(memo.getEdited(), ".", true, false, true));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class SearchHolder extends RecyclerView.ViewHolder {
        final TextView title, note, count, date;
        final CardView card;
        final ImageView photo;

        SearchHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.search_title);
            note = itemView.findViewById(R.id.search_note);
            count = itemView.findViewById(R.id.search_photo_count);
            date = itemView.findViewById(R.id.search_date);
            card = itemView.findViewById(R.id.search_cardView);
            photo = itemView.findViewById(R.id.search_photo);
            itemView.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                // Skips taps on rows that have no adapter position, such as rows being removed.
                if (pos != RecyclerView.NO_POSITION) {
                    ((SearchFilterActivity) context).SearchListItemClick(items, pos);
                }
            });
        }
    }
}
