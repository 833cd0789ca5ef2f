/*
 * Shows a list of image file paths full screen, one swipeable page each, with the starting page
 * and the paths taken from the launching intent. initUI builds a PhotoFullScreenAdapter over the
 * paths and keeps currentPos and the counter text in step through a page listener.
 * photoViewOnClick uses currentPos to choose the file for the info popup or the share chooser. A
 * tap on a page calls clickPhotoView, which slides the top bar in or out. The info popup may first
 * need a media location permission, and onRequestPermissionsResult repeats the click once it is
 * granted.
 */
package com.lornevel.photo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoFullScreenActivity extends BaseActivity {

	private PhotoFullScreenViewPager viewPager;
	private TextView photo_count;
	/**
	 * Index of the visible page, kept equal to the pager's selected item so the info and share
	 * buttons act on the photo on screen.
	 */
	private int currentPos;
	private RelativeLayout topView;
	private String dateStr;

	private PhotoFullScreenAdapter adapter;
	/**
	 * Replaced in initUI by the intent's list; currentPos always indexes into whichever list is
	 * held here.
	 */
	private ArrayList<String> mediaArray = new ArrayList<>();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_fullscreen_view);
		
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
		
		topView = findViewById(R.id.topView);
		// The top bar is padded by the status bar height so its contents sit below the status bar;
		// onConfigurationChanged restores this padding in portrait and removes it in landscape.
		topView.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		
		// findViews must run before initUI, because initUI uses viewPager and photo_count straight
		// away.
		findViews();
		initUI();
	}

	private void findViews() {
		viewPager = findViewById(R.id.photoView_pager);
		photo_count = findViewById(R.id.photoView_count);
	}

	private void initUI() {
		final Intent intent = getIntent();
		
		// Only the presence of the "trash" extra matters, not its value; it hides the share button
		// for the whole session.
		if (intent.hasExtra("trash")) {
			findViewById(R.id.photoView_share).setVisibility(View.GONE);
		}
		
		if (intent.hasExtra("date")) {
			dateStr = intent.getStringExtra("date");
		}
		
		final int position = intent.getIntExtra("position", 0);
		mediaArray = intent.getStringArrayListExtra("photoArray");
		
		adapter = new PhotoFullScreenAdapter(this, Glide.with(this), mediaArray);
		viewPager.setAdapter(adapter);
		// Keeps two pages on each side of the current one alive, so nearby photos stay loaded
		// while swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setPageMarginDrawable(R.drawable.fullscreen_photo_margin);
		viewPager.setCurrentItem(position);
		// The margin drawable is set at once, but the page margin itself is applied only 400 ms
		// after the first page is selected.
		new Handler().postDelayed(() -> viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.dimen_16)), 400);
		
		// A non-empty date extra replaces the counter on every page; otherwise the counter is
		// one-based, so position 2 of 5 paths passes 3 and 5 to the memo_037 format.
		if (!TextUtils.isEmpty(dateStr)) {
			photo_count.setText(dateStr);
		} else {
			photo_count.setText(String.format(getString(R.string.memo_037), (position + 1), mediaArray.size()));
		}

		currentPos = position;
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (!TextUtils.isEmpty(dateStr)) {
					photo_count.setText(dateStr);
				} else {
					photo_count.setText(String.format(getString(R.string.memo_037), (position + 1), mediaArray.size()));
				}

				currentPos = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public void photoViewOnClick(final View v) {
		switch (v.getId()) {
			case R.id.photoView_close :
				nfinish();
				break;
			case R.id.photoView_info :
				
				// The file is checked on disk at click time; if it is missing, the ss_031 toast is
				// shown and no popup opens.
				String fPath = mediaArray.get(currentPos);
				File file = new File(fPath);
				
				if (file.exists()) {
					// Without the permission the popup is not shown here. Once REQUEST_ACCESS_MEDIA_LOCATION
					// is granted, onRequestPermissionsResult clicks the info button again.
					if (PermissionUtils.checkMediaLocationPermission(this, Utils.REQUEST_ACCESS_MEDIA_LOCATION)) {
						new PhotoPopupWindow(this, fPath).show();
					}
				} else {
					Utils.ShowToast(this, getString(R.string.ss_031));
				}
				break;
			case R.id.photoView_share :
				String fileName = mediaArray.get(currentPos);
				File photoFile = new File(fileName);
				if (photoFile.exists()) {
					// The file is shared through the URI from Utils.getFileUri, and
					// FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the chooser read it.
					Uri fileUri = Utils.getFileUri(this, photoFile);
					final Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_STREAM, fileUri);
					share.setType("image/*");
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(share, getString(R.string.title_24)));
					Utils.lockState2 = false;
				} else {
					Utils.ShowToast(this, getString(R.string.ss_031));
				}
				break;
				
			default :
				break;
		}
	}

	public void clickPhotoView() {
		// Visibility is switched first and the slide animation then plays on the view, so after a
		// hide the bar is already GONE when the slide-up ends.
		if (topView.getVisibility() == View.VISIBLE) {
			topView.setVisibility(View.GONE);
			
			Animation slideUp_to_Top = AnimationUtils.loadAnimation(this, R.anim.slide_up_to_top);
			topView.startAnimation(slideUp_to_Top);
		} else {
			topView.setVisibility(View.VISIBLE);
			
			Animation slideDown_from_Top = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
			topView.startAnimation(slideDown_from_Top);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The length check covers an empty result array, and only the first result is read. A
		// grant replays the info click, which runs photoViewOnClick again for the same currentPos.
		if (requestCode == Utils.REQUEST_ACCESS_MEDIA_LOCATION && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				findViewById(R.id.photoView_info).performClick();
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			topView.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			topView.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}
	
	/**
	 * Both the close button and the back key leave through here, so they share the same slide
	 * transition.
	 */
	private void nfinish() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		nfinish();
	}
}
