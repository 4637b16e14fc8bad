/*
 * Supplies the fragments for the main screen's pager. getItem creates each page's fragment on
 * first request and caches it in a field. instantiateItem re-records the song page when the
 * fragment manager hands back one it already holds. getCount reports 4, so the pager shows
 * positions 0 to 3, titled by getPageTitle. refreshSongList redraws the song page's list rows
 * through the cached song fragment.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import mrgapless.gapless.player.R;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	static final String TAG = "ViewPagerAdapter";
	private Context mContext;

	Fragment mFragmentSong;
	Fragment mFragmentAlbum;
	Fragment mFragmentArtist;
	Fragment mFragmentFolder;
	Fragment mFragmentPlaylist;

	public ViewPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
		Log.i(TAG, "create ViewPagerAdapter");
	}

	@Override
	public Fragment getItem(int position) {
		Log.i(TAG, "getItem: " + position);
		switch (position) {
		// The default case comes first and covers 0 as well as any position not listed, all of
		// which get the song fragment.
		default:
			if (mFragmentSong == null) {
				Log.i(TAG, "create FragmentSong");
				mFragmentSong = FragmentSong.newInstance(mContext);
			}
			return mFragmentSong;
		case 1:
			if (mFragmentAlbum == null) {
				Log.i(TAG, "create FragmentAlbum");
				mFragmentAlbum = FragmentAlbum.newInstance(mContext);
			}
			return mFragmentAlbum;
		case 2:
			if (mFragmentArtist == null) {
				Log.i(TAG, "create FragmentArtist");
				mFragmentArtist = FragmentArtist.newInstance(mContext);
			}
			return mFragmentArtist;
		case 3:
			if (mFragmentFolder == null) {
				Log.i(TAG, "create FragmentFolder");
				mFragmentFolder = FragmentFolder.newInstance(mContext);
			}
			return mFragmentFolder;
		case 4:
			if (mFragmentPlaylist == null) {
				Log.i(TAG, "create FragmentPlaylist");
				mFragmentPlaylist = FragmentPlaylist.newInstance(mContext);
			}
			return mFragmentPlaylist;
		}
	}

	/**
	 * The fragment manager hands back the pages it still holds, after a recreation or a new
	 * adapter, without calling getItem, so the song page is kept from here as well.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object page = super.instantiateItem(container, position);
		// Only the song page is recaptured, since refreshSongList is the only code that needs a
		// cached fragment.
		if (position == 0) {
			mFragmentSong = (Fragment) page;
		}
		return page;
	}

	@Override
	public int getCount() {
		// Pages 0 to 3 are shown; the playlist case at position 4 is never requested by the pager.
		return 4;
	}

	public void refreshSongList() {
		// Does nothing until the song page has been created or recaptured.
		if (mFragmentSong != null) {
			((FragmentSong)mFragmentSong).mListView.invalidateViews();
		}
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return mContext.getString(R.string.list_songs);
		case 1:
			return mContext.getString(R.string.list_albums);
		case 2:
			return mContext.getString(R.string.list_artists);
		case 3:
			return mContext.getString(R.string.list_folders);
		case 4:
			return mContext.getString(R.string.list_playing);
		}
		// Positions without a case have no title.
		return null;
	}
}
