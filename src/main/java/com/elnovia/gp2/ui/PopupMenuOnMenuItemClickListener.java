/*
 * Acts on a choice made in the app's popup menus. A row item with id -1 that is not a separator is
 * refused with an alert. Every other choice is dispatched by menu id: open settings, quit, append
 * songs to the playing list, jump to an artist or album page, or delete a playing-list row. The
 * three constructors fill the item, the item plus position, or the artist; whatever a constructor
 * does not set stays null, or -1 for the position.
 */
package com.elnovia.gp2.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.gp2.MusicProvider.Album;
import com.elnovia.gp2.MusicProvider.Artist;
import com.elnovia.gp2.MusicProvider.Item;
import com.elnovia.util.GPUtil;

import mrgapless.gapless.player.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupMenuOnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
	public static final String TAG = "PopupMenuOnMenuItemClickListener";
	Context mContext;
	/**
	 * -1 means no row position was given; only the playlist constructor replaces it.
	 */
	int mClickedPosition = -1;
	Item mItem;
	Artist mArtist;
	Album mAlbum;
	
	// declare current page:
	public static final short PAGE_SONG = 1;
	public static final short PAGE_ARTIST = 2;
	public static final short PAGE_ALBUM = 3;
	public static final short PAGE_FOLDER = 4;
	public static final short PAGE_PLAYING = 5;

	public PopupMenuOnMenuItemClickListener(Context c, Item item, int pos) {
		mContext = c;
		mItem = item;
		mClickedPosition = pos;
	}
	
	public PopupMenuOnMenuItemClickListener(Context c, Item item) {
		mContext = c;
		mItem = item;
	}
	
	public PopupMenuOnMenuItemClickListener(Context c, Artist artist) {
		mContext = c;
		mArtist = artist;
	}

	public boolean onMenuItemClick(MenuItem item) {
		Log.i(TAG, "Menu: " + item.toString());
		
		// The alert is shown whatever menu entry was picked, so even settings or quit is blocked
		// for such an item; true still marks the click as handled.
		if (mItem != null && mItem.isSeparator() == false && mItem.getId() == -1) {
			GPUtil.showAlertDialog(mContext, mContext.getString(R.string.msg_mediastore_restart));
			return true;
		}
			
		switch (item.getItemId()) {
			case R.id.action_settings: {
				Intent settingsIntent = new Intent(mContext, UserSettingAct.class);
				mContext.startActivity(settingsIntent);
				break;
			}
			
			case R.id.action_quit: {
				// save for playing list
				MusicProvider.storePlayList(mContext);
				
				// The quit action is sent to the playback service, after the playing list has been
				// stored.
				Intent intent = new Intent(mContext, MusicPlayService.class);
				intent.setAction("com.acidzazz.elnovia.action.QUIT");
				mContext.startService(intent);
				
				// The player screen is finished first if it is open, and then the hosting activity
				// that this context must be.
				if (MainPlayer.PlayerAct != null) {
					MainPlayer.PlayerAct.finish();
				}
				
				((MainFragmentActivity)mContext).finish();
				break;
			}

			case R.id.pmartist_add:
			case R.id.pmalbum_add:
			case R.id.pmsong_add:
			case R.id.pmfolder_add:
				// Appends only the single row item, whichever of the four list types it came from.
				MusicProvider.addPlayingItemAtEnd(mItem);
				break;
				
			case R.id.pmsong_artist:
			case R.id.pmfolder_artist:
			case R.id.pmalbum_artist: 
			case R.id.pmplay_artist:
				// The selected id goes into a static field before navigating, so the artist page
				// reads it when it shows.
				FragmentArtist.mSelectedArtistId = mItem.getArtistId(); 
				ActivityHandler.gotoArtist(mContext);
				break;

			case R.id.pmsong_album:
			case R.id.pmfolder_album:
			case R.id.pmplay_album:
				// The album page reads the selected id the same way.
				FragmentAlbum.mSelectedAlbumId = mItem.getAlbumId(); 
				ActivityHandler.gotoAlbum(mContext);
				break;

			// PAGE_ARTIST menu
			case R.id.pmartist_add_album:
				// Adds every song that has both this item's artist id and its album id.
				MusicProvider.addPlayingItemsAtEnd(MusicProvider.getSongsByArtistAlbum(mContext, mItem.getArtistId(), mItem.getAlbumId()));
				break;
			case R.id.pmartist_artist:
				// Reads mArtist, which only the artist constructor sets.
				MusicProvider.addPlayingItemsAtEnd(MusicProvider.getSongsByArtist(mContext, mArtist.getId(), false));
				break;

			// PAGE_ALBUM menu
			case R.id.pmalbum_album:
				MusicProvider.addPlayingItemsAtEnd(MusicProvider.getSongsByAlbum(mContext, mItem.getAlbumId()));
				break;

			// PAGE_FOLDER menu
			case R.id.pmfolder_add_folder:
				MusicProvider.addPlayingItemsAtEnd(MusicProvider.getFolderItems(mContext, mItem.getFilePath()));
				break;
				
			// PAGE_PLAYING menu
			case R.id.pmplay_delete:
				// The row is deleted only when a position was passed in, and the context must then
				// be the MainPlayer activity.
				if (mClickedPosition != -1) {
					((MainPlayer)mContext).deleteItem(mClickedPosition);
				}
				break;
		}

		// Returns true for every id, including ids not listed, so the popup always treats the
		// click as consumed.
		return true;
	}
	
}
