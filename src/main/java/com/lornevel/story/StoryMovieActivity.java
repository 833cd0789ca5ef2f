/*
 * Builds an editable photo-movie preview of one memo: the memo's existing photos, each with its
 * caption, are handed to a StoryPresenter. That presenter renders them on a GLTextureView with a
 * chosen transition and optional music. A cover card with the photo, folder label and title shows
 * first, and the first play, transition or music tap animates it away to reveal the GL view. Two
 * horizontal lists drive the choices and share the activity's transferIndex, musicIndex and
 * musicItems with the click handlers. Those selections and the user's added tracks are saved to
 * preferences on back and read again at the next start.
 */
package com.lornevel.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.lib.photomovie.PhotoMovieFactory;
import com.lornevel.lib.photomovie.render.GLTextureView;
import com.lornevel.lib.photomovie.sample.IStoryView;
import com.lornevel.lib.photomovie.sample.widget.SpaceItemDecoration;
import com.lornevel.lib.photomovie.sample.widget.TransferItem;
import com.lornevel.lib.photomovie.sample.widget.musicItem;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoryMovieActivity extends BaseActivity implements IStoryView ,View.OnClickListener {

	/**
	 * Owns playback and rendering; every play, pause, music and transition change in this activity
	 * goes through it.
	 */
	private StoryPresenter mStoryPresenter = new StoryPresenter() ;

	private RecyclerView musicPanel, transferPanel;
	private TextView transferTab, musicTab, subtitleTab;
	private TextView currentTime, totalTime;
	private SeekBar movieSeekBar ;
	private ImageView moviePlay ;
	private GLTextureView mGLTextureView;
	private ObliqueView obliqueView;
	private SlantedTextView slantView;
	private CardView cardView;
	private TextView titleView;
	private boolean isVertical ;
	private View mFloatAddView ;
	
	private static final int REQUEST_MUSIC = 234 ;

	/**
	 * Photo paths given to the presenter; an entry may end with the separator and its caption
	 * trimmed from the memo's HTML.
	 */
	private ArrayList<String> datas = new ArrayList<>();
	/**
	 * Only assigned through the IStoryView setTransfers callback; initTransferPanel passes it to
	 * the adapter, so that callback must have run by then.
	 */
	private List<TransferItem> transferItems;

	/**
	 * Position of the selected transition in transferItems, shown by the check mark in
	 * TransferAdapter.
	 */
	private int transferIndex = 0;
	private MusicAdapter musicAdapter;
	/**
	 * Position 0 is the add-track button, position 1 is the no-music entry, and user tracks start
	 * at position 2.
	 */
	private List<musicItem> musicItems = new ArrayList<>();
	/**
	 * Count of music image indices cycled through, 0 to 11; with the two fixed entries, a list
	 * under 14 items still has a free image.
	 */
	private static final int MUSIC_IMGRES_SIZE = 12;
	/**
	 * Selected position in musicItems; 1 means no music, and only values above 1 are passed to the
	 * presenter as a track.
	 */
	private int musicIndex = 1;
	private TransferAdapter transferAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_movie_activity);
		Window w = getWindow();
		w.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
		
		mGLTextureView  = findViewById(R.id.gl_texture);

		cardView = findViewById(R.id.cardView);
		slantView = findViewById(R.id.slantView);
		obliqueView = findViewById(R.id.obliqueView_cover);
		titleView = findViewById(R.id.titleView);
		moviePlay = findViewById(R.id.movie_play);
		movieSeekBar = findViewById(R.id.movie_seekBar);
		currentTime = findViewById(R.id.movie_current_time);
		totalTime = findViewById(R.id.movie_total_time);
		musicPanel = findViewById(R.id.music_panel);
		transferPanel = findViewById(R.id.transfer_panel);
		transferTab = findViewById(R.id.movie_transfer_tab);
		musicTab = findViewById(R.id.movie_music_tab);
		subtitleTab = findViewById(R.id.movie_subtitle_tab);

		findViewById(R.id.topView).setPadding(Utils.dp2px(10),Utils.getStatusBarHeight(this),Utils.dp2px(10),0);

		// Card is the screen width minus a 24 dp margin, at a 4:3 ratio; with a 1080 px screen and
		// a 72 px margin it is 1008 by 756, and the slanted label is 302 px square.
		int width = Utils.SCREEN_WIDTH - Utils.dp2px(24);
		ViewGroup.LayoutParams lp = cardView.getLayoutParams();
		lp.width = width ;
		lp = cardView.getLayoutParams();
		lp.height =  width * 3/4;
		
		int slantWidth = width * 3 / 10;
		slantView.getLayoutParams().width = slantWidth;
		slantView.getLayoutParams().height = slantWidth;
		
		// Subtitles start on but the tab is disabled until a transition that allows them is
		// chosen.
		subtitleTab.setEnabled(false);
		subtitleTab.setSelected(true);
		Utils.subtitle = true ;
		
		//data
		long id = getIntent().getLongExtra("id", 1) ;
		Memo memo = Utils.db.getMemo(id);
		Folder folder = Utils.db.getMemoFolder(id);
		slantView.setText(folder.getName());
		slantView.setTypeface(Utils.getStringTypeface(memo.getFont()));
		slantView.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));
		slantView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));

		if(!TextUtils.isEmpty(memo.getTitle())){
			titleView.setText(HtmlUtils.fromHtml(this, memo.getTitle()).toString().trim());
			titleView.setTypeface(Utils.getStringTypeface(memo.getFont()));
			titleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));
			titleView.setVisibility(View.VISIBLE);
			obliqueView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));
			obliqueView.setVisibility(View.VISIBLE);
		}

		String path = getIntent().getStringExtra("path") ;
		Glide.with(this)
				.load(path)
				.apply(new RequestOptions().centerCrop())
				.into((ImageView)findViewById(R.id.imageView)) ;

		// Decides later in cardViewAnimation whether the card keeps its height and whether the GL
		// view appears at once.
		isVertical = isBitmapVertical(path);
		// Runs before setDataSource, because datas is filled here.
		initStoryData(memo);
		mStoryPresenter.attachView(this, movieSeekBar, totalTime, currentTime) ;
		mStoryPresenter.setDataSource(datas);

		initTransferPanel();
		initMusicPanel();
		// Must follow both panel inits: it reads musicItems.size() and notifies both adapters.
		setupLastPanel();

		findViewById(R.id.save_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		moviePlay.setOnClickListener(this);
		transferTab.setOnClickListener(this);
		musicTab.setOnClickListener(this);
		subtitleTab.setOnClickListener(this);

	}

	private void initStoryData(Memo memo) {
		// Splits the memo HTML into blocks and keeps only image blocks whose photo file exists. A
		// block is the image data, then optionally a caption part after its separator. The image
		// data may hold a gallery part after another separator, and only the gallery's first file
		// is added, without caption.
		if (!Utils.isEmpty(memo.getHtml())) {
			String[] memos = memo.getHtml().split("\u3014\u2235\u3015");
			for (String s : memos) {
				if (s.startsWith("\u3014img\u3015")) {
					// Drops the five-character image prefix just tested.
					s = s.substring(5);
					String[] look = s.split("\u3014\uff04\u3015");
					String[] gallery =null;
					if(look[0].contains("\u3014%\u3015")){
						String[] images = look[0].split("\u3014%\u3015");
						gallery = images[1].split("\u2015");
						look[0] = images[0];
					}
					// The first field of the image data is the file name under the photo
					// directory.
					String[] img_data = look[0].split("\u2015");
					String picPath = PathUtils.DIRECTORY_PHOTO + img_data[0];
					if (PathUtils.fileExists(picPath)) {
						if (look.length > 1) {
							picPath += "\u2015" + HtmlUtils.fromHtml(this, look[1]).toString().trim();
						}
						datas.add(picPath);
					}
					if(gallery !=null){
						picPath = PathUtils.DIRECTORY_PHOTO + gallery[0] ;
						if (PathUtils.fileExists(picPath)) {
							datas.add(picPath);
						}
					}
				}
			}
		}
	}

	private void setupLastPanel() {
		// Stored value is the transition index and music index joined by the separator, written by
		// saveStoryMovie on exit.
		String story_movie = Utils.pref.getString("storyMovie","");
		if(!TextUtils.isEmpty(story_movie)){
			String[] strings = story_movie.split("\u2015");
			transferIndex = Integer.parseInt(strings[0]);
			musicIndex = Integer.parseInt(strings[1]);
			// Guards against a saved track that failed to load; saved "3―4" with only three music
			// items resets musicIndex to 1, no music.
			if (musicIndex >= musicItems.size()) musicIndex = 1;
			subtitleTab.setEnabled(transferIndex == 2 || transferIndex == 5);
			subtitleTab.setCompoundDrawablesWithIntrinsicBounds(0, subtitleTab.isEnabled() ? R.drawable.ic_oval_accent : R.drawable.ic_oval_trans, 0, 0);
			int c = transferAdapter.getItemCount() ;
			// The "selection" payload makes the partial bind refresh only the check marks, not the
			// whole item.
			transferAdapter.notifyItemRangeChanged(0, c ,"selection");
			c = musicAdapter.getItemCount() ;
			// Starts at 1 because position 0, the add button, never shows a check.
			musicAdapter.notifyItemRangeChanged(1, c ,"selection");
		}

		// Restores the music tab when it was the one open at the last exit; 0 keeps the transition
		// tab shown by default.
		if(Utils.pref.getInt("storyTab",0) == 1){
			changePanel(musicPanel, transferPanel);
			selectedTab(musicTab, transferTab);
		}
	}

	@Override
	public GLTextureView getGLView() {
		return mGLTextureView;
	}

	@Override
	public void setTransfers(List<TransferItem> transferItems) {
		this.transferItems = transferItems;
	}

	/**
	 * Reads only the image bounds, not the pixels. When EXIF says 90 or 270 degrees, width and
	 * height are swapped. A 4000x3000 file rotated 90 counts as 3000 wide by 4000 high, so it is
	 * vertical, and a square also counts as vertical.
	 */
	private boolean isBitmapVertical(String path) {
		int w, h ;
		int orientation = BitmapUtils.GetExifOrientation(path);
		if (orientation == 90 || orientation == 270) {
			w = 1 ;
		}else {
			w = 0;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int oldWidth = w > 0 ? options.outHeight : options.outWidth;
		int oldHeight = w > 0 ? options.outWidth : options.outHeight;
		return oldHeight >= oldWidth;
	}

	/**
	 * The GL view becomes visible only once the cover card has been animated away, so this tells
	 * whether the movie has started.
	 */
	private boolean checkInit(){
		return mGLTextureView.getVisibility() == View.VISIBLE ;
	}
	
	public void onMusicClick() {
		// 1002 is the request code matched in onRequestPermissionsResult, which retries this
		// method once the permission is granted.
		if(PermissionUtils.checkAudioPermission(this, 1002)){
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("audio/*");

			Utils.callActivityForResult(this,intent,REQUEST_MUSIC);
		}
	}

	public void initTransferPanel() {
		transferTab.setSelected(true);
		transferAdapter = new TransferAdapter(transferItems);
		transferPanel.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
		transferPanel.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.dimen_6)));
		transferPanel.setAdapter(transferAdapter);
	}

	public void initMusicPanel() {
		// The two fixed entries are added first so user tracks always begin at position 2.
		musicItems.add(new musicItem(R.drawable.ic_story_add, getString(R.string.vivi_031),null));
		musicItems.add(new musicItem(R.drawable.ic_story_no, getString(R.string.vivi_051),null));
		// Saved tracks are entries joined by a separator, each holding an image index and a file
		// path; entries with fewer than two fields or a missing file are skipped.
		String story_music = Utils.pref.getString("storyMusicItems","");
		if(!TextUtils.isEmpty(story_music)){
			String[] music = story_music.split("\u3014%\u3015");
			for (String s : music) {
				String[] m = s.split("\u2015");
				if(m.length < 2){
					continue;
				}
				File mFile = new File(m[1]);
				if(mFile.exists()){
					//m[0] xml idx
					int idx = Integer.parseInt(m[0]);
					Uri uri = Uri.fromFile(mFile);
					// The image index picks the drawable named ic_story_music_ plus the index as
					// formatted by Utils.doubleString.
					int musicImgRes = getResources().getIdentifier("ic_story_music_" + Utils.doubleString(idx), "drawable", getPackageName());
					String musicTxt = PathUtils.getFileName(this, uri);
					musicItems.add(new musicItem(idx,musicImgRes, musicTxt, uri));
				}
			}
		}
		musicAdapter = new MusicAdapter(this, musicItems);
		musicPanel.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		musicPanel.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.dimen_6)));
		musicPanel.setAdapter(musicAdapter);
	}

	@Override
	public void onClick(View view) {
		Utils.playAnimateButton(view);
		// The button animation plays even when the click is then dropped by Utils.clickInterval().
		if(!Utils.clickInterval()){
			return;
		}
		switch (view.getId()){
			case R.id.save_btn:
				// Saving needs a started movie; before the first play a toast is shown instead.
				if(!checkInit()){
					Utils.ShowToast(this,getString(R.string.vivi_095));
					return;
				}
				mStoryPresenter.saveVideo();
				break;
			case R.id.cancel_btn:
				onBackPressed();
				break;
			case R.id.movie_play:
				moviePlay.setSelected(!moviePlay.isSelected());
				if(moviePlay.isSelected()){
					// First play while the cover is shown starts the movie. It reapplies the
					// chosen user track, if any, then the selected transition after 200 ms. Later
					// toggles only resume or pause the presenter and GL view together.
					if(cardView.getVisibility() == View.VISIBLE){
						cardViewAnimation();
						if(musicAdapter.getItemCount() > 2){
							if(musicIndex > 1){
								mStoryPresenter.setMusic(musicItems.get(musicIndex).uri);
							}
						}
						new Handler().postDelayed(() -> mStoryPresenter.onTransferSelect(transferItems.get(transferIndex)), 200);
					}else{
						mStoryPresenter.onResume();
						mGLTextureView.onResume();
					}
				}else {
					mStoryPresenter.onPause();
					mGLTextureView.onPause();
				}
				break;
			case R.id.movie_transfer_tab:
				changePanel(transferPanel,musicPanel);
				selectedTab(transferTab, musicTab);
				break;
			case R.id.movie_music_tab:
				changePanel(musicPanel,transferPanel);
				selectedTab(musicTab, transferTab);
				break;
			case R.id.movie_subtitle_tab:
				// Only toggles when a subtitle-capable transition is selected; the global
				// Utils.subtitle flag carries the choice.
				if(subtitleTab.isEnabled()) {
					subtitleTab.setSelected(!subtitleTab.isSelected());
					subtitleTab.setCompoundDrawablesWithIntrinsicBounds(0, subtitleTab.isSelected() ? R.drawable.ic_oval_accent:R.drawable.ic_oval_trans, 0, 0);
					//set subtitle
					Utils.subtitle = subtitleTab.isSelected() ;
				}
				break;
		}
	}

	/**
	 * Does nothing if the panel is already visible, so a repeated tab tap does not replay the
	 * slide-in.
	 */
	private void changePanel(View showPanel, View hidePanel){
		if(showPanel.getVisibility() != View.VISIBLE){
			hidePanel.setVisibility(View.GONE);
			showPanel.setVisibility(View.VISIBLE);
			showPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_pager));
		}
	}


	private void selectedTab(View selected, View deselected){
		if(!selected.isSelected()){
			selected.setSelected(true);
			deselected.setSelected(false);
		}
	}

	private void cardViewAnimation(){
		// The 400 ms AutoTransition animates the card's size change, and the delayed hide below
		// waits the same 400 ms.
		Transition transition = new AutoTransition();
		transition.setDuration(400);
		TransitionManager.beginDelayedTransition(cardView, transition);

		cardView.getLayoutParams().width = mGLTextureView.getLayoutParams().width;
		// Width was just set to the GL view's width, so the vertical case keeps the card's current
		// height: 1008 * 756 / 1008 = 756. Landscape takes the GL view's height.
		cardView.getLayoutParams().height = isVertical ? mGLTextureView.getLayoutParams().width * cardView.getLayoutParams().height / cardView.getLayoutParams().width : mGLTextureView.getLayoutParams().height;
		cardView.requestLayout();
		cardView.invalidate();

		// Vertical photos fade the GL view in at once; otherwise it only appears when the card is
		// hidden after 400 ms.
		if(isVertical){
			mGLTextureView.setVisibility(View.VISIBLE);
			mGLTextureView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		}

		slantView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		titleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		new Handler().postDelayed(() -> {
			mGLTextureView.setVisibility(View.VISIBLE);
			cardView.setVisibility(View.GONE);
			cardView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.intro_fade_out));

			slantView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
		}, 400);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_MUSIC && data != null){
				Uri musicUri = data.getData();
				// Picks a random image index and moves it to one no other track uses, then appends
				// the track. swapData selects the new last item. If the movie is running it is
				// resumed if paused and switched to the new music.
				int idx = musicImgRes((int) (Math.random() * MUSIC_IMGRES_SIZE));
				int musicImgRes = getResources().getIdentifier("ic_story_music_" + Utils.doubleString(idx), "drawable", getPackageName());
				String musicTxt = PathUtils.getFileName(this, musicUri);
				musicItems.add(new musicItem(idx, musicImgRes, musicTxt, musicUri));
				musicAdapter.swapData(musicItems);
				musicPanel.smoothScrollToPosition(musicAdapter.getItemCount() - 1);
				if(mGLTextureView.getVisibility() == View.VISIBLE){
					if(!moviePlay.isSelected()){
						moviePlay.setSelected(true);
						mGLTextureView.onResume();
					}

					mStoryPresenter.setMusic(musicUri);
					mStoryPresenter.onPrepare();
				}
			}else if(requestCode == Utils.REQUEST_PICK_IMAGE && data != null){
				// The selection list is read from the "extra.SELECTION" extra and turned into file
				// paths for the presenter.
				List<Uri> mSelected = data.getParcelableArrayListExtra("extra.SELECTION") ;
				ArrayList<String> datas = new ArrayList<>();
				for (int i = 0; i < mSelected.size(); i++) {
					datas.add(PathUtils.getPathFromUri(this, mSelected.get(i)));
				}
				mStoryPresenter.onPhotoPick(datas);
				mFloatAddView.setVisibility(View.VISIBLE);
			}
		}
		// Cleared for every result, including cancelled ones.
		Utils.lockState2 = false ;
	}

	/**
	 * Starting at musicImg, walks forward with wrap-around (11 goes to 0) until no item's drawable
	 * matches. With 14 or more items the value is returned unchecked, which also ends the
	 * recursion. Example: if 5 and 6 are taken, 5 becomes 7.
	 */
	private int musicImgRes(int musicImg){
		if(musicItems.size() < (MUSIC_IMGRES_SIZE + 2)) {
			int imgId = getResources().getIdentifier("ic_story_music_" + Utils.doubleString(musicImg), "drawable", getPackageName());
			for (musicItem item : musicItems) {
				if (item.imgRes == imgId) {
					musicImg++;
					if (musicImg == MUSIC_IMGRES_SIZE) {
						musicImg = 0;
					}
					musicImg = musicImgRes(musicImg);
					break;
				}
			}
		}
		return musicImg;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only while play is on, so onResume resumes exactly what was paused.
		if(moviePlay.isSelected()) {
			mStoryPresenter.onPause();
			mGLTextureView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(moviePlay.isSelected()){
			mStoryPresenter.onResume();
			mGLTextureView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mStoryPresenter.detachView() ;
	}

	@Override
	public void onBackPressed() {
		// Labels fade while the activity finishes; preferences are written after
		// super.onBackPressed().
		exitAnimation();
		super.onBackPressed();
		nfinish();
	}

	private void nfinish() {
		//save music
		savePrefStoryMusic() ;

		saveStoryMovie();

		saveSelectedTab();
	}

	private void saveSelectedTab(){
		// 0 means transition tab and 1 music tab, as read by setupLastPanel.
		int tabId = transferTab.isSelected() ? 0 : 1;
		Utils.savePrefs("storyTab", tabId);
	}

	private void saveStoryMovie(){
		Utils.savePrefs("storyMovie", transferIndex + "\u2015" + musicIndex);
	}

	/**
	 * Skips the two fixed entries and writes "index―path" entries joined by the separator, the
	 * same format initMusicPanel parses. The content Uri is turned into a file path because the
	 * reader opens it as a File.
	 */
	private void savePrefStoryMusic() {
		StringBuilder story_music = new StringBuilder();
		for (int i = 2; i < musicItems.size(); i++) {
			Uri mUri = musicItems.get(i).uri;
			if (mUri != null) {
				int idx = musicItems.get(i).index;
				String path = PathUtils.getPathFromUri(this, mUri);
				if (story_music.length() > 0) {
					story_music.append("\u3014%\u3015");
				}
				story_music.append(idx).append("\u2015").append(path);
			}
		}
		Utils.savePrefs("storyMusicItems", story_music.toString());
	}

	/**
	 * Shares the activity's musicItems list and musicIndex; the click handlers change both and
	 * then notify this adapter.
	 */
	public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder>{

		Context context ;
		List<musicItem> items ;

		public MusicAdapter(Context context, List<musicItem> items) {
			this.context = context;
			this.items = items ;
			// Item ids come from each item's drawable id, so the two fixed entries and tracks with
			// different images get distinct ids.
			setHasStableIds(true);
		}

		@NonNull
		@Override
		public MusicHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_audio_item,viewGroup,false) ;
			return new MusicHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull MusicHolder musicHolder, int position) {
			musicItem item = items.get(position);
			musicHolder.img.setImageResource(item.imgRes);
			// The add button gets the accent background with black tint, the no-music entry a dark
			// grey background, and tracks a transparent one.
			if(position == 0) {
				musicHolder.img.setBackgroundColor(ContextCompat.getColor(StoryMovieActivity.this, R.color.vivi_accent));
				musicHolder.img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
				musicHolder.txt.setTextColor(Color.BLACK);
			}else{
				musicHolder.img.setBackgroundColor(position == 1 ? Color.DKGRAY: Color.TRANSPARENT);
				musicHolder.img.clearColorFilter();
				musicHolder.txt.setTextColor(Color.WHITE);
			}
			musicHolder.txt.setText(item.name);
			// The delete button's state is kept on the view, so it is cleared here and a recycled
			// holder does not carry it to its new position.
			musicHolder.deleteView.setSelected(false);
			musicHolder.deleteView.setVisibility(View.GONE);
			// Position 0 is excluded so the add button never shows a check.
			musicHolder.checkImg.setVisibility((position > 0 && musicIndex == position) ? View.VISIBLE:View.GONE);
		}

		@Override
		public void onBindViewHolder(MusicHolder holder, int position, List<Object> payloads) {
			// An empty payload list means a full bind; a "selection" payload refreshes only the
			// check mark.
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				for(Object object: payloads){
					if(object instanceof String && TextUtils.equals((String) object,"selection")){
						holder.checkImg.setVisibility((position > 0 && musicIndex == position) ? View.VISIBLE:View.GONE);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Makes the last item the selected track, which is how a newly picked track becomes the
		 * current music.
		 */
		public void swapData(List<musicItem> dataSource) {
			setItems(dataSource);
			musicIndex = getItemCount() - 1;
			notifyDataSetChanged();
		}

		public void setItems(List<musicItem> items) {
			this.items = items;
		}

		public musicItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).imgRes;
		}

		public class MusicHolder extends RecyclerView.ViewHolder{
			ImageView img ;
			ImageView checkImg ;
			ImageView deleteView ;
			TextView txt ;

			private MusicHolder(@NonNull View itemView) {
				super(itemView);
				img = itemView.findViewById(R.id.audio_img);
				checkImg = itemView.findViewById(R.id.audio_check) ;
				deleteView = itemView.findViewById(R.id.deleteView);
				txt = itemView.findViewById(R.id.audio_txt) ;

				// Position 0 opens the audio picker. Position 1 selects no music and clears it
				// from a running movie, doing nothing if it is already selected. Any other
				// position selects that track, starts the movie if the cover is still shown, and
				// loads the track; the presenter is prepared 200 ms later.
				itemView.setOnClickListener(view -> {
					Utils.playAnimateButton(view);
					final int position = getAbsoluteAdapterPosition() ;

					if(position == 0){
						onMusicClick();
					}else{
						if(position == 1){
							if(musicIndex == 1){
								return ;
							}
							musicIndex = position ;
							musicAdapter.notifyItemRangeChanged(0, getItemCount() ,"selection");
							if(!mStoryPresenter.isPlaying()){
								return ;
							}
							if(mGLTextureView.getVisibility() == View.VISIBLE){
								mStoryPresenter.setMusic(null);
							}
						}else{
							musicIndex = position ;
							musicAdapter.notifyItemRangeChanged(0, getItemCount() ,"selection");

							if(cardView.getVisibility() == View.VISIBLE){
								cardViewAnimation();
							}

							if(!moviePlay.isSelected()){
								moviePlay.setSelected(true);
								mGLTextureView.onResume();
							}

							mStoryPresenter.setMusic(items.get(position).uri);
							new Handler().postDelayed(() -> mStoryPresenter.onPrepare(), 200);
						}
					}
				});

				// Only user tracks (position 2 and up) toggle the delete button; the fixed entries
				// ignore long presses but still consume them.
				itemView.setOnLongClickListener(v -> {
					final int position = getAbsoluteAdapterPosition() ;
					if(position > 1) {
						Utils.playAnimateButton(v);
						if (deleteView.getVisibility() == View.VISIBLE) {
							Animation animFadeOut = AnimationUtils.loadAnimation(context, R.anim.n_fade_out);
							deleteView.startAnimation(animFadeOut);
							deleteView.setVisibility(View.GONE) ;
							deleteView.setSelected(false);
						} else {
							Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.photo_fade_in);
							deleteView.startAnimation(animFadeIn);
							deleteView.setVisibility(View.VISIBLE) ;
							deleteView.setSelected(true);
						}

					}
					return true;
				});

				deleteView.setOnClickListener(view -> {
					Utils.playAnimateButton(view);
					int position = getAbsoluteAdapterPosition() ;
					deleteView.setSelected(false);

					// Removes from musicItems, which is the same list the adapter holds unless
					// swapData was given another one.
					musicItems.remove(position);
					//update data
					if(musicIndex == position){
						musicIndex = 1 ;
						notifyDataSetChanged();
						// item isplay ?
						if(moviePlay.isSelected() && mGLTextureView.getVisibility() == View.VISIBLE){
							moviePlay.setSelected(false);
							new Handler().postDelayed(() -> {
                                        mStoryPresenter.setMusic(null);
                                        mStoryPresenter.onPrepare();
                                    }, 200);
						}
					}else{
						if(musicIndex > position){
							musicIndex-- ;
						}
						notifyItemRemoved(position);
					}
				});
			}
		}
	}

	/**
	 * Check marks follow the activity's transferIndex; ids come from each item's drawable id.
	 */
	public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.TransferHolder>{

		List<TransferItem> items ;

		public TransferAdapter(List<TransferItem> items) {
			this.items = items ;
			setHasStableIds(true);
		}

		@NonNull
		@Override
		public TransferHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_transfer_item,viewGroup,false) ;
			return new TransferHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull TransferHolder transferHolder, int position) {
			TransferItem item = items.get(position);
			transferHolder.img.setImageResource(item.imgRes);
			transferHolder.txt.setText(item.name);
			transferHolder.checkImg.setVisibility((transferIndex == position) ? View.VISIBLE: View.GONE);
		}

		@Override
		public void onBindViewHolder(TransferHolder holder, int position, List<Object> payloads) {
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				for(Object object: payloads){
					if(object instanceof String && TextUtils.equals((String) object,"selection")){
						holder.checkImg.setVisibility((transferIndex == position) ? View.VISIBLE: View.GONE);
					}
				}
			}
		}

		public void swapData(List<TransferItem> dataSource) {
			setItems(dataSource);
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void setItems(List<TransferItem> items) {
			this.items = items;
		}

		public TransferItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).imgRes;
		}

		public class TransferHolder extends RecyclerView.ViewHolder{
			ImageView img ;
			ImageView checkImg ;
			TextView txt ;

			private TransferHolder(@NonNull View itemView) {
				super(itemView);

				img = itemView.findViewById(R.id.transfer_img);
				checkImg = itemView.findViewById(R.id.transfer_check) ;
				txt = itemView.findViewById(R.id.transfer_txt) ;
				
				itemView.setOnClickListener(view -> {
					Utils.playAnimateButton(view);
					// Selects the tapped transition and refreshes every item. Subtitles are
					// enabled only at indices 2 and 5, and the icon is lit only when the tab is
					// also selected. The movie is then started or resumed, the chosen user track
					// reapplied, and the transition applied 200 ms later.
					transferIndex = getAbsoluteAdapterPosition();
					transferAdapter.notifyDataSetChanged();

					subtitleTab.setEnabled(transferIndex == 2 || transferIndex == 5);
					subtitleTab.setCompoundDrawablesWithIntrinsicBounds(0, subtitleTab.isEnabled() && subtitleTab.isSelected() ? R.drawable.ic_oval_accent:R.drawable.ic_oval_trans, 0, 0);

					if(cardView.getVisibility() == View.VISIBLE){
						cardViewAnimation();
					}

					if(!moviePlay.isSelected()){
						moviePlay.setSelected(true);
						mGLTextureView.onResume();
					}

					if(musicAdapter.getItemCount() > 2){
						if(musicIndex > 1){
							mStoryPresenter.setMusic(musicItems.get(musicIndex).uri);
						}
					}
					new Handler().postDelayed(() -> mStoryPresenter.onTransferSelect(items.get(transferIndex)), 200);
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Retries the music picker only when the first result is granted for request 1002.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1002) {
			onMusicClick();
		}
	}

	private void exitAnimation(){
		// Only acts while the cover card is shown; after the movie starts these views are already
		// hidden.
		if(cardView.getVisibility() == View.VISIBLE){
			slantView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			if(titleView.getVisibility() == View.VISIBLE){
				titleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			}
			if(obliqueView.getVisibility() == View.VISIBLE){
				obliqueView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			}
			slantView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			obliqueView.setVisibility(View.GONE);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * True when the presenter's movie type is SCALE_TRANS or MIX.
	 */
	private boolean subTitleMovieType(){
		return mStoryPresenter.getMovieType() == PhotoMovieFactory.PhotoMovieType.SCALE_TRANS
				|| mStoryPresenter.getMovieType() == PhotoMovieFactory.PhotoMovieType.MIX;
	}
}
