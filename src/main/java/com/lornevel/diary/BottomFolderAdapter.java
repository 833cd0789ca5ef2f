package com.lornevel.diary;

import android.content.Context;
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
import com.lornevel.lib.CircleImageView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * Folder choice grid of the entry properties sheet: one cell per folder (its cover or colour and
 * name, the chosen one marked), plus a trailing cell that adds a folder.
 */
public class BottomFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_TYPE = 1, ADD_TYPE = 2;
    private final Context context;
    private final RequestManager glide;
    private ArrayList<Folder> items;
    private int selectedFolderId;

    public BottomFolderAdapter(Context context, RequestManager glide, ArrayList<Folder> items, int selectedFolderId) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.selectedFolderId = selectedFolderId;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? ADD_TYPE : ITEM_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_folder_item, parent, false);
        return viewType == ADD_TYPE ? new AddViewHolder(view) : new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ItemViewHolder)) return;
        ItemViewHolder h = (ItemViewHolder) holder;
        Folder folder = items.get(position);
        h.name.setText(folder.getName());
        String image = folder.getImage();
        if (!TextUtils.isEmpty(image) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + image)) {
            glide.load(PathUtils.DIRECTORY_COVER + image).apply(RequestOptions.circleCropTransform()).into(h.cover);
        } else {
            glide.clear(h.cover);
            h.cover.setImageDrawable(null);
            h.cover.setSolidColor(folder.getColor());
        }
        h.selected.setVisibility(folder.getId() == selectedFolderId ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public int getSelectedFolderId() {
        return selectedFolderId;
    }

    public void swapData(ArrayList<Folder> items, int selectedFolderId) {
        this.items = items;
        this.selectedFolderId = selectedFolderId;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView cover;
        final ImageView selected;
        final TextView name;

        ItemViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.folder_cover);
            selected = view.findViewById(R.id.folder_selected);
            name = view.findViewById(R.id.folder_name);
            view.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                selectedFolderId = items.get(getAbsoluteAdapterPosition()).getId();
                notifyItemRangeChanged(0, items.size());
            });
        }
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        AddViewHolder(View view) {
            super(view);
            ((ImageView) view.findViewById(R.id.folder_cover)).setImageResource(R.drawable.ic_action_add);
            ((TextView) view.findViewById(R.id.folder_name)).setText(R.string.rte_folder_add);
            view.findViewById(R.id.folder_selected).setVisibility(View.GONE);
            view.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                ((ViviAddActivity) context).PagerAddFolder();
            });
        }
    }
}
