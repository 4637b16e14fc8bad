package com.elnovia.gp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elnovia.gp2.MusicPlayService.State;
import com.elnovia.gp2.ui.MainPlayer;
import com.elnovia.util.GPUtil;

import java.lang.reflect.Field;

import mrgapless.gapless.player.R;

import net.pocketmagic.android.openmxplayer.OpenMXPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;

public class PlaybackTest extends AppTestBase {
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void footerAndNotificationFollowPlayAndPause() throws Exception {
		MainFragmentActivity main = play(3);
		assertEquals("Second", text(main, R.id.fpc_tv_song));
		assertEquals(android.R.drawable.ic_media_pause, icon(main.findViewById(R.id.fpc_btn_play)));
		assertEquals("Second ArtistA AlbumOne Playing", notification());

		main.findViewById(R.id.fpc_btn_play).performClick();
		idle();
		assertEquals(State.Paused, MusicPlayService.mState);
		assertEquals(android.R.drawable.ic_media_play, icon(main.findViewById(R.id.fpc_btn_play)));
		assertEquals("Second ArtistA AlbumOne Paused", notification());
		assertFalse(service().wakeLock.isHeld());

		notificationView().findViewById(R.id.ntf_ib_play).performClick();
		idle();
		assertEquals(State.Playing, MusicPlayService.mState);
		assertTrue(service().wakeLock.isHeld());
		notificationView().findViewById(R.id.ntf_ib_next).performClick();
		idle();
		assertEquals("Third", text(main, R.id.fpc_tv_song));
		notificationView().findViewById(R.id.ntf_ib_prev).performClick();
		idle();
		assertEquals("Second ArtistA AlbumOne Playing", notification());
	}

	@Test
	public void nextSongStartsOnTheOtherPlayerOneCrossFadeBeforeTheEndAndTheQueueEndStops() throws Exception {
		MainFragmentActivity main = play(3);
		OpenMXPlayer first = service().mCurrentPlayer;
		idleFor(SONG_MS - 1500 - first.getCurrentPosition() - 100);
		assertSame(first, service().mCurrentPlayer);
		idleFor(200);
		assertSame(first, service().mOldPlayer);
		assertNotSame(first, service().mCurrentPlayer);
		assertTrue(first.isPlaying() && service().mCurrentPlayer.isPlaying());
		assertEquals("Third", text(main, R.id.fpc_tv_song));

		idleFor(SONG_MS - 1500 - service().mCurrentPlayer.getCurrentPosition() - 100);
		assertEquals(State.Playing, MusicPlayService.mState);
		idleFor(200);
		assertEquals(State.Stopped, MusicPlayService.mState);
		assertEquals(0, MusicPlayService.currentlySelected);
	}

