/*
 * Opens the settings screen while the service plays and checks that each switch and dialog reaches
 * the running service and the default shared preferences. open starts playback through the
 * service's play action and waits for it. tap finds a row by key or title, clicks it and returns
 * the latest alert dialog. drag, pick and press replace touches on seek bars, number pickers and
 * dialog buttons. nextSong lets a track end, so the service plays on its other player, which must
 * take up the stored effect settings.
 */
package com.elnovia.gp2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RemoteControlClient;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovia.gp2.AppTestBase;
import com.elnovia.gp2.MusicEffect;
import com.elnovia.gp2.MusicIntentReceiver;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.host.ShadowHostEqualizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mrgapless.gapless.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/** Plays the first song, then opens the settings bound to the service. */
	private static UserSettingAct open() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The play action makes the service start song 0 with no screen involved, and the wait
		// also needs the service instance to exist.
		c.startService(new Intent(c, MusicPlayService.class).setAction(MusicPlayService.ACTION_PLAY));
		waitFor("playing", () -> service() != null && MusicPlayService.mState == MusicPlayService.State.Playing);
		return settings();
	}

	private static UserSettingAct settings() {
		UserSettingAct act = Robolectric.buildActivity(UserSettingAct.class).setup().get();
		idle();
		return act;
	}

	/** Taps the settings row with this key or title; returns the dialog shown last. */
	private static AlertDialog tap(UserSettingAct act, String name) {
		ListView list = act.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			// The key matches switch rows, and the title matches rows such as Contributors that
			// are found by their text.
			if (name.equals(p.getKey()) || name.equals(String.valueOf(p.getTitle()))) {
				click(list, i);
				idle();
				// A row that opens no dialog still returns whatever dialog was shown last, which
				// switch callers ignore.
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// No matching row fails the test at once, instead of tapping nothing.
		throw new AssertionError("no row " + name);
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static SeekBar drag(AlertDialog dialog, int id, float fraction) {
		SeekBar bar = (SeekBar) dialog.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The touch lands at that fraction of the bar's width, at half its height, so the bar must
		// already have a size; 0.3 hits a point 30% along.
		float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		return bar;
	}

	/** Turns the picker as a fling does: the value changes and its listener hears it. */
	private static void pick(AlertDialog dialog, int id, int value) throws Exception {
		// The private method's boolean asks the picker to notify its change listener, which
		// setValue does not do.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(dialog.findViewById(id), value, true);
	}

	private static String pickers(AlertDialog d) {
		int[] ids = { R.id.prefgap_np1, R.id.prefgap_np2, R.id.prefgap_np3 };
		String s = "";
		for (int id : ids) {
			s += ((NumberPicker) d.findViewById(id)).getValue();
		}
		// The three pickers are the thousands, hundreds and tens digits of the fade in ms, plus a
		// trailing 0; the bar is fade / 10. Pickers 1, 5, 0 and bar 150 read "1500 150".
		return s + "0 " + ((SeekBar) d.findViewById(R.id.prefgap_sb)).getProgress();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static RemoteControlClient lockScreen() throws Exception {
		// The lock-screen client is a private field of the service, so it is read by reflection on
		// the running instance.
		Field f = MusicPlayService.class.getDeclaredField("mRemoteControlClient");
		f.setAccessible(true);
		return (RemoteControlClient) f.get(service());
	}

	/** Lets the song run into the next one, which the service plays on its other player. */
	private static void nextSong() {
		int played = MusicPlayService.currentlyPlayed;
		Equalizer before = service().getEqualizer();
		idleFor(SONG_MS);
		assertEquals(played + 1, MusicPlayService.currentlyPlayed);
		// A new Equalizer object shows the other player took over, so any later check tests
		// settings applied to it afresh.
		assertNotSame(before, service().getEqualizer());
	}

	@Test
	public void eachSwitchReachesTheRunningService() throws Exception {
		UserSettingAct act = open();

		tap(act, "pref_crossfading_use_key");
		// With cross-fade off, song 0 is still playing 9000 ms in; turning it back on then moves
		// to song 1 at once.
		idleFor(9000);
		assertEquals(0, MusicPlayService.currentlyPlayed);
		tap(act, "pref_crossfading_use_key");
		idle();
		assertEquals(1, MusicPlayService.currentlyPlayed);

		tap(act, "pref_eq_use_key");
		tap(act, "pref_ae_use_key");
		// Both effects are off now and must stay off on the player used after the next song.
		assertFalse(service().getEqualizer().getEnabled());
		assertFalse(service().getBassBoost().getEnabled());
		nextSong();
		assertFalse(service().getEqualizer().getEnabled());
		assertFalse(service().getBassBoost().getEnabled());
		tap(act, "pref_eq_use_key");
		assertTrue(service().getEqualizer().getEnabled());

		assertNotNull(lockScreen().getMediaSession());
		tap(act, "pref_lockscreen");
		// The lock-screen switch drops the client's media session and brings it back.
		assertNull(lockScreen().getMediaSession());
		tap(act, "pref_lockscreen");
		assertNotNull(lockScreen().getMediaSession());

		tap(act, "pref_mediabutton_use_key");
		// The media-button switch sets a static flag on the receiver.
		assertFalse(MusicIntentReceiver.isMediaButtonOn);
		tap(act, "pref_mediabutton_use_key");
		assertTrue(MusicIntentReceiver.isMediaButtonOn);
	}

	@Test
	public void crossFadeDialogKeepsPickersAndBarTogetherAndOkReschedules() throws Exception {
		UserSettingAct act = open();
		AlertDialog d = tap(act, "pref_crossfading");
		assertEquals("1500 150", pickers(d));
		pick(d, R.id.prefgap_np1, 4);
		// Changing the thousands picker to 4 also moves the bar: 4500 ms is step 450.
		assertEquals("4500 450", pickers(d));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves the preference unset.
		assertFalse(prefs().contains("pref_crossfading"));

		d = tap(act, "pref_crossfading");
		int bar = drag(d, R.id.prefgap_sb, 0.3f).getProgress();
		int fade = bar * 10;
		// The bar sets the pickers: a bar at 300 would read "3000 300", with the fade zero-padded
		// to four digits.
		assertEquals(String.format("%04d %d", fade, bar), pickers(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(fade, prefs().getInt("pref_crossfading", 0));
		assertFalse(prefs().getBoolean("pref_crossfading_auto", true));
		// Idling until 50 ms before the new fade point keeps song 0; 100 ms more passes it, which
		// shows OK rescheduled the running song.
		idleFor(SONG_MS - fade - service().getMediaPlayer().getCurrentPosition() - 50);
		assertEquals(0, MusicPlayService.currentlyPlayed);
		idleFor(100);
		assertEquals(1, MusicPlayService.currentlyPlayed);

		d = tap(act, "pref_crossfading");
		((CheckBox) d.findViewById(R.id.prefgap_auto)).performClick();
		int auto = service().getAutoCrossFading();
		// Auto mode shows the service's own fade rounded down to tens (1234 would read "1230 123")
		// and disables the bar.
		assertEquals(String.format("%04d %d", auto / 10 * 10, auto / 10), pickers(d));
		assertFalse(d.findViewById(R.id.prefgap_sb).isEnabled());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("pref_crossfading_auto", false));
		assertTrue(service().getIsGaplessAuto());
	}

	@Test
	public void equalizerBandMovesLiveCancelRestoresOkStores() throws Exception {
		UserSettingAct act = open();
		AlertDialog d = tap(act, "pref_eq_settings");
		// the host's level range is 0..0, so a move sets band 1 from its stored 500 to 0
		drag(d, R.id.prefeq_sb_band1, 0.7f);
		assertEquals(0, service().getEqualizer().getBandLevel((short) 0));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		// Cancel puts the band back to the stored 500 and writes nothing.
		assertEquals(500, service().getEqualizer().getBandLevel((short) 0));
		assertFalse(prefs().contains("pref_eq_settings"));

		d = tap(act, "pref_eq_settings");
		drag(d, R.id.prefeq_sb_band1, 0.7f);
		press(d, AlertDialog.BUTTON_POSITIVE);
		// The stored string holds the preset index, band count and each band's level; band 1 is
		// now 0, and the other bands keep their stored values.
		assertEquals("Equalizer;curPreset=-1;numBands=5;band1Level=0;band2Level=0;band3Level=100;band4Level=0;band5Level=1100",
				prefs().getString("pref_eq_settings", null));
		assertEquals("Preset: Custom", String.valueOf(act.findPreference("pref_eq_settings").getSummary()));
		nextSong();
		// The player after the next song must load the stored band 1 level of 0.
		assertEquals(0, service().getEqualizer().getBandLevel((short) 0));
	}

	@Test
	public void equalizerDialogWorksWithoutALiveEqualizerOnADeviceWithThreeBands() throws Exception {
		// the player's equalizer refuses the stored five bands, so there is no live one
		ShadowHostEqualizer.bands = 3;
		// These shadow statics make the host report three bands and two presets to any Equalizer
		// created from here on.
		ShadowHostEqualizer.presets = new String[] { "Rock", "Jazz" };
		// No service runs here; only the settings screen is built, and it has no live equalizer.
		UserSettingAct act = settings();
		assertNull(act.getEqualizer());
		AlertDialog d = tap(act, "pref_eq_settings");
		assertTrue(d.findViewById(R.id.prefeq_sb_band3).isEnabled());
		// Band bars past the device's count are disabled.
		assertFalse(d.findViewById(R.id.prefeq_sb_band4).isEnabled());
		((Spinner) d.findViewById(R.id.prefeq_sp_preset)).setSelection(1);
		idle();
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Equalizer;curPreset=1;numBands=3;band1Level=200;band2Level=200;band3Level=200",
				prefs().getString("pref_eq_settings", null));
		assertEquals("Preset: Jazz", String.valueOf(act.findPreference("pref_eq_settings").getSummary()));
	}

	@Test
	public void effectsDialogAppliesLiveCancelRestoresOkStores() throws Exception {
		UserSettingAct act = open();
		AlertDialog d = tap(act, "pref_ae_key");
		int bb = drag(d, R.id.prefae_sb_bb, 0.7f).getProgress();
		// The bar's progress is sent live to the playing service's bass boost.
		assertEquals(bb, service().getBassBoost().getRoundedStrength());
		press(d, AlertDialog.BUTTON_NEGATIVE);
		// Cancel brings back the stored strength of 300.
		assertEquals(300, service().getBassBoost().getRoundedStrength());

		d = tap(act, "pref_ae_key");
		bb = drag(d, R.id.prefae_sb_bb, 0.2f).getProgress();
		int vr = drag(d, R.id.prefae_sb_vr, 0.6f).getProgress();
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(bb, prefs().getInt("pref_bb_key", -1));
		assertEquals(vr, prefs().getInt("pref_vr_key", -1));
		assertEquals("Bass boost: " + bb, String.valueOf(act.findPreference("pref_ae_key").getSummary()));
		// A newly built settings screen must show the same summary, so it comes from the stored
		// preference.
		assertEquals("Bass boost: " + bb, String.valueOf(settings().findPreference("pref_ae_key").getSummary()));
		nextSong();
		// The player after the next song takes up the stored strength.
		assertEquals(bb, service().getBassBoost().getRoundedStrength());
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return true;
		}
		// Searches depth first for a TextView whose text matches exactly; a non-group view ends
		// the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void contributorsAndLicenceShowTheirTexts() throws Exception {
		UserSettingAct act = open();
		AlertDialog d = tap(act, "Contributors");
		assertTrue(d.isShowing() && shows(d.getWindow().getDecorView(), act.getString(R.string.prefact_contributer_text)));
		press(d, AlertDialog.BUTTON_POSITIVE);
		d = tap(act, "Licence");
		// Licence is found by its title, as it has no key to match.
		assertTrue(d.isShowing() && shows(d.getWindow().getDecorView(), act.getString(R.string.prefact_license_text)));
	}

	@Test
	public void effectSwitchesAreOffWhenEffectsFailedToLoad() throws Exception {
		open();
		// The flag is set after the service is already running, and only the settings screen built
		// after it is checked.
		MusicEffect.isAudioEffectNotLoaded = true;
		UserSettingAct act = settings();
		assertFalse(act.findPreference("pref_eq_use_key").isEnabled());
		assertFalse(act.findPreference("pref_ae_use_key").isEnabled());
		// Both effect switches are disabled, and a toast tells the user that the effects could not
		// load.
		assertEquals(act.getString(R.string.msg_cant_ae), ShadowToast.getTextOfLatestToast());
	}
}
