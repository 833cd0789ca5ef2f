/*
 * Binds favorite memos into a RecyclerView list grouped by year-month, and supplies section data
 * and a floating header to PinnedHeaderGroupView. setupSections walks the items once, in list
 * order, and builds three parallel lookups: section labels, the first position of each section,
 * and the section of each position. Row binding and the pinned header both read these, so they
 * must be rebuilt whenever the list changes, which swapData, notifyDataSectionChanged and
 * selectedItemRemoved do. Selection is a SparseBooleanArray keyed by adapter position, driven by
 * the hosting GroupFavoriteActivity and cleared through an "unSelection" payload rebind.
 */
package com.lornevel.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GroupFavoriteAdapter extends RecyclerView.Adapter<GroupFavoriteAdapter.GroupHolder> implements SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface {
    private Context context;
    private RequestManager glide;
    private ArrayList<Memo> items;
    /**
     * Parses the stored "yyyy-MM-dd" day strings in dateFormat before they are reformatted for
     * display.
     */
    private SimpleDateFormat df_diffYMD;

    private boolean isSelection;
    /**
     * Keys are adapter positions, not memo ids; deselecting deletes the key instead of storing
     * false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * Inflated once, on the first getPinnedHeaderView call, and then reused and only retexted for
     * every later position.
     */
    private RelativeLayout headerView;
    private TextView list_header_date, list_header_count, list_header_total;

    /**
     * Each entry is "label-count": the year-month label from DateUtils.format, a hyphen, then that
     * month's favorite count.
     */
    private String[] sections = null;
    /**
     * First item position of each section, in the same order as sections.
     */
    private Integer[] positionForSections = null;
    /**
     * Section index of each item, one entry per item, so its length always matches the list it was
     * built from.
     */
    private int[] sectionForPositions = null;

    public GroupFavoriteAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.glide = glide;
        this.items = items;

        // Ids come from the memo id (getItemId), so RecyclerView can keep track of rows across
        // notifyDataSetChanged.
        setHasStableIds(true);
        // Must run before the first bind, since binding looks up positionForSections and
        // sectionForPositions; items must not be null here.
        setupSections();

        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView group_header_date, group_header_count, group_header_total;

        RelativeLayout parent;
        CardView cardView;
        ImageView folder_color;
        TextView date, countView, noteView;
        ImageView imageView, video_icon;

        private GroupHolder(View view) {
            super(view);

            headerView = view.findViewById(R.id.group_header);
            group_header_date = view.findViewById(R.id.group_header_date);
            group_header_count = view.findViewById(R.id.group_header_count);
            group_header_total = view.findViewById(R.id.group_header_total);

            parent = view.findViewById(R.id.group_parent);
            cardView = view.findViewById(R.id.group_cardView);
            imageView = view.findViewById(R.id.group_photo);
            video_icon = view.findViewById(R.id.group_video_icon);
            countView = view.findViewById(R.id.group_photo_count);
            noteView = view.findViewById(R.id.group_note);
            date = view.findViewById(R.id.group_date);
            folder_color = view.findViewById(R.id.group_folder_color);

            Utils.setListCardViewSize(cardView, 108, 81);

            // The context must be a GroupFavoriteActivity or the cast throws; the click hands over
            // the whole list plus the clicked position.
            itemView.setOnClickListener(v -> ((GroupFavoriteActivity) context).GroupFavoriteItemClick(items, getAbsoluteAdapterPosition()));
            itemView.setOnLongClickListener(v -> {
                ((GroupFavoriteActivity) context).GroupFavoriteItemLongClick(getAbsoluteAdapterPosition());
                return true;
            });
        }
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_favorite_item, null);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupHolder holder, final int position) {
        final Memo item = items.get(position);
        HtmlUtils.setListImageView(context, item.getHtml(), glide, holder.cardView, holder.imageView, holder.countView, holder.noteView);
        holder.noteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5f));
        holder.noteView.setTypeface(noteTypeface(item));
        holder.noteView.setText(noteSpannableText(item));

        Folder folderItem = Utils.db.getMemoFolder(item.getId());
        // Color.parseColor throws IllegalArgumentException if the folder's stored color string is
        // not a parsable color.
        holder.folder_color.setColorFilter(Color.parseColor(folderItem.getColor()), PorterDuff.Mode.SRC_IN);

        holder.date.setText(DateUtils.formatDateTime(item.getEdited(), ".", true, false, true));

        // The memo color is colorId―patternId; the editor stores a single background name (bg_…,
        // #colour or a cover file), which counts as a plain background.
        String[] colorValue = item.getColor().split("―");
        String colorId = colorValue[0];
        // A value with no separator yields a one-element array, so patternId falls back to
        // PATTERN_00C and the row gets a plain background.
        String patternId = colorValue.length > 1 ? colorValue[1] : Utils.PATTERN_00C;

        int color = context.getResources().getIdentifier(colorId, "color", context.getPackageName());
        if (colorId.equals(Utils.COLOR_00C) || patternId.equals(Utils.PATTERN_00C)) {
            holder.parent.setBackgroundResource(color);
        } else {
            int pattern = context.getResources().getIdentifier(patternId, "drawable", context.getPackageName());
            Drawable patternDrawable = ContextCompat.getDrawable(context, pattern);
            if (patternDrawable != null) {
                // mutate() lets the tint apply only to this row's drawable instead of the state
                // shared by every user of the same resource.
                patternDrawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN));
                holder.parent.setBackground(patternDrawable);
            }
        }

        // Only the first row of each section shows the inline header; other rows must hide it
        // explicitly because holders are recycled.
        if (isSectionHeaderView(position)) {
            String section = getSections()[getSectionForPosition(position)].toString();
            // The section string splits on hyphens: the part before the first one is shown as the
            // date label, the next part as the month count.
            holder.group_header_date.setText(section.split("-")[0]);
            holder.group_header_count.setText(section.split("-")[1]);
            holder.group_header_total.setText(String.valueOf(Utils.db.getAllMemoFavoriteCount()));
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // The flag matters too: selected ids are ignored, and the row is shown unselected,
        // whenever selection mode is off.
        if (isSelection && getSelectedIds().get(position)) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    // Partial rebind: the "unSelection" payload only clears the selected state
    @Override
    public void onBindViewHolder(GroupHolder holder, int position, List<Object> payloads) {
        // No payload means a full bind; any payload other than the "unSelection" string is ignored
        // and leaves the row unchanged.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    if (TextUtils.equals((String) payload, "unSelection")) {
                        holder.itemView.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Replaces the list and rebuilds the section tables before the full refresh, so rebinding
     * never reads tables sized for the old list.
     */
    public void swapData(ArrayList<Memo> items) {
        setItems(items);
        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    /**
     * Replaces the list only; the caller must call notifyDataSectionChanged afterwards or section
     * lookups stay sized for the old list.
     */
    public void setItems(ArrayList<Memo> items) {
        this.items = items;
    }

    public List<Memo> getItems() {
        return items;
    }

    public void setSelection(boolean isSelection) {
        this.isSelection = isSelection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    private void initSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so a row that was never selected becomes selected.
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value) selectedItemIds.put(position, value);
        else selectedItemIds.delete(position);

        notifyItemChanged(position);
    }

    public void allSelection(boolean value) {
        // Starts from a fresh array so deselecting all leaves size() at zero; selecting all puts
        // every position from 0 to size-1.
        selectedItemIds = new SparseBooleanArray();
        if (value) {
            for (int i = 0; i < items.size(); i++)
                selectedItemIds.put(i, value);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    public void selectedItemRemoved() {
        // Keys are walked from highest to lowest so each removal shifts only positions after it,
        // which have already been removed; ascending order would remove the wrong items.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int key = getSelectedIds().keyAt(i);
            items.remove(key);
            notifyItemRemoved(key);
        }
        setupSections();
        // Every remaining row is rebound because section headers and positions may have moved
        // after the removals.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void unSelectionItemChanged() {
        // The payload clears each row's selected look without a full rebind; the selection state
        // is reset right after the notification is posted.
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        initSelection();
    }

    public String dateTimeFormat(String date, String time) {
        String day = date.equals("0") ? context.getString(R.string.todo_014) : dateFormat(date);
        StringBuilder dateFormat = new StringBuilder(day).append("  ");
        if (time.equals("0")) dateFormat.append(context.getString(R.string.todo_013));
        else dateFormat.append(time);
        return dateFormat.toString();
    }

    private String dateFormat(String date) {
        SimpleDateFormat df;
        switch (Utils.language) {
            case "ja":
            case "ko":
                // Japanese and Korean both use the dotted numeric pattern; any other language gets
                // the abbreviated month name, day and year.
                df = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;

            default:
                df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            // If the stored day cannot be parsed, the stack trace is printed and the raw input
            // string is returned unchanged.
            Date formatDate = df_diffYMD.parse(date);
            return df.format(formatDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private String getReplaceHtml(String html) {
        if (TextUtils.isEmpty(html)) return "";
        // Non-greedy and case-insensitive, so each image tag is removed only up to its own first
        // '>'; null or empty html gives "".
        Pattern p = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        return p.matcher(html).replaceAll("");
    }

    // 노트 타이포
    private Typeface noteTypeface(Memo memo) {
        Typeface tf = Typeface.DEFAULT;
        String noteFont = memo.getFont();
        // The named font is loaded from the font directory only when that file exists; an empty
        // name or missing file falls back to Typeface.DEFAULT.
        if (!TextUtils.isEmpty(noteFont)) {
            File typefaceFile = new File(PathUtils.DIRECTORY_FONT + noteFont);
            if (typefaceFile.exists()) {
                tf = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + noteFont);
            }
        }
        return tf;
    }

    private SpannableStringBuilder noteSpannableText(Memo memo) {
        // The edited value is split on whitespace and its first token split on hyphens; the third
        // field, the day of month, is drawn enlarged before the note text.
        String[] editedParts = memo.getEdited().split("\\s+");
        String editedDay = editedParts[0].split("-")[2];
        SpannableStringBuilder builder = new SpannableStringBuilder(editedDay).append(" ");
        // The three spans cover only the day and its trailing space: day color, 1.5 times the
        // size, and a serif face.
        builder.setSpan(new ForegroundColorSpan(Utils.getDayColor(context, editedParts[0])), 0, builder.length(), 0);
        builder.setSpan(new RelativeSizeSpan(1.5f), 0, builder.length(), 0);
        builder.setSpan(new TypefaceSpan("serif"), 0, builder.length(), 0);
        // spanFromHtml
        if (!TextUtils.isEmpty(memo.getNote())) {
            builder.append(HtmlUtils.getSpanFromHtml(context, memo.getHtml()));
        } else {
            builder.append(HtmlUtils.emptyMediaText(context, memo.getHtml()));
        }
        return builder;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Looks one row ahead: when the next row starts a new section, the header is reported as
        // pushed up, so PinnedHeaderGroupView slides it off as that row rises.
        position += 1;
        if (isSectionHeaderView(position)) {
            return PINNED_HEADER_PUSHED_UP;
        } else {
            return PINNED_HEADER_VISIBLE;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getPinnedHeaderView(int position) {
        if (headerView == null) {
            View parent = LayoutInflater.from(context).inflate(R.layout.group_favorite_item, null);
            headerView = parent.findViewById(R.id.group_header);
            list_header_date = parent.findViewById(R.id.group_header_date);
            list_header_count = parent.findViewById(R.id.group_header_count);
            list_header_total = parent.findViewById(R.id.group_header_total);
        }

        // On an empty list the header keeps its previous text, because getSections would have
        // nothing to index.
        if (!items.isEmpty()) {
            String section = getSections()[getSectionForPosition(position)].toString();
            list_header_date.setText(section.split("-")[0]);
            list_header_count.setText(section.split("-")[1]);
            list_header_total.setText(String.valueOf(Utils.db.getAllMemoFavoriteCount()));
        }

        return headerView;
    }

    /**
     * Example: items whose edited months are A, A, B give sections ["A-n", "B-m"],
     * positionForSections [0, 2] and sectionForPositions [0, 0, 1], where n and m are the database
     * favorite counts for each month.
     */
    private void setupSections() {
        List<String> sectionsString = new ArrayList<>();
        List<Integer> positionsInteger = new ArrayList<>();
        sectionForPositions = new int[items.size()];

        int itemCount = 0;
        String prevSection = null;
        for (Memo item : items) {
            // Only fields [0] and [1] of the hyphen split, year and month, are used; the rest of
            // the edited value is ignored.
            String[] yearMonth = item.getEdited().split("-");
            String ym = DateUtils.format(yearMonth[0], yearMonth[1]);

            // A new section starts whenever the month differs from the previous item's, so the
            // list must already be ordered by month or one month gives several sections.
            if (prevSection == null || !prevSection.equals(ym)) {
                // The count comes from the database for the whole month, not from the number of
                // items loaded in this list.
                String monthCount = String.valueOf(Utils.db.getMonthFavoriteCount(yearMonth[0] + "-" + yearMonth[1]));
                sectionsString.add(ym + "-" + monthCount);
                positionsInteger.add(itemCount);
            }
            // Every item gets the index of the section currently open, which is the last one
            // added.
            sectionForPositions[itemCount++] = sectionsString.size() - 1;
            prevSection = ym;
        }

        sections = new String[sectionsString.size()];
        positionForSections = new Integer[positionsInteger.size()];

        sectionsString.toArray(sections);
        positionsInteger.toArray(positionForSections);
    }

    private boolean isSectionHeaderView(int position) {
        // A linear scan over the section starts, run once per bind and once per pinned-header
        // state query.
        for (Integer headerPos : positionForSections) {
            if (headerPos == position) return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return positionForSections[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Any position outside the array, including the -1 a layout manager reports when nothing
        // is visible, maps to section 0.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }
}
