/*
 * Shows a list of media entry strings as small thumbnail cards. An entry that begins with the
 * bracketed img marker is loaded by Glide from the photo directory, center-cropped with a fade-in;
 * any other entry is cleared to an empty image. The adapter holds the caller's list by reference,
 * and swapData swaps that reference and then redraws every row.
 */
package com.lornevel.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListPhotoAdapter extends RecyclerView.Adapter<ListPhotoAdapter.PhotoHolder> {
    private Context context;
    private RequestManager glide;
    /**
     * Assigned directly, not copied, so the adapter and its caller share one list; edits made to
     * it elsewhere are only drawn after a notify call such as the one in swapData.
     */
    private ArrayList<String> items;
    private int mode;

    public ListPhotoAdapter(Context context, RequestManager glide, ArrayList<String> items, int mode) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.mode = mode;
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView photo;

        private PhotoHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.list_cardView);
            photo = itemView.findViewById(R.id.list_photo);
            // The card size is applied once per holder at creation, so recycled holders keep it
            // without being resized on bind.
            Utils.setListCardViewSize(cardView, 88, 66);

            itemView.setOnClickListener(v -> {
                int position = getAbsoluteAdapterPosition();
                String item = items.get(position);
                // Audio entries ignore taps; only image and video entries, marked by their
                // bracketed prefixes, go into the media list built below.
                if (item.equals("audio")) return;

                ArrayList<String> mediaList = new ArrayList<>();
                for (int i = 0; i < getItemCount(); i++) {
                    String uri = items.get(i);
                    if (uri.startsWith("\u3014img\u3015") || uri.startsWith("\u3014vid\u3015")) {
                        mediaList.add(uri);//이미지와 비디오만 모은다
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_photo, null);
        return new PhotoHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoHolder holder, final int position) {
        String file = items.get(position);

        if (file.startsWith("\u3014img\u3015")) {
            // substring(5) strips the five-character marker (bracket, three letters, bracket), so
            // the marker followed by "a.jpg" loads DIRECTORY_PHOTO + "a.jpg".
            String path = PathUtils.DIRECTORY_PHOTO + file.substring(5);
            RequestOptions options = new RequestOptions().centerCrop();
            glide
                .load(path)
                .apply(options)
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .into(holder.photo);
        } else {
            // Holders are recycled, so any pending Glide request is cancelled and the old bitmap
            // removed; otherwise an earlier image could appear on a non-image row.
            glide.clear(holder.photo);
            holder.photo.setImageDrawable(null);
        }
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, so it goes to the two-argument bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object o : payloads) {
                if (o instanceof String) {
                    String payload = (String) o;

                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getItem(int position) {
        return items.get(position);
    }

    public void swapData(ArrayList<String> mediaList) {
        setItems(mediaList);
        // Redraws every row because no per-item diff is computed for the new list.
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<String> mediaList) {//최신 데이터
        // Only swaps the reference and sends no notify call, so a caller using this directly must
        // notify the adapter itself.
        items = mediaList;
    }

    public List<String> getItems() {
        return items;
    }

    public void remove(Memo item) {
        items.remove(item);
    }

    private String getReplaceHtml(final String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        Pattern imgTag = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = imgTag.matcher(html);
        return matcher.replaceAll("");
    }

}
