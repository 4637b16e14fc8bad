/*
 * Stand-in for OpenMXPlayer (net.pocketmagic.android.openmxplayer). The decoder and the audio
 * output are device parts, so this plays silently by the clock: play() reads the WAV header of
 * the source for its format and length, and the position runs with SystemClock.uptimeMillis().
 * The equalizer and bass boost sit on the session of an AudioTrack that is never written to, and
 * take MusicEffect's settings each time a song starts from the stopped state.
 * States: 2 paused, 3 playing, 4 stopped. Every event is posted to the main looper.
 */
package net.pocketmagic.android.openmxplayer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elnovia.gp2.MusicEffect;

public class OpenMXPlayer {
	static final String TAG = "OpenMXPlayer";

	private final PlayerEvents mEvents;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AudioTrack mAudioTrack;
	private Equalizer mEqualizer;
	private BassBoost mBassBoost;

	private Context mContext;
	private Uri mUri;
	private int mState = 4;
	private int mDuration;      // ms
	private int mPosition;      // ms, at mMark while playing
	private long mMark;         // uptimeMillis of the last resume or seek

	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "end of " + mUri);
			mPosition = mDuration;
			mState = 4;
			mEvents.onComplete();
		}
	};

	public OpenMXPlayer(PlayerEvents events) {
		mEvents = events;
		int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		int session = mAudioTrack.getAudioSessionId();
		try {
			mEqualizer = new Equalizer(MusicEffect.priority, session);
			mBassBoost = new BassBoost(MusicEffect.priority, session);
			applyEffects();
			String[] names = new String[mEqualizer.getNumberOfPresets()];
			for (short i = 0; i < names.length; i++) {
				names[i] = mEqualizer.getPresetName(i);
			}
			MusicEffect.EQPresetNames = names;
			Log.i(TAG, "effects on session " + session);
		} catch (RuntimeException e) {
			Log.i(TAG, "effects not loaded: " + e);
			MusicEffect.isAudioEffectNotLoaded = true;
			mEqualizer = null;
			mBassBoost = null;
		}
	}

	/**
	 * Sets MusicEffect's settings as they are now, as a decoder does when it opens its output.
	 */
	private void applyEffects() {
		if (mEqualizer == null) {
			return;
		}
		if (MusicEffect.currentEqSettings != null) {
			mEqualizer.setProperties(MusicEffect.currentEqSettings);
		}
		mEqualizer.setEnabled(MusicEffect.isEqOn);
		mBassBoost.setStrength(MusicEffect.currentBBStrength);
		mBassBoost.setEnabled(MusicEffect.isBBOn);
	}

	public void setDataSource(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
	}

	public void play() {
		Log.i(TAG, "play: state " + mState + ", " + mUri);
		if (mState == 2) {
			mState = 3;
			mMark = SystemClock.uptimeMillis();
			mHandler.postDelayed(mEnd, mDuration - mPosition);
			return;
		}
		if (mState != 4) {
			return;
		}
		applyEffects();

		final int sampleRate;
		final int channels;
		try {
			InputStream in = mContext.getContentResolver().openInputStream(mUri);
			try {
				DataInputStream data = new DataInputStream(in);
				ByteBuffer header = readBytes(data, 12);
				if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
					throw new Exception("not a WAV file: " + mUri);
				}
				ByteBuffer fmt = null;
				while (true) {
					ByteBuffer chunk = readBytes(data, 8);
					int id = chunk.getInt(0);
					long size = chunk.getInt(4) & 0xffffffffL;
					if (id == 0x61746164) { // "data"
						if (fmt == null) {
							throw new Exception("no format before the data: " + mUri);
						}
						mDuration = (int) (size * 1000 / fmt.getInt(8));
						break;
					}
					ByteBuffer body = readBytes(data, (int) (size + (size & 1)));
					if (id == 0x20746d66) { // "fmt "
						fmt = body;
					}
				}
				channels = fmt.getShort(2);
				sampleRate = fmt.getInt(4);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			final String message = e.getMessage();
			Log.i(TAG, "can't play: " + e);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mEvents.onError(message);
				}
			});
			return;
		}

		Log.i(TAG, "WAV " + sampleRate + " Hz, " + channels + " ch, " + mDuration + " ms");
		mState = 3;
		mPosition = 0;
		mMark = SystemClock.uptimeMillis();
		final long durationUs = mDuration * 1000L;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEvents.onStart("audio/wav", sampleRate, channels, durationUs);
			}
		});
		mHandler.postDelayed(mEnd, mDuration);
	}

	private static ByteBuffer readBytes(DataInputStream in, int count) throws java.io.IOException {
		byte[] bytes = new byte[count];
		in.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void pause() {
		Log.i(TAG, "pause: state " + mState);
		if (mState == 3) {
			mPosition = getCurrentPosition();
			mState = 2;
			mHandler.removeCallbacks(mEnd);
		}
	}

	public void stop() {
		Log.i(TAG, "stop: state " + mState);
		mHandler.removeCallbacks(mEnd);
		mState = 4;
		mPosition = 0;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEvents.onStop();
			}
		});
	}

	/**
	 * Seeks to a percent (0..100) of the length.
	 */
	public void seek(int percent) {
		seekTo((int) ((long) mDuration * percent / 100));
	}

	/**
	 * Seeks to a position in microseconds.
	 */
	public void seek(long us) {
		seekTo((int) (us / 1000));
	}

	private void seekTo(int ms) {
		Log.i(TAG, "seek to " + ms + " ms, state " + mState);
		if (mState == 4) {
			return;
		}
		mPosition = ms;
		if (mState == 3) {
			mMark = SystemClock.uptimeMillis();
			mHandler.removeCallbacks(mEnd);
			mHandler.postDelayed(mEnd, mDuration - mPosition);
		}
	}

	public int getState() {
		return mState;
	}

	public boolean isPlaying() {
		return mState == 3;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getCurrentPosition() {
		if (mState == 3) {
			return (int) Math.min(mPosition + SystemClock.uptimeMillis() - mMark, mDuration);
		}
		return mPosition;
	}

	public Equalizer getEqualizer() {
		return mEqualizer;
	}

	public BassBoost getBassBoost() {
		return mBassBoost;
	}
}
