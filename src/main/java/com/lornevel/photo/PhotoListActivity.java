/*
 * Lists diary entries that have image attachments, either all of them or those of one chosen
 * month, and opens them on tap. memoListArray queries Utils.db with the image marker, optionally
 * reversing the result, and PhotoListAdapter displays it. UpdatePhotoList repeats this after a
 * change of month or mode, or when an edited entry reports a change. The monthly and jump toggles
 * are saved in preferences, while the sort order lives only in the selected state of its button. A
 * tap on an item either opens the entry in ViviAddActivity or passes file paths to
 * PhotoFullScreenActivity.
 */
package com.lornevel.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lornevel.dialog.MonthPickerDialog;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class PhotoListActivity extends BaseActivity {

	private int mMonth, mYear;
	private RecyclerView photoList;
	private PhotoListAdapter photoListAdapter;
	private ErrorView photo_empty;
	private TextView t_title, c_year, c_month;
	private ImageView t_jump, t_month, t_sortBy;
	private View t_ym;
	/**
	 * Set once the editor has returned RESULT_OK; onBackPressed then reports RESULT_OK to this
	 * screen's caller.
	 */
	private boolean isUpdateView;
	boolean isMonthly;
	boolean isJump;
	ArrayList<Memo> memoArray = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_list);

		// Order matters: the toolbar shows mYear and mMonth, and initUI's query reads isMonthly
		// and the sort button.
		initDate();
		initToolbar();
		initUI();
	}

	private void initToolbar() {
		t_title = findViewById(R.id.toolbar_title);

		t_jump = findViewById(R.id.toolbar_jump);

		t_ym = findViewById(R.id.toolbar_monthly);
		t_month = findViewById(R.id.toolbar_month);
		t_sortBy = findViewById(R.id.toolbar_sortBy);

		c_year = findViewById(R.id.calendar_year);
		c_month = findViewById(R.id.calendar_month);

		t_title.setText(getString(R.string.profile_47));

		c_year.setText(String.valueOf(mYear));
		c_month.setText(DateUtils.monthName(String.valueOf(mMonth)));

		isJump = Utils.pref.getBoolean("photoListJump", false);
		t_jump.setSelected(isJump);

		isMonthly = Utils.pref.getBoolean("photoListMonthly", false);
		titleYmVisibility();
	}

	private void titleYmVisibility() {
		t_title.setVisibility(isMonthly ? View.GONE : View.VISIBLE);
		t_ym.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
		t_month.setSelected(isMonthly);
	}

	private void initUI() {
		photoList = findViewById(R.id.photoList);
		photo_empty = findViewById(R.id.photos_empty);

		photoList.setHasFixedSize(true);
		photoList.setLayoutManager(new LinearLayoutManager(this));

		memoListArray();
		photoListAdapter = new PhotoListAdapter(this, Glide.with(this), memoArray, isMonthly);
		photoList.setAdapter(photoListAdapter);

		boolean isEmpty = photoListAdapter.getItemCount() == 0;
		emptyPhotoList(isEmpty);
	}
	
	private void emptyPhotoList(boolean isEmpty) {
		photo_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		photoList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	private void memoListArray() {
		// Monthly mode queries by a key made of mYear, a hyphen and Utils.doubleString(mMonth);
		// otherwise every entry with the image marker is fetched.
		memoArray = isMonthly ?
				Utils.db.getMonthlyMemoAttachedFiles("\u3014img\u3015", mYear + "-" + Utils.doubleString(mMonth), 0) : 
				Utils.db.getAllMemoAttachedFiles("\u3014img\u3015", 0);
		
		// Reversing after every reload keeps the chosen sort order; the button starts unselected,
		// so the first load keeps the database order.
		if (t_sortBy.isSelected()) {
			Collections.reverse(memoArray);
		}
	}

	private void UpdateListByDate() {
		c_year.setText(String.valueOf(mYear));
		c_month.setText(DateUtils.monthName(String.valueOf(mMonth)));
		UpdatePhotoList();
	}

	public void UpdatePhotoList() {
		// Does nothing until initUI has created the adapter.
		if (photoListAdapter != null) {
			memoListArray();
			photoListAdapter.swapData(memoArray, isMonthly);
			
			Utils.playLayoutAnimation(this, photoList, 1);
			
			boolean isEmpty = photoListAdapter.getItemCount() == 0;
			emptyPhotoList(isEmpty);
		}
	}

	private void initDate() {
		final GregorianCalendar cal = new GregorianCalendar();
		mYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so adding 1 gives the 1 to 12 range that the prev and
		// next buttons wrap on.
		mMonth = cal.get(Calendar.MONTH) + 1;
	}
	
	public void photoListItemClick(final int position, final ArrayList<String> photoArray, final Memo memo) {
		// t_jump's selected state mirrors isJump, restored from preferences in initToolbar.
		if (t_jump.isSelected()) {
			jumpDiary(memo);
		} else {
			fullscreenPhotoView(position, photoArray);
		}
	}

	public void jumpDiary(Memo memo) {
		// The editor receives the entry through the static Utils.mMemoArray as a one-element list,
		// so position 0 selects it.
		Utils.mMemoArray = new ArrayList<>(Collections.singletonList(memo));

		final Intent intent = new Intent(this, ViviAddActivity.class);
		intent.putExtra("memo_mode", 1);
		intent.putExtra("position", 0);
		intent.putExtra("mimeType", "\u3014img\u3015");
		Utils.callActivityForResult(this, intent, Utils.RESULT_MEMO);
	}

	public void fullscreenPhotoView(int position, ArrayList<String> photoArray) {
		Intent intent = new Intent(this, PhotoFullScreenActivity.class);
		intent.putExtra("position", position);
		// The viewer reads file paths; the list holds image segments (marker, name―template―ratio…).
		ArrayList<String> paths = new ArrayList<>();
		// For example, a segment of the marker followed by "a.jpg―t―1" loses its first five
		// characters and keeps the text before the first separator, giving DIRECTORY_PHOTO +
		// "a.jpg".
		for (String photo : photoArray) paths.add(PathUtils.DIRECTORY_PHOTO + photo.substring(5).split("\u2015")[0]);
		intent.putStringArrayListExtra("photoArray", paths);
		Utils.callActivityForResult(this, intent, Utils.RESULT_NONE);
	}

	public void toolbar(final View v) {
		switch (v.getId()) {
			case R.id.toolbar_close :
				onBackPressed();
				break;
			case R.id.calendar_ym :
				final MonthPickerDialog dialog = new MonthPickerDialog(this, mYear, mMonth);
				
				dialog.setOnDismissListener(dialog1 -> {
					final int selectedYear = dialog.selectedYear;
					final int selectedMonth = dialog.selectedMonth;

					if (dialog.isOK) {
						// Reloads only when the picked year or month differs and the year lies
						// between 1900 and 2100; a year outside that range shows a toast instead.
						if (!(mYear == selectedYear) || !(mMonth == selectedMonth)) {
							if (selectedYear >= 1900 && selectedYear <= 2100) {
								mYear = selectedYear;
								mMonth = selectedMonth;
								UpdateListByDate();
							} else {
								Utils.ShowToast(this, getString(R.string.N_disabledString));
							}
						}
					}
				});
				dialog.show();
				break;
			case R.id.list_ym_prev :
				// Wraps across years: going back from month 1 gives month 12 of the year before,
				// and going forward from 12 gives month 1 of the next year.
				if (mMonth <= 1) {
					mMonth = 12;
					mYear--;
				} else {
					mMonth--;
				}
				UpdateListByDate();
				break;
			case R.id.list_ym_next :
				if (mMonth > 11) {
					mMonth = 1;
					mYear++;
				} else {
					mMonth++;
				}
				UpdateListByDate();
				break;
			case R.id.toolbar_month :
				isMonthly = !isMonthly;
				
				// Saved before the reload so the preference and the new query agree on the mode.
				Utils.savePrefs("photoListMonthly", isMonthly);
				titleYmVisibility();
				UpdatePhotoList();
				break;
			case R.id.toolbar_jump :
				isJump = !isJump;
				
				Utils.savePrefs("photoListJump", isJump);
				t_jump.setSelected(isJump);
				break;
			case R.id.toolbar_sortBy :
				// The adapter flips its current data without a new query; later reloads follow the
				// button's new selected state in memoListArray.
				t_sortBy.setSelected(!t_sortBy.isSelected());
				photoListAdapter.reverseData();
				
				Utils.playLayoutAnimation(this, photoList, 1);
				break;

			default :
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list reloads only when the editor reports a changed entry. Any OK result still marks
		// the view as updated.
		if (requestCode == Utils.RESULT_MEMO && resultCode == RESULT_OK && data != null) {
			if (data.getBooleanExtra("isUpdateView", false)) {
				UpdatePhotoList();
			}
			isUpdateView = true;
		}
		// Cleared for every returning request, including RESULT_NONE from the full-screen view.
		Utils.lockState2 = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	@Override
	public void onBackPressed() {
		// Returns the original intent with RESULT_OK only if an editor has returned OK at least
		// once; in every case the screen closes with a fade-zoom exit.
		if (isUpdateView) {
			setResult(RESULT_OK, getIntent());
		}
		finish();
		overridePendingTransition(0, R.anim.fade_zoom_out);
	}
}