	@Test
	public void mediaKeysAndHeadsetHookReachTheServiceAndUnpluggingQuits() throws Exception {
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertPlaying("Alpha", State.Playing);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertPlaying("Alpha", State.Paused);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertPlaying("Alpha", State.Playing);
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertPlaying("Alpha", State.Paused);
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("Beta", State.Playing);
		receive(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertPlaying("Alpha", State.Playing);
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertPlaying("Alpha", State.Stopped);

		MusicIntentReceiver.prevTimeMillis = 0;
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		idleFor(600);
		assertEquals(State.Stopped, MusicPlayService.mState);
		idleFor(100);
		assertPlaying("Alpha", State.Playing);
		MusicIntentReceiver.prevTimeMillis = 0;
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		idleFor(700);
		assertPlaying("Beta", State.Playing);

		app.deleteFile("playingitems.ser");
		receive(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertNull(service());
		waitFor("the stored queue", () -> app.getFileStreamPath("playingitems.ser").length() > 0);
	}

	@Test
	public void mediaKeysAreIgnoredWithTheMediaButtonOptionOff() throws Exception {
		GPUtil.savePrefBoolean(app, app.getString(R.string.pref_mediabutton_use_key), false);
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertPlaying("Alpha", State.Playing);
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertPlaying("Alpha", State.Playing);
	}

	@Test
	public void widgetButtonsReachTheServiceWhichPushesTheSongAndState() throws Exception {
		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		int small = awm.createWidget(GPAppWidgetProvider.class, R.layout.appwidget);
		int big = awm.createWidget(GPAppWidgetProvider2x2.class, R.layout.appwidget_2x2);

		awm.getViewFor(small).findViewById(R.id.aw_ib_play).performClick();
		idle();
		assertPlaying("Alpha", State.Playing);
		assertEquals("Alpha", text(awm.getViewFor(small), R.id.aw_tv_title));
		assertEquals(android.R.drawable.ic_media_pause, icon(awm.getViewFor(big).findViewById(R.id.aw_ib_play)));

		awm.getViewFor(big).findViewById(R.id.aw_ib_next).performClick();
		idle();
		assertEquals("Beta", text(awm.getViewFor(small), R.id.aw_tv_title));
		assertEquals("Beta", text(awm.getViewFor(big), R.id.aw_tv_title));
		awm.getViewFor(big).findViewById(R.id.aw_ib_prev).performClick();
		idle();
		awm.getViewFor(big).findViewById(R.id.aw_ib_play).performClick();
		idle();
		assertPlaying("Alpha", State.Paused);
		assertEquals(android.R.drawable.ic_media_play, icon(awm.getViewFor(small).findViewById(R.id.aw_ib_play)));
		awm.getViewFor(big).findViewById(R.id.aw_iv_albumart).performClick();
		assertEquals(MainPlayer.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCallAndALossOfAudioFocusPause() throws Exception {
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertPlaying("Alpha", State.Paused);

		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertPlaying("Alpha", State.Playing);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest lost = shadowOf(am).getLastAudioFocusRequest();
		lost.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle();
		assertPlaying("Alpha", State.Paused);

		// resuming asks for the focus again
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertPlaying("Alpha", State.Playing);
		assertNotSame(lost, shadowOf(am).getLastAudioFocusRequest());
	}

	@Test
	public void volumeUpPlaysTheNextSongAndDownThePreviousWithTheOptionOn() throws Exception {
		GPUtil.savePrefString(app, app.getString(R.string.pref_volume_control), "1");
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		key(KeyEvent.KEYCODE_MEDIA_PLAY);

		volume(am, volume + 1);
		assertPlaying("Beta", State.Playing);
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		volume(am, volume - 1);
		assertPlaying("Alpha", State.Playing);
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void quitFromTheOptionsMenuStoresTheQueueAndTheNextStartRestoresSongAndPosition() throws Exception {
		MainFragmentActivity main = play(3);
		idleFor(3000);
		app.deleteFile("playingitems.ser");
		shadowOf(main).clickMenuItem(R.id.action_quit);
		assertQuit(main);

		main = startMain();
		assertEquals("Second", text(main, R.id.fpc_tv_song));
		main.findViewById(R.id.fpc_btn_play).performClick();
		idle();
		assertPlaying("Second", State.Playing);
		assertEquals(3000, service().mCurrentPlayer.getCurrentPosition(), 100);
	}

	@Test
	public void quitFromThePopupMenuAndFromTheNotification() throws Exception {
		MainFragmentActivity main = play(2);
		app.deleteFile("playingitems.ser");
		main.findViewById(R.id.main_btn_menu).performClick();
		clickPopupItem(R.id.action_quit);
		assertQuit(main);

		main = startMain();
		assertEquals("First", text(main, R.id.fpc_tv_song));
		click((AdapterView<?>) main.findViewById(R.id.lv_song), 1);
		idle();
		app.deleteFile("playingitems.ser");
		notificationView().findViewById(R.id.ntf_tv_quit).performClick();
		assertQuit(main);
		assertEquals("Beta", text(startMain(), R.id.fpc_tv_song));
	}

	private MainFragmentActivity play(int position) throws Exception {
		MainFragmentActivity main = startMain();
		click((AdapterView<?>) main.findViewById(R.id.lv_song), position);
		waitFor("the song", () -> MusicPlayService.mState == State.Playing && service().mCurrentItem.duration > 0);
		return main;
	}

	private void assertPlaying(String title, State state) throws Exception {
		idle();
		assertEquals(state, MusicPlayService.mState);
		assertEquals(title, service().mCurrentItem.getTitle());
	}

	/** Waits for the service to go and the queue to be stored, then ends the process's state. */
	private void assertQuit(MainFragmentActivity main) throws Exception {
		waitFor("the quit", () -> service() == null && app.getFileStreamPath("playingitems.ser").length() > 0);
		assertTrue(main.isFinishing());
		Field items = MusicProvider.class.getDeclaredField("playingItems");
		items.setAccessible(true);
		items.set(null, null);
		MusicPlayService.currentlySelected = 0;
		MusicPlayService.currentlyPlayed = 0;
	}

	private void key(int code) {
		receive(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, code)));
	}

	private void receive(Intent intent) {
		new MusicIntentReceiver().onReceive(app, intent);
		idle();
	}

	private void volume(AudioManager am, int volume) {
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		idle();
	}

	private static int icon(View button) {
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	private View notificationView() {
		Notification n = shadowOf(service()).getLastForegroundNotification();
		return n.contentView.apply(app, null);
	}

	private String notification() {
		View v = notificationView();
		return text(v, R.id.ntf_tv_title) + " " + text(v, R.id.ntf_tv_artist) + " " + text(v, R.id.ntf_tv_album) + " "
				+ shadowOf(service()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
	}
}
