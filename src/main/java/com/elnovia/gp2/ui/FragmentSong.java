/*
 * Shows all songs and starts playback from a tap. The first resume starts a MusicProviderTask,
 * whose callback builds a FragmentSongAdapter over MusicProvider.getItems; later resumes reuse
 * that adapter. A tap hands the adapter's current list and the tapped index to MusicProvider and
 * MusicPlayService, then calls MainFragmentActivity.selectSong. A long press opens the song popup
 * menu, and the first visible row is kept under the SLPOS preference.
 */
package com.elnovia.gp2.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.gp2.MusicProvider.Item;
import com.elnovia.gp2.MusicProviderTask;
import com.elnovia.util.GPUtil;

import java.util.List;

import mrgapless.gapless.player.R;

public class FragmentSong extends Fragment implements 
									AdapterView.OnItemClickListener, 
									AbsListView.OnScrollListener,
									MusicProviderTask.MusicProviderPreparedListener, 
									AdapterView.OnItemLongClickListener  
{
	static final String TAG = "FragmentSong";
	
  ListView mListView;
	FragmentSongAdapter mSongList;

  int mCurPos;

  public static Fragment newInstance(Context context) {
    FragmentSong f = new FragmentSong();
    return f;
  }
   


	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_song, null);
    mListView = (ListView) root.findViewById(R.id.lv_song);
    return root;
	}

  @Override
  public void onResume() {
  	Log.i(TAG, "onResume");
    super.onResume();
    
    // mSongList stays null until onMusicProviderPrepared runs with an attached activity; until
    // then, setItems and refreshList throw NullPointerException.
    if (mSongList == null) {
      Log.i(TAG, "...........................before MusicProviderTask");
      new MusicProviderTask(getActivity(), 0, this).execute();
    } else {
      prepareListView();
    }
    
  }
  
  @Override
  public void onPause() {
  	super.onPause();
  	
  	mCurPos = mListView.getFirstVisiblePosition();
  	Log.i(TAG, "onPause 현재 위치 기억: " + mCurPos);
  	GPUtil.savePrefInt(getActivity(), "SLPOS", mCurPos);
  }

  /**
   * setFastScrollAlwaysVisible exists only from API 11, so a caller on older releases must check
   * Build.VERSION first.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFastScrollAlwaysVisible() {
  	mListView.setFastScrollAlwaysVisible(true);
	}

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * The hosting activity must be a MainFragmentActivity, since the tap casts getActivity to call
   * selectSong.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 1. 선택한 리스트를 플레이리스트로 설정
  	List<Item> items = mSongList.getItemList();
		// The adapter's current list, possibly swapped in by setItems, becomes the playing list,
		// and the stored index points into it; a tap on position 3 names the fourth row as shown.
		MusicProvider.setPlayingItems(items);
  	
  	// 2. selected Item position 설정
  	MusicPlayService.currentlySelected = position;
  	// 3. call play 
  	((MainFragmentActivity)getActivity()).selectSong();

  }

  /**
   * Swaps the adapter's list without notifying the ListView; refreshList afterwards redraws the
   * visible rows.
   */
  public void setItems(List<Item> items) {
  	mSongList.setItemList(items);
  }
  
  public void refreshList() {
  	mListView.invalidateViews();
  	
    Log.i(TAG, "refreshList: " + mSongList.getItemList().size());
  }
  

	@Override
	public void onMusicProviderPrepared() {
		Log.i(TAG, "...........................onMusicProviderPrepared");
		if(getActivity() != null) {
			mSongList = new FragmentSongAdapter(getActivity(), 
					R.layout.list_song_item, 
					MusicProvider.getItems(getActivity()));
			prepareListView();
		}
	}
	
	private void prepareListView() {
        mListView.setAdapter(mSongList);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnItemLongClickListener(this);
        
        mCurPos = GPUtil.getPrefInt(getActivity(), "SLPOS", 0);
        // Restores the saved first visible row, or row 0 when none was saved.
        mListView.setSelection(mCurPos);
	}


  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    if (mSongList != null) {
      Item item = mSongList.getItem(position);
      View anchorView = view.findViewById(R.id.lsoi_tv_duration);
      PopupMenuHandler.showSonglistPopupMenuV11(getActivity(), anchorView, item);
    }
    
    // Returning true consumes the long press, so the ListView does not also report a click for it,
    // even when no adapter exists yet.
    return true;
  }
}
