/*
 * Runs music playback as an Android service. Intent actions from onStartCommand, bound clients,
 * audio-focus loss and incoming calls are handled by the process*Request methods, which pick an
 * index in MusicProvider's playing list and drive two OpenMXPlayer instances. playSongSync turns
 * currentlySelected into mCurrentItem and either starts it at once through runPlayer, or stops the
 * busy player and lets that player's onStop callback start it; the onStart callback then publishes
 * song info and schedules the next song. For gapless playback, mStartNextSong is posted on
 * mHandler to fire a lead time before the song ends, swapping mCurrentPlayer and mOldPlayer. State
 * changes go through setState, which holds the wake lock while playing and refreshes the
 * notification, lock screen, widgets and listeners, while indexes and the resume position live in
 * static fields restored from SharedPreferences.
 */
package com.elnovia.gp2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.elnovia.gp2.ui.MainPlayer;
import com.elnovia.util.GPUtil;

import java.util.ArrayList;
import java.util.List;

import mrgapless.gapless.player.R;

import net.pocketmagic.android.openmxplayer.OpenMXPlayer;
import net.pocketmagic.android.openmxplayer.PlayerEvents;

/**
 * Implementing MusicFocusable lets AudioFocusHelper report focus loss through onLostAudioFocus.
 * Listening to SharedPreferences lets the gapless, effect, volume, lock-screen and media-button
 * settings take effect while the service runs.
 */
