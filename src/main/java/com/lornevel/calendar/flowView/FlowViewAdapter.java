/*
 * Binds a list of Memo records to calendar flow-view rows in a RecyclerView. Each row shows the
 * day number and a weekday/holiday label taken from the created or edited date (chosen by sortBy),
 * a title, and tag badges. It also shows the note text in the memo's typeface and up to four
 * photos with a "+N" overflow count. Photo paths come from the memo's HTML, and a photo click
 * re-parses that HTML through getImageList for CalendarActivity's fullscreen viewer. The item list
 * is held by reference, and remove changes only that list without issuing any change notification.
 */
package com.lornevel.calendar.flowView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.calendar.CalendarActivity;
import com.lornevel.lib.CircleImageView;
import com.lornevel.lib.bubbles.BubbleLayout;
import com.lornevel.lib.flowtextview.FlowTextView;
import com.lornevel.lib.gridimageview.GridImageView;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row identity comes from Memo ids through getItemId, so ids must be unique within the list for
 * stable-id animations and rebinding to work.
 */
public class FlowViewAdapter extends RecyclerView.Adapter<FlowViewAdapter.ViewHolder> {

    /**
     * Must be a CalendarActivity, because both click listeners cast it to that type.
     */
    private Context context;
    /**
     * The caller's list, not a copy, so getItems, remove and the caller all see the same changes.
     */
    private ArrayList<Memo> items;

    /**
     * A value of 1 selects each memo's created date, and any other value, including the default 0,
     * selects its edited date.
     */
    private int sortBy;
    private boolean isSelection, listChecklist, listRich, listBg, listTimestamp, listFont;
    private int listLines, columnSize;

    RequestManager glide;
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * Supplies the stable ids that the constructor enables, using the Memo id at that position.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Declared as an inner class so its listeners can reach the adapter's context and items.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView day;
        TextView title;
        TextView holiday;
        LinearLayout tags;
        FlowTextView flowTextView;
        GridImageView gridImageView;
        TextView countView;

        private ViewHolder(View view) {
            super(view);
            headerView = view.findViewById(R.id.headerView);
            day = view.findViewById(R.id.header_day);
            title = view.findViewById(R.id.header_title);
            holiday = view.findViewById(R.id.header_holiday);
            tags = view.findViewById(R.id.header_tags);
            flowTextView = view.findViewById(R.id.flowTextView);
            gridImageView = view.findViewById(R.id.gridImageView);
            countView = view.findViewById(R.id.countView);

            // Set MARQUEE + Fading Edge
            title.setMarqueeRepeatLimit(-1);
            title.setHorizontalFadingEdgeEnabled(true);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);

