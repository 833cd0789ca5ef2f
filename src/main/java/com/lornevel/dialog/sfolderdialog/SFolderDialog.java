/*
 * Bottom-sheet dialog that lists every folder from the database in a grid through SFolderAdapter,
 * with a title and two caller-supplied buttons. The constructor taking folder IDs switches the
 * grid to multiple choice with those folders pre-checked; the other two give single choice.
 * onCreate finds the views, sizes the sheet, fills the grid, then applies the texts and listeners.
 * The getters pass through to the adapter, which exists only after onCreate has run.
 */
package com.lornevel.dialog.sfolderdialog;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

public class SFolderDialog extends BottomSheetDialog {
	private Context c;
	private RelativeLayout bottomSheet;
	private FrameLayout sheetButton;
	private RecyclerView sRecyclerView;
	private SFolderAdapter sAdapter;
	private TextView mTitleView;
	private TextView mLeftButton;
	private TextView mRightButton;

	private String mTitle;
	private String mLeftButtonText;
	private String mRightButtonText;
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;

	private ArrayList<Folder> sArray = new ArrayList<>();

	private boolean isMultiple = false;
	/**
	 * Folder ids, not grid positions. The adapter converts them to positions when it is built.
	 */
	private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();

	public SFolderDialog(Context context, View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
		super(context, R.style.BottomDialog);

		c = context;
		mLeftClickListener = leftClickListener;
		mRightClickListener = rightClickListener;
	}

	/**
	 * Null texts leave the layout's own text, because the setters skip null.
	 */
	public SFolderDialog(Context context, String title, String leftButtonText, String rightButtonText, View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
		super(context, R.style.BottomDialog);

		c = context;
		mTitle = title;
		mLeftButtonText = leftButtonText;
		mRightButtonText = rightButtonText;
		mLeftClickListener = leftClickListener;
		mRightClickListener = rightClickListener;
	}

	public SFolderDialog(Context context, String title, String leftButtonText, String rightButtonText, View.OnClickListener leftClickListener, View.OnClickListener rightClickListener, ArrayList<Integer> folderIDs) {
		super(context, R.style.BottomDialog);

		c = context;
		mTitle = title;
		mLeftButtonText = leftButtonText;
		mRightButtonText = rightButtonText;
		mLeftClickListener = leftClickListener;
		mRightClickListener = rightClickListener;
		multipleFolderIDs = folderIDs;
		isMultiple = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// navigation bar color
		Utils.darkThemeNavigationBarColor(this);

		// setContentView
		setContentView(R.layout.settings_bottom_folder);
		// The views must be found before setupRatio and the text setters, since those use them
		// without null checks.
		getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

		findViews();
		setupRatio();
		setRecycler();

		// setTitle
		setTitle(mTitle);

		// setButton
		setLeftButtonText(mLeftButtonText);
		setRightButtonText(mRightButtonText);
		setClickListener(mLeftClickListener, mRightClickListener);
	}

	private void setupRatio() {
		ViewGroup.LayoutParams params1 = bottomSheet.getLayoutParams();

		final int maxheight;
		final int minButtonTopMargin;
		final int buttonHeight;

		// specify height to take up full screen
		params1.height = Utils.SCREEN_HEIGHT;

		// The sheet is forced to full screen height; this becomes the button bar's lowest reach
		// when fully expanded.
		maxheight = params1.height;
		buttonHeight = Utils.dp2px(62);
		// Top margin for the collapsed sheet: 560 − 62 + 8 = 506 dp. The 62 dp bar then spans
		// 506–568 dp, tied to the 560 dp peek height set below.
		minButtonTopMargin = Utils.dp2px(560) - buttonHeight + Utils.dp2px(8);

		// marginParams
		RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
		marginParams.topMargin = minButtonTopMargin;
		sheetButton.setLayoutParams(marginParams);

		// Keeps the peek height from being raised by the system gesture inset, so the button
		// margin above still lines up.
		getBehavior().setGestureInsetBottomIgnored(true);
		getBehavior().setPeekHeight(Utils.dp2px(560));

		// keep the button at the bottom of the visible sheet while it slides
		getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {

			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				// slideOffset runs from 0 at peek to 1 when expanded. The margin moves linearly
				// from minButtonTopMargin to maxheight − buttonHeight, so at 1 the bar sits flush
				// with the bottom of the sheet. Negative offsets, seen while sliding toward
				// hidden, pin the margin at the collapsed value.
				if (slideOffset > 0) {
					marginParams.topMargin = (int) ((maxheight - buttonHeight - minButtonTopMargin) * slideOffset + minButtonTopMargin);
				} else {
					marginParams.topMargin = minButtonTopMargin;
				}
				// The params object is edited in place, so it is set again to request a new
				// layout.
				sheetButton.setLayoutParams(marginParams);
			}
		});
	}

	private void findViews() {
		bottomSheet = this.findViewById(R.id.bottomSheet);
		sheetButton = this.findViewById(R.id.sheet_button);
		mTitleView = this.findViewById(R.id.sheet_title);
		mLeftButton = this.findViewById(R.id.negative);
		mRightButton = this.findViewById(R.id.positive);
	}

	private void setRecycler() {
		sRecyclerView = this.findViewById(R.id.sheet_recyclerView);

		sRecyclerView.setHasFixedSize(true);
		sRecyclerView.setLayoutManager(new GridLayoutManager(c, 3));

		// Reloaded from the database each time onCreate runs, replacing the empty starting list.
		sArray = Utils.db.getAllFolderPos();

		if (isMultiple) {
			sAdapter = new SFolderAdapter(c, sArray, multipleFolderIDs);
		}
		else {
			sAdapter = new SFolderAdapter(c, sArray);
		}

		// Starts single choice with no cell highlighted.
		sAdapter.setPosition(-1);
		sRecyclerView.setAdapter(sAdapter);
	}

	/**
	 * Ignores null. Needs mTitleView, so it works only after onCreate.
	 */
	public void setTitle(String text) {
		if (text != null) {
			mTitleView.setText(text);
		}
	}

	private void setLeftButtonText(String text) {
		if (text != null) {
			mLeftButton.setText(text);
		}
	}

	private void setRightButtonText(String text) {
		if (text != null) {
			mRightButton.setText(text);
		}
	}

	private void setClickListener(View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
		mLeftButton.setOnClickListener(leftClickListener);
		mRightButton.setOnClickListener(rightClickListener);
	}

	public int getSFolderPosition() {
		return sAdapter.getPosition();
	}

	public void setSFolderPosition(int position) {
		sAdapter.setPosition(position);
	}

	/**
	 * Returns -1 in single choice when no folder is picked.
	 */
	public long getSFolderId() {
		return sAdapter.getFolderId();
	}

	public int getSelectedCount() {
		return sAdapter.getSelectedCount();
	}

	/**
	 * Returns the adapter's own array, keyed by grid position. Pass a key to getSelectedFolderID
	 * to get the folder id.
	 */
	public SparseBooleanArray getSelectedIds() {
		return sAdapter.getSelectedIds();
	}

	/**
	 * arrayPosition is an index into the loaded folder list, such as a key from getSelectedIds.
	 */
	public int getSelectedFolderID(int arrayPosition) {
		return sAdapter.getItem(arrayPosition).getId();
	}
}
