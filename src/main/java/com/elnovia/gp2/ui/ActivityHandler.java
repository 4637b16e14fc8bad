package com.elnovia.gp2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mrgapless.gapless.player.R;

/**
 * Opens the player, artist and album screens. The artist and album screens read the id chosen
 * in FragmentArtist.mSelectedArtistId and FragmentAlbum.mSelectedAlbumId.
 */
public class ActivityHandler {
	static final String TAG = "ActivityHandler";

	public static void showPlayer(Activity activity) {
		Log.i(TAG, "showPlayer");
		activity.startActivity(new Intent(activity, MainPlayer.class));
		activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	public static void showArtistSub(Activity activity) {
		Log.i(TAG, "showArtistSub: " + FragmentArtist.mSelectedArtistId);
		activity.startActivity(new Intent(activity, ArtistSubList.class));
	}

	public static void gotoArtist(Context context) {
		Log.i(TAG, "gotoArtist: " + FragmentArtist.mSelectedArtistId);
		start(context, ArtistSubList.class);
	}

	public static void gotoAlbum(Context context) {
		Log.i(TAG, "gotoAlbum: " + FragmentAlbum.mSelectedAlbumId);
		start(context, AlbumSubList.class);
	}

	/**
	 * A Context that is not an Activity (the service, the application) needs a new task.
	 */
	private static void start(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
