/*
 * Binds each memo to a calendar-style card: a day number with weekday and holiday header, title,
 * tag markers, text preview, up to four photo thumbnails, folder name with a favourite icon, and a
 * background. onBindViewHolder drives each card, reading the memo's date, marked-up body and tag
 * string and calling the private helpers that parse them and query Utils.db. Item ids come from
 * memo ids because stable ids are on. Click handlers cast the context to CalendarActivity and pass
 * it the shared items list. Background images load asynchronously and are applied only while the
 * view's tag still holds the same value.
 */
package com.lornevel.calendar.flowView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.lornevel.lib.gridimageview.GridImageView;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.sqlite.table.Folder;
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

public class FlowTextAdapter extends RecyclerView.Adapter<FlowTextAdapter.ViewHolder> {

	private Context context;
	private boolean isSelection;
	private ArrayList<Memo> items;
	private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
	RequestManager glide;

	// 설정 값
	private boolean listBg;
	private boolean listTimestamp;
	private boolean listChecklist;
	private boolean listFont;
	private boolean listRich;
	private int listLines;
	/**
	 * In getDateString, 1 selects the creation date; any other value, including the default 0,
	 * selects the edited date.
	 */
	private int sortBy;

	/**
	 * The list is kept by reference, so getItems and remove work on the caller's list. Stable ids
	 * require that getItemId returns a distinct memo id per row.
	 */
	public FlowTextAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
		this.context = context;
		this.items = items;
		this.glide = glide;
		setHasStableIds(true);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calendar_flowtext_item, null);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		Memo item = items.get(position);

		// Assumes the stored date starts with a "yyyy-MM-dd" part before any whitespace;
		// "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd", and date[2] is then the day field.
		String dateString = getDateString(item).split("\\s+")[0];
		String[] date = dateString.split("-");

		// The day field is shown as stored, so a leading zero stays.
		holder.day.setText(date[2]);

		// The holiday lists hold "yyyy-MM-dd" dates, as dateString is.
		String holiday = getWeekHoliday(dateString);

		holder.holiday.setText(holiday);

		holder.title.setText(HtmlUtils.getListTitle(context,item));
		holder.title.setTypeface(Utils.getStringTypeface(item.getFont()));

		// Tag names parsed here are matched by setTagList against the tags in the database.
		ArrayList<String> listTags = addTagString(item.getTag());

		setTagList(holder.tags, listTags);

		holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0));
		holder.textView.setTypeface(Utils.getStringTypeface(item.getFont()));
		holder.textView.setText(HtmlUtils.getListHtmlNote(context, item.getHtml()));

		ArrayList<String> photos = HtmlUtils.getPhotoPathFromHtml(item.getHtml(), true);

		String[] photoArray = new String[photos.size()];
		photoArray = photos.toArray(photoArray);

		// Arrays.copyOf with a shorter length truncates, so the grid receives at most four paths.
		// With six photos it gets the first four and countView shows "+2".
		holder.gridImageView.setImagePaths(Arrays.copyOf(photoArray, Math.min(photos.size(), 4)));

		// The folder is fetched from the database on every bind.
		Folder folder = Utils.db.getMemoFolder(item.getId());

		holder.folderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0));
		holder.folderView.setTextColor(Utils.getAlbumColor(folder.getColor()));
		holder.folderView.setTypeface(Utils.getStringTypeface(item.getFont()));
		holder.folderView.setText(folder.getName());

		int resId;

		// Any value other than 1 gives resId 0, which clears an icon left on a recycled holder.
		if (item.getFavorite() == 1) {
			resId = R.drawable.ic_favorite_12;
		} else {
			resId = 0;
		}

		holder.folderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);

		if(photos.size()>4) {
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText("+" + (photos.size() - 4));
		} else {
			holder.countView.setVisibility(View.GONE);
		}

		// An empty colour falls back to HEX_TRANSPARENT, which setActionBgData turns into the
		// white_background colour.
		String bgImage = TextUtils.isEmpty(item.getColor())?Utils.HEX_TRANSPARENT : item.getColor();

		setActionBgData(holder.itemLayout, bgImage);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	public List<Memo> getItems() {
		return items;
	}

	/**
	 * Only the backing list changes; the caller must notify the adapter.
	 */
	public void remove(Memo lineItem) {
		items.remove(lineItem);
	}

	/**
	 * Kept non-static so its click lambdas can reach context and items.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout headerView;
		TextView day;
		ImageView dayBack;
		TextView title;
		TextView holiday;
		LinearLayout tags;
		GridImageView gridImageView;
		TextView countView;
		TextView textView;
		TextView folderView;
		LinearLayout itemLayout;

		private ViewHolder(View v) {
			super(v);

			itemLayout  = v.findViewById(R.id.itemLayout);
			headerView = v.findViewById(R.id.headerView);
			day = v.findViewById(R.id.header_day);
			dayBack = v.findViewById(R.id.header_day_back);
			title = v.findViewById(R.id.header_title);
			holiday = v.findViewById(R.id.header_holiday);
			tags = v.findViewById(R.id.header_tags);
			gridImageView = v.findViewById(R.id.gridImageView);
			countView = v.findViewById(R.id.countView);
			textView = v.findViewById(R.id.textView);
			folderView = v.findViewById(R.id.folderView);

			// A repeat limit of -1 makes the marquee repeat indefinitely. setSelected(true) is
			// needed because a marquee scrolls only in a selected or focused view.
			title.setMarqueeRepeatLimit(-1);
			title.setHorizontalFadingEdgeEnabled(true);
			title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			title.setSelected(true);

			// The position is read when the view is tapped, not at bind time, so it follows later
			// moves. The image list is rebuilt from the memo body on each tap, and fullscreen
			// starts at index 0.
			gridImageView.setOnClickListener(v1 -> {
				((CalendarActivity) context).fullscreenPhotoView(0, getImageList(getAbsoluteAdapterPosition()), items.get(getAbsoluteAdapterPosition()).getColor());
			});

			itemView.setOnClickListener(v12 -> ((CalendarActivity) context).CalendarListItemClick(items, getAbsoluteAdapterPosition()));
		}
	}

	/**
	 * Splits the body into lines at a separator and parses only lines that begin with the image
	 * marker. substring(5) drops that five-character marker. A line carries either a caption part,
	 * a pair of images, both, or a single image. In each path field, the text before the first
	 * field separator is a file name under DIRECTORY_PHOTO, and only files that exist are kept.
	 * captions grows in step with paths, so index i of both describes one image; both images of a
	 * pair share one caption.
	 */
	private ArrayList<ItemImage> getImageList(int position) {

		String html = items.get(position).getHtml();

		ArrayList<String> paths = new ArrayList<>();
		ArrayList<String> captions = new ArrayList<>();

		if (!Utils.isEmpty(html)) {

			for (String line : html.split("\u3014\u2235\u3015")) {
				if (line.startsWith("\u3014img\u3015")) {

					String cursor;

					if (line.contains("\u3014\uff04\u3015")) {
						// The limit of -1 keeps trailing empty strings, so values[1] exists even
						// when the caption is empty.
						String[] values = line.substring(5).split("\u3014\uff04\u3015", -1);

						String caption = values[1];

						if (values[0].contains("\u3014%\u3015")) {
							String[] sides = values[0].split("\u3014%\u3015");

							String[] left = sides[0].split("\u2015");
							String[] right = sides[1].split("\u2015");

							cursor = PathUtils.DIRECTORY_PHOTO+left[0];

							if(PathUtils.fileExists(cursor)) {

								paths.add(cursor);
								captions.add(caption);
							}

							cursor = PathUtils.DIRECTORY_PHOTO+right[0];

							if(PathUtils.fileExists(cursor)) {

								paths.add(cursor);
								captions.add(caption);
							}
						} else {
							String[] values2 = values[0].split("\u2015");

							cursor = PathUtils.DIRECTORY_PHOTO+values2[0];

							if (new File(cursor).exists()) {
								paths.add(cursor);
								captions.add(caption);
							}
						}

					} else if (line.contains("\u3014%\u3015")) {

						String[] values = line.substring(5).split("\u3014%\u3015");
						String[] left = values[0].split("\u2015");
						String[] right = values[1].split("\u2015");

						cursor = PathUtils.DIRECTORY_PHOTO+left[0];

						if (new File(cursor).exists()) {
							paths.add(cursor);
							captions.add("");
						}

						cursor = PathUtils.DIRECTORY_PHOTO+right[0];

						if(PathUtils.fileExists(cursor)) {
							paths.add(cursor);
							captions.add("");
						}
					} else {

						String[] values = line.substring(5).split("\u2015");

						cursor = PathUtils.DIRECTORY_PHOTO+values[0];

						if (new File(cursor).exists()) {
							paths.add(cursor);
							captions.add("");
						}
					}
				}
			}

		}

		// This local list shadows the items field. The numbers start at 1 and follow the order in
		// which surviving images were found.
		ArrayList<ItemImage> items = new ArrayList<>();

		for (int i = 0; i < paths.size(); i++) {
			items.add(new ItemImage(i + 1, paths.get(i), captions.get(i)));
		}

		return items;
	}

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
	 * Returns the weekday text alone, or "<weekday> / <name>" on a match. Each names list is read
	 * by the index that matched in its dates list, so the two lists must stay parallel.
	 */
	private String getWeekHoliday(String date) {

		String holiday = DateUtils.formatWeekday(date, ".", true);

		// The first holiday list wins; the second is consulted only when the first is empty and
		// the weekday is known. Only the first match is appended.
		if (!Utils.koholidaysDate.isEmpty()) {

			for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
				if (date.equals(Utils.koholidaysDate.get(i))) {
					holiday = holiday + " / " + Utils.koholidaysName.get(i);
					break;
				}
			}

		} else if (!Utils.holidaysDate.isEmpty() && !TextUtils.isEmpty(holiday)) {

			for (int i = 0; i < Utils.holidaysDate.size(); i++) {
				if (date.equals(Utils.holidaysDate.get(i))) {
					holiday = holiday + " / " + Utils.holidaysName.get(i);
					break;
				}
			}
		}

		return holiday;
	}

	/**
	 * SRC_IN keeps each drawable's shape and replaces its colour. Null slots (no drawable on that
	 * side) are skipped.
	 */
	private void setTextViewDrawableColor(TextView textView, int color) {
		for (Drawable drawable : textView.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			}
		}
	}

	/**
	 * Only the key is coloured, not the newline before it: with "ab" and key "cd" the builder
	 * becomes "ab\ncd" (length 5), and the span covers 3 to 5.
	 */
	private SpannableStringBuilder spanTextView(SpannableStringBuilder ssb, String key, int color) {

		final String newLine = "\n" + key;

		int keyLength = key.length();

		ssb.append(newLine);
		ssb.setSpan(new ForegroundColorSpan(color), ssb.length() - keyLength, ssb.length(), 0);

		return ssb;
	}

	/**
	 * A null or empty string yields an empty list. A raw string with three separated fields yields
	 * the last two.
	 */
	private ArrayList<String> addTagString(String tagRaw) {
		ArrayList<String> tagList = new ArrayList<>();
		if (!TextUtils.isEmpty(tagRaw)) {
			String[] tag = tagRaw.split("\u2015");
			// the first element is skipped
			tagList.addAll(Arrays.asList(tag).subList(1, tag.length));
		}
		return tagList;
	}

	/**
	 * The container is cleared first because holders are recycled. Tags are shown in database
	 * order, not in the memo's order. If any matched tag has an existing cover image, up to four
	 * are loaded into one BubbleLayout, plus a count of the other tags. Otherwise up to five
	 * coloured dots are drawn, padded with grey dots to at least three.
	 */
	private void setTagList(LinearLayout view, ArrayList<String> tagStringList) {

		ArrayList<Tag> tagPos = Utils.db.getAllTagPos();

		view.removeAllViews();

		int imageCount = 0;
		int blankCount = 0;

		if (!tagPos.isEmpty() && !tagStringList.isEmpty()) {

			BubbleLayout bubbles = new BubbleLayout(context);
			bubbles.setUseBubbleOffset(true);
			bubbles.setBubbleSize(Utils.dp2px(30));
			bubbles.setBubblePeek(10);
			bubbles.setBubbleOffset(Utils.dp2px(6));
			bubbles.setBubbleBorderWidth(Utils.dp2px(1f));
			bubbles.setBubbleBorderColorResource(R.color.grey_600);
			bubbles.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);

			for (Tag item : tagPos) {
				if (tagStringList.contains(item.getName())) {

					String tagImage = item.getImage();

					if (!TextUtils.isEmpty(tagImage)) {
						if (PathUtils.fileExists(PathUtils.DIRECTORY_COVER + tagImage)) {

							// imageCount counts requests started, not bitmaps delivered, so the
							// count view's number is fixed before any image arrives.
							if(imageCount < 4) {

								Glide.with(context)
										.asBitmap()
										.load(PathUtils.DIRECTORY_COVER + item.getImage())
										.apply(new RequestOptions().override(Utils.dp2px(32), Utils.dp2px(32)).centerCrop())
										.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
										.into(new CustomTarget<Bitmap>() {
											@Override
											public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
												bubbles.addBubble(resource);
											}

											@Override
											public void onLoadCleared(@Nullable Drawable placeholder) {
											}
										});

								imageCount++;
							}
						}
					}
				}
			}

			if (imageCount > 0) {

				// With six matched tag names and four image requests, the count view shows 2.
				blankCount = tagStringList.size() - imageCount;

				if(blankCount > 0) {
					bubbles.addCountView(blankCount);
				}

				view.addView(bubbles);

			} else {

				// This branch runs only when no matched tag had an image file, so imageCount is
				// still 0 here and counts dots.
				int width = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
				int margin = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
				LinearLayout.LayoutParams layoutParams;
				CircleImageView imageView;

				for (Tag item : tagPos) {

					if (tagStringList.contains(item.getName())) {

						if(imageCount < 5) {

							layoutParams = new LinearLayout.LayoutParams(width, width);
							layoutParams.setMargins(margin, 0, margin, 0);
							imageView = new CircleImageView(context);
							imageView.setLayoutParams(layoutParams);
							// "#CC" supplies the alpha byte of an #AARRGGBB string, so the stored
							// tag colour must be six hex digits without '#'.
							imageView.setSolidColor("#CC"+item.getColor());
							view.addView(imageView);

							imageCount++;
						}
					}
				}

				// One coloured dot gives blankCount 2. Index 0 puts the grey dots before the
				// coloured ones, for three in total.
				if(imageCount < 3) {

					blankCount = 3 - imageCount;

					for (int i = 0; i < blankCount; i++) {
						layoutParams = new LinearLayout.LayoutParams(width, width);
						layoutParams.setMargins(margin, 0, margin, 0);
						imageView = new CircleImageView(context);
						imageView.setLayoutParams(layoutParams);
						imageView.setSolidColor("#D2D2D2");
						view.addView(imageView, 0);
					}
				}
			}
		}
	}

	/**
	 * Chooses a background by prefix: "bg" names a drawable resource, "#" is a colour
	 * (HEX_TRANSPARENT maps to white_background), and anything else is a cover file name loaded at
	 * screen width by 254dp, centre-cropped. The value is stored as the view's tag before the
	 * choice so the asynchronous load can detect rebinding.
	 */
	public void setActionBgData(View view, String value) {

		view.setTag(R.id.itemLayout, value);

		if (value.startsWith("bg")) {

			int resID = context.getResources().getIdentifier(value, "drawable", context.getPackageName());

			view.setBackground(ContextCompat.getDrawable(context, resID));

		} else if (value.startsWith("#")) {

			if (value.equals(Utils.HEX_TRANSPARENT)) {

				view.setBackgroundColor(ContextCompat.getColor(context, R.color.white_background));

			} else {

				view.setBackgroundColor(Color.parseColor(value));
			}

		} else {

			Glide.with(context)
					.asBitmap()
					.load(PathUtils.DIRECTORY_COVER+value)
					.apply(new RequestOptions().override(Utils.SCREEN_WIDTH, Utils.dp2px(254)).centerCrop())
					.into(new CustomTarget<Bitmap>(){
						@Override
						public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
							// If the view was rebound to a different value before the bitmap
							// arrived, the tag no longer matches and the bitmap is not applied.
							if (value.equals(view.getTag(R.id.itemLayout))) {
								view.setBackground(new BitmapDrawable(context.getResources(), resource));
							}
						}
						@Override
						public void onLoadCleared(@Nullable Drawable placeholder) {
						}
					});
		}
	}

}
