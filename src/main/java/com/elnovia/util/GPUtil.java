package com.elnovia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.elnovia.util.lazyimageloader.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the screens and the service: preferences in the default shared
 * preferences, album art, time labels, file names, media rescans and simple dialogs.
 */
public class GPUtil {
	static final String TAG = "GPUtil";

	static final String ALBUMART_URI = "content://media/external/audio/albumart/";

	public static int getPrefInt(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	public static String getPrefString(Context context, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
	}

	public static void savePrefInt(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}

	public static void savePrefString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static void savePrefBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The album's cover from the media store, or null when it has none or it cannot be read.
	 */
	public static Bitmap getAlbumArt(Context context, long albumId) {
		return getBitmap(context, ALBUMART_URI + albumId);
	}

	/**
	 * The image behind a content uri, or null when there is none or it cannot be decoded.
	 */
	public static Bitmap getBitmap(Context context, String uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "no image: " + uri + " " + e);
			return null;
		}
	}

	/**
	 * Milliseconds as "m:ss"; 65000 gives "1:05".
	 */
	public static String getTimeLabel(long ms) {
		long seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The part after the last '/', or the whole path when it has none.
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The part after the last '.', or "" when there is none.
	 */
	public static String getFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	public static void rescanMedia(Context context, String path) {
		Log.i(TAG, "rescanMedia: " + path);
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static void showAlertDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * The storage roots the folder tab starts from: the primary external storage when it is
	 * mounted.
	 */
	public static List<String> getAllStorageLocations() {
		List<String> storages = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storages.add(Environment.getExternalStorageDirectory().getPath());
		}
		Log.i(TAG, "storages: " + storages);
		return storages;
	}

	/**
	 * A title-less dialog showing the album's art large.
	 */
	public static void showAlbumArtDialog(Context context, ImageLoader imageLoader, long albumId) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView imageView = new ImageView(context);
		dialog.setContentView(imageView);
		imageLoader.DisplayImage(ALBUMART_URI + albumId, imageView);
		dialog.show();
	}
}
