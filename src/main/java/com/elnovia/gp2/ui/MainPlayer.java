/*
 * Drives the now-playing screen: it shows the current track's tags, album art, position counter
 * and an optional playlist, and passes button, seek and list actions on to MusicPlayService. A
 * bound-service connection gives direct calls such as processPlayRequest, while intent actions
 * sent with startService handle player registration, seek-bar refresh and seeking. Playback index,
 * repeat mode and state live in static fields of MusicPlayService and MusicProvider, which this
 * class both reads and writes. The activity binds in onStart and unbinds in onStop; in onResume it
 * asks for registration, rebuilds the zoom attacher and redraws the track info.
 */
package com.elnovia.gp2.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.util.GPUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

import mrgapless.gapless.player.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MainPlayer extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MusicPlayService.OnStateChangeListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Flipped by the playlist button; while true the list replaces the album art and
	 * updateSongInfo keeps it refreshed.
	 */
	boolean mIsPlaylistShown;
	ListView mLVPlaylist;
	/**
	 * Static, so code outside this instance can reach them; each onCreate rebinds them to the
	 * newest instance's views.
	 */
	public static TextView tVArtist, tVSongTitle, tVAlbum, tVSongTotalDuration,
			tVSongCurrentDuration, tVSongOrder;
	public static ImageButton btnPlay;
	ImageButton btnShuffle, btnRepeat, btnPlaylist;
	public static ImageButton btnPrev, btnNext;
	public static ImageView iVAlbumArt;

	public static SeekBar songProgressBar;

	/**
	 * Cleaned up in onStop, and again before a fresh attacher replaces it on the next onResume.
	 */
	public static PhotoViewAttacher mAttacher;

	/**
	 * Null until prepareListView builds it, and set back to null by the clear action so the next
	 * playlist show rebuilds it.
	 */
	FragmentPlayingAdapter mSongList;

	/**
	 * True while the user drags the seek bar; cleared on release just before moveSong runs.
	 */
	public static boolean isSPBStartTrackingTouch = false;
	/**
	 * Seek-bar progress on the 0 to 1000 scale set in onCreate, captured on release for the MOVE
	 * action.
	 */
	public static int newPBPosition;

	static final String TAG = "MainPlayer";

	/**
	 * Set in onCreate to the most recently created instance, and cleared when that one is
	 * destroyed.
	 */
	public static MainPlayer PlayerAct;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; every call on mService in
	 * this class is guarded by it.
	 */
	boolean mBound = false;
	MusicPlayService mService;

	/**
	 * Receives the service's local binder after bindService in onStart; mService may be used only
	 * while mBound is true.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MusicPlayService.LocalBinder binder = (MusicPlayService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * True from onResume until onPause.
	 */
	public boolean mIsShown;

	public AdView adView;     // 배너 광고

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate..................................");

		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android refuses window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create a banner ad.
		adView = new AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));   // adMob ID
		adView.setAdSize(AdSize.BANNER);

		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		PlayerAct = this;

		setContentView(R.layout.main_player);

		ImageButton btnGotoList = (ImageButton) this
				.findViewById(R.id.btn_gotolist);
		btnGotoList.setOnClickListener(this);

		btnPlaylist = (ImageButton) findViewById(R.id.btn_playlist);
		btnPlaylist.setOnClickListener(this);

		mLVPlaylist = (ListView) findViewById(R.id.mp_lv_playing);
		// Starts hidden; the playlist button swaps it with the album art.
		mLVPlaylist.setVisibility(View.INVISIBLE);

		tVArtist = (TextView) findViewById(R.id.tv_artist);
		tVSongTitle = (TextView) findViewById(R.id.tv_song);
		tVAlbum = (TextView) findViewById(R.id.tv_album);
		iVAlbumArt = (ImageView) findViewById(R.id.iv_albumart);

		songProgressBar = (SeekBar) findViewById(R.id.sb_songprogress);
		songProgressBar.setOnSeekBarChangeListener(this);
		// Progress runs from 0 to 1000 whatever the track length, so positions read from the bar
		// are on that scale, not in milliseconds.
		songProgressBar.setMax(MusicPlayService.pBMax);
		songProgressBar.bringToFront();

		tVSongCurrentDuration = (TextView) findViewById(R.id.tv_currentpos);
		tVSongTotalDuration = (TextView) findViewById(R.id.tv_duration);
		tVSongOrder = (TextView) findViewById(R.id.tv_songorder);

		btnPlay = (ImageButton) findViewById(R.id.btn_play);
		btnPrev = (ImageButton) findViewById(R.id.btn_previous);
		btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnShuffle = (ImageButton) findViewById(R.id.btn_shuffle);
		btnRepeat = (ImageButton) findViewById(R.id.btn_repeat);

		btnPlay.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnShuffle.setOnClickListener(this);
		btnRepeat.setOnClickListener(this);

		LinearLayout llTitle = (LinearLayout) findViewById(R.id.lay1_title);
		llTitle.setOnClickListener(this);

		LinearLayout llClear = (LinearLayout) findViewById(R.id.mp_linear_clear);
		llClear.setOnClickListener(this);

		// 해상도 변경에 따른 layout 배치 변경.
		layout2();
		// Hardware volume keys then change the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, MusicPlayService.class);
		// The connection callback sets mBound later and asynchronously, so mBound can still be
		// false right after this call.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The binding from onStart stands even before it connects, so it is always released. The
		// flag is cleared here by hand because onServiceDisconnected is not called for an explicit
		// unbind.
		unbindService(mConnection);
		mBound = false;
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsShown = false;

		// Stops state callbacks while the screen is hidden; registration is requested again in the
		// next onResume.
		if (mBound) {
			Log.i(TAG, "unregisterOnStateChangeListener");
			mService.unregisterOnStateChangeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsShown = true;

		Log.i(TAG, "registerOnStateChangeListener");
		Intent intent = new Intent(this, MusicPlayService.class);
		// Asks the service to register this player through an intent action; unlike binder calls,
		// this works before the connection from onStart has completed.
		intent.setAction("com.acidzazz.elnovia.action.ACTION_REGISTER_PLAYER");
		startService(intent);

		if (iVAlbumArt != null) {
			// A new attacher each time; the previous one is cleaned up first, as onStop does, in
			// case the screen was only paused.
			if (mAttacher != null) {
				mAttacher.cleanup();
			}
			mAttacher = new PhotoViewAttacher(iVAlbumArt);
		}

		updateSongInfo();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the closing screen slides down.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	/**
	 * Sizes lay1 and lay2 from the screen measured in dp, converting with the factor
	 * 160/densityDpi. At 1080x1920 and 480 dpi the factor is 1/3, giving 360x640 dp; the ratio
	 * 1.78 is not below 1.5, so lay1 gets (640-360)/3 = 93 dp and lay2 stays 360 dp high. At
	 * 1080x1440 and 480 dpi (360x480 dp, ratio 1.33) lay1 gets 120/1.2 = 100 dp and lay2 gets 480
	 * - 3*100 = 180 dp.
	 */
	private void layout2() {

		DisplayMetrics dm = new DisplayMetrics();
		// DensityDpi를 불러오기 위해 WindowManager을 불러온다.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// 현재 해상도에 맞는 DP사이즈를 구한다. DENSITY값은 MEDIA(160.0f)이다.
		int widthDP = (int) ((double) dm.widthPixels * (160.0f / dm.densityDpi));
		int heightDP = (int) ((double) dm.heightPixels * (160.0f / dm.densityDpi));

		Log.i("metrics", "DP - width: " + widthDP + " / height: " + heightDP);

		LinearLayout lay1 = (LinearLayout) findViewById(R.id.lay1);
		LinearLayout lay2 = (LinearLayout) findViewById(R.id.lay2);

		// lay1 width 계산
		int lay1WidthPixel = (int) ((double) widthDP / (160.0f / dm.densityDpi));

		// lay1 height 계산

		// 해상도 세로/가로 비 = h/w
		// 1.5가 기준. 이보다 크면 세로가 긴 핸드폰임.
		boolean isFat = false;
		// Height-to-width ratio; a value below 1.5 marks a wide screen and selects the isFat
		// heights.
		float ratio = (float) heightDP / widthDP;
		if (ratio < 1.5f)
			isFat = true;

		// 기본 높이는 3등분한다.
		int lay1HeightDP = (heightDP - widthDP) / 3;

		if (isFat)
			lay1HeightDP = (int) ((heightDP - widthDP) / 1.2f);

		// Converts dp back to pixels; the int casts truncate, so the result can be a pixel short.
		int lay1HeightPixel = (int) ((double) lay1HeightDP / (160.0f / dm.densityDpi));
		lay1.setLayoutParams(new LinearLayout.LayoutParams(lay1WidthPixel,
				lay1HeightPixel));

		// lay2 width/height 계산
		int lay2HeightDP = widthDP;

		if (isFat)
			lay2HeightDP = heightDP - lay1HeightDP * 3;

		int lay2HeightPixel = (int) ((double) lay2HeightDP / (160.0f / dm.densityDpi));

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				lay1WidthPixel + 1, lay2HeightPixel + 1);
		lay2.setLayoutParams(lParams);

		Log.i("metrics", "width: " + lay1WidthPixel + " / height: "
				+ lay2HeightPixel);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_settings:  //setting
			Intent goSettingAlbum = new Intent(getApplicationContext(),
					UserSettingAct.class);
			// Uses the same request code as the button handler in onClick.
			startActivityForResult(goSettingAlbum, MainFragmentActivity.RESULT_SETTINGS);
			break;

		case R.id.action_quit:
			Log.i(TAG, "before aciton_quit: storeObject");
			// The playlist is saved before the service is told to quit and before both activities
			// are finished.
			MusicProvider.storePlayList(this);
			Intent in = new Intent(this, MusicPlayService.class);
			in.setAction("com.acidzazz.elnovia.action.QUIT");
			startService(in);

			if (MainFragmentActivity.MainAct != null)
				MainFragmentActivity.MainAct.finish();

			finish();

			break;

		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_gotolist:
			Intent goSettingAlbum = new Intent(getApplicationContext(),
					UserSettingAct.class);
			startActivityForResult(goSettingAlbum, MainFragmentActivity.RESULT_SETTINGS);
			break;
		case R.id.lay1_title:
			Intent goMainFragmentActivity = new Intent(this,
					MainFragmentActivity.class);
			startActivity(goMainFragmentActivity);
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
			break;
		case R.id.btn_playlist:
			// Each press switches between the album art and the playlist.
			mIsPlaylistShown = !mIsPlaylistShown;
			Log.i(TAG, "playlist is shown?" + mIsPlaylistShown
					+ " / mSongList?" + mSongList);
			if (mSongList != null)
				Log.i(TAG, "playlist mSongList's songs: "
						+ mSongList.getCount());
			if (mIsPlaylistShown) {
				btnPlaylist.setImageResource(R.drawable.playlist_pink);

				iVAlbumArt.setVisibility(View.GONE);
				mLVPlaylist.setVisibility(View.VISIBLE);

				// Builds the adapter on the first show, or again after a clear has set it to null.
				if (mSongList == null || mSongList.getCount() == 0) {
					prepareListView();
				}

				mLVPlaylist.invalidateViews();
				mLVPlaylist.setSelection(MusicPlayService.currentlySelected);
			} else {
				btnPlaylist.setImageResource(R.drawable.ic_menu_moreoverflow);

				iVAlbumArt.setVisibility(View.VISIBLE);
				mLVPlaylist.setVisibility(View.GONE);
			}
			break;
		case R.id.mp_linear_clear:
			// Empties the queue, resets both indices to the first slot and drops the adapter; the
			// service is then told to stop if it is connected.
			MusicProvider.clearPlayingItems();
			MusicPlayService.currentlyPlayed = 0;
			MusicPlayService.currentlySelected = 0;
			updatePlayListView();

			mSongList = null;

			if (mBound) {
				mService.processStopRequest();
			}
			break;
		case R.id.btn_repeat: // repeat on/off
			toggleRepeat();
			break;
		case R.id.btn_shuffle:
			randomizePlayingItems();
			break;
		case R.id.btn_previous:
			if (mBound)
				mService.processPreviousRequest();
			break;
		case R.id.btn_play:
			Log.i(TAG, "onClick: mBound: " + mBound);
			// An exception from the play request is printed rather than passed up out of the click
			// handler.
			try {

				if (mBound) {
					mService.processPlayRequest();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_next:
			if (mBound)
				mService.processNextRequest();
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(songProgressBar))
			isSPBStartTrackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(songProgressBar)) {

			// Read only on release, so dragging does not seek until the finger lifts.
			newPBPosition = seekBar.getProgress();

			Log.i(TAG, "#10 newPBPosition: " + newPBPosition);
			isSPBStartTrackingTouch = false;

			moveSong();
		}
	}

	/**
	 * If currentlySelected ran past the end, for example index 5 in a 3-song list, it wraps to 0.
	 * Any exception while reading or drawing the item is swallowed, and the screen keeps what it
	 * showed before.
	 */
	private void updateSongInfo() { // 서비스를 실행해서 서비스에서 seekbar 도 업데이트한다.
		if (MusicProvider.getPlayList(this).size() > 0) {
			if (MusicPlayService.currentlySelected >= MusicProvider.getPlayList(
					this).size()) {
				MusicPlayService.currentlySelected = 0;
			}
			MusicProvider.Item item = null;

			try {
				item = MusicProvider.getPlayList(this).get(
						MusicPlayService.currentlySelected);
				updateSongInfo(item);
			} catch (Exception e) {

			}
		}

	}

	// receive message from mediaplayer when callback
	public void updateSongInfo(MusicProvider.Item item) {
		Log.i(TAG, "updateSongInfo: " + MusicPlayService.currentlyPlayed
				+ " of " + MusicProvider.getPlayingItems().size());
		tVArtist.setText(item.getArtist());
		tVSongTitle.setText(item.getTitle());
		tVAlbum.setText(item.getAlbum());
		tVSongCurrentDuration.setText(GPUtil.getTimeLabel(0));
		tVSongTotalDuration.setText(GPUtil.getTimeLabel(item
				.getDuration()));
		// Shows a 1-based position against the queue size: currentlyPlayed 0 with 3 items reads "1
		// / 3".
		tVSongOrder.setText(MusicPlayService.currentlyPlayed + 1 + " / "
				+ MusicProvider.getPlayingItems().size());

		Bitmap albumArt = GPUtil.getAlbumArt(this, item.getAlbumId());
		if (albumArt != null) {
			iVAlbumArt.setImageBitmap(albumArt);
		} else {
			iVAlbumArt.setImageResource(R.drawable.mp_albumart);
		}
		if (mAttacher != null) {
			mAttacher.update();
		}

		// Buttons and marquee follow the service's static state; updateSeekBar only sends an
		// intent, so the bar changes once the service handles it.
		updatePlayButton();
		updateMarquee();
		updateRepeatButton();
		updateSeekBar();

		// updatedSongInfo 에서도 updateListView를 한다.
		Log.i(TAG, "updateSongInfo) playlist is shown?" + mIsPlaylistShown
				+ " / mSongList?" + mSongList);
		// 초기 로딩되는 경우에도 updateSongInfo 가 호출되기 때문에, listView에 대한 초기화는 해 주어야 함.

		// listView 가 변경된 경우에 listView 를 새로이 생성함.
		if (MusicProvider.callPrepareListView) {
			// A flag set outside this class forces a rebuild when the list changed, even while the
			// playlist is hidden; clearing it makes the rebuild run once.
			prepareListView();
			MusicProvider.callPrepareListView = false;
		}

		if (mIsPlaylistShown) {
			if (mSongList == null || mSongList.getCount() == 0) {
				prepareListView();
			} else {
				mLVPlaylist.invalidateViews();
			}
			mLVPlaylist.setSelection(MusicPlayService.currentlyPlayed);
		}

	}

	public void updatePlayButton() {
		// Shows pause while playing and play otherwise, so the icon names the action a press will
		// take.
		if (MusicPlayService.mState == MusicPlayService.State.Playing)
			btnPlay.setImageResource(android.R.drawable.ic_media_pause);
		else
			btnPlay.setImageResource(android.R.drawable.ic_media_play);
	}

	private void updateMarquee() {

		if (MusicPlayService.mState == MusicPlayService.State.Playing) {
			enableMarquee(true);
		} else {
			enableMarquee(false);
		}

	}

	private void enableMarquee(boolean enable) {
		// A TextView with marquee ellipsizing scrolls only while it is selected, so this starts or
		// stops the scrolling text.
		tVArtist.setSelected(enable);
		tVSongTitle.setSelected(enable);
		tVAlbum.setSelected(enable);
	}

	private void updateRepeatButton() {
		Log.i(TAG, "is repeat: " + MusicPlayService.isRepeat);
		if (MusicPlayService.isRepeat) {
			btnRepeat.setImageResource(R.drawable.repeat_pink);
		} else {
			btnRepeat.setImageResource(R.drawable.repeat_silver);
		}
	}

	private void updateSeekBar() {
		Intent intent = new Intent(this, MusicPlayService.class);
		intent.setAction("com.acidzazz.elnovia.action.ACTION_UPDATE_PLAYER");
		startService(intent);
	}

	public void moveSong() {
		Intent intent = new Intent(this, MusicPlayService.class);
		intent.setAction("com.acidzazz.elnovia.action.MOVE");
		startService(intent);
	}

	/**
	 * Keeps every item up to and including the playing one in order and shuffles the rest: with 5
	 * items and currentlyPlayed 1, items 0 and 1 stay in place and items 2 to 4 are shuffled and
	 * appended. If currentlyPlayed + 1 is past the end, subList throws before the queue is
	 * replaced, and the exception is only printed.
	 */
	public void randomizePlayingItems() {
		if (MusicProvider.getPlayingItems().size() != 0) {

			try {
				List<MusicProvider.Item> org = MusicProvider.getPlayingItems();
				List<MusicProvider.Item> pre = org.subList(0,
						MusicPlayService.currentlyPlayed + 1);
				List<MusicProvider.Item> post = org.subList(
						MusicPlayService.currentlyPlayed + 1, org.size());
				MusicProvider.setPlayingItems(pre);
				Collections.shuffle(post);
				MusicProvider.addPlayingItemsAtEnd(post);
				Toast.makeText(this, R.string.msg_shuffled, Toast.LENGTH_SHORT)
						.show();

				prepareListView();
				mLVPlaylist.setSelection(MusicPlayService.currentlySelected);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	private void updatePlayListViewDataSetChanged() {
		BaseAdapter ba = (BaseAdapter) mLVPlaylist.getAdapter();
		ba.notifyDataSetChanged();
	}

	/**
	 * Redraws the rows only when the playlist is on screen.
	 */
	public void updatePlayListView() {
		Log.i(TAG, "mIsPlaylistShown: " + mIsPlaylistShown);
		if (mIsPlaylistShown) {

			mLVPlaylist.invalidateViews();
		}
	}

	public void deleteItem(int clickedPosition) {
		// Playback stops only when the removed row is the one playing; the removal happens in
		// either case.
		if (clickedPosition == MusicPlayService.currentlyPlayed)
			if (mBound)
				mService.processStopRequest();
		// A removed row above the playing one moves the indexes up with the queue.
		if (clickedPosition < MusicPlayService.currentlyPlayed) {
			MusicPlayService.currentlyPlayed--;
			MusicPlayService.currentlySelected--;
		}

		MusicProvider.removePlayingItem(clickedPosition);
		updatePlayListView();
		// Refreshes the counter so it shows the smaller queue size.
		tVSongOrder.setText(MusicPlayService.currentlyPlayed + 1 + " / "
				+ MusicProvider.getPlayingItems().size());
	}

	private void toggleRepeat() {
		MusicPlayService.isRepeat = !MusicPlayService.isRepeat;
		if (MusicPlayService.isRepeat)
			Toast.makeText(this, R.string.msg_repeat_on, Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(this, R.string.msg_repeat_off, Toast.LENGTH_SHORT)
					.show();

		updateRepeatButton();
	}

	@Override
	public void onStateChanged(MusicPlayService.State state) {
		Log.i(TAG, "onStateChanged: " + state);
		updatePlayButton();
		updateMarquee();
	}

	/**
	 * Does anything only when the queue has items; otherwise mSongList and the list's adapter keep
	 * their old values. The adapter itself is filled from getPlayList(this).
	 */
	private void prepareListView() {
		if (MusicProvider.getPlayingItems().size() != 0) {
			mSongList = new FragmentPlayingAdapter(this,
					R.layout.list_playing_item, MusicProvider.getPlayList(this));
			mLVPlaylist.setFastScrollEnabled(true);

			mLVPlaylist.setAdapter(mSongList);

			mLVPlaylist.setOnItemClickListener(this);
			mLVPlaylist.setOnScrollListener(this);
			mLVPlaylist.setOnItemLongClickListener(this);
			Log.i(TAG, "playlist mSongList created: " + mSongList.getCount());
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemClick: " + position);
		// Stops the current track before the index changes, so the select request then starts the
		// tapped row.
		if (mBound)
			mService.processStopRequest();

		MusicPlayService.currentlySelected = position;
		if (mBound)
			mService.processSelectRequest();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (mSongList != null) {
			MusicProvider.Item clickedItem = mSongList.getItem(position);
			View anchorView = view.findViewById(R.id.lpli_tv_duration);
			PopupMenuHandler.showPlaylistPopupMenuV11(this, anchorView,
					clickedItem, position);
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		adView.destroy();
		adView = null;
		if (PlayerAct == this) {
			PlayerAct = null;
		}
		super.onDestroy();
	}
}
