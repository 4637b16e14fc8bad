/*
 * Shows the artist list in a fast-scrolling ListView and records which artist the user picks. On
 * the first resume it starts a MusicProviderTask, whose onMusicProviderPrepared callback loads the
 * artists, builds the adapter and binds the list; later resumes rebind the existing adapter. The
 * first visible row is saved under "ARPOS" on pause and restored whenever the list is bound. A tap
 * stores the position and artist id in static fields before asking ActivityHandler to show the sub
 * list, and a long press opens a popup menu on the row.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnovia.gp2.MusicProvider;
import com.elnovia.gp2.MusicProviderTask;
import com.elnovia.util.GPUtil;

import java.util.List;

import mrgapless.gapless.player.R;

public class FragmentArtist extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		MusicProviderTask.MusicProviderPreparedListener,
		AdapterView.OnItemLongClickListener {

	public FragmentArtist() {
	}

	static final String TAG = "FragmentArtist";

	List<MusicProvider.Artist> mArtists;
	ArrayAdapter<MusicProvider.Artist> mArtistList;
	/**
	 * Static so the screen opened from onItemClick can read the chosen artist without a reference
	 * to this fragment; it is set before showArtistSub runs.
	 */
	public static long mSelectedArtistId;
	public static int mSelectedPosition;
	ListView mListView;
	int mCurPos;

	public static Fragment newInstance(Context context) {
		FragmentArtist f = new FragmentArtist();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_artist,
				null);

		mListView = (ListView) root.findViewById(R.id.lar_lv_artist);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter stays null until the provider task calls back, so only that case loads data;
		// otherwise the earlier adapter is attached to the newly inflated ListView.
		if (mArtistList == null) {
			Log.i(TAG, "...........................before MusicProviderTask");
			new MusicProviderTask(getActivity(), 2, this).execute();
		} else {
			prepareListView();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the first visible row is saved, not its pixel offset, so restoring brings that row
		// to the top.
		mCurPos = mListView.getFirstVisiblePosition();
		Log.i(TAG, "onPause 현재 위치 기억: " + mCurPos);
		GPUtil.savePrefInt(getActivity(), "ARPOS", mCurPos);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("ArtistList", "clicked: " + position + ":" + id);
		mSelectedPosition = position;
		// The adapter was built on this same list, so the clicked position indexes it directly.
		MusicProvider.Artist item = mArtists.get(position);
		mSelectedArtistId = item.getId();
		Log.i("ArtistList", "clicked: " + item.toString());

		// show the selected artist's sub list
		ActivityHandler.showArtistSub(getActivity());
	}

	@Override
	public void onMusicProviderPrepared() {
		Log.i(TAG, "...........................onMusicProviderPrepared");
		// When the fragment is detached nothing is loaded and the adapter stays null, so the next
		// onResume starts another task.
		if (getActivity() != null) { // 이곳에 왔을대 간혹 getActivity is null; 대비 필요
			mArtists = MusicProvider.getArtists(getActivity());
			mArtistList = new FragmentArtistAdapter(getActivity(),
					R.layout.list_artist_item, mArtists);
			prepareListView();
		}
	}

	private void prepareListView() {
		mListView.setFastScrollEnabled(true);

		mListView.setAdapter(mArtistList);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemLongClickListener(this);

		// Restores the row saved by onPause; with nothing saved the list starts at row 0.
		mCurPos = GPUtil.getPrefInt(getActivity(), "ARPOS", 0);
		mListView.setSelection(mCurPos);

	}


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
		if (mArtistList != null) {
			MusicProvider.Artist item = mArtistList.getItem(position);
			View anchorView = view.findViewById(R.id.lati_tv_albums_tracks);
			PopupMenuHandler.showArtistPopupMenuV11(getActivity(), anchorView, item);
        }
        // Returning true consumes the long press, so no click is delivered for it.
        return true;
    }

}
