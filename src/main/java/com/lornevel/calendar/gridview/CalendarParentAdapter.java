/*
 * Binds one calendar row per ItemList entry. Each row shows the day of month, the weekday plus any
 * matching holiday name, the memo title in the memo's font, tag bubbles or dots, and a four-column
 * asymmetric grid of the entry's images served by a CalendarChildAdapter. Memo, folder and tag
 * data are read from Utils.db at bind time, keyed by the entry's memo id and item name. Selection
 * is a SparseBooleanArray keyed by adapter position; the selected* methods walk it from the
 * highest key down and post payload or removal notifications, which the payload overload of
 * onBindViewHolder handles. A header tap collects the memos of every row and passes them, with the
 * row position, to CalendarActivity.
 */
package com.lornevel.calendar.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.calendar.CalendarActivity;
import com.lornevel.lib.CircleImageView;
import com.lornevel.lib.asymmetricgridview.AsymmetricGridView;
import com.lornevel.lib.asymmetricgridview.AsymmetricGridViewAdapter;
import com.lornevel.lib.bubbles.BubbleLayout;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.photos.model.ItemList;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarParentAdapter extends RecyclerView.Adapter<CalendarParentAdapter.ViewHolder> {
    /**
     * Used for resource lookups and cast to CalendarActivity on header clicks, so the adapter must
     * be created with that activity as its context.
     */
    private Context mCon;
    private List<ItemList> mItemList;

    /**
     * Memo list read by getItems, remove and the "bgColor" payload branch; it is separate from
     * mItemList, which drives binding, ids and the item count.
     */
    private ArrayList<Memo> items;
    /**
     * Keys are adapter positions, not memo ids. A key is present only while selected, because
     * deselecting deletes it rather than storing false, so size() is the selected count.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
    private boolean isSelection;
    /**
     * listBg gates selectedBgColorChanged; sortBy 1 selects the created date and brown styling,
     * and any other value selects the edited date and indigo.
     */
    private boolean listBg, listFont, listRich;
    private int listLines, sortBy;

    private int columnSize;

    /**
     * The constructor sets up marquee and grid settings once per holder, so binding only has to
     * fill in content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView day, title, holiday;
        LinearLayout tags;

        AsymmetricGridView listView;

        private ViewHolder(View v) {
            super(v);
            headerView = v.findViewById(R.id.headerView);
            day = v.findViewById(R.id.header_day);
            title = v.findViewById(R.id.header_title);
            holiday = v.findViewById(R.id.header_holiday);
            tags = v.findViewById(R.id.header_tags);

            listView = v.findViewById(R.id.asymmetricGridView);

            // A marquee only scrolls on a selected TextView, hence setSelected(true); a repeat
            // limit of -1 scrolls without end.
            title.setMarqueeRepeatLimit(-1);
            title.setHorizontalFadingEdgeEnabled(true);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);

            // Four columns matches the divisor used for columnSize and for the row-height
            // calculation in onBindViewHolder.
            listView.setRequestedColumnCount(4);
            listView.setRequestedHorizontalSpacing(0);

            // The click handler rebuilds memos for every row in mItemList, one database lookup
            // each, and passes the holder's current absolute position, not the position it was
            // bound at.
            headerView.setOnClickListener(view -> {
                ArrayList<Memo> memos = new ArrayList<>();
                for (ItemList i : mItemList) {
                    memos.add(Utils.db.getMemo(i.getMemoId()));
                }

                ((CalendarActivity) mCon).CalendarListItemClick(memos, getAbsoluteAdapterPosition());
            });
        }
    }

    public CalendarParentAdapter(Context context, List<ItemList> itemList) {
        mCon = context;
        mItemList = itemList;
        // Stable ids come from getMemoId, so no two rows may share a memo id.
        setHasStableIds(true);

        // Screen width minus 72dp, split across four columns; for example, 1080px at density 3
        // gives (1080 - 216) / 4 = 216px.
        columnSize = (Utils.SCREEN_WIDTH - Utils.dp2px(72)) / 4;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView attaches the view itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calendar_parent_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    String payloadStr = (String) payload;

                    if (TextUtils.equals(payloadStr, "bgColor")) {
                        Memo memo = items.get(position);

                        // The color field is stored as "color―pattern"; without the separator,
                        // reading index 1 throws ArrayIndexOutOfBoundsException.
                        String[] color = memo.getColor().split("―");
                        String bgColor = color[0];
                        String bgPattern = color[1];

                        // getIdentifier returns 0 when no color resource has that name.
                        int bgColorID = mCon.getResources().getIdentifier(bgColor, "color", mCon.getPackageName());

                        // The pattern drawable is loaded only when the color differs from
                        // Utils.COLOR_00C and the pattern differs from Utils.PATTERN_00C.
                        if (!bgColor.equals(Utils.COLOR_00C) && !bgPattern.equals(Utils.PATTERN_00C)) {
                            int bgPatternId = mCon.getResources().getIdentifier(bgPattern, "drawable", mCon.getPackageName());
                            Drawable d = ContextCompat.getDrawable(mCon, bgPatternId);
                            if (d != null)
                                d.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mCon, bgColorID), PorterDuff.Mode.SRC_IN));
                        }
                    } else if (TextUtils.equals(payloadStr, "folder")) {
                        // This branch finds the memo through mItemList, whereas the bgColor branch
                        // reads from items.
                        Memo memo = Utils.db.getMemo(mItemList.get(position).getMemoId());

                        Utils.db.getMemoFolder(memo.getId());

                    } else if (TextUtils.equals(payloadStr, "selection")) {
                        // no view update for selection
                    } else if (TextUtils.equals(payloadStr, "unSelection")) {
                        // no view update for unselection
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemList itemList = mItemList.get(position);

        Memo memo = Utils.db.getMemo(itemList.getMemoId());

        // The item name must be a folder id written as decimal digits; anything else makes
        // parseInt throw NumberFormatException.
        Folder folder = Utils.db.getFolder(Integer.parseInt(itemList.getItemName()));

        // The date string must be "yyyy-MM-dd" followed by whitespace and a time. date[0] is the
        // day part, and its third dash-separated field is the two-digit day of month shown in the
        // header.
        String[] date = getDateString(memo).split("\\s+");

        String[] yearMonthDay = date[0].split("-");

        holder.day.setText(yearMonthDay[2]);
        holder.holiday.setText(getWeekHoliday(date[0]));

        // The same typeface is handed to the child adapter, so grid captions match the title font.
        Typeface typeface = Utils.getStringTypeface(memo.getFont());
        holder.title.setTypeface(typeface);

        holder.title.setText(HtmlUtils.getListTitle(mCon, memo));

        ArrayList<String> tags = addTagString(memo.getTag());
        setTagList(holder.tags, tags);

        // A new child adapter and wrapper are built on every bind, so a recycled holder always
        // shows the images and color of its current entry.
        CalendarChildAdapter adapter = new CalendarChildAdapter(mCon, itemList.getImages(), folder, memo.getColor(), typeface);

        holder.listView.setAdapter(new AsymmetricGridViewAdapter(mCon, holder.listView, adapter));

        // Counts images with column span 2; each is treated as filling four cells, its own cell
        // plus three extra, in the four-column grid.
        ArrayList<ItemImage> datas = itemList.getImages();
        int size = itemList.getImages().size();
        int biggerCount = 0;
        for (int i = 0; i < size; i++) {
            if (datas.get(i).getColumnSpan() == 2) biggerCount += 1;
        }

        int n = 0;
        // On its own, the formula would give a lone wide image ceil(4 / 4) = 1 row, so this case
        // is forced to two rows. With five images, one of them wide, it gives ceil((5 + 3) / 4) =
        // 2 rows; with three plain images, one row.
        if (size == 1 && biggerCount == 1) {
            n = 2;
        } else {
            n = (int) Math.ceil((size + (biggerCount * 3)) / 4f);
        }

        // Each row is the screen width minus 24dp and four 16dp gaps, divided by four, plus one
        // 16dp gap. At 1080px and density 3: (1080 - 72 - 192) / 4 + 48 = 252px, so two rows need
        // 504px.
        int totalHeight = n * ((Utils.SCREEN_WIDTH - Utils.dp2px(24) - Utils.dp2px(16) * 4) / 4 + Utils.dp2px(16));
        holder.listView.getLayoutParams().height = totalHeight;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    @Override
    public long getItemId(int position) {
        return mItemList.get(position).getMemoId();
    }

    /**
     * swapData replaces the list reference and rebinds everything; setItems alone posts no
     * notification, so callers using it must notify themselves.
     */
    public void swapData(ArrayList<ItemList> itemList) {
        setItems(itemList);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<ItemList> items) {
        this.mItemList = items;
    }

    public List<Memo> getItems() {
        return items;
    }

    /**
     * Acts on items, not mItemList, and posts no notification.
     */
    public void remove(Memo object) {
        items.remove(object);
    }

    /**
     * True only for a non-null string with at least one non-whitespace character; "  " gives
     * false.
     */
    private boolean checkString(@Nullable String string) {
        return string != null && string.trim().length() != 0;
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    /**
     * Clears the selected ids but leaves isSelection unchanged, then rebinds every row without a
     * payload; defaultSelection also leaves selection mode but notifies nothing.
     */
    public void initSelection() {
        selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged(0, getItemCount());
    }

    public void defaultSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so a position never touched becomes
     * selected.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemIds.put(position, true);
        else
            selectedItemIds.delete(position);

        notifyItemChanged(position);
    }

    /**
     * Starts from an empty array; true stores every position from 0 to count - 1, and false leaves
     * it empty. Either way every row is rebound.
     */
    public void allSelection(boolean value) {
        selectedItemIds = new SparseBooleanArray();

        if (value)
            for (int i = 0; i < getItemCount(); i++)
                selectedItemIds.put(i, value);

        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    /**
     * Only runs when listBg is set. Each selected position gets a "bgColor" payload, so only that
     * branch of the payload bind runs for it.
     */
    public void selectedBgColorChanged() {
        if (listBg) {
            for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
                notifyItemChanged(getSelectedIds().keyAt(i), "bgColor");
            }
        }
    }

    public void selectedFolderChanged() {
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            notifyItemChanged(getSelectedIds().keyAt(i), "folder");
        }
    }

    /**
     * Positions are removed from highest to lowest, because removing a lower index first would
     * shift the later rows. With 1 and 3 selected, removing 3 and then 1 takes the intended rows;
     * the other order would take original rows 1 and 4. The selected ids are not cleared here.
     */
    public void selectedItemRemoved() {
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int data = getSelectedIds().keyAt(i);
            mItemList.remove(data);
            notifyItemRemoved(data);
        }
    }

    /**
     * Enters selection mode and posts "selection" to every row; the payload bind changes no views
     * for it.
     */
    public void selectedItemChanged() {
        isSelection = true;
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }

    /**
     * Posts "unSelection" to all rows, then leaves selection mode and drops every selected id.
     */
    public void unSelectedItemChanged() {
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        defaultSelection();
    }

    /**
     * Falls back to Typeface.DEFAULT when the memo has no font name or the file is absent from
     * PathUtils.DIRECTORY_FONT, so createFromFile is only called on an existing path.
     */
    private Typeface noteTypeface(Memo memo) {
        Typeface _typeface = Typeface.DEFAULT;
        String _fontFile = memo.getFont();

        if (!TextUtils.isEmpty(_fontFile) && new File(PathUtils.DIRECTORY_FONT + _fontFile).exists()) {
            _typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + _fontFile);
        }
        return _typeface;
    }

    private String getDateString(Memo memo) {
        return sortBy == 1 ? memo.getCreated() : memo.getEdited();
    }

    private int getDateColor() {
        return sortBy == 1 ? ContextCompat.getColor(mCon, R.color.text_brown) : ContextCompat.getColor(mCon, R.color.text_indigo);
    }

    private int getDateBackgroundResId() {
        return sortBy == 1 ? R.drawable.rounded_time_brown : R.drawable.rounded_time_indigo;
    }

    /**
     * idx 0 returns the part before the first whitespace and any other idx the part after it;
     * empty or null input gives "". A value with no whitespace makes idx 1 throw.
     */
    private String getDateSplit(String createdDate, int idx) {
        if (!TextUtils.isEmpty(createdDate)) {
            String[] date = createdDate.split("\\s+");
            return idx == 0 ? date[0] : date[1];
        } else {
            return "";
        }
    }

    /**
     * Today is formatted and re-parsed with the same day-only pattern. SimpleDateFormat.parse
     * ignores trailing text, so a time after the date is dropped and both values fall at midnight.
     * The result is today minus created in whole days: yesterday gives 1 (time_10), today 0
     * (time_11), three days ahead -3 (time_09 with 3). A parse failure returns "".
     */
    private String getCalendarListDiffInDays(String created) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        String diffValue = "";
        try {
            Date old = sdf.parse(created);
            int diffInDays = (int) ((sdf.parse(sdf.format(cal.getTime())).getTime() - old.getTime()) / (1000 * 60 * 60 * 24));

            if (diffInDays > 1) {
                diffValue = String.format(Locale.US, mCon.getString(R.string.time_08), diffInDays);
            } else if (diffInDays == 1) {
                diffValue = mCon.getString(R.string.time_10);
            } else if (diffInDays == 0) {
                diffValue = mCon.getString(R.string.time_11);
            } else if (diffInDays == -1) {
                diffValue = mCon.getString(R.string.time_12);
            } else if (diffInDays < -1) {
                diffValue = String.format(Locale.US, mCon.getString(R.string.time_09), -diffInDays);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return diffValue;
    }

    private String getWeekHoliday(String date) {
        String week = DateUtils.formatWeekday(date, ".", true);     // 요일 구하기

        // The koholidays list takes precedence. The holidays list is searched only when
        // koholidaysDate is empty and the weekday is known.
        if (!Utils.koholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                // Both are "yyyy-MM-dd" dates.
                if (date.equals(Utils.koholidaysDate.get(i))) {
                    return week + " / " + Utils.koholidaysName.get(i);
                }
            }
        } else if (!Utils.holidaysDate.isEmpty()) {
            if (!TextUtils.isEmpty(week)) {
                for (int i = 0; i < Utils.holidaysDate.size(); i++) {
                    if (date.equals(Utils.holidaysDate.get(i))) {
                        return week + " / " + Utils.holidaysName.get(i);
                    }
                }
            }
        }

        return week;
    }



    /**
     * Converts 24-hour "HH:mm" to lowercase 12-hour form, so "14:05" becomes "02:05 pm"; input
     * that does not parse gives "".
     */
    private String getTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat amPmFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

        try {
            return amPmFormat.format(dateFormat.parse(time)).toLowerCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * reminder앞변의 시간이 현재시간보다 뒤에 있는지 검사
     */
    private boolean isAfterReminder(String reminder) {
        // Any exception, including a null or malformed reminder, counts as after now and returns
        // true.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        try {
            Date curDate = new Date(); // Current date

            Date targetDate = formatter.parse(reminder);

            // Compare the dates
            return targetDate.after(curDate);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * convert millisecond to format : hh:mm:ss
     */
    private String formatMillisecond(long millisecond) {
        int hr = (int) (millisecond / 3600000L);
        long rem = millisecond % 3600000L;
        int mn = (int) rem / 60000;
        int sec = (int) (rem % 60000L / 1000L);
        return Utils.doubleString(hr) + ":" + Utils.doubleString(mn) + ":" + Utils.doubleString(sec);
    }

    /**
     * get audio clip duration
     */
    private long getAudioDuration(String path) {
        // prepare() runs synchronously on the calling thread. Any failure, including a bad path,
        // falls through to return 0, and the finally block releases the player after both success
        // and failure.
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mCon,  Uri.parse(path));
            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            // unreadable source: report zero duration
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }
        return 0;
    }

    /**
     * bg takes three forms: a name starting with "bg" is a drawable resource; a string starting
     * with "#" is a hex color, with Utils.HEX_TRANSPARENT shown as the white_background color;
     * anything else is a file under DIRECTORY_COVER.
     */
    public void setActionBgData(ObliqueView actionBarBG, String bg) {
        Log.e("bgName", bg);

        if (bg.startsWith("bg")) {
            int bgId = mCon.getResources().getIdentifier(bg, "drawable", mCon.getPackageName());
            actionBarBG.setImageDrawable(ContextCompat.getDrawable(mCon, bgId));
        } else if (bg.startsWith("#")) {
            if (bg.equals(Utils.HEX_TRANSPARENT)) {
                actionBarBG.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mCon, R.color.white_background)));
            } else {
                actionBarBG.setImageDrawable(new ColorDrawable(Color.parseColor(bg)));
            }
        } else {
            // Glide loads the cover asynchronously at screen width by 240dp, center-cropped, so
            // the bitmap is set later; onLoadCleared leaves the last image in place.
            Glide.with(mCon).asBitmap()
                    .load(PathUtils.DIRECTORY_COVER + bg)
                    .apply(new RequestOptions()
                            .override(Utils.SCREEN_WIDTH, Utils.dp2px(240))
                            .centerCrop())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            actionBarBG.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * The first segment of the split is dropped, so "―a―b" splits into "", "a", "b" and yields a
     * and b. Null or empty input gives an empty list.
     */
    private ArrayList<String> addTagString(String tags) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tags)) {
            String[] tagArray = tags.split("―");
            list.addAll(Arrays.asList(tagArray).subList(1, tagArray.length));
        }

        return list;
    }

    /**
     * Tags come from getAllTagPos in that order and match the memo by name, so names with no row
     * in the database never produce a bubble or dot.
     */
    private void setTagList(LinearLayout container, ArrayList<String> tagArray) {
        ArrayList<Tag> tags = Utils.db.getAllTagPos();

        // Clearing first stops a recycled row from keeping the previous memo's tags; if either
        // list is empty, the container stays empty.
        container.removeAllViews();

        int count = 0;
        if (!tags.isEmpty() && !tagArray.isEmpty()) {
            BubbleLayout bubbleLayout = new BubbleLayout(mCon);
            bubbleLayout.setUseBubbleOffset(true);
            bubbleLayout.setBubbleSize(Utils.dp2px(30));
            bubbleLayout.setBubblePeek(10);
            bubbleLayout.setBubbleOffset(Utils.dp2px(6));
            bubbleLayout.setBubbleBorderWidth(Utils.dp2px(1));
            bubbleLayout.setBubbleBorderColorResource(R.color.grey_600);
            bubbleLayout.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);

            for (Tag tag : tags) {
                if (tagArray.contains(tag.getName())) {
                    String image = tag.getImage();
                    if (!TextUtils.isEmpty(image) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + image)) {
                        // at most 4 tag images are shown as bubbles
                        if (count < 4) {
                            Glide.with(mCon)
                                    .asBitmap()
                                    .load(PathUtils.DIRECTORY_COVER + tag.getImage())
                                    .apply(new RequestOptions()
                                            .override(Utils.dp2px(32), Utils.dp2px(32))
                                            .centerCrop())
                                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            bubbleLayout.addBubble(resource);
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

            if (count > 0) {
                // Memo tag names beyond the bubbles started, including names missing from the
                // database; for example, six names with four image bubbles give a count view of 2.
                int countSub = tagArray.size() - count;
                if (countSub > 0) {
                    bubbleLayout.addCountView(countSub);
                }
                container.addView(bubbleLayout);
            } else {
                // Fallback when no matching tag has an existing image file: up to five dots, each
                // using the tag color prefixed by "#CC", so stored colors must be six hex digits
                // without '#'.
                int px10 = mCon.getResources().getDimensionPixelSize(R.dimen.dimen_10);
                int px4 = mCon.getResources().getDimensionPixelSize(R.dimen.dimen_4);
                for (Tag tag : tags) {
                    if (tagArray.contains(tag.getName()) && count < 5) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px10, px10);
                        layoutParams.setMargins(px4, 0, px4, 0);

                        CircleImageView circleImageView = new CircleImageView(mCon);
                        circleImageView.setLayoutParams(layoutParams);
                        circleImageView.setSolidColor("#CC" + tag.getColor());

                        container.addView(circleImageView);
                        count++;
                    }
                }
                // Grey placeholder dots are inserted at index 0, ahead of the colored ones, until
                // the row has at least three; one colored dot gets two placeholders before it.
                if (count < 3) {
                    int px8 = mCon.getResources().getDimensionPixelSize(R.dimen.dimen_8);
                    for (int i = 0; i < 3 - count; i++) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px8, px8);
                        layoutParams.setMargins(px4, 0, px4, 0);

                        CircleImageView circleImageView = new CircleImageView(mCon);
                        circleImageView.setLayoutParams(layoutParams);
                        circleImageView.setSolidColor("#D2D2D2");

                        container.addView(circleImageView, 0);
                    }
                }
            }
        }
    }
}
