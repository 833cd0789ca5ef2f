/*
 * Shows a folder's memos as grid cards grouped by the month of their edit date, with a pinned
 * header that names the current month and its memo counts. swapData and notifyDataSectionChanged
 * replace or rebuild the list. setupSections then fills three parallel section arrays, which
 * getPinnedHeaderView, getPinnedHeaderState and the SectionIndexer methods read. Those arrays
 * start as null, so setupSections must run through one of those calls before any header or section
 * lookup. Selection mode is kept in a flag and a position-keyed map and is redrawn through the
 * "selection" and "unSelection" bind payloads.
 */
package com.lornevel.folder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lornevel.group.PinnedHeaderGroupView;
import com.lornevel.lib.gridimageview.GridImageView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import eu.davidea.flipview.FlipView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupFolderAdapter extends RecyclerView.Adapter<GroupFolderAdapter.GroupHolder> implements SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface
{
	/**
	 * The same list is handed to the activity on each click and is changed in place by
	 * selectedItemRemoved, so both sides see the removals.
	 */
	private ArrayList<Memo> items;
	private Folder folder;
	private Context c;
	private RequestManager glide;
	/**
	 * Parses the yyyy-MM-dd input of dateFormat.
	 */
	private SimpleDateFormat df_diffYMD;
	/**
	 * Half the screen width minus 24dp. For example, a 1080 px screen where dp2px(24) gives 72
	 * yields 540 - 72 = 468 px.
	 */
	private int itemWidth;
	
	// pinned header
	private RelativeLayout headerView;
	private TextView list_header_date;
	private TextView list_header_total;
	private TextView list_header_count;
	/**
	 * Fetched once when the adapter is built and shown as the header total; swapData does not
	 * refresh it.
	 */
	private String allCount;
	
	// 선택 관련
	private boolean isSelection;
	/**
	 * Keys are adapter positions, not memo ids. selectView deletes a key instead of storing false,
	 * so size() equals the number of selected rows.
	 */
	private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
	
	// Section
	private String[] sections = null;
	/**
	 * positionForSections[s] is the first adapter position of section s, and
	 * sectionForPositions[p] is the section index of position p.
	 */
	private Integer[] positionForSections = null;
	private int[] sectionForPositions = null;
	
	public GroupFolderAdapter(Context context, RequestManager glide, ArrayList<Memo> items, Folder folder)
	{
		this.c = context;
		this.glide = glide;
		this.items = items;
		this.folder = folder;
		// Stable ids come from getItemId, which returns each memo's database id.
		setHasStableIds(true);
		
		this.allCount = String.valueOf(Utils.db.getAllMemoCountByFolder(folder.getId()));
		this.df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		this.itemWidth = (Utils.SCREEN_WIDTH / 2) - Utils.dp2px(24.0f);
	}
	
	@Override public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_group_item, null);
		return new GroupHolder(view);
	}
	
	@Override public void onBindViewHolder(@NonNull GroupHolder holder, int position)
	{
		final Memo memo = items.get(position);
		// At most four image paths go to the grid. With six images the grid gets the first four
		// and countView shows "+2".
		ArrayList<String> imageList = HtmlUtils.getPhotoPathFromHtml(memo.getHtml(), true);
		String[] imageArray = imageList.toArray(new String[imageList.size()]);
		holder.gridImage.setImagePaths(Arrays.copyOf(imageArray, Math.min(imageList.size(), 4)));
		if (!TextUtils.isEmpty(memo.getTitle()))
		{
			holder.titleView.setText(HtmlUtils.noteSpannableText(c, memo.getTitle()));
			holder.titleView.setTypeface(Utils.getStringTypeface(memo.getFont()));
		}
		else
		{
			// Holders are recycled, so the title must be cleared here or a previous memo's title
			// would stay.
			holder.titleView.setText("");
		}
		if (imageList.size() > 4)
		{
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText("+" + (imageList.size() - 4));
		}
		else
		{
			holder.countView.setVisibility(View.GONE);
		}
		holder.date.setText(DateUtils.formatDateTime(memo.getEdited(), ".", true, false, true));
		// 선택 모드일시
		if (isSelection)
		{
			holder.flipView.setVisibility(View.VISIBLE);
			// Membership in the selection map decides both the flip face and the row's selected
			// state; flipSilently changes the face without running the flip animation.
			if (getSelectedIds().get(position))
			{
				holder.flipView.flipSilently(true);
				holder.itemView.setSelected(true);
			}
			else
			{
				holder.flipView.flipSilently(false);
				holder.itemView.setSelected(false);
			}
		}
		else
		{
			holder.flipView.setVisibility(View.GONE);
			holder.itemView.setSelected(false);
		}
	}
	
	/**
	 * Empty payloads fall back to a full bind. Payload strings other than "selection" and
	 * "unSelection", such as "folder" from selectedFolderChanged, match no branch and leave the
	 * row untouched.
	 */
	@Override public void onBindViewHolder(@NonNull GroupHolder holder, int position, @NonNull List<Object> payloads)
	{
		if (payloads.isEmpty())
		{
			onBindViewHolder(holder, position);
		}
		else
		{
			for (Object payload : payloads)
			{
				if (payload instanceof String)
				{
					String msg = (String) payload;
					if (TextUtils.equals(msg, "selection"))
					{
						// change flipView - selection
						holder.flipView.setVisibility(View.VISIBLE);
						if (getSelectedIds().get(position))
						{
							holder.flipView.flipSilently(true);
							holder.itemView.setSelected(true);
						}
						else
						{
							holder.flipView.flipSilently(false);
							holder.itemView.setSelected(false);
						}
					}
					else if (TextUtils.equals(msg, "unSelection"))
					{
						holder.flipView.setVisibility(View.GONE);
						holder.itemView.setSelected(false);
					}
				}
			}
		}
	}
	
	@Override public int getItemCount()
	{
		return items.size();
	}
	
	@Override public long getItemId(int position)
	{
		return getItem(position).getId();
	}
	
	public Memo getItem(int position)
	{
		return items.get(position);
	}
	
	/**
	 * setItems must come before notifyDataSectionChanged so the sections are built from the new
	 * list.
	 */
	public void swapData(ArrayList<Memo> list)
	{
		setItems(list);
		notifyDataSectionChanged();
	}
	
	public void notifyDataSectionChanged()
	{
		setupSections();
		notifyDataSetChanged();
	}
	
	public void setItems(ArrayList<Memo> items)
	{
		this.items = items;
	}
	
	/**
	 * True only for non-null text that holds something other than whitespace.
	 */
	private boolean checkString(String value)
	{
		return value != null && value.trim().length() != 0;
	}
	
	public List<Memo> getItems()
	{
		return items;
	}
	
	public void setSelection(boolean selection)
	{
		this.isSelection = selection;
	}
	
	public boolean isSelection()
	{
		return isSelection;
	}
	
	private void initSelection()
	{
		isSelection = false;
		selectedItemIds = new SparseBooleanArray();
	}
	
	public void toggleSelection(int position)
	{
		// A missing key reads as false, so the first toggle selects a row and the second one
		// deselects it.
		selectView(position, !selectedItemIds.get(position));
	}
	
	public void selectView(int position, boolean value)
	{
		if (value)
		{
			selectedItemIds.put(position, value);
		}
		else
		{
			selectedItemIds.delete(position);
		}
		// No payload is sent here, so the row gets a full onBindViewHolder.
		notifyItemChanged(position);
	}
	
	/**
	 * The map is replaced, not cleared. With true, every position from 0 to size-1 is marked; with
	 * false, the map stays empty.
	 */
	public void allSelection(boolean isSelected)
	{
		selectedItemIds = new SparseBooleanArray();
		if (isSelected)
		{
			for (int i = 0; i < items.size(); i++)
			{
				selectedItemIds.put(i, isSelected);
			}
		}
		notifyDataSetChanged();
	}
	
	public int getSelectedCount()
	{
		return selectedItemIds.size();
	}
	
	public SparseBooleanArray getSelectedIds()
	{
		return selectedItemIds;
	}
	
	// 선택 메모 삭제
	public void selectedItemRemoved()
	{
		// keyAt returns keys in ascending order, so looping down removes the highest positions
		// first. For selected {1,3}, 3 goes first, then 1. Removing 1 first would shift the item
		// at 3 down to 2.
		for (int i = (getSelectedIds().size() - 1); i >= 0; i--)
		{
			int selectPos = getSelectedIds().keyAt(i);
			items.remove(selectPos);
			notifyItemRemoved(selectPos);
		}
		// Only the section arrays are rebuilt here; the adapter is told only about the removed
		// rows.
		setupSections();
	}
	
	public void selectedFolderChanged()
	{
		for (int i = (getSelectedIds().size() - 1); i >= 0; i--)
		{
			notifyItemChanged(getSelectedIds().keyAt(i), "folder");
		}
	}
	
	// 선택 필터링
	public void selectedItemChanged()
	{
		// The flag is set first so later full binds also show the flip views.
		isSelection = true;
		notifyItemRangeChanged(0, getItemCount(), "selection");
	}
	
	// 선택 해제 필터링
	public void unSelectedItemChanged()
	{
		// The payload is sent before the state is reset. Rows bound later without a payload still
		// see isSelection false and hide their flip view.
		notifyItemRangeChanged(0, getItemCount(), "unSelection");
		initSelection();
	}
	
	public String dateTimeFormat(String alarmDate, String alarmTime)
	{
		String date;
		// "0" means no date is set, and the alarmTime "0" below means no time; each is replaced by
		// a string resource. Date and time are joined by two spaces.
		if (alarmDate.equals("0"))
		{
			date = c.getString(R.string.todo_014);
		}
		else
		{
			date = dateFormat(alarmDate);
		}
		StringBuilder todoDateTime = new StringBuilder(date);
		todoDateTime.append("  ");
		if (alarmTime.equals("0"))
		{
			todoDateTime.append(c.getString(R.string.todo_013));
		}
		else
		{
			todoDateTime.append(alarmTime);
		}
		return todoDateTime.toString();
	}
	
	private String dateFormat(String date)
	{
		SimpleDateFormat df_from, df_to;
		df_from = df_diffYMD;
		// For ko and ja, yyyy-MM-dd becomes yyyy.MM.dd; other languages get a form like "Mar 05,
		// yyyy".
		switch (Utils.language)
		{
			case "ko":
			case "ja":
				df_to = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
				break;
			default:
				df_to = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
				break;
		}
		try
		{
			return df_to.format(df_from.parse(date));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// This is reached only after a ParseException, so input that fails to parse is returned
		// unchanged.
		return date;
	}
	
	private String getReplaceHtml(String html)
	{
		if (TextUtils.isEmpty(html))
		{
			return "";
		}
		// The non-greedy .*? stops at the first '>', so each img tag is removed on its own and the
		// text between tags is kept.
		Pattern IMG_TAG = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
		final Matcher m = IMG_TAG.matcher(html);
		return m.replaceAll("");
	}
	
	private SpannableStringBuilder noteSpannableText(Memo memo)
	{
		// getEdited must begin with a yyyy-MM-dd date; the day is the third hyphen field of the
		// first whitespace token.
		String[] splitDate = memo.getEdited().split("\\s+");
		String day = splitDate[0].split("-")[2];
		SpannableStringBuilder builder = new SpannableStringBuilder(day).append(" ");
		// The three spans cover only the day number and its trailing space, making it colored, 1.5
		// times larger and serif.
		builder.setSpan(new ForegroundColorSpan(Utils.getDayColor(c, splitDate[0])), 0, builder.length(), 0);
		builder.setSpan(new RelativeSizeSpan(1.5f), 0, builder.length(), 0);
		builder.setSpan(new TypefaceSpan("serif"), 0, builder.length(), 0);
		// A memo with note text gets its HTML rendered as spans; otherwise emptyMediaText supplies
		// the body.
		if (!TextUtils.isEmpty(memo.getNote()))
		{
			builder.append(HtmlUtils.getSpanFromHtml(c, memo.getHtml()));
		}
		else
		{
			builder.append(HtmlUtils.emptyMediaText(c, memo.getHtml()));
		}
		return builder;
	}
	
	private Typeface noteTypeface(Memo memo)
	{
		Typeface type = Typeface.DEFAULT;
		String font = memo.getFont();
		// The font name is a file under the font directory. If the name is empty or the file is
		// missing, the default typeface is used.
		if (!TextUtils.isEmpty(font) && new File(PathUtils.DIRECTORY_FONT + font).exists())
		{
			type = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + font);
		}
		return type;
	}
	
	// implements PinnedHeaderGroupView
	@Override public int getPinnedHeaderState(int position)
	{
		// 2: pushed up by the next section header, 0: visible
		if (isSectionHeaderView(position + 1))
		{
			// 2 means the next row starts a new section, so the pinned header is pushed up; 0
			// means it stays fully visible.
			return 2;
		}
		return 0;
	}
	
	@Override public View getPinnedHeaderView(int position)
	{
		// Built once from the item layout and cached, so only the text views change on later
		// calls.
		if (headerView == null)
		{
			View convertView = LayoutInflater.from(c).inflate(R.layout.folder_group_item, null);
			headerView = convertView.findViewById(R.id.group_header);
			list_header_date = convertView.findViewById(R.id.group_header_date);
			list_header_total = convertView.findViewById(R.id.group_header_total);
			list_header_count = convertView.findViewById(R.id.group_header_count);
		}
		if (!items.isEmpty())
		{
			// Section strings are "label-count", so a section "label-12" puts label in the date
			// view and 12 in the count view. This works only while the formatted month holds no
			// hyphen.
			String headerTitle = getSections()[getSectionForPosition(position)].toString();
			list_header_date.setText(headerTitle.split("-")[0]);
			list_header_count.setText(headerTitle.split("-")[1]);
			list_header_total.setText(allCount);
		}
		return headerView;
	}
	
	// implements Section
	private void setupSections()
	{
		// Walks items in list order and starts a new section whenever the formatted year-month
		// differs from the previous item's. Items of one month must be adjacent, or that month
		// shows up as several sections.
		String currentSection = null;
		String itemSection;
		List<String> sectionsList = new ArrayList<>();
		List<Integer> headerList = new ArrayList<>();
		sectionForPositions = new int[items.size()];
		for (int i = 0; i < items.size(); i++)
		{
			Memo memo = items.get(i);
			String[] splitMemo = memo.getEdited().split("-");
			String year = splitMemo[0];
			String month = splitMemo[1];
			String formatMonth = DateUtils.format(year, month);
			itemSection = formatMonth;
			if (currentSection == null || !currentSection.equals(itemSection))
			{
				// Runs one database count per section, for that year-month within this folder.
				sectionsList.add(itemSection + "-" + String.valueOf(Utils.db.getMonthMemoCountByFolder(year + "-" + month, folder.getId())));
				headerList.add(i);
				currentSection = itemSection;
			}
			// For months A, A, B this gives sectionForPositions [0,0,1] and positionForSections
			// [0,2].
			sectionForPositions[i] = (sectionsList.size() - 1);
		}
		sections = new String[sectionsList.size()];
		positionForSections = new Integer[headerList.size()];
		sections = sectionsList.toArray(sections);
		positionForSections = headerList.toArray(positionForSections);
	}
	
	@Override public Object[] getSections()
	{
		return sections;
	}
	
	@Override public int getPositionForSection(int section)
	{
		return positionForSections[section];
	}
	
	@Override public int getSectionForPosition(int position)
	{
		try
		{
			// A position past the end, or a null array before setupSections has run, throws here
			// and is answered as section 0.
			return sectionForPositions[position];
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	private boolean isSectionHeaderView(int position)
	{
		// A linear scan of the section starts. For position + 1 past the last item it finds no
		// match and returns false.
		for (int i : positionForSections)
		{
			if (i == position)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An inner class, so its listeners can reach the adapter's items and context.
	 */
	public class GroupHolder extends RecyclerView.ViewHolder
	{
		CardView cardView;
		GridImageView gridImage;
		TextView titleView;
		TextView countView;
		TextView date;
		FlipView flipView;
		
		private GroupHolder(@NonNull View itemView)
		{
			super(itemView);
			cardView = itemView.findViewById(R.id.group_cardView);
			gridImage = itemView.findViewById(R.id.group_grid);
			flipView = itemView.findViewById(R.id.group_flipView);
			countView = itemView.findViewById(R.id.group_photo_count);
			titleView = itemView.findViewById(R.id.group_title);
			date = itemView.findViewById(R.id.group_date);
			// The grid is a square as wide as itemWidth.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((Utils.SCREEN_WIDTH / 2) - Utils.dp2px(24.0f), (Utils.SCREEN_WIDTH / 2) - Utils.dp2px(24.0f));
			gridImage.setLayoutParams(layoutParams);
			// The context must be a GroupFolderActivity. The position is read at click time, so it
			// reflects any moves since the last bind.
			itemView.setOnClickListener(view -> ((GroupFolderActivity) c).FolderGroupItemClick(items, getAbsoluteAdapterPosition()));
			itemView.setOnLongClickListener(view -> {
				((GroupFolderActivity) c).FolderGroupItemLongClick(getAbsoluteAdapterPosition());
				// Returning true consumes the long press, so no click follows it.
				return true;
			});
		}
	}
}
