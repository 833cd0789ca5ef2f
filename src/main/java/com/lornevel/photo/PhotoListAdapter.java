/*
 * Turns a list of memos into a timeline of photo rows, one row per memo that contains photos, each
 * row holding a four-column grid of thumbnails loaded through Glide. Memos are first reduced to
 * ImageInfo records, then grouped into month sections whose lookup arrays back both the
 * SectionIndexer methods and the in-row section headers. swapData and reverseData replace or
 * reorder the records and must rebuild the sections before notifying, because binding reads those
 * arrays by position. The pinned-header callbacks reuse one detached header view whose text
 * follows the section of the requested position.
 */
package com.lornevel.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.timeline.RoundTimelineView;
import com.lornevel.list.PinnedHeaderListView;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {
    /**
     * One record per memo that has at least one photo, in display order; adapter positions index
     * this list, not the memo list passed in.
     */
    private ArrayList<ImageInfo> infos = new ArrayList<>();
    /**
     * Month labels, one per run of consecutive rows whose dates share year and month.
     */
    private String[] sections = null;
    /**
     * Adapter position where each section starts, parallel to sections.
     */
    private Integer[] positionForSections = null;
    /**
     * Section index for every adapter position; same length as infos.
     */
    private int[] sectionForPositions = null;
    private Context context;
    private RequestManager glide;
    /**
     * In monthly mode no section headers are shown inside rows.
     */
    private boolean isMonthly;
    private int dimen_7;
    private int dimen_12;
    private int dimen_16;
    private int dimen_21;
    /**
     * Side length in pixels of each square thumbnail, applied in ImageViewHolder.
     */
    private int size;

    public PhotoListAdapter(Context context, RequestManager glide, ArrayList<Memo> list, boolean isMonthly) {
        this.context = context;
        this.glide = glide;
        this.isMonthly = isMonthly;
        this.dimen_7 = context.getResources().getDimensionPixelSize(R.dimen.dimen_7s);
        this.dimen_12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12s);
        this.dimen_16 = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        this.dimen_21 = context.getResources().getDimensionPixelSize(R.dimen.dimen_21);
        // Ids come from the memo id in getItemId, so each memo id must be unique within the
        // records.
        setHasStableIds(true);
        // Records must exist before setupSections runs below, since it sizes its arrays from
        // infos.
        setInfosData(list);
        // Thumbnail side is (screen width − 62dp − 16dp) / 4 − 4dp; if those dp values came to
        // 186, 48 and 12 px on a 1080-px screen, (1080 − 186 − 48) / 4 − 12 = 199.5, truncated to
        // 199.
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        float dimen_62 = Utils.dp2px(62.0F);
        float dimen_16 = Utils.dp2px(16.0F);
        float dimen_4 = Utils.dp2px(4.0F);
        // four thumbnails per row
        this.size = (int) ((screenWidth - dimen_62 - dimen_16) / 4f - dimen_4);
        setupSections();
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public long getItemId(int position) {
        return infos.get(position).memo.getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, null);
        return new PhotoListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PhotoListHolder viewHolder = (PhotoListHolder) holder;
        ImageInfo info = infos.get(position);
        // A fresh four-column layout manager and image adapter are set on every bind, so a
        // recycled row never keeps the previous memo's thumbnails; four columns matches the
        // divisor used for size.
        viewHolder.recycler.setLayoutManager(new GridLayoutManager(context, 4));
        viewHolder.recycler.setAdapter(new ImageAdapter(info));
        // The day number shows only on the first row of a run of equal dates: with dates d1, d1,
        // d2, rows 0 and 2 show it and row 1 hides it.
        boolean isShowDay = position == 0 ? true : false;
        if (position > 0) {
            ImageInfo p = infos.get(position - 1);
            isShowDay = !info.date.equals(p.date);
        }
        if (isShowDay) {
            viewHolder.day.setVisibility(View.VISIBLE);
            // info.date must have the form year-month-day, otherwise dates[2] throws.
            String[] dates = info.date.split("-");
            viewHolder.day.setText(dates[2]);
            // Rows that show the day get the dimen_12/dimen_16 indicator size and margin; the
            // other rows get the dimen_7/dimen_21 pair.
            viewHolder.timeline.setIndicatorSizeMargin(dimen_12, dimen_16);
        } else {
            viewHolder.day.setVisibility(View.GONE);
            viewHolder.day.setText("");
            viewHolder.timeline.setIndicatorSizeMargin(dimen_7, dimen_21);
        }
        viewHolder.timeline.setIndicatorInternalColor(Utils.getDayColor(context, info.date));

        // An in-row header appears only outside monthly mode and only on a row where a month
        // section begins, showing that section's label.
        if (!isMonthly) {
            if (isSectionHeaderView(position)) {
                String day = getSections()[getSectionForPosition(position)].toString();
                viewHolder.header_date.setText(day);
                viewHolder.header.setVisibility(View.VISIBLE);
            } else {
                viewHolder.header.setVisibility(View.GONE);
            }
        } else {
            viewHolder.header.setVisibility(View.GONE);
        }
    }

    class PhotoListHolder extends RecyclerView.ViewHolder {
        RelativeLayout header;
        TextView header_date;
        RoundTimelineView timeline;
        TextView day;
        RecyclerView recycler;

        PhotoListHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.list_header);
            header_date = itemView.findViewById(R.id.list_header_date);
            timeline = itemView.findViewById(R.id.list_timeline);
            day = itemView.findViewById(R.id.list_day);
            recycler = itemView.findViewById(R.id.list_photo);
        }
    }

    /**
     * Memos whose HTML yields no photo segments produce no row. The date is the first
     * whitespace-separated token of the edited text, so a value shaped "Y-M-D h:m" gives "Y-M-D".
     * Records are appended without clearing infos.
     */
    private void setInfosData(ArrayList<Memo> list) {
        for (Memo memo : list) {
            ArrayList<String> images = HtmlUtils.getPhotoSegmentsFromHtml(memo.getHtml());
            if (!images.isEmpty()) {
                ImageInfo info = new ImageInfo();
                info.date = memo.getEdited().split("\\s+")[0];
                info.images = images;
                info.memo = memo;
                infos.add(info);
            }
        }
    }

    /**
     * infos is reassigned before filling because setInfosData only appends to the current list.
     */
    public void swapData(ArrayList<Memo> list, boolean isMonthly) {
        this.isMonthly = isMonthly;
        infos = new ArrayList<>();
        setInfosData(list);
        notifyDataSectionChanged();
    }

    /**
     * Reverses display order in place; sections are rebuilt since start positions and group order
     * change.
     */
    public void reverseData() {
        Collections.reverse(infos);
        notifyDataSectionChanged();
    }

    /**
     * Section arrays are rebuilt before notifyDataSetChanged, or rebinding would read section data
     * laid out for the old rows.
     */
    private void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    /**
     * Returns 2 when the row after position begins a new section and 0 otherwise; a position + 1
     * past the end matches no start and yields 0.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        if (isSectionHeaderView(position + 1)) {
            return 2;
        }
        return 0;
    }

    /**
     * One detached header, inflated lazily and reused for every pinned-header request; it is
     * separate from the headers inside row holders.
     */
    private RelativeLayout header;
    private TextView header_date;
    @Override
    public View getPinnedHeaderView(int position) {
        if (header == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.photo_list_item, null);
            header = v.findViewById(R.id.list_header);
            header_date = v.findViewById(R.id.list_header_date);
        }
        // With no records the previous text is kept instead of indexing into empty sections.
        if (!infos.isEmpty()) {
            String day = getSections()[getSectionForPosition(position)].toString();
            header_date.setText(day);
        }
        return header;
    }

    /**
     * Walks infos once, starting a new section whenever the month label differs from the previous
     * row's. Rows with months A, A, B, A give sections [A, B, A], positionForSections [0, 2, 3]
     * and sectionForPositions [0, 0, 1, 2]; non-adjacent rows of one month form separate sections.
     * With no records all three arrays are empty.
     */
    private void setupSections() {
        List<String> sections = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        String previous = null;
        int pos = 0;
        sectionForPositions = new int[infos.size()];
        for (ImageInfo info : infos) {
            String[] dates = info.date.split("-");
            String current = DateUtils.format(dates[0], dates[1]);
            if (previous == null || !previous.equals(current)) {
                sections.add(current);
                indices.add(pos);
            }
            // sections.size() - 1 is the index of the section just added or still open.
            sectionForPositions[pos] = sections.size() - 1;
            pos++;
            previous = current;
        }

        this.sections = new String[sections.size()];
        this.positionForSections = new Integer[indices.size()];
        this.sections = sections.toArray(this.sections);
        this.positionForSections = indices.toArray(this.positionForSections);
    }

    /**
     * Linear scan of section start positions; each Integer is unboxed for comparison with
     * position.
     */
    private boolean isSectionHeaderView(int position) {
        for (Integer section : positionForSections) {
            if (section == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * No bounds check here: an index outside the sections throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return positionForSections[sectionIndex];
    }

    /**
     * Any position outside the array, such as -1 or one past the end, falls back to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Feeds the thumbnail grid of one row from that row's photo segments and memo.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        private ArrayList<String> images;
        private Memo memo;

        ImageAdapter(ImageInfo info) {
            this.images = info.images;
            this.memo = info.memo;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_image, null);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder viewHolder, final int position) {
            // Drops the five-character marker and keeps the file name, the first ―-separated field,
            // under the photo directory.
            String path = PathUtils.DIRECTORY_PHOTO + images.get(position).substring(5).split("―")[0];
            RequestOptions options = new RequestOptions().centerCrop().error(R.drawable.rectangle_grey);
            glide.load(path)
                    .apply(options)
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(viewHolder.image);

            // The adapter's context must be a PhotoListActivity; a click passes the thumbnail's
            // index within this memo's images together with the whole image list and the memo.
            viewHolder.image.setOnClickListener(view -> {
                ((PhotoListActivity) context).photoListItemClick(position, images, memo);
            });
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        private ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.list_photo);
            // Every thumbnail gets square params whose side is the size computed in the outer
            // constructor.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            image.setLayoutParams(params);
        }
    }

    /**
     * One display row: the date part of the memo's edited text, the photo segments parsed from its
     * HTML, and the memo itself.
     */
    public class ImageInfo {
        public String date;
        public ArrayList<String> images;
        public Memo memo;
    }
}
