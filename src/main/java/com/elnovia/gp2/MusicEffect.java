/*
 * Holds process-wide audio-effect settings as static fields shared by whatever code applies them;
 * no effect is applied here.
 */
package com.elnovia.gp2;

import android.media.audiofx.Equalizer;

public class MusicEffect {
	
	static final String TAG = "AudioEffect";
	
	public static Equalizer.Settings currentEqSettings;
	public static String[] EQPresetNames;
	public static short currentBBStrength, currentVRStrength;
	/**
	 * Evaluates to 300, within the 0 to 1000 strength range used by Android's BassBoost.
	 */
	public static final short BBStrength = (short)(1000 * 3 / 10);
	public static final short VRStrength = 0;
	public static final int priority = 1000; // 0 is default priority, > 0 is first priority
	public static boolean isAudioEffectNotLoaded = false;
    public static boolean isEqOn = true;
    public static boolean isBBOn = true;
    
	/**
	 * Uses the text form that Equalizer.Settings parses: five bands, each with a level in
	 * millibels.
	 */
	public static final String eqSettingsNormalVal = "Equalizer;curPreset=-1;numBands=5;band1Level=500;band2Level=0;band3Level=100;band4Level=0;band5Level=1100";


}
