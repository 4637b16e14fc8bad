/*
 * Watches Settings.System while the volume-key option (pref_volume_control) is above 0. A change of
 * the music-stream volume then counts as a track key: up starts MusicPlayService with ACTION_NEXT,
 * down with ACTION_PREVIOUS, and the volume is put back where it was. Putting it back changes
 * nothing against the remembered volume, so it is no key.
 */
package com.elnovia.gp2;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class SettingsContentObserver extends ContentObserver {

	static final String TAG = "SettingsContentObserver";

	Context mContext;
	AudioManager mAudioManager;
	int mPreviousVolume;
	int mVolumeControl = 0;

	public SettingsContentObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolumeControlOptioin(int volumeControl) {
		mVolumeControl = volumeControl;
		mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.i(TAG, "onChange: volume " + mPreviousVolume + " -> " + volume);
		if (mVolumeControl <= 0 || volume == mPreviousVolume) {
			return;
		}

		Intent intent = new Intent(mContext, MusicPlayService.class);
		intent.setAction(volume > mPreviousVolume ? MusicPlayService.ACTION_NEXT
				: MusicPlayService.ACTION_PREVIOUS);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
		mContext.startService(intent);
	}
}
