package com.elnovia.gp2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;

import java.util.List;

import mrgapless.gapless.player.R;

/**
 * Screen listing the songs of the album chosen in FragmentAlbum (or through a "go to album"
 * menu), read through FragmentAlbum.mSelectedAlbumId when the activity is created.
 */
public class AlbumSubList extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	static final String TAG = "AlbumSubList";
	FragmentSongAdapter mSongList;
	List<MusicProvider.Item> mItems;
	MusicProvider.Item mFirstItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sublist_album);

		TextView tvAlbum = (TextView) findViewById(R.id.sal_tv_album);
		// Selecting the TextView lets a long album name marquee-scroll.
		tvAlbum.setSelected(true);

		LinearLayout ll = (LinearLayout) findViewById(R.id.sal_linearLayout1);
		ll.setOnClickListener(this);

		// As in ArtistSubList, the list and menu are wired only when the album has songs.
		mItems = MusicProvider.getSongsByAlbum(this, FragmentAlbum.mSelectedAlbumId);
		Log.i(TAG, "album " + FragmentAlbum.mSelectedAlbumId + ": " + mItems.size() + " songs");

		if (mItems.size() != 0) {
			// mFirstItem carries the album id that the menu button's popup adds.
			mFirstItem = mItems.get(0);
			mSongList = new FragmentSongAdapter(this, R.layout.list_song_item, mItems);

			tvAlbum.setText(mFirstItem.getAlbum());

			ListView lv = (ListView) findViewById(R.id.sal_lv_song);
			lv.setFastScrollEnabled(true);
			lv.setAdapter(mSongList);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);

			ImageButton ibMenu = (ImageButton) findViewById(R.id.sal_btn_menu);
			ibMenu.setFocusable(false);
			ibMenu.setOnClickListener(this);
		}
	}

	/**
	 * The album's songs become the queue and the tapped one plays.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The queue must be set before currentlySelected and the SELECT intent, because the
		// service indexes the new queue with that position.
		MusicProvider.setPlayingItems(mItems, true);
		MusicPlayService.currentlySelected = position;
		Intent intent = new Intent(this, MusicPlayService.class);
		intent.setAction("com.acidzazz.elnovia.action.SELECT");
		this.startService(intent);
	}

	@Override
	public void onClick(View v) {
		// The menu ImageButton and the header layout share this listener.
		Log.i(TAG, "clicked: " + v);
		if (v.getId() == R.id.sal_btn_menu) {
			PopupMenuHandler.showAlbumAllPopupMenuV11(this, v, mFirstItem);
		} else {
			onBackPressed();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		MusicProvider.Item item = mItems.get(position);
		View anchorView = view.findViewById(R.id.lsoi_tv_duration);
		PopupMenuHandler.showAlbumPopupMenuV11(this, anchorView, item);

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
