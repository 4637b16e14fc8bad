/*
 * Builds and shows the popup menus anchored to list rows. Each method does the same four steps: it
 * creates a PopupMenu on the given view, attaches a PopupMenuOnMenuItemClickListener that holds
 * the row's data, inflates one menu resource and shows the menu. The chosen entry is handled
 * entirely by that listener, which reads the item (or artist) passed here. Only the playlist
 * variant also passes the clicked row position; every other variant leaves the listener's position
 * at -1.
 */
package com.elnovia.gp2.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.elnovia.gp2.MusicProvider.Artist;
import com.elnovia.gp2.MusicProvider.Item;

import mrgapless.gapless.player.R;

/**
 * PopupMenu exists from API 11 on; the annotation only tells lint to accept that, so callers must
 * check the platform version before calling any of these methods.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupMenuHandler {
	public static void showMainPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		// The listener is attached before the menu is shown, so the first tap is already routed to
		// it with this item.
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		// Inflating into popup.getMenu() fills the menu the popup will display; the resource
		// decides which menu ids the listener can receive.
		inflater.inflate(R.menu.main, popup.getMenu());
		popup.show();
	}

	public static void showSonglistPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_song, popup.getMenu());
		popup.show();
	}

	public static void showAlbumAllPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_album_sub_all, popup.getMenu());
		popup.show();
	}

	public static void showAlbumPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_album_sub, popup.getMenu());
		popup.show();
	}

	/**
	 * The listener built here holds only the artist and no item, so its check for an item id of -1
	 * is skipped for this menu.
	 */
	public static void showArtistPopupMenuV11(Context context, View v, Artist artist) {
		PopupMenu popup = new PopupMenu(context, v);
		// The listener's artist constructor stores the artist, which its artist action later reads
		// to load that artist's songs.
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, artist));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_artist, popup.getMenu());
		popup.show();
	}

	public static void showArtistAlbumPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_artist_sub_album, popup.getMenu());
		popup.show();
	}

	public static void showArtistSongPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_artist_sub, popup.getMenu());
		popup.show();
	}

	public static void showFolderlistFolderPopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_folder, popup.getMenu());
		popup.show();
	}

	public static void showFolderlistFilePopupMenuV11(Context context, View v, Item item) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_folder_file, popup.getMenu());
		popup.show();
	}

	/**
	 * clickedPosition is the row index in the playing list; the listener needs it to delete that
	 * row.
	 */
	public static void showPlaylistPopupMenuV11(Context context, View v, Item item, int clickedPosition) {
		PopupMenu popup = new PopupMenu(context, v);
		// The three-argument constructor stores the position; with any other constructor the
		// listener keeps -1 and its delete action does nothing.
		popup.setOnMenuItemClickListener(new PopupMenuOnMenuItemClickListener(context, item, clickedPosition));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_playlist, popup.getMenu());
		popup.show();
	}
}
