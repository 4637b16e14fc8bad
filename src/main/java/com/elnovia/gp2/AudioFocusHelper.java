/*
 * Requests and abandons music-stream audio focus on behalf of a MusicFocusable, and passes focus
 * changes on to it: a gain calls onGainedAudioFocus, a loss onLostAudioFocus with canDuck true only
 * for a can-duck loss.
 */
package com.elnovia.gp2;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	static final String TAG = "AudioFocusHelper";

	AudioManager mAudioManager;
	MusicFocusable mFocusable;

	public AudioFocusHelper(Context context, MusicFocusable focusable) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/** True when music-stream focus is granted. */
	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** True when the focus was given up. */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i(TAG, "onAudioFocusChange: " + focusChange);

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mFocusable.onLostAudioFocus(true);
			break;
		default:
		}
	}
}
