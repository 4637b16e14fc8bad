/*
 * Dialog click listener that holds a song id, an album id and an artist id and only logs the
 * clicked index together with those ids; each choice then returns without further action.
 */
package com.elnovia.gp2.ui;

import android.content.DialogInterface;
import android.util.Log;

public class PopupMenuOnClickListener implements DialogInterface.OnClickListener {
	long mArtistId;
	long mAlbumId;
	long mSongId;

	/**
	 * The arguments come in song, album, artist order, which is the reverse of the field
	 * declarations.
	 */
	public PopupMenuOnClickListener(long songId, long albumId, long artistId) {
			mSongId = songId;
			mAlbumId = albumId;
			mArtistId = artistId;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		Log.i("PopupMenuOnClickListener", "which: " + which);
		Log.i("PopupMenuOnClickListener", mSongId + ":" +mAlbumId + ":" + mArtistId);

		switch (which) {
		default:
			return;
		}

	}
}
