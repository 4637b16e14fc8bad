/*
 * Shows all albums in a grid and opens the chosen one. The first resume starts a
 * MusicProviderTask; its prepared callback loads the albums, builds the adapter and wires the
 * grid. Later resumes reuse the existing adapter. The first visible position is saved under
 * "ALPOS" on pause and restored each time the grid is prepared. A click stores the album id and
 * position in static fields before handing off to ActivityHandler.gotoAlbum.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.elnovia.gp2.MusicProvider;
import com.elnovia.gp2.MusicProviderTask;
import com.elnovia.util.GPUtil;

import java.util.List;

import mrgapless.gapless.player.R;

public class FragmentAlbum extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        MusicProviderTask.MusicProviderPreparedListener {
    static final String TAG = "FragmentAlbum";

    GridView mGridView;
    ArrayAdapter<MusicProvider.Album> mAlbumList;
    List<MusicProvider.Album> mAlbums;
    /**
     * Static, so the album screen opened by gotoAlbum can read it without a reference to this
     * fragment.
     */
    public static long mSelectedAlbumId;
    int mCurPos;
    public static int mSelectedPosition;

    public static Fragment newInstance(Context context) {
        FragmentAlbum f = new FragmentAlbum();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_album, null);

        mGridView = (GridView) root.findViewById(R.id.gv_album);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Landscape uses four columns, the same count FragmentAlbumAdapter uses to size each
        // cover.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridView.setNumColumns(4);
        }

        // A null adapter means the albums have not been loaded yet; once they have, the grid is
        // only re-wired.
        if (mAlbumList == null) {

            Log.i(TAG, "...........................before MusicProviderTask");

            new MusicProviderTask(getActivity(), 1, this).execute();

        } else {
            prepareListView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCurPos = mGridView.getFirstVisiblePosition();
        Log.i(TAG, "onPause 현재 위치 기억: " + mCurPos);
        GPUtil.savePrefInt(getActivity(), "ALPOS", mCurPos);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        mSelectedPosition = position;
        MusicProvider.Album album = mAlbums.get(position);
        mSelectedAlbumId = album.getId();
        ActivityHandler.gotoAlbum(getActivity());
    }

    @Override
    public void onMusicProviderPrepared() {
        Log.i(TAG, "...........................onMusicProviderPrepared");
        // The task can finish after the fragment has left its activity, and the load is skipped in
        // that case.
        if (getActivity() != null) {
            mAlbums = MusicProvider.getAlbums(getActivity());
            mAlbumList = new FragmentAlbumAdapter(getActivity(), R.layout.list_album_item, mAlbums);
            prepareListView();
        }
    }

    private void prepareListView() {
        mGridView.setFastScrollEnabled(true);
        mGridView.setAdapter(mAlbumList);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);
        mCurPos = GPUtil.getPrefInt(getActivity(), "ALPOS", 0);
        // Restores the saved first visible position, defaulting to 0 on a first run.
        mGridView.setSelection(mCurPos);
    }

}
