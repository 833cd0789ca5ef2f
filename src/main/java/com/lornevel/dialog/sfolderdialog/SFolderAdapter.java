/*
 * Shows folders in a three-column grid, each as a cover image with a slanted title badge, and
 * tracks which cells the user has picked. The constructor fixes the mode: single choice keeps one
 * position in sPosition, while multiple choice keeps a SparseBooleanArray pre-filled from folder
 * ids. A click on a holder updates the state for the current mode, and both bind paths read that
 * state to show or hide selectedView. Selection is stored by adapter position, not by folder id,
 * so it stays correct only while items keeps its order.
 */
package com.lornevel.dialog.sfolderdialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;
import java.util.List;

public class SFolderAdapter extends RecyclerView.Adapter<SFolderAdapter.SFolderHolder> {
	private Context c;
	private ArrayList<Folder> items;
	private int itemWidth;

	/**
	 * Single-choice position; -1 means nothing is picked, and getFolderId then returns -1.
	 */
	private int sPosition = -1;
	/**
	 * Keys are indexes into items. Deselecting deletes the key instead of storing false, so size()
	 * always equals the number of checked folders.
	 */
	private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

	private boolean isMultiple = false;

	public SFolderAdapter(Context c, ArrayList<Folder> items) {
		this.c = c;
		this.items = items;

		// Screen width minus the dimen_72 margin, split across three columns. For example, a 1080
		// px screen with a 216 px margin gives 288 px per cell.
		itemWidth = (Utils.SCREEN_WIDTH - c.getResources().getDimensionPixelSize(R.dimen.dimen_72)) / 3;
	}

	public SFolderAdapter(Context c, ArrayList<Folder> items, ArrayList<Integer> selectedFolderIDs) {
		this.c = c;
		this.items = items;

		itemWidth = (Utils.SCREEN_WIDTH - c.getResources().getDimensionPixelSize(R.dimen.dimen_72)) / 3;

		// Must run after items is assigned, because it scans items to turn folder ids into
		// positions.
		initSelectedItemIds(selectedFolderIDs);

		isMultiple = true;
	}

	public class SFolderHolder extends RecyclerView.ViewHolder {
		SvgImageView svgView;
		SlantedTextView slantView;
		ImageView selectedView;

		private SFolderHolder(View itemView) {
			super(itemView);

			svgView = itemView.findViewById(R.id.svgView);
			slantView = itemView.findViewById(R.id.slantView);
			selectedView = itemView.findViewById(R.id.selectedView);

			// svgView
			FrameLayout.LayoutParams sParams = new FrameLayout.LayoutParams(itemWidth, itemWidth * 4 / 5);
			// The cover is 4:5 landscape, so a 288 px cell gets a cover 230 px tall.
			svgView.setLayoutParams(sParams);

			// slantView
			FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(itemWidth * 4/9, itemWidth * 4/9);
			// The title badge is a square 4/9 of the cell width, so 288 px gives 128 px.
			slantView.setLayoutParams(tParams);

			// click event in holder
			itemView.setOnClickListener(v -> {
				if (isMultiple) {
					// The position is read when the click happens, not when the holder is created,
					// because holders are recycled for other rows.
					toggleSelection(getAbsoluteAdapterPosition());
				}
				else {
					sPosition = getAbsoluteAdapterPosition();
					// The whole list is refreshed because the previously checked cell must also
					// hide its mark, and its old position is not kept.
					notifyDataSetChanged();
				}
			});
		}
	}

	@NonNull
	@Override
	public SFolderAdapter.SFolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_folder_item, null);

		return new SFolderHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull SFolderHolder holder, int position) {
		Folder folder = items.get(position);

		// Names starting with "album" are drawables bundled with the app and looked up by name.
		// Any other name is a file under the cover directory. The Glide clear stops an earlier
		// request on this recycled view from overwriting the drawable later.
		if (folder.getImage().startsWith("album")) {
			Glide.with(c).clear(holder.svgView);
			int resId = c.getResources().getIdentifier(folder.getImage(), "drawable", c.getPackageName());
			holder.svgView.setImageResource(resId);
		}
		else {
			String urlString = PathUtils.DIRECTORY_COVER + folder.getImage();
			RequestBuilder<Bitmap> builder = Glide.with(c).asBitmap().load(urlString);
			// Decodes at exactly the cell's cover size, falls back to album_01 if the load fails,
			// and fades the image in.
			builder.apply(new RequestOptions().override(itemWidth, itemWidth * 4 / 5).error(R.drawable.album_01)).transition(GenericTransitionOptions.with(R.anim.photo_fade_in)).into(holder.svgView);
		}

		// title
		holder.slantView.setText(folder.getName());
		holder.slantView.setTypeface(Utils.appTypeface);
		holder.slantView.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));

		// selectedView visibility
		if (isMultiple) {
			// SparseBooleanArray.get returns false for positions that were never set, so unchecked
			// cells hide the mark.
			boolean isActivated = getSelectedIds().get(position);
			holder.selectedView.setVisibility(isActivated ? View.VISIBLE : View.GONE);
		}
		else {
			holder.selectedView.setVisibility(position == sPosition ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull SFolderHolder holder, int position, @NonNull List<Object> payloads) {
		// An empty payload list means a full bind. A "selection" payload refreshes only the check
		// mark and skips reloading the image. Other payloads are ignored.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		}
		else {
			for (Object payload : payloads) {
				if (payload instanceof String && TextUtils.equals(((String) payload), "selection")) {
					// selectedView visibility
					if (isMultiple) {
						boolean isActivated = getSelectedIds().get(position);
						holder.selectedView.setVisibility(isActivated ? View.VISIBLE : View.GONE);
					}
					else {
						holder.selectedView.setVisibility(position == sPosition ? View.VISIBLE : View.GONE);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public Folder getItem(int position) {
		return items.get(position);
	}

	public int getPosition() {
		return sPosition;
	}

	public void setPosition(int position) {
		sPosition = position;
	}

	/**
	 * Maps the single-choice position back to a folder id, widened to long.
	 */
	public long getFolderId() {
		if (sPosition != -1) {
			return items.get(sPosition).getId();
		}
		else {
			return -1;
		}
	}

	public void toggleSelection(int position) {
		// A missing key counts as unchecked, so the first toggle checks the cell.
		selectView(position, !selectedItemIds.get(position));
	}

	public void selectView(int position, boolean select) {
		if (select) {
			selectedItemIds.put(position, select);
		}
		else {
			selectedItemIds.delete(position);
		}

		// Rebinds only this row, without a payload, so it goes through the full bind.
		notifyItemChanged(position);
	}

	public int getSelectedCount() {
		return selectedItemIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return selectedItemIds;
	}

	/**
	 * Compares every folder against every id, so the cost is items × ids. Ids with no matching
	 * folder are skipped, and repeated ids just set the same key again. Each Integer is unboxed
	 * for the comparison.
	 */
	public void initSelectedItemIds(ArrayList<Integer> multipleFolderIDs) {
		for (int i = 0; i < items.size(); i++) {
			for (int j = 0; j < multipleFolderIDs.size(); j++)
			{
				if (items.get(i).getId() == multipleFolderIDs.get(j)) {
					selectedItemIds.put(i, true);
				}
			}
		}
	}
}
