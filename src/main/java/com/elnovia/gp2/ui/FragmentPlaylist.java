/*
 * Lists artists from MusicProvider.getArtists using FragmentArtistAdapter and the artist layouts.
 * The first resume starts a MusicProviderTask, whose completion calls onMusicProviderPrepared to
 * build the adapter; later resumes reuse it. The first visible row is saved under the ARPOS
 * preference on pause and restored whenever the list is prepared. A tap stores the row's position
 * and id in static fields, then calls ActivityHandler.showArtistSub.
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
import com.elnovia.gp2.MusicProvider.Artist;
import com.elnovia.gp2.MusicProviderTask;
import com.elnovia.util.GPUtil;

import java.util.List;

import mrgapless.gapless.player.R;

/**
 * 뮤직 플레이어 플레이리스트 관련 화면 
 * Playlist Fragment
 */
public class FragmentPlaylist extends Fragment implements 
        AdapterView.OnItemClickListener, 
        AbsListView.OnScrollListener, 
        MusicProviderTask.MusicProviderPreparedListener
{
  static final String TAG = "FragmentPlaylist";

  /**
   * These are static, so the last tap's position and id stay readable from other classes after
   * this fragment is gone.
   */
  public static int mSelectedPosition;
  public static long mSelectedPlaylistId;

  ListView mListView;
  ArrayAdapter<Artist> mPlaylistList;
  List<Artist> mPlaylists;

  int mCurPos;

  public static Fragment newInstance(Context context) {
    FragmentArtist f = new FragmentArtist();
    return f;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_artist, null);
    mListView = (ListView) root.findViewById(R.id.lar_lv_artist);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The adapter stays null until the task's callback runs with an attached activity, so a
    // callback that arrived while detached makes the next resume start the task again.
    if (mPlaylistList == null) {
      Log.i(TAG, "...........................before MusicProviderTask");
      // Passes 2, and this fragment as the listener the task calls back.
      new MusicProviderTask(getActivity(), 2, this).execute();
    } else {
      prepareListView();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    mCurPos = mListView.getFirstVisiblePosition();
    Log.i(TAG, "onPause 현재 위치 기억: " + mCurPos);
    GPUtil.savePrefInt(getActivity(), "ARPOS", mCurPos);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.i("ArtistList", "clicked: " + position + ":" + id);

    mSelectedPosition = position;

    // The position indexes mPlaylists directly, since no header views are added to this list.
    Artist artist = mPlaylists.get(position);
    mSelectedPlaylistId = artist.getId();

    Log.i("ArtistList", "clicked: " + artist.toString());

    ActivityHandler.showArtistSub(getActivity());
  }

  @Override
  public void onMusicProviderPrepared() {
    Log.i(TAG, "...........................onMusicProviderPrepared");
    /* why getActivity return null ? */
    if (getActivity() != null) {
      mPlaylists = MusicProvider.getArtists(getActivity());
      mPlaylistList = new FragmentArtistAdapter(getActivity(), R.layout.list_artist_item, mPlaylists);
      prepareListView();
    }
  }

  private void prepareListView() {
    mListView.setFastScrollEnabled(true);
    mListView.setAdapter(mPlaylistList);
    mListView.setOnItemClickListener(this);
    mListView.setOnScrollListener(this);

    mCurPos = GPUtil.getPrefInt(getActivity(), "ARPOS", 0);
    mListView.setSelection(mCurPos);
  }
}