            // The position is read when the click happens, so after items move the click still
            // targets the memo now shown. The viewer opens at the first image and uses the memo's
            // color.
            gridImageView.setOnClickListener(v -> ((CalendarActivity) context).fullscreenPhotoView(0, getImageList(getAbsoluteAdapterPosition()), items.get(getAbsoluteAdapterPosition()).getColor()));
            // Passes the whole list plus the current position, so the activity resolves the memo
            // itself.
            itemView.setOnClickListener(v -> ((CalendarActivity) context).CalendarListItemClick(items, getAbsoluteAdapterPosition()));
        }
    }

    public FlowViewAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.items = items;
        this.glide = glide;

        // Stable ids must be set before the adapter is attached, which calling it here guarantees.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_flowview_item, null);
        // Returns a new holder that caches the views and sets the click listeners once, instead of
        // on every bind.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Memo item = items.get(position);
        Utils.db.getFolder(item.getId());

        // Takes the first whitespace-separated token of the date string and splits it on hyphens,
        // using the third piece as the day. A date token with fewer than three hyphen-separated
        // parts would throw here.
        String[] date = getDateString(item).split("\\s+")[0].split("-");
        holder.day.setText(date[2]);
        // Passes only the date token, because getWeekHoliday compares it for exact equality
        // against the holiday date lists.
        holder.holiday.setText(getWeekHoliday(getDateString(item).split("\\s+")[0]));

        holder.title.setText(HtmlUtils.getListTitle(context, item));

        ArrayList<String> tag_name = addTagString(item.getTag());
        setTagList(holder.tags, tag_name);

        holder.flowTextView.setTypeface(Utils.getStringTypeface(item.getFont()));

        holder.flowTextView.setText(HtmlUtils.getListHtmlNote(context, item.getHtml()));

        // The resulting list order decides which photos fill the four grid slots.
        ArrayList<String> imagePath = HtmlUtils.getPhotoPathFromHtml(item.getHtml(), true);
        // The grid gets at most the first four paths, and Math.min keeps the array no longer than
        // the list so no null slots are padded in. For example, six paths show four photos and
        // countView reads "+2"; with zero paths the grid gets an empty array.
        holder.gridImageView.setImagePaths(Arrays.copyOf(imagePath.toArray(new String[0]), Math.min(imagePath.size(), 4)));

        if (imagePath.size() > 4) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText("+" + (imagePath.size() - 4));
        } else {
            holder.countView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Memo> getItems() {
        return items;
    }

    public void remove(Memo memo) {
        items.remove(memo);
    }

    /**
     * Splits the memo HTML on its separator and keeps only segments that start with the image
     * marker; substring(5) strips that five-character marker. A segment can carry a description, a
     * pair of files, both, or a single file. For each file name, only the text before "―" is
     * joined to DIRECTORY_PHOTO, and only files that exist are kept. The local list named items
     * shadows the adapter field.
     */
    private ArrayList<ItemImage> getImageList(int position) {
        Memo item = items.get(position);
        String html = item.getHtml();
        ItemImage itemImage;
        ArrayList<ItemImage> items = new ArrayList<>();
        String temp, sub1, sub2, sub3, sub4;
        ArrayList<String> Images = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();

        if (!Utils.isEmpty(html)) {
            for (String imageTag : html.split("〔∵〕")) {
                if (imageTag.startsWith("〔img〕")) {
                    final String description;
                    if (imageTag.contains("〔＄〕")) {
                        temp = imageTag.substring(5);
                        // The -1 limit keeps a trailing empty description, so index 1 exists even
                        // when the description text is empty.
                        String[] descriptionURL = temp.split("〔＄〕", -1);
                        description = descriptionURL[1];
                        if (descriptionURL[0].contains("〔%〕")) {
                            // For a pair, each half is checked on its own, and every existing file
                            // gets the same description, so one segment can add zero, one or two
                            // images.
                            String[] imageURL = descriptionURL[0].split("〔%〕");
                            sub1 = imageURL[0].split("―")[0];
                            sub2 = imageURL[1].split("―")[0];
                            sub3 = PathUtils.DIRECTORY_PHOTO + sub1;
                            if (PathUtils.fileExists(sub3)) {
                                Images.add(sub3);
                                descriptions.add(description);
                            }
                            sub4 = PathUtils.DIRECTORY_PHOTO + sub2;
                            if (PathUtils.fileExists(sub4)) {
                                Images.add(sub4);
                                descriptions.add(description);
                            }
                        } else {
                            String[] imageURL = descriptionURL[0].split("―");
                            sub1 = imageURL[0];
                            sub3 = PathUtils.DIRECTORY_PHOTO + sub1;
                            if (new File(sub3).exists()) {
                                Images.add(sub3);
                                descriptions.add(description);
                            }
                        }
                    } else if (imageTag.contains("〔%〕")) {
                        temp = imageTag.substring(5);
                        String[] imageURL = temp.split("〔%〕");
                        sub1 = imageURL[0].split("―")[0];
                        sub2 = imageURL[1].split("―")[0];
                        sub3 = PathUtils.DIRECTORY_PHOTO + sub1;
                        if (new File(sub3).exists()) {
                            Images.add(sub3);
                            descriptions.add("");
                        }
                        sub4 = PathUtils.DIRECTORY_PHOTO + sub2;
                        if (PathUtils.fileExists(sub4)) {
                            Images.add(sub4);
                            descriptions.add("");
                        }
                    } else {
                        temp = imageTag.substring(5);
                        sub1 = temp.split("―")[0];
                        sub3 = PathUtils.DIRECTORY_PHOTO + sub1;
                        if (new File(sub3).exists()) {
                            Images.add(sub3);
                            descriptions.add("");
                        }
                    }
                }
            }
        }

        // Numbering starts at 1 and follows the kept images only, so skipped missing files leave
        // no gaps in the ids.
        for (int i = 0; i < Images.size(); i++) {
            itemImage = new ItemImage(i + 1, Images.get(i), descriptions.get(i));
            items.add(itemImage);
        }

        return items;
    }

    /**
     * Returns the full date string, time included, because callers split off the date part
     * themselves.
     */
    private String getDateString(Memo item) {
        String dateString;
        if (sortBy == 1) {
            dateString = item.getCreated();
        } else {
            dateString = item.getEdited();
        }
        return dateString;
    }

    /**
     * Formats the weekday label, then appends " / " and the name from the first matching holiday
     * date. The two date and name lists are paired by index. When koholidaysDate is non-empty it
     * is the only list consulted, even when nothing matches. The holidaysDate branch also requires
     * a non-empty formatted label.
     */
    private String getWeekHoliday(String date) {
        String weekString = date;

        date = DateUtils.formatWeekday(date, ".", true);
        if (!Utils.koholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                if (weekString.equals(Utils.koholidaysDate.get(i))) {
                    date += " / " + Utils.koholidaysName.get(i);
                    break;
                }
            }
        } else if (!Utils.holidaysDate.isEmpty() && !TextUtils.isEmpty(date)) {
            for (int i = 0; i < Utils.holidaysDate.size(); i++) {
                if (weekString.equals(Utils.holidaysDate.get(i))) {
                    date += " / " + Utils.holidaysName.get(i);
                    break;
                }
            }
        }
        return date;
    }

    /**
     * Splits on "―" and drops the first piece, so "―a―b" gives ["a", "b"]. A null or empty tag
     * gives an empty list, because TextUtils.isEmpty covers both.
     */
    private ArrayList<String> addTagString(String tag) {
        ArrayList<String> name = new ArrayList<>();
        if (!TextUtils.isEmpty(tag)) {
            String[] tag_split = tag.split("―");
            name.addAll(Arrays.asList(tag_split).subList(1, tag_split.length));
        }
        return name;
    }

    /**
     * Clears the row and then builds either one bubble strip of tag cover images or a row of
     * colored dots. Tags are walked in the order getAllTagPos returns them, so display order
     * follows that order, not the order of the memo's tag names.
     */
    private void setTagList(LinearLayout layout, ArrayList<String> name) {
        ArrayList<Tag> tags = Utils.db.getAllTagPos();

        layout.removeAllViews();

        if (!tags.isEmpty() && !name.isEmpty()) {
            int count = 0;

            BubbleLayout bubbleLayout = new BubbleLayout(context);
            bubbleLayout.setUseBubbleOffset(true);
            bubbleLayout.setBubbleSize(Utils.dp2px(30));
            bubbleLayout.setBubblePeek(10);
            bubbleLayout.setBubbleOffset(Utils.dp2px(6));
            bubbleLayout.setBubbleBorderWidth(Utils.dp2px(1));
            bubbleLayout.setBubbleBorderColorResource(R.color.grey_600);
            bubbleLayout.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);

            for (Tag tag : tags) {
                if (name.contains(tag.getName())) {
                    String image = tag.getImage();
                    if (!TextUtils.isEmpty(image) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + image)) {
                        // At most four cover loads start. count rises when a load is requested,
                        // not when its bitmap arrives, and bubbles are added in the asynchronous
                        // callback, so they may appear in any order or later than the row is
                        // shown.
                        if (count < 4) {
                            Glide.with(context).asBitmap().load(PathUtils.DIRECTORY_COVER + tag.getImage()).apply(new RequestOptions().override(Utils.dp2px(32), Utils.dp2px(32)).centerCrop()).transition(GenericTransitionOptions.with(R.anim.photo_fade_in)).into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    bubbleLayout.addBubble(bitmap);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                            count++;
                        }
                    }
                }
            }

            // moreCount subtracts image bubbles from all of the memo's tag names, including names
            // with no cover or no matching tag. For example, six names with four covers give a
            // count view of 2.
            if (count > 0) {
                int moreCount = name.size() - count;
                if (moreCount > 0) bubbleLayout.addCountView(moreCount);
                layout.addView(bubbleLayout);
            } else {
                // No tag images: show colored dots instead
                int size = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
                int margin = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
                // Shows up to five dots; each tag's color string is appended after "#CC".
                for (Tag tag : tags) {
                    if (name.contains(tag.getName())) {
                        if (count < 5) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                            params.setMargins(margin, 0, margin, 0);
                            CircleImageView circleImageView = new CircleImageView(context);
                            circleImageView.setLayoutParams(params);
                            circleImageView.setSolidColor("#CC" + tag.getColor());
                            layout.addView(circleImageView);
                            count++;
                        }
                    }
                }
                // Pads the row to three dots. The grey dots are inserted at index 0, so they sit
                // before the colored ones; for example, one colored dot gets two grey dots in
                // front.
                if (count < 3) {
                    for (int i = 0; i < (3 - count); i++) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.setMargins(margin, 0, margin, 0);
                        CircleImageView circleImageView = new CircleImageView(context);
                        circleImageView.setLayoutParams(params);
                        circleImageView.setSolidColor("#D2D2D2");
                        layout.addView(circleImageView, 0);
                    }
                }
            }
        }
    }

    /**
     * Subtracts len from a 14.5 sp base, so a len of 1.5 gives 13 sp, or 12.5 sp for Korean or
     * Japanese, before conversion to pixels.
     */
    public float resizeText(float len) {
        float float_len = 14.5f - len;
        // 0.5f smaller for Korean / Japanese
        return Utils.sp2px(Utils.isKoJaLanguage() ? float_len - 0.5f : float_len);
    }
}
