/*
 * Preference screen for the audio effect settings. onCreate loads the preference layout, reads the
 * stored equalizer preset and bass boost and virtualizer strengths, writes summaries from them,
 * and disables the effect switches when audio effects could not be loaded. While the screen is
 * started it stays bound to MusicPlayService; the getters pass calls on to the service once
 * connected and return null, 0 or false before that. The change listener is registered in
 * onCreate, removed in onDestroy, and only logs the changed key.
 */
package com.elnovia.gp2.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elnovia.gp2.MusicEffect;
import com.elnovia.gp2.MusicPlayService;

import mrgapless.gapless.player.R;

import net.pocketmagic.android.openmxplayer.OpenMXPlayer;

public class UserSettingAct extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final String TAG = "UserSettingAct";
	/**
	 * Preset index parsed from the stored equalizer settings string; the summary uses it to pick a
	 * preset name.
	 */
	short mEQPreset;
	short mBBStrength;
	short mVRStrength;
	short mPRPreset;
	MusicPlayService mService;
	/**
	 * Set only by the connection callbacks, so it stays false until the asynchronous bind
	 * completes.
	 */
	boolean mBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Must run before updateSettingsSummary, which reads mEQPreset and mBBStrength filled
		// here.
		readSharedPreference();
		try {
			updateSettingsSummary();
		} catch (UnsupportedOperationException ex) {
			Log.i(TAG, "Exception: onCreate: " + ex.getMessage());
		}
		Preference switchPref1 = findPreference(getResources().getString(R.string.pref_eq_use_key));
		Preference switchPref2 = findPreference(getResources().getString(R.string.pref_ae_use_key));

		// When effects failed to load, both switches are disabled and a toast explains why.
		if (MusicEffect.isAudioEffectNotLoaded) {
			switchPref1.setEnabled(false);
			switchPref2.setEnabled(false);
			Toast.makeText(this, getResources().getString(R.string.msg_cant_ae), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// bind to Service
	    Intent intent = new Intent(this, MusicPlayService.class);
	    // BIND_AUTO_CREATE starts the service if needed; mService is usable only after
	    // onServiceConnected runs.
	    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // The binding from onStart stands even before it connects, so it is always released.
	    unbindService(mConnection);
	    mBound = false;
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			MusicPlayService.LocalBinder binder = (MusicPlayService.LocalBinder) iBinder;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// mService keeps its reference, but clearing mBound makes the getters stop using it.
			mBound = false;
		}
	};
	
	private void readSharedPreference() {
		// read data from SharedPreferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// EQ
		String prefsKey = getString(R.string.pref_eq_settings);
		String defaultValue = MusicEffect.eqSettingsNormalVal;
		String str = prefs.getString(prefsKey, defaultValue);
		// The stored string is parsed back into Equalizer.Settings; when nothing is stored, the
		// normal value from MusicEffect is parsed instead.
		Equalizer.Settings settings = new Equalizer.Settings(str);
		mEQPreset = settings.curPreset;

		// BB
		prefsKey = getString(R.string.pref_bb_key);
		// Stored ints are narrowed to short, the range the audio effect strengths use.
		mBBStrength = (short) prefs.getInt(prefsKey, MusicEffect.BBStrength);

		// VR
		prefsKey = getString(R.string.pref_vr_key);
		mVRStrength = (short) prefs.getInt(prefsKey, MusicEffect.VRStrength);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "onSharedPreferenceChanged!!! - key: " + key);
	}

	private void updateSettingsSummary() throws UnsupportedOperationException {
		// update EQ
		if (MusicEffect.EQPresetNames != null) {
			String EQPresetName;
			// Any index outside the name array, such as -1, shows the custom name instead of a
			// preset name; for example, 2 with five names shows the third name.
			if (mEQPreset >=0 && mEQPreset < MusicEffect.EQPresetNames.length) {
				EQPresetName = MusicEffect.EQPresetNames[mEQPreset];
			} else {
				EQPresetName = getResources().getString(R.string.prefact_eq_custom_name);
			}
			updateEqSummary(getResources().getString(R.string.prefact_summary_preset) + ": " + EQPresetName);
		}

		// update AE
		updateAeSummary(getResources().getString(R.string.prefact_summary_bb) + ": " + mBBStrength);
	}

	public Equalizer getEqualizer() {
		// Each getter checks mBound, so before connecting or after a disconnect it returns its
		// default instead of calling the service.
		return mBound ? mService.getEqualizer() : null;
	}
	
	public BassBoost getBassBoost() {
		return mBound ? mService.getBassBoost() : null;
	}
	
	public Virtualizer getVirtualizer() {
		return mBound ? mService.getVirtualizer() : null;
	}
	
	/**
	 * 0 stands for "not available" here as well as for an actual setting of 0.
	 */
	public int getCrossFading() {
		return mBound ? mService.getCrossFading() : 0;
	}
	
	public int getAutoCrossFading() {
		return mBound ? mService.getAutoCrossFading() : 0;
	}

	public boolean getIsGaplessAuto() {
		return mBound ? mService.getIsGaplessAuto() : false;
	}

	public OpenMXPlayer getMediaPlayer() {
		return mBound ? mService.getMediaPlayer() : null;
	}
	
	public void updateEqSummary(String summary) {
		// Looks the preference up by key each time and sets the summary text passed in.
		EqPreference eqPref = (EqPreference) findPreference(getString(R.string.pref_eq_settings));
		eqPref.setSummary(summary);
	}

	public void updateAeSummary(String summary) {
		AePreference aePref = (AePreference) findPreference(getString(R.string.pref_ae_key));
		aePref.setSummary(summary);
	}
}