public class MusicPlayService extends Service
        implements MusicFocusable, AudioManager.OnAudioFocusChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

	static final String TAG = "MusicPlayService";
	/**
	 * Milliseconds between seek-bar refreshes posted by mUpdateProgressBar.
	 */
	static final int updatePBInterval = 500;
	/**
	 * Seek-bar range. Progress is position divided by duration, scaled to 0..pBMax, so a track at
	 * 90 s of 180 s shows 500.
	 */
	public static final int pBMax = 1000;
	/**
	 * Separates total duration from position in the saved song-position preference, e.g.
	 * 180000:90000, which readSharedPreference splits back apart.
	 */
	static final String InfoDelimiter = ":";

	/**
	 * Actions dispatched by onStartCommand. The notification buttons send PLAY, PREVIOUS, NEXT and
	 * QUITALL.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.acidzazz.elnovia.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.acidzazz.elnovia.action.PLAY";
	public static final String ACTION_PAUSE = "com.acidzazz.elnovia.action.PAUSE";
	public static final String ACTION_STOP = "com.acidzazz.elnovia.action.STOP";
	public static final String ACTION_QUIT = "com.acidzazz.elnovia.action.QUIT";
	public static final String ACTION_QUITALL = "com.acidzazz.elnovia.action.QUITALL";
	public static final String ACTION_NEXT = "com.acidzazz.elnovia.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.acidzazz.elnovia.action.PREVIOUS";
	public static final String ACTION_SELECT = "com.acidzazz.elnovia.action.SELECT";
	public static final String ACTION_PREPARELIST = "com.acidzazz.elnovia.action.PREPARELIST";
	public static final String ACTION_DISPLAY = "com.acidzazz.elnovia.action.DISPLAY";
	public static final String ACTION_MOVE = "com.acidzazz.elnovia.action.MOVE";

	// EQ
	public static final String ACTION_CHANGE_EQPRESET = "com.acidzazz.elnovia.action.ACTION_CHANGE_EQPRESET";

	public static final String ACTION_UPDATE_PLAYER = "com.acidzazz.elnovia.action.ACTION_UPDATE_PLAYER";

	/**
	 * Register and unregister UI activities, taken from their static fields, as state listeners.
	 */
	public static final String ACTION_REGISTER_PLAYER = "com.acidzazz.elnovia.action.ACTION_REGISTER_PLAYER";
	public static final String ACTION_REGISTER_MAINACT = "com.acidzazz.elnovia.action.ACTION_REGISTER_MAINACT";
	public static final String ACTION_UNREGISTER_PLAYER = "com.acidzazz.elnovia.action.ACTION_UNREGISTER_PLAYER";
	public static final String ACTION_UNREGISTER_MAINACT = "com.acidzazz.elnovia.action.ACTION_UNREGISTER_MAINACT";

	/**
	 * Service-level playback state, held in the static mState. Within this class it changes only
	 * through setState, so the wake lock, notification, widgets and listeners follow it.
	 */
	public enum State {
		Retrieving, Stopped, Preparing, Prepared, Playing, Paused
	}

	public static final String ACTION_CHANGE_BB = "com.acidzazz.elnovia.action.ACTION_CHANGE_BB";
	public static final String ACTION_CHANGE_VR = "com.acidzazz.elnovia.action.ACTION_CHANGE_VR";
	public static final String ACTION_CHANGE_PR = "com.acidzazz.elnovia.action.ACTION_CHANGE_PR";

	// Notification 관련 Part!!!
	Notification mNotification;
	/**
	 * Every startForeground call reuses this id, so each new notification replaces the previous
	 * one.
	 */
	final int NOTIFICATION_ID = 777;

	/**
	 * Returned from onBind so that bound clients in the same process reach this service object
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * mHandler carries only the gapless mStartNextSong callback, and mHandler2 only the seek-bar
	 * refresh, so cancelling one never removes the other.
	 */
	Handler mHandler = new Handler();
	Handler mHandler2 = new Handler();

	AudioManager mAudioManager;
	PhoneStateListener mPhoneStateListener;
	TelephonyManager mTelephonyManager;

	boolean mIsPausedInCall = true;
	/**
	 * Watches system settings while the volume-control option is above zero. It is registered in
	 * onCreate and re-registered when the preference changes.
	 */
	SettingsContentObserver mContentObserver;

	/**
	 * Lock-screen transport controls; this stays null below API 14.
	 */
	RemoteControlClient mRemoteControlClient;

	/**
	 * Parsed from a string preference; a value above zero turns mContentObserver on.
	 */
	int mVolumeControl = 0;

	/**
	 * Told of every setState in registration order; registering refuses null and duplicates.
	 */
	List<OnStateChangeListener> onStateChangeListeners = new ArrayList<OnStateChangeListener>();

	/**
	 * Duration and position in milliseconds from the previous session. runPlayer seeks to
	 * lastCurrentPos only when the new track's duration equals lastTotalDuration, then resets both
	 * to -1 so the resume happens once.
	 */
	public static int lastTotalDuration = -1;
	public static int lastCurrentPos = -1;

	// *** mState: Current Status of Music Player Service ***
	public static State mState = State.Stopped;
	MusicProvider.Item mPreparedItem;
	/**
	 * The item that playSongSync resolves from the playing list. The notification, widget and
	 * lock-screen updates all read their fields from it.
	 */
	MusicProvider.Item mCurrentItem;

	// Indicates the reason for having paused, i.e. so we know
	// whether the music should resume automatically.
	enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because it lost audio focus
	}

	PauseReason mPauseReason = PauseReason.UserRequest;

	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can duck
		Focused, // we have full audio focus
	}

	/**
	 * Starts unfocused. tryToGetAudioFocus sets Focused only when the helper grants the request,
	 * and configPlayer pauses whenever focus is not held.
	 */
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	// requests and abandons audio focus on behalf of this service
	AudioFocusHelper mAudioFocusHelper = null;

	/**
	 * When on, the next song is started by the scheduled mStartNextSong; when off, onComplete
	 * advances instead.
	 */
	boolean mIsGaplessOn = true;

	/**
	 * Manual lead time in ms: mStartNextSong is posted this long before the current song ends.
	 */
	int mCrossFading = 1500;
	/**
	 * Measured lead time, used when mIsGaplessAuto is on. runPlayer sets it to its own start-up
	 * time plus mAutoCrossFadingAlpha, and falls back to 200 when the sum exceeds 1000.
	 */
	int mAutoCrossFading = mCrossFading;
	/**
	 * Margin added to the measured start-up time. mStartNextSong recomputes it from its own
	 * elapsed time.
	 */
	int mAutoCrossFadingAlpha = 200;
	boolean mIsGaplessAuto = false;
	int mPrepareBuffer = 2000;

	/**
	 * Decides whether mRemoteControlClient is registered with AudioManager, which shows the
	 * controls on the lock screen.
	 */
	boolean mIsShownOnLockScreen = true;
	PowerManager.WakeLock wakeLock;

	/**
	 * Two players so the next song can load on the idle one while the other finishes;
	 * mStartNextSong swaps them.
	 */
	OpenMXPlayer mCurrentPlayer = null;
	OpenMXPlayer mOldPlayer = null;
	/**
	 * When set, the last song wraps around to the first instead of stopping.
	 */
	public static boolean isRepeat = false;

	/**
	 * currentlySelected is the list index to play next. currentlyPlayed copies it once runPlayer
	 * has started that song, and numOfCurrentList is the list size restored from preferences.
	 */
	public static int currentlySelected = 0;
	public static int currentlyPlayed = 0;
	public static int numOfCurrentList = 0;

	/**
	 * Settings are read first, because mVolumeControl, isMediaButtonOn and mIsShownOnLockScreen
	 * decide which registrations follow. The preference listener stays registered until onDestroy
	 * removes it.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		readSharedPreference(pref);
		pref.registerOnSharedPreferenceChangeListener(this);

		mAudioFocusHelper = new AudioFocusHelper(
				getApplicationContext(), this);

		// load the last play list
		MusicProvider.getPlayList(this);

		// Pauses playback when a call rings or is answered.
		preparePhoneStateListener();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Media-button receiver component. It is also the target of the broadcast the
		// RemoteControlClient sends.
		ComponentName rec = new ComponentName(this.getPackageName(), MusicIntentReceiver.class.getName());

		if (MusicIntentReceiver.isMediaButtonOn)
			mAudioManager.registerMediaButtonEventReceiver(rec);

		mContentObserver = new SettingsContentObserver(this, new Handler());

		// Settings are observed only when volume control is enabled, and the option is handed over
		// before registering.
		if (mVolumeControl > 0) {
			mContentObserver.setVolumeControlOptioin(mVolumeControl);
			getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mContentObserver);

		}

		/**
		 * RemoteControlClient start from ICS
		 */

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(rec);

		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent, 0);

		// RemoteControlClient exists from API 14. It advertises play, pause, next, previous and
		// stop, and is shown only when the lock-screen preference allows it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
			mRemoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY
							| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
							| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_STOP);

			if (mIsShownOnLockScreen) {
				mAudioManager.registerRemoteControlClient(mRemoteControlClient);
			}
		} else {
			mRemoteControlClient = null;
		}

		// Both players are built up front; the old one stays idle until a gapless swap.
		mOldPlayer = prepareMediaPlayer();
		mCurrentPlayer = prepareMediaPlayer();

		// keeps the CPU awake while music plays: setState takes it on Playing and gives it up on any
		// other state, so it is not reference counted.
		PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicPlayService");
		wakeLock.setReferenceCounted(false);

	}

	/**
	 * Cancels the seek-bar loop and the pending next-song callback before pausing, so no posted
	 * runnable restarts playback. It saves the duration and position for the next launch, then
	 * releases players, focus, listeners, observers and the wake lock.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {

		Log.i(TAG, "debug: it's destroyed!!!");

		cancelUpdatePlayerSeekBar();
		cancelGaplessPlayback();
		pauseAllPlayers();

		setState(State.Stopped);
		
		int totalDuration = mCurrentPlayer.getDuration();
		int currentDuration = mCurrentPlayer.getCurrentPosition();

		Log.i(TAG , "song_pos: " + totalDuration + ":" + currentDuration);
		// Stored as total:position; readSharedPreference splits it back into lastTotalDuration and
		// lastCurrentPos.
		GPUtil.savePrefString(this, getString(R.string.pref_current_song_pos), totalDuration + InfoDelimiter + currentDuration);

		
		// Removes the ongoing notification posted by showNotification.
		stopForeground(true);

		if (mCurrentPlayer != null) {
			mCurrentPlayer.stop();
			mCurrentPlayer = null;
		}
		
		if (mOldPlayer != null) {
			mOldPlayer.stop();
			mOldPlayer = null;
		}

		// Abandons focus only if it is currently held.
		giveUpAudioFocus();

		if (mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}

		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);

		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mRemoteControlClient != null)
				mAudioManager
						.unregisterRemoteControlClient(mRemoteControlClient);
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		pref.unregisterOnSharedPreferenceChangeListener(this);
		
		// A single release undoes any number of acquires because the lock is not reference
		// counted.
		wakeLock.release();
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action. A null intent, which a sticky restart can deliver, and an
	 * unknown action both do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "onStartCommand:" + intent);

		if (intent != null) {

			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_TOGGLE_PLAYBACK))
					processTogglePlaybackRequest();
				else if (action.equals(ACTION_PLAY)) {
					// A failure to start goes to handleNoFileError, which only logs and moves the
					// selection forward.
					try {
						processPlayRequest();
					} catch (Exception e) {
						handleNoFileError("onStartCommand", e, mCurrentItem);
					}
				} else if (action.equals(ACTION_PAUSE))
					processPauseRequest();
				else if (action.equals(ACTION_NEXT))
					processNextRequest();
				else if (action.equals(ACTION_PREVIOUS))
					processPreviousRequest();
				else if (action.equals(ACTION_SELECT))
					processSelectRequest();
				else if (action.equals(ACTION_STOP))
					processStopRequest();
				else if (action.equals(ACTION_QUIT))
					processQuitRequest();
				else if (action.equals(ACTION_QUITALL))
					processQuitAllRequest();
				else if (action.equals(ACTION_MOVE))
					processMoveRequest();
				/* Seekbar Updater & Listeners */
				else if (action.equals(ACTION_UPDATE_PLAYER)) {
					updatePlayerSeekBar();
				} else if (action.equals(ACTION_REGISTER_PLAYER)) {
					// The listener objects come from static activity fields;
					// registerOnStateChangeListener ignores them while they are null.
					registerOnStateChangeListener(MainPlayer.PlayerAct);
				} else if (action.equals(ACTION_REGISTER_MAINACT)) {
					registerOnStateChangeListener(MainFragmentActivity.MainAct);
				} else if (action.equals(ACTION_UNREGISTER_PLAYER)) {
					unregisterOnStateChangeListener(MainPlayer.PlayerAct);
				} else if (action.equals(ACTION_UNREGISTER_MAINACT)) {
					unregisterOnStateChangeListener(MainFragmentActivity.MainAct);
				}
			}
		}

		return START_STICKY; // keeps running until it is explicitly stopped.
	}

	/**
	 * Acts as a play/pause toggle based on the current player's state. A stopped player starts the
	 * selected song, a paused one resumes in place, and a playing one pauses. Any other player
	 * state does nothing.
	 */
	public void processPlayRequest() throws Exception {

		Log.i(TAG, "processPlayRequest: " + currentlySelected + ":::"
				+ currentlyPlayed);

		// player states: 2 = paused, 3 = playing, 4 = stopped
		if (mCurrentPlayer.getState() == 4) {
			Log.i(TAG, "mState == Stopped, so do start playing");
			playSongSync();
		} else if (mCurrentPlayer.getState() == 2) {
			Log.i(TAG, "mState == Paused, so resume from paused mode");
			// Focus is requested before resuming. The seek-bar refresh and the gapless timer are
			// restarted because processPauseRequest cancelled both.
			tryToGetAudioFocus();
			configPlayer();
			mCurrentPlayer.play();

			setState(State.Playing);
			updatePlayerSeekBar();
			prepareGaplessPlayback();

		} else if (mCurrentPlayer.getState() == 3) {
			Log.i(TAG, "mState == Playing, so do pause");
			processPauseRequest();
		}
	}

	/**
	 * Acts only when the service state is Playing. Both players are paused, and the seek-bar
	 * refresh and the pending next-song callback are cancelled so nothing fires during the pause.
	 */
	public void processPauseRequest() {
		Log.i(TAG, "processPauseRequest: played: " + currentlyPlayed
				+ " / selected: " + currentlySelected);

		if (mState == State.Playing) {
			pauseAllPlayers(); // PLAYER_PAUSED 까지만 진행시킴

			setState(State.Paused); // mState : PLAYER_PAUSED -> State.Paused
									// 로 변경함
			cancelUpdatePlayerSeekBar();
			cancelGaplessPlayback();
		}
	}

	private void processTogglePlaybackRequest() {
	}

	/**
	 * Stops only the players that report playing, then marks the service Stopped.
	 */
	public void processStopRequest() {
		Log.i(TAG, "processStopRequest");

		stopAllPlayers();
		setState(State.Stopped);
	}

	/**
	 * Asks the service to stop; once the system destroys it, onDestroy saves the position and
	 * releases everything.
	 */
	public void processQuitRequest() {
		Log.i(TAG, "processQuitRequest");

		this.stopSelf();
	}

	/**
	 * Saves the playing list and finishes whichever activities are open before stopping the
	 * service.
	 */
	public void processQuitAllRequest() {
		MusicProvider.storePlayList(this);

		if (MainPlayer.PlayerAct != null)
			MainPlayer.PlayerAct.finish();
		if (MainFragmentActivity.MainAct != null)
			MainFragmentActivity.MainAct.finish();

		this.processQuitRequest();
	}

	/**
	 * Advances the index with wrap-around and plays the new song at once through playSongSync.
	 */
	public void processNextRequest() {
		Log.i(TAG,
				"no gapless, simple play next song in the same player..............");

		increaseCurrentlySelected();
		processSelectRequest();
	}

	/**
	 * Steps back with wrap-around to the last index, then plays that song at once.
	 */
	public void processPreviousRequest() {
		Log.i(TAG,
				"no gapless, simple play previous song in the same player..............");

		decreaseCurrentlySelected();
		processSelectRequest();
	}

	/**
	 * Plays currentlySelected. A failure logs and advances the index without retrying.
	 */
	public void processSelectRequest() {
		try {
			playSongSync();
		} catch (Exception e) {
			handleNoFileError("processSelectRequest", e, mCurrentItem);
		}
	}

	/**
	 * Seeks to the position chosen on the progress bar and reschedules
	 * gapless playback of the next song.
	 */

	public void processMoveRequest() {

		// Here newPBPosition is on the 0..pBMax bar scale.
		Log.i(TAG, "#10 processForward: newPos: " + MainPlayer.newPBPosition);

		int time;

		// A bar at its maximum means the end of the song, so playback skips straight to the next
		// one.
		if (MainPlayer.newPBPosition == pBMax) {
			Log.i("TAG", "PB is moved to the end...........");
			this.processNextRequest();
		} else {
			// Converts the bar value from 0..pBMax to 0..100 for seek(int): 500 of 1000 gives 50.
			mCurrentPlayer.seek(MainPlayer.newPBPosition * 100 / pBMax);
			updatePlayerSeekBar();

			time = mCurrentPlayer.getCurrentPosition();

			Log.i(TAG, "#10 processForward: newPos: "
					+ MainPlayer.newPBPosition + " / time: " + time);

			// The gapless timer is re-armed only while playing, because the seek changed the time
			// remaining.
			if (mCurrentPlayer.getState() == 3) {
				long timeToGaplessSwitch = 0;

				// Remaining time before the switch: with duration 200000, position 150000 and lead
				// 1500 ms, it is 48500 ms.
				if (mIsGaplessAuto) {
					timeToGaplessSwitch = mCurrentPlayer.getDuration() - time
							- mAutoCrossFading;
				} else {
					timeToGaplessSwitch = mCurrentPlayer.getDuration() - time
							- mCrossFading;
				}

				if (mIsGaplessOn == true) {
					// With more than 2 ms left, the next-song callback is re-posted for the new
					// position; otherwise the next song starts now.
					if (timeToGaplessSwitch > 2) {
						prepareGaplessPlayback();
					} else {
						processNextRequest();
					}
				}
			}
		}
	}

	// =*= Service Binder =*=
	public class LocalBinder extends Binder {
		/**
		 * Hands bound clients the running service instance itself, so they call its public methods
		 * on the same object.
		 */
		public MusicPlayService getService() {
			return MusicPlayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Resolves currentlySelected to mCurrentItem and starts it. When the current player is missing
	 * or stopped, runPlayer runs directly; when it is paused or playing, it is stopped and its
	 * onStop callback runs runPlayerIfRequested. The pending gapless callback is cancelled first
	 * so it cannot start another song in between.
	 */
	private void playSongSync() throws Exception {

		cancelGaplessPlayback();

		// An empty playing list is filled with every MusicProvider item, and playback starts from
		// the top.
		if (MusicProvider.getPlayingItems().size() == 0) {
			MusicProvider.setPlayingItems(MusicProvider.getItems(this));
			currentlySelected = 0;
		}

		// An index past the end wraps to 0; for example, 7 restored from preferences on a 5-item
		// list plays item 0.
		if (currentlySelected >= MusicProvider.getPlayingItems().size()) {
			currentlySelected = 0;
		}

		mCurrentItem = MusicProvider.getPlayingItems().get(currentlySelected);

		// A null entry shows a message, stops, and throws so the caller's handler advances the
		// selection.
		if (mCurrentItem == null) {
			Toast.makeText(this,
					getResources().getString(R.string.msg_nomusic),
					Toast.LENGTH_LONG).show();
			this.processStopRequest();
			throw new Exception();
		}

		if (mCurrentPlayer == null) {
			mCurrentPlayer = prepareMediaPlayer();

			// setDataSource in the player
			runPlayer();

		} else if (mCurrentPlayer.getState() == 4) {
			runPlayer();

		} else {
			// Both branches stop the player; the flag set below makes its onStop callback start
			// the new song.
			if (mCurrentPlayer.getState() == 2) {
				mCurrentPlayer.play();
				mCurrentPlayer.stop();
			} else if (mCurrentPlayer.getState() == 3) {
				mCurrentPlayer.stop();
			}
			// the player is started again from onStop()
			mIsCallRunPlayer = true;
		}
	}

	/**
	 * Set by playSongSync when it has to wait for the player to stop; runPlayerIfRequested
	 * consumes it once from the onStop callback.
	 */
	boolean mIsCallRunPlayer = false;

	/**
	 * The flag is cleared first, so later onStop callbacks, such as a plain user stop, do not
	 * restart playback.
	 */
	private void runPlayerIfRequested() throws Exception {
		if (mIsCallRunPlayer) {
			mIsCallRunPlayer = false;
			runPlayer();
		}
	}

	/**
	 * Loads mCurrentItem into the current player, takes audio focus, starts it and marks the
	 * service Playing, timing the start-up to derive mAutoCrossFading. If the player reports the
	 * duration saved at the last shutdown, it resumes at the saved position.
	 */
	private void runPlayer() throws Exception {

		long startTime = System.currentTimeMillis();

		// Marks the service Preparing while the data source is being set.
		setState(State.Preparing);

		if (mCurrentPlayer == null) {
			mCurrentPlayer = prepareMediaPlayer();
		}

		if (mCurrentPlayer != null) {

			mCurrentPlayer.setDataSource(getApplicationContext(),
					mCurrentItem.getURI());

			Log.i(TAG, "setDataSource: " + mCurrentItem.getURI());

			tryToGetAudioFocus();
			configPlayer();
			mCurrentPlayer.play();

			long endTime = System.currentTimeMillis();
			// A start-up of 300 ms with alpha 200 gives 500; a sum above 1000 falls back to 200.
			mAutoCrossFading = (int) (endTime - startTime)
					+ mAutoCrossFadingAlpha;
			if (mAutoCrossFading > 1000)
				mAutoCrossFading = 200;

			Log.i(TAG, "CrossFading: " + mCrossFading + " ms. / Suggestion: "
					+ mAutoCrossFading + " ms.");

			setState(State.Playing);

			// From here, currentlyPlayed holds the song that actually started; the next/previous
			// wrap checks compare against it.
			currentlyPlayed = currentlySelected;

			// A matching duration is the only check that the saved position belongs to this song;
			// a saved 180000:90000 resumes at 90 s only in a 180000 ms track.
			if (lastTotalDuration != -1
					&& lastTotalDuration == mCurrentPlayer.getDuration()
					&& lastCurrentPos != -1
					&& lastCurrentPos < lastTotalDuration) {
				// lastCurrentPos was saved in milliseconds, and seek(long) takes microseconds
				// (seek(int) in processMoveRequest takes a percent).
				mCurrentPlayer.seek(lastCurrentPos * 1000L);
				
				lastTotalDuration = -1;
				lastCurrentPos = -1;
			}
		}
	}

	/**
	 * Runs from the player's onStart callback once the stream is open. It stores the duration on
	 * the item, refreshes the UI and lock-screen metadata, saves the played index and list size
	 * for the next launch, then schedules the next song.
	 */
	private void doTasksBeforePlayback() {
		// getting the song duration for further use
		try {
			// A null player or item ends this step early, which skips the saves and the gapless
			// scheduling.
			mCurrentItem.duration = mCurrentPlayer.getDuration();
		} catch(NullPointerException npe) {
			npe.printStackTrace();
			return;
		}
			
		Log.i(TAG, "#1 duration: " + mCurrentItem.duration);
		updateSongInfo();

		// save current song index
		GPUtil.savePrefInt(this, getString(R.string.pref_current_song),
				currentlyPlayed);
		GPUtil.savePrefInt(this, getString(R.string.pref_current_listnum),
				MusicProvider.getPlayingItems().size());

		prepareGaplessPlayback();
	}

	/**
	 * Requests focus only when it is not already held; the state changes only if the helper
	 * reports success.
	 */
	private void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	/**
	 * If abandoning fails, the focus state is left as it was.
	 */
	private void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

	/**
	 * Without focus, whether or not ducking is allowed, both players pause and the state becomes
	 * Paused; with focus it only logs.
	 */
	private void configPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck
				|| mAudioFocus == AudioFocus.NoFocusCanDuck) {
			pauseAllPlayers();
			setState(State.Paused);
		} else {
			Log.i(TAG, "setVolume(1.0f, 1.0f) called");
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	@Override
	public void onGainedAudioFocus() {

	}

	/**
	 * Every focus loss pauses, even when ducking is allowed. onGainedAudioFocus is empty, so
	 * playback does not resume by itself.
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		processPauseRequest();
	}

	/**
	 * End-of-song handling runs only when gapless is off; with gapless on, mStartNextSong advances
	 * the song. With repeat it always moves on. Without repeat, the last song resets the index to
	 * 0 and stops, e.g. played index 4 in a 5-item list.
	 */
	private void onComplete() {
		// if gapless is turned off
		if (mIsGaplessOn == false) {
			if (isRepeat == true) {
				this.processNextRequest();
			} else {
				if (MusicPlayService.currentlyPlayed >= MusicProvider
						.getPlayingItems().size() - 1) {

					MusicPlayService.currentlySelected = 0;
					setState(State.Stopped);

				} else {
					processNextRequest();
				}
			}
		}
	}

	/**
	 * When playback stops at the end of the list, this fills the visible player's time label and
	 * bar to the full duration, so they read as finished.
	 */
	private void updatePlayerLastTime(OpenMXPlayer player) {
		if (MainPlayer.PlayerAct != null && MainPlayer.PlayerAct.mIsShown
				&& player != null) {
			Log.i(TAG, "onCompletion: last update");
			int totalDuration = player.getDuration();
			int currentDuration = totalDuration;
			MainPlayer.tVSongCurrentDuration.setText(GPUtil
					.getTimeLabel(currentDuration));

			// Current equals total here, so the progress is pBMax. A zero duration gives a NaN
			// ratio, which casts to 0.
			int progress = (int) (((float) currentDuration) / totalDuration * pBMax);
			MainPlayer.songProgressBar.setProgress(progress);
		}
	}

	/**
	 * The end test uses currentlyPlayed. With 5 items and song 4 playing, the next selection is 0;
	 * otherwise currentlySelected goes up by one.
	 */
	private void increaseCurrentlySelected() {
		if (currentlyPlayed >= MusicProvider.getPlayingItems().size() - 1) {
			currentlySelected = 0;
		} else {
			currentlySelected++;
		}
	}

	/**
	 * From the first song it wraps to size - 1, and otherwise subtracts one. An empty list yields
	 * -1.
	 */
	private void decreaseCurrentlySelected() {
		if (currentlyPlayed == 0) {
			currentlySelected = MusicProvider.getPlayingItems().size() - 1;
		} else {
			currentlySelected--;
		}
	}

	/**
	 * Pauses whichever players are actually playing, including the outgoing player still finishing
	 * after a gapless swap.
	 */
	private void pauseAllPlayers() {
		if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
			mCurrentPlayer.pause();
		}

		if (mOldPlayer != null && mOldPlayer.isPlaying()) {
			mOldPlayer.pause();
		}
	}

	/**
	 * Stops whichever of the two players reports playing; a paused player is not touched.
	 */
	private void stopAllPlayers() {
		if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
			mCurrentPlayer.stop();
		}

		if (mOldPlayer != null && mOldPlayer.isPlaying()) {
			mOldPlayer.stop();
		}
	}

	/**
	 * Refreshes the bar and re-posts itself every updatePBInterval ms. It keeps going while the
	 * player screen is shown, a player exists, the user is not dragging the bar and playback
	 * continues. Once any check fails the loop ends, until updatePlayerSeekBar restarts it.
	 */
	Runnable mUpdateProgressBar = new Runnable() {
		@Override
		public void run() {
			if (MainPlayer.PlayerAct != null && MainPlayer.PlayerAct.mIsShown
					&& mCurrentPlayer != null && !MainPlayer.isSPBStartTrackingTouch) {
				
				if (mCurrentPlayer.isPlaying()) {
					try {
						setProgressPlayerSeekBar();

						mHandler2.postDelayed(this, updatePBInterval);
					} catch (IllegalStateException e) {
						Log.i(TAG, "PB update시 IllegalStateException 발생");
						e.printStackTrace();
					}
				}
			}
		}
	};

	private void cancelUpdatePlayerSeekBar() {
		mHandler2.removeCallbacks(mUpdateProgressBar);
	}

	/**
	 * Draws once right away when a track is loaded and the player screen is visible, then restarts
	 * the periodic loop. Removing the callback first keeps only one refresh pending.
	 */
	private void updatePlayerSeekBar() {
		if (MainPlayer.PlayerAct != null && MainPlayer.PlayerAct.mIsShown
				&& mCurrentPlayer != null) {
			if (mState == State.Prepared || mState == State.Playing
					|| mState == State.Paused) {
				setProgressPlayerSeekBar();
			}
		}

		mHandler2.removeCallbacks(mUpdateProgressBar);
		mHandler2.postDelayed(mUpdateProgressBar, updatePBInterval);
	}

	private void setProgressPlayerSeekBar() {
		int totalDuration = mCurrentPlayer.getDuration();
		int currentDuration = mCurrentPlayer.getCurrentPosition();

		MainPlayer.tVSongCurrentDuration.setText(GPUtil
				.getTimeLabel(currentDuration));

		// Example: position 45000 of 180000 ms gives 0.25 * 1000 = 250.
		int progress = (int) (((float) currentDuration) / totalDuration * pBMax);
		MainPlayer.songProgressBar.setProgress(progress);
	}

	/**
	 * Fires shortly before the current song ends. It swaps the players so the next song loads on
	 * the idle one while the old one keeps playing its tail, advances the index, and plays it.
	 * Without repeat, the end of the list stops the service instead and shows the finished time.
	 */
	Runnable mStartNextSong = new Runnable() {
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();

			// swap the players. old player will now become the new player
			OpenMXPlayer tempMediaPlayer = mOldPlayer;
			mOldPlayer = mCurrentPlayer;
			mCurrentPlayer = tempMediaPlayer;

			if (isRepeat) {
				increaseCurrentlySelected();
			} else {
				// update the current index
				if (currentlyPlayed >= MusicProvider.getPlayingItems().size() - 1) {
					currentlySelected = 0;
					setState(State.Stopped);
					updatePlayerLastTime(mOldPlayer);
					return;
				}
				increaseCurrentlySelected();
			}

			try {

				Log.i(TAG, "Gapless Playback starts from Runnable............................");
				long endTime = System.currentTimeMillis();
				// 실재 걸린 시간에 200ms를 더해서 gapless 타이밍을 잡음
				mAutoCrossFadingAlpha = (int) (endTime - startTime) + 200;
				Log.i(TAG, "suggestion alpha: " + mAutoCrossFadingAlpha + " ms");

				// playSongSync cancels this callback first; the new song schedules it again
				// through onStart and doTasksBeforePlayback.
				playSongSync();

			} catch (Exception e) {
				handleNoFileError("mStartNextSong", e, mCurrentItem);
			}
		}
	};

	private void cancelGaplessPlayback() {
		mHandler.removeCallbacks(mStartNextSong);
	}

	/**
	 * Re-arms the single pending next-song callback from the current position. It is called after
	 * each seek, resume, song start or lead-time change, and never stacks callbacks.
	 */
	private void prepareGaplessPlayback() {
		// check if gapless playback has been disabled. if so then dont do
		// anything
		if (mIsGaplessOn == false) {
			return;
		}

		cancelGaplessPlayback();

		// Only a playing song is scheduled; in any other state the old callback simply stays
		// cancelled.
		if (mState == State.Playing) {
			Log.i(TAG, "prepareGapless: CrossFading: " + mCrossFading
					+ " ms. / Suggestion: " + mAutoCrossFading + " ms.");

			int posOfStart = 0;

			try {
				// get the duration
				int duration = mCurrentPlayer.getDuration();
				Log.i(TAG, "#1 duration in prepareGaplessPlayback: " + duration);

				// get the position
				int pos = mCurrentPlayer.getCurrentPosition();

				if (mIsGaplessAuto) {
					// Delay = duration - position - lead time: a 240000 ms song at 60000 ms with a
					// 1500 ms lead fires after 178500 ms.
					posOfStart = duration - pos - mAutoCrossFading;
				} else {
					posOfStart = duration - pos - mCrossFading;
				}

				// A zero or negative delay, as after a seek into the last lead-time window, starts
				// the next song on the handler's next turn.
				if (posOfStart > 0) {
					Log.i(TAG, "prepareGaplessPlayback: will start in "
							+ posOfStart);

					// if there is still time left for the start of song then
					// post the
					// runnable that would start next player
					mHandler.postDelayed(mStartNextSong, posOfStart);
				} else {
					// else directly start the next song
					Log.i(TAG, "prepareGaplessPlayback: start right now: "
							+ posOfStart);
					mHandler.post(mStartNextSong);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the ongoing notification from mCurrentItem and mState, with album art or a fallback
	 * image. Its buttons send ACTION_PLAY, PREVIOUS, NEXT and QUITALL back to this service, and
	 * startForeground keeps the service in the foreground.
	 */
	private void showNotification() {

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		Intent notificationIntent = new Intent(getApplicationContext(),
				MainPlayer.class);
		// Tapping the notification body opens MainPlayer.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				getApplicationContext());

		mNotifyBuilder.setContentIntent(contentIntent);
		mNotifyBuilder.setSmallIcon(R.drawable.notification_icon5);
		mNotifyBuilder.setContentTitle(mCurrentItem.getTitle());
		mNotifyBuilder.setContent(contentView);

		Bitmap albumArt = GPUtil.getAlbumArt(this,
				mCurrentItem.getAlbumId());
		if (albumArt != null) {

			mNotifyBuilder.setLargeIcon(albumArt);
			contentView.setImageViewBitmap(R.id.ntf_iv_albumart, albumArt);

		} else {

			mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(
					getResources(), R.drawable.fpc_albumart));
			contentView.setImageViewResource(R.id.ntf_iv_albumart,
					R.drawable.fpc_albumart);
		}

		contentView
				.setTextViewText(R.id.ntf_tv_title, mCurrentItem.getTitle());
		contentView.setTextViewText(R.id.ntf_tv_artist,
				mCurrentItem.getArtist());
		contentView.setTextViewText(R.id.ntf_tv_album, mCurrentItem.getAlbum());

		// Shows the pause icon while playing and the play icon otherwise, which matches what
		// ACTION_PLAY will do in processPlayRequest.
		if (mState == State.Playing) {
			contentView.setImageViewResource(R.id.ntf_ib_play,
					android.R.drawable.ic_media_pause);
			mNotifyBuilder.setContentText(getResources().getString(
					R.string.notification_play));
		} else {
			contentView.setImageViewResource(R.id.ntf_ib_play,
					android.R.drawable.ic_media_play);
			mNotifyBuilder.setContentText(getResources().getString(
					R.string.notification_stop));
		}

		Intent btnIntent1 = new Intent(getApplicationContext(),
				MusicPlayService.class);
		btnIntent1.setAction(MusicPlayService.ACTION_PLAY);
		// The four service PendingIntents share request code 0 but carry different actions, so
		// each one stays distinct.
		PendingIntent btnPendingIntent1 = PendingIntent.getService(
				getApplicationContext(), 0, btnIntent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.ntf_ib_play,
				btnPendingIntent1);

		Intent btnIntent2 = new Intent(getApplicationContext(),
				MusicPlayService.class);
		btnIntent2.setAction(MusicPlayService.ACTION_PREVIOUS);
		PendingIntent btnPendingIntent2 = PendingIntent.getService(
				getApplicationContext(), 0, btnIntent2,
				PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.ntf_ib_prev,
				btnPendingIntent2);

		Intent btnIntent3 = new Intent(getApplicationContext(),
				MusicPlayService.class);
		btnIntent3.setAction(MusicPlayService.ACTION_NEXT);
		PendingIntent btnPendingIntent3 = PendingIntent.getService(
				getApplicationContext(), 0, btnIntent3,
				PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.ntf_ib_next,
				btnPendingIntent3);

		Intent btnIntent4 = new Intent(getApplicationContext(),
				MusicPlayService.class);
		btnIntent4.setAction(MusicPlayService.ACTION_QUITALL);
		PendingIntent btnPendingIntent4 = PendingIntent.getService(
				getApplicationContext(), 0, btnIntent4,
				PendingIntent.FLAG_UPDATE_CURRENT);

		contentView.setOnClickPendingIntent(R.id.ntf_tv_quit,
				btnPendingIntent4);

		// Ongoing, so the user cannot swipe the notification away while the service runs.
		mNotifyBuilder.setOngoing(true);

		mNotification = mNotifyBuilder.build();

		startForeground(NOTIFICATION_ID, mNotification);

	}

	/**
	 * Only ringing and off-hook pause, and only when the current player is playing; going back to
	 * idle does nothing.
	 */
	private void preparePhoneStateListener() {
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
						processPauseRequest();
						mIsPausedInCall = true;
					}
					break;
				}
			}
		};

		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Creates a player whose callbacks route back into the service. onStart triggers
	 * doTasksBeforePlayback, onStop lets a pending playSongSync start its song, onError stops and
	 * shows a toast, and onComplete goes to the service's onComplete. Both players share this
	 * wiring, so a callback from either one acts on whichever player is mCurrentPlayer at that
	 * moment.
	 */
	private OpenMXPlayer prepareMediaPlayer() {
		PlayerEvents play_listeners = new PlayerEvents() {

			@Override
			public void onPrepared() {

			}

			@Override
			public void onStart(String mime, int samplerate, int channel, long duration) {
				doTasksBeforePlayback();
			}

			@Override
			public void onPlay() {

			}

			@Override
			public void onPlayUpdate(int percent, long currentms, long totalms) {

			}

			@Override
			public void onStop() {
				try {
					runPlayerIfRequested();
				} catch (Exception e) {
					// The exception from runPlayer is shown to the user rather than passed to
					// handleNoFileError, so the selection does not advance here.
					Toast.makeText(MusicPlayService.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(String message) {
				MusicPlayService.this.processStopRequest();
				// A player message is shown as is; without one, a generic can't-play text appears.
				if (message == null) {
					Toast.makeText(MusicPlayService.this,
							R.string.msg_cant_play, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MusicPlayService.this, message,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onComplete() {
				MusicPlayService.this.onComplete();

			}
		};

		return new OpenMXPlayer(play_listeners);
	}

	/**
	 * Read and set current SharedPreferences
	 * 
	 * @param pref
	 */

	private void readSharedPreference(SharedPreferences pref) {

		// Each stored value falls back to the field's current value, so the defaults come from the
		// field initialisers.
		String KEY;

		KEY = getString(R.string.pref_crossfading);
		mCrossFading = pref.getInt(KEY, mCrossFading);
		Log.i(TAG, "SharedPreferences - CrossFading: " + mCrossFading);

		KEY = getString(R.string.pref_crossfading_auto);
		mIsGaplessAuto = pref.getBoolean(KEY, mIsGaplessAuto);

		KEY = getString(R.string.pref_crossfading_use_key);
		mIsGaplessOn = pref.getBoolean(KEY, mIsGaplessOn);

		// Equalizer
		KEY = getString(R.string.pref_eq_use_key);
		MusicEffect.isEqOn = pref.getBoolean(KEY, MusicEffect.isEqOn);
		// Writing the value back stores the default explicitly when the key was absent; the
		// bass-boost and media-button flags do the same.
		GPUtil.savePrefBoolean(this, KEY, MusicEffect.isEqOn);

		// AE(BassBoost & Virtualizer)
		KEY = getString(R.string.pref_ae_use_key);
		MusicEffect.isBBOn = pref.getBoolean(KEY, MusicEffect.isBBOn);
		GPUtil.savePrefBoolean(this, KEY, MusicEffect.isBBOn);

		KEY = getString(R.string.pref_volume_control);
		// Kept as a string preference, so it is parsed here; non-numeric text would throw
		// NumberFormatException.
		mVolumeControl = Integer.parseInt(pref.getString(KEY,
				Integer.toString(mVolumeControl)));

		KEY = getString(R.string.pref_mediabutton_use_key);
		MusicIntentReceiver.isMediaButtonOn = pref.getBoolean(KEY,
				MusicIntentReceiver.isMediaButtonOn);
		GPUtil.savePrefBoolean(this, KEY, MusicIntentReceiver.isMediaButtonOn);

		KEY = getString(R.string.pref_eq_settings);
		String eq = pref
				.getString(
						KEY,
						MusicEffect.eqSettingsNormalVal);
		// Stored equalizer text that Equalizer.Settings rejects falls back to the normal preset
		// string.
		try {
			MusicEffect.currentEqSettings = new Equalizer.Settings(eq);
		} catch (IllegalArgumentException e) {
			MusicEffect.currentEqSettings = new Equalizer.Settings(
					MusicEffect.eqSettingsNormalVal);
		}

		KEY = getString(R.string.pref_bb_key);
		// Cast to short to fit the effect-strength fields.
		MusicEffect.currentBBStrength = (short) pref
				.getInt(KEY, MusicEffect.BBStrength);

		KEY = getString(R.string.pref_vr_key);
		MusicEffect.currentVRStrength = (short) pref
				.getInt(KEY, MusicEffect.VRStrength);

		KEY = getString(R.string.pref_lockscreen);
		mIsShownOnLockScreen = pref.getBoolean(KEY, mIsShownOnLockScreen);
		
		//lastplay
		currentlySelected = pref.getInt(getString(R.string.pref_current_song),
				currentlySelected);

		// Restores, along with the selected index above, the list size saved by
		// doTasksBeforePlayback.
		numOfCurrentList = pref.getInt(getString(R.string.pref_current_listnum),
				numOfCurrentList);

		// Only a value with exactly one delimiter sets the two fields; a missing value or any
		// other shape leaves them unchanged. For example, 180000:90000 gives 180000 and 90000.
		String lastSongInfo = pref.getString(getString(R.string.pref_current_song_pos), "");
		String [] sSongInfo = lastSongInfo.split(InfoDelimiter);
		if(sSongInfo.length==2) { 
			lastTotalDuration = Integer.parseInt(sSongInfo[0]);
			lastCurrentPos = Integer.parseInt(sSongInfo[1]);
		}

	}

	/**
	 * Pushes mCurrentItem to whichever activities are open, refreshes the seek bar, then updates
	 * the lock-screen metadata.
	 */
	private void updateSongInfo() {

		Log.i(TAG, "updateSongInfo called");
		if (MainFragmentActivity.MainAct != null) {
			MainFragmentActivity.MainAct.updateSongInfo(mCurrentItem);
		}
		if (MainPlayer.PlayerAct != null) {
			MainPlayer.PlayerAct.updateSongInfo(mCurrentItem);
		}

		updatePlayerSeekBar();

		updateRemoteControlClientMetadata();

	}

	private void updateStatusBar() {
		showNotification();
	}

	/**
	 * Refreshes both widget sizes; each updateAppWidget call replaces every instance of its
	 * provider.
	 */
	private void updateAppWidget() {
		updateAppWidget2x1();
		updateAppWidget2x2();
	}

	/**
	 * Same content as the 2x2 widget, built on its own layout and provider, with a default image
	 * when the album has no art.
	 */
	private void updateAppWidget2x1() {
		AppWidgetManager awm = AppWidgetManager
				.getInstance(getApplicationContext());

		ComponentName cName = new ComponentName(getApplicationContext(),
				GPAppWidgetProvider.class);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.appwidget);

		Bitmap albumArt = GPUtil.getAlbumArt(this, mCurrentItem.getAlbumId());
		if (albumArt != null) {
			remoteViews.setImageViewBitmap(R.id.aw_iv_albumart, albumArt);
		} else {
			remoteViews.setImageViewResource(R.id.aw_iv_albumart,
					R.drawable.mp_albumart);
		}

		remoteViews.setTextViewText(R.id.aw_tv_title, mCurrentItem.getTitle());
		remoteViews
				.setTextViewText(R.id.aw_tv_artist, mCurrentItem.getArtist());
		remoteViews.setTextViewText(R.id.aw_tv_album, mCurrentItem.getAlbum());

		if (mState == State.Playing) {
			remoteViews.setImageViewResource(R.id.aw_ib_play, android.R.drawable.ic_media_pause);
		} else {
			remoteViews.setImageViewResource(R.id.aw_ib_play, android.R.drawable.ic_media_play);
		}

		awm.updateAppWidget(cName, remoteViews);
	}

	private void updateAppWidget2x2() {

		AppWidgetManager awm = AppWidgetManager
				.getInstance(getApplicationContext());

		ComponentName cName = new ComponentName(getApplicationContext(),
				GPAppWidgetProvider2x2.class);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.appwidget_2x2);

		Bitmap albumArt = GPUtil.getAlbumArt(this, mCurrentItem.getAlbumId());
		if (albumArt != null) {
			remoteViews.setImageViewBitmap(R.id.aw_iv_albumart, albumArt);
		} else {
			remoteViews.setImageViewResource(R.id.aw_iv_albumart,
					R.drawable.mp_albumart);
		}

		remoteViews.setTextViewText(R.id.aw_tv_title, mCurrentItem.getTitle());
		remoteViews
				.setTextViewText(R.id.aw_tv_artist, mCurrentItem.getArtist());
		remoteViews.setTextViewText(R.id.aw_tv_album, mCurrentItem.getAlbum());

		if (mState == State.Playing) {
			remoteViews.setImageViewResource(R.id.aw_ib_play, android.R.drawable.ic_media_pause);
		} else {
			remoteViews.setImageViewResource(R.id.aw_ib_play, android.R.drawable.ic_media_play);
		}

		awm.updateAppWidget(cName, remoteViews);

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateRemoteControlClient() {
		// Reports only Playing and Paused; other states leave the lock-screen state as it was.
		if (mRemoteControlClient != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mState == State.Playing)
				mRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			else if (mState == State.Paused)
				mRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}

	/**
	 * Update the remote control on the lock screen, if applicable.
	 */
	@SuppressLint("NewApi")
	private void updateRemoteControlClientMetadata() {
		// editMetadata(true) starts from empty metadata, so every field is rewritten. On KitKat
		// and later, missing album art is replaced by the default image.
		if (mRemoteControlClient != null) {
			RemoteControlClient.MetadataEditor editor = mRemoteControlClient
					.editMetadata(true);

			Bitmap albumArt = GPUtil.getAlbumArt(this, mCurrentItem.getAlbumId());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && albumArt == null) {
				albumArt = BitmapFactory.decodeResource(getResources(),
						R.drawable.mp_albumart);
			}

			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
					mCurrentItem.getArtist());
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
					mCurrentItem.getAlbum());
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
					mCurrentItem.getTitle());
			editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
					mCurrentItem.getDuration());
			editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
					albumArt);

			editor.apply();
		}
	}

	public State getState() {
		return mState;
	}

	/**
	 * The one place in this class where mState changes. It holds the wake lock only while Playing,
	 * refreshes the notification, lock-screen state and widgets once a song is known, then
	 * notifies listeners. Because showNotification calls startForeground, every state change after
	 * a song is loaded re-posts the foreground notification.
	 */
	private void setState(State state) {
		mState = state;
		if (state == State.Playing) {
			wakeLock.acquire();
		} else {
			wakeLock.release();
		}

		if (mCurrentItem != null) {
			updateStatusBar();
			updateRemoteControlClient();
			updateAppWidget();
		}

		for (OnStateChangeListener l : onStateChangeListeners) {
			l.onStateChanged(state);
		}
	}

	public interface OnStateChangeListener {
		public void onStateChanged(State state);
	}

	/**
	 * Ignores null and duplicates, so repeated register intents add a listener only once.
	 */
	public void registerOnStateChangeListener(OnStateChangeListener listener) {
		if (listener != null && !onStateChangeListeners.contains(listener)) {
			onStateChangeListeners.add(listener);
		}
	}

	public void unregisterOnStateChangeListener(OnStateChangeListener listener) {
		if (listener != null) {
			onStateChangeListeners.remove(listener);
		}
	}

	/**
	 * Applies a single changed setting to the running service; each branch rereads just its own
	 * key, with the current field as the fallback.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i(TAG, "onSharedPreferenceChanged!!! - key: " + key);

		if (key.equals(getString(R.string.pref_crossfading_use_key))) {
			mIsGaplessOn = sharedPreferences.getBoolean(key, mIsGaplessOn);
			// Turning gapless on schedules the next song at once if one is playing; turning it off
			// cancels any pending callback.
			if (mIsGaplessOn == true) {
				prepareGaplessPlayback();
			} else {
				cancelGaplessPlayback();
			}
		} else if (key.equals(getString(R.string.pref_crossfading))) {
			int oldCrossFading = mCrossFading;
			mCrossFading = sharedPreferences.getInt(key, mCrossFading);
			// Reschedules only when the value actually changed.
			if (mCrossFading != oldCrossFading) {
				prepareGaplessPlayback();
			}
		} else if (key.equals(getString(R.string.pref_crossfading_auto))) {
			mIsGaplessAuto = sharedPreferences.getBoolean(key, mIsGaplessAuto);
			prepareGaplessPlayback();
		} else if (key.equals(getString(R.string.pref_eq_use_key))) {
			MusicEffect.isEqOn = sharedPreferences.getBoolean(key,
					MusicEffect.isEqOn);

			// Touches the live equalizer only when effects are loaded and the current player has
			// one; an IllegalStateException turns the flag off instead.
			if (MusicEffect.isAudioEffectNotLoaded == false
					&& mCurrentPlayer != null
					&& mCurrentPlayer.getEqualizer() != null)
				try {
					mCurrentPlayer.getEqualizer().setEnabled(
							MusicEffect.isEqOn);
				} catch (IllegalStateException e) {
					MusicEffect.isEqOn = false;
				}
		} else if (key.equals(getString(R.string.pref_ae_use_key))) {
			MusicEffect.isBBOn = sharedPreferences.getBoolean(key,
					MusicEffect.isBBOn);

			// Same guard for bass boost: the flag is cleared if the effect refuses the change.
			if (MusicEffect.isAudioEffectNotLoaded == false
					&& mCurrentPlayer != null
					&& mCurrentPlayer.getBassBoost() != null)
				try {
					mCurrentPlayer.getBassBoost().setEnabled(MusicEffect.isBBOn);
				} catch (IllegalStateException e) {
					MusicEffect.isBBOn = false;
				}
		} else if (key.equals(getString(R.string.pref_eq_settings))
				|| key.equals(getString(R.string.pref_bb_key))
				|| key.equals(getString(R.string.pref_vr_key))
				|| key.equals(getString(R.string.pref_pr_key))) {
			// Do nothing
		} else if (key.equals(getString(R.string.pref_volume_control))
				|| key.equals(getString(R.string.pref_volume_control2))) {
			// Either volume key triggers the reread, but the value always comes from
			// pref_volume_control.
			mVolumeControl = Integer.parseInt(sharedPreferences.getString(
					getString(R.string.pref_volume_control),
					Integer.toString(mVolumeControl)));

			// The observer is unregistered first and registered again only for a positive value,
			// so 0 leaves it off.
			if (mContentObserver != null) {
				getContentResolver().unregisterContentObserver(mContentObserver);
				mContentObserver.setVolumeControlOptioin(mVolumeControl);
			}

			if (mVolumeControl > 0) {
				if (mContentObserver == null) {
					mContentObserver = new SettingsContentObserver(this,
							new Handler());
				}
				getContentResolver().registerContentObserver(
						Settings.System.CONTENT_URI, true, mContentObserver);
			}

		} else if (key.equals(getString(R.string.pref_lockscreen))) {
			mIsShownOnLockScreen = sharedPreferences.getBoolean(key,
					mIsShownOnLockScreen);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (mRemoteControlClient != null) {
					// Registering or unregistering the client shows or hides the lock-screen
					// controls right away.
					if (mIsShownOnLockScreen) {
						mAudioManager
								.registerRemoteControlClient(mRemoteControlClient);
					} else {
						mAudioManager
								.unregisterRemoteControlClient(mRemoteControlClient);
						Log.i(TAG,
								"mAudioManager.unregisterRemoteControlClient");
					}
				}
			}
		} else if (key.equals(getString(R.string.pref_mediabutton_use_key))) {
			MusicIntentReceiver.isMediaButtonOn = sharedPreferences.getBoolean(
					key, MusicIntentReceiver.isMediaButtonOn);

			ComponentName rec = new ComponentName(this.getPackageName(),
					MusicIntentReceiver.class.getName());

			Log.i(TAG, "mediabutton: " + MusicIntentReceiver.isMediaButtonOn);

			// Registers or unregisters the same receiver component that onCreate uses, following
			// the new flag.
			if (MusicIntentReceiver.isMediaButtonOn)
				mAudioManager.registerMediaButtonEventReceiver(rec);
			else
				mAudioManager.unregisterMediaButtonEventReceiver(rec);
		}
	}

	/**
	 * The effect comes from the current player, so after a gapless swap it belongs to the new
	 * song's player.
	 */
	public Equalizer getEqualizer() {
		return mCurrentPlayer.getEqualizer();
	}

	public BassBoost getBassBoost() {
		return mCurrentPlayer.getBassBoost();
	}

	public Virtualizer getVirtualizer() {
		return null;
	}

	public int getCrossFading() {
		return mCrossFading;
	}

	public int getAutoCrossFading() {
		return mAutoCrossFading;
	}

	public boolean getIsGaplessAuto() {
		return mIsGaplessAuto;
	}

	public OpenMXPlayer getMediaPlayer() {
		return mCurrentPlayer;
	}
	
	/**
	 * Returns a usable player: a new one for null, or otherwise the same player brought to a stop
	 * from paused or playing.
	 */
	private OpenMXPlayer createMediaPlayerIfNeeded(OpenMXPlayer player) {
		if (player == null) {
			player = prepareMediaPlayer();
		} else if (player.getState() == 2) {
			player.play();
			player.stop();
		} else if (player.getState() == 3) {
			player.stop();
		}
		
		return player;
	}
	
	/**
	 * Logs the failure and advances currentlySelected. The state and player are left as they are,
	 * so the next play request tries the following song.
	 */
	private void handleNoFileError(String method, Exception e, MusicProvider.Item currentItem)
	{
		Log.e(TAG, "Exception in " + method + ": " + e.getMessage());
		increaseCurrentlySelected();
	}

}
