/*
 * Keeps only the entries whose image list names a photo file that exists, and stores each one with
 * its cover path in two parallel lists. Adapter positions are offset by HEADER_COUNT, so position
 * p shows infos.get(p - 2). A full bind loads the cover with Glide and fills the title, date and
 * folder. A "foreground" payload only toggles the jump badge. Clicks are routed to the activity,
 * or to the layout manager, based on jump mode and the focused position.
 */
package com.lornevel.story;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.focuslayoutmanager.FocusLayoutManager;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Stories page: a card for each entry that has a photo (the first photo as cover, the
 * title, the date and the folder), after two empty leading places that the stack starts on. A
 * tap on a card under the focus plays its story; a tap on a stacked card brings it into focus.
 * In jump mode each card shows a badge, and a tap opens the entry in the editor instead.
 */
public class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Leading invisible places before the first card, so position 2 holds the first entry and
     * position 5 holds infos index 3.
     */
    private static final int HEADER_COUNT = 2;
    private static final int TYPE_SPACE = 0, TYPE_CARD = 1;

    private final Context context;
    private final FocusLayoutManager layoutManager;
    private final RequestManager glide;
    /**
     * Parallel to covers: index i of each list belongs to the same entry, because setInfos adds to
     * both together.
     */
    private final ArrayList<Memo> infos = new ArrayList<>();
    private final ArrayList<String> covers = new ArrayList<>();

    public StoryAdapter(Context context, FocusLayoutManager layoutManager, RequestManager glide, ArrayList<Memo> memos) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.glide = glide;
        setInfos(memos);
        // Puts the focus on the first card rather than on a space.
        layoutManager.scrollToPosition(HEADER_COUNT);
    }

    /**
     * Entries with an empty image field are skipped. The cover is the first listed name whose file
     * exists under DIRECTORY_PHOTO, and an entry with no such file is dropped, so infos can be
     * shorter than memos.
     */
    private void setInfos(ArrayList<Memo> memos) {
        infos.clear();
        covers.clear();
        for (Memo memo : memos) {
            if (TextUtils.isEmpty(memo.getImage())) continue;
            String cover = null;
            for (String name : memo.getImage().split("\u3014%\u3015")) {
                if (!TextUtils.isEmpty(name) && PathUtils.fileExists(PathUtils.DIRECTORY_PHOTO + name)) {
                    cover = PathUtils.DIRECTORY_PHOTO + name;
                    break;
                }
            }
            if (cover != null) {
                infos.add(memo);
                covers.add(cover);
            }
        }
    }

    public List<Memo> getInfos() {
        return infos;
    }

    public void swapData(ArrayList<Memo> memos) {
        setInfos(memos);
        notifyDataSetChanged();
    }

    /** Shows or hides the jump-mode badge on every card. */
    public void updateForeground() {
        // The payload sends each card to the payload bind, which toggles only the badge and does
        // not reload the cover.
        notifyItemRangeChanged(HEADER_COUNT, infos.size(), "foreground");
    }

    /** Rebinds the folder names after entries changed folder. */
    public void updateFolderChanged(ArrayList<Memo> memos) {
        swapData(memos);
    }

    @Override
    public int getItemCount() {
        // With no cards the count is 0, not 2, so the two spaces are never shown alone.
        return infos.isEmpty() ? 0 : infos.size() + HEADER_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return position < HEADER_COUNT ? TYPE_SPACE : TYPE_CARD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Spaces use the card layout, made invisible, so they take up a card's size in the stack.
        View view = LayoutInflater.from(context).inflate(R.layout.story_item, parent, false);
        if (viewType == TYPE_SPACE) {
            view.setVisibility(View.INVISIBLE);
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list, or any other payload, falls through to the full bind.
        if (holder instanceof CardHolder && payloads.contains("foreground"))
            ((CardHolder) holder).jump.setVisibility(((ViviBookActivity) context).isJumpMode() ? View.VISIBLE : View.GONE);
        else onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof CardHolder)) return;
        CardHolder card = (CardHolder) holder;
        Memo memo = infos.get(position - HEADER_COUNT);
        glide.load(covers.get(position - HEADER_COUNT)).apply(new RequestOptions().centerCrop().error(R.drawable.album_01)).into(card.image);
        card.title.setText(HtmlUtils.fromHtml(context, memo.getTitle()).toString().trim());
        card.date.setText(DateUtils.formatWeekday(memo.getEdited(), ".", false));
        // The folder is read from the database on every bind, so a rebind picks up folder moves.
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        card.folder.setText(folder.getName());
        // A null or unparsable color leaves the label's background unchanged.
        try {
            card.folder.setBackgroundColor(Color.parseColor(folder.getColor()));
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }
        card.jump.setVisibility(((ViviBookActivity) context).isJumpMode() ? View.VISIBLE : View.GONE);
    }

    class CardHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, date, folder, jump;

        CardHolder(View v) {
            super(v);
            image = v.findViewById(R.id.story_image);
            title = v.findViewById(R.id.story_item_title);
            date = v.findViewById(R.id.story_date);
            folder = v.findViewById(R.id.story_folder);
            jump = v.findViewById(R.id.story_jump);
            v.setOnClickListener(view -> {
                // The check also covers NO_POSITION (-1), which is below HEADER_COUNT, so a click
                // during a layout change does nothing.
                int pos = getAbsoluteAdapterPosition();
                if (pos < HEADER_COUNT) return;
                ViviBookActivity activity = (ViviBookActivity) context;
                if (activity.isJumpMode()) activity.storyJumpClick(infos, pos);
                else if (pos < layoutManager.getFocusedPosition()) layoutManager.scrollToPosition(pos);
                else {
                    Memo memo = infos.get(pos - HEADER_COUNT);
                    // The adapter position is passed as it is, not the infos index, together with
                    // the cover path and the image view.
                    activity.storyItemClick(image, pos, memo.getId(), covers.get(pos - HEADER_COUNT));
                }
            });
        }
    }
}
