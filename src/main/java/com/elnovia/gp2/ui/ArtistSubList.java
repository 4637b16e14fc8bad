/*
 * Shows one artist's songs, with separator rows, and turns taps into playback requests. onCreate
 * loads the items for FragmentArtist.mSelectedArtistId and wires the list and menu button only
 * when there is at least one item. A tap drops the separators, hands the songs to MusicProvider
 * and starts MusicPlayService at the matching index. A long press opens a song or album popup by
 * row type, and the header or menu button either shows an artist menu or closes the screen.
 */
package com.elnovia.gp2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;

import java.util.ArrayList;
import java.util.List;

import mrgapless.gapless.player.R;

public class ArtistSubList extends Activity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
    static final String TAG = "ArtistSubList";
    ArrayAdapter<MusicProvider.Item> mSongList;
    List<MusicProvider.Item> mItems;
    MusicProvider.Item mFirstItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sublist_artist);

        TextView tvArtist1 = (TextView) findViewById(R.id.sar_tv_artist1);
        tvArtist1.setSelected(true);

        LinearLayout ll = (LinearLayout) findViewById(R.id.sar_linearLayout1);
        ll.setOnClickListener(this);

        // mItems is shared by the click, long-click and menu handlers; the adapter wraps this same
        // list, so list positions index it directly.
        mItems = MusicProvider.getSongsByArtist(this, FragmentArtist.mSelectedArtistId);

        // With no songs, mSongList and mFirstItem stay null; the menu path cannot run then,
        // because the button only gets its listener inside this branch.
        if (mItems.size() != 0) {
            mFirstItem = mItems.get(0);
            mSongList = new ArtistSubAdapter(this, R.layout.sublist_artist_item, mItems);

            TextView tvArtist = (TextView) findViewById(R.id.sar_tv_artist1);
            tvArtist.setText(mItems.get(0).getArtist());

            ListView lv = (ListView) findViewById(R.id.sar_lv_song);
            lv.setFastScrollEnabled(true);
            lv.setAdapter(mSongList);
            lv.setOnItemClickListener(this);
            lv.setOnScrollListener(this);
            lv.setOnItemLongClickListener(this);

            ImageButton ibMenu = (ImageButton) findViewById(R.id.sar_btn_menu);
            ibMenu.setFocusable(false);
            ibMenu.setOnClickListener(this);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Builds a separator-free list and lowers the tapped position by one for each separator above
     * it. Example: rows [sep, song, song, sep, song] and a tap at 4 drop the separators at 0 and
     * 3, giving newPosition 2, the tapped song in the three-song list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<MusicProvider.Item> items = new ArrayList<MusicProvider.Item>();
        int newPosition = position;
        for (int i = 0; i < mItems.size(); i++) {
            MusicProvider.Item item = mItems.get(i);
            if (!item.isSeparator()) {
                items.add(item);
            } else {
                if (i < position) {
                    newPosition--;
                }
            }
        }
        MusicProvider.setPlayingItems(items, true);
        // The index is stored before the service is started, so the select action finds it already
        // set.
        MusicPlayService.currentlySelected = newPosition;
        Intent intent = new Intent(this, MusicPlayService.class);
        intent.setAction("com.acidzazz.elnovia.action.SELECT");
        this.startService(intent);
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "clicked: " + v);
        // The menu button is recognised by its string form containing its class name; any other
        // view, such as the header layout, takes the back path.
        if (v.toString().contains("ImageButton")) {
            MusicProvider.Artist artist = new MusicProvider.Artist(mFirstItem.getArtistId(), mFirstItem.getAlbum(), -1, -1);
            showPopupMenuV11(v, artist);
        } else {
            onBackPressed();
        }
    }

    private void showPopupMenuV11(View v, MusicProvider.Artist artist) {

        PopupMenuHandler.showArtistPopupMenuV11(this, v, artist);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Song rows anchor a song menu on the duration text, and other rows anchor an album menu on
     * the year text. Returning true consumes the press, so onItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (mItems != null) {
            final MusicProvider.Item item = mItems.get(position);

            if (mSongList.getItemViewType(position) == ArtistSubAdapter.TYPE_ITEM) {
                View anchorView = view.findViewById(R.id.sari_tv_duration);
                PopupMenuHandler.showArtistSongPopupMenuV11(this, anchorView, item);
            } else {
                View anchorView = view.findViewById(R.id.sarih_tv_year);
                PopupMenuHandler.showArtistAlbumPopupMenuV11(this, anchorView, item);
            }
        }

        return true;
    }
}
