package com.lornevel.calendar.gridview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.calendar.CalendarActivity;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The photo tiles of one entry in the calendar's mosaic. Each tile is framed in the folder colour
 * and shows its caption in the entry's font; a tap opens the entry's photos as cards.
 */
public class CalendarChildAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ItemImage> items;
    private final Folder folder;
    private final Typeface typeface;

    public CalendarChildAdapter(Context context, ArrayList<ItemImage> items, Folder folder, String memoColor, Typeface typeface) {
        this.context = context;
        this.items = items;
        this.folder = folder;
        this.typeface = typeface;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemImage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.calendar_child_item, parent, false);
        ItemImage item = items.get(position);

        int frame = Color.LTGRAY;
        if (folder != null) {
            try {
                frame = Color.parseColor(folder.getColor());
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
        }
        view.setBackgroundColor(frame);

        ImageView image = view.findViewById(R.id.child_image);
        Glide.with(context).load(item.getPath())
                .apply(new RequestOptions().centerCrop().error(R.drawable.album_01)).into(image);

        TextView caption = view.findViewById(R.id.child_caption);
        caption.setTypeface(typeface);
        caption.setText(item.getCaption());
        caption.setVisibility(TextUtils.isEmpty(item.getCaption()) ? View.GONE : View.VISIBLE);

        String title = folder != null ? folder.getName() : "";
        view.setOnClickListener(v -> ((CalendarActivity) context).fullscreenPhotoView(position, items, title));
        return view;
    }
}
