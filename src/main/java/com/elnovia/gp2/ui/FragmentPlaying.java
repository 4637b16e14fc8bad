/*
 * Shows the play queue in a list. Each onResume builds a fresh FragmentPlayingAdapter over
 * MusicProvider.getPlayList and wires it to the ListView found in onCreateView. It then redraws
 * the list and scrolls to MusicPlayService.currentlySelected, and onPause stores that same index
 * under the PLPOS preference. The scroll and click callbacks do nothing.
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
import android.widget.ListView;

import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.util.GPUtil;

import mrgapless.gapless.player.R;

public class FragmentPlaying extends Fragment implements 
									AdapterView.OnItemClickListener, 
									AbsListView.OnScrollListener 
{
	static final String TAG = "FragmentPlaying";
  ListView mListView;
	FragmentPlayingAdapter mSongList;

  public static Fragment newInstance(Context context) {
    FragmentPlaying f = new FragmentPlaying();
    return f;
  }
   

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_playing, null);
    mListView = (ListView) root.findViewById(R.id.lpl_lv_song);
    return root;
	}

  @Override
  public void onResume() {
    super.onResume();

    // A new adapter on every resume picks up the play list as it is now, so changes made while the
    // fragment was paused appear without a separate refresh.
    mSongList = new FragmentPlayingAdapter(getActivity(),
                                           R.layout.list_playing_item,
                                           MusicProvider.getPlayList(getActivity()));
    mListView.setFastScrollEnabled(true);
    mListView.setAdapter(mSongList);
    mListView.setOnItemClickListener(this);
    mListView.setOnScrollListener(this);
    
    // 새로고침
    refreshList();
    
    // scroll
    mListView.setSelection(MusicPlayService.currentlySelected);
    
  }

  @Override
  public void onPause() {
  	super.onPause();
  	
  	int curPos = mListView.getFirstVisiblePosition();
  	Log.i(TAG, "onPause 현재 위치: " + curPos);
  	Log.i(TAG, "onPause 현재 위치 기억: " + MusicPlayService.currentlySelected);
    // Saves the play index, not the first visible row that the log above reports.
    GPUtil.savePrefInt(getActivity(), "PLPOS", MusicPlayService.currentlySelected);
	}

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
  }

  public void refreshList() {
  	mListView.invalidateViews();
  	Log.i(TAG, "mListView.invalidateViews()");
  }

}
