/*
 * Shows memos as cards whose title is the position number and whose image is the first existing
 * photo referenced in the memo's html; tapping a card shows a toast with its position.
 * setListImageView parses the stored html by splitting it on fixed marker strings, and the static
 * setListGlide performs the Glide load, taking the RequestManager as an argument.
 */
package com.lornevel.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;

public class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.SampleViewHolder> {
    private ArrayList<Memo> items;
    private final LayoutInflater layoutInflater;

    private RequestManager glide;
    private Context context;

    public SampleAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.glide = glide;
        this.items = items;
    }


    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_item_card, parent, false);
        return new SampleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SampleViewHolder holder, int position) {
        setListImageView(items.get(position).getHtml(), holder.iv, holder.tv);
        // The title shows the adapter position, not any memo text.
        holder.tv.setText(Integer.toString(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SampleViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        ImageView iv;

        public SampleViewHolder(View itemView) {
            super(itemView);

            tv = itemView.findViewById(R.id.titleView);
            iv = itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so the toast reports the row's current position rather
                    // than the one it was bound at.
                    int position = getAbsoluteAdapterPosition();
                    Utils.ShowToast(context, "click:" + position);
                }
            });
        }
    }

    // 리스트에 보여줄 이미지
    private void setListImageView(String html, final ImageView iv, final TextView tv) {
        // Clearing first cancels any load still pending for this recycled view, so an earlier
        // row's image cannot appear; the drawable is then blanked in case no photo is found.
        glide.clear(iv);
        iv.setImageDrawable(null);
        if (!Utils.isEmpty(html)) {
            // Cells are scanned in order. The first image cell whose file exists is loaded and the
            // loop stops. If none exists, nothing is loaded and the ImageView is left empty.
            String[] cells = html.split("\u3014\u2235\u3015");
            for (String cell : cells) {
                if (cell.startsWith("\u3014img\u3015")) {
                    if (cell.contains("\u3014\uff04\u3015")) {
                        // substring(5) drops the leading image marker checked above, which is five
                        // characters long; only the part before the first further marker is kept.
                        String[] html2 = cell.substring(5).split("\u3014\uff04\u3015");
                        if (html2[0].contains("\u3014%\u3015")) {
                            String[] html3 = html2[0].split("\u3014%\u3015");
                            String[] items = html3[0].split("\u2015");
                            String file = PathUtils.DIRECTORY_PHOTO + items[0];
                            if (new File(file).exists()) {
                                setListGlide(glide, file, iv);
                                break;
                            }
                        } else {
                            String[] items = html2[0].split("\u2015");
                            String file = PathUtils.DIRECTORY_PHOTO + items[0];
                            if (new File(file).exists()) {
                                setListGlide(glide, file, iv);
                                break;
                            }
                        }

                    } else {
                        // Cells without the further marker use the whole rest of the cell, split
                        // the same way.
                        String[] items = cell.substring(5).split("\u2015");
                        String file = PathUtils.DIRECTORY_PHOTO + items[0];
                        if (new File(file).exists()) {
                            setListGlide(glide, file, iv);
                            break;
                        }
                    }
                }
            }
        }
    }

    // 리스트뷰에 보여줄 Glide
    public static void setListGlide(RequestManager glide, String file, ImageView imageView) {
        // Loads as a bitmap, center-cropped, with a transparent placeholder while loading, a grey
        // rectangle on error, and a fade-in animation.
        glide.asBitmap()
                .load(file)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.rectangle_trans)
                        .error(R.drawable.rectangle_grey))
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .into(imageView);
    }
}
