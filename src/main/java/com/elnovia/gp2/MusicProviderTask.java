package com.elnovia.gp2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Loads one of MusicProvider's lists in the background (type 0: songs, 1: albums, 2: artists)
 * and tells the listener on the UI thread once it is ready.
 */
public class MusicProviderTask extends AsyncTask<Void, Void, Void> {
	static final String TAG = "MusicProviderTask";

	public interface MusicProviderPreparedListener {
		void onMusicProviderPrepared();
	}

	Context mContext;
	int mType;
	MusicProviderPreparedListener mListener;

	public MusicProviderTask(Context context, int type, MusicProviderPreparedListener listener) {
		mContext = context;
		mType = type;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.i(TAG, "doInBackground: " + mType);
		switch (mType) {
		case 0:
			MusicProvider.getItems(mContext);
			break;
		case 1:
			MusicProvider.getAlbums(mContext);
			break;
		case 2:
			MusicProvider.getArtists(mContext);
			break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.i(TAG, "onPostExecute: " + mType);
		mListener.onMusicProviderPrepared();
	}
}
